/*
 * Tests Config, whose values are kept by section and key, and TransferLog, whose records have a
 * type, a key and fields. Each test runs on a store freshly reset by Phone.start(). The last test
 * copies records from one TransferLog into another and then into the settings, checking each step
 * by count and value.
 */
package dratatec.store;

import static org.junit.Assert.*;

import dratatec.Phone;

import javax.microedition.lcdui.Gauge;

import org.junit.Before;
import org.junit.Test;

/** The settings and transfer records over LogStore, in the emulator's memory record store. */
public class ConfigTest {
    Config settings;

    @Before
    public void freshStore() {
        Phone.start();
        settings = new Config("Config");
    }

    @Test
    public void valuesBySectionAndKeyReplacedNotAdded() {
        // An unset value reads as the empty string, not null.
        assertEquals("", settings.getValue("Options", "Name"));
        settings.setValue("Options", "Name", "old");
        // A second write to the same section and key replaces the value, while the same key under
        // another section stays a separate value.
        settings.setValue("Options", "Name", "new");
        settings.setValue("Help", "Name", "help");
        assertEquals("new", settings.getValue("Options", "Name"));
        assertEquals("help", settings.getValue("Help", "Name"));
    }

    @Test
    public void trialDaysLeftZeroOnlyWhenActivatedAndKeptByClear() {
        settings.setExpiry(30);
        assertEquals(30, settings.getDaysLeft());
        settings.setExpiry(-1);
        assertEquals(-1, settings.getDaysLeft());
        settings.setValue("disclaimer", "date", "1");
        // clear() wipes the values, but the expiry set before it survives, still giving -1 days
        // left.
        settings.clear();
        assertEquals("", settings.getValue("disclaimer", "date"));
        assertEquals(-1, settings.getDaysLeft());
        settings.setExpiry(0);
        assertEquals(0, settings.getDaysLeft());
    }

    @Test
    public void transferRecordsByTypeAndKeyWithEmptyAsAny() {
        TransferLog log = new TransferLog("TmpDB");
        log.addRecord("xfr", "status", new String[] {"ok"});
        log.addRecord("option", "Name", new String[] {"option", "Name", "Mine"});
        log.addRecord("config", "Help", new String[] {"MAIN", "Read me"});
        TransferLog copy = new TransferLog("TmpDB2");
        // importRecords copies all three records. In putAndCount an empty type or key matches any,
        // so the counts are 3 in all, 1 of type option and 0 for the missing xfr/msg.
        copy.importRecords(log, new Gauge("", false, 10, 0));
        assertEquals(3, copy.putAndCount("", ""));
        assertEquals(1, copy.putAndCount("option", ""));
        assertEquals(0, copy.putAndCount("xfr", "msg"));
        assertEquals("ok", copy.lookupValue("xfr", "status"));
        // A missing key looks up as the empty string.
        assertEquals("", copy.lookupValue("xfr", "msg"));
        // The one option record becomes Options/Name = Mine in the settings, and the one config
        // record becomes Help/MAIN = Read me; each call returns the count it loaded.
        assertEquals(1, settings.loadOptions(copy, new Gauge("", false, 10, 0)));
        assertEquals(1, copy.loadConfig(settings, new Gauge("", false, 10, 0)));
        assertEquals("Mine", settings.getValue("Options", "Name"));
        assertEquals("Read me", settings.getValue("Help", "MAIN"));
    }
}
