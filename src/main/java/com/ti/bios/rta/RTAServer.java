package com.ti.bios.rta;

import com.ti.bios.rta.dss.SymbolTable;
import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.ccstudio.scripting.environment.ScriptingException;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.rta.interfaces.IControl;
import com.ti.dvt.rta.interfaces.IDataCollector;
import com.ti.dvt.rta.interfaces.IDecoder;
import com.ti.dvt.rta.interfaces.IMetaData;
import com.ti.dvt.rta.interfaces.IRTAServer;
import com.ti.dvt.rta.interfaces.IRTAServer2;

import java.io.IOException;

import ti.bios.rta.Decoder;
import ti.targets.omf.cof.Coff;

import xdc.rov.MemoryImage;
import xdc.rta.Formatter;

/**
 * The main implementation of the IRTAServer interface. This class also implements IRTAServer2 in 
 * order to get notification of halt / run for stop mode operation.
 * 
 * @see com.ti.dvt.rta.interfaces.IRTAServer
 */
public class RTAServer implements IRTAServer, IRTAServer2 {

	private ScriptingEnvironment script;
	
	// The scripting session and name
	private DebugSession session;
	private String sessionName;
	
	// Component accessors
	private Control 			control = null;
	private DataCollector 		data = null;
	private RtaMetaData 		meta = null;
	private HostLogDecoder 		hostLogDecoder = null;
	private Decoder 			targLogDecoder = null;
	private PollingState 		pollingState = null;
	private TargetCommunication targComm = null;
	private StreamCombiner 		strmCmbn = null;
	private MemoryImage 		memReader = null;
	
	// Reader threads
	private boolean 			threadsStarted = false;
	private StopModeLogReader   smLogReader = null;
	private RunModeLogReader 	logReader = null;  
	private StsReader 			stsReader = null;
	
	// Is control supported?
	private boolean stopModeOnly;
	
	/**
	 * Constructor. 
	 * 
	 * @param script - scripting environment
	 * @param session - scripting session object
	 * @param sessionName - name of the scripting or debug session
	 */
	public RTAServer(ScriptingEnvironment script, DebugSession session, String sessionName) {
		this.script = script;
		this.session = session;
		this.sessionName = sessionName;
		
		SymbolTable symTab = new SymbolTable(session);
		
		// Linux hosts are always stop-mode only; the RTDX symbol is looked up only on other hosts.
		String os = System.getProperty("os.name");
		if (os.toLowerCase().indexOf("linux") != -1) {
			stopModeOnly = true;
			RTAFactory.debugPrint("RTDX is not supported on Linux.");
		}
		else {
			long retVal = symTab.getSymbolValue("RTDX_Init_RT_Monitor");
			// A value of -1 from the symbol lookup means the application has no RTDX monitor, so no
			// RTDX-based run mode.
			if (retVal == -1) {
				RTAFactory.debugPrint("The app does not contain RTDX support, RTA will be stop mode only.");
				stopModeOnly = true;
			}
			else {
				RTAFactory.debugPrint("The app contains RTDX support, RTA will support both stop and run modes.");
				stopModeOnly = false;
			}
		}
	}
	
	/**
	 * Lazily creates the single metadata object; later calls return the same instance. A failed
	 * construction leaves meta null, so the next call tries again.
	 */
	public IMetaData getMetaDataObject() throws RtaServerException {
		if (meta != null) {
			return meta;
		}

		RTAFactory.debugPrint("RTAServer creating MetaData object...");

		try {
			meta = new RtaMetaData(session);
		} catch (Exception e) {
			throw new RtaServerException(e.toString());
		}
		
		RTAFactory.debugPrint("RTAServer returning MetaData object.");
		return meta;
	}
	
    /**
     * Builds the host and target decoders together from one parsed object file, so both share the
     * same COFF reader and symbol table. Only the host decoder is returned; the target decoder is
     * reached through getTargLogDecoder.
     */
    public IDecoder getDecoderObject() throws RtaServerException {
    	if (hostLogDecoder != null) {
    		return hostLogDecoder;
    	}

    	RTAFactory.debugPrint("RTAServer creating Decoder object...");
       	RtaMetaData meta = (RtaMetaData)getMetaDataObject();

    	Coff coff = new Coff();

    	try {
			// The file is parsed and closed before use; the decoders and Formatter are then handed
			// the parsed object.
			coff.parse(session.symbol.getSymbolFileName());
			coff.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RtaServerException(e.toString());
		} 
    	
    	// Target formatter uses the symbol table and ofReader
		Formatter.setSymbolTable(meta.getSymbolTable());
		Formatter.setOFReader(coff);
    	
    	hostLogDecoder = new HostLogDecoder(session, meta, coff);
    	targLogDecoder = new Decoder(meta.getMetaData(), meta.getSymbolTable(), coff);
    	
    	RTAFactory.debugPrint("RTAServer returning Decoder object.");
    	
    	return hostLogDecoder;
    }
    
