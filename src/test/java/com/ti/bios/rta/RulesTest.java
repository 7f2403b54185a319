/*
 * Checks the rules the plug-in's jobs depend on, one small rule per test. These are
 * sequence-number order across the wrap, the run-mode split of logs and STS objects into reads of
 * whole RTDX frames, per-word byte swapping, the host-side byte buffer and the mapping of trace
 * levels to mask bits.
 */
package com.ti.bios.rta;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.bios.rta.util.ByteBuffer;
import com.ti.dvt.rta.interfaces.ILogConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import ti.bios.rta.Record;

/** The rules the jobs rest on. */
class RulesTest {

    @Test
    void compareRecsOrdersSequenceNumbersAcrossTheWrap() {
        // With maxSeqNum 32767, seqNumGreaterThan(5, 32760) computes ((5 - 32760) % 32767 + 32767)
        // % 32767 = 12. That is nonzero and below 16383, so it is true. The reverse gives 32755,
        // which is not below 16383, and equal numbers give 0; both are false.
        Record.CompareRecs compare = new Record.CompareRecs(32767);
        assertTrue(compare.seqNumGreaterThan(5, 32760));
        assertFalse(compare.seqNumGreaterThan(32760, 5));
        assertFalse(compare.seqNumGreaterThan(7, 7));
        Record[] recs = new Record[4];
        long[] seqNums = {5, 32760, 3, 32762};
        for (int i = 0; i < recs.length; i++) {
            // Record's constructor only stores its arguments, so nulls are enough when only seqNum
            // is compared.
            recs[i] = new Record(0, null, null, null);
            recs[i].seqNum = seqNums[i];
        }
        Arrays.sort(recs, compare);
        List<Long> sorted = new ArrayList<>();
        for (Record r : recs) {
            sorted.add(r.seqNum);
        }
        // Each number in 32760, 32762, 3, 5 is ahead of the one before it by less than half the
        // range, so the sort puts the wrapped ones last.
        assertEquals(asList(32760L, 32762L, 3L, 5L), sorted);
    }

    /**
     * Flattens each read into its address followed by its record count, so one list equality
     * checks them all.
     */
    private static List<Long> reads(RtaMetaData.TargetRead[] reads) {
        List<Long> list = new ArrayList<>();
        for (RtaMetaData.TargetRead r : reads) {
            list.add(r.address);
            list.add(r.numRecs);
        }
        return list;
    }

    @Test
    void runModeTransfersSplitLogsAndStsObjectsIntoRtdxFrames() throws Exception {
        // 8-word frames: 32 bytes, two 16-byte records or two 12-byte STS objects a read
        RtaMetaData meta = (RtaMetaData)new Host(Host.EXAMPLE, false).server.getMetaDataObject();
        // Log 0's four 16-byte records at 0x4000 take two reads, each one 32-byte frame apart.
        assertEquals(asList(0x4000L, 2L, 0x4020L, 2L), reads(meta.getLog(0).reads));
        // The three STS objects at 0x7000 split as two, then one.
        assertEquals(asList(0x7000L, 2L, 0x7020L, 1L), reads(meta.stsReads));
        // 12-word frames: 48 bytes, three records a read and one left for the last
        meta = (RtaMetaData)new Host(Host.example("sym RTA_toHost$framesize", "sym RTA_toHost$framesize 12"), false)
            .server.getMetaDataObject();
        // With the frame-size line replaced by 12 words, each 48-byte read takes three records and
        // steps 0x30, leaving one record for the last read.
        assertEquals(asList(0x4000L, 3L, 0x4030L, 1L), reads(meta.getLog(0).reads));
    }

    @Test
    void flipBytesReversesEachWordAndNeedsWholeWords() throws IOException {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
        TargetCommunication.flipBytes(data);
        // Each 4-byte word is reversed in place: 1 2 3 4 becomes 4 3 2 1.
        assertArrayEquals(new byte[] {4, 3, 2, 1, 8, 7, 6, 5}, data);
        // Six bytes are not whole 4-byte words, so flipBytes throws IOException.
        assertThrows(IOException.class, () -> TargetCommunication.flipBytes(new byte[6]));
    }

    @Test
    void byteBufferReadsSplitAndSpanPacketsAndRefuseOversizedRequests() throws Exception {
        ByteBuffer buffer = new ByteBuffer();
        buffer.put(new byte[] {1, 2, 3});
        buffer.put(new byte[] {4, 5, 6, 7});
        assertEquals(7, buffer.available());
        byte[] out = new byte[4];
        assertEquals(2, buffer.read(out, 0, 2));
        // The first read takes bytes 1 and 2. This one returns 3 from the first packet and then 4,
        // 5, 6 from the second.
        assertEquals(4, buffer.read(out, 0, 4));
        assertArrayEquals(new byte[] {3, 4, 5, 6}, out);
        assertEquals(1, buffer.available());
        // Asking for 3 bytes, more than both the 2-byte array and the 1 byte left, throws
        // IOException.
        assertThrows(IOException.class, () -> buffer.read(new byte[2], 0, 3));
    }

    @Test
    void traceConfigMapsLevelsToMaskBitsLeaving4And10Unused() {
        TraceConfig unused = new TraceConfig();
        BitSet bits4And10 = new BitSet();
        bits4And10.set(4);
        bits4And10.set(10);
        // A mask with only bits 4 and 10 set turns every level off, so no level maps to either
        // bit.
        unused.updateFromBitSet(bits4And10);
        TraceConfig all = new TraceConfig();
        for (String level : all.getLogLevels()) {
            assertEquals(ILogConfig.Status.RUNTIME_OFF, unused.getLevelStatus(level));
            all.setLevelStatus(level, ILogConfig.Status.RUNTIME_ON);
        }
        // Turning every level on sets exactly the remaining bits from 0 to 12.
        assertEquals("{0, 1, 2, 3, 5, 6, 7, 8, 9, 11, 12}", all.toBitSet().toString());
    }
}
