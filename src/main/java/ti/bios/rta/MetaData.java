package ti.bios.rta;

import java.util.HashMap;

import xdc.rov.ISymbolTable;
import xdc.rov.TargetDecoder;
import xdc.rov.TargetEncoder;
import xdc.rov.TargetType;

/**
 * Class that describes the meta data of the target. This includes target ISA,
 * endianess, symbol list for loggers, functions, and statistics.
 */
public class MetaData {
    private int isa;
    private TargetType.Endianess endian;
    private int bitsPerChar;
    private ISymbolTable symTab;
    private TargetDecoder dec;
    private TargetEncoder enc;
    private String logNames[];
    private TargetLog logs[];
    private HashMap<String, TargetLog> logNameToObj = null;
    private Sts stsObjs[];
    private long stsBase;
    private HashMap<String, Sts> stsNameToObj = null;

    // Target supports timestamping
    public boolean supportsTimestamp;
    /**
     * Set only for C55 when GBL_LARGEMODEL has the value 0; it selects the 8-byte record layout.
     */
    public boolean C55smallModel = false;
    public boolean rtdxSupport = false;

    // target function entry points
    public long getlog;
    public long getsts;
    public long readblk;
    public long writeword;
    public long resetmem;
    public long traceMaskAddr;

    /**
     * Read once, when the class loads; changing the property later has no effect on debugPrint.
     */
    public static String traceEnable = System.getProperty("xdc.rta.traceEnable");

    public MetaData(ISymbolTable symTab) throws Exception
    {
        isa = symTab.getISA();
        this.symTab = symTab;

        switch (isa)
        {
            // C55
            case 0x55:
                endian = TargetType.Endianess.BIG;
                bitsPerChar = 16;
                // A missing symbol returns -1, not 0, so the large model is assumed unless the
                // symbol is present and 0.
                if (symTab.getSymbolValue("GBL_LARGEMODEL") == 0) {
                    C55smallModel = true;
                }
                break;
            case 0x28: // C28
                endian = TargetType.Endianess.LITTLE;
                bitsPerChar = 16;
                break;
            case 0x67:
            case 0x6f:
            case 0x64:
            case 0x62:
                long bigEndian = symTab.getSymbolValue("GBL_BIGENDIAN");

                // A missing symbol is treated as little endian
                if (bigEndian == 1)
                    endian = TargetType.Endianess.BIG;
                else
                    endian = TargetType.Endianess.LITTLE;
                bitsPerChar = 8;
                break;
            default:
                System.out.println("Unrecognized target ISA: 0x" + Integer.toHexString(isa));
                throw new Exception("Unrecognized target ISA: 0x" + Integer.toHexString(isa));
        }

        // Initialize our TargetDecoder and TargetEncoder objects
        dec = new TargetDecoder(endian, bitsPerChar);
        enc = new TargetEncoder(endian, bitsPerChar);

        stsNameToObj = new HashMap<String, Sts>();
        logNameToObj = new HashMap<String, TargetLog>();

        // Check to see if we have RTDX (really just that the rtdx rta support functions are present)
        rtdxSupport = (symTab.getSymbolValue("RTDX_Init_RT_Monitor") != -1);

        initLogs();
        if (rtdxSupport) {
            initFuncs();
        }
        if (rtdxSupport) {
            initSts();
        }
    }

    public TargetDecoder getTargetDecoder()
    {
         return dec;
    }

    public TargetEncoder getTargetEncoder()
    {
         return enc;
    }

    public String[] getLoggerNames() {
        return logNames;
    }

