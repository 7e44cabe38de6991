package dratatec.store;

import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordEnumeration;

/**
 * The records of a transfer to or from the website, kept in a record store: each record is keyed
 * by its type and holds the type, its key and its fields. A marker reads them in order.
 */
public class TransferLog {
    private LogStore store;
    private String name;
    private RecordEnumeration marker=null;

    public TransferLog(String name) {
        this.name=name;
        store=new LogStore(name,"");
    }

    public void clear() {
        store.setFilter(-1,"");
        store.deleteAll();
    }

    public void resetMarker() {
        putAndCount("","");
    }

    // sets the marker on the records of that type and key, "" for any, and counts them
    public int putAndCount(String type, String key) {
        store.setKeys(name,type);
        store.setFilter(key.length() > 0 ? 1 : -1,key);
        try {
            marker=store.newEnumeration();
            return marker.numRecords();
        } catch (Exception e) {
            marker=null;
            return 0;
        }
    }

    // the record at the marker as type, key and fields, null after the last one
    public String[] nextRecord() {
        try {
            String[] rec=store.readRecordFields(marker.nextRecordId());
            String[] row=new String[rec.length-4];
            System.arraycopy(rec,4,row,0,row.length);
            return row;
        } catch (Exception e) {
            return null;
        }
    }

    public void addRecord(String type, String key, String[] fields) {
        String[] row=new String[fields.length+2];
        row[0]=type;
        row[1]=key;
        System.arraycopy(fields,0,row,2,fields.length);
        store.setKeys(name,type);
        store.addEntryFields(0,row);
    }

    public void importRecords(TransferLog from, Gauge progress) {
        int count=0;
        String[] row;
        from.resetMarker();
        while ((row=from.nextRecord()) != null) {
            store.setKeys(name,row[0]);
            store.addEntryFields(0,row);
            progress.setValue(++count);
        }
    }

    public String lookupValue(String type, String key) {
        putAndCount(type,key);
        String[] row=nextRecord();
        return (row == null) ? "" : row[2];
    }

    // the "config" records: section, then key and value
    public int loadConfig(Config settings, Gauge progress) {
        int count=0;
        String[] row;
        putAndCount("config","");
        while ((row=nextRecord()) != null) {
            settings.setValue(row[1],row[2],row[3]);
            progress.setValue(++count);
        }
        return count;
    }

    public void close() {
        store.close();
    }
}
