// Stand-in for the host IDE's RTA API: the byte stream the host reads events from.
package com.ti.dvt.rta.interfaces;

import java.io.IOException;

public interface IDataCollector {

    void initialize() throws Exception;

    int read(byte[] data, int offset, int size) throws IOException;

    int available() throws IOException;

    void stop() throws Exception;

    void terminate() throws Exception;

    void close() throws IOException;
}
