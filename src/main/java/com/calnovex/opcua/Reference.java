/*
 * Holds an immutable browse reference (target node id, browse name, display name and node class)
 * and resolves it to a node through a session's nodes lookup.
 */
package com.calnovex.opcua;

/**
 * 引用描述:目标节点 ID、浏览名、显示名与节点类别。
 */
public final class Reference {
    private final String nodeId;
    private final String browseName;
    private final String displayName;
    private final Enums.NodeClass nodeClass;

    public Reference(String nodeId, String browseName, String displayName, Enums.NodeClass nodeClass) {
        this.nodeId = nodeId;
        this.browseName = browseName;
        this.displayName = displayName;
        this.nodeClass = nodeClass;
    }

    public String getNodeId() { return nodeId; }
    public String getBrowseName() { return browseName; }
    public String getDisplayName() { return displayName; }
    public Enums.NodeClass getNodeClass() { return nodeClass; }

    /**
     * 转为 {@link OpcUaNode},通过会话的 {@code nodes} 按 nodeId 获取。
     */
    public OpcUaNode toNode(OpcUaSession session) {
        // Looks up the node by nodeId in session.nodes; a null session throws
        // NullPointerException.
        return session.nodes.get(nodeId);
    }

    @Override
    public String toString() {
        // Produces "nodeId [nodeClass] displayName"; null fields print as "null".
        return String.format("%s [%s] %s", nodeId, nodeClass, displayName);
    }
}
