/*
 * Drives a native OPC UA client stack through JNA from one Java session object: the constructor
 * fills a native SessionConfig and creates a session handle, connect() blocks until the session is
 * up and then starts the native publish loop and a Java keep-alive timer, and close() tears both
 * down. Each service call (read, write, browse, call, history, translate, register) copies Java
 * strings and lists into JNA Memory arrays, calls the native function with the handle, turns the
 * native results into Java objects and frees what it borrowed. Outcomes, state changes and
 * keep-alive ticks are reported through the shared events object. A static reference count shared
 * by all sessions initializes the native stack when the first session is built and shuts it down
 * when the last one is closed.
 */
package com.calnovex.opcua;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * OPC UA 客户端会话。
 */
public final class OpcUaSession implements AutoCloseable {

    /**
     * Number of sessions that currently hold the native stack. The first increment triggers
     * CalnovexUa_Initialize and the decrement back to zero triggers CalnovexUa_Shutdown. Both
     * checks run under s_initLock so the test and the native call happen as one step.
     */
    private static final AtomicInteger s_refCount = new AtomicInteger(0);
    private static final Object s_initLock = new Object();

    /**
     * Native session id returned by Session_Create and passed to every native call below. close()
     * resets it to 0 so that Session_Close is not called for it a second time.
     */
    private int handle;
    /**
     * Set by the first close() so that later calls return before releasing the stack reference
     * again.
     */
    private boolean closed;
    private final String endpointUrl;
    private final Enums.MessageSecurityMode securityMode;

    /**
     * Sink for every outcome this class reports: state transitions,
     * Connected/Disconnected/Reconnected, keep-alive results and the per-operation server events
     * raised by read, write, browse, call and the history methods.
     */
    public final OpcUaEvents events = new OpcUaEvents();

    /**
     * Both collections receive this session, so they are built only after the handle has been
     * assigned in the constructor.
     */
    public final NodeCollection nodes;
    public final NamespaceCollection namespaces;


    private Native.Lib.OnSessionStateChange stateCallback;  // 强引用防 GC
    /**
     * Last state delivered by the native callback, starting at Disconnected. onNativeStateChange
     * compares it with the incoming state to pick the high-level event, and disconnect() uses it
     * to decide whether to raise events itself. getState() does not read it and asks the native
     * side instead, so the two can briefly differ.
     */
    private Enums.SessionState lastState = Enums.SessionState.Disconnected;

    // Keep-Alive：客户端定时读 Server/ServerStatus/CurrentTime (i=2258) 检测连接
    private java.util.Timer keepAliveTimer;
    /**
     * Period of the Java keep-alive timer in milliseconds; startKeepAlive creates no timer when
     * this is 0 or negative.
     */
    private int keepAliveIntervalMs = 10000;

    // ====== Publish 自动模式 ======
    private boolean autoPublish = false;
    // true=Connect 后自动开 autoPublish（默认）, false=由上层显式 publish(ms) 控制
    private boolean autoPublishOnConnect = true;

    /** 仅地址构造（无认证） */
    public OpcUaSession(String endpointUrl) {
        // No security and no user identity: the null username makes the full constructor skip the
        // user-token block, so the native default token type stays in place.
        this(endpointUrl, Enums.MessageSecurityMode.None, null, null);
    }

    /** 用户名密码（无 mode） */
    public OpcUaSession(String endpointUrl, String username, String password) {
        this(endpointUrl, Enums.MessageSecurityMode.None, username, password);
    }

    /** 完整构造（默认 timeout） */
    public OpcUaSession(String endpointUrl, Enums.MessageSecurityMode mode, String username, String password) {
        // Fills in a session timeout of 60000 ms, a request timeout of 5000 ms and a connect
        // timeout of 10000 ms.
        this(endpointUrl, mode, username, password, 60000, 5000, 10000);
    }

    /** 含 timeout 参数 */
    public OpcUaSession(String endpointUrl, Enums.MessageSecurityMode securityMode,
                        String username, String password,
                        int sessionTimeoutMs, int requestTimeoutMs, int connectTimeoutMs) {
        // Adds a 10000 ms keep-alive, native auto-reconnect on, publishing started on connect, no
        // certificate paths, and a policy URI chosen from the mode.
        this(endpointUrl, securityMode, username, password,
                sessionTimeoutMs, requestTimeoutMs, connectTimeoutMs,
                10000, true, true, /*clientCert*/ null, /*clientKey*/ null, /*serverCert*/ null,
                /*securityPolicyUri*/ null);
    }

    /**
     * 完全参数化构造。
     * <p>securityPolicyUri 若为空则按 mode 自动选：None=http://opcfoundation.org/UA/SecurityPolicy#None，
     * 其他=#Basic256Sha256。
     */
    public OpcUaSession(String endpointUrl,
                        Enums.MessageSecurityMode securityMode,
                        String username, String password,
                        int sessionTimeoutMs, int requestTimeoutMs, int connectTimeoutMs,
                        int keepAliveIntervalMs, boolean autoReconnect, boolean autoPublishOnConnect,
                        String clientCertPath, String clientKeyPath, String serverCertPath,
                        String securityPolicyUri) {
        // Checked before ensureStackInitialized, so a missing URL throws without taking a stack
        // reference.
        if (endpointUrl == null || endpointUrl.isEmpty())
            throw new IllegalArgumentException("endpointUrl");
        this.endpointUrl = endpointUrl;
        // A null mode becomes None, which also makes the policy selection below pick the None
        // policy URI.
        this.securityMode = securityMode != null ? securityMode : Enums.MessageSecurityMode.None;
        this.keepAliveIntervalMs = keepAliveIntervalMs;
        this.autoPublishOnConnect = autoPublishOnConnect;

        // Takes one stack reference before any other native call; close() gives it back, including
        // the close() on the Session_Create failure path.
        ensureStackInitialized();

        // 自动选 SecurityPolicyUri
        String policyUri;
        // An explicit non-empty policy URI wins whatever the mode; otherwise mode None gives the
        // None policy and Sign or SignAndEncrypt gives Basic256Sha256, so secureSign with no
        // policy ends up with Basic256Sha256.
        if (securityPolicyUri != null && !securityPolicyUri.isEmpty()) {
            policyUri = securityPolicyUri;
        } else if (this.securityMode == Enums.MessageSecurityMode.None) {
            policyUri = "http://opcfoundation.org/UA/SecurityPolicy#None";
        } else {
            policyUri = "http://opcfoundation.org/UA/SecurityPolicy#Basic256Sha256";
        }

        // 装配 SessionConfig
        Native.SessionConfig cfg = new Native.SessionConfig();
        // Init fills the native defaults first, so every field not overwritten below keeps the
        // native side's default value.
        Native.Lib.INSTANCE.CalnovexUa_SessionConfig_Init(cfg);
        cfg.endpoint_url = endpointUrl;
        cfg.security_policy_uri = policyUri;
        cfg.security_mode = this.securityMode.value;

        // The username token is configured only for a non-empty username; a null password is sent
        // as an empty string, and an empty username leaves user_token_type at its default.
        if (username != null && !username.isEmpty()) {
            cfg.username = username;
            cfg.password = password != null ? password : "";
            cfg.user_token_type = Enums.UserTokenType.Username.value;
        }
        // Empty certificate and key paths are treated like null and leave the corresponding fields
        // at their native defaults.
        if (clientCertPath != null && !clientCertPath.isEmpty()) cfg.client_cert_path = clientCertPath;
        if (clientKeyPath  != null && !clientKeyPath.isEmpty())  cfg.client_key_path  = clientKeyPath;
        if (serverCertPath != null && !serverCertPath.isEmpty()) cfg.server_cert_path = serverCertPath;

        cfg.session_timeout_ms   = sessionTimeoutMs;
        cfg.request_timeout_ms   = requestTimeoutMs;
        cfg.connect_timeout_ms   = connectTimeoutMs;
        cfg.keepalive_interval_ms = keepAliveIntervalMs;
        cfg.auto_reconnect       = autoReconnect ? 1 : 0;
        // JNA Structure.write copies the Java field values into the structure's native memory so
        // the native side sees everything assigned above.
        cfg.write();

        // Create
        IntByReference h = new IntByReference();
        // Zero means success; the new handle comes back through the IntByReference out parameter.
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_Create(cfg, h);
        // close() here returns the stack reference taken by ensureStackInitialized; handle is
        // still 0, so Session_Close is not called for a session that was never created.
        if (rc != 0) { close(); throw new OpcUaException("Session_Create failed", rc); }
        this.handle = h.getValue();

        // Both collections receive this session, so they are created only once the handle is
        // known.
        this.nodes = new NodeCollection(this);
        this.namespaces = new NamespaceCollection(this);

        // 状态变化回调 → 派发到 events
        this.stateCallback = (sessH, newStateInt, reason, ctx) -> {
            try { onNativeStateChange(newStateInt, reason); }
            catch (Throwable ignore) { /* native callback 内不能抛 */ }
        };
        // Registered only after the handle is valid, so the first state change the native side
        // reports can already be turned into events.
        Native.Lib.INSTANCE.CalnovexUa_Session_SetStateCallback(handle, stateCallback, Pointer.NULL);
    }

    /** native callback → 事件派发 */
    private void onNativeStateChange(int newStateInt, int reason) {
        // Raises StateChanged for every transition and then at most one higher-level event.
        // Examples: Reconnecting to Connected raises Reconnected; Disconnected to Connected raises
        // Connected with Good; Connected to Failed raises Disconnected with the native reason;
        // Reconnecting to Failed raises only StateChanged because the old state was not Connected.
        Enums.SessionState newState = Enums.SessionState.from(newStateInt);
        Enums.SessionState old = lastState;
        // The previous state is captured before lastState is overwritten, since the event choice
        // below depends on the pair.
        lastState = newState;
        Enums.StatusCode reasonSc = Enums.StatusCode.fromCode(reason);

        events.raiseStateChanged(old, newState, reasonSc);

        // 高层语义事件：首次进入 Connected → Connected；从 Reconnecting 进入 Connected → Reconnected
        if (newState == Enums.SessionState.Connected && old != Enums.SessionState.Connected) {
            if (old == Enums.SessionState.Reconnecting) events.raiseReconnected(endpointUrl);
            else events.raiseConnected(endpointUrl, Enums.StatusCode.Good, null);
        } else if (newState == Enums.SessionState.Disconnected || newState == Enums.SessionState.Failed) {
            // Leaving any state other than Connected for Disconnected or Failed raises no
            // Disconnected event, so the event is not raised twice when disconnect() has already
            // set lastState to Disconnected.
            if (old == Enums.SessionState.Connected) {
                events.raiseDisconnected(endpointUrl, reasonSc, null);
            }
        } else if (newState == Enums.SessionState.Reconnecting) {
            events.raiseReconnecting(endpointUrl, null);
        }
    }

    // ========== 属性 ==========

    /** 内部 native handle（仅 SDK 内部使用） */
    public int handle() { return handle; }

    public String getEndpointUrl() { return endpointUrl; }
    public Enums.MessageSecurityMode getSecurityMode() { return securityMode; }

    /** 当前会话状态 */
    public Enums.SessionState getState() {
        // Queries the native side on every call instead of returning lastState, so it reflects the
        // stack even before its callback has run.
        return Enums.SessionState.from(Native.Lib.INSTANCE.CalnovexUa_Session_GetState(handle));
    }

