/*
 * Holds the result of changing a monitored item: a status, plus the sampling interval in
 * milliseconds and the queue size, stored as given. The constructor replaces a null status with
 * Bad, so status is never null. Each getter returns its public final field.
 */
package com.calnovex.opcua;

import com.calnovex.opcua.Enums.StatusCode;

/**
 * Monitored item değiştirme sonucu: durum kodu ve sunucunun revize ettiği
 * parametreler.
 */
public final class ModifyMonitoredItemResult {
    public final StatusCode status;
    public final double revisedSamplingIntervalMs;
    public final int    revisedQueueSize;

    public ModifyMonitoredItemResult(StatusCode status,
                                     double revisedSamplingIntervalMs, int revisedQueueSize) {
        this.status = status == null ? StatusCode.Bad : status;
        this.revisedSamplingIntervalMs = revisedSamplingIntervalMs;
        this.revisedQueueSize = revisedQueueSize;
    }

    public StatusCode getStatus() { return status; }
    public double getRevisedSamplingIntervalMs() { return revisedSamplingIntervalMs; }
    public int getRevisedQueueSize() { return revisedQueueSize; }

    /**
     * For example, Good, 250.0 and 10 format as ModifyMonitoredItemResult{status=Good,
     * interval=250.0ms, queueSize=10}.
     */
    @Override public String toString() {
        return "ModifyMonitoredItemResult{status=" + status
                + ", interval=" + revisedSamplingIntervalMs
                + "ms, queueSize=" + revisedQueueSize + "}";
    }
}
