package com.calnovex.opcua;

/** Factory for node references belonging to one session. */
public final class NodeCollection {

    private final OpcUaSession session;

    /**
     * Package-private, so node references are obtained through the owning session.
     */
    NodeCollection(OpcUaSession session) {
        this.session = session;
    }

    /** Returns a lightweight node reference for the given node id string. */
    public OpcUaNode get(String nodeId) {
        // nodeId is passed through as given; nothing is parsed or checked here.
        return new OpcUaNode(session, nodeId);
    }

    /** "Root" folder (i=84). */
    public OpcUaNode root() { return new OpcUaNode(session, WellKnownNodes.ROOT_FOLDER); }

    /** "Objects" folder (i=85). */
    public OpcUaNode objects() { return new OpcUaNode(session, WellKnownNodes.OBJECTS_FOLDER); }

    /** "Types" folder (i=86). */
    public OpcUaNode types() { return new OpcUaNode(session, WellKnownNodes.TYPES_FOLDER); }

    /** "Views" folder (i=87). */
    public OpcUaNode views() { return new OpcUaNode(session, WellKnownNodes.VIEWS_FOLDER); }

    /** "Server" object (i=2253). */
    public OpcUaNode server() { return new OpcUaNode(session, WellKnownNodes.SERVER); }

    /**
     * Resolve an identifier by namespace URI rather than a session-local index.
     * Equivalent to {@code ns=<idx>;i=<id>} with the index the session assigned
     * to {@code namespaceUri}.
     */
    public OpcUaNode makeNumeric(String namespaceUri, long identifier) {
        // The index comes from this session's namespace table, so the same URI can map to
        // different indexes on different servers.
        int ns = session.namespaces.indexOf(namespaceUri);
        if (ns < 0) {
            throw new OpcUaException("Namespace URI '" + namespaceUri + "' not found",
                    Enums.StatusCode.CalnovexInvalidArgument);
        }
        // Index 0 gets no prefix. Index 2 with identifier 1001 gives "ns=2;i=1001", and index 0
        // gives "i=1001".
        String nid = ns == 0 ? "i=" + identifier : "ns=" + ns + ";i=" + identifier;
        return new OpcUaNode(session, nid);
    }

    /** {@link #makeNumeric(String, long)} for string identifiers. */
    public OpcUaNode makeString(String namespaceUri, String identifier) {
        int ns = session.namespaces.indexOf(namespaceUri);
        if (ns < 0) {
            throw new OpcUaException("Namespace URI '" + namespaceUri + "' not found",
                    Enums.StatusCode.CalnovexInvalidArgument);
        }
        String nid = ns == 0 ? "s=" + identifier : "ns=" + ns + ";s=" + identifier;
        return new OpcUaNode(session, nid);
    }
}
