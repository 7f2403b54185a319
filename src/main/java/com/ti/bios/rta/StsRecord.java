/*
 * Holds one STS sample (counter id, sequence number, count, total and max) and presents it as a
 * log event, resolving the object name from the metadata by its id.
 */
package com.ti.bios.rta;

import com.ti.dvt.rta.interfaces.IDecoder;

// This class represents an STS record.

public class StsRecord implements IDecoder.LogEvent
{
    RtaMetaData meta;
    
    public int id;
    public long seqNum;
    public long count;
    public long total;
    public long max;
    /**
     * Raw size of one encoded STS entry: 4 bytes id, 4 bytes sequence number and 12 bytes of data,
     * the layout StsReader writes.
     */
    public static int stsSize = 20;
    
    public StsRecord (RtaMetaData meta) 
    {
        this.meta = meta;
    }
    
    public void print ()
    {
        System.out.println("#" + seqNum + ": " + getFormattedMsg());
    }
      
    public String getFormattedMsg()
    {
        return "STS " + meta.getStsObjects()[id].name + " count: " + count + " total: " + total + " max: " + max;
    }

    public long getSequenceNum() 
    {
        return seqNum;
    }
    
    /**
     * Reused by every getArgs call, so an array already returned is overwritten the next time
     * getArgs runs.
     */
    long args[] = new long[4];
    
    public long[] getArgs() 
    {        
        args[0] = id;
        args[1] = count;
        args[2] = total;
        args[3] = max;
        return args;
    }

    public String getFormatString() 
    {
        return null;
    }

    /**
     * No separate time is kept; the sequence number serves as the timestamp.
     */
    public long getTimestamp() 
    {
        return getSequenceNum();
    }

    public String lookupArgStr(int arg) 
    {
        if (arg == 0) {
            return meta.getStsObjects()[id].name;
        }
        else {
            return null;
        }
    }
    
    public int getRawByteSize ()
    {
        return stsSize;
    }
    
    public int getEventID() 
    {
        return 0;
    }

    public String getEventName() 
    {
        return null;
    }

    public int getModuleID() 
    {
        return 0;
    }

    public String getModuleName() 
    {
        return null;
    }
}
