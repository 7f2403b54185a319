// Stand-in for the debugger's RTDX session: the target's side of the RTA channel. Each 16-byte
// message the host writes (flag, function, count, address: 4 bytes each, target byte order) is
// carried out at once on the debug session's memory, by which RTA_F_* function the address is;
// the answer waits for the host to read it.
package com.ti.debug.engine.scripting;

import com.ti.ccstudio.scripting.environment.ScriptingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import xdc.rov.TargetDecoder;
import xdc.rov.TargetEncoder;
import xdc.rov.TargetType;

/**
 * Each host message is carried out synchronously, inside the write of its 16th byte, so its whole
 * answer is queued before that write returns. Function addresses that match none of the four
 * RTA_F_* symbols queue no answer at all.
 */
public class RTDXSession {

    private final DebugSession session;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private final LinkedList<Byte> answer = new LinkedList<Byte>();

    public RTDXSession(DebugSession session) {
        this.session = session;
    }

    /**
     * This stub ignores all four arguments and records nothing, whereas the debugger's RTDX
     * session logs channel traffic to the named file.
     */
    public void configureLogFile(String fileName, int size, int mode, int level) {
    }

    synchronized void fromHost(int b) throws IOException {
        message.write(b);
        if (message.size() == 16) {
            byte[] msg = message.toByteArray();
            message.reset();
            try {
                carryOut(msg);
            }
            catch (ScriptingException e) {
                throw new IOException(e);
            }
        }
    }

    synchronized int available() {
        return answer.size();
    }

    synchronized int toHost() {
        // With no answer queued this returns -1. RTDXInputStream.read passes that on as end of
        // stream instead of blocking until data arrives, as InputStream.read normally does.
        return answer.isEmpty() ? -1 : answer.removeFirst() & 0xFF;
    }

    private void carryOut(byte[] msg) throws ScriptingException {
        int isa = session.getMajorISA();
        int mau = (isa == 0x55 || isa == 0x28) ? 2 : 1; // bytes per MAU
        int word = (mau == 2) ? 2 : 4;
        TargetType.Endianess endian = (isa == 0x55 || value("GBL_BIGENDIAN") == 1)
            ? TargetType.Endianess.BIG : TargetType.Endianess.LITTLE;
        TargetDecoder dec = new TargetDecoder(endian, mau * 8);
        TargetEncoder enc = new TargetEncoder(endian, mau * 8);

        long func = dec.decodeBytes(msg, 4, 4, false);
        long count = dec.decodeBytes(msg, 8, 4, false);
        long addr = dec.decodeBytes(msg, 12, 4, false);
        List<String> names = Arrays.asList(session.symbol.lookupSymbols(0, func));

        if (names.contains("RTA_F_getlog")) {
            int recSize = (isa == 0x55 && value("GBL_LARGEMODEL") == 0) ? 8 : 16;
            answer(read(enc, addr, (int)count * recSize, mau));
        }
        else if (names.contains("RTA_F_getsts")) {
            for (int i = 0; i < count; i++) {
                answer(read(enc, addr + i * 16 / mau, 12, mau));
            }
        }
        else if (names.contains("RTA_F_readblk")) {
            answer(read(enc, addr, (int)count * word, mau));
        }
        else if (names.contains("RTA_F_writeword")) {
            byte[] bytes = new byte[word];
            enc.encodeBytes(bytes, 0, count, word);
            long[] maus = new long[word / mau];
            for (int i = 0; i < maus.length; i++) {
                maus[i] = dec.decodeBytes(bytes, i * mau, mau, false);
            }
            session.memory.writeData(1, addr, maus, mau * 8);
        }
    }

    private long value(String name) {
        try {
            return session.symbol.getAddress(name);
        }
        catch (ScriptingException e) {
            return -1;
        }
    }

    // numBytes bytes from addr, each MAU in target byte order
    private byte[] read(TargetEncoder enc, long addr, int numBytes, int mau) {
        long[] maus = session.memory.readData(1, addr, mau * 8, numBytes / mau, false);
        byte[] bytes = new byte[numBytes];
        for (int i = 0; i < maus.length; i++) {
            enc.encodeBytes(bytes, i * mau, maus[i], mau);
        }
        return bytes;
    }

    private void answer(byte[] bytes) {
        for (byte b : bytes) {
            answer.add(b);
        }
    }
}
