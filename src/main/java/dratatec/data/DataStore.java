/*
 * Holds the table definitions read from the settings, which menu actions and transfers then look
 * up by name.
 */
package dratatec.data;

import dratatec.AppContext;
import dratatec.store.Config;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Gauge;

/**
 * The tables of the settings: section "Tables", key LIST names them and each table's key lists
 * its fields.
 */
public class DataStore {
    private static DataStore instance=null;
    private Vector tables=new Vector();

    public static DataStore getInstance() {
        if (instance == null) {
            instance=new DataStore();
        }
        return instance;
    }

    public void clear() {
        tables.removeAllElements();
    }

    /**
     * Appends without clearing, so a second call duplicates every table unless clear runs first.
     * An empty LIST gives no tables, and a table without its own key gets no fields.
     */
    public void load(Config settings, Gauge progress) {
        Enumeration names=AppContext.split(settings.getValue("Tables","LIST"),',').elements();
        while (names.hasMoreElements()) {
            String name=(String) names.nextElement();
            tables.addElement(new DataTable(name,AppContext.split(settings.getValue("Tables",name),',')));
            progress.setValue(Gauge.INCREMENTAL_UPDATING);
        }
    }

    public Enumeration getTables() {
        return tables.elements();
    }

    /**
     * Returns the first table with that name, or null when none matches.
     */
    public DataTable getTable(String name) {
        Enumeration all=getTables();
        while (all.hasMoreElements()) {
            DataTable table=(DataTable) all.nextElement();
            if (table.name.equals(name)) {
                return table;
            }
        }
        return null;
    }
}
