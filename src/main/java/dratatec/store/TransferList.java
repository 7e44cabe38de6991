package dratatec.store;

import dratatec.data.DataTable;

import java.util.Vector;

import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordEnumeration;

/**
 * A table's entries of one selection ("Owner" or "Deleted") for the transfer: each item is the
 * entry's fields followed by its time, which identifies the entry on the website.
 */
public class TransferList {
    private LogStore log;
    private String tableName;
    private Vector ids=new Vector();

    public TransferList(DataTable table, String selection) {
        tableName=table.getName();
        log=new LogStore(tableName,selection);
        try {
            RecordEnumeration entries=log.newEnumeration();
            while (entries.hasNextElement()) {
                ids.addElement(new Integer(entries.nextRecordId()));
            }
        } catch (Exception e) {
            // no entries
        }
    }

    public int getSize() {
        return ids.size();
    }

    public String[] readItem(int index) {
        String[] rec=log.readRecordFields(((Integer) ids.elementAt(index)).intValue());
        if (rec == null) {
            return null;
        }
        String[] item=new String[rec.length-3];
        System.arraycopy(rec,4,item,0,item.length-1);
        item[item.length-1]=rec[2];
        return item;
    }

    // replaces the selection's entries with the log's "data" records of this table
    public int loadSyncData(TransferLog readLog, Gauge progress) {
        int count=0;
        String[] row;
        log.deleteRecords();
        readLog.putAndCount("data",tableName);
        while ((row=readLog.nextRecord()) != null) {
            String[] fields=new String[row.length-3];
            System.arraycopy(row,2,fields,0,fields.length);
            log.addEntryFields(Long.parseLong(row[row.length-1]),fields);
            progress.setValue(progress.getValue()+1);
            count++;
        }
        return count;
    }

    public void close() {
        log.close();
    }
}