    /** 是否已连接（State == Connected） */
    public boolean isConnected() { return getState() == Enums.SessionState.Connected; }

    // ========== Connection ==========

    /** 连接（阻塞） */
    public void connect() {
        // Blocks until the native connect returns; a nonzero code throws before the publish loop
        // or the keep-alive timer are started.
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_Connect(handle);
        if (rc != 0) throw new OpcUaException("Connect failed", rc);
        // 连接后按配置自动开 publish 循环
        if (autoPublishOnConnect) setAutoPublish(true);
        // 启动 Java 端 keepalive 定时检测
        startKeepAlive();
    }

    /** 用客户端证书签名建立会话（Sign 模式，SecurityPolicy 自动选 Basic256Sha256）。 */
    public static OpcUaSession secureSign(String endpointUrl, String clientCertPath) {
        // Same defaults as the chained constructors, with only the client certificate path set;
        // the key path, server certificate and policy URI are left empty so the policy is picked
        // from the Sign mode.
        return new OpcUaSession(endpointUrl, Enums.MessageSecurityMode.Sign, null, null,
                60_000, 5_000, 10_000, 10_000, true, true,
                clientCertPath, null, null, null);
    }

    /** 用客户端证书签名 + 加密建立会话 */
    public static OpcUaSession secureSignAndEncrypt(String endpointUrl, String clientCertPath) {
        // Identical to secureSign except for the SignAndEncrypt mode.
        return new OpcUaSession(endpointUrl, Enums.MessageSecurityMode.SignAndEncrypt, null, null,
                60_000, 5_000, 10_000, 10_000, true, true,
                clientCertPath, null, null, null);
    }

    /** 主动断开（不释放句柄） */
    public void disconnect() {
        // The timer is stopped first so a tick cannot fire while the native disconnect runs. The
        // handle stays valid, so connect() can be called again, and the autoPublish flag is left
        // unchanged.
        stopKeepAlive();
        // Captured before the native call because the native state callback may change lastState
        // during Session_Disconnect.
        boolean wasConnected = (lastState == Enums.SessionState.Connected);
        Native.Lib.INSTANCE.CalnovexUa_Session_Disconnect(handle);
        // 主动断开时也让 events 反映状态变化
        if (wasConnected) {
            // Events are raised here only when the session was Connected, so a second disconnect()
            // raises nothing; the reason is Good since the caller asked for it.
            events.raiseStateChanged(lastState, Enums.SessionState.Disconnected, Enums.StatusCode.Good);
            events.raiseDisconnected(endpointUrl, Enums.StatusCode.Good, "主动断开");
            lastState = Enums.SessionState.Disconnected;
        }
    }

    // ========== Publish 循环（订阅推送消费通道） ==========

    /** 当前是否自动 publish */
    public boolean isAutoPublish() { return autoPublish; }

    /** 启用/禁用自动 publish 循环（消费 server 推送的 DataChange/Event Notification）。 */
    public void setAutoPublish(boolean v) {
        // Returns at once when nothing changes, so the native Start and Stop calls are made only
        // on a real transition of the Java-side flag.
        if (v == autoPublish) return;
        autoPublish = v;
        if (v) Native.Lib.INSTANCE.CalnovexUa_Session_StartAutoPublish(handle);
        else   Native.Lib.INSTANCE.CalnovexUa_Session_StopAutoPublish(handle);
    }

    /** 一次性阻塞 Publish（最多 timeoutMs），返回 native 结果。 */
    public int publish(int timeoutMs) {
        // Returns the native code unchanged and raises no event; it is the manual alternative when
        // autoPublishOnConnect is false.
        return Native.Lib.INSTANCE.CalnovexUa_Session_Publish(handle, timeoutMs);
    }

    // ========== Keep-Alive（客户端主动定时检测） ==========

    /** 当前 keep-alive 间隔（毫秒）。0 或负数表示禁用 keepalive */
    public int getKeepAliveIntervalMs() { return keepAliveIntervalMs; }
    /** 设 keep-alive 间隔（毫秒）：已连接时立即按新间隔重启定时器 */
    public void setKeepAliveIntervalMs(int ms) {
        // The new interval is stored first so that startKeepAlive reads it; when not connected it
        // only takes effect at the next connect().
        this.keepAliveIntervalMs = ms;
        // Restarting is how a new period takes effect, because a java.util.Timer schedule cannot
        // be changed; setting 0 while connected stops the timer and startKeepAlive then creates
        // none.
        if (isConnected()) { stopKeepAlive(); startKeepAlive(); }
    }

    private void startKeepAlive() {
        // The null check keeps repeated connect() calls from starting a second timer thread.
        if (keepAliveIntervalMs <= 0 || keepAliveTimer != null) return;
        // A daemon timer thread does not keep the JVM alive after the application's other threads
        // end.
        keepAliveTimer = new java.util.Timer("OpcUa-KeepAlive", /*daemon=*/true);
        // Timer.schedule with a delay and a period runs the first tick one interval after connect
        // and then at fixed delay, e.g. at 10 s, 20 s, 30 s for the default 10000 ms.
        keepAliveTimer.schedule(new java.util.TimerTask() {
            @Override public void run() { keepAliveTick(); }
        }, keepAliveIntervalMs, keepAliveIntervalMs);
    }

    private void stopKeepAlive() {
        if (keepAliveTimer != null) {
            // Cancel errors are swallowed and the field is cleared anyway so that a later
            // startKeepAlive can create a new timer.
            try { keepAliveTimer.cancel(); } catch (Throwable ignore) {}
            keepAliveTimer = null;
        }
    }

    /** 单次 keep-alive 检测：读 i=2258 (CurrentTime) → 成功 raiseKeepAlive / 失败 raiseCommunicationError。 */
    private void keepAliveTick() {
        // Skipped while not Connected, e.g. during native reconnecting, so a tick does not raise
        // communication errors while the session is not up.
        if (!isConnected()) return;
        // try-with-resources closes the DataValue and so releases the native value the read handed
        // over.
        try (OpcUaDataValue dv = read(WellKnownNodes.SERVER_SERVER_STATUS_CURRENT_TIME)) {
            long ft = dv.sourceTimestamp();
            // FILETIME counts 100 ns ticks since 1601; subtracting 116444736000000000 and dividing
            // by 10000 gives Unix milliseconds, e.g. 116444736000010000 becomes 1 ms after 1970. A
            // zero or negative timestamp falls back to the local clock.
            Instant svrTime = ft > 0
                    ? Instant.ofEpochMilli((ft - 116_444_736_000_000_000L) / 10_000L)
                    : Instant.now();
            events.raiseKeepAlive(svrTime, dv.getStatusEnum());
        } catch (OpcUaException ex) {
            events.raiseCommunicationError(ex.statusCode, "keepalive", ex.getMessage());
        } catch (Throwable ex) {
            events.raiseCommunicationError(Enums.StatusCode.BadCommunicationError, "keepalive", ex.toString());
        }
    }

    // ========== Read / Write ==========

    /** 读 Value 属性（最常用） */
    public OpcUaDataValue read(String nodeId) {
        return read(nodeId, Enums.AttributeId.Value);
    }

    /** 读任意属性 */
    public OpcUaDataValue read(String nodeId, Enums.AttributeId attribute) {
        // The native read allocates a new DataValue and reports its status through the out
        // parameter. A null pointer or a nonzero status raises a Warn event and throws; success
        // raises a Debug event and wraps the pointer with ownership, so the caller must close the
        // returned value.
        IntByReference st = new IntByReference();
        Pointer p = Native.Lib.INSTANCE.CalnovexUa_Session_ReadNode(handle, nodeId, attribute.value, st);
        int sc = st.getValue();
        if (p == null || p == Pointer.NULL || sc != 0) {
            events.raiseServerEvent(Enums.OpcUaEventCategory.Read, Enums.OpcUaEventSeverity.Warn, nodeId,
                    "read " + attribute + " failed", Enums.StatusCode.fromCode(sc));
            throw new OpcUaException("Read '" + nodeId + "' failed", sc);
        }
        events.raiseServerEvent(Enums.OpcUaEventCategory.Read, Enums.OpcUaEventSeverity.Debug, nodeId,
                "read " + attribute, Enums.StatusCode.Good);
        // DataValue 在 native 端是新分配的，由返回对象接管
        return new OpcUaDataValue(p, true);
    }

    /**
     * Defaults to the Value attribute.
     */
    public Enums.StatusCode write(String nodeId, OpcUaVariant value) {
        return write(nodeId, value, Enums.AttributeId.Value);
    }

    /**
     * Returns the server's status instead of throwing; only a null value throws. A Good result is
     * logged at Info and any other status at Warn.
     */
    public Enums.StatusCode write(String nodeId, OpcUaVariant value, Enums.AttributeId attribute) {
        if (value == null) throw new IllegalArgumentException("value");
        int sc = Native.Lib.INSTANCE.CalnovexUa_Session_WriteNode(handle, nodeId, attribute.value, value.handle());
        Enums.StatusCode r = Enums.StatusCode.fromCode(sc);
        Enums.OpcUaEventSeverity sev = (r == Enums.StatusCode.Good)
                ? Enums.OpcUaEventSeverity.Info : Enums.OpcUaEventSeverity.Warn;
        events.raiseServerEvent(Enums.OpcUaEventCategory.Write, sev, nodeId,
                "write " + attribute, r);
        return r;
    }

    // ========== Browse ==========

    public List<Reference> browse(String nodeId) {
        // Passes Unspecified as the node class filter.
        return browse(nodeId, Enums.NodeClass.Unspecified);
    }

    public List<Reference> browse(String nodeId, Enums.NodeClass filter) {
        PointerByReference out = new PointerByReference();
        // A nonzero code raises a Warn event and throws; on success the BrowseResult is owned here
        // and is deleted in the finally block even when reading its references throws.
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_BrowseNode(handle, nodeId, filter.value, out);
        if (rc != 0) {
            events.raiseServerEvent(Enums.OpcUaEventCategory.Browse, Enums.OpcUaEventSeverity.Warn, nodeId,
                    "browse failed", Enums.StatusCode.fromCode(rc));
            throw new OpcUaException("Browse '" + nodeId + "' failed", rc);
        }
        events.raiseServerEvent(Enums.OpcUaEventCategory.Browse, Enums.OpcUaEventSeverity.Debug, nodeId,
                "browse", Enums.StatusCode.Good);
        Pointer result = out.getValue();
        List<Reference> refs = new ArrayList<>();
        try {
            int n = Native.Lib.INSTANCE.CalnovexUa_BrowseResult_GetCount(result);
            // One 256-byte buffer is reused for every reference. The string is cut at the first
            // zero byte, or at 256 bytes if none is found, e.g. "ns=2;s=Tank1" followed by a zero
            // gives 12 bytes. When GetNodeIdString returns 0 the NodeId stays an empty string.
            byte[] nidBuf = new byte[256];
            for (int i = 0; i < n; i++) {
                Pointer rd = Native.Lib.INSTANCE.CalnovexUa_BrowseResult_GetReference(result, i);
                // Null reference entries are skipped, so the list can be shorter than the count
                // the native side reported.
                if (rd == null) continue;
                String bn = Native.Lib.INSTANCE.CalnovexUa_Ref_GetBrowseName(rd);
                String dn = Native.Lib.INSTANCE.CalnovexUa_Ref_GetDisplayName(rd);
                int    nc = Native.Lib.INSTANCE.CalnovexUa_Ref_GetNodeClass(rd);
                String nid = "";
                int    ok  = Native.Lib.INSTANCE.CalnovexUa_Ref_GetNodeIdString(rd, nidBuf, nidBuf.length);
                if (ok != 0) {
                    int z = 0; while (z < nidBuf.length && nidBuf[z] != 0) z++;
                    nid = new String(nidBuf, 0, z, java.nio.charset.StandardCharsets.UTF_8);
                }
                refs.add(new Reference(nid, bn, dn, Enums.NodeClass.from(nc)));
            }
        } finally {
            Native.Lib.INSTANCE.CalnovexUa_BrowseResult_Delete(result);
        }
        return refs;
    }

