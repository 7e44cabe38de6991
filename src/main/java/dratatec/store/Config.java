package dratatec.store;

import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordEnumeration;

/**
 * Settings by section and key, kept in a record store: each record is keyed by its section and
 * holds the key and the value. The trial's expiry is kept in section "trial".
 */
public class Config {
    private static final long DAY=24L*60*60*1000;
    private LogStore store;
    private String name;

    public Config(String name) {
        this.name=name;
        store=new LogStore(name,"");
    }

    public String getValue(String section, String key) {
        String[] row={"",""};
        select(section,key);
        try {
            RecordEnumeration rows=store.newEnumeration();
            if (rows.hasNextElement()) {
                store.readRecord(rows.nextRecordId(),row);
            }
        } catch (Exception e) {
            // unset: keep ""
        }
        return row[1];
    }

    public void setValue(String section, String key, String value) {
        select(section,key);
        store.deleteRecords();
        store.addEntryFields(0,new String[] {key,value});
    }

    private void select(String section, String key) {
        store.setKeys(name,section);
        store.setFilter(0,key);
    }

    // 0 when activated, negative once the trial has expired
    public int getDaysLeft() {
        String expiry=getValue("trial","expiry");
        if (expiry.equals("0")) {
            return 0;
        }
        long left=Long.parseLong(expiry)-System.currentTimeMillis();
        // whole days rounded up; less than a day past the expiry is -1 already
        long days=(left > 0) ? (left+DAY-1)/DAY : left/DAY;
        return (int) ((days == 0) ? -1 : days);
    }

    // days from now; 0 marks the installation as activated
    public void setExpiry(int days) {
        setValue("trial","expiry",days == 0 ? "0" : Long.toString(System.currentTimeMillis()+days*DAY));
    }

    public void resetDisclaimer() {
        setValue("disclaimer","date","");
    }

    // deletes every setting but the trial
    public void clear() {
        String expiry=getValue("trial","expiry");
        store.setFilter(-1,"");
        store.deleteAll();
        if (expiry.length() > 0) {
            setValue("trial","expiry",expiry);
        }
    }

    public String getMenuGroup() {
        return getValue("MenuGroup","ROOT");
    }

    // the "option" records of the log, as written by the MIDlet: option, key, value
    public int loadOptions(TransferLog log, Gauge progress) {
        int count=0;
        String[] row;
        log.putAndCount("option","");
        while ((row=log.nextRecord()) != null) {
            setValue("Options",row[1],row[4]);
            progress.setValue(++count);
        }
        return count;
    }
}
