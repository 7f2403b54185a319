// Stand-in for the object-file reader: reads the memory contents of the program file that the
// simulated target (DebugSession) loads, and finds the strings in it.
package ti.targets.omf.cof;

import com.ti.debug.engine.scripting.DebugSession;

import java.io.IOException;

import xdc.rta.IOFReader;

public class Coff implements IOFReader {

    private DebugSession image;

    public void parse(String fileName) throws IOException {
        // Reads the text program file, not COFF.
        image = new DebugSession(fileName);
    }

    // The contents stay parsed; there is no file left open.
    public void close() throws IOException {
    }

    // One character a MAU, up to the first 0.
    public String findString(long addr) {
        StringBuilder s = new StringBuilder();
        for (long c; (c = image.memory.readData(1, addr++, 16, 1, false)[0]) != 0; ) {
            s.append((char)c);
        }
        return s.toString();
    }
}