    private void initLogs() throws Exception
    {
        // Timestamps are never enabled for C28 and C55 targets.
        supportsTimestamp = false;
        // LOG_ts must equal exactly 1; 0, -1 for a missing symbol, or an exception all leave
        // timestamps off.
        if (((isa != 0x28) && (isa != 0x55))){
            long val = 0;
            try {
                val = symTab.getSymbolValue("LOG_ts");
            } catch (Exception ex) {
                // this symbol might no be in the executable
            }
            if (val == 1) {
                supportsTimestamp = true;
            }
        }

        long begin = getRequiredSymbol("LOG_A_TABBEG");
        long end = getRequiredSymbol("LOG_A_TABEND");
        long len = getRequiredSymbol("LOG_A_TABLEN");

        debugPrint("begin: 0x" + Long.toHexString(begin)
        		+ " end: 0x" + Long.toHexString(end)
        		+ " len: 0x" + Long.toHexString(len));

        // LOG_A_TABLEN is the number of loggers, so size is the address span of one table entry.
        // Example: begin 0x100, end 0x140, len 4 gives size 0x10. A len of 0 throws
        // ArithmeticException.
        long size = (end - begin) / len;
        debugPrint("size: 0x" + Long.toHexString(size));

        logs = new TargetLog[(int) (len)];
        logNames = new String[(int) (len)];

        // Now, lookup the symbol names of the logs.
        debugPrint("Looking up LOG symbols: ");
        for (int i = 0; i < len; i++) {
            TargetLog log = new TargetLog();
            log.hostId = i;
            // The name is found from the address of the i-th table entry, and the per-log symbols
            // below are built from that name.
            log.name = lookupLogName(begin + i * size);
            logNames[i] = log.name;
            debugPrint("Found log: " + log.name);

            log.bufferAddr = getRequiredSymbol(log.name + "$buf");
            // $size counts target words, so it is multiplied by the word size to get bytes;
            // numRecs depends on that byte count.
            log.bufferSize = getRequiredSymbol(log.name + "$size") * getWordSize();

            log.numRecs = (int) (log.bufferSize / getRecordSize(log.hostId));

            int dt = (int) getRequiredSymbol(log.name + "$datatype");
            // Only datatype 1 marks a printf-style log.
            log.isPrintf = (dt == 1);

            debugPrint("    " + log.name + " addr: " + Long.toHexString(log.bufferAddr) +
                           " size (bytes): " + log.bufferSize +
                           " isPrintf: " + log.isPrintf);
            logs[i] = log;
            logNameToObj.put(log.name, log);
        }
    }

    /**
     * Given the address of a logger table entry, try looking
     * up the name of the corresponding logger instance.
     */
    private String lookupLogName(long addr) throws Exception {
        // An address can carry several symbols; the first whose "$buf" companion exists is the
        // logger name.
        String names[] = symTab.lookupDataSymbol(addr);

        for (int i = 0; i < names.length; i++) {
            String logName = names[i];
            // See if our guessed log name is valid. If not, try next one
            // if there is one.
            long valid = symTab.getSymbolValue(logName + "$buf");
            if (valid != -1) {
                return logName;
            }
        }

        throw new Exception("Failed to find a name for the logger at 0x" + Long.toHexString(addr));
    }

    private void initFuncs() throws Exception
    {
        getlog = getRequiredSymbol("RTA_F_getlog");
        getsts = getRequiredSymbol("RTA_F_getsts");
        readblk = getRequiredSymbol("RTA_F_readblk");
        writeword = getRequiredSymbol("RTA_F_writeword");
        resetmem = getRequiredSymbol("RTA_F_resetmem");
        traceMaskAddr = getRequiredSymbol("TRC_R_mask");
    }

    private void initSts() throws Exception
    {
        stsBase = getRequiredSymbol("STS_A_TABBEG");
        long stsEnd = getRequiredSymbol("STS_A_TABEND");

        long stsLen = 0;

        if ((getISA() == 0x55) || (getISA() == 0x28)) {
            // STS table entries span 8 address units on C55 and C28
            stsLen = ((stsEnd - stsBase) / 8);
        }
        else {
            // STS table entries span 16 address units on other targets
            stsLen = ((stsEnd - stsBase) / 16);
        }

        debugPrint("begin: 0x" + Long.toHexString(stsBase)
        		+ " end: 0x" + Long.toHexString(stsEnd)
        		+ " len: 0x" + Long.toHexString(stsLen));

        // This divides the span by a count that was itself the span divided by a constant, so size
        // comes back as that per-entry stride (8 or 16). A span shorter than one entry makes
        // stsLen 0, and this division then throws ArithmeticException.
        long size = (stsEnd - stsBase) / stsLen;
        debugPrint("size: 0x" + Long.toHexString(size));

        stsObjs = new Sts[(int) (stsLen)];

        // Now, lookup the symbol names of the STS objects.
        debugPrint("Looking up STS symbols: ");
        for (int i = 0; i < stsLen; i++) {
            Sts sts = new Sts();
            sts.hostId = i;
            sts.address = stsBase + i * size;
            sts.name = lookupStsName(sts.address);

            // Only the object named IDL_busyObj is flagged as the CPU load statistic.
            if (sts.name.equals("IDL_busyObj")) {
                sts.isCpuLoad = true;
            }
            else {
                sts.isCpuLoad = false;
            }

            debugPrint("Name: " + sts.name + " Address: 0x" + Long.toHexString(sts.address));

            stsObjs[i] = sts;
            stsNameToObj.put(sts.name, sts);
        }
    }

