// Stand-in for the debugger's RTDX output channel: carries the host's messages to the simulated target.
// The simulated target has one pair of channels, so the name is not used.
package com.ti.debug.engine.scripting;

import java.io.IOException;
import java.io.OutputStream;

public class RTDXOutputStream extends OutputStream {

    private final RTDXSession session;

    public RTDXOutputStream(RTDXSession session, String channel) {
        this.session = session;
    }

    @Override
    public void write(int b) throws IOException {
        session.fromHost(b);
    }
}
