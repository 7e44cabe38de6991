/*
 * Tests LogStore's record filters, its order, its deletes and the layout of a stored record. Each
 * test runs on a store freshly reset by Phone.start() and opened with the keys Diary and Owner.
 * add() writes a record's time and fields and asserts that the write succeeded. labels() walks
 * newEnumeration and collects each passing record's label, so one list assertion checks both which
 * records pass and in what order. The filters combine keys, a field value, a time range and a
 * period around a view time, and each test changes them between reads.
 */
package dratatec.store;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import dratatec.Phone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.microedition.rms.RecordEnumeration;

import org.junit.Before;
import org.junit.Test;

/**
 * The record store under every table, log and setting, in the emulator's memory record store.
 * Each record's first field is its label, so a test reads what passes the filter as labels.
 */
public class LogStoreTest {
    LogStore log;

    @Before
    public void freshStore() {
        Phone.start();
        log = new LogStore("Diary", "Owner");
    }

    static long at(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time of day and milliseconds, so each date maps to exactly
        // noon local time; month is Calendar's zero-based constant.
        cal.clear();
        cal.set(year, month, day, 12, 0, 0);
        return cal.getTime().getTime();
    }

    void add(long time, String... fields) {
        assertTrue(log.addEntryFields(time, fields));
    }

    // the labels of the records passing the filter, in the store's order
    List<String> labels() throws Exception {
        List<String> labels = new ArrayList<>();
        RecordEnumeration records = log.newEnumeration();
        while (records.hasNextElement()) labels.add(log.readRecordLabel(records.nextRecordId()));
        return labels;
    }

    @Test
    public void keyAndSourceFiltersWithEmptyAsAny() throws Exception {
        // Three records under different keys: own (Diary, Owner), deleted (Diary, Deleted) and
        // note (Notes, Owner).
        add(at(2020, Calendar.MARCH, 1), "own");
        log.setKeys("Diary", "Deleted");
        add(at(2020, Calendar.MARCH, 2), "deleted");
        log.setKeys("Notes", "Owner");
        add(at(2020, Calendar.MARCH, 3), "note");
        log.setKeys("Diary", "Owner");
        assertEquals(asList("own"), labels());
        log.setKeys("", "Owner");
        // An empty first key matches both Diary and Notes; note, of 3 March, comes before own, of
        // 1 March, because the store lists newest first.
        assertEquals(asList("note", "own"), labels());
        log.setKeys("Diary", "");
        assertEquals(asList("deleted", "own"), labels());
    }

    @Test
    public void fieldFilterAloneDecidesAndRejectsShortRecords() throws Exception {
        long time = at(2020, Calendar.MARCH, 1);
        add(time, "match", "x");
        add(time, "x", "other");
        add(time, "x");
        // Neither this DAY period in June 2010 nor the range 1 to 2 holds the March 2020 records,
        // yet the field filter set last lets one through. Only the record whose field 1 is x
        // passes; the record with no field 1 fails.
        log.setPeriod("DAY");
        log.setViewTime(at(2010, Calendar.JUNE, 1));
        log.setRange(1, 2);
        log.setFilter(1, "x");
        assertEquals(asList("match"), labels());
    }

    @Test
    public void rangeInSecondsOrMillisecondsAndCountAtAnInstant() throws Exception {
        // t1 is 1e12 ms, or 1e9 s; t2 and t3 are 5 and 5.5 seconds later.
        long t1 = 1000000000000L;
        add(t1, "t1");
        add(t1 + 5000, "t2");
        add(t1 + 5500, "t3");
        // A range this small is read in seconds: 1000000000 to 1000000002 s covers t1 but not t2
        // at 1000000005 s.
        log.setRange(1000000000, 1000000002);
        assertEquals(asList("t1"), labels());
        // In milliseconds, t1+1 to t1+5000 takes t2 exactly at its upper bound and leaves out t1
        // and t3 at t1+5500.
        log.setRange(t1 + 1, t1 + 5000);
        assertEquals(asList("t2"), labels());
        // One record lies at the instant 1000000000 s, and counting it leaves the t2 range in
        // place.
        assertEquals(1, log.countInRange(1000000000));
        assertEquals(asList("t2"), labels());
    }

