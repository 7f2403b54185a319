package com.ti.bios.rta;

import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.ccstudio.scripting.environment.ScriptingException;
import com.ti.debug.engine.cce.CCEDebugEngine;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.debug.engine.scripting.RTDXInputStream;
import com.ti.debug.engine.scripting.RTDXOutputStream;
import com.ti.debug.engine.scripting.RTDXSession;

import java.io.IOException;

/*
 * This class encapsulates the configuration, management and use of an 
 * RTDX session.
 */
public class TargetCommunication
{
    /**
     * When set, every 4-byte word is reversed in both directions, so all messages must be a
     * multiple of 4 bytes long.
     */
    private boolean flipEndianess = false;
    
    RTDXSession rtdxSession = null;
    RTDXInputStream inStrm = null;
    RTDXOutputStream outStrm = null;
    HostLogDecoder decoder;
    
    RtaMetaData meta;

    public Boolean terminated = false;

    // Guards terminated and the streams; terminated is reassigned, so it cannot be the lock.
    private final Object lock = new Object();
    
    public TargetCommunication (ScriptingEnvironment environment, DebugSession session, 
            String rtdxSession, HostLogDecoder decoder, RtaMetaData meta) throws Exception
    {
        this.decoder = decoder;
        this.meta = meta;
        
        try {
            // Flip only for big endian targets of this ISA on other debug platforms
            if (meta.getISA() == 0x64) {
                if (meta.isBigEndian()) {
                    if (session.getPlatform() != 1) {
                        flipEndianess = true;    
                    }
                }
            }
        } catch (ScriptingException e) {
            e.printStackTrace();
        }

        openRtdxStreams(environment, session, rtdxSession);
    }

    private void openRtdxStreams(ScriptingEnvironment environment, DebugSession debugSession, 
            String rtdxSession) throws Exception
            {

        try{
            // Get the RTDX session
            this.rtdxSession = (RTDXSession)CCEDebugEngine.createInstanceNoAddref()
                .getComponent(rtdxSession, RTDXSession.class.toString());
        } catch (Exception e)
        {
            RTAFactory.debugPrint("ERROR: Failed to create RTDXSession " + e.toString());
            throw e;
        }
            
        // Setup logging if it is indicated so in the system properties
        String trace = System.getProperty("xdc.rta.rtdxTrace");
        if (trace != null && trace.equals("true")) {
            RTAFactory.debugPrint("Turning on RTDX trace...");
            // The trace is written to a fixed file path with the numeric settings as passed.
            this.rtdxSession.configureLogFile("C:/rtdxTraceFile.txt", 
                                    16384, 1, 3);
        }
 
        // Open input and output streams to receive data
        RTAFactory.debugPrint("Opening RTDX input and output streams...");
        inStrm = new RTDXInputStream (this.rtdxSession, "RTA_toHost$rtdx"); 
        outStrm = new RTDXOutputStream (this.rtdxSession, "RTA_fromHost$rtdx");

        // Discard any old data waiting in the input stream.
        RTAFactory.debugPrint("Reading input stream to toss any old data...");
        try {
            int waitingBytes = inStrm.available();
            
            // Old data from a previous session is discarded so the first response read is not
            // stale.
            if (waitingBytes != 0) {
                RTAFactory.debugPrint("Tossing " + waitingBytes + " bytes of old data.");
                byte readInto[] = new byte[waitingBytes];
                inStrm.read(readInto);
            }
        }
        catch (Exception e) {
            RTAFactory.debugPrint("Caught exception while pre-reading stream: " + e);
            throw e;
        }
}

    public void terminate () throws Exception
    {
        // Set the terminated flag so that further stream accesses are aborted.
        synchronized(lock) {
            RTAFactory.debugPrint("TargetCommunication setting termination flag.");
            terminated = true;
        }

        RTAFactory.debugPrint("TargetCommunication closing streams");
        inStrm.close();
        outStrm.close();
        RTAFactory.debugPrint("TargetCommunication terminate done.");
    }
    
    /************************************************************************
    * Sends a request to the target and blocks until a response is 
    * received.
    ************************************************************************/
    public synchronized byte[] retrieveData (boolean askTarg, long funcAddr, 
            long targBufAddr, long numRecs) throws Exception
    {
        // Ask the target for data
        this.sendRequest (askTarg, funcAddr, targBufAddr, numRecs);
        
        return readResponse();
    }
               
    /*
     * This method is used to make a request of the target for data.
     */
    public synchronized void sendRequest (boolean askTarg, long funcAddr, 
            long targBufAddr, long numRecs) throws IOException, TerminateException 
    {
        // Message format has: flag, target function address, numRecs, targBufAddr,
        // each in 4 bytes
        byte inMsg[] = new byte[16];
        
        if (askTarg) {
            if (meta.getISA() == 0x55) { 
                // The flag is encoded in 2 bytes on C55
                this.decoder.encodeBytes(inMsg, 0, 1, 2);
            }
            else {
                this.decoder.encodeBytes(inMsg, 0, 1, 4);
            }
        }
        else {
            this.decoder.encodeBytes(inMsg, 0, 0, 4);
        }
        
        this.decoder.encodeBytes(inMsg, 4, funcAddr, 4);
        this.decoder.encodeBytes(inMsg, 8, numRecs, 4);
        this.decoder.encodeBytes(inMsg, 12, targBufAddr, 4);
                
        if (flipEndianess) {
            flipBytes (inMsg);
        }
        
        // Send message
        synchronized (lock) {
            if (terminated == true) {throw new TerminateException();}
            this.outStrm.write(inMsg);
        }             
    }
    
    private byte[] readResponse () throws Exception
    {
        // Doesn't time out, will block until data is received.
        int available = 0;
        
        while (true) {
            // Checked under the lock on every poll. This loop polls every millisecond with no
            // timeout.
            synchronized (lock) {
                if (terminated == true) {
                    throw new TerminateException();
                }
                available = this.inStrm.available();
            }
            if (available != 0) break;
            Thread.sleep(1);
        }
    
        byte[] packetBuf = new byte[available];
        synchronized (lock) {
            if (terminated == true) {
                throw new TerminateException();
            }
            this.inStrm.read(packetBuf);
        }
        if (flipEndianess) {
            flipBytes (packetBuf);
        }
        return packetBuf;
    }
    
    /**
     * Reverses each 4-byte word in place, for example bytes 01 02 03 04 become 04 03 02 01.
     * Lengths not divisible by 4 throw.
     */
    public static void flipBytes (byte[] data) throws IOException
    {            
        if ((data.length % 4) == 0) {
            for (int k = 0; k < data.length / 4; k++ ) {
                reverse(data, k*4, 4);
            }
        }
        else {
            throw new IOException (
                "RTDX expected data size divisible by 4; size is " +
                data.length);
        }        
    }
       
    private static void reverse(byte[] array, int offset, int length) 
    {
        int i = offset;
        int j = offset + length - 1;
        byte tmp;
        
        while (i < j) {
            tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;

            i++;
            j--;
        }
    }
}
