package com.ti.bios.rta;

import com.ti.bios.rta.dss.SymbolTable;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.rta.interfaces.IMetaData;

import java.util.HashMap;

import ti.bios.rta.MetaData;

import xdc.rov.TargetType;

/**
 * 
 * This class communicates metadata to the RTA datacollector plugin and
 * also implements the IMetaData interface. It provides a superset of the 
 * functionality offered by IMetaData, and also gathers data from the 
 * debugger.
 * 
 * 
 *
 * @see com.ti.dvt.rta.interfaces.IMetaData
 */
public class RtaMetaData implements IMetaData {

    private MetaData 			meta;
    private SymbolTable 		symTab;
    private DebugSession 		session;
	private String[] 			logNames;
	private Log[] 				logs;
    private HashMap<String,Log>	logNameToObj = null;
    public TargetRead[] 		stsReads;   // only for run mode
	
	// Transfer sizes (in bytes) used in run mode
	private long maxRtdxTxSize;
	private long maxContiguousTxSize;
	
	// RTDX commands
	public long getlog;
	public long getsts;
	public long readblk;
	public long writeword;
	
	public long traceMaskAddr;

	// 
	// Each log needs one of these to describe the data
	//
	public class TargetRead {
		// Address to read from
		public long address;
		// number of records to read from this address
		public long numRecs;
	}
	
	/**
	 * All the information about a single log is stored in this class.
	 */
	public class Log {
		public String name;
		public int hostId;
		// Number of records currently in log. (to receive)
		public int numRecs; 
		public LoggerType dataType;
		public boolean virtualLog;
		public TargetRead[] reads;
		public long smReadAddr;
		public long smReadLen;
		public long [] clearBuffer; // Values used to clear cached data in log
	}
	
	
    /**
     * Constructor
     * 
     * @param session - scripting session / CCS debugger session
     */
	public RtaMetaData(DebugSession session) 
	throws Exception 
	{
		this.session = session;
				
		symTab = new SymbolTable(session);
		meta = new MetaData(symTab);
		
		// Run mode needs the RTDX commands and transfer sizes
		if (meta.rtdxSupport) {
			initRunMode();
		}
		
		int nMetaLogs = meta.getLoggerNames().length;
		
		// Two logs are virtual and must be added here
		this.logNames = new String[nMetaLogs + 2];
		System.arraycopy(meta.getLoggerNames(), 0, logNames, 0, nMetaLogs);
		
		logNameToObj = new HashMap<String, Log>();
		logs = new Log[nMetaLogs + 2];
		
		// Populated log buffers
		for (int i = 0; i < nMetaLogs; i++) {
			Log host_log = new Log();
			
			MetaData.TargetLog tgtLog = meta.getLog(i);
			
			host_log.name = tgtLog.name;
			host_log.hostId = tgtLog.hostId;
			host_log.numRecs = tgtLog.numRecs;
			host_log.virtualLog = false;
			
			// Populate log host data type
			if (tgtLog.isPrintf) {
				host_log.dataType = LoggerType.Printf;
			}
			else {
				host_log.dataType = LoggerType.System;
			}
			
			logs[i] = host_log;
			logNameToObj.put(host_log.name, host_log);
			
			// Data used in RunMode for creating transfer records
			if (meta.rtdxSupport) {
				computeTransfers(host_log, tgtLog.bufferAddr, tgtLog.bufferSize);
			}
			
			// Data used in StopMode for reading log data
			host_log.smReadAddr = tgtLog.bufferAddr;
			host_log.smReadLen = tgtLog.bufferSize;
			
			// The data to clear a log on the target buffer
			if (meta.getBitsPerChar() == 16) {
				host_log.clearBuffer = new long[(int)(host_log.smReadLen / 2)];
				for (int j = 0; j < host_log.clearBuffer.length; j++) {
					host_log.clearBuffer[j] = 0xFFFF;
				}
			}
			else {
				host_log.clearBuffer = new long[(int)host_log.smReadLen];
				for (int j = 0; j < host_log.clearBuffer.length; j++) {
					host_log.clearBuffer[j] = 0xFF;
				}
			}
		}

		// Add the two virtual logs
		Log virtLog = new Log();
		
		// Create virtual load log
		virtLog.virtualLog = true;
		virtLog.dataType = LoggerType.Load;
		virtLog.name = "CPU Load";
		virtLog.hostId = logs.length - 2;
		
		logs[virtLog.hostId] = virtLog;
		logNames[virtLog.hostId] = virtLog.name;
		logNameToObj.put(virtLog.name, virtLog);
		
		// Add STS as a virtual log
		virtLog = new Log();
		virtLog.virtualLog = true;
		virtLog.name = "STS";
		virtLog.hostId = logs.length - 1;
		virtLog.dataType = LoggerType.Stats;
		
		logs[virtLog.hostId] = virtLog;
		logNames[virtLog.hostId] = virtLog.name;
		logNameToObj.put(virtLog.name, virtLog);
		
		// Compute RTDX transfers
		if (meta.rtdxSupport) {
			computeStsTransfers();
		}
	}

