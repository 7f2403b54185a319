/*
 * Keeps the on/off state of each named trace level as one bit in a BitSet, reporting and changing
 * a level by mapping its name to a bit index.
 */
package com.ti.bios.rta;

import com.ti.dvt.rta.interfaces.ILogConfig;

import java.util.BitSet;
import java.util.HashMap;

public class TraceConfig implements ILogConfig
{
	private BitSet bitMask = new BitSet(16);
	/**
	 * Bit positions are not consecutive: bits 4 and 10 have no name, so a set bit there is never
	 * reported.
	 */
	private static HashMap<String, Integer> levelToBit = new HashMap();
    private static String[] logLevels = {"SWI logs", "PRD logs", "CLK logs", "TSK logs", "SWI stats", "PRD stats",
            "PIP stats", "HWI stats", "TSK stats", "USER0 trace", "USER1 trace"};

	static {
        levelToBit.put("SWI logs", 0);
        levelToBit.put("PRD logs", 1);
        levelToBit.put("CLK logs", 2);
        levelToBit.put("TSK logs", 3);
        levelToBit.put("SWI stats", 5);
        levelToBit.put("PRD stats", 6);
        levelToBit.put("PIP stats", 7);
        levelToBit.put("HWI stats", 8);
        levelToBit.put("TSK stats", 9);
        levelToBit.put("USER0 trace", 11);
        levelToBit.put("USER1 trace", 12);        
	}
	
	public void updateFromBitSet (BitSet bitMask)
	{
		// Stores the given set itself, not a copy, so later setLevelStatus calls change the
		// caller's BitSet and toBitSet hands back that same instance.
		this.bitMask = bitMask;
	}

	public Status getLevelStatus (String level)
	{
		// A name missing from levelToBit yields null, and unboxing it to int throws
		// NullPointerException.
		int bitIndex = levelToBit.get(level);
		
		if (bitMask.get(bitIndex)) {
			return ILogConfig.Status.RUNTIME_ON;
		}
		else {
			return ILogConfig.Status.RUNTIME_OFF;
		}
	}
	
	public void setLevelStatus (String level, Status status)
	{
		int bitIndex = levelToBit.get(level);
		
		if (status == ILogConfig.Status.RUNTIME_ON) {
			bitMask.set(bitIndex);		
		}
		else if (status == ILogConfig.Status.RUNTIME_OFF) {
			bitMask.clear(bitIndex);	
		}
		else {
			System.out.println("Received unexpected status! " + status);
		}
	}
	
	public BitSet toBitSet ()
	{
		return this.bitMask;
	}

	public String[] getLogLevels()
	{
		return logLevels;
	}	

	public void print()
	{
	    for (int i=0; i < logLevels.length; i++) {
	    	System.out.println (logLevels[i] + " = " + getLevelStatus(logLevels[i]));
	    }
	}
}
