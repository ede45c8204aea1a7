package com.calnovex.opcua;

/**
 * History update işlem tipi — historian'lara yazarken hangi mod kullanılsın.
 */
public enum HistoryUpdateType {
    INSERT(1), REPLACE(2), UPDATE(3), REMOVE(4);
    public final int code;
    HistoryUpdateType(int code) { this.code = code; }

    /**
     * Unknown codes, 0 included, fall back to UPDATE instead of failing.
     */
    public static HistoryUpdateType fromCode(int v) {
        for (HistoryUpdateType t : values()) if (t.code == v) return t;
        return UPDATE;
    }
}
