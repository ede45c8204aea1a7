/*
 * Carries the new settings for one monitored item, which is identified by an int handle: the
 * sampling interval in milliseconds, the queue size and the discardOldest flag. Both constructors
 * store the values without validation, so a zero or negative interval or queue size is kept as
 * given. The short form always fills in queue size 1 and discardOldest true by delegating to the
 * full constructor.
 */
package com.calnovex.opcua;

/**
 * Monitored item değişikliği için parametre paketi.
 */
public final class MonitoredItemModifyRequest {
    public final int     monitoredItemHandle;
    public final double  samplingIntervalMs;
    public final int     queueSize;
    public final boolean discardOldest;

    public MonitoredItemModifyRequest(int monitoredItemHandle,
                                      double samplingIntervalMs,
                                      int queueSize,
                                      boolean discardOldest) {
        this.monitoredItemHandle = monitoredItemHandle;
        this.samplingIntervalMs  = samplingIntervalMs;
        this.queueSize           = queueSize;
        this.discardOldest       = discardOldest;
    }

    /** Yalnızca sampling-interval'ı değiştir (queueSize=1, discardOldest=true). */
    public MonitoredItemModifyRequest(int monitoredItemHandle, double samplingIntervalMs) {
        this(monitoredItemHandle, samplingIntervalMs, 1, true);
    }

    public int     getMonitoredItemHandle() { return monitoredItemHandle; }
    public double  getSamplingIntervalMs()  { return samplingIntervalMs; }
    public int     getQueueSize()           { return queueSize; }
    public boolean isDiscardOldest()        { return discardOldest; }
}
