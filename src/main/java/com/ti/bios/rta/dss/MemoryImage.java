package com.ti.bios.rta.dss;

import com.ti.debug.engine.scripting.DebugSession;

import xdc.rov.IMemoryImage;
import xdc.rov.Sections;

/**
 * IMemoryImage implementation for a DSS target memory
 */
public class MemoryImage implements IMemoryImage {

    DebugSession session;
	private Sections sections;
    private int bitsPerChar;

	public MemoryImage(DebugSession ds, int bitsPerChar) {
		this.session = ds;
        this.bitsPerChar = bitsPerChar;
		initSections();
	}

	// Reads from the session's data page (page id 1); always returns true

	public boolean readMaus(int[] maus, long addr, int numMaus) throws Exception {

		int pageId = session.memory.getPage(1);
		long[] longMaus;
        // readData returns one long per MAU of width bitsPerChar, taken from the data page looked
        // up in the session.
        longMaus = session.memory.readData(pageId,addr,bitsPerChar,numMaus,false);

        for (int i=0; i < longMaus.length; i++) {
            // Each MAU is narrowed to int; with MAUs of 8 or 16 bits no value bits are lost.
            maus[i] = (int)longMaus[i];
        }

		return true; // success
	}

	public Sections getSections() {
		return sections;
	}

	/**
	 * One section from address 0 up to Long.MAX_VALUE, so ROV treats every address as readable.
	 */
	private void initSections() {
		sections = new Sections();

		// Treat all of target memory as valid
		sections.addSection(0, Long.MAX_VALUE);
	}

}
