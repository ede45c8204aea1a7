package com.calnovex.opcua;

/**
 * 浏览路径转换的单路径结果:包装 nodeId + status。
 *
 * <p>status 为 null 时视为 {@code Bad}; 失败时 nodeId 可为 null。</p>
 */
public final class TranslateResult {
    public final String nodeId;
    public final Enums.StatusCode status;

    public TranslateResult(String nodeId, Enums.StatusCode status) {
        this.nodeId = nodeId;
        // A null status becomes Bad, so getStatus() never returns null.
        this.status = status == null ? Enums.StatusCode.Bad : status;
    }

    public String getNodeId() { return nodeId; }
    public Enums.StatusCode getStatus() { return status; }

    @Override
    public String toString() {
        // The failed form depends only on nodeId being null, not on the status value.
        return nodeId != null ? nodeId + " [" + status + "]" : "<failed: " + status + ">";
    }
}
