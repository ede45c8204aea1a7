package com.calnovex.opcua;

import java.time.Instant;

/**
 * OPC UA 服务器状态。
 *
 * 含启动时间、当前时间、运行状态、构建信息等。
 *
 * @param startTime           服务端启动时间
 * @param currentTime         服务端当前时间
 * @param state               运行状态
 * @param build               构建信息
 * @param secondsTillShutdown 距计划关机的秒数
 * @param shutdownReason      关机原因
 */
public record ServerStatus(
    Instant startTime,
    Instant currentTime,
    ServerState state,
    BuildInfo build,
    long secondsTillShutdown,
    String shutdownReason
) {
    @Override
    public String toString() {
        // secondsTillShutdown and shutdownReason are left out of this text, and the Build part
        // appears only when build is non-null.
        return "State=" + state
                + ", Started=" + startTime
                + ", Now=" + currentTime
                + (build != null ? ", Build=[" + build + "]" : "");
    }
}
