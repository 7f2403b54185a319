// Stand-in for the debugger engine: hands out the debug sessions (and their RTDX sessions)
// that the host registered under a connection id.
package com.ti.debug.engine.cce;

import com.ti.debug.engine.scripting.DebugSession;
import com.ti.debug.engine.scripting.RTDXSession;

import java.util.HashMap;
import java.util.Map;

public class CCEDebugEngine {

    private static final CCEDebugEngine instance = new CCEDebugEngine();

    private final Map<String, DebugSession> sessions = new HashMap<String, DebugSession>();
    private final Map<String, RTDXSession> rtdxSessions = new HashMap<String, RTDXSession>();

    public static CCEDebugEngine createInstanceNoAddref() {
        return instance;
    }

    // The host's part: a session opened on a program file becomes reachable under connId.
    public synchronized void register(String connId, DebugSession session) {
        sessions.put(connId, session);
        rtdxSessions.put(connId, new RTDXSession(session));
    }

    public synchronized Object getComponent(String connId, String type) throws Exception {
        Map<String, ?> components = type.equals(DebugSession.class.toString()) ? sessions
            : type.equals(RTDXSession.class.toString()) ? rtdxSessions : null;
        if (components == null || !components.containsKey(connId)) {
            throw new Exception("No " + type + " for connection " + connId);
        }
        return components.get(connId);
    }
}
