/*
 * Holds the values of one row of the items table. DatabaseHandler.queryItems builds it from a
 * cursor and itemValues reads it back when saving. Fields are set only in the constructor and have
 * no setters, so a change means building a new Item and writing all of it through updateItem.
 */
package rr.loanshark;

/**
 * Plain holder for one item. Photo fields hold file paths, empty when the slot has no photo, and
 * deleted is 1 once the item has been deleted.
 */
public class Item {

    private int id;
    private String name;
    private String description;
    private String state;
    private String photo_1;
    private String photo_2;
    private String photo_3;
    private String photo_4;
    private int deleted;

    /**
     * Arguments follow the items table column order, which queryItems relies on when it passes
     * cursor values by index.
     */
    public Item(int id,
                String name,
                String description,
                String state,
                String photo_1,
                String photo_2,
                String photo_3,
                String photo_4,
                int deleted)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.state = state;
        this.photo_1 = photo_1;
        this.photo_2 = photo_2;
        this.photo_3 = photo_3;
        this.photo_4 = photo_4;
        this.deleted = deleted;
    }

    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }
    public String getState() {
        return state;
    }
    public String getPhoto_1() {
        return photo_1;
    }
    public String getPhoto_2() {
        return photo_2;
    }
    public String getPhoto_3() {
        return photo_3;
    }
    public String getPhoto_4() {
        return photo_4;
    }
    public int getDeleted() {
        return deleted;
    }
}
