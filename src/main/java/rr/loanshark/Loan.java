/*
 * Holds one loan record as plain values: the counterpart's contact details, the loan type and item
 * id, start and return dates kept as strings, integer notification flags, and returned and deleted
 * markers. Everything is set through the constructor, and only the return date can change
 * afterwards.
 */
package rr.loanshark;

public class Loan {

    private int id;
    private String name;
    private String phone;
    private String email;
    private int loan_type;
    private int loan_item;
    private String loan_startdate;
    /**
     * LoanSharkService parses the return date with the pattern yyyy-MM-dd HH:mm:ss, and a string
     * in any other form is skipped by its overdue check.
     */
    private String loan_returndate;
    /**
     * LoanSharkService treats the light, vibrate and sound flags as on only when they equal 1.
     */
    private int light;
    private int vibrate;
    private int sound;
    private int sms;
    private int mail;
    private int facebook;
    private int whatsapp;
    private int returned;
    private int deleted;

    /**
     * Parameters are matched to fields by name. In the argument list mail comes before sms,
     * although the fields are declared the other way round, so passing them in field order would
     * swap the two flags.
     */
    public Loan(int id,
                String name,
                String phone,
                String email,
                int loan_type,
                int loan_item,
                String loan_startdate,
                String loan_returndate,
                int light,
                int vibrate,
                int sound,
                int mail,
                int sms,
                int facebook,
                int whatsapp,
                int returned,
                int deleted)
    {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.loan_type = loan_type;
        this.loan_item = loan_item;
        this.loan_startdate = loan_startdate;
        this.loan_returndate = loan_returndate;
        this.light = light;
        this.vibrate = vibrate;
        this.sound = sound;
        this.sms = sms;
        this.mail = mail;
        this.facebook = facebook;
        this.whatsapp = whatsapp;
        this.returned = returned;
        this.deleted = deleted;
    }

    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getPhone() {
        return phone;
    }
    public String getEmail() {
        return email;
    }
    public int getLoan_type() { return loan_type; }
    public int getLoan_item() { return loan_item; }
    public String getLoan_startdate() {
        return loan_startdate;
    }
    public String getLoan_returndate() {
        return loan_returndate;
    }
    public int getLight() {
        return light;
    }
    public int getVibrate() {
        return vibrate;
    }
    public int getSound() {
        return sound;
    }
    public int getMail() {
        return mail;
    }
    public int getSms() {
        return sms;
    }
    public int getFacebook() {
        return facebook;
    }
    public int getWhatsapp() {
        return whatsapp;
    }
    public int getReturned() {
        return returned;
    }
    public int getDeleted() {
        return deleted;
    }

    public void setLoan_returndate(String loan_returndate) {
        this.loan_returndate = loan_returndate;
    }
}
