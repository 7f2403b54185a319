/*
 * Holds the polling rate and per-logger enable flags. It is shared between threads, so every
 * accessor is synchronized. A new instance starts with a 500 ms rate and every logger enabled.
 */
package com.ti.bios.rta;

public class PollingState {
    private int pollRate = 500;
    private boolean[] logEnabled = null;

    public PollingState(RtaMetaData meta) {
        logEnabled = new boolean[meta.getLoggerNames().length];

        for (int i = 0; i < logEnabled.length; i++) {
            logEnabled[i] = true;
        }
    }

    public synchronized int getPollingRate() {
        return pollRate;
    }

    public synchronized void setPollingRate(int r) {
        pollRate = r;
    }

    /**
     * id indexes the logger names array; ids outside it throw.
     */
    public synchronized void setLogEnabled(int id, boolean enabled) {
        logEnabled[id] = enabled;
    }

    public synchronized boolean getLogEnabled(int id) {
        return logEnabled[id];
    }
}
