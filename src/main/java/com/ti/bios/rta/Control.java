package com.ti.bios.rta;

import com.ti.dvt.rta.interfaces.IControl;
import com.ti.dvt.rta.interfaces.ILogConfig;

import java.io.IOException;
import java.util.BitSet;
import java.util.concurrent.LinkedBlockingQueue;

import ti.bios.rta.Decoder;

/**
 * Serializes target requests on one worker thread. Callers enqueue a Command and return at once,
 * and the worker completes each command's response in queue order.
 */
public class Control implements IControl, Runnable{
    RtaMetaData meta;
    TargetCommunication targComm;
    PollingState pollingState;
    Decoder decoder;

    /**
     * The queue is unbounded, so put() never waits for space. The only thing that blocks is take()
     * on the worker thread.
     */
    private LinkedBlockingQueue<Command> commands = null;

    public Control(Decoder decoder, RtaMetaData meta,
            PollingState pollingState, TargetCommunication targComm)
    {
        this.decoder = decoder;
        this.meta = meta;
        this.pollingState = pollingState;
        this.targComm = targComm;
        commands = new LinkedBlockingQueue<Command>();
    }

    /**
     * The worker reads terminate first, and if it is set it ignores every other field. Otherwise
     * needsResponse picks between a read, whose result is decoded into a TraceConfig, and a write
     * that just completes the response.
     */
    public class Command {
        boolean terminate;
        boolean needsResponse;

        long funcAddr;
        long arg1;
        long arg2;

        IAsyncResponse response;
    }


    /**
     * Starts the worker thread. Commands queued before this call wait in the queue until the
     * thread starts taking them.
     */
    public void initialize() throws Exception {
        Thread t = new Thread(this);
        t.setName("BIOS 5 RTA Control");
        t.start();
    }

    /**
     * Runs until a terminate command or a TerminateException arrives. Any other exception is printed
     * and completes the current command's response with the exception, and the worker takes the
     * next command.
     */
    public void run()
    {

        RTAFactory.debugPrint("Reader thread starting.");
        while(true) {
            Command c = null;
            try {
                // Blocks until a command is available.
                c = commands.take();

                if (c.terminate) {
                    RTAFactory.debugPrint("Control thread received termination, exiting.");
                    return;
                }

                byte[] data = null;
                if (c.needsResponse) {
                    data = targComm.retrieveData(
                        c.needsResponse, c.funcAddr, c.arg1, c.arg2);
                    RTAFactory.debugPrint("Read " + data.length + " bytes");
                    // The whole returned buffer is decoded as one unsigned value. Only its low 16
                    // bits become the mask below.
                    long maskValue = decoder.decodeBytes(data, 0, data.length, false);
                    // toBinaryString drops leading zeros, so the string can be shorter than 16
                    // characters. For example, 5 gives "101", which means bits 0 and 2 are set.
                    String maskStr = Long.toBinaryString(maskValue);
                    RTAFactory.debugPrint("maskStr = " + maskStr);

                    BitSet bitMask = new BitSet();
                    // The string's last character is bit 0, so bit i sits at index length - i - 1.
                    for(int i = 0; i < 16; i++) {
                        // bits beyond the binary string's length are zero
                        if (i < maskStr.length()
                            && maskStr.charAt((maskStr.length() - i - 1)) == '1') {
                            RTAFactory.debugPrint("bit " + i + " = 1");
                            bitMask.set(i);
                        }
                        else {
                            RTAFactory.debugPrint("bit " + i + " = 0");
                            bitMask.clear(i);
                        }
                    }

                    TraceConfig tc = new TraceConfig();
                    tc.updateFromBitSet(bitMask);

                    c.response.setResponseType(TraceConfig.class);
                    c.response.setResponse(tc);
                    c.response.done();
                }
                else {
                    // A write has nothing to decode, so the response only gets done() and no
                    // value.
                    targComm.sendRequest(c.needsResponse, c.funcAddr, c.arg1, c.arg2);
                    c.response.done();
                }
            }
            catch(TerminateException e) {
                RTAFactory.debugPrint("Control thread received termination, thread exiting.");
                return;
            }
            catch(Exception e) {
                e.printStackTrace();
                if (c != null) {
                    c.response.setResponseType(e.getClass());
                    c.response.setResponse(e);
                    c.response.done();
                }
            }
        }
    }

    /**
     * Gets the CPU speed.
     */
    public void getCPUSpeed(IAsyncResponse response)
    {
        // not supported yet
        return;
    }

    /**
     * Gets polling rate in milliseconds.
     * @param response User supplied asynchronous object used to transmit data
     *    to user.  After data is set in the response object, the done()
     *    method must be called.
     */
    public void getPollingRate(IAsyncResponse response)
    {
        response.setResponseType(int.class);
        response.setResponse(pollingState.getPollingRate());
        response.done();
    }

