package com.ti.bios.rta;

import com.ti.bios.rta.util.ByteBuffer;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

import ti.bios.rta.Record;

/* StreamCombiner
 *     The purpose of this object is to combine multiple streams of data 
 *     from one or more sources into a single ordered stream. 
 * 
 *     The addPacket() method queues raw (unencoded) records, which are 
 *     later given expanded sequence numbers and encoded.  The 
 *     addEncodedPacket() method queues records that are already encoded 
 *     in a byte array.
 */
public class StreamCombiner
{    
    RtaMetaData meta;

    HostLogDecoder decoder;
    
    // Raw records queued up by one or more data collector
    private LinkedList rawRecords;

    // Packed encoded records queued by one or more data collector
    private ByteBuffer data = null;

    private long maxSeqNum;

    /**
     * previous, curAdjAmnt and hi are indexed by logger host id, so ids must be below the number
     * of logger names.
     */
    private long previous[];  // previous seq # for each logger

    /**
     * Running offset per logger, increased by maxSeqNum each time that logger wraps.
     */
    private long curAdjAmnt[];

    private long hi[]; 

    public StreamCombiner (RtaMetaData meta, HostLogDecoder decoder)
    {
        this.meta = meta;
        this.decoder = decoder;
        rawRecords = new LinkedList ();
        data = new ByteBuffer ();

        maxSeqNum = meta.getMaxSequenceNumber();

        curAdjAmnt = new long[meta.getLoggerNames().length];
        previous = new long[meta.getLoggerNames().length];
        hi = new long[meta.getLoggerNames().length];
        
        for(int k = 0; k < meta.getLoggerNames().length; k++)
        {
            curAdjAmnt[k] = 0;
            previous[k] = 0;
            hi[k] = 0;
        }
    }
    
    public class Packet
    {
        public int logId;
        
        public Record records[];
    }
    
    /*
     * Called by the producers of raw logs
     *  
     * Raw packets must be queued in the order that they are to be 
     * processed, as the wrap around correction of the records in a packet 
     * depends on the packets queued before it having been processed first.
     */
    public synchronized void addPacket (Packet pkt, boolean sort)
    {        
        // Uses the last record, which is the highest only if the producer sorted the packet first.
        // An empty packet throws here. The value is stored before expansion, so it is a raw
        // sequence number.
        hi[pkt.logId] = pkt.records[pkt.records.length-1].seqNum;
        
        synchronized (rawRecords) {
            rawRecords.add(pkt);
        }
    }
    
    /*
     * Returns highest sequence number by logger
     */
    public long getHi(int loggerId) {
        return hi[loggerId];
    }
    
    /*
     * Called by the producers of encoded logs
     */
    public void addEncodedPacket (byte[] inData)
    {
        synchronized (data) {
            try {
                data.put(inData);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }
    
    /*
     * Called by the consumer of encoded logs
     */
    public int available ()  throws IOException
    {
        // Any raw records queued up must be processed before we let them 
        // be read.
        processRecords();
        
        synchronized (data) {
            return data.available();
        }
    }
    
    public int read (byte[] readInto, int offset, int len) throws IOException 
    {
        synchronized (data) {
            return data.read(readInto, offset, len);
        }
    }
         
    public void processRecords ()
    {
        int k2 = 0;
        Packet pkt = null;
        int size = 0;
        
        synchronized (rawRecords) {
            // Only packets present at this moment are processed. Packets added later wait for the
            // next call.
            size = rawRecords.size();
        }
        
        for(k2 = 0; k2 < size; k2++)
        {
            // Pull the next packet from the queue
            pkt = null;
            
            synchronized (rawRecords) {
                pkt = (Packet)rawRecords.remove();
            }
                    
            if (pkt.records.length != 0) 
            {
                expandSeqNums(pkt.records, pkt.logId);
                addEncodedPacket (encodeRecs (pkt.records, pkt.logId));
            }
        }
    }
    
    public static void printSeqNums (Vector<Record> recs, String msg)
    {
        System.out.println(msg);
        String str = "    ";
        for (int k=0; k<recs.size(); k++) {
            str += recs.get(k).seqNum + " ";
        }
        System.out.println (str);
    }
    
    // Adjust the sequence numbers to give unique sequence numbers.  The 
    // algorithm only works when the records are not received too far out 
    // of order; a drop in sequence number is taken as a wrap of the log.
    private void expandSeqNums (Record[] recs, int logId)
    {
        for (int k=0; k<recs.length; k++) {
            // Example with maxSeqNum 100: raw values 98, 99, 2 become 98, 99, 102. The drop from
            // 99 to 2 adds 100 to the offset.
            if (recs[k].seqNum < previous[logId]) {
                // The log has wrapped
                curAdjAmnt[logId] += maxSeqNum;
            }
            
            previous[logId] = recs[k].seqNum;
            recs[k].seqNum += curAdjAmnt[logId];
        }
    }
            
    private byte[] encodeRecs (Record recs[], int logId)
    {
        int recSize = meta.getRecordSize(logId);        
        int k;
        // 8-byte header: a 4-byte logger id, then a 4-byte payload length that does not include
        // the header.
        int bufLen = recs.length*recSize + 8; // plus headers        
        byte[] buf = new byte[bufLen];
                
        for (k = 0; k < recs.length; k++) {
            Record rec = recs[k];
            decoder.encodeRecord(rec, buf, 8 + k*recSize);
        }
        
        // add the logger ID
        decoder.encodeBytes(buf, 0, logId, 4);
        // add the payload size
        decoder.encodeBytes(buf, 4, bufLen - 8, 4);

        return buf;
    }    
}
