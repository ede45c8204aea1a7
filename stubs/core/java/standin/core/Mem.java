// Stand-in for the native core Calnovex.OpcUa.Core: native memory and handles it hands to the SDK.
package standin.core;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles are malloc'd native addresses mapped to the Java object behind them; arrays and strings
 * the SDK frees with CalnovexUa_Free come from malloc too.
 */
final class Mem {
    private Mem() {}

    private static final Map<Long, Object> handles = new ConcurrentHashMap<>();

    static long handle(Object o) {
        long p = Native.malloc(8);
        handles.put(p, o);
        return p;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long p, Class<T> type) {
        Object o = handles.get(p);
        return type.isInstance(o) ? (T) o : null;
    }

    /** Removes the handle and returns its object, or null when it was not a live handle. */
    static Object release(long p) {
        Object o = handles.remove(p);
        if (o != null) Native.free(p);
        return o;
    }

    static Pointer ptr(long p) { return p == 0 ? null : new Pointer(p); }

    static long addr(Pointer p) { return p == null ? 0 : Pointer.nativeValue(p); }

    static String str(long p) { return p == 0 ? null : new Pointer(p).getString(0, "UTF-8"); }

    /** A NUL-ended UTF-8 copy that lives as long as the returned Memory is referenced. */
    static Memory text(String s) {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        Memory m = new Memory(b.length + 1);
        m.write(0, b, 0, b.length);
        m.setByte(b.length, (byte) 0);
        return m;
    }

    /** A NUL-ended UTF-8 copy in malloc'd memory, for the caller to free. */
    static long mallocText(String s) {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        long p = Native.malloc(b.length + 1);
        Pointer q = new Pointer(p);
        q.write(0, b, 0, b.length);
        q.setByte(b.length, (byte) 0);
        return p;
    }

    /** Copies s NUL-ended into the caller's buffer of size bytes: 1 when it fits, else 0. */
    static int copyText(long buf, long size, String s) {
        byte[] b = s == null ? null : s.getBytes(StandardCharsets.UTF_8);
        if (b == null || buf == 0 || b.length + 1 > size) return 0;
        new Pointer(buf).write(0, b, 0, b.length);
        new Pointer(buf).setByte(b.length, (byte) 0);
        return 1;
    }

    /** A malloc'd array of count pointers. */
    static long mallocPointers(long[] values) {
        long p = Native.malloc(Math.max(1, values.length) * (long) Native.POINTER_SIZE);
        for (int i = 0; i < values.length; i++) new Pointer(p).setLong((long) i * Native.POINTER_SIZE, values[i]);
        return p;
    }

    static void free(long p) { if (p != 0) Native.free(p); }

    static String[] strings(long array, int count) {
        String[] out = new String[Math.max(0, count)];
        for (int i = 0; i < out.length; i++) out[i] = str(new Pointer(array).getLong((long) i * Native.POINTER_SIZE));
        return out;
    }

    static void setInt(long p, long offset, int v) { if (p != 0) new Pointer(p).setInt(offset, v); }

    static void setPointer(long p, long index, long v) {
        if (p != 0) new Pointer(p).setLong(index * Native.POINTER_SIZE, v);
    }
}
