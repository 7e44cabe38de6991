package dratatec.data;

import java.util.Vector;

/**
 * A table of the journal as the settings define it; its entries live in the record store named
 * after it.
 */
public class DataTable {
    public String name;
    public Vector fields;

    public DataTable(String name, Vector fields) {
        this.name=name;
        this.fields=fields;
    }

    public String getName() {
        return name;
    }
}
