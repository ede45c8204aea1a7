package com.calnovex.opcua;

/** NodeId wire-type discriminator. */
public enum NodeIdType {
    /**
     * The four identifier kinds an OPC UA NodeId can carry.
     */
    NUMERIC,
    STRING,
    GUID,
    OPAQUE
}
