/*
 * Checks the record layout of a single raw log named "log" on several target types. Each test
 * builds its target with Host.oneLog plus extra isa and symbol lines, and passes false so the
 * server is created in stop mode. It reads the log by calling onCpuHalted and collecting the
 * decoded lines. targetRecordSize asks the plug-in's own metadata for the size a record takes on
 * the target, which can differ from the size in the host stream.
 */
package com.ti.bios.rta;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ti.dvt.rta.interfaces.IDecoder;
import com.ti.dvt.rta.interfaces.IMetaData;
import com.ti.dvt.rta.interfaces.IRTAServer2;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The record layouts of the targets, read in stop mode from one log "log". */
class LayoutTest {

    private Host host;

    @AfterEach
    void terminate() throws Exception {
        host.server.terminate();
    }

    /**
     * The data collector is fetched before onCpuHalted, as in the stop-mode tests of
     * RtaServerTest. count is how many lines of "log" to wait for, within the five seconds
     * Host.lines allows.
     */
    private List<String> halt(int count) throws Exception {
        host.server.getDataCollectorObject();
        ((IRTAServer2)host.server).onCpuHalted();
        return host.lines("log", count);
    }

    /**
     * The cast to RtaMetaData reaches the target-side size of log 0, the only log oneLog defines.
     * IMetaData.getRecordSize gives the host-stream size instead.
     */
    private int targetRecordSize() throws Exception {
        return ((RtaMetaData)host.server.getMetaDataObject()).getMetaData().getRecordSize(0);
    }

    @Test
    void c55SmallModelPacksSixteenBitFieldsInEightBytes() throws Exception {
        // GBL_LARGEMODEL 0 selects the small model for isa 0x55, and the test expects 8-byte
        // records.
        host = new Host(Host.oneLog(12, "0006 0021 0022 fff0  ffff ffff ffff ffff  0004 0011 0012 0013",
            "isa 0x55", "sym GBL_LARGEMODEL 0"), false);
        assertEquals(8, targetRecordSize());
        assertEquals(asList("1: 0x11, 0x12, 0x13", "2: 0x21, 0x22, 0xfffffff0"), halt(2));
    }

    @Test
    void c55LargeModelReadsItsSixteenBitSequenceNumberAtOffsetTwo() throws Exception {
        // Without GBL_LARGEMODEL, the same isa gives the 16-byte large-model layout.
        host = new Host(Host.oneLog(24, "0000 0006 0001 0002 0000 0021 ffff fffe  0000 ffff 0000 0000 0000 0000 0000 0000"
            + "  0000 0004 0000 0011 0000 0012 0000 0013", "isa 0x55"), false);
        assertEquals(16, targetRecordSize());
        assertEquals(asList("1: 0x11, 0x12, 0x13", "2: 0x10002, 0x21, 0xfffffffe"), halt(2));
    }

    @Test
    void c28SequenceNumbersWrapAt32767AndStayExpandedAcrossHalts() throws Exception {
        host = new Host(Host.oneLog(32, "0000 0002 0001 0002 0000 0000 0000 0000  0000 fffe 0005 0000 0000 0000 0000 0000"
            + "  0000 0004 0003 0000 0000 0000 0000 0000  0000 ffff 0000 0000 0000 0000 0000 0000", "isa 0x28"), false);
        // The number after 32767 is 32768, not a restart, so the expanded count keeps growing
        // across the wrap.
        assertEquals(asList("32766: 0x5, 0x0, 0x0", "32767: 0x20001, 0x0, 0x0", "32768: 0x3, 0x0, 0x0"), halt(3));
        // New buffer contents are written between halts, so the second onCpuHalted has one more
        // record to read.
        host.session.memory.writeData(1, 0x400, new long[] {0, 6, 4, 0, 0, 0, 0, 0}, 16);
        ((IRTAServer2)host.server).onCpuHalted();
        // Host keeps every event seen, so the fourth line overall is the record from this halt,
        // numbered 32769 and not reset.
        assertEquals("32769: 0x4, 0x0, 0x0", host.lines("log", 4).get(3));
    }

    @Test
    void timestampedRecordsAre32BytesOnTheTargetAnd28InTheHostStream() throws Exception {
        host = new Host(Host.oneLog(16,
            "00 00 00 06 00 00 00 21 00 00 00 22 00 00 00 23 00 00 00 00 00 00 00 00 00 00 00 10 00 00 00 02"
            + "  00 00 00 04 00 00 00 11 00 00 00 12 00 00 00 13 00 00 00 00 00 00 00 00 80 00 00 00 00 00 00 01",
            "isa 0x67", "sym GBL_BIGENDIAN 1", "sym LOG_ts 1"), false);
        IMetaData meta = host.server.getMetaDataObject();
        // The target keeps 32 bytes a record while the host stream carries 28.
        // Record.getRawByteSize likewise picks the timestamp size whenever supportsTimestamp is
        // set.
        assertEquals(asList("true", 32, 28), asList(meta.getNode("supportsTimestamp"), targetRecordSize(), meta.getRecordSize(0)));
        assertEquals(asList("1: 0x11, 0x12, 0x13", "2: 0x21, 0x22, 0x23"), halt(2));
        List<Long> stamps = new ArrayList<>();
        // With a count of 2 and a zero timeout, events reads nothing more and returns the two
        // records halt already gathered.
        for (IDecoder.LogEvent e : host.events("log", 2, 0)) {
            stamps.add(e.getTimestamp());
        }
        // getTimestamp returns the timestamp field because supportsTimestamp is set; without it,
        // Record returns the sequence number.
        assertEquals(asList(0x180000000L, 0x200000010L), stamps);
    }
}
