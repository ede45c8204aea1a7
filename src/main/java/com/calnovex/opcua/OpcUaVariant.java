/*
 * Wraps a native OPC UA variant handle and sends every typed read and write through
 * Native.Lib.INSTANCE calls on that handle. Setters return this, so calls can be chained. Each
 * asXxx getter allocates a by-reference cell, passes it to the native getter, and returns the
 * value only when the native call returns nonzero; otherwise it returns null. The tryGetXxx
 * methods pass the caller's own cell through and return that success flag. toString picks a getter
 * from the native type tag, and the owns flag decides whether close deletes the handle.
 */
package com.calnovex.opcua;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

/**
 * OPC UA Variant 包装。
 *
 * <h3>设计准则</h3>
 * <ul>
 *   <li>{@code setXxx(...)} 标量 setter 直接调用 Stack 的 {@code CalnovexUa_Variant_Set*} 写入,
 *       {@code asXxx()} / {@code tryGetXxx(...)} 通过 {@code CalnovexUa_Variant_Get*} 读出。</li>
 *   <li>{@link #asString()} —— 字符串 getter, 读取原生返回的字符串指针并复制为 Java String。</li>
 * </ul>
 *
 * <h3>Disposable</h3>
 * {@link OpcUaVariant} 自行持有原生 {@code handle}; 仅在自有 ({@code owns}) 时由 {@link #close()} 释放。
 */
public final class OpcUaVariant implements AutoCloseable {
    /**
     * Passed unchecked to every native call; close sets it to null once an owned handle is
     * deleted.
     */
    private Pointer handle;
    /**
     * True only for variants built by the no-arg constructor; a wrapper built with false leaves
     * the handle undeleted on close.
     */
    private final boolean owns;

    /** 创建空 Variant。 */
    public OpcUaVariant() {
        // Allocates a fresh native variant, which this wrapper must delete through close.
        this.handle = Native.Lib.INSTANCE.CalnovexUa_Variant_New();
        this.owns = true;
    }

    /** 内部: 以已有 handle 包装 (不新建)。 */
    OpcUaVariant(Pointer handle, boolean owns) {
        // Wraps an existing handle without allocating; with owns false, close does nothing.
        this.handle = handle;
        this.owns = owns;
    }

    /** 原生 handle。 */
    public Pointer handle() { return handle; }

    /** 当前类型。 */
    public Enums.BuiltinType getDataType() {
        // The native integer type code is mapped to the enum by BuiltinType.from.
        return Enums.BuiltinType.from(Native.Lib.INSTANCE.CalnovexUa_Variant_GetType(handle));
    }

    // ═══════════════════════════════════════════════════════════════════
    // 标量 setter
    // ═══════════════════════════════════════════════════════════════════

    public OpcUaVariant setBoolean(boolean v)   { Native.Lib.INSTANCE.CalnovexUa_Variant_SetBoolean(handle, v ? 1 : 0); return this; }
    public OpcUaVariant setSByte(byte v)        { Native.Lib.INSTANCE.CalnovexUa_Variant_SetByte(handle, v); return this; }
    /**
     * Keeps only the low 8 bits: 255 is passed as byte -1, and 256 wraps to 0.
     */
    public OpcUaVariant setByte(int v)          { Native.Lib.INSTANCE.CalnovexUa_Variant_SetByte(handle, (byte) (v & 0xFF)); return this; }
    public OpcUaVariant setInt16(short v)       { Native.Lib.INSTANCE.CalnovexUa_Variant_SetInt16(handle, v); return this; }
    /**
     * Masks to 16 bits and reinterprets the result as a short: 65535 becomes -1, and 70000 becomes
     * 4464.
     */
    public OpcUaVariant setUInt16(int v)        { Native.Lib.INSTANCE.CalnovexUa_Variant_SetInt16(handle, (short) (v & 0xFFFF)); return this; }
    public OpcUaVariant setInt32(int v)         { Native.Lib.INSTANCE.CalnovexUa_Variant_SetInt32(handle, v); return this; }
    /**
     * The int carries the raw 32 bits, so an unsigned value such as 4294967295 must be passed as
     * its two's-complement form, -1.
     */
    public OpcUaVariant setUInt32(int v)        { Native.Lib.INSTANCE.CalnovexUa_Variant_SetUInt32(handle, v); return this; }
    public OpcUaVariant setInt64(long v)        { Native.Lib.INSTANCE.CalnovexUa_Variant_SetInt64(handle, v); return this; }
    public OpcUaVariant setFloat(float v)       { Native.Lib.INSTANCE.CalnovexUa_Variant_SetFloat(handle, v); return this; }
    public OpcUaVariant setDouble(double v)     { Native.Lib.INSTANCE.CalnovexUa_Variant_SetDouble(handle, v); return this; }