    //
    // Get the target decoder, creating it together with the host decoder if needed.
    //
    private Decoder getTargLogDecoder() throws RtaServerException {
    	if (targLogDecoder != null) {
    		return targLogDecoder;
    	}

    	// Calling getDecoderObject will create targLogDecoder for us
    	getDecoderObject();
    	
    	return targLogDecoder;
    }
    
    /**
     * Returns null in stop-mode-only operation, so callers must check for null before using
     * control.
     */
    public IControl getControlObject() throws RtaServerException {
    	if (stopModeOnly) {
    		return null;
    	}
    	
    	if (control != null) {
    		return control;
    	}
    	
    	RTAFactory.debugPrint("RTAServer creating Control object.");
    	
    	Decoder decoder = getTargLogDecoder();
    	RtaMetaData meta = (RtaMetaData)getMetaDataObject();
    	// Control shares the single polling state and target communication object with the reader
    	// threads, so settings it changes are seen by them.
    	PollingState pollingState = getPollingState();
    	TargetCommunication targComm = getTargComm();
    	
    	try {
    		control = new Control(decoder, meta, pollingState, targComm);
    		control.initialize();
    	} catch (Exception e) {
    		RTAFactory.debugPrint("RTAServer failed to create control: " + e);
    		throw new RtaServerException(e.toString());
    	}
       	
    	RTAFactory.debugPrint("RTAServer returning Control object.");
    	return control;
    }
    
    /**
     * The stream combiner must exist before the reader threads start, because every reader posts
     * its packets into it.
     */
    public IDataCollector getDataCollectorObject() throws RtaServerException {
    	if (data != null) {
    		return data;
    	}
    	
		RTAFactory.debugPrint("RTAServer creating data collector object...");   
		
		StreamCombiner strmCmbn = getStreamCombiner();
		
		// Reader threads are started the first time a data collector is requested, not when the
		// server is built.
		createReaders();
		
		
		try {
			data = new DataCollector(strmCmbn);
			data.initialize();
		} catch (ScriptingException e) {
			RTAFactory.debugPrint("RTAServer failed to retrieve DataCollector: " + e);
			throw new RtaServerException(e.toString());
		}
		
		RTAFactory.debugPrint("RTAServer returning DataCollector object.");
		return data;
    }
    
    /*
     * Get the single PollingState object
     */
    private PollingState getPollingState() throws RtaServerException {
    	if (pollingState != null) {
    		return pollingState;
    	}
    	
    	// Create the one and only polling state object
    	RtaMetaData meta = (RtaMetaData)getMetaDataObject();
    	pollingState = new PollingState(meta);
    	
    	return pollingState;    	
    }
    
    /*
     * Get the one and only target communication object
     */
    private TargetCommunication getTargComm() throws RtaServerException  
    {
    	// Create the single instance
    	if (targComm != null) {
    		return targComm;
    	}
    	
    	RTAFactory.debugPrint("RTAServer creating TargetCommunication object");
		HostLogDecoder decoder = (HostLogDecoder)getDecoderObject();
	    RtaMetaData meta = (RtaMetaData)getMetaDataObject();
	    
	    try{
	    	targComm = new TargetCommunication(script, session, sessionName, decoder, meta);
	    } catch (Exception e) {
	    	throw new RtaServerException("RTAServer failed to retrieve TargetCommunication: " +
	    			e.getMessage());
	    }
	    
	    RTAFactory.debugPrint("RTAServer returning TargetCommunication object.");
	    
	    return targComm;
    }

    /**
     * All readers and the data collector share this one combiner; RunModeLogReader also
     * synchronizes on it.
     */
    public StreamCombiner getStreamCombiner() throws RtaServerException
    {
    	if (strmCmbn != null) {
    		return strmCmbn;
    	}

    	HostLogDecoder decoder = (HostLogDecoder)getDecoderObject();
		RtaMetaData meta = (RtaMetaData)getMetaDataObject();
		
		strmCmbn = new StreamCombiner(meta, decoder);
		
		return strmCmbn;
    }

