/*
 * Drives the plug-in on the example target through its public server interfaces, the way a host
 * would. The tests cover attaching, the logger metadata, stop-mode reads on halt, manual refresh,
 * run-mode polling, the control object's calls, thread shutdown and the direct decode of one log.
 * Each test builds a Host, in stop mode with false or run mode with true, and the after-each hook
 * terminates the server if one was created. Expected lines are "sequence: message" strings from
 * Host.lines, which waits up to five seconds for the count asked.
 */
package com.ti.bios.rta;

import static com.ti.bios.rta.Host.EXAMPLE;
import static com.ti.bios.rta.Host.ask;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.dvt.rta.interfaces.IControl;
import com.ti.dvt.rta.interfaces.ILogConfig;
import com.ti.dvt.rta.interfaces.IMetaData;
import com.ti.dvt.rta.interfaces.IMetaData.LoggerType;
import com.ti.dvt.rta.interfaces.IRTAServer2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ti.bios.rta.Decoder;
import ti.bios.rta.Record;

/** The plug-in's jobs on the example target, driven as the host drives them. */
class RtaServerTest {

    /**
     * The three LOG_system records, expected both after a halt and from run-mode polling.
     */
    private static final List<String> SYSTEM_LOG = asList("1: 0x10, 0x11, 0x12", "2: 0x20, 0x21, 0x22", "3: 0x30, 0x31, 0x32");

    private Host host;

    @AfterEach
    void terminate() throws Exception {
        // The server can be null, as when a target is refused in the attach test, so it is checked
        // before terminate.
        if (host != null && host.server != null) {
            host.server.terminate();
        }
    }

    @Test
    void attachesOnlyWithBiosStartAndWithoutRtdxHpOnly() throws Exception {
        host = new Host(EXAMPLE, false);
        assertNotNull(host.server);
        // Dropping the BIOS_start line from the example makes createServer return null. So does
        // adding RTDX_HPONLY; there the lines starting with "#" are removed instead.
        assertNull(new Host(Host.example("sym BIOS_start"), false).server);
        assertNull(new Host(Host.example("#", "sym RTDX_HPONLY 0x1300"), false).server);
    }