    // ========== 批量操作 ==========

    /** 批量浏览。
     *  <p>一次调用把所有 nodeId 的 browse 请求交给 native，
     *  返回与 nodeIds 等长的 List，每个位置是对应 nodeId 的子引用列表（单节点无结果时该位置空 list）。
     */
    public List<List<Reference>> browseMany(List<String> nodeIds, Enums.NodeClass filter) {
        // Builds a char* array and a result* array of n slots each, makes one native call for all
        // ids, and then turns each slot into its own list.
        if (nodeIds == null) throw new IllegalArgumentException("nodeIds");
        int n = nodeIds.size();
        List<List<Reference>> results = new ArrayList<>(n);
        if (n == 0) return results;
        // 分配 char* 数组 + result* 数组
        Memory strArr = new Memory((long) com.sun.jna.Native.POINTER_SIZE * n);
        // Holding every Memory in this array keeps the UTF-8 strings reachable until the native
        // call returns, since JNA frees a Memory's native block once the object is collected.
        Memory[] utf8s = new Memory[n];
        Memory resArr = new Memory((long) com.sun.jna.Native.POINTER_SIZE * n);
        for (int i = 0; i < n; i++) {
            // A null id is sent as an empty string so each slot always points at valid memory and
            // positions stay aligned.
            String s = nodeIds.get(i) == null ? "" : nodeIds.get(i);
            // The terminator is added by hand because Memory.write copies raw bytes; the size is
            // in UTF-8 bytes, e.g. a two-character Chinese name takes 6 bytes plus 1.
            byte[] b = (s + "\0").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            utf8s[i] = new Memory(b.length);
            utf8s[i].write(0, b, 0, b.length);
            strArr.setPointer((long) com.sun.jna.Native.POINTER_SIZE * i, utf8s[i]);
            // Result slots are set to NULL first so any slot the native side leaves untouched
            // reads back as NULL and becomes an empty list.
            resArr.setPointer((long) com.sun.jna.Native.POINTER_SIZE * i, Pointer.NULL);
        }
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_BrowseNodes(
                handle, strArr, n, filter.value, resArr);
        // A failed batch throws before any slot is read, unlike the single browse, which also
        // raises an event.
        if (rc != 0) throw new OpcUaException("BrowseMany failed", rc);
        // 收集 + 释放
        byte[] nidBuf = new byte[256];
        for (int i = 0; i < n; i++) {
            Pointer r = resArr.getPointer((long) com.sun.jna.Native.POINTER_SIZE * i);
            // An empty list is added for a missing result so the output keeps one entry per input
            // id.
            if (r == null || r == Pointer.NULL) {
                results.add(new ArrayList<>(0));
                continue;
            }
            try {
                int cnt = Native.Lib.INSTANCE.CalnovexUa_BrowseResult_GetCount(r);
                List<Reference> list = new ArrayList<>(cnt);
                for (int j = 0; j < cnt; j++) {
                    Pointer rd = Native.Lib.INSTANCE.CalnovexUa_BrowseResult_GetReference(r, j);
                    if (rd == null) continue;
                    String bn = Native.Lib.INSTANCE.CalnovexUa_Ref_GetBrowseName(rd);
                    String dn = Native.Lib.INSTANCE.CalnovexUa_Ref_GetDisplayName(rd);
                    int    nc = Native.Lib.INSTANCE.CalnovexUa_Ref_GetNodeClass(rd);
                    String nid = "";
                    int ok = Native.Lib.INSTANCE.CalnovexUa_Ref_GetNodeIdString(rd, nidBuf, nidBuf.length);
                    if (ok != 0) {
                        int z = 0; while (z < nidBuf.length && nidBuf[z] != 0) z++;
                        nid = new String(nidBuf, 0, z, java.nio.charset.StandardCharsets.UTF_8);
                    }
                    list.add(new Reference(nid, bn, dn, Enums.NodeClass.from(nc)));
                }
                results.add(list);
            } finally {
                // Each result is deleted right after its references are copied, including when
                // reading it throws.
                Native.Lib.INSTANCE.CalnovexUa_BrowseResult_Delete(r);
            }
        }
        return results;
    }

    /** 批量读。
     *  <p>一次调用读 N 个 (nodeId, attr) → N 个 DataValue（无结果的位置为 null）。
     */
    public List<OpcUaDataValue> readMany(List<String> nodeIds, Enums.AttributeId attribute) {
        // Same marshalling as browseMany, plus an int array repeating the one attribute id for
        // every node. Returned values are owned by the caller and must be closed; a slot with no
        // value becomes null.
        if (nodeIds == null) throw new IllegalArgumentException("nodeIds");
        int n = nodeIds.size();
        List<OpcUaDataValue> results = new ArrayList<>(n);
        if (n == 0) return results;
        Memory strArr = new Memory((long) com.sun.jna.Native.POINTER_SIZE * n);
        Memory[] utf8s = new Memory[n];
        // Four bytes per entry, matching the C int the native side reads for each attribute id.
        Memory attrArr = new Memory(4L * n);
        Memory valArr  = new Memory((long) com.sun.jna.Native.POINTER_SIZE * n);
        for (int i = 0; i < n; i++) {
            String s = nodeIds.get(i) == null ? "" : nodeIds.get(i);
            byte[] b = (s + "\0").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            utf8s[i] = new Memory(b.length);
            utf8s[i].write(0, b, 0, b.length);
            strArr.setPointer((long) com.sun.jna.Native.POINTER_SIZE * i, utf8s[i]);
            attrArr.setInt(4L * i, attribute.value);
            valArr.setPointer((long) com.sun.jna.Native.POINTER_SIZE * i, Pointer.NULL);
        }
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_ReadNodes(handle, strArr, attrArr, n, valArr);
        if (rc != 0) throw new OpcUaException("ReadMany failed", rc);
        for (int i = 0; i < n; i++) {
            Pointer p = valArr.getPointer((long) com.sun.jna.Native.POINTER_SIZE * i);
            // null keeps position i aligned with nodeIds[i] instead of dropping the missing value.
            results.add((p == null || p == Pointer.NULL) ? null : new OpcUaDataValue(p, true));
        }
        return results;
    }

    // ========== BrowsePath 解析 ==========

    /** 按 BrowsePath 字符串解析到节点（起点默认 Root i=84），解析失败返回 null。
     *  返回的 OpcUaNode 持有解析出的 NodeId 字符串。 */
    public OpcUaNode resolve(String path) {
        // A null start makes the two-argument form use the Root folder.
        return resolve(null, path);
    }

    public OpcUaNode resolve(String startNodeId, String path) {
        // The native side writes the resolved NodeId as a zero-terminated string into 256 bytes; a
        // return value of 0 means not resolved and yields null instead of an exception.
        Memory buf = new Memory(256);
        int ok = Native.Lib.INSTANCE.CalnovexUa_Session_ResolveBrowsePath(
                handle, startNodeId == null ? WellKnownNodes.ROOT_FOLDER : startNodeId, path, buf, 256);
        if (ok == 0) return null;
        // Memory.getString reads up to the first zero byte.
        String nid = buf.getString(0, "UTF-8");
        return new OpcUaNode(this, nid);
    }

    // ========== HistoryRead ==========

    /** 读历史值（RawData 模式）。返回 OpcUaDataValue 列表（带 SourceTimestamp / Value / Status）。
     *  失败抛 OpcUaException。 */
    public List<OpcUaDataValue> readHistory(String nodeId, Instant startTime, Instant endTime, int maxValues) {
        // A null start or end is sent as FILETIME 0 by instantToFileTime.
        if (nodeId == null || nodeId.isEmpty()) throw new IllegalArgumentException("nodeId");
        long startTicks = instantToFileTime(startTime);
        long endTicks   = instantToFileTime(endTime);
        PointerByReference outArr = new PointerByReference();
        IntByReference count = new IntByReference();
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_HistoryReadRaw(
                handle, nodeId, startTicks, endTicks, maxValues, 0, outArr, count);
        if (rc != 0) {
            events.raiseServerEvent(Enums.OpcUaEventCategory.HistoryRead, Enums.OpcUaEventSeverity.Warn,
                    nodeId, "history read failed", Enums.StatusCode.fromCode(rc));
            throw new OpcUaException("HistoryRead '" + nodeId + "' failed", rc);
        }
        events.raiseServerEvent(Enums.OpcUaEventCategory.HistoryRead, Enums.OpcUaEventSeverity.Info,
                nodeId, "history read ok, " + count.getValue() + " points", Enums.StatusCode.Good);
        // Each DataValue pointer is taken over by an OpcUaDataValue, so only the outer array is
        // freed below, with CalnovexUa_Free.
        Pointer arr = outArr.getValue();
        // Slots holding NULL are skipped, so the list can be shorter than count; the outer array
        // is freed in the finally block even if wrapping a value throws.
        int n = count.getValue();
        List<OpcUaDataValue> result = new ArrayList<>(n);
        try {
            if (arr != null && arr != Pointer.NULL) {
                for (int i = 0; i < n; i++) {
                    Pointer dvPtr = arr.getPointer((long) com.sun.jna.Native.POINTER_SIZE * i);
                    if (dvPtr != null && dvPtr != Pointer.NULL) {
                        result.add(new OpcUaDataValue(dvPtr, true));
                    }
                }
            }
        } finally {
            if (arr != null && arr != Pointer.NULL) {
                Native.Lib.INSTANCE.CalnovexUa_Free(arr);
            }
        }
        return result;
    }

    // ========== Method Call ==========