    /**
     * Starts the reader threads at most once. The flag is set before any thread starts, so a
     * failure partway through is not retried.
     */
    private void createReaders() throws RtaServerException {
    	
    	if (threadsStarted) {
    		return;
    	}
    	
    	threadsStarted = true;

    	RTAFactory.debugPrint("RTAServer creating reader threads...");
    	
	    // Create the StopMode Host Log Reader

    	RtaMetaData meta = (RtaMetaData)getMetaDataObject();
    	Decoder decoder = getTargLogDecoder();
    	PollingState pollingState = getPollingState();
    	MemoryImage memReader = getMemReader();

    	StreamCombiner strmCmbn = getStreamCombiner();
    	
	    // The stop-mode reader is always started, even when run mode is available, so halt/run
	    // notifications always have a receiver.
	    smLogReader = new StopModeLogReader(meta, decoder, pollingState, memReader,
	    		                            session, strmCmbn);
	    Thread smLogThread = new Thread(smLogReader);
	    smLogThread.setName("BIOS 5 RTA StopMode Log Reader");
	    smLogThread.start();

	    //
        // If the target does not support run mode log reading then we are done.
	    //
	    if (stopModeOnly) {
	    	RTAFactory.debugPrint("RTAServer finished starting reader threads.");
	    	return;
	    }
	    
	    // RunMode setup
	    TargetCommunication targComm = getTargComm();
	    logReader = new RunModeLogReader(meta, decoder, pollingState, targComm, strmCmbn);
	    Thread logThread = new Thread(logReader);
	    logThread.setName("BIOS 5 RTA RunMode Log Reader");
	    logThread.start();
	    
	    HostLogDecoder hostDecoder = (HostLogDecoder)getDecoderObject();
	    stsReader = new StsReader(meta, hostDecoder, pollingState, targComm, strmCmbn);
	    Thread stsThread = new Thread(stsReader);
	    stsThread.setName("BIOS 5 RTA RunMode STS Reader");
	    stsThread.start();
	    
    	RTAFactory.debugPrint("RTAServer finished starting reader threads.");
    }
    
	public MemoryImage getMemReader()
	throws RtaServerException{
		
		if (memReader != null) {
			return memReader;
		}
		
		RtaMetaData meta  = (RtaMetaData)getMetaDataObject();
		
		com.ti.bios.rta.dss.MemoryImage mi = 
			new com.ti.bios.rta.dss.MemoryImage(session,
				meta.getBitsPerChar());
		
		memReader = 
			new MemoryImage(mi, meta.getMetaData().getEndianess(), 
				meta.getBitsPerChar());
		
		return memReader;
	}
	
	/**
	 * Called when the CPU halts. 
	 * 
	 * Informs StopModeLogReader that CPU has halted.
	 * 
	 */
	public void onCpuHalted() {
		RTAFactory.debugPrint("================ HALT ================");
		if (smLogReader != null) {
			smLogReader.onHalt();
		}
	}
	
	/**
	 * Called when the CPU runs.
	 * 
	 * Informs StopModeLogReader that CPU is running.
	 * 
	 */
	public void onCpuRunning() {
		RTAFactory.debugPrint("================ RUN ================");
		if (smLogReader != null) {
			smLogReader.onRun();
		}
	}
	
	/**
	 * Called when auto-refresh is enabled or disabled.
	 * 
	 * @param enabled - tell StopModeLogReader if auto-refresh is true or false
	 */
	public void setAutoRefreshEnabled(boolean enabled) {
		if (smLogReader != null) {
			smLogReader.setAutoRefreshEnabled(enabled);
		}
	}
	
	/**
	 * Asks StopModeLogReader to refresh immediately.
	 */
	public void refreshNow() {
		if (smLogReader != null) {
			smLogReader.refreshNow();
		}
	}
	
	/**
	 * Tells whether control is supported for the target.
	 */
	public boolean supportsControl() {
		// True only when the host is not Linux and the application contains the RTDX monitor
		// symbol.
		return !stopModeOnly;
	}
		
	//
	// Terminate the components that were created:
	//
	//   * DataCollector
	//   * Control
	//   * TargetCommunication
	//   * StopModeLogReader
	//
	public void terminate() 
	throws RtaServerException
	{
		RTAFactory.debugPrint("RTAServer.terminate called.");
		
		try{

			// Terminate the DataCollector first
			if (data != null) {  
				data.terminate();
			}

			if (control != null) {
				control.terminate();
			}
			
			if (targComm != null) {
				targComm.terminate();
			}
			
			if (smLogReader != null) {
				smLogReader.terminate();     
			}
			
		} catch (Exception e) {
			throw new RtaServerException(e.toString());
		}
	}

}
