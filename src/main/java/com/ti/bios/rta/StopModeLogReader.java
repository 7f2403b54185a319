package com.ti.bios.rta;

import com.ti.debug.engine.scripting.DebugSession;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import ti.bios.rta.Decoder;
import ti.bios.rta.Record;

import xdc.rov.MemoryImage;

/**
 * Background thread that reads stop-mode logs after the target halts, clears them on the target,
 * and posts sorted packets to the StreamCombiner. Control messages arrive through msgQ; onHalt,
 * onRun, refreshNow and terminate are called from other threads.
 */
public class StopModeLogReader implements Runnable 
{
    RtaMetaData meta;
    Decoder targLogDecoder;
    PollingState pollingState;
    StreamCombiner strmCmbn;
    Record.CompareRecs comp;
    private MemoryImage memReader;
    private LinkedBlockingQueue msgQ;
    /**
     * Boxed Booleans are used as monitors, but assigning a new value swaps the object, so later
     * synchronized blocks may lock a different instance than earlier ones.
     */
    private Boolean terminated;
    private Boolean autoRefresh = true;
    private DebugSession session = null;
    private Boolean targetRunning;
    
    // Messages are sent to this thread using the blocking queue.  The allowed 
    // messages are enumerated here.  TARG_HALT gets posted when the target 
    // halts and TERMINATE gets posted when closing the thread.
    // The REFRESH message is sent as a result of the user explicitly 
    // requesting a refresh of stop mode data.  The waiting thread will be
    // awakened when either a new message is received in the queue or the
    // target has halted.  
    public enum Message
    {
        TARG_HALT,
        REFRESH,
        TERMINATE
    }    
    
    public StopModeLogReader (RtaMetaData meta, Decoder targLogDecoder, 
            PollingState pollingState, MemoryImage memReader, DebugSession session, 
            StreamCombiner strmCmbn)
    {
        this.meta = meta;
        this.targLogDecoder = targLogDecoder;
        this.pollingState = pollingState;
        this.memReader = memReader;
        this.session = session;
        this.strmCmbn = strmCmbn;
        // Record ordering knows about the sequence-number wrap limit, so sorting needs the same
        // maximum as the metadata.
        this.comp = new Record.CompareRecs(meta.getMaxSequenceNumber());
        msgQ = new LinkedBlockingQueue ();
        terminated = false;
        targetRunning = false;
    }

    public void run()
    {
        RTAFactory.debugPrint("StopModeLogReader thread starting.");
        Message msg;
        boolean readyToRead = false;
        boolean refresh = false;
        // Note: This thread will wait indefinitely for the next message.
        while (true) {
            // Is it time to leave?
            synchronized(terminated) {
                // Checked before blocking, but terminate() also posts TERMINATE, so a thread
                // already waiting in take() still wakes up and exits.
                if (terminated) {
                    break;
                }
            }
            
            // Wait for a new message to arrive
            msg = null;
            try {
                // If interrupted, msg stays null and is handled like a REFRESH request further
                // down.
                msg = (Message)msgQ.take();
            } 
            catch (InterruptedException e) {
                e.printStackTrace();
            }        
            
            // Is it time to leave?
            if (msg == Message.TERMINATE) {
                break;
            }

            // Are we ready to do the read?
            if (msg == Message.TARG_HALT) {
                // We received a halted message, so we're ready to read.
                readyToRead = true;
            }
            else {
                // We received an explicit refresh request from the user,
                // so try the read even if auto refresh is disabled.
                refresh = true;
            }
            
            // A REFRESH with no prior halt only sets refresh and reads nothing. The pending
            // refresh is used on the next halt, even when auto refresh is off at that point.
            if (readyToRead && (getAutoRefreshEnabled() || refresh)) {
                // Is it time to leave?
                synchronized(terminated) {
                    // Checked again because terminate() may have been called while this message
                    // sat in the queue.
                    if (terminated) {
                        break;
                    }
                }

                readLogs();
                // Both flags are cleared only after a read, so one read covers any halt and
                // refresh requests that built up.
                readyToRead = false;
                refresh = false;
            }
        }
        
        RTAFactory.debugPrint("StopModeLogReader received terminate, exiting.");
    }
    
