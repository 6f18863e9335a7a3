package rr.loanshark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes photos at a reduced size so that thumbnails and previews do not load full-size images.
 */
public class BitmapDecoder {

    /**
     * Reads the bounds first, then decodes with the largest power-of-two sample size that keeps
     * the bitmap at least reqWidth x reqHeight. Returns null when the file cannot be decoded.
     */
    public static Bitmap DecodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
