package com.ti.bios.rta;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.debug.engine.cce.CCEDebugEngine;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.rta.interfaces.IControl;
import com.ti.dvt.rta.interfaces.IDataCollector;
import com.ti.dvt.rta.interfaces.IDecoder;
import com.ti.dvt.rta.interfaces.IRTAServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Test helper doing the host's part: opens a simulated target on a program file, registers it,
 * loads the plug-in through RTAFactory and reads the events of its data collector.
 */
final class Host {
    static final String EXAMPLE = "stubs/example-target.txt";
    /**
     * Gives every Host its own connection id, so registering a new session never replaces an
     * earlier one in the engine.
     */
    private static int connections = 0;

    final DebugSession session;
    final IRTAServer server;
    private final Map<String, List<IDecoder.LogEvent>> seen = new HashMap<>();

    Host(String programFile, boolean runMode) throws Exception {
        session = new DebugSession(programFile);
        String connId = "test" + connections++;
        CCEDebugEngine.createInstanceNoAddref().register(connId, session);
        String os = System.getProperty("os.name");
        // Windows for run mode, Linux for stop mode. The property is changed only around
        // createServer and is restored in finally even when it throws.
        System.setProperty("os.name", runMode ? "Windows" : "Linux");
        try {
            server = new RTAFactory().createServer(new ScriptingEnvironment(), connId);
        }
        finally {
            System.setProperty("os.name", os);
        }
    }

    /** The logger's events so far, once there are count of them or timeoutMs has passed. */
    List<IDecoder.LogEvent> events(String logger, int count, long timeoutMs) throws Exception {
        String[] names = server.getMetaDataObject().getLoggerNames();
        IDecoder decoder = server.getDecoderObject();
        IDataCollector data = server.getDataCollectorObject();
        long end = System.currentTimeMillis() + timeoutMs;
        // A timeoutMs of 0 reads nothing and returns what earlier calls collected. A count already
        // reached does the same.
        while (seen(logger).size() < count && System.currentTimeMillis() < end) {
            byte[] buf = new byte[data.available()];
            data.read(buf, 0, buf.length);
            int pos = 0;
            while (pos < buf.length) {
                // Each packet holds a 4-byte logger id and a 4-byte byte length, then its records.
                int id = (int)decoder.decodeBytes(buf, pos, 4, false);
                int packetEnd = pos + 8 + (int)decoder.decodeBytes(buf, pos + 4, 4, false);
                for (pos += 8; pos < packetEnd; ) {
                    IDecoder.LogEvent e = decoder.decode(id, buf, pos);
                    // Events of every logger are kept by name, so a later call for another logger
                    // finds them without reading again.
                    seen(names[id]).add(e);
                    // Record sizes differ by logger and by timestamp support, so each event gives
                    // its own step.
                    pos += e.getRawByteSize();
                }
            }
            Thread.sleep(10);
        }
        return seen(logger);
    }

    /** "sequence number: message" of each of the logger's events, once there are count of them. */
    List<String> lines(String logger, int count) throws Exception {
        List<String> lines = new ArrayList<>();
        for (IDecoder.LogEvent e : events(logger, count, 5000)) {
            lines.add(e.getSequenceNum() + ": " + e.getFormattedMsg());
        }
        return lines;
    }

    private List<IDecoder.LogEvent> seen(String logger) {
        return seen.computeIfAbsent(logger, k -> new ArrayList<>());
    }

    /** The response of one asynchronous control call. */
    static Object ask(Consumer<IControl.IAsyncResponse> call) throws Exception {
        // The anonymous class can only write through a final reference.
        Object[] value = new Object[1];
        CountDownLatch done = new CountDownLatch(1);
        call.accept(new IControl.IAsyncResponse() {
            public void setResponseType(Class<?> type) {
            }

            public void setResponse(Object response) {
                value[0] = response;
            }

            public void done() {
                done.countDown();
            }
        });
        // Fails the test if done is not called within 5 seconds. A call that never sets a response
        // yields null.
        assertTrue(done.await(5, TimeUnit.SECONDS), "no response");
        return value[0];
    }

    /** A program file of these lines. */
    static String file(List<String> lines) throws Exception {
        Path p = Files.createTempFile("target", ".txt");
        p.toFile().deleteOnExit();
        Files.write(p, lines);
        return p.toString();
    }

    /** The example target without the lines that start with without, and with more lines. */
    static String example(String without, String... more) throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(EXAMPLE)));
        // Every line with this prefix is removed, not only the first.
        lines.removeIf(l -> l.startsWith(without));
        lines.addAll(Arrays.asList(more));
        return file(lines);
    }

    /** A target without RTDX with one raw log "log": its table entry at 0x200, sizeWords words of buffer at 0x400. */
    static String oneLog(int sizeWords, String buffer, String... more) throws Exception {
        // The table holds one log, whose object at 0x200 is the table's first entry.
        List<String> lines = new ArrayList<>(Arrays.asList("sym BIOS_start 0x100",
            "sym LOG_A_TABBEG 0x200", "sym LOG_A_TABEND 0x210", "sym LOG_A_TABLEN 1", "sym log 0x200",
            "sym log$buf 0x400", "sym log$size " + sizeWords, "sym log$datatype 0", "mem 0x400 " + buffer));
        lines.addAll(Arrays.asList(more));
        return file(lines);
    }
}
