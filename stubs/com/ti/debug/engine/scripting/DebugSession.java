// Stand-in for the debugger's scripting session and the board behind it: a simulated target
// loaded from a program file (plain text, one entry a line, '#' comments):
//   isa N            major ISA
//   platform N       debug platform (default 0)
//   sym NAME VALUE   a symbol
//   mem ADDR V V ... MAU values (hex) from ADDR on
// N, VALUE and ADDR as Long.decode reads them. Memory is one flat MAU-addressed space; unset MAUs read 0.
package com.ti.debug.engine.scripting;

import com.ti.ccstudio.scripting.environment.ScriptingException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DebugSession {

    private final String fileName;
    private int isa;
    private int platform;
    private final Map<String, Long> symbols = new LinkedHashMap<String, Long>();
    private final Map<Long, Long> maus = new HashMap<Long, Long>();

    public final Symbol symbol = new Symbol();
    public final Memory memory = new Memory();

    public DebugSession(String programFile) throws IOException {
        fileName = programFile;
        for (String line : Files.readAllLines(Paths.get(programFile))) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f[0].equals("isa")) {
                isa = Long.decode(f[1]).intValue();
            }
            else if (f[0].equals("platform")) {
                platform = Long.decode(f[1]).intValue();
            }
            else if (f[0].equals("sym")) {
                symbols.put(f[1], Long.decode(f[2]));
            }
            else if (f[0].equals("mem")) {
                long addr = Long.decode(f[1]);
                for (int i = 2; i < f.length; i++) {
                    maus.put(addr++, Long.parseLong(f[i], 16));
                }
            }
            else if (!f[0].isEmpty()) {
                throw new IOException(programFile + ": unknown entry '" + line + "'");
            }
        }
    }

    public int getMajorISA() throws ScriptingException {
        return isa;
    }

    public int getPlatform() throws ScriptingException {
        return platform;
    }

    public class Symbol {
        public long getAddress(String name) throws ScriptingException {
            Long value = symbols.get(name);
            if (value == null) {
                throw new ScriptingException("Symbol not found: " + name);
            }
            return value;
        }

        public String getSymbolFileName() {
            return fileName;
        }

        // Every symbol whose value is addr, in program-file order; the memory is flat, so the page is not used.
        public String[] lookupSymbols(int page, long addr) {
            List<String> names = new ArrayList<String>();
            for (Map.Entry<String, Long> e : symbols.entrySet()) {
                if (e.getValue() == addr) {
                    names.add(e.getKey());
                }
            }
            return names.toArray(new String[0]);
        }
    }

    public class Memory {
        public int getPage(int type) {
            return type;
        }

        // count MAUs of bitsPerChar bits from addr, sign-extended when signed.
        public long[] readData(int page, long addr, int bitsPerChar, int count, boolean signed) {
            long[] values = new long[count];
            synchronized (maus) {
                for (int i = 0; i < count; i++) {
                    // The page is ignored, so every page reads and writes the same flat MAUs,
                    // where the debugger keeps pages apart.
                    Long v = maus.get(addr + i);
                    long value = (v == null ? 0 : v) & ((1L << bitsPerChar) - 1);
                    values[i] = signed ? value << (64 - bitsPerChar) >> (64 - bitsPerChar) : value;
                }
            }
            return values;
        }

        public void writeData(int page, long addr, long[] values, int bitsPerChar) {
            synchronized (maus) {
                for (int i = 0; i < values.length; i++) {
                    maus.put(addr + i, values[i] & ((1L << bitsPerChar) - 1));
                }
            }
        }
    }
}
