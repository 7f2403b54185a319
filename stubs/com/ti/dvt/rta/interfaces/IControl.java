// Stand-in for the host IDE's RTA API: run-time control of a plug-in; answers come through IAsyncResponse.
package com.ti.dvt.rta.interfaces;

import java.io.IOException;

public interface IControl {

    interface IAsyncResponse {
        void setResponseType(Class<?> type);

        void setResponse(Object response);

        void done();
    }

    void getCPUSpeed(IAsyncResponse response);

    void getPollingRate(IAsyncResponse response);

    void setPollingRate(IAsyncResponse response, int rate);

    boolean hasDiagsMask(String loggerName);

    void resetLogger(IAsyncResponse response, String loggerName);

    void disableLogging(IAsyncResponse response, String loggerName);

    void enableLogging(IAsyncResponse response, String loggerName);

    void getLoggingState(IAsyncResponse response, String loggerName);

    void getLogConfig(IAsyncResponse response, String logName);

    ILogConfig getInitialLogConfig(String logName);

    void setLogConfig(IAsyncResponse response, String logName, ILogConfig config);

    String[] getLoggersModules(String logger);

    String getModuleLogger(String module);

    void close() throws IOException;

    void stop() throws Exception;
}
