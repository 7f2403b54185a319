// Stand-in for the host IDE's RTA API: what the host asks a plug-in about the target's loggers.
package com.ti.dvt.rta.interfaces;

public interface IMetaData {

    enum LoggerType { Printf, System, Load, Stats }

    String getBIOSVersion();

    int getBitsPerChar();

    int getEventArgSize();

    String getFileName();

    String[] getLogLevels();

    String[] getLoggerNames();

    String getNode(String name);

    int getRecordSize(int logId);

    String getTargetName();

    String lookupEventModule(String eventName);

    String lookupEventMsg(String eventName);

    String getXDCVersion();

    boolean isBigEndian();

    int lookupEventId(String eventName);

    int lookupLoggerId(String loggerName);

    LoggerType lookupLoggerType(String loggerName);

    int lookupModuleId(String moduleName);

    String[] getModuleNames();

    String[] getEventNames();

    String lookupModuleLogger(String moduleName);
}
