/*
 * Keeps a log of timestamped string entries in a record store, where each record is laid out as a
 * key hash, a source hash, a date and a count-prefixed list of UTF strings. The class is its own
 * RecordFilter and RecordComparator, so every enumeration from newEnumeration filters records
 * through matches and orders them by date through compare. The filter state is a set of fields:
 * key and source hashes, a field filter, a date range, and a calendar period around a movable view
 * time. setKeys, setFilter, setRange, setPeriod, setViewTime and shiftView set that state.
 * countInRange, deleteRecords and deleteAll read it, and the first and last of these change it
 * briefly and put it back. The readers fetch one record by ID and decode the same layout.
 */
package dratatec.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class LogStore
implements RecordComparator, RecordFilter
{
    // Private storage
    private RecordStore store                   = null;

    /**
     * Hashes of key and source, written into each new record and compared by matches; a value of 0
     * makes matches skip that check.
     */
    private int         keyHash;
    private int         sourceHash;

    /**
     * Period as the caller passed it, with its original case, returned by getRawPeriod.
     */
    private String      rawPeriod;
    /**
     * Upper-cased period name, one of DAY, WEEK, MONTH, QUARTER or YEAR, or empty when no period
     * is set.
     */
    private String      period;
    /**
     * matches tests this hash rather than the name to decide whether the period filter is on; 0
     * means off.
     */
    private int         periodHash;
    /**
     * Instant in milliseconds that a period is measured around; it starts at construction time and
     * moves with shiftView or setViewTime.
     */
    private long        viewTime;
    /**
     * Inclusive date bounds in milliseconds; while either is nonzero, matches uses them instead of
     * the period.
     */
    private long        rangeStart;
    private long        rangeEnd;
    
    /**
     * When true, compare puts later dates first; disableAscending clears it for earliest-first
     * order.
     */
    private boolean     ascending;
    
    /**
     * Index of the field the filter checks, or -1 for no field filter; filterHash holds the hash
     * of the wanted value.
     */
    private int         filterIndex;
    private int         filterHash;

    /**
     * Opens the record store named by source, creating it when absent.
     */
    public LogStore( String source, String key )
    {
        try
        {
            keyHash     = key.hashCode();
            sourceHash  = source.hashCode();

            viewTime    = System.currentTimeMillis();
            // An empty period leaves periodHash 0 and the range cleared, so a new instance starts
            // with no date filter.
            setPeriod("");

            store = RecordStore.openRecordStore( source, true );

            ascending   = true;
            filterIndex = -1;
            filterHash  = -1;
            rangeStart  = 0;
            rangeEnd    = 0;
        }
        catch ( RecordStoreException e )
        {
            e.getMessage();
        }
    }
    

    /**
     * After this call, compare lists the earliest dates first; the method only ever sets ascending
     * to false.
     */
    public final void disableAscending( boolean desc_asc )
    {
        ascending = false;
    }

    /**
     * Stores a single-field record in the layout written by addEntryFields.
     */
    public final boolean addEntry( long timeAdded, String entry )
    {
        String[] entryArray = new String[1];
        entryArray[0] = entry;

        return addEntryFields( timeAdded, entryArray );
    }

    /**
     * Serialises one record and appends it to the store, returning false if writing or adding
     * fails. For fields {"a","b"}, the record is 20 header bytes plus 3 bytes per one-letter UTF
     * string, 26 bytes in all.
     */
    public final boolean addEntryFields( long timeAdded, String[] entry )
    {
        long            dateTime    = 0;
        ByteArrayOutputStream baos  = null;
        DataOutputStream dos	= null;
        byte[]          record 	= null;

        // 0 stands for the current time in milliseconds. Any other value is stored as given, and
        // matches treats stored values below Integer.MAX_VALUE as seconds.
        if ( timeAdded == 0 )
            dateTime = (new Date()).getTime();
        else
            dateTime = timeAdded;
            
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream( baos );

        try
        {
            // A zero key hash is written as 1, so a record written here never has 0 in its key
            // field.
            dos.writeInt( (keyHash == 0)? 1 : keyHash );
            dos.writeInt( sourceHash );
            dos.writeLong( dateTime );

            // The field count comes first so readers know how many UTF strings follow; writeUTF
            // prefixes each string with a two-byte length.
            dos.writeInt( entry.length );

            for (int i = 0; i < entry.length; i++ )
                dos.writeUTF( entry[i] );
        }
        catch ( IOException e )
        {
            e.getMessage();
            return false;
        }

        record = baos.toByteArray();

        try
        {
            store.addRecord( record, 0, record.length );
        }
        catch ( RecordStoreException e )
        {
            e.getMessage();
            return false;
        }
        
        return true;
    }

    /**
     * Moves viewTime one period back for PREV or forward for NEXT, in any case. Any other word, an
     * empty string or an empty period leaves it where it is.
     */
    public final void shiftView( String direction )
    {
        if ( direction.length() <= 0 )
            return;
            
        direction = direction.toUpperCase();

        int amount = 0;

        if ( direction.equals("PREV") )
            amount = -1;
        else if ( direction.equals("NEXT") )
            amount = 1;
        else
        {
            return;
        }

        if ( period.equals("DAY") )
        {
            // One day is 86,400,000 ms. A week is 604,800,000 ms, which still fits in an int.
            viewTime = viewTime + amount * (24 * 60 * 60 * 1000);
            return;
        }

        if ( period.equals("WEEK") )
        {
            viewTime = viewTime + amount * (7 * 24 * 60 * 60 * 1000);
            return;
        }

        // MONTH, QUARTER and YEAR go through a Calendar, so the step follows the calendar rather
        // than a fixed count of milliseconds.
        int iAdd = 0;
        Date tmpDate = new Date( viewTime );

        Calendar adjCal = Calendar.getInstance();
        adjCal.setTime(tmpDate);
        
        if ( period.equals( "MONTH" ) || period.equals( "QUARTER" ) )
        {
            // Calendar months are 0-based, 0 for January to 11 for December. A quarter is three.
            iAdd = adjCal.get( Calendar.MONTH ) + amount * ( period.equals( "QUARTER" ) ? 3 : 1 );

            // Past December or before January the year moves too; CLDC's Calendar has no add.
            if ( 0 > iAdd || iAdd > 11 )
                adjCal.set( Calendar.YEAR, adjCal.get( Calendar.YEAR ) + amount );

            // November is 10, so QUARTER with NEXT gives 13; the year goes up and the month
            // becomes 13 - 12 = 1, February. January with PREV and MONTH gives -1; the year drops
            // and the month becomes 11, December.
            if ( 0 > iAdd )
                iAdd += 12;
            else if ( iAdd > 11 )
                iAdd -= 12;

            adjCal.set( Calendar.MONTH, iAdd );
        }
        else if ( period.equals( "YEAR" ) )
        {
            iAdd = adjCal.get( Calendar.YEAR );

            adjCal.set( Calendar.YEAR, iAdd + amount );
        }

        // For an empty period the calendar is untouched, so this writes back the same instant.
        viewTime = adjCal.getTime().getTime();
    }

    /**
     * Takes bounds in seconds or milliseconds. 1000000000 lies between 0 and Integer.MAX_VALUE, so
     * it becomes 1000000000000 ms, while 0 and larger values are kept as they are. With both
     * bounds at 0, the range test in matches is off.
     */
    public final void setRange( long start, long end )
    {
        if ( 0 < start && start < Integer.MAX_VALUE ) // values below Integer.MAX_VALUE are taken as seconds
            rangeStart = start * 1000;
        else
            rangeStart = start;

        if ( 0 < end && end < Integer.MAX_VALUE )
            rangeEnd = end * 1000;
        else
            rangeEnd = end;
    }

    /**
     * An empty period turns the period filter off and also clears the range. A recognised name, in
     * any case, is stored upper-cased with its hash, and any other non-empty string changes
     * nothing. A valid period leaves the range alone, and matches checks a nonzero range before
     * the period.
     */
    public final void setPeriod( String period )
    {
        if ( period.length() <= 0 )
        {
            this.period     = period;
            rawPeriod       = period;
            periodHash      = 0;

            rangeStart      = 0;
            rangeEnd        = 0;

            return;
        }

        String tmpPeriod = period.toUpperCase();
        
        if (    tmpPeriod.equals( "DAY" ) ||
                tmpPeriod.equals( "WEEK" ) ||
                tmpPeriod.equals( "MONTH" ) ||
                tmpPeriod.equals( "QUARTER" ) ||
                tmpPeriod.equals( "YEAR" ) )
        {
            this.period = tmpPeriod;
            rawPeriod   = period;
            periodHash  = this.period.hashCode();
        }
    }

    public final long getViewTime()
    {
        return viewTime;
    }

    public final void setViewTime( long setTime )
    {
        viewTime = setTime;
    }

    public final String getRawPeriod()
    {
        return rawPeriod;
    }

    public final String getPeriod()
    {
        return period;
    }

    /**
     * Replaces the hashes used both for writing and for filtering; an empty string gives 0, which
     * matches treats as any key or source.
     */
    public final void setKeys( String source, String key )
    {
        if ( source.length() > 0 )
            sourceHash = source.hashCode();
        else
            sourceHash = 0;

        if ( key.length() > 0 )
            keyHash = key.hashCode();
        else
            keyHash = 0;
    }

    /**
     * Exceptions of any kind are caught and dropped.
     */
    public final void close()
    {
        try
        {
            store.closeRecordStore();
        }
        catch ( Exception e )
        {
            e.getMessage();
        }
    }

    /**
     * Counts records dated exactly at one instant by narrowing the range to date..date,
     * enumerating through matches and then setting the old range back. A field filter, if set, is
     * tested before the range in matches and decides on its own.
     */
    public final int countInRange( long date ) // as unixtime
    {
        int         recCount    = 0;
        long        oldStart    = rangeStart;
        long        oldEnd      = rangeEnd;

        setRange( date, date );

        try
        {
            RecordEnumeration eleList = newEnumeration();

            // If the enumeration cannot be built, the count stays 0 and the range is still
            // restored below.
            recCount = eleList.numRecords();
            eleList.destroy();
        }
        catch ( Exception e )
        {
            e.toString();
        }

        setRange( oldStart, oldEnd ); // restore
        return recCount;
    }

    /**
     * IDs at or below 0 are ignored, since record store IDs start at 1.
     */
    public final void deleteRecord( int id )
    {
        try
        {
            if ( id > 0 )
                store.deleteRecord( id );
        }
        catch ( Exception e )
        {
            e.getMessage();
        }
    }

    /**
     * Copies up to fields.length stored fields into the caller's array and returns how many it
     * copied. With 3 stored fields and an array of 2, only the first 2 are read and 2 is returned.
     * ID 0 or a failed getRecord returns 0.
     */
    public final int readRecord( int recId, String[] fields )
    {
        int             count       = 0;
        ByteArrayInputStream bais   = null;
        DataInputStream dis         = null;

        if ( recId == 0 )
            return count;

        try
        {
            bais = new ByteArrayInputStream( store.getRecord( recId ) );
            dis  = new DataInputStream( bais );

            dis.readInt();
            dis.readInt();
            dis.readLong();

            count = dis.readInt(); // number of fields

            if ( count > fields.length )
                count = fields.length;

            for ( int i = 0; i < count; i++ )
                fields[i] = dis.readUTF();
        }
        catch ( Exception e )
        {
            e.getMessage();
        }

        return count;
    }

    /**
     * Returns the header as strings followed by the fields. A record with 2 fields gives an array
     * of 6: key hash, source hash, date and the count "2" at indexes 0 to 3, then the fields at 4
     * and 5. ID 0, a record with no fields, or a failure before the array is made gives null. The
     * local keyHash and sourceHash hide the fields of the same name.
     */
    public final String[] readRecordFields( int recId )
    {
        int     strLen          = 0;
        int     keyHash         = 0;
        int     sourceHash      = 0;
        long    recDate         = 0;
        String[] returnStr      = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis     = null;

        if ( recId == 0 )
            return returnStr;

        try
        {
            bais = new ByteArrayInputStream( store.getRecord( recId ) );
            dis  = new DataInputStream( bais );

            keyHash     = dis.readInt();
            sourceHash  = dis.readInt();
            recDate     = dis.readLong();

            strLen      = dis.readInt();

            if ( strLen > 0 )
            {
                returnStr = new String[ strLen + 4 ];

                returnStr[0]   = Integer.toString( keyHash );
                returnStr[1]   = Integer.toString( sourceHash );
                returnStr[2]   = Long.toString( recDate );
                returnStr[3]   = Integer.toString( strLen );

                for ( int j = 0; j < strLen; j++ )
                {
                        returnStr[j + 4]   = dis.readUTF();
                }
            }
        }
        catch ( Exception e )
        {
            e.getMessage();
        }

        return returnStr;
    }

    /**
     * Returns the record's first field, or an empty string for ID 0, a record with no fields or a
     * failed read.
     */
    public final String readRecordLabel( int recId )
    {
        String  returnStr   = "";
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        if ( recId == 0 )
            return returnStr;

        try
        {
            bais = new ByteArrayInputStream( store.getRecord( recId ) );
            dis  = new DataInputStream( bais );

            dis.readInt(); // keyHash
            dis.readInt(); // sourceHash
            dis.readLong(); // recDate

            dis.readInt(); // number of fields

            // With a field count of 0, readUTF runs past the end of the data and throws.
            try
            {
                returnStr = dis.readUTF();
            }
            catch ( Exception e )
            {
                // no first field, keep the empty label
            }
        }
        catch ( Exception e )
        {
            e.getMessage();
        }

        return returnStr;
    }

    /**
     * RecordFilter test, run for each record an enumeration visits. Checks go in a fixed order and
     * the first one that decides returns: key, source, field filter, date range, then period. A
     * record dated 0 skips the range and period checks.
     */
    public final boolean matches( byte[] record )
    {
        long                    recDate     = 0;
        int                     keyRec      = 0;
        int                     sourceRec   = 0;

        String                  recEntry    = "";

        ByteArrayInputStream    bais        = new ByteArrayInputStream(record);
        DataInputStream         dis         = new DataInputStream(bais);

        try
        {
            keyRec      = dis.readInt();
            sourceRec   = dis.readInt();

            recDate    = dis.readLong();

            // A zero hash on this object accepts any stored value.
            if ( keyHash != 0 && keyHash != keyRec )
                return false;

            if ( sourceHash != 0 && sourceHash != sourceRec )
                return false;

            // With a field filter set, that field alone decides, and the range and period are
            // never consulted. filterIndex 1 reads fields 0 and 1 and keeps field 1. A record with
            // fewer fields throws at readUTF and is rejected by the catch. Values are compared by
            // hashCode only.
            if ( filterIndex > -1 )
            {
                dis.readInt(); // number of fields

                for ( int i = filterIndex; i > -1; i-- )
                {
                    recEntry = dis.readUTF();
                }

                if ( filterHash == recEntry.hashCode() )
                    return true;
                else
                    return false;
            }

            // Bounds are inclusive. A stored date below Integer.MAX_VALUE counts as seconds, so
            // 1000000000 is compared as 1000000000000 ms.
            if ( recDate != 0
              && ( rangeStart != 0 || rangeEnd != 0 ) )
            {
                if ( recDate < Integer.MAX_VALUE )
                    recDate = ( recDate * 1000 );

                if ( recDate < rangeStart )
                    return false;

                if ( recDate > rangeEnd )
                    return false;

                // date fits in range interval
                return true;
            }

            if ( periodHash != 0
                && recDate != 0 )
            {
                if ( recDate < Integer.MAX_VALUE )
                    recDate = ( recDate * 1000 );

                Calendar recordCal = Calendar.getInstance();
                recordCal.setTime( new Date( recDate ) );

                Calendar viewCal = Calendar.getInstance();
                viewCal.setTime( new Date( viewTime ) );

                // A week reaches back across a month or year end.
                if ( !this.period.equals( "WEEK" )
                  && recordCal.get( Calendar.YEAR ) != viewCal.get( Calendar.YEAR ) )
                    return false;
                
                if ( this.period.equals( "YEAR" ) )
                    return true;

                // Months are grouped by integer division. May is 4 and June is 5, both giving 1,
                // so they share a quarter, while July is 6 and gives 2.
                if ( this.period.equals( "QUARTER" ) )
                    return recordCal.get( Calendar.MONTH ) / 3 == viewCal.get( Calendar.MONTH ) / 3;

                if ( !this.period.equals( "WEEK" )
                  && recordCal.get( Calendar.MONTH ) != viewCal.get( Calendar.MONTH ) )
                    return false;
                
                if ( this.period.equals( "MONTH" ) )
                    return true;

                // This is the days from the record's date to viewTime's date: the view calendar moves
                // to the record's date at viewTime's time of day, and rounding absorbs a daylight
                // saving hour between them.
                viewCal.set( Calendar.YEAR, recordCal.get( Calendar.YEAR ) );
                viewCal.set( Calendar.MONTH, recordCal.get( Calendar.MONTH ) );
                viewCal.set( Calendar.DATE, recordCal.get( Calendar.DATE ) );
                // Example: viewTime at 15:00 on the 10th and a record at 09:00 on the 8th of the
                // same month move viewCal to 15:00 on the 8th. That is two days before viewTime,
                // so 2.0 + 0.5 floors to 2. A record at any hour of the 10th gives 0.
                int dayDiff = (int) Math.floor( ( viewTime - viewCal.getTime().getTime() ) / 86400000.0 + 0.5 );

                // Accepts records from 0 to 7 days before viewTime's date.
                if ( dayDiff < 0 || dayDiff > 7 )
                    return false;
                
                if ( this.period.equals( "WEEK" ) )
                    return true;

                // DAY needs the same calendar date as viewTime. Every other period has returned
                // already, so the false below only rejects DAY records from earlier days.
                if ( dayDiff == 0 )
                {
                    if ( this.period.equals( "DAY" ) )
                        return true;
                }
                
                return false;
            }
        }
        catch ( Exception e )
        {
            e.getMessage();
            return false;
        }

        // Reached when no check decided, as when no period, range or field filter is set; then any
        // record with a passing key and source is accepted.
        return true;
    }
    
    // RecordComparator implementation
    public final int compare( byte[] record1, byte[] record2 )
    {
        // Orders by the stored date only. With ascending true, an earlier record1 returns FOLLOWS,
        // so enumerations list later dates first. If reading throws, any date not yet read stays
        // 0.
        long    recDate1    = 0;
        long    recDate2    = 0;

        ByteArrayInputStream instrm = new ByteArrayInputStream( record1 );
        DataInputStream strm        = new DataInputStream( instrm );

        ByteArrayInputStream instrm2 = new ByteArrayInputStream( record2 );
        DataInputStream strm2        = new DataInputStream( instrm2 );
        
        try
        {
            // get times unserialized from data-string
            strm.readInt();
            strm.readInt();
            recDate1 = strm.readLong();

            strm2.readInt();
            strm2.readInt();
            recDate2 = strm2.readLong();
        }
        catch ( Exception ex )
        {
            ex.getMessage();
        }
        
        // comparing times
        if ( recDate1 < recDate2 )
        {
            if ( ascending )
                return RecordComparator.FOLLOWS; // 1
            else
                return RecordComparator.PRECEDES; // -1
        }
        else if ( recDate1 > recDate2 )
        {
            if ( ascending )
                return RecordComparator.PRECEDES; // -1
            else
                return RecordComparator.FOLLOWS; // 1
        }
        else
            return RecordComparator.EQUIVALENT; // 0
    }


    /**
     * Each call builds a new enumeration with matches as filter and compare as order. keepUpdated
     * false means later store changes are not tracked, and countInRange and deleteRecords destroy
     * it when done.
     */
    public final RecordEnumeration newEnumeration() throws RecordStoreNotOpenException
    {
        return store.enumerateRecords( this, this, false );
    }

    // Runs deleteRecords with key, source and period filters cleared
    public final int deleteAll()
    {
        // The range and field filters stay active, so this removes every record passing them,
        // whatever its key, source or period.
        int keyHashSave         = keyHash;
        int sourceHashSave      = sourceHash;
        int periodHashSave      = periodHash;

        keyHash     = 0;
        sourceHash  = 0;
        periodHash  = 0;

        // periodHash 0 switches the period test off even though period keeps its name.
        // deleteRecords catches its own exceptions, so a failure inside it does not skip the
        // restore.
        int recCount = deleteRecords();

        keyHash        = keyHashSave;
        sourceHash     = sourceHashSave;
        periodHash     = periodHashSave;
        
        return recCount;
    }

    // Deletes every record passing the current filter and returns how many were visited
    public final int deleteRecords()
    {
        // Deleting inside the loop does not disturb it, because the enumeration does not track
        // store changes. A deletion that fails inside deleteRecord is dropped but still counted.
        int recCount = 0;

        try
        {
            RecordEnumeration eleList = newEnumeration();

            while ( eleList.hasNextElement() )
            {
                deleteRecord( eleList.nextRecordId() );
                recCount++;
            }
            eleList.destroy();
        }
        catch ( Exception e )
        {
            e.toString();
        }

        return recCount;
    }

    /**
     * A negative index switches the field filter off, whatever filterStr is; 0 or more makes
     * matches test that field. Only the hashCode of filterStr is kept.
     */
    public final void setFilter( int idx, String filterStr )
    {
        filterIndex = idx;
        filterHash  = filterStr.hashCode();
    }
}
