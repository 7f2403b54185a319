// Stand-in for the host IDE's RTA API: turns the collected byte stream into events.
package com.ti.dvt.rta.interfaces;

public interface IDecoder {

    LogEvent decode(int id, byte[] data, int offset) throws InsufficientDataException;

    long decodeBytes(byte[] data, int ofs, int size, boolean signed);

    void encodeBytes(byte[] data, int ofs, long val, int size);

    class InsufficientDataException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    interface LogEvent {
        int getEventID();

        String getEventName();

        String getFormatString();

        String getFormattedMsg();

        int getModuleID();

        String getModuleName();

        long getSequenceNum();

        int getRawByteSize();

        long getTimestamp();

        void print();

        long[] getArgs();

        String lookupArgStr(int ndx);
    }
}