    /**
     * Reads each enabled non-virtual log in index order. Any failure, including an abort from
     * onRun or terminate, skips all remaining logs for this halt.
     */
    private void readLogs()
    {
        int numLogs = meta.getLoggerNames().length;
        RtaMetaData.Log log;
       
        // Read logs only if they are enabled and not virtual
        for (int i=0; i < numLogs; i++) {
            log = meta.getLog(i);
            if (!log.virtualLog) {
                if (pollingState.getLogEnabled(i)) {
                    try {
                        readLog(meta.getLog(i));
                    }
                    catch (MemoryImage.AbortedException e) {
                        // Read was aborted
                        return;
                    }
                    catch (Exception e) {
                        System.out.println("Caught exception while reading stop mode data: " + e);
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
    }
    
    // Read the specified stop mode log
    private void readLog (RtaMetaData.Log log) throws Exception
    {
        RTAFactory.debugPrint("StopMode retrieving " + log.name + " log...");
        // The record size is looked up by the host id, and the buffer is walked in steps of that
        // size. A trailing partial record would still be passed to the decoder.
        int recSize = meta.getMetaData().getRecordSize(log.hostId);
        Vector records = new Vector(log.numRecs);
        long numBytesToRead = log.smReadLen;
        byte[] appBytes;
        
        RTAFactory.debugPrint("StopModeLogReader - Reading " + log.name +
        		" log at addr: 0x" + Long.toHexString(log.smReadAddr) +
        		" len: " + numBytesToRead);
        
        // Use the firehose to read the logs from memory
        appBytes = memReader.readBytes(log.smReadAddr, (int)log.smReadLen, false); 

        RTAFactory.debugPrint ("StopModeLogReader - Received " + appBytes.length + " bytes from " + log.name + " log.");
        
        // Build up a list of the non-empty records
        for (int j = 0; j < appBytes.length; j += recSize) {
            if (targLogDecoder.isEmptyRec(appBytes, j)) {
                continue;
            }
            records.add(targLogDecoder.decode(log.hostId, appBytes, j));
        }
        
        // Build an array of the records we read from the log
        Record recs[] = (Record[])records.toArray(new Record[0]);
        
        // With no records nothing is posted and the target buffer is not cleared.
        if (recs.length == 0) {
            RTAFactory.debugPrint("Done retrieving " + log.name + " log, no records to post.");
            return;
        }
            
        // Held together with onRun's update, so the clear write cannot start after the target is
        // marked running.
        synchronized (targetRunning) {
            // If the target is running we must abort the clear function, 
            // since the clear function will write a location on the target.  
            // This could potentially cause corruption.
            if (targetRunning) {
                RTAFactory.debugPrint ("!!!! Aborting stop mode read, target started running before we could write.");
                return;
            }
            // Clear data from target.  This won't catch every case, there is 
            // no way to atomically read/clear a buffer.  This is meant to 
            // clear these logs so that during stop mode these don't accumulate 
            // pushing useful data out of the buffer.
            int psmId = session.memory.getPage(1);
            // Page 1 is the memory page used for the clear. The clear is skipped if the target
            // resumed, leaving the records to be read again on the next halt.
            session.memory.writeData(psmId, log.smReadAddr, log.clearBuffer, meta.getBitsPerChar());
        }
        // Sorted after the clear, so records leave in sequence order, which StreamCombiner's wrap
        // detection depends on.
        Arrays.sort(recs, comp);

        // Build a packet to post to the StreamCombiner
        StreamCombiner.Packet pkt = strmCmbn.new Packet();
        pkt.logId = log.hostId;
        pkt.records = recs;
        
        RTAFactory.debugPrint("Done retrieving " + log.name + " log, posting " + recs.length + " records.");
        // Post the packet to the stream combiner
        strmCmbn.addPacket (pkt, true);
    }

    /**
     * Called when the target halts. The abort flag is reset before the message is queued, so the
     * next read is not aborted right away.
     */
    public void onHalt ()
    {
        synchronized (targetRunning) {
            targetRunning = false;
        }
        // Clear any pending abort requests
        memReader.setAbortFlag(false);

        // Alert the waiting thread to read the stop mode data 
        try {
            msgQ.put(Message.TARG_HALT);
        }
        catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Called when the target resumes. Sets the abort flag so any firehose read in progress fails
     * and readLogs stops.
     */
    public void onRun ()
    {
        synchronized (targetRunning) {
            targetRunning = true;
        }
        // Abort any firehose read in progress
        memReader.setAbortFlag(true);
    }

    // Sets the auto-refresh state.
    public void setAutoRefreshEnabled (boolean value)
    {
        synchronized (autoRefresh) {
            autoRefresh = value; 
        }
    }
    
    public boolean getAutoRefreshEnabled ()
    {
        synchronized (autoRefresh) {
            return autoRefresh;
        }
    }
    
    public void refreshNow ()
    {
        try {
            msgQ.put(Message.REFRESH);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // To terminate the stop mode reading thread, we send a queue entry of type
    // TERMINATE to wake the thread waiting for a queue entry, then we
    // abort the firehose to force the thread out of the MemoryImage read call.
    // Lastly, we set the terminate flag.
    public void terminate() throws Exception
    {
        // Wake the thread up
        msgQ.put (Message.TERMINATE);
        // Abort the firehose
        memReader.setAbortFlag(true);
        // The flag is set last. The thread may already have woken on TERMINATE, so it also checks
        // this flag in run().
        synchronized(terminated) {
            // Abort read operations
            terminated = true;
        }
    }
    
};