    /**
     * Given the address of a STS object, lookup the name of the statistic
     */
    private String lookupStsName(long addr) {
        String names[] = symTab.lookupDataSymbol(addr);
        // When no symbol is found, the padded hex address is used as the name, so every object
        // still gets a map key.
        if (names.length == 0) {
            return getAddrString(addr);
        }

        for (int i = 0; i < names.length; i++) {
            String name = names[i];

            // The symbol name ends in either "$sts$stsobj" or "$stsobj";
            // the statistic name is the part before it.

            int index;
            // The longer suffix is checked first; otherwise "$stsobj" would match inside it and
            // leave "$sts" on the name.
            if ((index = name.indexOf("$sts$stsobj")) != -1) {
                  return name.substring(0, index);
            }
            else if ((index = name.indexOf("$stsobj")) != -1) {
                  return name.substring(0, index);
            }
            else
                continue; // No match, keep looking

        }

        // Unknown attribute, return the address where attribute is located
        return getAddrString(addr);
    }

    // Format the address as "(0x" + at least 8 hex digits + ")"
    private String getAddrString(long addr) {
        String addrStr = Long.toHexString(addr);
        // Example: 0x1A0 becomes "(0x000001a0)".
        while (addrStr.length() < 8) {
            addrStr = "0" + addrStr;
        }
        return ("(0x" + addrStr + ")");
    }

    /**
     * Get the size of a word for the current target.
     */
    public int getWordSize() {
        if ((getISA() == 0x55) || (getISA() == 0x28)) {
            // Word size in bytes; C55 and C28 use 16-bit words. It scales the $size values in
            // initLogs.
            return 2;
        }
        else {
            return 4;
        }
    }

    /**
     * Return the ISA of the target
     */
    public int getISA() {
        return isa;
    }

    /**
     * Return the number of bits per character for the target
     */
    public int getBitsPerChar() {
        return bitsPerChar;
    }

    /**
     * Set the endianess and recreate the decoder and encoder
     */
    public void setEndianess(TargetType.Endianess e) {
        endian = e;
        // The decoder and encoder are rebuilt because they capture the endianness when they are
        // made; Decoder objects made earlier keep the old ones.
        dec = new TargetDecoder(endian, bitsPerChar);
        enc = new TargetEncoder(endian, bitsPerChar);
    }

    public TargetType.Endianess getEndianess() {
        return endian;
    }

    /**
     * The size is the same for every log: 32 bytes with timestamps, 8 for C55 small model,
     * otherwise 16. The logId argument is not used.
     */
    public int getRecordSize(int logId) {
        if (supportsTimestamp) {
            return 32;
        }
        else if (C55smallModel){
            return 8;
        }
        else {
            return 16;
        }
    }

    public TargetLog getLog(int id) {
        return logs[id];
    }

    public TargetLog getLogByName(String name) {
        return logNameToObj.get(name);
    }

    // Return the specified statistic; null if doesn't exist
    public Sts getStsObject(String name) {
        return stsNameToObj.get(name);
    }

    public Sts[] getStsObjects() {
        return stsObjs;
    }

    public long getStsBase() {
        return stsBase;
    }

    /**
     * Throws an exception if the symbol does not exist.
     */
    public long getRequiredSymbol(String sym) throws Exception {
        long val;
        try {
            val = symTab.getSymbolValue(sym);
        }
        catch (Exception e) {
            // Either a thrown lookup or the -1 "not found" value becomes an Exception that names
            // the symbol.
            throw new Exception("Failed to find required symbol '" + sym + "', received exception: " + e);
        }
        if (val == -1) {
            throw new Exception("Failed to find required symbol '" + sym + "'");
        }
        return val;
    }

    /*
     * Centralizes diagnostic output from the RTA classes; enabled when the
     * system property "xdc.rta.traceEnable" is "true".
     */
    public static void debugPrint(String s) {
        if (traceEnable != null && traceEnable.equals("true")) {
            System.out.println("[BIOS 5 RTA] " + s);
        }
    }

    public class TargetLog {
        public String name;
        public int hostId;
        public long bufferAddr;
        public long bufferSize;
        public int numRecs;
        public boolean isPrintf;
    }

    public class Sts {
        public int hostId;
        public String name;
        public long address;
        public long size;
        public boolean isCpuLoad;
        public long count;
        public long total;
        public long max;
    }
}
