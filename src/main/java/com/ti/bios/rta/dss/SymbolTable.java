/*
 * Answers ROV symbol queries through a DSS debug session, turning lookup failures into sentinel
 * values instead of exceptions: an ISA of 0, an address of -1, or an empty name array. Both
 * address lookups search one memory page and fall back to the other only when the first finds no
 * names.
 */
package com.ti.bios.rta.dss;

import com.ti.ccstudio.scripting.environment.ScriptingException;
import com.ti.debug.engine.scripting.DebugSession;

import xdc.rov.ISymbolTable;

/**
 * ISymbolTable implementation that uses a DSS session to look up symbols
 */
public class SymbolTable implements ISymbolTable {
    private DebugSession session;

	public SymbolTable(DebugSession session) {
		this.session = session;
	}

	public int getISA() {
		try {
			return session.getMajorISA();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public long getSymbolValue(String name) {
		try {
            return session.symbol.getAddress(name);
		}
		catch (ScriptingException se) {
			// -1 means the symbol is missing; MetaData's getRequiredSymbol and its RTDX probe test
			// for it.
			return -1;
		}
	}

	public String[] lookupDataSymbol(long addr) {
        String[] result = null;

        int defaultPageID = session.memory.getPage(1);
        try {
            result = session.symbol.lookupSymbols(defaultPageID,addr);
        }
        catch (Exception e) {
            return new String[0];
        }
        // Retries on page 0 when the data page finds nothing, unless the data page is itself 0 and
        // was already searched.
        if (result.length == 0 && defaultPageID != 0) {
            try {
                result = session.symbol.lookupSymbols(0,addr);
            }
            catch (Exception e) {
                return new String[0];
            }
        }

        return result;
	}

	public String[] lookupFuncName(long addr) {
        String[] result = null;

        try {
            // Code symbols are searched on page 0 first and then on the data page, the reverse of
            // lookupDataSymbol.
            result = session.symbol.lookupSymbols(0,addr);
        }
        catch (Exception e) {
            return new String[0];
        }
        int defaultPageID = session.memory.getPage(1);
        if (result.length == 0 && defaultPageID != 0) {
            try {
                result = session.symbol.lookupSymbols(defaultPageID,addr);
            }
            catch (Exception e) {
                return new String[0];
            }
        }

		return result;
	}
}
