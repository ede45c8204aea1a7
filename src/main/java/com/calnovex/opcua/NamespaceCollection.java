package com.calnovex.opcua;

import com.calnovex.opcua.Enums.StatusCode;
import com.sun.jna.Pointer;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Sunucunun namespace URI listesini Java Iterable/size/get olarak açar.
 */
public final class NamespaceCollection implements Iterable<String> {

    private final OpcUaSession session;

    /** Paket içinden oluşturulur. */
    NamespaceCollection(OpcUaSession session) {
        // Only the session is held. Every call goes to native code with the session's current
        // handle, so nothing is cached here.
        this.session = session;
    }

    /** Toplam namespace sayısı. */
    public int size() {
        return Native.Lib.INSTANCE.CalnovexUa_Session_GetNamespaceCount(session.handle());
    }

    /**
     * Belirtilen indeksteki namespace URI'sini döner. Native taraf değer vermezse null.
     */
    public String get(int index) {
        // A missing entry yields null instead of an exception. The text is decoded as UTF-8.
        Pointer p = Native.Lib.INSTANCE.CalnovexUa_Session_GetNamespaceUri(session.handle(), index);
        return (p != null && p != Pointer.NULL) ? p.getString(0, "UTF-8") : null;
    }

    /**
     * Verilen URI'nin indeksini döner.
     */
    public int indexOf(String uri) {
        return Native.Lib.INSTANCE.CalnovexUa_Session_FindNamespaceIndex(session.handle(), uri);
    }

    /**
     * Namespace dizisini sunucudan yeniden yükler.
     *
     * @return status
     */
    public StatusCode reload() {
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_LoadNamespaceArray(session.handle());
        // Codes not in StatusCode collapse to Good, Uncertain or Bad by their severity bits.
        return StatusCode.fromCode(rc);
    }

    @Override public Iterator<String> iterator() {
        // The size is read once, so an iterator made before reload() keeps the old count. Entries
        // are fetched one at a time on each next().
        final int n = size();
        return new Iterator<>() {
            int i = 0;
            @Override public boolean hasNext() { return i < n; }
            @Override public String next() {
                if (i >= n) throw new NoSuchElementException();
                return get(i++);
            }
        };
    }
}
