/*
 * Pairs each server state with its integer wire value and turns a value read from a server back
 * into a constant.
 */
package com.calnovex.opcua;

/**
 * OPC UA ServerState (the value of Server/ServerStatus/State, i=2259).
 */
public enum ServerState {
    Running(0), Failed(1), NoConfiguration(2), Suspended(3),
    Shutdown(4), Test(5), CommunicationFault(6), Unknown(7);
    public final int value;
    ServerState(int v) { this.value = v; }
    /**
     * Unknown values map to Unknown.
     */
    public static ServerState from(int v) {
        // Linear search over the eight constants; any value outside 0 to 7, such as 9 or -1, falls
        // through to the return below.
        for (ServerState s : values()) if (s.value == v) return s;
        return Unknown;
    }
}
