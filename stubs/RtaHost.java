// The example host: a stand-in for the host IDE, doing its part and no more. It opens a debug
// session on a program file, registers it with the debugger engine, loads the plug-in through
// RTAFactory and drives it through the host API, one command a line on standard input:
//   loggers | halt | run | refresh | auto on|off | events
//   rate [MS] | enable LOG | disable LOG | state LOG | mask [LEVEL on|off]   (with control only)
//   quit (or end of input)

import com.ti.bios.rta.RTAFactory;
import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.debug.engine.cce.CCEDebugEngine;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.rta.interfaces.IControl;
import com.ti.dvt.rta.interfaces.IDataCollector;
import com.ti.dvt.rta.interfaces.IDecoder;
import com.ti.dvt.rta.interfaces.ILogConfig;
import com.ti.dvt.rta.interfaces.IMetaData;
import com.ti.dvt.rta.interfaces.IRTAServer;
import com.ti.dvt.rta.interfaces.IRTAServer2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RtaHost {

    public static void main(String[] args) throws Exception {
        String connId = "RtaHost";
        CCEDebugEngine.createInstanceNoAddref().register(connId, new DebugSession(args[0]));
        IRTAServer server = new RTAFactory().createServer(new ScriptingEnvironment(), connId);
        if (server == null) {
            System.out.println("No RTA server for " + args[0]);
            System.exit(1);
        }
        IMetaData meta = server.getMetaDataObject();
        IDecoder decoder = server.getDecoderObject();
        IDataCollector data = server.getDataCollectorObject();
        IControl control = server.getControlObject();
        IRTAServer2 server2 = (IRTAServer2)server;
        String[] names = meta.getLoggerNames();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] w = line.trim().split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : null;
            try {
                switch (w[0]) {
                    case "":
                        break;
                    case "loggers":
                        for (int i = 0; i < names.length; i++) {
                            System.out.println(names[i] + "  " + meta.lookupLoggerType(names[i]) + "  " + meta.getRecordSize(i));
                        }
                        break;
                    case "halt":
                        server2.onCpuHalted();
                        break;
                    case "run":
                        server2.onCpuRunning();
                        break;
                    case "refresh":
                        server2.refreshNow();
                        break;
                    case "auto":
                        server2.setAutoRefreshEnabled("on".equals(arg));
                        break;
                    case "events":
                        Thread.sleep(1000);
                        byte[] buf = new byte[data.available()];
                        data.read(buf, 0, buf.length);
                        // Each packet: a 4-byte logger id and a 4-byte length, then its records
                        for (int pos = 0; pos < buf.length; ) {
                            int id = (int)decoder.decodeBytes(buf, pos, 4, false);
                            int end = pos + 8 + (int)decoder.decodeBytes(buf, pos + 4, 4, false);
                            for (pos += 8; pos < end; ) {
                                IDecoder.LogEvent e = decoder.decode(id, buf, pos);
                                System.out.println(names[id] + " #" + e.getSequenceNum() + ": " + e.getFormattedMsg());
                                pos += e.getRawByteSize();
                            }
                        }
                        break;
                    default:
                        if (!Arrays.asList("rate", "enable", "disable", "state", "mask").contains(w[0])) {
                            throw new Exception("unknown command: " + w[0]);
                        }
                        if (control == null) {
                            throw new Exception("no control: the target is in stop mode only");
                        }
                        control(control, w[0], arg);
                }
            }
            catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        server.terminate();
    }

    private static void control(IControl control, String command, String arg) throws Exception {
        Response r = new Response();
        switch (command) {
            case "rate":
                if (arg == null) {
                    control.getPollingRate(r);
                }
                else {
                    control.setPollingRate(r, Integer.parseInt(arg));
                }
                break;
            case "enable":
                control.enableLogging(r, arg);
                break;
            case "disable":
                control.disableLogging(r, arg);
                break;
            case "state":
                control.getLoggingState(r, arg);
                break;
            default:
                control.getLogConfig(r, null);
                ILogConfig config = (ILogConfig)r.await();
                if (arg == null) {
                    for (String level : config.getLogLevels()) {
                        System.out.println(level + " = " + config.getLevelStatus(level));
                    }
                    return;
                }
                int sp = arg.lastIndexOf(' ');
                config.setLevelStatus(arg.substring(0, sp),
                    arg.substring(sp + 1).equals("on") ? ILogConfig.Status.RUNTIME_ON : ILogConfig.Status.RUNTIME_OFF);
                r = new Response();
                control.setLogConfig(r, null, config);
        }
        Object answer = r.await();
        System.out.println(answer == null ? "ok" : answer);
    }

    // The host's asynchronous answer: waits for done()
    private static class Response implements IControl.IAsyncResponse {
        private Object value;
        private final CountDownLatch done = new CountDownLatch(1);

        public void setResponseType(Class<?> type) {
        }

        public void setResponse(Object response) {
            value = response;
        }

        public void done() {
            done.countDown();
        }

        Object await() throws Exception {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new Exception("no answer");
            }
            if (value instanceof Exception) {
                throw (Exception)value; // the plug-in answered with the failure of the call
            }
            return value;
        }
    }
}