    @Test
    public void periodsAndTheirShiftsAcrossMonthAndYearEnds() throws Exception {
        for (int day : new int[] {1, 8, 9, 15, 16}) add(at(2020, Calendar.MARCH, day), "03-" + day);
        add(at(2019, Calendar.DECEMBER, 31), "2019-12");
        add(at(2020, Calendar.JANUARY, 10), "2020-01");
        long view = at(2020, Calendar.MARCH, 15);

        // After day and then the unknown fortnight, the period reads DAY.
        log.setPeriod("day");
        log.setPeriod("fortnight");
        assertEquals("DAY", log.getPeriod());
        log.setViewTime(view);
        assertEquals(asList("03-15"), labels());
        log.shiftView("NEXT");
        assertEquals(asList("03-16"), labels());

        log.setPeriod("WEEK");
        log.setViewTime(view);
        // The week at Sunday 15 March holds the 8th through the 15th but not Monday the 16th. One
        // week back holds the 1st and the 8th again, and a view on 5 January reaches back to 31
        // December.
        assertEquals(asList("03-15", "03-9", "03-8"), labels());
        log.shiftView("PREV");
        assertEquals(asList("03-8", "03-1"), labels());
        log.setViewTime(at(2020, Calendar.JANUARY, 5));
        assertEquals(asList("2019-12"), labels());

        log.setPeriod("QUARTER");
        log.setViewTime(view);
        // The quarter of 15 March covers January to March, and the previous quarter reaches 31
        // December.
        assertEquals(asList("03-16", "03-15", "03-9", "03-8", "03-1", "2020-01"), labels());
        log.shiftView("PREV");
        assertEquals(asList("2019-12"), labels());

        log.setPeriod("MONTH");
        // MONTH shifts cross the year end in both directions.
        log.setViewTime(at(2019, Calendar.DECEMBER, 20));
        log.shiftView("NEXT");
        assertEquals(asList("2020-01"), labels());
        log.setViewTime(at(2020, Calendar.JANUARY, 10));
        log.shiftView("PREV");
        assertEquals(asList("2019-12"), labels());

        log.setPeriod("YEAR");
        log.setViewTime(view);
        // The year before 2020 holds only the December 2019 record.
        log.shiftView("PREV");
        assertEquals(asList("2019-12"), labels());
    }

    @Test
    public void newestFirstUntilAscendingIsDisabled() throws Exception {
        add(at(2020, Calendar.MARCH, 2), "middle");
        add(at(2020, Calendar.MARCH, 3), "newest");
        add(at(2020, Calendar.MARCH, 1), "oldest");
        // Added out of time order, the records come back by time, newest first;
        // disableAscending(false) turns the order to oldest first.
        assertEquals("newest", log.readRecordLabel(log.newEnumeration().nextRecordId()));
        log.disableAscending(false);
        assertEquals("oldest", log.readRecordLabel(log.newEnumeration().nextRecordId()));
    }

    @Test
    public void deleteRecordsRemovesWhatMatchesAndDeleteAllKeepsTheFieldFilter() {
        long march = at(2020, Calendar.MARCH, 1);
        add(march, "x");
        log.setKeys("Diary", "Deleted");
        add(march, "x");
        log.setKeys("Notes", "Owner");
        add(at(2019, Calendar.MAY, 1), "y");
        log.setKeys("Diary", "Owner");
        log.setPeriod("MONTH");
        log.setViewTime(march);
        // deleteRecords removes only what passes keys and period: the Diary/Owner record of March.
        // deleteAll then ignores keys and period but keeps the field filter, removing the
        // Diary/Deleted x but not y. With the filter off (-1), it removes y, which has another key
        // and year.
        assertEquals(1, log.deleteRecords());
        log.setFilter(0, "x");
        assertEquals(1, log.deleteAll());
        log.setFilter(-1, "");
        assertEquals(1, log.deleteAll());
    }

    @Test
    public void readsHeaderAndFieldsAndARecordWithoutFields() throws Exception {
        long time = at(2020, Calendar.MARCH, 1);
        add(time, "Monday", "rain");
        add(time + 1);
        assertTrue(log.addEntry(time - 1, "Sunday"));
        RecordEnumeration records = log.newEnumeration();
        // Newest first, the enumeration gives the fieldless record (time+1), then Monday (time),
        // then Sunday (time-1), whose field 2 is its time.
        int empty = records.nextRecordId();
        int full = records.nextRecordId();
        assertEquals(Long.toString(time - 1), log.readRecordFields(records.nextRecordId())[2]);
        // The stored fields are the hash of Owner, the hash of Diary, the time, the count of
        // fields and then the fields themselves.
        assertArrayEquals(new String[] {Integer.toString("Owner".hashCode()), Integer.toString("Diary".hashCode()),
            Long.toString(time), "2", "Monday", "rain"}, log.readRecordFields(full));
        // A record with no fields reads as null fields, an empty label and 0 fields copied.
        assertNull(log.readRecordFields(empty));
        assertEquals("", log.readRecordLabel(empty));
        assertEquals(0, log.readRecord(empty, new String[1]));
    }
}
