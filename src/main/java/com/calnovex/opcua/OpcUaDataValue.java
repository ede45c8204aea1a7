/*
 * Wraps a native DataValue Pointer and reads its status, timestamps and value through the JNA
 * binding on every call, caching nothing. Only a wrapper built as owning releases the handle in
 * close.
 */
package com.calnovex.opcua;

import com.sun.jna.Pointer;

public final class OpcUaDataValue implements AutoCloseable {

    private Pointer handle;
    /**
     * When false, the handle belongs to another owner and close leaves it alone.
     */
    private final boolean owns;

    OpcUaDataValue(Pointer handle, boolean owns) {
        this.handle = handle;
        this.owns = owns;
    }

    public Pointer handle() { return handle; }

    /** Status code mapped to {@link Enums.StatusCode}. */
    public Enums.StatusCode getStatusEnum() {
        return Enums.StatusCode.fromCode(Native.Lib.INSTANCE.CalnovexUa_DataValue_GetStatus(handle));
    }

    /** Raw uint32 status code. Bit 31 set = bad, bit 30 set = uncertain. */
    public int getStatusCode() {
        return Native.Lib.INSTANCE.CalnovexUa_DataValue_GetStatus(handle);
    }

    public boolean isGood() {
        // Masks bits 31 and 30. For example, 0x40123456 has bit 30 set, so it reads as not good.
        return (getStatusCode() & 0xC0000000) == 0;
    }

    public long serverTimestamp() { return Native.Lib.INSTANCE.CalnovexUa_DataValue_GetServerTimestamp(handle); }
    public long sourceTimestamp() { return Native.Lib.INSTANCE.CalnovexUa_DataValue_GetSourceTimestamp(handle); }

    public OpcUaVariant variant() {
        // The variant is wrapped with false because it lives inside this DataValue.
        return new OpcUaVariant(Native.Lib.INSTANCE.CalnovexUa_DataValue_GetValue(handle), false);
    }

    @Deprecated
    public Enums.StatusCode status() { return getStatusEnum(); }

    @Override
    public String toString() {
        try { return "DataValue{" + variant().toString() + ", st=" + getStatusEnum() + "}"; }
        catch (Throwable ignored) { return "DataValue{?}"; }
    }

    @Override
    public void close() {
        // Nulling the handle after deletion makes repeated close calls do nothing.
        if (owns && handle != null && handle != Pointer.NULL) {
            Native.Lib.INSTANCE.CalnovexUa_DataValue_Delete(handle);
            handle = null;
        }
    }
}