    /** 调用 OPC UA 方法。inputs 顺序对应方法 InputArguments 顺序。
     *  返回的 OpcUaVariant 接管 native 输出值。
     *  失败抛 OpcUaException（含 statusCode）。 */
    public List<OpcUaVariant> call(String objectNodeId, String methodNodeId, OpcUaVariant... inputs) {
        // Parses both NodeIds into native buffers, passes the inputs as a pointer array, and reads
        // the outputs from a pre-nulled pointer array. A transport error and a nonzero method
        // status are both thrown, with different event severities.
        if (objectNodeId == null || objectNodeId.isEmpty()) throw new IllegalArgumentException("objectNodeId");
        if (methodNodeId == null || methodNodeId.isEmpty()) throw new IllegalArgumentException("methodNodeId");

        // 1) 两个 NodeId 的 native 缓冲区
        Memory objBuf = new Memory(48); objBuf.clear();
        Memory mthBuf = new Memory(48); mthBuf.clear();

        // 2) 输入数组（每个 slot 是 Pointer）
        int inCount = (inputs == null) ? 0 : inputs.length;
        // 输出至少预留 32 个槽位
        int outSlots = Math.max(inCount, 32);
        Memory inArr = (inCount > 0) ? new Memory((long) com.sun.jna.Native.POINTER_SIZE * inCount) : null;
        Memory outArr = new Memory((long) com.sun.jna.Native.POINTER_SIZE * outSlots);
        // 输出槽预置 NULL
        for (int i = 0; i < outSlots; i++) outArr.setPointer((long) com.sun.jna.Native.POINTER_SIZE * i, Pointer.NULL);

        try {
            // A return of 0 means the string did not parse; the throw still passes through the
            // finally block that clears both buffers.
            if (Native.Lib.INSTANCE.CalnovexUa_NodeId_ParseString(objectNodeId, objBuf) == 0) {
                throw new OpcUaException("Parse object NodeId '" + objectNodeId + "' failed", Enums.StatusCode.BadNodeIdInvalid);
            }
            if (Native.Lib.INSTANCE.CalnovexUa_NodeId_ParseString(methodNodeId, mthBuf) == 0) {
                throw new OpcUaException("Parse method NodeId '" + methodNodeId + "' failed", Enums.StatusCode.BadNodeIdInvalid);
            }
            if (inCount > 0) {
                for (int i = 0; i < inCount; i++) {
                    // A null input element is passed as a NULL slot rather than rejected, and the
                    // native side decides what it means.
                    Pointer p = (inputs[i] == null) ? Pointer.NULL : inputs[i].handle();
                    inArr.setPointer((long) com.sun.jna.Native.POINTER_SIZE * i, p == null ? Pointer.NULL : p);
                }
            }

            IntByReference outCount = new IntByReference();
            IntByReference outStatus = new IntByReference();
            // rc reports whether the request went through; outStatus carries the method's own
            // result, so both must be zero before outputs are read.
            int rc = Native.Lib.INSTANCE.CalnovexUa_Session_Call(handle, objBuf, mthBuf,
                    (inArr == null) ? Pointer.NULL : inArr, inCount,
                    outArr, outCount, outStatus);
            if (rc != 0) {
                events.raiseServerEvent(Enums.OpcUaEventCategory.Call, Enums.OpcUaEventSeverity.Error,
                        methodNodeId, "call transport failed", Enums.StatusCode.fromCode(rc));
                throw new OpcUaException("Call '" + methodNodeId + "' transport failed", rc);
            }
            int methodSt = outStatus.getValue();
            if (methodSt != 0) {
                events.raiseServerEvent(Enums.OpcUaEventCategory.Call, Enums.OpcUaEventSeverity.Warn,
                        methodNodeId, "call returned status", Enums.StatusCode.fromCode(methodSt));
                throw new OpcUaException("Call '" + methodNodeId + "' returned status", methodSt);
            }
            events.raiseServerEvent(Enums.OpcUaEventCategory.Call, Enums.OpcUaEventSeverity.Info,
                    methodNodeId, "call ok, " + outCount.getValue() + " outputs", Enums.StatusCode.Good);

            // Only as many outputs are read as there are slots, e.g. with 32 slots and 40 reported
            // outputs only the first 32 are returned.
            int readable = Math.min(outCount.getValue(), outSlots);
            List<OpcUaVariant> results = new ArrayList<>(readable);
            for (int i = 0; i < readable; i++) {
                Pointer vPtr = outArr.getPointer((long) com.sun.jna.Native.POINTER_SIZE * i);
                if (vPtr != null && vPtr != Pointer.NULL) {
                    // Each output variant is wrapped with ownership, so the caller is responsible
                    // for closing it.
                    results.add(new OpcUaVariant(vPtr, /*owns=*/true)); // 接管 C 侧 clone
                }
            }
            return results;
        } finally {
            // Each clear sits in its own try so a failure on the first buffer does not skip the
            // second.
            try { Native.Lib.INSTANCE.CalnovexUa_NodeId_ClearExport(objBuf); } catch (Throwable ignore) {}
            try { Native.Lib.INSTANCE.CalnovexUa_NodeId_ClearExport(mthBuf); } catch (Throwable ignore) {}
        }
    }

    // ========== Subscription 工厂方法 ==========

    /** 创建订阅（发布间隔单位毫秒）。返回的 {@link OpcUaSubscription} 需由调用方 close()。 */
    public OpcUaSubscription createSubscription(double publishingIntervalMs) {
        // The caller owns the returned subscription and must close it.
        return new OpcUaSubscription(this, publishingIntervalMs);
    }

    // ========== 事件订阅 ==========

    /**
     * 在 nodeId（为空时默认 Server 对象 i=2253）上挂事件监视项。
     * existingSubscription 为 null 时新建一个 1000ms 的容器订阅，由返回的事件订阅持有。
     */
    public OpcUaEventSubscription subscribeEvents(String nodeId, OpcUaSubscription existingSubscription) {
        // An empty or null node falls back to the Server object. The container subscription is
        // attached first, then the callback, and the native event item is added last; the
        // monitored-item handle and spec are stored only after the add succeeds.
        String targetNode = (nodeId == null || nodeId.isEmpty()) ? WellKnownNodes.SERVER : nodeId;
        OpcUaEventSubscription sub = new OpcUaEventSubscription(this);
        OpcUaSubscription containerSub;
        boolean ownsContainer;
        if (existingSubscription != null) {
            containerSub = existingSubscription;
            ownsContainer = false;
        } else {
            // A container created here is owned by the event subscription and is closed here if
            // adding the event item fails.
            containerSub = new OpcUaSubscription(this, 1000.0);
            ownsContainer = true;
        }
        // Attached before the native add so the event subscription already holds the container
        // when events can begin to arrive.
        sub.attachContainerSubscription(containerSub, ownsContainer);

        // Reads the native event struct at the given pointer, converts its string pointers to Java
        // strings and raises EventArrived on the event subscription; a NULL event pointer is
        // ignored.
        Native.Lib.OnEvent trampoline = (subH, mi, evPtr, ctx) -> {
            try {
                if (evPtr == null || evPtr == Pointer.NULL) return;
                Native.CalnovexUaEvent raw = new Native.CalnovexUaEvent(evPtr);
                // Keeps only the low 16 bits as an unsigned value, e.g. a field holding -1 yields
                // 65535.
                int sev = raw.severity & 0xFFFF;
                // A null string pointer gives a null field rather than an empty string.
                String message = raw.message != null ? raw.message.getString(0, "UTF-8") : null;
                String sourceName = raw.source_name != null ? raw.source_name.getString(0, "UTF-8") : null;
                String eventType = raw.event_type != null ? raw.event_type.getString(0, "UTF-8") : null;
                sub.raiseEventArrived(new OpcUaEventSubscription.EventArrivedEventArgs(
                        sev, message, sourceName, raw.time, eventType));
            } catch (Throwable ignore) { /* native callback 内不能抛 */ }
        };
        // 由事件订阅对象强引用回调，防止被 GC
        sub.setKeepAliveCallback(trampoline);

        IntByReference outMi = new IntByReference();
        // The new monitored-item handle comes back through outMi.
        int rc = Native.Lib.INSTANCE.CalnovexUa_Subscription_AddEventItem(
                containerSub.handle(), targetNode, trampoline, Pointer.NULL, outMi);
        if (rc != 0) {
            // An existing subscription passed in by the caller is left open; only the one created
            // here is closed.
            if (ownsContainer) {
                try { containerSub.close(); } catch (Throwable ignore) {}
            }
            throw new OpcUaException("AddEventItem '" + targetNode + "' failed", rc);
        }
        sub.setMonitoredItemHandle(outMi.getValue());
        sub.setEventSpec(targetNode, null);
        return sub;
    }

    public OpcUaEventSubscription subscribeEvents() {
        return subscribeEvents(null, null);
    }

    public OpcUaEventSubscription subscribeEvents(String nodeId) {
        return subscribeEvents(nodeId, null);
    }

    /** 取消指定请求。返回 native 报告的取消数。 */
    public int cancel(int requestHandle) {
        // Throws on a nonzero code; otherwise returns the count the native side wrote into the out
        // parameter.
        IntByReference cancelled = new IntByReference();
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_Cancel(handle, requestHandle, cancelled);
        if (rc != 0) throw new OpcUaException("Cancel failed", rc);
        return cancelled.getValue();
    }

    /**
     * 订阅转移：把 subscriptionIds 转移到本会话。
     *
     * @param subscriptionIds 要转移的订阅 id 列表（null 元素按 0 处理）
     * @param sendInitialValues 转移时是否发送首屏值
     * @return 每个订阅的转移结果，位置与 subscriptionIds 一一对应
     */
    public List<Enums.StatusCode> transferSubscriptions(List<Integer> subscriptionIds, boolean sendInitialValues) {
        // Ids go in as 4-byte ints, with null elements sent as 0. Results are pre-zeroed, and each
        // slot is converted to a StatusCode at the same position as its id; a whole-call failure
        // throws.
        if (subscriptionIds == null) throw new IllegalArgumentException("subscriptionIds");
        int n = subscriptionIds.size();
        if (n == 0) return new ArrayList<>(0);
        Memory ids = new Memory(4L * n);
        Memory results = new Memory(4L * n);
        for (int i = 0; i < n; i++) {
            ids.setInt(4L * i, subscriptionIds.get(i) == null ? 0 : subscriptionIds.get(i).intValue());
            results.setInt(4L * i, 0);
        }
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_TransferSubscriptions(
                handle, ids, n, sendInitialValues ? 1 : 0, results);
        if (rc != 0) throw new OpcUaException("TransferSubscriptions failed", rc);
        List<Enums.StatusCode> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(Enums.StatusCode.fromCode(results.getInt(4L * i)));
        return list;
    }

    // ========== BrowseNext（大结果集分页） ==========

    /**
     * 用 continuation point 取下一页 references。
     *
     * @param continuationPoint 上一页返回的 continuation point
     * @param release true 仅释放 continuation point，不再继续
     */
    public BrowsePage browseNext(byte[] continuationPoint, boolean release) {
        // A null or empty continuation point is sent as a NULL pointer with length 0; otherwise
        // the bytes are copied into native memory for the call.
        int cpLen = (continuationPoint == null) ? 0 : continuationPoint.length;
        Memory cpBuf = null;
        if (cpLen > 0) {
            cpBuf = new Memory(cpLen);
            cpBuf.write(0, continuationPoint, 0, cpLen);
        }
        PointerByReference outRef = new PointerByReference();
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_BrowseNext(handle, release ? 1 : 0,
                (cpBuf == null) ? Pointer.NULL : cpBuf, cpLen, outRef);
        if (rc != 0) {
            events.raiseServerEvent(Enums.OpcUaEventCategory.Browse, Enums.OpcUaEventSeverity.Warn,
                    null, "BrowseNext failed", Enums.StatusCode.fromCode(rc));
            throw new OpcUaException("BrowseNext failed", rc);
        }
        Pointer r = outRef.getValue();
        // A missing result returns an empty page with no continuation point, which makes hasMore()
        // false and ends a browseAll loop.
        if (r == null || r == Pointer.NULL) return new BrowsePage(Collections.emptyList(), null);
        try {
            // References and continuation bytes are copied into Java objects before the finally
            // block deletes the result they are read from.
            List<Reference> refs = extractReferencesFromBrowseResult(r);
            byte[] newCp = readContinuationPoint(r);
            return new BrowsePage(refs, newCp);
        } finally {
            Native.Lib.INSTANCE.CalnovexUa_BrowseResult_Delete(r);
        }
    }

