// Stand-in for the host IDE's RTA API: the run-time levels of a logger.
package com.ti.dvt.rta.interfaces;

public interface ILogConfig {

    enum Status { RUNTIME_ON, RUNTIME_OFF }

    Status getLevelStatus(String level);

    void setLevelStatus(String level, Status status);

    String[] getLogLevels();
}