	private void initRunMode() 
	throws Exception
	{
		// RTDX Commands
		getlog = meta.getlog;
		getsts = meta.getsts;
		readblk = meta.readblk;
		writeword = meta.writeword;
		
		traceMaskAddr = meta.traceMaskAddr;
		
		// Max transfer size in bytes
		maxRtdxTxSize = meta.getRequiredSymbol("RTA_toHost$framesize") * meta.getWordSize();
		
		// Maximum size (in bytes) of a single read, rounded down to whole records
        maxContiguousTxSize = ((maxRtdxTxSize / meta.getRecordSize(0)) * meta.getRecordSize(0));
	}
	
	/**
	 * Splits a log buffer into reads of at most maxContiguousTxSize bytes. Addresses advance in
	 * target address units, not bytes. Example: len 600 and 252-byte chunks give 3 reads of 252,
	 * 252 and 96 bytes.
	 */
	private void computeTransfers(Log log, long addr, long len)
	{   
		long bytesPerAddr = getBitsPerChar() / 8;
		double numRtdxTransfers = Math.ceil(len / (double)maxContiguousTxSize);
		
		log.reads = new TargetRead[ (int)numRtdxTransfers ];
		
		RTAFactory.debugPrint(log.name + " log will require " + numRtdxTransfers + 
			" " + maxContiguousTxSize + "-byte transfers.");
		
 		for (int i = 0; i < numRtdxTransfers; i++) {
			log.reads[i] = new TargetRead();
 			log.reads[i].address = addr + i * maxContiguousTxSize / bytesPerAddr;
 			long numBytes;
 			
 			long bytesLeft = len - i * maxContiguousTxSize;
 			
 			if (bytesLeft > maxContiguousTxSize) {
 				numBytes = maxContiguousTxSize;
 			}
 			else {
 				numBytes = bytesLeft;
 			}
 			
 			log.reads[i].numRecs = numBytes / meta.getRecordSize(log.hostId);
 			
 			if (meta.supportsTimestamp) {
 				// numRecs is doubled when timestamps are supported; the record count sent with
 				// getlog depends on this.
 				log.reads[i].numRecs *= 2;
 			}
 		}
	}
	
	private void computeStsTransfers() {
		// Fits 12-byte records into one frame, yet the address advances 16 bytes per record.
		// Example: 256 bytes gives 21 records per read and an address step of 336 bytes on 8-bit
		// chars.
		int maxNumStsRecs = (int)maxRtdxTxSize / 12;
		int numStsReads = (int)Math.ceil( 
			getStsObjects().length / (double)(maxNumStsRecs));
		stsReads = new TargetRead[numStsReads];
		long stsAddr = meta.getStsBase();
		
		long bytesPerAddr = getBitsPerChar() / 8;
		
		for (int i = 0; i < numStsReads; i++) {
			stsReads[i] = new TargetRead();
			stsReads[i].address = stsAddr;
			stsReads[i].numRecs = maxNumStsRecs;
			
			stsAddr += maxNumStsRecs * 16 / bytesPerAddr;
		}
		
		// The last read gets only the remainder. Example: 50 objects with 21 per read gives reads
		// of 21, 21 and 8.
		if (meta.getStsObjects().length % maxNumStsRecs != 0) {
			stsReads[numStsReads - 1].numRecs = meta.getStsObjects().length % maxNumStsRecs;
		}
	}
	
	
	public SymbolTable getSymbolTable() {
		return symTab;
	}
	
