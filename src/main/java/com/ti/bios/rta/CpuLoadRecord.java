package com.ti.bios.rta;

import com.ti.dvt.rta.interfaces.IDecoder;

/**
 * Event produced by HostLogDecoder for the "CPU Load" logger. load holds a percentage, and the
 * sequence number also serves as the timestamp.
 */
public class CpuLoadRecord implements IDecoder.LogEvent {
    public long seqNum;
    public long load;
    /**
     * This is a static, mutable field, so changing it changes the reported byte size of every
     * instance.
     */
    public static int cpuLoadSize = 16;
    
    public int getEventID() {
        return 0;
    }

    public String getEventName() {
        return null;
    }
    
    /**
     * Get format string used to format argument values.
     * 
     * @return Format string.
     */
    public String getFormatString() {
        return "CPU Load: %d";
    }

    /**
     * Get log message with arguments replaced with appropriate values.
     * 
     * @return Formatted log message.
     */
    public String getFormattedMsg() {
        return "CPU Load: " + load;
    }

    /**
     * Get ID of module associated with log.
     * 
     * @return Module ID.
     */
    public int getModuleID() {
        return 0;
    }

    /**
     * Get name of module associated with log.
     * 
     * @return Module name.
     */
    public String getModuleName() {
        return null;
    }

    /**
     * Get sequence number of log.
     * 
     * @return Sequence number of log.
     */
    public long getSequenceNum() {
        return seqNum;
    }

    /**
     * Get size of log (in bytes).
     * 
     * @return Size of log in bytes.
     */
    public int getRawByteSize() {
        return cpuLoadSize;
    }

    /**
     * Get timestamp value associated with log; the sequence number is used.
     * 
     * @return Timestamp value associated with log.
     */
    public long getTimestamp() {
        return getSequenceNum();
    }

    /**
     * Print log to standard out.
     */
    public void print() {
        System.out.println("#" + seqNum + ": " + getFormattedMsg());
    }

    /**
     * The same array is reused and refilled on each getArgs call. Callers that keep it will see
     * later values.
     */
    long[] args = new long[1];
    public long[] getArgs() {
        args[0] = load;
        return args;
    }

    public String lookupArgStr(int ndx) {
        return null;
    }

}