    /**
     * 单页 browse：返回 references 以及 continuation point（有后续页时非 null，可调 browseNext 继续）。
     */
    public BrowsePage browseWithPaging(String nid, Enums.NodeClass classFilter) {
        // Same native call as browse(), but keeps the continuation point and raises no success
        // event.
        PointerByReference out = new PointerByReference();
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_BrowseNode(handle, nid, classFilter.value, out);
        if (rc != 0) {
            events.raiseServerEvent(Enums.OpcUaEventCategory.Browse, Enums.OpcUaEventSeverity.Warn,
                    nid, "BrowseWithPaging failed", Enums.StatusCode.fromCode(rc));
            throw new OpcUaException("BrowseWithPaging '" + nid + "' failed", rc);
        }
        Pointer r = out.getValue();
        try {
            List<Reference> refs = extractReferencesFromBrowseResult(r);
            byte[] cpBytes = readContinuationPoint(r);
            return new BrowsePage(refs, cpBytes);
        } finally {
            Native.Lib.INSTANCE.CalnovexUa_BrowseResult_Delete(r);
        }
    }

    /** 便捷版：默认 Unspecified NodeClass 浏览 nid */
    public BrowsePage browseWithPaging(String nid) {
        return browseWithPaging(nid, Enums.NodeClass.Unspecified);
    }

    /**
     * 自动分页拉取全部 references（browseWithPaging + 循环 browseNext）。
     *
     * @param nid 起始节点
     * @param classFilter NodeClass 过滤
     * @param maxPages 最多循环页数
     * @return 全部 references 列表
     */
    public List<Reference> browseAll(String nid, Enums.NodeClass classFilter, int maxPages) {
        // Example with maxPages 3 against a server holding 5 pages: pages 1 to 3 are fetched, the
        // loop stops, and the third continuation point is released. A maxPages of 0 or 1 returns
        // only the first page.
        List<Reference> all = new ArrayList<>();
        BrowsePage page = browseWithPaging(nid, classFilter);
        all.addAll(page.references);
        int pages = 1;
        while (page.hasMore() && pages < maxPages) {
            page = browseNext(page.continuationPoint, /*release=*/false);
            all.addAll(page.references);
            pages++;
        }
        // 若循环满 maxPages 后 server 还没结束，主动释放 cp
        if (page.hasMore()) {
            // Release errors are ignored because the references are already collected.
            try { browseNext(page.continuationPoint, /*release=*/true); } catch (Throwable ignore) {}
        }
        return all;
    }

    /** 便捷版：默认 Unspecified + max 32 页 */
    public List<Reference> browseAll(String nid) {
        return browseAll(nid, Enums.NodeClass.Unspecified, 32);
    }

    /** 从 BrowseResult 句柄提取 references 列表（与 browse() 同逻辑，复用） */
    private static List<Reference> extractReferencesFromBrowseResult(Pointer r) {
        // Same per-reference conversion as browse(), but a NULL reference pointer is also skipped;
        // the caller deletes the result.
        int n = Native.Lib.INSTANCE.CalnovexUa_BrowseResult_GetCount(r);
        List<Reference> list = new ArrayList<>(n);
        byte[] nidBuf = new byte[256];
        for (int i = 0; i < n; i++) {
            Pointer rd = Native.Lib.INSTANCE.CalnovexUa_BrowseResult_GetReference(r, i);
            if (rd == null || rd == Pointer.NULL) continue;
            String bn = Native.Lib.INSTANCE.CalnovexUa_Ref_GetBrowseName(rd);
            String dn = Native.Lib.INSTANCE.CalnovexUa_Ref_GetDisplayName(rd);
            int    nc = Native.Lib.INSTANCE.CalnovexUa_Ref_GetNodeClass(rd);
            String nid = "";
            int ok = Native.Lib.INSTANCE.CalnovexUa_Ref_GetNodeIdString(rd, nidBuf, nidBuf.length);
            if (ok != 0) {
                int z = 0; while (z < nidBuf.length && nidBuf[z] != 0) z++;
                nid = new String(nidBuf, 0, z, java.nio.charset.StandardCharsets.UTF_8);
            }
            list.add(new Reference(nid, bn, dn, Enums.NodeClass.from(nc)));
        }
        return list;
    }

    /** 从 BrowseResult 句柄提取 continuation point 字节（无则 null） */
    private static byte[] readContinuationPoint(Pointer r) {
        // Copies the bytes into a Java array because the BrowseResult they live in is deleted
        // right after; a NULL pointer or a length of 0 or below gives null.
        IntByReference outLen = new IntByReference();
        Pointer cp = Native.Lib.INSTANCE.CalnovexUa_BrowseResult_GetContinuationPoint(r, outLen);
        int len = outLen.getValue();
        if (cp == null || cp == Pointer.NULL || len <= 0) return null;
        return cp.getByteArray(0, len);
    }

    // ========== TranslateBrowsePaths（批量路径翻译） ==========

    /**
     * 批量翻译 browse path。
     *
     * @param paths (startNodeId, browsePath) 列表，null 键/值按空串处理
     * @return 每条路径的结果，与 paths 位置 1:1 对应
     */
    public List<TranslateResult> translateBrowsePaths(List<Map.Entry<String, String>> paths) {
        // Builds two parallel char* arrays and a status int array, and reads one NodeId string per
        // path from the returned char**. Each output position matches the input position, and
        // every returned string is freed after being copied.
        if (paths == null) throw new IllegalArgumentException("paths");
        int n = paths.size();
        if (n == 0) return new ArrayList<>(0);
        // 分配 starting node id 数组 + path 数组（char**）
        Memory[] startUtf8 = new Memory[n];
        Memory[] pathUtf8  = new Memory[n];
        Memory startArr = new Memory((long) com.sun.jna.Native.POINTER_SIZE * n);
        Memory pathArr  = new Memory((long) com.sun.jna.Native.POINTER_SIZE * n);
        // Zeroed so an entry the native side does not set reads as status 0.
        Memory statusArr = new Memory(4L * n);
        for (int i = 0; i < n; i++) {
            Map.Entry<String, String> p = paths.get(i);
            String s = (p == null || p.getKey() == null) ? "" : p.getKey();
            String pp = (p == null || p.getValue() == null) ? "" : p.getValue();
            byte[] sBytes = (s + "\0").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            byte[] ppBytes = (pp + "\0").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            startUtf8[i] = new Memory(sBytes.length);
            startUtf8[i].write(0, sBytes, 0, sBytes.length);
            pathUtf8[i] = new Memory(ppBytes.length);
            pathUtf8[i].write(0, ppBytes, 0, ppBytes.length);
            startArr.setPointer((long) com.sun.jna.Native.POINTER_SIZE * i, startUtf8[i]);
            pathArr.setPointer((long)  com.sun.jna.Native.POINTER_SIZE * i, pathUtf8[i]);
            statusArr.setInt(4L * i, 0);
        }
        // native 返回 char** 数组，元素与数组本身都需 CalnovexUa_Free 释放
        PointerByReference outRef = new PointerByReference();
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_TranslateBrowsePaths(
                handle, startArr, pathArr, n, outRef, statusArr);
        if (rc != 0) {
            events.raiseServerEvent(Enums.OpcUaEventCategory.Browse, Enums.OpcUaEventSeverity.Warn,
                    null, "TranslateBrowsePaths failed", Enums.StatusCode.fromCode(rc));
            throw new OpcUaException("TranslateBrowsePaths failed", rc);
        }
        // Positions follow the input, so a missing string still adds an entry with a null NodeId
        // and the status at that index.
        Pointer resArr = outRef.getValue();
        List<TranslateResult> list = new ArrayList<>(n);
        try {
            for (int i = 0; i < n; i++) {
                String nid = null;
                if (resArr != null && resArr != Pointer.NULL) {
                    Pointer p = resArr.getPointer((long) com.sun.jna.Native.POINTER_SIZE * i);
                    if (p != null && p != Pointer.NULL) {
                        nid = p.getString(0, "UTF-8");
                    }
                }
                int st = statusArr.getInt(4L * i);
                list.add(new TranslateResult(nid, Enums.StatusCode.fromCode(st)));
            }
        } finally {
            // 释放 native char* 数组元素 + 外层数组
            if (resArr != null && resArr != Pointer.NULL) {
                // Strings are freed before the outer array that holds their pointers, and this
                // also runs when copying the strings throws.
                for (int i = 0; i < n; i++) {
                    Pointer p = resArr.getPointer((long) com.sun.jna.Native.POINTER_SIZE * i);
                    if (p != null && p != Pointer.NULL) {
                        Native.Lib.INSTANCE.CalnovexUa_Free(p);
                    }
                }
                Native.Lib.INSTANCE.CalnovexUa_Free(resArr);
            }
        }
        return list;
    }

    /** 便捷版：starting node 固定的相对路径列表 */
    public List<TranslateResult> translateBrowsePathsAt(String startingNodeId, List<String> browsePaths) {
        // Pairs every path with the same start; a null start becomes an empty string in
        // translateBrowsePaths.
        if (browsePaths == null) throw new IllegalArgumentException("browsePaths");
        List<Map.Entry<String, String>> pairs = new ArrayList<>(browsePaths.size());
        for (String p : browsePaths) {
            pairs.add(new java.util.AbstractMap.SimpleImmutableEntry<>(startingNodeId, p));
        }
        return translateBrowsePaths(pairs);
    }

    // ========== RegisterNodes/UnregisterNodes ==========

    /**
     * 批量注册 NodeId。
     *
     * @param nodeIds 待注册的 NodeId 列表
     * @return 位置 1:1 对应的 registered NodeId 列表（无结果的位置为 null）
     */
    public List<String> registerNodes(List<String> nodeIds) {
        // Marshals the ids like browseMany; each returned string is copied and then freed with
        // CalnovexUa_Free together with the outer array. An empty slot gives null at the same
        // position; a nonzero native code throws.
        if (nodeIds == null) throw new IllegalArgumentException("nodeIds");
        int n = nodeIds.size();
        if (n == 0) return new ArrayList<>(0);
        // 把每条 nid 转 native char*，native 返回的 char** 用后释放
        Memory[] utf8 = new Memory[n];
        Memory arr = new Memory((long) com.sun.jna.Native.POINTER_SIZE * n);
        for (int i = 0; i < n; i++) {
            String s = nodeIds.get(i) == null ? "" : nodeIds.get(i);
            byte[] b = (s + "\0").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            utf8[i] = new Memory(b.length);
            utf8[i].write(0, b, 0, b.length);
            arr.setPointer((long) com.sun.jna.Native.POINTER_SIZE * i, utf8[i]);
        }
        PointerByReference outRef = new PointerByReference();
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_RegisterNodes(handle, arr, n, outRef);
        if (rc != 0) throw new OpcUaException("RegisterNodes failed", rc);
        Pointer resArr = outRef.getValue();
        List<String> list = new ArrayList<>(n);
        try {
            for (int i = 0; i < n; i++) {
                String nid = null;
                if (resArr != null && resArr != Pointer.NULL) {
                    Pointer p = resArr.getPointer((long) com.sun.jna.Native.POINTER_SIZE * i);
                    if (p != null && p != Pointer.NULL) nid = p.getString(0, "UTF-8");
                }
                list.add(nid);
            }
        } finally {
            if (resArr != null && resArr != Pointer.NULL) {
                for (int i = 0; i < n; i++) {
                    Pointer p = resArr.getPointer((long) com.sun.jna.Native.POINTER_SIZE * i);
                    if (p != null && p != Pointer.NULL) Native.Lib.INSTANCE.CalnovexUa_Free(p);
                }
                Native.Lib.INSTANCE.CalnovexUa_Free(resArr);
            }
        }
        return list;
    }

