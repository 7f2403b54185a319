package com.ti.bios.rta;

import com.ti.ccstudio.scripting.environment.ScriptingException;
import com.ti.dvt.rta.interfaces.IDataCollector;

import java.io.IOException;

/**
 * Thin IDataCollector adapter. Reads and available() go straight to the StreamCombiner, and the
 * lifecycle methods do nothing.
 */
public class DataCollector implements IDataCollector {

    StreamCombiner strmCmbn = null;

    public DataCollector(StreamCombiner combiner) throws ScriptingException
    {
        strmCmbn = combiner;
    }

    /**
     * Terminates IDataCollector.
     */
    public void terminate() throws Exception
    {
        // does nothing
    }

    public void initialize() throws ScriptingException
    {
        // does nothing
    }

    /**
     * Stops IDataCollector.
     */
    public void stop() throws Exception
    {
        // does nothing
    }

    /**
     * Data reader.  Returns number of bytes read and up to "size" bytes of
     * raw data read in byte buffer.
     *
     * @param data Buffer to fill with log data.
     * @param offset Offset within buffer to start putting data.
     * @param size Maximum number of bytes to return.
     * @return Number of bytes returned in log buffer.
     */
    public int read(byte[] data, int offset, int size)
    throws IOException
    {
        // Returns whatever the combiner returns, including how it signals that no data is
        // available.
        return strmCmbn.read(data,offset,size);
    }
    
    /**
     * Gets number of available bytes of data that may be read.
     * @return Number of available bytes.
     */
    public int available() throws IOException
    {
        return strmCmbn.available();
      
    }
    
    /**
     * Closes the IDataCollector.
     */
    public void close() throws IOException
    {
    }
}
