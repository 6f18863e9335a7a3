/*
 * Holds one settings row from DatabaseHandler.getSetting: an id, a name, and a value as a String,
 * an Integer or both, fixed at construction and read through getters; the Integer may be null.
 */
package rr.loanshark;

public class Setting {
    //private variables
    private int id;
    private String name;
    private String str_value;
    private Integer int_value;

    public Setting(int id, String name, String str_value, Integer int_value) {
        this.id = id;
        this.name = name;
        this.str_value = str_value;
        this.int_value = int_value;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValueString() {
        return str_value;
    }

    public Integer getValueInteger() {
        return int_value;
    }
}
