package ti.bios.rta;

import com.ti.bios.rta.HostLogDecoder;

import java.util.Comparator;

import xdc.rov.ISymbolTable;
import xdc.rta.Formatter;
import xdc.rta.IOFReader;

/**
 * One log record of a target log. A printf log's record carries the target address of its format
 * string in val3 and the format's arguments in val1 and val2; any other log's record shows its
 * three raw values.
 */
public class Record {

    /**
     * Always three values, in the order the format string consumes them.
     */
    public long seqNum;
    public long timestamp;
    public long val1;
    public long val2;
    public long val3;

    private int logId;
    private MetaData meta;
    private IOFReader ofReader;

    // The symbol table reaches the Formatter through RTAServer, which sets it up for all records.
    public Record(int logId, MetaData meta, ISymbolTable symTab, IOFReader ofReader)
    {
        this.logId = logId;
        this.meta = meta;
        this.ofReader = ofReader;
    }

    public long getSequenceNum()
    {
        return seqNum;
    }

    public long[] getArgs()
    {
        return new long[] {val1, val2, val3};
    }

    public long getTimestamp()
    {
        // Without target timestamps the sequence number orders the records, as for the other events
        return meta.supportsTimestamp ? timestamp : seqNum;
    }

    public String getFormatString()
    {
        // Needs meta: a record built with null meta, as for sorting, supports only seqNum and
        // CompareRecs.
        if (meta.getLog(logId).isPrintf) {
            return ofReader.findString(val3);
        }
        return "0x%x, 0x%x, 0x%x";
    }

    public String getFormattedMsg()
    {
        return Formatter.format(getFormatString(), getArgs());
    }

    // Size of the record in the host stream
    public int getRawByteSize()
    {
        // Decoders advance by this many bytes per record, and the size differs with and without
        // timestamps.
        return meta.supportsTimestamp ? HostLogDecoder.hostRecordSizeTs : HostLogDecoder.hostRecordSize;
    }

    public void print()
    {
        System.out.println("#" + seqNum + ": " + getFormattedMsg());
    }

    /**
     * Orders records by sequence number across the wrap at maxSeqNum: a is greater than b when it
     * is ahead of b by less than half the range. With 32767, 5 is greater than 32760.
     */
    public static class CompareRecs implements Comparator<Record>
    {
        private long maxSeqNum;

        public CompareRecs(long maxSeqNum)
        {
            this.maxSeqNum = maxSeqNum;
        }

        public boolean seqNumGreaterThan(long a, long b)
        {
            // Java's % keeps the sign of a - b, so maxSeqNum is added and the remainder taken
            // again: 5 - 32760 = -32755, which becomes 12. maxSeqNum must not be zero.
            long ahead = ((a - b) % maxSeqNum + maxSeqNum) % maxSeqNum;
            // Equal numbers give ahead 0, and with 32767 numbers 16383 or 16384 apart fail both
            // tests, so compare returns 0 for them.
            return ahead != 0 && ahead < maxSeqNum / 2;
        }

        public int compare(Record rec1, Record rec2)
        {
            if (seqNumGreaterThan(rec1.seqNum, rec2.seqNum)) {
                return 1;
            }
            return seqNumGreaterThan(rec2.seqNum, rec1.seqNum) ? -1 : 0;
        }
    }
}
