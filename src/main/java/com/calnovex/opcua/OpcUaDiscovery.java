/*
 * Static discovery calls into a native OPC UA library through JNA; the library is initialized only
 * on the first call, under a lock. GetEndpoints and FindServers share one shape. Each checks the
 * URL, receives a native result handle through an out-pointer, throws OpcUaException on a nonzero
 * return code and returns an empty list when no handle comes back. Otherwise it copies every entry
 * into Java objects and then deletes the native result in a finally block. The marshal helpers
 * turn native pointers into UTF-8 strings, with null pointers becoming null, and map integer codes
 * to enums with fixed fallbacks.
 */
package com.calnovex.opcua;

import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * OPC UA Discovery Service — 静态工厂.
 *
 * <p>对端点发起 {@code GetEndpoints} / {@code FindServers} 调用, 列出远端端点与服务器描述。</p>
 */
public final class OpcUaDiscovery {

    private OpcUaDiscovery() {}

    /**
     * Used by the single-argument overloads: 10000 ms, so 10 seconds per discovery call.
     */
    private static final int DEFAULT_TIMEOUT_MS = 10000;

    /**
     * Counts calls to ensureInitialized; the native Initialize runs only while this is still zero,
     * so only on the first call.
     */
    private static int s_initRef = 0;
    private static final Object s_initLock = new Object();
    /**
     * Checking and incrementing under one lock keeps two threads that race on the first call from
     * both running Initialize.
     */
    private static void ensureInitialized() {
        synchronized (s_initLock) {
            if (s_initRef == 0) {
                Native.Lib.INSTANCE.CalnovexUa_Initialize();
            }
            s_initRef++;
        }
    }

    /** 使用默认超时获取端点列表. */
    public static List<EndpointDescription> getEndpoints(String endpointUrl) {
        return getEndpoints(endpointUrl, DEFAULT_TIMEOUT_MS);
    }

