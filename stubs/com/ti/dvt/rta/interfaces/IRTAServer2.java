// Stand-in for the host IDE's RTA API: the halt / run notifications of stop mode.
package com.ti.dvt.rta.interfaces;

public interface IRTAServer2 {

    void onCpuHalted();

    void onCpuRunning();

    void setAutoRefreshEnabled(boolean enabled);

    void refreshNow();
}