    /**
     * Sets polling rate in milliseconds.
     * @param response User supplied asynchronous object used to notify user
     *    of completion.
     * @param rate New polling rate in milliseconds.
     */
    public void setPollingRate(IAsyncResponse response, int rate)
    {
        pollingState.setPollingRate(rate);
        response.done();
    }

    /**
     * Indicates whether a logger has a diags mask.
     * @param loggerName Name of logger to check.
     * @return always false.
     */
    public boolean hasDiagsMask(String loggerName)
    {
        return false;
    }

    /**
     * Resets a logger.  Not supported.
     * @param loggerName Name of logger to reset.
     */
    public void resetLogger(IAsyncResponse response, String loggerName)
    {
    } 
 
    /**
     * Disables logger collection.
     * @param loggerName Name of logger to disable.
     */
    public void disableLogging(IAsyncResponse response, String loggerName) {
        // getLogByName is dereferenced without a check, and hostId indexes the PollingState array.
        int id = meta.getLogByName(loggerName).hostId;
        pollingState.setLogEnabled(id, false);
        response.done();
    }

    /**
     * Enables logger collection.
     * @param loggerName Name of logger to be enabled.
     */
    public void enableLogging(IAsyncResponse response, String loggerName) {
        int id = meta.getLogByName(loggerName).hostId;               
        pollingState.setLogEnabled(id, true);
        response.done();
    } 
 
    /**
     * Returns true if logger collection is currently enabled.
     * @param loggerName Name of logger to be queried.
     */
    public void getLoggingState(IAsyncResponse response, String loggerName) {
        int id = meta.getLogByName(loggerName).hostId;               
        response.setResponseType(boolean.class);                
        response.setResponse(pollingState.getLogEnabled(id));  
        response.done();
    } 

    /**
     * Gets a log's configuration.
     * @param response User supplied asynchronous object that receives the
     *    log configuration.
     * @param logName Name of logger to get configuration for
     */
    public void getLogConfig(IAsyncResponse response, String logName)
    {
        RTAFactory.debugPrint("Control - Requesting log config.");
        // Reads one word at the trace mask address. The worker turns the reply into a TraceConfig.
        // The same global mask is read whatever logName is passed.
        Command c = new Command();
        c.terminate = false;
        c.needsResponse = true;
        c.funcAddr = meta.readblk;
        c.arg1 = meta.traceMaskAddr;
        c.arg2 = 1;
        c.response = response;
        try {
            commands.put(c);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets initial log configuration.
     */
    public ILogConfig getInitialLogConfig(String logName)
    {
        return null;
    }

    /**
     * Sets a log's configuration.
     * @param response User supplied asynchronous object used to notify user
     *    of completion.
     * @param logName Name of logger to set configuration for.
     * @param config Log configuration for named logger.
     */
    public void setLogConfig(IAsyncResponse response, String logName,
        ILogConfig config)
    {
        RTAFactory.debugPrint("Control - Writing log config.");
        Command c = new Command();
        c.terminate = false;
        c.needsResponse = false;
        c.funcAddr = meta.writeword;
        c.arg1 = meta.traceMaskAddr;
        // Only TraceConfig is accepted here; any other ILogConfig causes a ClassCastException.
        // Only bits 15 down to 0 are written.
        BitSet mask = ((TraceConfig)config).toBitSet();
        String binaryString = "";
        // Builds the string with the most significant bit first so that parseLong in base 2 gives
        // the mask value. For example, bits 0 and 2 produce "0000000000000101", which parses to 5.
        for(int i = 15; i >= 0; i--) {
            binaryString += mask.get(i) ? "1" : "0";
        }
        RTAFactory.debugPrint("Writing bitMask: " + binaryString);
        c.arg2 = Long.parseLong(binaryString, 2);

        c.response = response;
        try {
            commands.put(c);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets list of module names for a given logger.
     * @param logger Name of logger to get module names for.
     */
    public String[] getLoggersModules(String logger)
    {
        // not supported
        return null;
    }

    /**
     * Gets the logger name for a given module.
     * @param module Name of module to get the logger for.
     */
    public String getModuleLogger(String module)
    {
        // not supported
        return null;
    }

    /**
     * Closes an IControl interface.
     */
    public void close() throws IOException
    {
        // do nothing
    }

    /**
     * Stops IControl.
     */
    public void stop() throws Exception
    {
        // do nothing
    }
    
    /**
     * Stops the internal control thread.
     */
    public void terminate() throws Exception
    {
        // Queued like any other command, so every command already in the queue is processed before
        // the worker exits.
        Command c = new Command();
        c.terminate = true;

        try {
            commands.put(c);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
    }
}
