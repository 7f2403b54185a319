/*
 * Decodes raw host log records read from the target into log events, and encodes records back into
 * the same byte layout. decode picks a format by logger name: the "CPU Load" and "STS" loggers use
 * fixed four-byte fields, and every other logger uses a sequence number, an optional timestamp and
 * three values. The decoder keeps state across calls: the smallest idle loop count seen so far,
 * and the running totals held in the metadata's STS objects. So results depend on the order in
 * which records are decoded.
 */
package com.ti.bios.rta;

import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.rta.interfaces.IDecoder;

import ti.bios.rta.MetaData;
import ti.bios.rta.Record;

import xdc.rov.ISymbolTable;
import xdc.rov.TargetDecoder;
import xdc.rov.TargetEncoder;
import xdc.rta.IOFReader;

public class HostLogDecoder implements IDecoder {
    private RtaMetaData meta;
    private ISymbolTable symTab;
    private IOFReader ofReader;
    private TargetDecoder dec;
    private TargetEncoder enc;

    /**
     * Smallest idle loop count seen across CPU load records; -1 means none has been decoded yet.
     */
    private long minIdleLoop = -1;

    /**
     * 8 + 3 × 4 = 20 bytes when the metadata has no timestamp support; with a timestamp the 8
     * extra bytes give 28.
     */
    public final static int hostRecordSize = 20; // seq num (8), val1-3 (4 each)
    public final static int hostRecordSizeTs = 28; // seq num & timestamp (8), val1-3 (4 each)

    public HostLogDecoder(DebugSession session, RtaMetaData m, IOFReader ofReader) {
        meta = m;
        symTab = m.getSymbolTable();
        this.ofReader = ofReader;

        dec = meta.getMetaData().getTargetDecoder();
        enc = meta.getMetaData().getTargetEncoder();
    }


    public LogEvent decode(int id, byte[] data, int offset)
    throws InsufficientDataException {
        // The logger id indexes the metadata's logger name array, so an id outside it throws
        // before any bytes are read.
        if (meta.getLoggerNames()[id].equals("CPU Load")) {
            return decodeCpuLoad(data, offset);
        }
        else if (meta.getLoggerNames()[id].equals("STS")) {
            return decodeSts(data, offset);
        }
        else {
            Record r = new Record(id, meta.getMetaData(), symTab, ofReader);
            int pos = offset;

            // The sequence number and timestamp are decoded unsigned and the three values signed;
            // the field order must match encodeRecord.
            r.seqNum = dec.decodeBytes(data, pos, 8, false);
            pos += 8;

            if (meta.getMetaData().supportsTimestamp) {
                r.timestamp = dec.decodeBytes(data, pos, 8, false);
                pos += 8;
            }

            r.val1 = dec.decodeBytes(data, pos, 4, true);
            pos += 4;

            r.val2 = dec.decodeBytes(data, pos, 4, true);
            pos += 4;

            r.val3 = dec.decodeBytes(data, pos, 4, true);

            return new LogRecord(r);
        }
    }

    /**
     * Writes the layout decode reads: seq (8), optional timestamp (8), val1–val3 (4 each),
     * starting at offset; data must hold 20 or 28 bytes from there.
     */
    public void encodeRecord(Record r, byte[] data, int offset) {

        int pos = offset;

        encodeBytes(data, pos, r.seqNum, 8);
        pos += 8;

        if(meta.getMetaData().supportsTimestamp) {
            encodeBytes(data, pos, r.timestamp, 8);
            pos += 8;
        }

        encodeBytes(data, pos, r.val1, 4);
        pos += 4;

        encodeBytes(data, pos, r.val2, 4);
        pos += 4;

        encodeBytes(data, pos, r.val3, 4);
    }

    private CpuLoadRecord decodeCpuLoad(byte[] data, int offset) {
        int pos = offset;
        int fieldSize = 4;
        
        // load is one minus the number of profiler runs times the smallest
        // idle loop count seen so far, divided by the total loop count
     
        long seqNum = dec.decodeBytes(data, pos, fieldSize, true);
        pos += fieldSize;
     
        long profRuns = dec.decodeBytes(data, pos, fieldSize, true);
        pos += fieldSize;
     
        // The total and idle loop fields are negated after decoding, so they read as positive
        // counts.
        long totalLoop = -1 * dec.decodeBytes(data, pos, fieldSize, true);
        pos += fieldSize;
     
        long idleLoop = -1 * dec.decodeBytes(data, pos, fieldSize, true);
     
        if (minIdleLoop == -1 || idleLoop < minIdleLoop) {
            minIdleLoop = idleLoop;
        }
     
        // Example: profRuns 2, minIdleLoop 300, totalLoop 1000 gives (1 − 600/1000) × 100 = 40,
        // floored to 40.
        long loadPercent = 
            (long)Math.floor((1.0 - ((double)profRuns)*(minIdleLoop)/(double)totalLoop)*100);
     
        CpuLoadRecord record = new CpuLoadRecord();
     
        record.seqNum = seqNum;
        record.load = loadPercent;
     
        return record;
    }
    
    private StsRecord decodeSts(byte[] data, int offset) {
        int pos = offset;
        int fieldSize = 4;
        
        // stsId indexes the metadata's STS object array, whose entries are changed in place below.
        int stsId = (int)dec.decodeBytes(data, pos, fieldSize, true);
        pos += fieldSize;
        
        long seqNum = dec.decodeBytes(data, pos, fieldSize, true);
        pos += fieldSize;
        
        long count = dec.decodeBytes(data, pos, fieldSize, true);
        pos += fieldSize;
        
        long total = dec.decodeBytes(data, pos, fieldSize, true);
        pos += fieldSize;
        
        long max = dec.decodeBytes(data, pos, fieldSize, true);
    
        MetaData.Sts st = meta.getStsObjects()[stsId];
        
        // CPU load STS objects take the latest values, with total and max negated; other STS
        // objects add count and total and keep the largest max seen.
        if(st.isCpuLoad) {
            st.count = count;
            st.total = -1 * total;
            st.max = -1  * max;
        }
        else {
            st.count += count;
            st.total += total;
            if(max > st.max) {
                st.max = max;
            }
        }
        
        // The record carries the running totals of the STS object, not the raw values of this
        // sample.
        StsRecord r = new StsRecord(meta);
        r.id = stsId;
        r.seqNum = seqNum;
        r.count = st.count;
        r.total = st.total;
        r.max = st.max;
        
        return r;
    }
    
    public long decodeBytes(byte[] data, int ofs, int size, boolean signed) {
    	return dec.decodeBytes(data, ofs, size, signed);
    }
    
    public void encodeBytes(byte[] data, int ofs, long val, int size) {
        enc.encodeBytes(data, ofs, val, size);
    }
}
