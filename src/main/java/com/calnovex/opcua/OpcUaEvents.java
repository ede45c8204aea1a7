/*
 * Holds thread-safe listener lists for session lifecycle, keep-alive, communication-error,
 * subscription-loss, data-change and server events, and fans each raised event out to them. Each
 * lifecycle raise method builds a typed args object and fires the matching typed list first. It
 * then wraps the same args as the original of an OpcUaEventEntry and fires onAny, so onAny
 * handlers see lifecycle events after the typed handlers do. Server events and public push calls
 * go through dispatch, which fires onAny first and then at most one category-specific list. Every
 * list is a CopyOnWriteArrayList, so handlers can be added or removed from any thread, even while
 * a fire is iterating.
 */
package com.calnovex.opcua;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * 事件中心. 区分 4 类:
 * <ol>
 *   <li>本地生命周期事件: StateChanged/Connected/Disconnected/Reconnecting/Reconnected/KeepAlive/
 *       CommunicationError/SubscriptionLost.</li>
 *   <li>服务端事件: 表现为 {@code OpcUaEventEntry}.</li>
 *   <li>数据事件: DataChange.</li>
 *   <li>统一入口: {@link #onAny} 接收所有事件条目.</li>
 * </ol>
 *
 * <p>触发时捕获一切 handler 异常.
 */
public final class OpcUaEvents {

    // ===== 事件数据 POJO =====

    public static final class SessionStateChangedEventArgs {
        public final Enums.SessionState oldState;
        public final Enums.SessionState newState;
        public final Enums.StatusCode reason;
        public final Instant timestampUtc;

        /**
         * Only timestampUtc is computed here; it is the local clock when the raise method runs,
         * and the states and reason are stored as given, nulls included.
         */
        public SessionStateChangedEventArgs(Enums.SessionState o, Enums.SessionState n, Enums.StatusCode r) {
            this.oldState = o;
            this.newState = n;
            this.reason = r;
            this.timestampUtc = Instant.now();
        }
    }

    /**
     * Shared by the connected, disconnected, reconnecting and reconnected events; reconnecting and
     * reconnected always carry Good, and reconnected always has a null message.
     */
    public static final class ConnectionEventArgs {
        public final String endpointUrl;
        public final Enums.StatusCode statusCode;
        public final String message;
        public final Instant timestampUtc;

        public ConnectionEventArgs(String url, Enums.StatusCode st, String msg) {
            this.endpointUrl = url;
            this.statusCode = st;
            this.message = msg;
            this.timestampUtc = Instant.now();
        }
    }

    public static final class KeepAliveEventArgs {
        public final Instant serverTimeUtc;
        public final Enums.StatusCode serverStatus;
        public final Instant timestampUtc;

        /**
         * serverTimeUtc keeps whatever the caller passed, possibly null, while timestampUtc is
         * always the local clock at construction.
         */
        public KeepAliveEventArgs(Instant svrTime, Enums.StatusCode st) {
            this.serverTimeUtc = svrTime;
            this.serverStatus = st;
            this.timestampUtc = Instant.now();
        }
    }

    public static final class CommunicationErrorEventArgs {
        public final Enums.StatusCode statusCode;
        public final String category;
        public final String message;
        public final Instant timestampUtc;

        public CommunicationErrorEventArgs(Enums.StatusCode st, String cat, String msg) {
            this.statusCode = st;
            this.category = cat;
            this.message = msg;
            this.timestampUtc = Instant.now();
        }
    }

    public static final class SubscriptionLostEventArgs {
        public final int subscriptionId;
        public final Enums.StatusCode reason;
        /**
         * Besides being exposed to typed handlers, this flag only selects which of two fixed
         * message texts the onAny entry gets.
         */
        public final boolean willReconnect;
        public final Instant timestampUtc;

        public SubscriptionLostEventArgs(int id, Enums.StatusCode r, boolean willReconnect) {
            this.subscriptionId = id;
            this.reason = r;
            this.willReconnect = willReconnect;
            this.timestampUtc = Instant.now();
        }
    }

    /** 服务端事件 / 数据变更 / 一般事件统一封装. */
    public static final class OpcUaEventEntry {
        public final Enums.OpcUaEventCategory category;
        public final Enums.OpcUaEventSeverity severity;
        public final String source;
        public final String message;
        public final Enums.StatusCode statusCode;
        public final Instant timestampUtc;
        /** 原始事件引用 (可选) */
        public final Object original;
        /** OPC 节点 id */
        public final String nodeId;
        public final long subscriptionId;
        public final long monitoredItemId;

        /**
         * Delegates with nodeId null and both ids 0, which is how lifecycle and data-change
         * entries are built.
         */
        public OpcUaEventEntry(Enums.OpcUaEventCategory cat,
                               Enums.OpcUaEventSeverity sev,
                               String source,
                               String message,
                               Enums.StatusCode st,
                               Object original) {
            this(cat, sev, source, message, st, original, null, 0, 0);
        }

        /**
         * Category and severity are stored unchecked, but dispatch switches on category, so
         * entries sent through dispatch need a non-null category.
         */
        public OpcUaEventEntry(Enums.OpcUaEventCategory cat,
                               Enums.OpcUaEventSeverity sev,
                               String source,
                               String message,
                               Enums.StatusCode st,
                               Object original,
                               String nodeId,
                               long subId,
                               long miId) {
            this.category = cat;
            this.severity = sev;
            // Null source and message become empty strings and a null status becomes Good, so
            // onAny handlers need no null checks on those three; nodeId is left as given and may
            // be null.
            this.source = source == null ? "" : source;
            this.message = message == null ? "" : message;
            this.statusCode = st == null ? Enums.StatusCode.Good : st;
            this.timestampUtc = Instant.now();
            this.original = original;
            this.nodeId = nodeId;
            this.subscriptionId = subId;
            this.monitoredItemId = miId;
        }
    }

    // ===== 委托定义 =====

    public final List<Consumer<SessionStateChangedEventArgs>> onStateChanged = new CopyOnWriteArrayList<>();
    public final List<Consumer<ConnectionEventArgs>> onConnected = new CopyOnWriteArrayList<>();
    public final List<Consumer<ConnectionEventArgs>> onDisconnected = new CopyOnWriteArrayList<>();
    public final List<Consumer<ConnectionEventArgs>> onReconnecting = new CopyOnWriteArrayList<>();
    public final List<Consumer<ConnectionEventArgs>> onReconnected = new CopyOnWriteArrayList<>();
    public final List<Consumer<KeepAliveEventArgs>> onKeepAlive = new CopyOnWriteArrayList<>();
    public final List<Consumer<CommunicationErrorEventArgs>> onCommunicationError = new CopyOnWriteArrayList<>();
    public final List<Consumer<SubscriptionLostEventArgs>> onSubscriptionLost = new CopyOnWriteArrayList<>();
    /**
     * The only list that receives every kind of event, including data changes, which have no typed
     * list.
     */
    public final List<Consumer<OpcUaEventEntry>> onAny = new CopyOnWriteArrayList<>();

    // 细分事件 (按 category)
    public final List<Consumer<OpcUaEventEntry>> onNodeRemoved = new CopyOnWriteArrayList<>();
    public final List<Consumer<OpcUaEventEntry>> onNodeAccessDenied = new CopyOnWriteArrayList<>();
    public final List<Consumer<OpcUaEventEntry>> onNodeTypeChanged = new CopyOnWriteArrayList<>();
    public final List<Consumer<OpcUaEventEntry>> onSessionLost = new CopyOnWriteArrayList<>();
    public final List<Consumer<OpcUaEventEntry>> onServerStateChanged = new CopyOnWriteArrayList<>();
    public final List<Consumer<OpcUaEventEntry>> onSubscriptionRestored = new CopyOnWriteArrayList<>();

    /**
     * Iterates a snapshot of the list in insertion order; any Throwable from one handler, Errors
     * included, is discarded and the later handlers still run, so a fire never throws to the
     * raising code.
     */
    private static <T> void safeFire(List<Consumer<T>> list, T arg) {
        for (Consumer<T> c : list) {
            try { c.accept(arg); } catch (Throwable ignored) {}
        }
    }

    // ===== 触发点 =====

    void raiseStateChanged(Enums.SessionState oldState, Enums.SessionState newState, Enums.StatusCode reason) {
        SessionStateChangedEventArgs args = new SessionStateChangedEventArgs(oldState, newState, reason);
        // Typed handlers run before the onAny entry is even built, so an onAny handler can rely on
        // typed handlers having already run for the same event.
        safeFire(onStateChanged, args);
        // Message is built from the enums' toString, e.g. old Connected and new Disconnected give
        // "Connected -> Disconnected"; a null state prints "null".
        safeFire(onAny, new OpcUaEventEntry(Enums.OpcUaEventCategory.StateChanged,
                Enums.OpcUaEventSeverity.Info, "", oldState + " -> " + newState, reason, args));
    }

    void raiseConnected(String endpoint, Enums.StatusCode st, String msg) {
        ConnectionEventArgs args = new ConnectionEventArgs(endpoint, st, msg);
        safeFire(onConnected, args);
        // The endpoint becomes the entry source, so a null endpoint shows as an empty source in
        // onAny while the args still hold null.
        safeFire(onAny, new OpcUaEventEntry(Enums.OpcUaEventCategory.Connected,
                Enums.OpcUaEventSeverity.Info, endpoint, msg == null ? "" : msg, st, args));
    }

    void raiseDisconnected(String endpoint, Enums.StatusCode st, String msg) {
        ConnectionEventArgs args = new ConnectionEventArgs(endpoint, st, msg);
        safeFire(onDisconnected, args);
        // Good gives Info; any other code gives Warn, including null, in which case the entry
        // constructor still records Good, e.g. a null status yields severity Warn with statusCode
        // Good.
        Enums.OpcUaEventSeverity sev = st == Enums.StatusCode.Good ? Enums.OpcUaEventSeverity.Info : Enums.OpcUaEventSeverity.Warn;
        safeFire(onAny, new OpcUaEventEntry(Enums.OpcUaEventCategory.Disconnected,
                sev, endpoint, msg == null ? "" : msg, st, args));
    }

    void raiseReconnecting(String endpoint, String msg) {
        // Reconnecting always reports status Good but is logged at Warn severity, unlike
        // raiseReconnected, which uses Info.
        ConnectionEventArgs args = new ConnectionEventArgs(endpoint, Enums.StatusCode.Good, msg);
        safeFire(onReconnecting, args);
        safeFire(onAny, new OpcUaEventEntry(Enums.OpcUaEventCategory.Reconnecting,
                Enums.OpcUaEventSeverity.Warn, endpoint, msg == null ? "" : msg, Enums.StatusCode.Good, args));
    }

    void raiseReconnected(String endpoint) {
        ConnectionEventArgs args = new ConnectionEventArgs(endpoint, Enums.StatusCode.Good, null);
        safeFire(onReconnected, args);
        safeFire(onAny, new OpcUaEventEntry(Enums.OpcUaEventCategory.Reconnected,
                Enums.OpcUaEventSeverity.Info, endpoint, "", Enums.StatusCode.Good, args));
    }

    void raiseKeepAlive(Instant svrTime, Enums.StatusCode svrStatus) {
        KeepAliveEventArgs args = new KeepAliveEventArgs(svrTime, svrStatus);
        safeFire(onKeepAlive, args);
        // The message is a fixed prefix followed by svrTime's toString, so a null server time
        // prints "null"; Trace severity marks this as the most frequent, lowest-level event.
        safeFire(onAny, new OpcUaEventEntry(Enums.OpcUaEventCategory.KeepAlive,
                Enums.OpcUaEventSeverity.Trace, "", "服务器时间=" + svrTime, svrStatus, args));
    }

    void raiseCommunicationError(Enums.StatusCode st, String category, String msg) {
        CommunicationErrorEventArgs args = new CommunicationErrorEventArgs(st, category, msg);
        safeFire(onCommunicationError, args);
        // The caller's category string becomes the entry source, while the entry category is
        // always CommunicationError and the severity always Error.
        safeFire(onAny, new OpcUaEventEntry(Enums.OpcUaEventCategory.CommunicationError,
                Enums.OpcUaEventSeverity.Error, category, msg, st, args));
    }

    void raiseSubscriptionLost(int subId, Enums.StatusCode reason, boolean willReconnect) {
        SubscriptionLostEventArgs args = new SubscriptionLostEventArgs(subId, reason, willReconnect);
        safeFire(onSubscriptionLost, args);
        // Source is the id with a prefix, e.g. subscription 7 gives "sub=7"; severity is Error
        // whether or not a rebuild follows.
        safeFire(onAny, new OpcUaEventEntry(Enums.OpcUaEventCategory.SubscriptionLost,
                Enums.OpcUaEventSeverity.Error, "sub=" + subId,
                willReconnect ? "服务端抛弃, 即将重建" : "服务端抛弃", reason, args));
    }

    /**
     * Goes straight to onAny without dispatch and with no original, so no category list is ever
     * fired for data changes.
     */
    void raiseDataChange(String nodeId, String valueStr, Enums.StatusCode st) {
        safeFire(onAny, new OpcUaEventEntry(Enums.OpcUaEventCategory.DataChange,
                Enums.OpcUaEventSeverity.Trace, nodeId, valueStr, st, null));
    }

    void raiseServerEvent(Enums.OpcUaEventCategory cat, Enums.OpcUaEventSeverity sev,
                          String source, String msg, Enums.StatusCode st) {
        OpcUaEventEntry entry = new OpcUaEventEntry(cat, sev, source, msg, st, null);
        // Routed through dispatch, so a category with a dedicated list reaches both onAny and that
        // list.
        dispatch(entry);
    }

    void raiseServerEvent(Enums.OpcUaEventCategory cat, Enums.OpcUaEventSeverity sev,
                          String source, String msg, Enums.StatusCode st,
                          String nodeId, long subId, long miId) {
        OpcUaEventEntry entry = new OpcUaEventEntry(cat, sev, source, msg, st, null, nodeId, subId, miId);
        dispatch(entry);
    }

    /**
     * Defaults: nodeId null, both ids 0 and status Good; unlike the package-private raise methods,
     * this is callable from outside the package.
     */
    public void push(Enums.OpcUaEventCategory cat, Enums.OpcUaEventSeverity sev,
                     String source, String detail) {
        push(cat, sev, source, detail, null, 0, 0, Enums.StatusCode.Good);
    }

    public void push(Enums.OpcUaEventCategory cat, Enums.OpcUaEventSeverity sev,
                     String source, String detail, String nodeId,
                     long subId, long miId, Enums.StatusCode sc) {
        OpcUaEventEntry entry = new OpcUaEventEntry(cat, sev, source, detail, sc, null, nodeId, subId, miId);
        dispatch(entry);
    }

    /**
     * onAny always fires before the category list; categories without a case, such as lifecycle
     * categories passed to push, reach only onAny. A null category makes the switch throw
     * NullPointerException after onAny has already run, and safeFire does not catch it.
     */
    private void dispatch(OpcUaEventEntry entry) {
        safeFire(onAny, entry);
        switch (entry.category) {
            case NodeRemoved: safeFire(onNodeRemoved, entry); break;
            case NodeAccessDenied: safeFire(onNodeAccessDenied, entry); break;
            case NodeTypeChanged: safeFire(onNodeTypeChanged, entry); break;
            case SessionLost: safeFire(onSessionLost, entry); break;
            case ServerStateChanged: safeFire(onServerStateChanged, entry); break;
            case SubscriptionRestored: safeFire(onSubscriptionRestored, entry); break;
            default: break;
        }
    }
}