    /** UnregisterNodes —— 传入 registered NodeId 列表批量解注册。 */
    public Enums.StatusCode unregisterNodes(List<String> registeredNodeIds) {
        // Returns the native code as a StatusCode instead of throwing; an empty list returns Good
        // without calling the native side.
        if (registeredNodeIds == null) throw new IllegalArgumentException("registeredNodeIds");
        int n = registeredNodeIds.size();
        if (n == 0) return Enums.StatusCode.Good;
        Memory[] utf8 = new Memory[n];
        Memory arr = new Memory((long) com.sun.jna.Native.POINTER_SIZE * n);
        for (int i = 0; i < n; i++) {
            String s = registeredNodeIds.get(i) == null ? "" : registeredNodeIds.get(i);
            byte[] b = (s + "\0").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            utf8[i] = new Memory(b.length);
            utf8[i].write(0, b, 0, b.length);
            arr.setPointer((long) com.sun.jna.Native.POINTER_SIZE * i, utf8[i]);
        }
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_UnregisterNodes(handle, arr, n);
        return Enums.StatusCode.fromCode(rc);
    }

    // ========== HistoryRead/Update 扩展 ==========

    /** ReadModified 历史读：返回指定时间段内被修改过的历史值。失败抛 OpcUaException。 */
    public List<OpcUaDataValue> readHistoryModified(String nodeId, Instant start, Instant end, int maxValues,
                                                    boolean returnBounds) {
        // returnBounds is sent as 1 or 0; the native array is turned into owned DataValues by
        // buildDataValueList, which also frees the outer array.
        if (nodeId == null || nodeId.isEmpty()) throw new IllegalArgumentException("nodeId");
        long startFt = instantToFileTime(start);
        long endFt = instantToFileTime(end);
        PointerByReference outArr = new PointerByReference();
        IntByReference count = new IntByReference();
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_HistoryReadModified(
                handle, nodeId, startFt, endFt, maxValues, returnBounds ? 1 : 0, outArr, count);
        if (rc != 0) {
            events.raiseServerEvent(Enums.OpcUaEventCategory.HistoryRead, Enums.OpcUaEventSeverity.Warn, nodeId,
                    "HistoryReadModified failed", Enums.StatusCode.fromCode(rc));
            throw new OpcUaException("HistoryReadModified '" + nodeId + "' failed", rc);
        }
        events.raiseServerEvent(Enums.OpcUaEventCategory.HistoryRead, Enums.OpcUaEventSeverity.Info, nodeId,
                "HistoryReadModified ok, " + count.getValue() + " records", Enums.StatusCode.Good);
        return buildDataValueList(outArr.getValue(), count.getValue());
    }

    /** ReadAtTime 历史读：取指定时间点的值。times 为空时返回空列表。 */
    public List<OpcUaDataValue> readHistoryAtTime(String nodeId, List<Instant> times, boolean useSimpleBounds) {
        // An empty time list returns without a native call.
        if (nodeId == null || nodeId.isEmpty()) throw new IllegalArgumentException("nodeId");
        if (times == null) throw new IllegalArgumentException("times");
        int n = times.size();
        if (n == 0) return new ArrayList<>(0);
        // Eight bytes per FILETIME; a null Instant in the list is sent as 0.
        Memory timesPtr = new Memory(8L * n);
        for (int i = 0; i < n; i++) timesPtr.setLong(8L * i, instantToFileTime(times.get(i)));
        PointerByReference outArr = new PointerByReference();
        IntByReference count = new IntByReference();
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_HistoryReadAtTime(
                handle, nodeId, timesPtr, n, useSimpleBounds ? 1 : 0, outArr, count);
        if (rc != 0) {
            events.raiseServerEvent(Enums.OpcUaEventCategory.HistoryRead, Enums.OpcUaEventSeverity.Warn, nodeId,
                    "HistoryReadAtTime failed", Enums.StatusCode.fromCode(rc));
            throw new OpcUaException("HistoryReadAtTime '" + nodeId + "' failed", rc);
        }
        events.raiseServerEvent(Enums.OpcUaEventCategory.HistoryRead, Enums.OpcUaEventSeverity.Info, nodeId,
                "HistoryReadAtTime ok, " + count.getValue() + "/" + n + " points", Enums.StatusCode.Good);
        return buildDataValueList(outArr.getValue(), count.getValue());
    }

    /**
     * ReadProcessed 历史读：按 processingIntervalMs 分桶做聚合计算。
     *
     * @param aggregateNodeId 聚合函数对应的 NodeId
     */
    public List<OpcUaDataValue> readHistoryProcessed(String nodeId, Instant start, Instant end,
                                                      double processingIntervalMs, String aggregateNodeId) {
        if (nodeId == null || nodeId.isEmpty()) throw new IllegalArgumentException("nodeId");
        if (aggregateNodeId == null || aggregateNodeId.isEmpty()) throw new IllegalArgumentException("aggregateNodeId");
        // Rejects a zero or negative interval before any native call.
        if (processingIntervalMs <= 0) throw new IllegalArgumentException("processingIntervalMs");
        long startFt = instantToFileTime(start);
        long endFt = instantToFileTime(end);
        PointerByReference outResults = new PointerByReference();
        IntByReference outCount = new IntByReference();
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_HistoryReadProcessed(
                handle, nodeId, startFt, endFt, processingIntervalMs, aggregateNodeId, outResults, outCount);
        if (rc != 0) {
            events.raiseServerEvent(Enums.OpcUaEventCategory.HistoryRead, Enums.OpcUaEventSeverity.Warn, nodeId,
                    "HistoryReadProcessed[" + aggregateNodeId + "] failed", Enums.StatusCode.fromCode(rc));
            throw new OpcUaException("HistoryReadProcessed '" + nodeId + "' failed", rc);
        }
        events.raiseServerEvent(Enums.OpcUaEventCategory.HistoryRead, Enums.OpcUaEventSeverity.Info, nodeId,
                "HistoryReadProcessed[" + aggregateNodeId + "] ok, " + outCount.getValue() + " buckets", Enums.StatusCode.Good);
        return buildDataValueList(outResults.getValue(), outCount.getValue());
    }

    /**
     * ReadEvents 历史读：返回时间段内的历史事件（最多 maxEvents 条）。
     */
    public List<OpcUaEventSubscription.EventArrivedEventArgs> readHistoryEvents(String nodeId, Instant start,
                                                                                Instant end, int maxEvents) {
        // Copies each native event struct into an EventArrivedEventArgs, skipping NULL slots, and
        // then frees the array and its events with EventArray_Delete, passing the count.
        if (nodeId == null || nodeId.isEmpty()) throw new IllegalArgumentException("nodeId");
        long startFt = instantToFileTime(start);
        long endFt = instantToFileTime(end);
        PointerByReference outArr = new PointerByReference();
        IntByReference count = new IntByReference();
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_HistoryReadEvents(
                handle, nodeId, startFt, endFt, maxEvents, outArr, count);
        if (rc != 0) {
            events.raiseServerEvent(Enums.OpcUaEventCategory.HistoryRead, Enums.OpcUaEventSeverity.Warn, nodeId,
                    "HistoryReadEvents failed", Enums.StatusCode.fromCode(rc));
            throw new OpcUaException("HistoryReadEvents '" + nodeId + "' failed", rc);
        }
        events.raiseServerEvent(Enums.OpcUaEventCategory.HistoryRead, Enums.OpcUaEventSeverity.Info, nodeId,
                "HistoryReadEvents ok, " + count.getValue() + " events", Enums.StatusCode.Good);
        Pointer arr = outArr.getValue();
        int n = count.getValue();
        List<OpcUaEventSubscription.EventArrivedEventArgs> list = new ArrayList<>(n);
        try {
            if (arr != null && arr != Pointer.NULL && n > 0) {
                for (int i = 0; i < n; i++) {
                    Pointer evPtr = arr.getPointer((long) com.sun.jna.Native.POINTER_SIZE * i);
                    if (evPtr == null || evPtr == Pointer.NULL) continue;
                    Native.CalnovexUaEvent raw = new Native.CalnovexUaEvent(evPtr);
                    // Same unsigned 16-bit masking as the live event callback.
                    int sev = raw.severity & 0xFFFF;
                    String msg = (raw.message != null && raw.message != Pointer.NULL)
                            ? raw.message.getString(0, "UTF-8") : null;
                    String src = (raw.source_name != null && raw.source_name != Pointer.NULL)
                            ? raw.source_name.getString(0, "UTF-8") : null;
                    String et = (raw.event_type != null && raw.event_type != Pointer.NULL)
                            ? raw.event_type.getString(0, "UTF-8") : null;
                    list.add(new OpcUaEventSubscription.EventArrivedEventArgs(sev, msg, src, raw.time, et));
                }
            }
        } finally {
            if (arr != null && arr != Pointer.NULL) {
                Native.Lib.INSTANCE.CalnovexUa_EventArray_Delete(arr, n);
            }
        }
        return list;
    }

    /**
     * HistoryUpdate —— 写历史值 / 删除历史值.
     *
     * @param nodeId      目标节点
     * @param type        操作类型
     * @param values      要写入/更新的 DataValue 列表（不允许 null，元素也不允许 null）
     * @return 每个 operation 的 StatusCode 列表, 位置 1:1 对应 values
     */
    public List<Enums.StatusCode> updateHistory(String nodeId, HistoryUpdateType type, List<OpcUaDataValue> values) {
        // Checks every element before the native call, so one bad value throws before anything is
        // sent. The DataValues are only lent: their handles are copied into the pointer array and
        // the objects stay with the caller. Each result status lines up with values by index.
        if (nodeId == null || nodeId.isEmpty()) throw new IllegalArgumentException("nodeId");
        if (values == null) throw new IllegalArgumentException("values");
        int n = values.size();
        if (n == 0) return new ArrayList<>(0);

        // 把每个 OpcUaDataValue 的 native 指针放入连续数组传给 native
        Memory valArr = new Memory((long) com.sun.jna.Native.POINTER_SIZE * n);
        // Pre-zeroed so an entry the native side does not write reads as status 0.
        Memory resArr = new Memory(4L * n);
        for (int i = 0; i < n; i++) {
            OpcUaDataValue dv = values.get(i);
            if (dv == null || dv.handle() == null || dv.handle() == Pointer.NULL)
                throw new IllegalArgumentException("values[" + i + "] 为 null");
            valArr.setPointer((long) com.sun.jna.Native.POINTER_SIZE * i, dv.handle());
            resArr.setInt(4L * i, 0);
        }
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_HistoryUpdateData(
                handle, nodeId, type.code, valArr, n, resArr);
        if (rc != 0) {
            events.raiseServerEvent(Enums.OpcUaEventCategory.HistoryRead, Enums.OpcUaEventSeverity.Warn, nodeId,
                    "HistoryUpdate[" + type + "] failed", Enums.StatusCode.fromCode(rc));
            throw new OpcUaException("HistoryUpdate '" + nodeId + "' failed", rc);
        }
        events.raiseServerEvent(Enums.OpcUaEventCategory.HistoryRead, Enums.OpcUaEventSeverity.Info, nodeId,
                "HistoryUpdate[" + type + "] ok, " + n + " ops", Enums.StatusCode.Good);
        List<Enums.StatusCode> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(Enums.StatusCode.fromCode(resArr.getInt(4L * i)));
        return list;
    }

