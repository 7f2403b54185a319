package com.ti.bios.rta;

import java.util.Arrays;
import java.util.Vector;

import ti.bios.rta.Decoder;
import ti.bios.rta.Record;

public class RunModeLogReader implements Runnable {

	RtaMetaData meta;
	Decoder targLogDecoder;
	PollingState pollingState;
	TargetCommunication targComm;
	StreamCombiner strmCmbn;
	
	public RunModeLogReader(RtaMetaData meta, Decoder targLogDecoder,PollingState pollingState, 
			TargetCommunication targComm,StreamCombiner strmCmbn) {
		this.meta = meta;
		this.targLogDecoder = targLogDecoder;
		this.pollingState = pollingState;
		this.targComm = targComm;
		this.strmCmbn = strmCmbn;
	}

	public void run() {
		
		RTAFactory.debugPrint("LogReader thread starting.");
		
		Record.CompareRecs compareRecs = new Record.CompareRecs(meta.getMaxSequenceNumber());
		
		int numLogs = meta.getLoggerNames().length;
		
		try {
			
			long startTime, duration;

			while (true) {
				
				startTime = System.currentTimeMillis();
				
				// Termination is checked once per polling cycle, so exiting can take up to one
				// polling period plus the time of one read cycle.
				if (targComm.terminated) {
					// Thread has finished due to a terminate call
					RTAFactory.debugPrint("LogReader received termination, thread exiting.");
					return;
				}
					
				for (int logId = 0; logId < numLogs; logId++) {
					// Virtual logs have no reads array and would fail in readRecords, so they are
					// skipped here.
					if (!meta.getLog(logId).virtualLog) {
						if (pollingState.getLogEnabled(logId)) {
							RtaMetaData.Log log = meta.getLog(logId);
							retrieveLog(log, compareRecs);
						}
					}
				}
				
				// Sleep for the rest of the polling period, less the amount of time we used here.
				duration = System.currentTimeMillis() - startTime;
				if (duration < pollingState.getPollingRate()) {
					Thread.sleep(
						pollingState.getPollingRate() - 
						duration);
				}
			}
	
		} catch (TerminateException e) {
			RTAFactory.debugPrint("LogReader received termination, thread exiting.");
			// Terminated, thread finished.
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	private void retrieveLog(RtaMetaData.Log log, Record.CompareRecs compareRecs) 
	throws Exception
	{

		RTAFactory.debugPrint("Retrieving " + log.name + " log...");
		
		Record [] recs = readRecords(log);
		
		if (recs == null) {
			// Read routine failed
			return;
		}
		else if (recs.length == 0) {
			RTAFactory.debugPrint("Done retrieving " + log.name + " log, no records to post.");
			return;
		}

		// Sorting, comparing with hi and posting happen under the combiner lock, so a packet from
		// another reader cannot change hi between the check and the post.
		synchronized (strmCmbn) {
			// Sort records
			Arrays.sort(recs, compareRecs);
			
			// Create packet
			StreamCombiner.Packet packet = strmCmbn.new Packet();

			packet.logId = log.hostId;
			
			// We need to remove all records seq# <= hi. Since
			// they are sorted we find the first one that is > hi and copy the
			// rest to a new sub array.
			long hi = strmCmbn.getHi(packet.logId);
			int i;
			
			// Records are sorted, so the first one above hi marks where the new records begin.
			// Example: hi 10 with seq 8, 9, 11, 12 gives i = 2, and only 11 and 12 are posted.
			for (i = 0; i < recs.length; i++) {
				if (compareRecs.seqNumGreaterThan(recs[i].seqNum, hi)) { 
					// Set index to the first record to use
					break;
				}
			}
			
			Record [] newRecs = null;
			
			if (i == 0) {
				// We're posting all the records
				newRecs = recs;
			}
			else if (i == recs.length) { 
				// none of the records are new
				RTAFactory.debugPrint("!!!! RunMode records are old, had to toss them all (" + 
					recs.length + "). Hi: " + hi + " recs[0].seqNum: " + recs[0].seqNum);
				return;
			}
			else {  // copy the newer records starting at i
				RTAFactory.debugPrint("!!!! 'Old' RunMode records, tossing " + i + ". Hi: " + hi +
						" recs[0].seqNum: " + recs[0].seqNum);
				newRecs = new Record[recs.length - i];
				System.arraycopy(recs, i, newRecs, 0, recs.length - i);
			}
			
			packet.records = newRecs;
			
			RTAFactory.debugPrint("Done retrieving " + log.name + " log, posting " + newRecs.length + " records.");
			
			strmCmbn.addPacket(packet, false);
		}
	}
	
	/**
	 * Reads all the records of a log from the target, using the supplied log descriptor.
	 * 
	 * @param log - The descriptor of the log to be read
	 * @return - list of records read from the target, or null if a read returned no data
	 */
	private Record [] readRecords(RtaMetaData.Log log) 
	throws Exception
	{
		// This record size comes from the target metadata, not from RtaMetaData.getRecordSize, and
		// each step of pos moves by it.
		int size = meta.getMetaData().getRecordSize(log.hostId);
		
		byte [] data = null;
		Vector<Record> records = new Vector<Record>(log.numRecs);

		for (int transfer = 0; transfer < log.reads.length; transfer++) {   
			data = null;

			RTAFactory.debugPrint("LogReader - Reading " + log.name + " log at addr: 0x" + Long.toHexString(log.reads[transfer].address) + 
				" numRecs: " + log.reads[transfer].numRecs + " (transfer "+ (transfer + 1) + 
				" of " + log.reads.length + ").");

			data = targComm.retrieveData(true, meta.getlog, log.reads[transfer].address, 
					log.reads[transfer].numRecs);

			// A single failed transfer discards any records already read from earlier transfers of
			// this log.
			if (data == null) {
				return null;
			}

			RTAFactory.debugPrint("LogReader - Received " + data.length + " bytes from " + log.name + " log.");

			// Parse bytes into records and add to a vector collection
			int pos = 0;

			while (pos < data.length) {
				// Empty slots in the circular buffer are skipped, so the result can hold fewer
				// records than were read.
				if (!targLogDecoder.isEmptyRec(data, pos)) {
					records.add(targLogDecoder.decode(log.hostId, data, pos));
				}
				pos += size;
			}
		}
				         
		return records.toArray(new Record[0]);
	}
	
}
