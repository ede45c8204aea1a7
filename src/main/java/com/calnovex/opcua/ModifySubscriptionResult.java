/*
 * Holds the revised publishing interval in milliseconds, the lifetime count and the keep-alive
 * count of a modified subscription. They are stored exactly as passed, with no checks or defaults,
 * so zero or negative numbers stay as they are. Each getter returns its public final field
 * unchanged.
 */
package com.calnovex.opcua;

/**
 * Subscription değiştirme sonucu: sunucunun revize ettiği parametreler.
 */
public final class ModifySubscriptionResult {
    public final double revisedPublishingIntervalMs;
    public final int    revisedLifetimeCount;
    public final int    revisedMaxKeepAliveCount;

    public ModifySubscriptionResult(double revisedPublishingIntervalMs,
                                    int revisedLifetimeCount,
                                    int revisedMaxKeepAliveCount) {
        this.revisedPublishingIntervalMs = revisedPublishingIntervalMs;
        this.revisedLifetimeCount        = revisedLifetimeCount;
        this.revisedMaxKeepAliveCount    = revisedMaxKeepAliveCount;
    }

    public double getRevisedPublishingIntervalMs() { return revisedPublishingIntervalMs; }
    public int    getRevisedLifetimeCount()        { return revisedLifetimeCount; }
    public int    getRevisedMaxKeepAliveCount()    { return revisedMaxKeepAliveCount; }

    /**
     * For example, 500.0, 30 and 10 format as ModifySubscriptionResult{interval=500.0ms,
     * lifetime=30, keepAlive=10}.
     */
    @Override public String toString() {
        return "ModifySubscriptionResult{interval=" + revisedPublishingIntervalMs
                + "ms, lifetime=" + revisedLifetimeCount
                + ", keepAlive=" + revisedMaxKeepAliveCount + "}";
    }
}