    /**
     * 删除时间范围内的历史数据.
     *
     * @param nodeId            目标节点
     * @param start             时间范围起始
     * @param end               时间范围结束
     * @param deleteModifiedToo true 同时删除修改过的版本
     * @return native 返回的 StatusCode
     */
    public Enums.StatusCode deleteHistoryRange(String nodeId, Instant start, Instant end,
                                                boolean deleteModifiedToo) {
        // Does not throw for a server failure: the status is returned and logged, Info for Good
        // and Warn otherwise.
        if (nodeId == null || nodeId.isEmpty()) throw new IllegalArgumentException("nodeId");
        long startFt = instantToFileTime(start);
        long endFt = instantToFileTime(end);
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_HistoryDeleteRange(
                handle, nodeId, startFt, endFt, deleteModifiedToo ? 1 : 0);
        Enums.StatusCode result = Enums.StatusCode.fromCode(rc);
        Enums.OpcUaEventSeverity sev = (result == Enums.StatusCode.Good)
                ? Enums.OpcUaEventSeverity.Info : Enums.OpcUaEventSeverity.Warn;
        events.raiseServerEvent(Enums.OpcUaEventCategory.HistoryRead, sev, nodeId,
                "HistoryDeleteRange (modified=" + deleteModifiedToo + ")", result);
        return result;
    }

    /** 把 native DataValue 指针数组转 List<OpcUaDataValue>，并释放外层数组 */
    private static List<OpcUaDataValue> buildDataValueList(Pointer arrPtr, int count) {
        // Wraps each non-NULL pointer as an owned DataValue. A throwable midway stops the loop and
        // returns what was wrapped so far, and the outer array is freed on both paths.
        List<OpcUaDataValue> list = new ArrayList<>(count);
        try {
            if (arrPtr != null && arrPtr != Pointer.NULL && count != 0) {
                for (int i = 0; i < count; i++) {
                    Pointer dvPtr = arrPtr.getPointer((long) com.sun.jna.Native.POINTER_SIZE * i);
                    if (dvPtr != null && dvPtr != Pointer.NULL) {
                        list.add(new OpcUaDataValue(dvPtr, true));
                    }
                }
            }
        } catch (Throwable ignore) {
            // 转换中途出错时返回已得到的部分结果
        }
        if (arrPtr != null && arrPtr != Pointer.NULL) {
            Native.Lib.INSTANCE.CalnovexUa_Free(arrPtr);
        }
        return list;
    }

    // ========== 内部 ==========

    private static void ensureStackInitialized() {
        // The zero check, Initialize and increment run under one lock, so two sessions built at
        // once cannot both see 0 and initialize twice.
        synchronized (s_initLock) {
            if (s_refCount.get() == 0) Native.Lib.INSTANCE.CalnovexUa_Initialize();
            s_refCount.incrementAndGet();
        }
    }

    /**
     * The keep-alive timer is stopped before the handle is closed, so a pending tick cannot read
     * through a closed handle. Setting handle to 0 keeps a second close from calling Session_Close
     * again, and closed keeps it from giving up the session's stack reference a second time.
     */
    @Override public void close() {
        // Runs even when the session is already closed, so a timer restarted after the first close
        // is still stopped.
        stopKeepAlive();
        if (closed) return;
        closed = true;
        if (handle != 0) {
            Native.Lib.INSTANCE.CalnovexUa_Session_Close(handle);
            handle = 0;
        }
        // Uses the same lock as ensureStackInitialized, so a session being built on another thread
        // waits until Shutdown has finished and then finds 0 and initializes again.
        synchronized (s_initLock) {
            int v = s_refCount.decrementAndGet();
            if (v == 0) {
                try { Native.Lib.INSTANCE.CalnovexUa_Shutdown(); }
                catch (Throwable ignore) { /* 关闭协议栈失败不影响释放 */ }
            }
        }
    }

    /**
     * Converts Unix milliseconds to FILETIME 100 ns ticks since 1601, e.g. the Unix epoch becomes
     * 116444736000000000 and 1 ms later adds 10000. A null Instant maps to 0.
     */
    private static long instantToFileTime(Instant t) {
        if (t == null) return 0;
        long ms = t.toEpochMilli();
        return ms * 10_000L + 116_444_736_000_000_000L;
    }

    /** 反向转换：FILETIME (Windows 100ns ticks since 1601) → Instant，0 返回 null */
    private static Instant fileTimeToInstant(long ft) {
        // Inverse of instantToFileTime with 0 mapped to null; the integer division drops
        // sub-millisecond ticks, e.g. 116444736000019999 gives 1 ms.
        if (ft == 0) return null;
        return Instant.ofEpochMilli((ft - 116_444_736_000_000_000L) / 10_000L);
    }

    // ========================================================================
    // SessionFaulted 自动重连（retryOnSessionFault 包装）
    // ========================================================================

    /** 判断异常 statusCode 是否为会话级 fault（需重连） */
    private static boolean isSessionFault(Enums.StatusCode sc) {
        // Only these four codes count as a lost session; any other status is passed on by
        // retryOnSessionFault without reconnecting.
        switch (sc) {
            case BadSessionClosed:
            case BadSessionIdInvalid:
            case BadServerNotConnected:
            case BadConnectionClosed:
                return true;
            default:
                return false;
        }
    }

    /**
     * 包装会话操作：action 失败时若为会话 fault → 重连 → 重试一次。
     * @param action 业务操作，可能抛 OpcUaException
     * @return action 成功时的结果
     * @throws OpcUaException 重试后仍失败/非 fault 直接透出
     */
    <T> T retryOnSessionFault(java.util.function.Supplier<T> action) {
        // One retry means at most two calls of the action.
        return retryOnSessionFault(action, 1);
    }

    /**
     * 带 maxRetry 的版本。
     */
    <T> T retryOnSessionFault(java.util.function.Supplier<T> action, int maxRetry) {
        // With maxRetry 1: attempt 0 fails with BadSessionClosed, a SessionLost event says "try
        // 1/2", a reconnect is tried, and attempt 1 runs; if that also fails it is rethrown
        // because attempt has reached maxRetry. Exceptions that are not OpcUaException propagate
        // at once.
        for (int attempt = 0; attempt <= maxRetry; attempt++) {
            try {
                return action.get();
            } catch (OpcUaException ex) {
                if (!isSessionFault(ex.statusCode) || attempt >= maxRetry) throw ex;
                events.raiseServerEvent(Enums.OpcUaEventCategory.SessionLost,
                        Enums.OpcUaEventSeverity.Warn,
                        endpointUrl == null ? "" : endpointUrl,
                        "session fault, attempt reconnect (try " + (attempt + 1) + "/" + (maxRetry + 1) + ")",
                        ex.statusCode);
                // A failed reconnect is ignored; the next attempt then fails with its own status.
                try { tryReconnect(); } catch (Throwable ignore) { }
            }
        }
        // Reached only when maxRetry is negative and the loop body never runs, so the action then
        // runs once without retry.
        return action.get();
    }

    /** 重连：先 disconnect，再 connect. */
    private void tryReconnect() {
        // Calls the native functions directly, so the keep-alive timer, the autoPublish flag and
        // lastState are left as they are; state events arrive only if the native callback reports
        // them.
        try { Native.Lib.INSTANCE.CalnovexUa_Session_Disconnect(handle); } catch (Throwable ignore) { }
        int rc = Native.Lib.INSTANCE.CalnovexUa_Session_Connect(handle);
        if (rc != 0) throw new OpcUaException("Reconnect failed", rc);
    }

    // ========================================================================
    // try*Safe 返 Result（不抛异常，调用方按需检查 status）
    // ========================================================================

    /** 安全 browse — 异常封装到 BrowseResult，不抛 */
    public BrowseResult browseSafe(String nid, Enums.NodeClass classFilter) {
        // Maps a stack exception to its own status and any other throwable to Bad, in both cases
        // with an empty list.
        try {
            return new BrowseResult(Enums.StatusCode.Good, browse(nid, classFilter));
        } catch (OpcUaException ex) {
            return new BrowseResult(ex.statusCode, Collections.emptyList());
        } catch (Throwable t) {
            return new BrowseResult(Enums.StatusCode.Bad, Collections.emptyList());
        }
    }

    public BrowseResult browseSafe(String nid) {
        return browseSafe(nid, Enums.NodeClass.Unspecified);
    }

    /** 安全 read — 异常封装 */
    public ReadResult readSafe(String nid, Enums.AttributeId attr) {
        try {
            // On success the caller still owns the DataValue and must close it; on failure the
            // value is null.
            return new ReadResult(Enums.StatusCode.Good, read(nid, attr));
        } catch (OpcUaException ex) {
            return new ReadResult(ex.statusCode, null);
        } catch (Throwable t) {
            return new ReadResult(Enums.StatusCode.Bad, null);
        }
    }

    public ReadResult readSafe(String nid) {
        return readSafe(nid, Enums.AttributeId.Value);
    }

    /** 安全 write — 返 StatusCode（异常转 statusCode），上层不必 try/catch */
    public Enums.StatusCode writeSafe(String nid, OpcUaVariant value,
                                      Enums.AttributeId attr) {
        try {
            // write() already reports server status as its return value, so the catch branches
            // cover thrown failures, such as a null value, which maps to Bad.
            return write(nid, value, attr);
        } catch (OpcUaException ex) {
            return ex.statusCode;
        } catch (Throwable t) {
            return Enums.StatusCode.Bad;
        }
    }

    public Enums.StatusCode writeSafe(String nid, OpcUaVariant value) {
        return writeSafe(nid, value, Enums.AttributeId.Value);
    }

    /** 安全 Method 调用 — 异常封装 */
    public CallResult callSafe(String objectNodeId, String methodNodeId, OpcUaVariant... inputs) {
        try {
            return new CallResult(Enums.StatusCode.Good,
                    call(objectNodeId, methodNodeId, inputs));
        } catch (OpcUaException ex) {
            return new CallResult(ex.statusCode, Collections.emptyList());
        } catch (Throwable t) {
            return new CallResult(Enums.StatusCode.Bad, Collections.emptyList());
        }
    }

