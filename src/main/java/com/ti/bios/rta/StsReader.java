/*
 * Runs as a polling thread that asks the target for its STS objects, packs them into one encoded
 * packet and posts it to the stream combiner. While the CPU load log is enabled, it also posts a
 * separate packet for each load object. Each pass of run checks the termination flag of the shared
 * target communication and reads only if the STS log is enabled, then sleeps out the rest of the
 * polling period. Two counters give STS entries and load packets their own increasing sequence
 * numbers, which carry over from one pass to the next.
 */
package com.ti.bios.rta;

import ti.bios.rta.MetaData;

/*
 *  This thread is used to read STS data from the target.
 */

public class StsReader implements Runnable 
{
    RtaMetaData meta;

    HostLogDecoder decoder;
    
    PollingState pollingState;
    
    TargetCommunication targComm;

    StreamCombiner strmCmbn;
    
    /**
     * Next sequence numbers for load packets and STS entries; each starts at 1, grows by one per
     * item written and is never reset between polls.
     */
    long cpuLoadSeqNum;
    long stsSeqNum;

    RtaMetaData.Log cpuLoadLog;

    RtaMetaData.Log stsLog;
    
    MetaData.Sts stsObjs[] = null;

    public StsReader (RtaMetaData meta, HostLogDecoder decoder, 
            PollingState pollingState, 
            TargetCommunication targComm, StreamCombiner strmCmbn) 
    {
        this.meta = meta;
        this.decoder = decoder;
        this.pollingState = pollingState;
        this.targComm = targComm;
        this.strmCmbn = strmCmbn;
        
        // Will be used to order the STS packets and the Load packets
        cpuLoadSeqNum = 1;
        stsSeqNum = 1;
        cpuLoadLog = meta.getLogByName("CPU Load");
        stsLog = meta.getLogByName("STS");
        
        stsObjs = meta.getStsObjects();        
    }
    
    public void run ()
    {
        RTAFactory.debugPrint("StsReader thread starting.");
        
        try {    
            long startTime;
            long elapsed;
                  
            while (true) {
                startTime = System.currentTimeMillis();
    
                if (targComm.terminated)
                {
                    RTAFactory.debugPrint("DataCollector.LogReader received termination, thread exiting.");
                    break;
                }
    
                // Read STS data
                int stsId = meta.getLogByName("STS").hostId;

                if (pollingState.getLogEnabled(stsId)) {
                    retrieveSts ();
                }
                
                // Throttle polling rate
                elapsed = System.currentTimeMillis() - startTime; 
                // Sleep only for what is left of the period: with a rate of 100 ms and a pass of
                // 30 ms the thread sleeps 70 ms, while a pass that takes the full period or longer
                // starts the next one at once.
                if (elapsed < pollingState.getPollingRate()) {
                    Thread.sleep(pollingState.getPollingRate() - elapsed);
                }
            }

        } 
        catch (TerminateException e) {
            // Shutdown has been requested
            RTAFactory.debugPrint("DataCollector.StsReader received termination, thread exiting.");
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
  
    private void retrieveSts () throws Exception
    {
        // Each STS object read from the target is 12 bytes
        byte[] targLogBuf = new byte[stsObjs.length*12]; 
        int targLogBufIndex = 0;
        
        // The reads are appended back to back in stsReads order, so the data for object i must sit
        // at offset i*12; this holds only if the reads cover the STS objects in the same order as
        // getStsObjects returns them.
        for (int k=0; k<meta.stsReads.length; k++) {
            RTAFactory.debugPrint("StsReader - Requesting " + meta.stsReads[k].numRecs + " STS objects at 0x" + Long.toHexString(meta.stsReads[k].address));
            byte[] tempData = targComm.retrieveData(true, meta.getsts, meta.stsReads[k].address, meta.stsReads[k].numRecs);
            RTAFactory.debugPrint("StsReader - Received " + tempData.length + " bytes of STS logs");
            System.arraycopy(tempData, 0, targLogBuf, targLogBufIndex, tempData.length);
            targLogBufIndex += tempData.length;
        }
        
        // Encoded STS packet: 8 byte header, then per object its id, 
        // sequence number and 12 bytes of data
        int bufLen = stsObjs.length*StsRecord.stsSize + 8;
        byte[] buf = new byte[bufLen];
        int k = 0;
        
        // Header: logger id, then payload length excluding the 8 header bytes; with 3 objects
        // bufLen is 3*20+8 = 68 and the length field holds 60.
        decoder.encodeBytes(buf, k, stsLog.hostId, 4); k += 4;
        
        decoder.encodeBytes(buf, k, bufLen - 8, 4); k += 4;
        int cpuLoadId = meta.getLogByName("CPU Load").hostId;
        
        for (int i=0; i < stsObjs.length; i++) {            
            // A load object is posted as its own packet during the loop, while the STS packet is
            // posted only after the loop, so a poll's load packets reach the combiner first.
            if (stsObjs[i].isCpuLoad) {
                if (pollingState.getLogEnabled(cpuLoadId)) {
                    logLoad (targLogBuf, i*12);
                }
            }
            // STS is prefixed with its id and sequence number 
            decoder.encodeBytes(buf, k, stsObjs[i].hostId, 4); k += 4;
            decoder.encodeBytes(buf, k, stsSeqNum, 4); k += 4; stsSeqNum++;
            System.arraycopy(targLogBuf, i*12,  buf, k, 12); k += 12;
        }        
        strmCmbn.addEncodedPacket(buf);
    }
    
    private void logLoad (byte[] loadBytes, int loadIndex) throws Exception
    {
        // 8 byte header, sequence number and 12 bytes of data
        int bufLen = 24;
        byte[] buf = new byte[bufLen];
        int k = 0;
        
        // Same 8 byte header as the STS packet; the length field holds 16, the sequence number
        // plus 12 data bytes.
        decoder.encodeBytes(buf, k, cpuLoadLog.hostId, 4); k += 4;
        decoder.encodeBytes(buf, k, bufLen - 8, 4); k += 4;
        decoder.encodeBytes(buf, k, cpuLoadSeqNum, 4); k += 4; cpuLoadSeqNum++;
        System.arraycopy(loadBytes, loadIndex, buf, k, 12);

        strmCmbn.addEncodedPacket(buf);
    }
}
