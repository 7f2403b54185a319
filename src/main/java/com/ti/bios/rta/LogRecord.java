/*
 * Adapts a decoded Record to the log event interface the RTA host expects. Sequence number,
 * timestamp, arguments, format, size and printing are passed to the wrapped record. Event and
 * module IDs are always 0, and event name, module name and argument strings are always null.
 */
package com.ti.bios.rta;

import com.ti.dvt.rta.interfaces.IDecoder;

import ti.bios.rta.Record;

public class LogRecord implements IDecoder.LogEvent {
    Record rec;

    public LogRecord(Record r) {
        rec = r;
    }

    public int getEventID() {
        return 0;
    }

    public String getEventName() {
        return null;
    }

    public long[] getArgs() {
        return rec.getArgs();
    }

    public long getSequenceNum() {
        return rec.getSequenceNum();
    }

    public String getFormatString() {
        return rec.getFormatString();
    }

    public String getFormattedMsg() {
        return rec.getFormattedMsg();
    }

    public int getModuleID() {
        return 0;
    }

    public String getModuleName() {
        return null;
    }

    public int getRawByteSize() {
        return rec.getRawByteSize();
    }

    public long getTimestamp() {
        return rec.getTimestamp();
    }

    public String lookupArgStr(int ndx) {
        return null;
    }

    /**
     * Print log to standard out.
     */
    public void print()
    {
        rec.print();
    }
}