	public String getBIOSVersion() {
		// Unknown
		return "BIOS_5.xx.xx.xx";
	}

	public int getBitsPerChar() {
		return meta.getBitsPerChar();
	}

	public int getEventArgSize() {
		return 4;
	}

	public String getFileName() {
		return session.symbol.getSymbolFileName();
	}

	public String[] getLogLevels() {
		return new TraceConfig().getLogLevels();
	}

	public String[] getLoggerNames() {
		return logNames;
	}

	public String getNode(String name) {
		if (name.compareToIgnoreCase("supportsTimestamp") == 0) {
			if (meta.supportsTimestamp) {
				return "true";
			}
			else {
				return "false";
			}
		}
		else {
			return null;
		}
	}


	/**
	 * STS and CPU Load are found by name, so a target logger with either name would get the
	 * virtual record size.
	 */
	public int getRecordSize(int logId) {
		if (logNames[logId].equals("STS")) {
			return StsRecord.stsSize;
		}
		else if (logNames[logId].equals("CPU Load")) {	
			return CpuLoadRecord.cpuLoadSize;
		}
		else {
			// Records carrying a timestamp are larger
			if (meta.supportsTimestamp) {
				return HostLogDecoder.hostRecordSizeTs;
			}
			else {
				return HostLogDecoder.hostRecordSize;
			}
		}
	}

	public String getTargetName()  {
		// TODO: retrieve target name for meta data object
		return null;
	}

	public String lookupEventModule(String eventName) {
		// TODO: support events
		return null;
	}

	public String lookupEventMsg(String eventName) {
		// TODO: support events
		return null;
	}

	
	public String getXDCVersion() {
		return "NA";
	}

	public boolean isBigEndian() {
		if (meta.getEndianess() == TargetType.Endianess.BIG) {
			return true;
		}
		else
			return false;
	}

	public int lookupEventId(String eventName) {
		// TODO: support events
		return 0;
	}

	public int lookupLoggerId(String loggerName) {
		for (int i = 0; i < getLoggerNames().length; i++) {
			if (getLoggerNames()[i].compareTo(loggerName) == 0) {
				return i;
			}
		}
		return -1;
	}

	public LoggerType lookupLoggerType(String loggerName) {
		int logId = lookupLoggerId(loggerName);
		// An unknown name gives id -1, which makes this index out of bounds.
		return logs[logId].dataType;
	}

	public int lookupModuleId(String moduleName) {
		// TODO: support events
		return 0;
	}

	public String[] getModuleNames() {
		//No modules
		return null;
	}

	public String[] getEventNames() {
		// No events
		return null;
	}
	
	public Log getLog(int logId) {
		return logs[logId];
	}
	
	public Log getLogByName(String name) {
		return logNameToObj.get(name);
	}
	
	
	public int getISA() {
		return meta.getISA();
	}
	
	// Overflow handling
	public long getMaxSequenceNumber() {
		// On C55 and C28 sequence numbers wrap at 32767; on the others they wrap at
		// Integer.MAX_VALUE. CompareRecs uses this value for wrap-aware ordering.
		if (getISA() == 0x55 || getISA() == 0x28) {
			return 32767;
		}
		else {
			return Integer.MAX_VALUE;
		}
	}

	public MetaData.Sts[] getStsObjects() {
		return meta.getStsObjects();
	}

	public long getStsBase() {
		return meta.getStsBase();
	}

	public String lookupModuleLogger(String moduleName) {
		// TODO: support events
		return null;
	}

	public MetaData getMetaData() {
		return meta;
	}

}