    @Test
    void describesTheTargetLogsAndTheVirtualOnes() throws Exception {
        host = new Host(EXAMPLE, false);
        IMetaData meta = host.server.getMetaDataObject();
        // The target's two logs come first, then CPU Load and STS, the virtual loggers the plug-in
        // adds.
        assertArrayEquals(new String[] {"LOG_system", "trace", "CPU Load", "STS"}, meta.getLoggerNames());
        List<Object> described = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            described.add(meta.lookupLoggerType(meta.getLoggerNames()[i]));
            described.add(meta.getRecordSize(i));
        }
        // Each logger's type is paired with its host-stream record size, by index.
        assertEquals(asList(LoggerType.System, 20, LoggerType.Printf, 20, LoggerType.Load, 16, LoggerType.Stats, 20), described);
        assertEquals("false", meta.getNode("supportsTimestamp"));
    }

    @Test
    void stopModeReadsTheLogsInOrderOnHaltAndClearsThem() throws Exception {
        host = new Host(EXAMPLE, false);
        host.server.getDataCollectorObject();
        ((IRTAServer2)host.server).onCpuHalted();
        assertEquals(SYSTEM_LOG, host.lines("LOG_system", 3));
        assertEquals(asList("1: frame 11 from audio task", "2: frame 12 from audio task"), host.lines("trace", 2));
        // After the halt, every MAU read back from both log buffers must be 0xFF, the cleared
        // value.
        for (long buffer : new long[] {0x4000, 0x5000}) {
            for (long mau : host.session.memory.readData(1, buffer, 8, 64, false)) {
                assertEquals(0xFF, mau);
            }
        }
    }

    @Test
    void withAutoRefreshOffAHaltWaitsForRefreshNow() throws Exception {
        host = new Host(EXAMPLE, false);
        host.server.getDataCollectorObject();
        IRTAServer2 server = (IRTAServer2)host.server;
        server.setAutoRefreshEnabled(false);
        server.onCpuHalted();
        // With auto refresh off, nothing arrives within 300 ms of the halt; refreshNow then
        // delivers all three records.
        assertTrue(host.events("LOG_system", 1, 300).isEmpty());
        server.refreshNow();
        assertEquals(SYSTEM_LOG, host.lines("LOG_system", 3));
    }

    @Test
    void runModePollsLogsOnceAndStsAndCpuLoadWithoutHalt() throws Exception {
        host = new Host(EXAMPLE, true);
        assertEquals(SYSTEM_LOG, host.lines("LOG_system", 3));
        assertEquals("1: CPU Load: 50", host.lines("CPU Load", 1).get(0));
        // lines returns every STS event seen so far, which may be more than six if another poll
        // lands first; subList keeps the first two rounds.
        List<String> sts = host.lines("STS", 6).subList(0, 6);
        assertEquals(asList("1: STS IDL_busyObj count: 10 total: 1000 max: 50", "2: STS audioSwi count: 4 total: 400 max: 150",
            "3: STS frameTime count: 2 total: 90 max: 60", "4: STS IDL_busyObj count: 10 total: 1000 max: 50",
            "5: STS audioSwi count: 8 total: 800 max: 150", "6: STS frameTime count: 4 total: 180 max: 60"), sts);

        // A new record in the empty slot comes alone: the ones already posted are not posted again
        host.session.memory.writeData(1, 0x4010, new long[] {10, 0, 0, 0, 0x40, 0, 0, 0, 0x41, 0, 0, 0, 0x42, 0, 0, 0}, 8);
        List<String> expected = new ArrayList<>(SYSTEM_LOG);
        expected.add("4: 0x40, 0x41, 0x42");
        // lines accumulates, so seeing exactly four lines, with the new one last, shows the three
        // earlier records were not posted again.
        assertEquals(expected, host.lines("LOG_system", 4));
    }

    @Test
    void controlSetsTheRateTheLogsAndTheTargetTraceMask() throws Exception {
        host = new Host(EXAMPLE, true);
        IControl control = host.server.getControlObject();
        // ask blocks until the control calls done, up to five seconds, and returns whatever
        // setResponse received.
        ask(r -> control.setPollingRate(r, 100));
        assertEquals(100, ask(control::getPollingRate));
        ask(r -> control.disableLogging(r, "LOG_system"));
        assertEquals(false, ask(r -> control.getLoggingState(r, "LOG_system")));
        // Each poll reads LOG_system before trace, so none of its records can come after trace's
        assertEquals(2, host.lines("trace", 2).size());
        assertTrue(host.events("LOG_system", 0, 0).isEmpty());

        // A fresh config from the target lists USER0 trace as on and CLK logs as off.
        ILogConfig config = (ILogConfig)ask(r -> control.getLogConfig(r, "trace"));
        assertEquals(asList(ILogConfig.Status.RUNTIME_ON, ILogConfig.Status.RUNTIME_OFF),
            asList(config.getLevelStatus("USER0 trace"), config.getLevelStatus("CLK logs")));
        config.setLevelStatus("CLK logs", ILogConfig.Status.RUNTIME_ON);
        ask(r -> control.setLogConfig(r, "trace", config));
        // Setting the changed config writes the trace mask into target memory at 0x2000, which is
        // read back here.
        assertArrayEquals(new long[] {0x07, 0x08, 0, 0}, host.session.memory.readData(1, 0x2000, 8, 4, false));

        // A read whose reply fails to decode is answered with the failure, and the next command still runs
        RtaMetaData meta = (RtaMetaData)host.server.getMetaDataObject();
        // Every decodeBytes call throws, so every target reply fails to decode. This Control
        // shares the server's polling state and target communication, and it is initialized before
        // use and terminated after.
        Control failing = new Control(new Decoder(meta.getMetaData(), meta.getSymbolTable(), null) {
            @Override
            public long decodeBytes(byte[] bytes, int offset, int width, boolean sign) {
                throw new IllegalArgumentException("undecodable reply");
            }
        }, meta, ((Control)control).pollingState, ((Control)control).targComm);
        failing.initialize();
        // The failure comes back as the response object itself rather than being thrown, so ask
        // returns the exception.
        assertTrue(ask(r -> failing.getLogConfig(r, "trace")) instanceof IllegalArgumentException);
        // ask returning here shows setLogConfig still calls done after the earlier failure,
        // instead of running into the five-second limit.
        ask(r -> failing.setLogConfig(r, "trace", config));
        failing.terminate();
    }

    @Test
    void terminateEndsTheServerThreads() throws Exception {
        // Taking the thread set before the host is created leaves, after removeAll, only the
        // threads the server starts once its control and data collector are fetched.
        Set<Thread> before = rtaThreads();
        host = new Host(EXAMPLE, true);
        host.server.getControlObject();
        host.server.getDataCollectorObject();
        Set<Thread> started = rtaThreads();
        started.removeAll(before);
        assertEquals(4, started.size());
        host.server.terminate();
        for (Thread t : started) {
            t.join(5000);
            assertTrue(!t.isAlive(), t.getName() + " still runs");
        }
    }

    @Test
    void decodeLogReadsOneLogSortedWithoutEmptySlots() throws Exception {
        host = new Host(EXAMPLE, false);
        RTAServer server = (RTAServer)host.server;
        RtaMetaData meta = (RtaMetaData)server.getMetaDataObject();
        // decodeLog reads log 0 straight through the server's memory reader, bypassing the data
        // collector. The expected pairs show it returns the records sorted by sequence number with
        // no empty slots.
        Record[] recs = new Decoder(meta.getMetaData(), meta.getSymbolTable(), null).decodeLog(server.getMemReader(), 0);
        List<Long> read = new ArrayList<>();
        for (Record r : recs) {
            read.add(r.seqNum);
            read.add(r.val1);
        }
        assertEquals(asList(1L, 0x10L, 2L, 0x20L, 3L, 0x30L), read);
    }

    /**
     * Thread.getAllStackTraces covers every live thread in the JVM. The server's threads are
     * picked out by " RTA " in their names.
     */
    private static Set<Thread> rtaThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().contains(" RTA ")) {
                threads.add(t);
            }
        }
        return threads;
    }
}
