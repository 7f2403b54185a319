// Stand-in for the debugger's RTDX input channel: reads the simulated target's answers.
// The simulated target has one pair of channels, so the name is not used.
package com.ti.debug.engine.scripting;

import java.io.InputStream;

public class RTDXInputStream extends InputStream {

    private final RTDXSession session;

    public RTDXInputStream(RTDXSession session, String channel) {
        this.session = session;
    }

    @Override
    public int available() {
        return session.available();
    }

    @Override
    public int read() {
        // Never blocks: -1 when nothing waits, unlike InputStream's contract.
        return session.toHost();
    }
}
