/*
 * Creates the BIOS 5 RTA server for a debug connection, and provides the trace print used across
 * the package.
 */
package com.ti.bios.rta;

import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.debug.engine.cce.CCEDebugEngine;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.rta.interfaces.IRTAFactory;
import com.ti.dvt.rta.interfaces.IRTAServer;

public class RTAFactory implements IRTAFactory {

    
    public static String traceEnable = System.getProperty("xdc.rta.traceEnable");

    /**
     * Returns null unless a debug session is found, the BIOS_start symbol resolves, and
     * RTDX_HPONLY does not resolve.
     */
    public IRTAServer createServer(ScriptingEnvironment env, String connID)
        throws RTAFactoryException
    {
        
        RTAFactory.debugPrint("Trying to create BIOS 5 RTA server...");
        
        DebugSession session;
        long addr;
        
        try {
            session = (DebugSession)CCEDebugEngine.createInstanceNoAddref().getComponent(connID, DebugSession.class.toString());
        }
        catch(Exception e) {
            RTAFactory.debugPrint("Failed to create BIOS 5 RTA server, failed to initialize debug session.");
            return null;
        }
        
        try {        
            addr = session.symbol.getAddress("BIOS_start");
        }
        catch(Exception e) {
            RTAFactory.debugPrint("Failed to create BIOS 5 RTA server, not a BIOS 5 app.");
            return null;
        }
        
        // Reset so that only the RTDX_HPONLY lookup decides; when that lookup throws, addr stays
        // -1 and creation goes on.
        addr = -1;
        
        try {
            addr = session.symbol.getAddress("RTDX_HPONLY");
        }
        catch(Exception e) {
        }
        
        if (addr != -1) {
            RTAFactory.debugPrint("Failed to create BIOS 5 RTA server, HS-RTDX not supported.");
            return null;
        }
        
        RTAFactory.debugPrint("Returning BIOS 5 RTA server.");
            
        return new RTAServer(env, session, connID);
    }
    
    /**
     * Prints only when the xdc.rta.traceEnable system property was exactly "true" when the class
     * loaded.
     */
    public static void debugPrint(String s) {
        if (traceEnable != null && traceEnable.equals("true")) {
            System.out.println("[BIOS 5 RTA] " + s);
        }
    }
}