    /** 获取端点列表. */
    public static List<EndpointDescription> getEndpoints(String endpointUrl, int timeoutMs) {
        if (endpointUrl == null || endpointUrl.isEmpty()) throw new IllegalArgumentException("endpointUrl");
        ensureInitialized();

        com.sun.jna.ptr.PointerByReference outRef = new com.sun.jna.ptr.PointerByReference();
        // A nonzero return code becomes an OpcUaException that carries the code; on success outRef
        // holds the native result handle.
        int rc = Native.Lib.INSTANCE.CalnovexUa_Discovery_GetEndpoints(endpointUrl, timeoutMs, outRef);
        if (rc != 0) {
            throw new OpcUaException("GetEndpoints '" + endpointUrl + "' failed", rc);
        }

        Pointer nativeResult = outRef.getValue();
        // Both a Java null and Pointer.NULL mean no result was produced, so there is nothing to
        // delete and an empty list is returned.
        if (nativeResult == null || nativeResult == Pointer.NULL) {
            return Collections.emptyList();
        }
        try {
            // A negative count would make the ArrayList constructor throw; the finally block still
            // deletes the native result.
            int count = Native.Lib.INSTANCE.CalnovexUa_GetEndpointsResult_GetCount(nativeResult);
            List<EndpointDescription> list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                Pointer p = Native.Lib.INSTANCE.CalnovexUa_GetEndpointsResult_GetEndpoint(nativeResult, i);
                // Null entries are skipped, so the returned list can be shorter than count.
                if (p == null || p == Pointer.NULL) continue;
                // 原地借用 struct 内存, 读完就 marshal 成 Java 对象, 不再使用 p
                Native.EndpointDescriptionStruct n = new Native.EndpointDescriptionStruct(p);
                list.add(marshalEndpoint(n));
            }
            return list;
        } finally {
            // The entry structs are views into this native result, which is why each one is copied
            // into Java objects before it is freed here.
            Native.Lib.INSTANCE.CalnovexUa_GetEndpointsResult_Delete(nativeResult);
        }
    }

    /** 使用默认超时查找服务器. */
    public static List<ApplicationDescription> findServers(String endpointUrl) {
        return findServers(endpointUrl, DEFAULT_TIMEOUT_MS);
    }

    /** 查找服务器. */
    public static List<ApplicationDescription> findServers(String endpointUrl, int timeoutMs) {
        if (endpointUrl == null || endpointUrl.isEmpty()) throw new IllegalArgumentException("endpointUrl");
        ensureInitialized();

        com.sun.jna.ptr.PointerByReference outRef = new com.sun.jna.ptr.PointerByReference();
        // Same flow as getEndpoints, using the FindServers native calls.
        int rc = Native.Lib.INSTANCE.CalnovexUa_Discovery_FindServers(endpointUrl, timeoutMs, outRef);
        if (rc != 0) {
            throw new OpcUaException("FindServers '" + endpointUrl + "' failed", rc);
        }

        Pointer nativeResult = outRef.getValue();
        if (nativeResult == null || nativeResult == Pointer.NULL) {
            return Collections.emptyList();
        }
        try {
            int count = Native.Lib.INSTANCE.CalnovexUa_FindServersResult_GetCount(nativeResult);
            List<ApplicationDescription> list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                Pointer p = Native.Lib.INSTANCE.CalnovexUa_FindServersResult_GetServer(nativeResult, i);
                if (p == null || p == Pointer.NULL) continue;
                // 原地借用 struct 内存, 读完就 marshal 成 Java 对象, 不再使用 p
                Native.ApplicationDescriptionStruct n = new Native.ApplicationDescriptionStruct(p);
                list.add(marshalApplication(n));
            }
            return list;
        } finally {
            Native.Lib.INSTANCE.CalnovexUa_FindServersResult_Delete(nativeResult);
        }
    }

    // ── marshal helpers (本文件私有) ─────────────────────────────────────────────

    private static EndpointDescription marshalEndpoint(Native.EndpointDescriptionStruct n) {
        // UserTokenPolicies 以两个平行原始数组给出, 逐项拼装成 UserTokenPolicy
        int ntok = n.user_token_count;
        // A negative token count is clamped to zero capacity, and the loop below then does not
        // run.
        List<UserTokenPolicy> tokens = new ArrayList<>(ntok > 0 ? ntok : 0);
        if (ntok > 0 && n.user_token_policy_ids != null && n.user_token_types != null
                && n.user_token_policy_ids != Pointer.NULL && n.user_token_types != Pointer.NULL) {
            for (int i = 0; i < ntok; i++) {
                // The id array steps by pointer size and the type array by 4-byte ints; on a
                // 64-bit JVM, i=2 reads the pointer at offset 16 and the type at offset 8.
                Pointer polPtr = n.user_token_policy_ids.getPointer((long) com.sun.jna.Native.POINTER_SIZE * i);
                int type = n.user_token_types.getInt(4L * i);
                String policyId = (polPtr != null && polPtr != Pointer.NULL)
                        ? polPtr.getString(0, "UTF-8") : null;
                // A type code that matches no enum value becomes Anonymous.
                Enums.UserTokenType ut = utFromInt(type);
                tokens.add(new UserTokenPolicy(policyId, ut));
            }
        }

        byte[] cert = null;
        // The certificate bytes are copied only when the pointer is set and the length is
        // positive; otherwise cert stays null.
        if (n.server_certificate != null && n.server_certificate != Pointer.NULL && n.server_certificate_len > 0) {
            cert = n.server_certificate.getByteArray(0, n.server_certificate_len);
        }

        // An unknown security mode maps to None; the application type and security level pass
        // through as raw ints.
        return new EndpointDescription(
                safeUtf8(n.endpoint_url),
                safeUtf8(n.security_policy_uri),
                msmFromInt(n.security_mode),
                safeUtf8(n.server_application_uri),
                safeUtf8(n.server_product_uri),
                safeUtf8(n.server_application_name),
                n.server_application_type,
                cert,
                safeUtf8(n.transport_profile_uri),
                n.security_level,
                tokens);
    }

    private static ApplicationDescription marshalApplication(Native.ApplicationDescriptionStruct n) {
        int nu = n.discovery_url_count;
        List<String> urls = new ArrayList<>(nu > 0 ? nu : 0);
        if (nu > 0 && n.discovery_urls != null && n.discovery_urls != Pointer.NULL) {
            for (int i = 0; i < nu; i++) {
                Pointer p = n.discovery_urls.getPointer((long) com.sun.jna.Native.POINTER_SIZE * i);
                // Unlike endpoint entries, a null URL pointer is kept as a null element, so the
                // list size always equals the positive count.
                urls.add((p != null && p != Pointer.NULL) ? p.getString(0, "UTF-8") : null);
            }
        }
        return new ApplicationDescription(
                safeUtf8(n.application_uri),
                safeUtf8(n.product_uri),
                safeUtf8(n.application_name),
                n.application_type,
                safeUtf8(n.gateway_server_uri),
                safeUtf8(n.discovery_profile_uri),
                urls);
    }

    private static String safeUtf8(Pointer p) {
        // Reads a NUL-terminated string from offset 0 and decodes it as UTF-8.
        return (p == null || p == Pointer.NULL) ? null : p.getString(0, "UTF-8");
    }

    private static Enums.MessageSecurityMode msmFromInt(int v) {
        // Scans the enum for a matching value field and falls back to None when nothing matches.
        for (Enums.MessageSecurityMode m : Enums.MessageSecurityMode.values()) {
            if (m.value == v) return m;
        }
        return Enums.MessageSecurityMode.None;
    }

    private static Enums.UserTokenType utFromInt(int v) {
        // Same linear scan, falling back to Anonymous.
        for (Enums.UserTokenType t : Enums.UserTokenType.values()) {
            if (t.value == v) return t;
        }
        return Enums.UserTokenType.Anonymous;
    }
}
