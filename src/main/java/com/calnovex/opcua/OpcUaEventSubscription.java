package com.calnovex.opcua;

import com.sun.jna.Pointer;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * 事件订阅容器.
 *
 * <p>内部绑定一个 {@link OpcUaSubscription} 容器 + 一个 Event {@code MonitoredItem},
 * 供告警/事件监控使用。</p>
 *
 * <p>事件到达时通过 {@link #onEventArrived} 回调列表通知订阅者.</p>
 */
public final class OpcUaEventSubscription implements AutoCloseable {

    /**
     * 事件到达参数.
     *
     * <p>包含 severity/message/sourceName/timeFt/eventType 以及到达时间.</p>
     */
    public static final class EventArrivedEventArgs {
        public final int severity;
        public final String message;
        public final String sourceName;
        public final long timeFt;
        public final String eventType;
        public final Instant arrivedAtUtc;

        public EventArrivedEventArgs(int sev, String msg, String src, long t, String evType) {
            // This is the time the args are built on the Java side. It is independent of the
            // event's own timeFt.
            this.arrivedAtUtc = Instant.now();
            this.severity = sev;
            this.message = msg;
            this.sourceName = src;
            this.timeFt = t;
            this.eventType = evType;
        }
    }

    private final OpcUaSession session;
    // 所属订阅容器; close() 后置 null
    private OpcUaSubscription container;
    // true: 容器由本实例独占, close 时一并关闭; false: 共享容器, 只删除自己的事件 MI
    private boolean ownsContainer;

    // 事件 MonitoredItem 句柄
    private int monitoredItemHandle;

    // 缓存的订阅参数, recreateAsync 重建时使用
    private String eventTargetNodeId;
    /**
     * Kept for the spec only; recreateAsync rebuilds from the target node alone.
     */
    private Object eventFilterDef;

    // 防止 recreateAsync 并发重入
    private final Object recreateLock = new Object();

    /** 事件到达回调列表. */
    public final List<Consumer<EventArrivedEventArgs>> onEventArrived = new java.util.concurrent.CopyOnWriteArrayList<>();

    // keepAlive 保护 event 回调指针不被 GC
    private Native.Lib.OnEvent keepAlive;

    /** 内部构造 — 仅由 {@link OpcUaSession} 使用. */
    OpcUaEventSubscription(OpcUaSession session) {
        this.session = session;
    }

    /** 内部 setter — 绑定父 {@link OpcUaSubscription} 容器. */
    void attachContainerSubscription(OpcUaSubscription container, boolean owns) {
        this.container = container;
        this.ownsContainer = owns;
    }

    /** 内部 setter — 绑定事件 MI 句柄. */
    void setMonitoredItemHandle(int monitoredItemHandle) {
        this.monitoredItemHandle = monitoredItemHandle;
    }

    /** 内部 setter — 绑定 keepAlive 回调. */
    void setKeepAliveCallback(Native.Lib.OnEvent cb) {
        this.keepAlive = cb;
    }

    /** 内部 setter — 记录 event spec 供 recreate 使用. */
    void setEventSpec(String targetNodeId, Object filterDef) {
        this.eventTargetNodeId = targetNodeId;
        this.eventFilterDef = filterDef;
    }

    /**
     * 订阅指定事件源的事件.
     *
     * @param objectNodeId 事件源节点 (Server 节点用 {@code ns=0;i=2253})
     * @param filter       事件过滤器; 目前始终使用默认 5 字段, 带 selectClauses 时发出诊断事件提示已回退
     */
    public void subscribe(String objectNodeId, EventFilterDef.Filter filter) {
        if (objectNodeId == null || objectNodeId.isEmpty()) throw new IllegalArgumentException("objectNodeId");
        synchronized (recreateLock) {
            if (container == null) {
                throw new IllegalStateException("OpcUaEventSubscription 未挂接容器, 请先用 OpcUaSession.subscribeEvents 创建");
            }

            // 同一实例允许多次 Subscribe 目标节点 — 重绑定前先清理旧的 MonitoredItem,
            // 否则会把新事件项挂在同一 container 下, 导致多目标事件混流.
            if (monitoredItemHandle != 0) {
                // A failed delete is ignored so rebinding can go on. The handle is cleared either way.
                try {
                    Native.Lib.INSTANCE.CalnovexUa_MonitoredItem_Delete(container.handle(), monitoredItemHandle);
                } catch (Throwable t) { /* 忽略, 不阻断 */ }
                monitoredItemHandle = 0;
            }

            com.sun.jna.ptr.IntByReference outMi = new com.sun.jna.ptr.IntByReference();
            int rc = Native.Lib.INSTANCE.CalnovexUa_Subscription_AddEventItem(
                    container.handle(), objectNodeId, keepAlive, Pointer.NULL, outMi);
            // After a failure here the old item is already gone and the handle stays 0. The instance
            // is left with no event item and the old spec.
            if (rc != 0) {
                throw new OpcUaException("AddEventItem '" + objectNodeId + "' failed", rc);
            }
            monitoredItemHandle = outMi.getValue();
            // 缓存 target + filter 以便 recreateAsync 能找回原订阅 spec
            setEventSpec(objectNodeId, filter);

            // 用户传了 filter.selectClauses 但只支持默认字段 —— 用诊断事件提示用户.
            if (filter != null && filter.selectClauses() != null && filter.selectClauses().length > 0) {
                try {
                    session.events.raiseServerEvent(Enums.OpcUaEventCategory.Diagnostic, Enums.OpcUaEventSeverity.Info,
                            objectNodeId, "Stack 暂未导出自定义 EventFilter 接口, 已回退到默认 5 字段",
                            Enums.StatusCode.BadNotSupported);
                } catch (Throwable ignore) {}
            }
        }
    }

    /**
     * 异步自动重建事件订阅.
     *
     * @return OPC UA StatusCode; Good=重建成功
     */
    public CompletableFuture<Enums.StatusCode> recreateAsync() {
        // This runs on the common pool. recreateLock serializes recreates with subscribe and
        // close, so an item is never added to a container that close has already let go.
        return CompletableFuture.supplyAsync(() -> {
            synchronized (recreateLock) {
                // 最小前置: 容器已销毁或从未绑定
                if (container == null) return Enums.StatusCode.Bad;
                // 目标节点未缓存 → 无法重建
                if (eventTargetNodeId == null || eventTargetNodeId.isEmpty()) {
                    try { session.events.raiseServerEvent(Enums.OpcUaEventCategory.SubscriptionLost, Enums.OpcUaEventSeverity.Warn,
                            "sub=" + container.getSubscriptionId(), "Event MI 缺少缓存的 targetNodeId, 无法自动重建",
                            Enums.StatusCode.Bad); } catch (Throwable ignore) {}
                    return Enums.StatusCode.Bad;
                }
                // oldMi is kept only for the restored message. The handle is cleared before the
                // keepAlive check, so a Bad return from that check leaves no handle.
                int oldMi = monitoredItemHandle;
                // 旧 MI 句柄视为已失效, 只清本地引用, 不调 CalnovexUa_MonitoredItem_Delete.
                monitoredItemHandle = 0;
                // 使用 Subscribe 时缓存的 keepAlive 回调.
                // keepAlive=null 时无法重建, 直接返回 Bad
                if (keepAlive == null) return Enums.StatusCode.Bad;
                com.sun.jna.ptr.IntByReference newMi = new com.sun.jna.ptr.IntByReference();
                int rc;
                try {
                    rc = Native.Lib.INSTANCE.CalnovexUa_Subscription_AddEventItem(
                            container.handle(), eventTargetNodeId, keepAlive, Pointer.NULL, newMi);
                } catch (Throwable t) { return Enums.StatusCode.Bad; }
                // The new handle is stored only on success; on failure the handle remains 0.
                if (rc == 0) {
                    monitoredItemHandle = newMi.getValue();
                    try { session.events.raiseServerEvent(Enums.OpcUaEventCategory.SubscriptionRestored, Enums.OpcUaEventSeverity.Info,
                            "sub=" + container.getSubscriptionId(),
                            "Event MI 已重建: " + eventTargetNodeId + " (oldMi=" + oldMi + "→newMi=" + newMi.getValue() + ")",
                            Enums.StatusCode.Good); } catch (Throwable ignore) {}
                } else {
                    try { session.events.raiseServerEvent(Enums.OpcUaEventCategory.SubscriptionLost, Enums.OpcUaEventSeverity.Error,
                            "sub=" + container.getSubscriptionId(),
                            "AddEventItem 重建失败: " + Enums.StatusCode.fromCode(rc),
                            Enums.StatusCode.fromCode(rc)); } catch (Throwable ignore) {}
                }
                return Enums.StatusCode.fromCode(rc);
            }
        });
    }

    /** 派发事件到达: 先通知 onEventArrived 回调, 再转发到 session.events. */
    void raiseEventArrived(EventArrivedEventArgs args) {
        // Callbacks run in list order on the dispatching thread. The copy-on-write list lets a
        // callback add or remove entries while this loop walks a snapshot.
        for (Consumer<EventArrivedEventArgs> c : onEventArrived) {
            try { c.accept(args); } catch (Throwable ignore) { /* 业务回调异常不传播 */ }
        }
        // severity → Category/Level 映射 + ObjectName fallback.
        //   - sev>=800 归为 Alarm+Error
        //   - sev>=500 归为 Alarm+Warn
        //   - sev<500  归为 ServerEvent+Info
        try {
            Enums.OpcUaEventCategory cat;
            Enums.OpcUaEventSeverity sev;
            // With these thresholds, 800 gives Alarm/Error, 799 gives Alarm/Warn, and 499 gives
            // ServerEvent/Info.
            if (args.severity >= 800) { cat = Enums.OpcUaEventCategory.Alarm; sev = Enums.OpcUaEventSeverity.Error; }
            else if (args.severity >= 500) { cat = Enums.OpcUaEventCategory.Alarm; sev = Enums.OpcUaEventSeverity.Warn; }
            else { cat = Enums.OpcUaEventCategory.ServerEvent; sev = Enums.OpcUaEventSeverity.Info; }
            // An empty source name falls back to eventType, and then to "".
            String src = (args.sourceName != null && !args.sourceName.isEmpty()) ? args.sourceName
                       : (args.eventType == null ? "" : args.eventType);
            // With a null message and severity 300, the text becomes "sev=300".
            String msg = ("sev=" + args.severity + " " + (args.message == null ? "" : args.message)).trim();
            session.events.raiseServerEvent(cat, sev, src, msg, Enums.StatusCode.Good);
        } catch (Throwable ignore) { /* 不影响业务回调 */ }
    }

    @Override public void close() {
        synchronized (recreateLock) {
            // An owned container is closed as a whole. A shared one only loses this instance's item.
            if (ownsContainer) {
                try {
                    if (container != null) container.close();
                } catch (Throwable ignore) {
                    /* native 层异常不阻塞 Java 清理 */
                }
            } else {
                // 共享容器只清自己的事件 MI
                try {
                    if (container != null && monitoredItemHandle != 0)
                        Native.Lib.INSTANCE.CalnovexUa_MonitoredItem_Delete(container.handle(), monitoredItemHandle);
                } catch (Throwable ignore) {}
            }
            // Afterwards subscribe throws IllegalStateException, recreateAsync returns Bad, and a
            // second close does nothing more.
            container = null;
            keepAlive = null;
        }
    }
}
