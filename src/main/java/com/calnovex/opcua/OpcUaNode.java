package com.calnovex.opcua;

import java.util.List;

/**
 * Composed wrapper over an OPC UA node. Attribute reads, BrowsePath traversal,
 * and method invocation targeted at this node are forwarded to the parent
 * OpcUaSession.
 */
public final class OpcUaNode
{
    private final OpcUaSession session;
    private final String       nodeId;

    /**
     * No null checks are made here, so a null session or nodeId only fails when the node is first
     * used.
     */
    OpcUaNode(OpcUaSession session, String nodeId)
    {
        this.session = session;
        this.nodeId  = nodeId;
    }

    public String getNodeId() { return nodeId; }

    public String getBrowseName()
    {
        // The DataValue is closed here. A non-Good status yields null, so null also covers an
        // unreadable attribute.
        try (OpcUaDataValue dv = readAttribute(Enums.AttributeId.BrowseName))
        { return dv.isGood() ? dv.variant().asString() : null; }
    }

    public String getDisplayName()
    {
        try (OpcUaDataValue dv = readAttribute(Enums.AttributeId.DisplayName))
        { return dv.isGood() ? dv.variant().asString() : null; }
    }

    public String getDescription()
    {
        try (OpcUaDataValue dv = readAttribute(Enums.AttributeId.Description))
        { return dv.isGood() ? dv.variant().asString() : null; }
    }

    public Enums.NodeClass getNodeClass()
    {
        try (OpcUaDataValue dv = readAttribute(Enums.AttributeId.NodeClass))
        {
            if (!dv.isGood()) return Enums.NodeClass.Unspecified;
            Integer v = dv.variant().asInt32();
            // A missing Int32 value maps to Unspecified rather than throwing.
            return v == null ? Enums.NodeClass.Unspecified : Enums.NodeClass.from(v);
        }
    }

    /** DataType attribute is returned as a NodeId; its string form is returned here for caller-side parsing. */
    public String getDataTypeNodeId()
    {
        // This returns the variant's toString form, not a parsed NodeId.
        try (OpcUaDataValue dv = readAttribute(Enums.AttributeId.DataType))
        { return dv.isGood() ? dv.variant().toString() : null; }
    }

    public boolean isReadable()
    {
        try (OpcUaDataValue dv = readAttribute(Enums.AttributeId.AccessLevel))
        {
            if (!dv.isGood()) return false;
            Integer u = dv.variant().asInt32(); // AccessLevel is a Byte, read as Int32
            // Bit 0x01 is CurrentRead and 0x02 is CurrentWrite, so an AccessLevel of 3 is both
            // readable and writable.
            return u != null && (u & 0x01) != 0;
        }
    }

    public boolean isWritable()
    {
        try (OpcUaDataValue dv = readAttribute(Enums.AttributeId.AccessLevel))
        {
            if (!dv.isGood()) return false;
            Integer u = dv.variant().asInt32();
            return u != null && (u & 0x02) != 0;
        }
    }

    /** Convenience read of the Value attribute. Close the returned OpcUaDataValue. */
    public OpcUaDataValue getValue()
    {
        return readAttribute(Enums.AttributeId.Value);
    }

    /** Generic attribute read. Close the returned OpcUaDataValue. */
    public OpcUaDataValue readAttribute(Enums.AttributeId attr)
    {
        return session.read(nodeId, attr);
    }

    /** Convenience write of the Value attribute. */
    public Enums.StatusCode write(OpcUaVariant v)
    {
        return session.write(nodeId, v);
    }

    /** Generic attribute write. */
    public Enums.StatusCode writeAttribute(Enums.AttributeId attr, OpcUaVariant v)
    {
        return session.write(nodeId, v, attr);
    }

    /** Direct children of this node. */
    public List<Reference> getChildren()
    {
        return session.browse(nodeId);
    }

    /** First direct child whose BrowseName or DisplayName equals browseName. */
    public OpcUaNode get(String browseName)
    {
        // Each call browses the server again, because children are not cached.
        for (Reference r : getChildren())
        {
            // browseName must be non-null. BrowseName and DisplayName are both matched, and the
            // first child in browse order wins.
            if (browseName.equals(r.getBrowseName()) || browseName.equals(r.getDisplayName()))
                return new OpcUaNode(session, r.getNodeId());
        }
        return null;
    }

    /** Walks the BrowsePath from this node and returns the matching node, or null. */
    public OpcUaNode resolve(String path)
    {
        return session.resolve(nodeId, path);
    }

    /**
     * Invokes this node as a Method on the given parent Object. Returned
     * OpcUaVariants must be closed by the caller.
     */
    public List<OpcUaVariant> call(String parentObjectNodeId, OpcUaVariant... inputs)
    {
        // This node is the method and the argument is the object it is invoked on, in the same
        // order OpcUaFile uses.
        return session.call(parentObjectNodeId, nodeId, inputs);
    }

    @Override
    public String toString() { return "Node(" + nodeId + ")"; }
}