    /** 安全历史读 — 异常封装 */
    public HistoryResult readHistorySafe(String nodeId, Instant start, Instant end, int maxValues) {
        try {
            // Same mapping as the other wrappers: Good with values, the exception's status, or
            // Bad, the last two with an empty list.
            return new HistoryResult(Enums.StatusCode.Good, readHistory(nodeId, start, end, maxValues));
        } catch (OpcUaException ex) {
            return new HistoryResult(ex.statusCode, Collections.emptyList());
        } catch (Throwable t) {
            return new HistoryResult(Enums.StatusCode.Bad, Collections.emptyList());
        }
    }

    // ========================================================================
    // 服务端信息 (ServerState / CurrentTime / ServerStatus)
    // ========================================================================

    /** 读 ServerState (i=2259)，失败或越界返回 Unknown */
    public ServerState readServerState() {
        // A non-Good value, a non-Int32 or out-of-range number, or any exception all give Unknown;
        // the DataValue is closed on every path.
        try (OpcUaDataValue dv = read(WellKnownNodes.SERVER_SERVER_STATUS_STATE)) {
            if (!dv.isGood()) return ServerState.Unknown;
            Integer raw = dv.variant().asInt32();
            // Only raw values 0 through 6 are handed to ServerState.from.
            if (raw == null || raw < 0 || raw > 6) return ServerState.Unknown;
            return ServerState.from(raw);
        } catch (Throwable t) { return ServerState.Unknown; }
    }

    /** 读 CurrentTime (FILETIME → Instant) */
    public Instant readCurrentTime() {
        // Returns null on a bad status, on any exception, and when the FILETIME is 0.
        try (OpcUaDataValue dv = read(WellKnownNodes.SERVER_SERVER_STATUS_CURRENT_TIME)) {
            if (!dv.isGood()) return null;
            long ft = dv.variant().asFileTime();
            return fileTimeToInstant(ft);
        } catch (Throwable t) { return null; }
    }

    /** 一次性读服务端全套 status；出错时保留已读到的字段，state 置 Unknown */
    public ServerStatus readServerStatus() {
        // Each helper swallows its own failures and returns null or 0, so one missing field does
        // not stop the others; the outer catch only resets state to Unknown for a throwable raised
        // outside them.
        Instant startTime   = null;
        Instant currentTime = null;
        Instant buildDate   = null;
        ServerState state             = ServerState.Unknown;
        long   secondsTillShutdown    = 0L;
        String shutdownReason         = null;
        String productName            = null;
        String productUri             = null;
        String manufacturer           = null;
        String softwareVersion        = null;
        String buildNumber            = null;
        try {
            startTime           = tryReadDateTime(WellKnownNodes.SERVER_SERVER_STATUS_START_TIME);
            currentTime         = tryReadDateTime(WellKnownNodes.SERVER_SERVER_STATUS_CURRENT_TIME);
            // Reuses readServerState, so an invalid state value gives Unknown without affecting
            // the other fields.
            state               = readServerState();
            secondsTillShutdown = tryReadUInt32  (WellKnownNodes.SERVER_SERVER_STATUS_SECONDS_TILL_SHUTDOWN);
            shutdownReason      = tryReadString  (WellKnownNodes.SERVER_SERVER_STATUS_SHUTDOWN_REASON);
            productName         = tryReadString  (WellKnownNodes.SERVER_SERVER_STATUS_BUILD_INFO_PRODUCT_NAME);
            productUri          = tryReadString  (WellKnownNodes.SERVER_SERVER_STATUS_BUILD_INFO_PRODUCT_URI);
            manufacturer        = tryReadString  (WellKnownNodes.SERVER_SERVER_STATUS_BUILD_INFO_MANUFACTURER_NAME);
            softwareVersion     = tryReadString  (WellKnownNodes.SERVER_SERVER_STATUS_BUILD_INFO_SOFTWARE_VERSION);
            buildNumber         = tryReadString  (WellKnownNodes.SERVER_SERVER_STATUS_BUILD_INFO_BUILD_NUMBER);
            buildDate           = tryReadDateTime(WellKnownNodes.SERVER_SERVER_STATUS_BUILD_INFO_BUILD_DATE);
        } catch (Throwable t) {
            state = ServerState.Unknown;
        }
        BuildInfo build = new BuildInfo(productUri, manufacturer, productName,
                                         softwareVersion, buildNumber, buildDate);
        return new ServerStatus(startTime, currentTime, state, build,
                                secondsTillShutdown, shutdownReason);
    }

    // 内部 helpers — 单读失败不阻塞整体 readServerStatus
    private Instant tryReadDateTime(String nodeId) {
        // A bad status or an exception gives null; a FILETIME of 0 also gives null through
        // fileTimeToInstant.
        try (OpcUaDataValue dv = read(nodeId)) {
            return dv.isGood() ? fileTimeToInstant(dv.variant().asFileTime()) : null;
        } catch (Throwable t) { return null; }
    }
    private long tryReadUInt32(String nodeId) {
        try (OpcUaDataValue dv = read(nodeId)) {
            if (!dv.isGood()) return 0L;
            Long u = dv.variant().asUInt32();
            // UInt32 values up to 4294967295 fit in the long; a null variant result becomes 0.
            return u == null ? 0L : u;
        } catch (Throwable t) { return 0L; }
    }
    private String tryReadString(String nodeId) {
        try (OpcUaDataValue dv = read(nodeId)) {
            return dv.isGood() ? dv.variant().asString() : null;
        } catch (Throwable t) { return null; }
    }

    // ========================================================================
    // Java Stream API readHistoryStream
    // ========================================================================

    /**
     * 以 Stream 返回历史 DataValue —— 内部单次 readHistorySafe（最多 maxPerChunk 条）。
     * 时间区间无效或读取失败时返回空 Stream。
     */
    public Stream<OpcUaDataValue> readHistoryStream(String nid, Instant start,
                                                     Instant end, int maxPerChunk) {
        // Makes one history read of at most maxPerChunk values. A null bound or an end not
        // strictly after start returns an empty stream without a native call, e.g. start equal to
        // end; a failed read also gives an empty stream.
        if (nid == null || nid.isEmpty()) throw new IllegalArgumentException("nodeId");
        if (end == null || start == null || !end.isAfter(start)) return Stream.empty();
        HistoryResult r = readHistorySafe(nid, start, end, maxPerChunk);
        if (!r.isGood()) return Stream.empty();
        return r.values().stream();
    }

    /** 默认 1000 条 */
    public Stream<OpcUaDataValue> readHistoryStream(String nid, Instant start,
                                                     Instant end) {
        // Uses a cap of 1000 values for the single read.
        return readHistoryStream(nid, start, end, 1000);
    }

    // ========================================================================
    // browseFiltered / readRange / writeRange (NumericRange)
    // ========================================================================

    /**
     * 带过滤参数的 browse。
     *
     * <p>当前只按 classFilter 浏览；direction / refTypeId / includeSubtypes / resultMask
     * 仅记录到事件中，不参与浏览。
     *
     * @param nid 浏览根节点 NodeId
     * @param classFilter 节点类过滤（null 视为 Unspecified）
     * @param direction 浏览方向（未下推）
     * @param refTypeId 引用类型过滤（未下推）
     * @param includeSubtypes 引用类型子类是否包含（未下推）
     * @param resultMask ResultMask（未下推）
     * @return 引用列表
     */
    public List<Reference> browseFiltered(String nid, Enums.NodeClass classFilter,
                                          BrowseDirection direction, String refTypeId,
                                          boolean includeSubtypes, int resultMask) {
        // 只记录其余参数，实际按 classFilter 浏览
        try {
            // The event is wrapped in a try so a failing handler cannot keep the browse from
            // running.
            events.raiseServerEvent(Enums.OpcUaEventCategory.Browse, Enums.OpcUaEventSeverity.Debug, nid,
                    "browseFiltered (direction=" + direction
                            + ", refType=" + refTypeId
                            + ", subtypes=" + includeSubtypes
                            + ", mask=0x" + Integer.toHexString(resultMask)
                            + ") — Stack 未导出 BrowseWithFilter, 退化为 NodeClass 客户端过滤",
                    Enums.StatusCode.Good);
        } catch (Throwable ignore) { }
        return browse(nid, classFilter != null ? classFilter : Enums.NodeClass.Unspecified);
    }

    /**
     * 局部读（NumericRange 子数组）。
     *
     * <p>range 为 null 或全量时等同 read；子数组读当前不支持，抛 UnsupportedOperationException。
     *
     * @param nid 节点 ID
     * @param range 局部访问范围
     * @return DataValue
     */
    public OpcUaDataValue readRange(String nid, NumericRange range) {
        return readRange(nid, range, Enums.AttributeId.Value);
    }

    /** readRange 全参版 */
    public OpcUaDataValue readRange(String nid, NumericRange range, Enums.AttributeId attr) {
        if (nid == null || nid.isEmpty()) throw new IllegalArgumentException("nid");
        // A null range is treated as the whole value, so the call becomes a plain read.
        if (range == null) range = NumericRange.all();
        if (range.isAll()) return read(nid, attr);
        // 子数组读不可用：记事件后抛出
        try {
            events.raiseServerEvent(Enums.OpcUaEventCategory.Read, Enums.OpcUaEventSeverity.Warn, nid,
                    "Stack 未导出 ReadAttributeWithRange, NumericRange 子数组读不可用",
                    Enums.StatusCode.BadNotSupported);
        } catch (Throwable ignore) {}
        // Any other range raises a BadNotSupported Warn event and then throws instead of reading.
        throw new UnsupportedOperationException(
                "Stack 未导出 ReadAttributeWithRange — 当前不支持 NumericRange 子数组读");
    }

    /**
     * 局部写（NumericRange 子数组）。
     *
     * <p>range 为 null 或全量时等同 write；子数组写当前不支持，抛 UnsupportedOperationException。
     *
     * @param nid 节点 ID
     * @param range 局部访问范围
     * @param value 写入值
     */
    public Enums.StatusCode writeRange(String nid, NumericRange range,
                                       OpcUaVariant value) {
        return writeRange(nid, range, value, Enums.AttributeId.Value);
    }

    /** writeRange 全参版 */
    public Enums.StatusCode writeRange(String nid, NumericRange range,
                                       OpcUaVariant value,
                                       Enums.AttributeId attr) {
        if (nid == null || nid.isEmpty()) throw new IllegalArgumentException("nid");
        if (value == null) throw new IllegalArgumentException("value");
        // A null range means the whole value and becomes a plain write; the value is checked
        // first, so a null value throws even for a full-range write.
        if (range == null) range = NumericRange.all();
        if (range.isAll()) return write(nid, value, attr);
        // 子数组写不可用：记事件后抛出
        try {
            events.raiseServerEvent(Enums.OpcUaEventCategory.Write, Enums.OpcUaEventSeverity.Warn, nid,
                    "Stack 未导出 WriteAttributeWithRange, NumericRange 子数组写不可用",
                    Enums.StatusCode.BadNotSupported);
        } catch (Throwable ignore) {}
        // A partial range raises a BadNotSupported Warn event and throws, and no native write is
        // attempted.
        throw new UnsupportedOperationException(
                "Stack 未导出 WriteAttributeWithRange — 当前不支持 NumericRange 子数组写");
    }

}