    public OpcUaVariant setString(String v)     { Native.Lib.INSTANCE.CalnovexUa_Variant_SetString(handle, v); return this; }

    /** DateTime 以 FILETIME 值表示。 */
    public OpcUaVariant setDateTime(long fileTime) {
        // The long is passed through unchanged, in the same form that asFileTime returns.
        Native.Lib.INSTANCE.CalnovexUa_Variant_SetDateTime(handle, fileTime);
        return this;
    }

    // ═══════════════════════════════════════════════════════════════════
    // 标量 getter
    // ═══════════════════════════════════════════════════════════════════

    /** 取 Boolean (未设/类型错返 null)。 */
    public Boolean asBoolean() {
        // r starts at zero and is read only after the native getter reports success, so a failed
        // read gives null rather than false.
        IntByReference r = new IntByReference();
        return Native.Lib.INSTANCE.CalnovexUa_Variant_GetBoolean(handle, r) != 0 ? (r.getValue() != 0) : null;
    }

    public Integer asInt32() {
        IntByReference r = new IntByReference();
        return Native.Lib.INSTANCE.CalnovexUa_Variant_GetInt32(handle, r) != 0 ? r.getValue() : null;
    }

    public Long asUInt32() {
        IntByReference r = new IntByReference();
        // Widens the raw 32 bits as unsigned: a stored -1 comes back as 4294967295L.
        return Native.Lib.INSTANCE.CalnovexUa_Variant_GetUInt32(handle, r) != 0 ? (r.getValue() & 0xFFFFFFFFL) : null;
    }

    public Long asInt64() {
        LongByReference r = new LongByReference();
        return Native.Lib.INSTANCE.CalnovexUa_Variant_GetInt64(handle, r) != 0 ? r.getValue() : null;
    }

    public Double asDouble() {
        DoubleByReference r = new DoubleByReference();
        return Native.Lib.INSTANCE.CalnovexUa_Variant_GetDouble(handle, r) != 0 ? r.getValue() : null;
    }

    /** 取 String。原生返回空指针时为 null; 否则为 UTF-8 解码后的 Java 副本。 */
    public String asString() {
        Pointer p = Native.Lib.INSTANCE.CalnovexUa_Variant_GetString(handle);
        // Checks both Java null and Pointer.NULL before reading a NUL-terminated UTF-8 string from
        // offset 0 into a new Java String.
        return (p != null && p != Pointer.NULL) ? p.getString(0, "UTF-8") : null;
    }

    public long asFileTime() {
        // There is no success flag here, so the returned long cannot tell an unset value from a
        // real one.
        return Native.Lib.INSTANCE.CalnovexUa_Variant_GetDateTime(handle);
    }

    // ═══════════════════════════════════════════════════════════════════
    // TryGet 版 (bool 返回 + 输出参数)
    // ═══════════════════════════════════════════════════════════════════

    public boolean tryGetBoolean(IntByReference out_v) { return Native.Lib.INSTANCE.CalnovexUa_Variant_GetBoolean(handle, out_v) != 0; }
    /**
     * The tryGet variants write into the caller's reference and return the native success flag, so
     * one cell can be reused across many reads without boxing.
     */
    public boolean tryGetInt32(IntByReference out_v)   { return Native.Lib.INSTANCE.CalnovexUa_Variant_GetInt32(handle, out_v) != 0; }
    public boolean tryGetUInt32(IntByReference out_v)  { return Native.Lib.INSTANCE.CalnovexUa_Variant_GetUInt32(handle, out_v) != 0; }
    public boolean tryGetInt64(LongByReference out_v)  { return Native.Lib.INSTANCE.CalnovexUa_Variant_GetInt64(handle, out_v) != 0; }
    public boolean tryGetDouble(DoubleByReference out_v) { return Native.Lib.INSTANCE.CalnovexUa_Variant_GetDouble(handle, out_v) != 0; }

    @Override
    public String toString() {
        // Dispatches on the native type tag. Int64 and UInt64 both read through asInt64, and Float
        // and Double both read through asDouble. Types without a case print as <Type>, and a
        // failed getter prints "null" through String.valueOf.
        Enums.BuiltinType type = getDataType();
        switch (type) {
            case Boolean:  return String.valueOf(asBoolean());
            case Int32:              return String.valueOf(asInt32());
            case UInt32:             return String.valueOf(asUInt32());
            case Int64: case UInt64: return String.valueOf(asInt64());
            case Float: case Double: return String.valueOf(asDouble());
            case String:             return asString();
            case DateTime:           return "ft=" + asFileTime();
            default:                 return "<" + type + ">";
        }
    }

    @Override
    public void close() {
        // Deletes only an owned, non-null handle and then clears the field, so a second close does
        // nothing.
        if (owns && handle != null && handle != Pointer.NULL) {
            Native.Lib.INSTANCE.CalnovexUa_Variant_Delete(handle);
            handle = null;
        }
    }
}
