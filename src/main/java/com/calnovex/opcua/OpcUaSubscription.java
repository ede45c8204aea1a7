/*
 * Wraps one native OPC UA subscription handle and keeps Java-side state for it. itemsByHandle maps
 * each monitored-item handle to its node id for callbacks, miCache holds the parameters needed to
 * create each item again, and keepAlive holds every native callback object. Items are added one at
 * a time or in bulk, and each add registers a callback that turns the native data value into a
 * DataChangeEventArgs. That object goes to the item's consumer, to every onDataChanged listener
 * and to the session's event hub. On a session reconnect, recreateAsync tries a transfer and
 * otherwise deletes the subscription, creates a new one and re-adds every cached item; close
 * detaches that listener and deletes the native subscription.
 */
package com.calnovex.opcua;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * OPC UA 订阅:管理 MonitoredItem 的增删改、节点失效自动隔离,以及会话重连后的自动重建。
 */
public final class OpcUaSubscription implements AutoCloseable {

    /**
     * Supplies the native session handle, the event hub used for every raised event, and the
     * publish and transfer calls.
     */
    private final OpcUaSession session;
    /**
     * Read at call time by every native call on this subscription; the recreate fallback replaces
     * it and close sets it to 0.
     */
    private int handle;
    /**
     * Holds the requested interval at construction and the server-revised one after modify; the
     * recreate fallback creates the new subscription with this value.
     */
    private double publishingIntervalMs;

    /**
     * Immutable record of one notification; when the native data value pointer is null, value and
     * type are null, status is Bad and both timestamps are 0.
     */
    public static final class DataChangeEventArgs {
        public final int monitoredItemHandle;
        public final String nodeId;
        public final String valueString;
        public final String dataTypeName;
        public final Enums.StatusCode status;
        public final long sourceTimestampFt;
        public final long serverTimestampFt;
        /**
         * Taken when the object is built, on the thread running the callback, so it is local
         * arrival time and not a server value.
         */
        public final Instant arrivedAtUtc = Instant.now();

        public DataChangeEventArgs(int mi, String nodeId, String valStr, String dtName,
                                   Enums.StatusCode status, long srcTs, long svrTs) {
            this.monitoredItemHandle = mi;
            this.nodeId = nodeId;
            this.valueString = valStr;
            this.dataTypeName = dtName;
            this.status = status;
            this.sourceTimestampFt = srcTs;
            this.serverTimestampFt = svrTs;
        }
    }

    /** 数据变化回调 — 收到每个采样/推送。多订阅者安全使用 CopyOnWriteArrayList。 */
    public final List<Consumer<DataChangeEventArgs>> onDataChanged = new CopyOnWriteArrayList<>();

    /**
     * Handle-to-node-id map that callbacks read to name the node, and that size,
     * getMonitoredNodeIds and removeByNodeId work on.
     */
    private final Map<Integer, String> itemsByHandle = new ConcurrentHashMap<>();
    /**
     * JNA callback objects that only native code references can be garbage-collected, after which
     * a native invocation would fail, so each trampoline is held here; entries are added on every
     * add and addMany and never removed.
     */
    private final List<Native.Lib.OnDataChange> keepAlive = new CopyOnWriteArrayList<>();

    /**
     * MonitoredItem 元数据缓存(用于 recreateAsync 自动重建)。
     */
    private record MonitoredItemSpec(
            int clientHandle,
            String nodeId,
            Enums.AttributeId attribute,
            Enums.MonitoringMode mode,
            double samplingIntervalMs,
            int queueSize,
            boolean discardOldest,
            Object filterDef        // null = 无 filter
    ) {}

    /**
     * Keyed by current item handle; an entry means the item is re-added by a fallback rebuild, and
     * handleNodeRemoved uses removal of the entry to run only once per item.
     */
    private final Map<Integer, MonitoredItemSpec> miCache = new ConcurrentHashMap<>();

    /** 重建串行锁:同一订阅同时只允许一次 recreate。 */
    private final Object recreateLock = new Object();

    /** 会话重连事件订阅句柄,close 时释放。 */
    private Consumer<OpcUaEvents.ConnectionEventArgs> onSessionReconnected;

    /**
     * Throws OpcUaException if native creation fails, so no instance exists with an unusable
     * handle; the reconnect listener is only registered after the handle is valid.
     */
    OpcUaSubscription(OpcUaSession session, double publishingIntervalMs) {
        this.session = session;
        this.publishingIntervalMs = publishingIntervalMs;

        Native.SubscriptionConfig cfg = new Native.SubscriptionConfig();
        // Init fills the struct with library defaults, so only the publishing interval is
        // overridden afterwards.
        Native.Lib.INSTANCE.CalnovexUa_SubscriptionConfig_Init(cfg);
        cfg.publishing_interval_ms = publishingIntervalMs;
        // Copies the Java-side field values into the struct's native memory before it is passed
        // on.
        cfg.write();

        IntByReference h = new IntByReference();
        int rc = Native.Lib.INSTANCE.CalnovexUa_Subscription_Create(session.handle(), cfg, h);
        if (rc != 0) throw new OpcUaException("Subscription_Create failed", rc);
        this.handle = h.getValue();

        // 创建订阅日志事件(Info,单条)
        try {
            // Event failures are swallowed here and throughout, so diagnostics never abort
            // construction.
            session.events.raiseServerEvent(Enums.OpcUaEventCategory.SubscriptionCreated,
                Enums.OpcUaEventSeverity.Info,
                "sub=" + getSubscriptionId(),
                "PublishingInterval=" + publishingIntervalMs + "ms",
                Enums.StatusCode.Good);
        } catch (Throwable ignored) {}

        // 订阅会话重连事件以自动重建。
        this.onSessionReconnected = e -> {
            try {
                // The rebuild runs asynchronously; if its future fails, sc is null, which also
                // differs from Good and so still raises SubscriptionLost.
                recreateAsync().whenComplete((sc, ex) -> {
                    if (sc != Enums.StatusCode.Good) {
                        try {
                            session.events.raiseServerEvent(Enums.OpcUaEventCategory.SubscriptionLost,
                                Enums.OpcUaEventSeverity.Error,
                                "sub=" + getSubscriptionId(),
                                "重建失败: " + sc, sc);
                        } catch (Throwable ignored) {}
                    }
                });
            } catch (Throwable ignored) {}
        };
        try {
            session.events.onReconnected.add(this.onSessionReconnected);
        } catch (Throwable ignored) {}
    }

    public int handle() { return handle; }
    public double getPublishingIntervalMs() { return publishingIntervalMs; }
    /**
     * Keeps the low 28 bits of the handle, e.g. handle 0x10000005 gives id 5.
     */
    public int getSubscriptionId() { return handle & 0x0FFFFFFF; }
    public OpcUaSession getSession() { return session; }
    public int size() { return itemsByHandle.size(); }
    /**
     * Returns a copy, so callers cannot change the map; order follows ConcurrentHashMap iteration
     * and is not defined.
     */
    public List<String> getMonitoredNodeIds() { return new ArrayList<>(itemsByHandle.values()); }

    public int add(String nodeId, Consumer<DataChangeEventArgs> onChange) {
        // Shortcut for the Value attribute; the sampling interval -1 is passed to the native add
        // unchanged.
        return add(nodeId, onChange, Enums.AttributeId.Value, -1);
    }

    public int add(String nodeId, Consumer<DataChangeEventArgs> onChange,
                   Enums.AttributeId attr, double samplingMs) {

        // One-element array because the lambda must be created before AddNode returns the handle,
        // and captured locals must be effectively final.
        final int[] miBox = { 0 };
        Native.Lib.OnDataChange trampoline = (subH, mi, dvPtr, ctx) -> {
            try {
                String valStr = null;
                String dtName = null;
                Enums.StatusCode status = Enums.StatusCode.Bad;
                long srcTs = 0, svrTs = 0;

                // A null pointer leaves status Bad with no value, yet the notification is still
                // delivered to all consumers.
                if (dvPtr != null && dvPtr != Pointer.NULL) {
                    // owns=false marks the native data value as not owned by this wrapper while
                    // try-with-resources closes it.
                    try (OpcUaDataValue dv = new OpcUaDataValue(dvPtr, /*owns*/ false)) {
                        status = dv.getStatusEnum();
                        srcTs = dv.sourceTimestamp();
                        svrTs = dv.serverTimestamp();
                        // A variant decoding failure keeps the status and timestamps already read,
                        // leaving value and type null.
                        try {
                            OpcUaVariant v = dv.variant();
                            if (v != null) {
                                dtName = v.getDataType().name();
                                valStr = v.toString();
                            }
                        } catch (Throwable ignored) {}
                    }
                }

                // Uses the stored handle, but if a callback runs before AddNode returns, miBox
                // holds 0 and the handle passed by native code is used instead.
                String nid = itemsByHandle.get(miBox[0]);
                if (nid == null) nid = itemsByHandle.get(mi);
                var args = new DataChangeEventArgs(miBox[0] != 0 ? miBox[0] : mi, nid,
                                                   valStr, dtName, status, srcTs, svrTs);
                // Delivery order is item consumer, then each onDataChanged listener, then the
                // session hub; each call has its own catch so one failing consumer does not stop
                // the rest.
                if (onChange != null) { try { onChange.accept(args); } catch (Throwable ignored) {} }
                for (var c : onDataChanged) { try { c.accept(args); } catch (Throwable ignored) {} }
                try { session.events.raiseDataChange(nid, valStr, status); } catch (Throwable ignored) {}
                // 节点失效检测
                if (status == Enums.StatusCode.BadNodeIdUnknown) {
                    // A BadNodeIdUnknown status triggers isolation of the item; repeated such
                    // notifications are harmless because handleNodeRemoved acts only once per
                    // item.
                    handleNodeRemoved(miBox[0], nid);
                }
            } catch (Throwable ignored) {}
        };
        // Registered before the native add, so the reference already exists if native code calls
        // back during AddNode.
        keepAlive.add(trampoline);

        IntByReference miOut = new IntByReference();
        // On a nonzero return the exception leaves both maps untouched, while the trampoline stays
        // in keepAlive.
        int rc = Native.Lib.INSTANCE.CalnovexUa_Subscription_AddNode(
            handle, nodeId, attr.value, samplingMs, trampoline, Pointer.NULL, miOut);
        if (rc != 0)
            throw new OpcUaException("Add '" + nodeId + "' failed", rc);

        miBox[0] = miOut.getValue();
        // Maps are filled only after the native call succeeds; the cached spec uses Reporting,
        // queue size 1, discardOldest true and no filter, matching what this overload sets up.
        itemsByHandle.put(miBox[0], nodeId);
        // 缓存 spec 用于重建
        miCache.put(miBox[0], new MonitoredItemSpec(miBox[0], nodeId, attr,
            Enums.MonitoringMode.Reporting, samplingMs, 1, true, null));
        try {
            session.events.raiseServerEvent(Enums.OpcUaEventCategory.MonitoredItemAdded,
                Enums.OpcUaEventSeverity.Info, nodeId, "mi=" + miBox[0], Enums.StatusCode.Good);
        } catch (Throwable ignored) {}
        return miBox[0];
    }

    /**
     * 扩展版 Add:支持完整 MonitoringParameters 与 filter。
     * filter 目前仅缓存供重建使用,并发出一条 BadNotSupported 诊断事件。
     *
     * @param nodeId       目标节点
     * @param onChange     数据变更回调
     * @param attr         属性 ID
     * @param samplingMs   采样间隔 (ms)
     * @param mode         监控模式 (Disabled/Sampling/Reporting)
     * @param queueSize    客户端队列长度
     * @param discardOldest 队列满时是否丢最旧
     * @param filter       变更触发过滤器(null=无)
     * @return 新建的 MonitoredItem handle
     */
    public int add(String nodeId, Consumer<DataChangeEventArgs> onChange,
                   Enums.AttributeId attr, double samplingMs,
                   Enums.MonitoringMode mode, int queueSize, boolean discardOldest,
                   MonitoringFilter.Filter filter) {
        // The base add creates the item with the default queue settings first; the cached spec is
        // then replaced so a rebuild restores the full request.
        int mi = add(nodeId, onChange, attr, samplingMs);
        MonitoredItemSpec old = miCache.get(mi);
        // old can be null only if handleNodeRemoved already removed the item in between, and then
        // no spec is written, so the item is not revived.
        if (old != null) {
            miCache.put(mi, new MonitoredItemSpec(mi, nodeId, attr,
                mode == null ? Enums.MonitoringMode.Reporting : mode,
                samplingMs, queueSize, discardOldest, filter));
        }
        // 应用 mode(默认 Reporting,跳过)
        if (mode != null && mode != Enums.MonitoringMode.Reporting) {
            // Reporting is the mode the base add leaves, so only other modes need a call; a
            // failure is ignored, but the cached spec still holds the mode and a rebuild applies
            // it again.
            try { setMode(mi, mode); } catch (Throwable ignored) {}
        }
        // 非默认的 queue size / discardOldest 需显式设置
        if (queueSize != 1 || !discardOldest) {
            // For example queueSize 10 with discardOldest true triggers modifyItem(mi, samplingMs,
            // 10, true), while 1 with true skips the native call.
            try { modifyItem(mi, samplingMs, queueSize, discardOldest); } catch (Throwable ignored) {}
        }
        // The filter is never sent to native code; it lives only in the cached spec.
        if (filter != null) {
            try {
                session.events.raiseServerEvent(
                    Enums.OpcUaEventCategory.Diagnostic,
                    Enums.OpcUaEventSeverity.Warn,
                    nodeId,
                    "Stack 未导出 DataChangeFilter API, filter 仅缓存供重建用",
                    Enums.StatusCode.BadNotSupported);
            } catch (Throwable ignored) {}
        }
        return mi;
    }

    /**
     * 批量在已有订阅上新增 MonitoredItem(走 Native.CalnovexUa_Subscription_AddNodes)。
     *
     * <p>所有 MonitoredItems 共享同一 {@code onChange} 回调。
     *
     * @param nodeIds   待订阅节点列表
     * @param onChange  DataChange 回调(每 item 触发一次)
     * @param attribute 统一 AttributeId(若需混合 use 个别 AddNode)
     * @return 与输入等长的 [(monitoredItemHandle, statusCodeRaw)] 二元组;
     *         handle == 0 表示该节点创建失败，statusCodeRaw 含 OPC 状态码
     */
    public List<int[]> addMany(
        List<String> nodeIds,
        Consumer<DataChangeEventArgs> onChange,
        Enums.AttributeId attribute)
    {
        // A null list is rejected, and an empty list returns an empty result without any native
        // call.
        if (nodeIds == null) throw new IllegalArgumentException("nodeIds");
        int n = nodeIds.size();
        var result = new ArrayList<int[]>(n);
        if (n == 0) return result;

        // 组装 UTF-8 char* 数组 — 每槽一个指针,指向一块 native memory
        com.sun.jna.Memory strArr = new com.sun.jna.Memory((long) com.sun.jna.Native.POINTER_SIZE * n);
        // Holds each string block until the call returns, because JNA frees Memory when it is
        // collected and the pointers stored in strArr would otherwise point at freed memory;
        // strArr itself is POINTER_SIZE*n bytes, e.g. 24 bytes for 3 nodes with 8-byte pointers.
        com.sun.jna.Memory[] utf8s = new com.sun.jna.Memory[n];
        // Parallel int arrays of 4 bytes per node: attribute in, item handle and status out.
        com.sun.jna.Memory attrArr = new com.sun.jna.Memory(4L * n);
        com.sun.jna.Memory miArr = new com.sun.jna.Memory(4L * n);
        com.sun.jna.Memory stArr = new com.sun.jna.Memory(4L * n);

        for (int i = 0; i < n; i++) {
            // A null entry is sent as an empty string, leaving its status to the native side.
            String s = nodeIds.get(i) == null ? "" : nodeIds.get(i);
            // The terminating zero byte is appended explicitly because the native side reads C
            // strings.
            byte[] bytes = (s + "\0").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            utf8s[i] = new com.sun.jna.Memory(bytes.length);
            utf8s[i].write(0, bytes, 0, bytes.length);
            strArr.setPointer((long) com.sun.jna.Native.POINTER_SIZE * i, utf8s[i]);
            attrArr.setInt(4L * i, attribute.value);
            // Output slots start at 0, so a slot the native call does not fill reads as failed
            // handle 0.
            miArr.setInt(4L * i, 0);
            stArr.setInt(4L * i, 0);
        }

        // One shared trampoline serves all items of this batch and tells them apart only by the
        // handle argument.
        Native.Lib.OnDataChange trampoline = (subH, mi, dvPtr, ctx) -> {
            try {
                String valStr = null;
                String dtName = null;
                Enums.StatusCode status = Enums.StatusCode.Bad;
                long srcTs = 0, svrTs = 0;

                if (dvPtr != null && dvPtr != Pointer.NULL) {
                    try (OpcUaDataValue dv = new OpcUaDataValue(dvPtr, /*owns*/ false)) {
                        status = dv.getStatusEnum();
                        srcTs = dv.sourceTimestamp();
                        svrTs = dv.serverTimestamp();
                        try {
                            OpcUaVariant v = dv.variant();
                            if (v != null) {
                                dtName = v.getDataType().name();
                                valStr = v.toString();
                            }
                        } catch (Throwable ignored) {}
                    }
                }

                // Can be null if a notification arrives before the handles are stored after
                // AddNodes returns.
                String nid = itemsByHandle.get(mi);
                var args = new DataChangeEventArgs(mi, nid,
                                                   valStr, dtName, status, srcTs, svrTs);
                if (onChange != null) { try { onChange.accept(args); } catch (Throwable ignored) {} }
                for (var c : onDataChanged) { try { c.accept(args); } catch (Throwable ignored) {} }
                try { session.events.raiseDataChange(nid, valStr, status); } catch (Throwable ignored) {}
            } catch (Throwable ignored) {}
        };
        keepAlive.add(trampoline);

        // A single native call covers all n nodes; a nonzero return throws and nothing is recorded
        // in the maps.
        int rc = Native.Lib.INSTANCE.CalnovexUa_Subscription_AddNodes(
            handle, strArr, attrArr, n, trampoline, miArr, stArr);
        if (rc != 0) throw new OpcUaException("AddMany failed", rc);

        for (int i = 0; i < n; i++) {
            int mi = miArr.getInt(4L * i);
            int st = stArr.getInt(4L * i);
            // Failed slots (handle 0) are neither mapped nor cached but still appear in the result
            // with their status.
            if (mi != 0) {
                itemsByHandle.put(mi, nodeIds.get(i));
                // 缓存 spec 用于重建 (AddNodes 使用默认采样间隔)
                miCache.put(mi, new MonitoredItemSpec(mi, nodeIds.get(i), attribute,
                    Enums.MonitoringMode.Reporting, -1, 1, true, null));
            }
            // Result index i matches nodeIds index i, so callers pair outcomes with inputs by
            // position.
            result.add(new int[] { mi, st });
        }
        return result;
    }

    public void remove(int monitoredItemHandle) {
        // The native return code is ignored, so the maps and events are updated even if the native
        // delete failed.
        Native.Lib.INSTANCE.CalnovexUa_MonitoredItem_Delete(handle, monitoredItemHandle);
        String nid = itemsByHandle.remove(monitoredItemHandle);
        miCache.remove(monitoredItemHandle);   // 同步清理缓存,避免幽灵重建
        try {
            // An unknown handle still raises the event, with an empty node id.
            session.events.raiseServerEvent(Enums.OpcUaEventCategory.MonitoredItemRemoved,
                Enums.OpcUaEventSeverity.Info, nid == null ? "" : nid,
                "mi=" + monitoredItemHandle, Enums.StatusCode.Good);
        } catch (Throwable ignored) {}
    }

    /**
     * 节点失效自动隔离:从 miCache + itemsByHandle + 订阅移除,
     * 发出专用 NodeRemoved 事件。<p>
     * 移除时调一次 MonitoredItem_Delete。
     */
    private void handleNodeRemoved(int mi, String nodeId) {
        try {
            // Removing the cache entry first makes this idempotent: a second BadNodeIdUnknown
            // notification for the same item finds nothing and returns before any delete.
            if (miCache.remove(mi) == null) return;   // 已 removed 过(幂等)
            String nid = itemsByHandle.remove(mi);
            // Prefers the caller's node id, then the mapped one, then an empty string.
            if (nodeId == null || nodeId.isEmpty()) nodeId = nid == null ? "" : nid;
            try {
                // A failing native delete is ignored so the NodeRemoved event and notice still go
                // out.
                Native.Lib.INSTANCE.CalnovexUa_MonitoredItem_Delete(handle, mi);
            } catch (Throwable ignored) {}
            session.events.raiseServerEvent(Enums.OpcUaEventCategory.NodeRemoved,
                Enums.OpcUaEventSeverity.Warn, nodeId,
                "节点已被服务端删除, MI 已自动清理", Enums.StatusCode.BadNodeIdUnknown,
                nodeId, getSubscriptionId(), mi);
            // 向外(订阅自身的 data-change consumer)发一条 BadNodeIdUnknown 通知
            var args = new DataChangeEventArgs(mi, nodeId, null, null,
                Enums.StatusCode.BadNodeIdUnknown, 0, 0);
            // Only onDataChanged listeners receive this synthesized notice; the item's own
            // consumer does not.
            for (var c : onDataChanged) { try { c.accept(args); } catch (Throwable ignored) {} }
        } catch (Throwable ignored) {}
    }

    /**
     * 显式重建订阅。
     * 先 {@link OpcUaSession#transferSubscriptions} 尝试;失败则新建订阅,
     * 并按 miCache 中缓存的 spec 重新 add MonitoredItems。
     */
    public java.util.concurrent.CompletableFuture<Enums.StatusCode> recreateAsync() {
        // supplyAsync without an executor runs the body on the common ForkJoinPool; the caller
        // only gets the future.
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            // Serialises rebuilds of this subscription: concurrent calls run one after another,
            // each transferring or rebuilding again.
            synchronized (recreateLock) {
                // The fallback path deletes the previous native subscription before creating the
                // new one.
                int oldHandle = this.handle;
                // Taken before the fallback replaces the handle, so events can report old and new
                // ids.
                int oldSubId = getSubscriptionId();

                // 尝试 Transfer(避免重新创建)
                try {
                    var ids = new ArrayList<Integer>(1);
                    ids.add(oldSubId);
                    // A Good first status returns immediately and leaves handle, items and caches
                    // unchanged.
                    var r = session.transferSubscriptions(ids, true);
                    // An empty result, a non-Good status or an exception falls through to the
                    // fallback.
                    if (!r.isEmpty() && r.get(0) == Enums.StatusCode.Good) {
                        try {
                            session.events.raiseServerEvent(Enums.OpcUaEventCategory.SubscriptionRestored,
                                Enums.OpcUaEventSeverity.Info, "sub=" + oldSubId,
                                "Transfer 恢复, MI 数量=" + miCache.size(),
                                Enums.StatusCode.Good);
                        } catch (Throwable ignored) {}
                        return Enums.StatusCode.Good;
                    }
                } catch (Throwable ignored) {}

                // Fallback：新建订阅
                try {
                    // Skips handle 0, which close leaves behind.
                    if (oldHandle != 0) Native.Lib.INSTANCE.CalnovexUa_Subscription_Delete(oldHandle);
                    Native.SubscriptionConfig cfg = new Native.SubscriptionConfig();
                    Native.Lib.INSTANCE.CalnovexUa_SubscriptionConfig_Init(cfg);
                    cfg.publishing_interval_ms = this.publishingIntervalMs;
                    cfg.write();
                    IntByReference h = new IntByReference();
                    int rc = Native.Lib.INSTANCE.CalnovexUa_Subscription_Create(session.handle(), cfg, h);
                    // At this point the old subscription is already deleted while both maps still
                    // list the old items.
                    if (rc != 0) return Enums.StatusCode.fromCode(rc);
                    this.handle = h.getValue();
                } catch (Throwable t) {
                    return Enums.StatusCode.Bad;
                }

                // 把 miCache 里的 spec 重新 add 回新订阅。
                // onChange 回调不在 spec 里,使用 null —— 上层通过 onDataChanged 广播消费。
                // 本地重新填充 itemsByHandle / miCache。
                List<MonitoredItemSpec> snapshot =
                    new ArrayList<>(miCache.values());
                // Both maps are cleared before re-adding so add refills them under the new
                // handles, and no old handle, invalid on the new subscription, remains.
                miCache.clear();
                itemsByHandle.clear();
                int restored = 0, failed = 0;
                for (MonitoredItemSpec spec : snapshot) {
                    try {
                        // add throws on native failure, which is counted as failed; each
                        // successful add also raises its own MonitoredItemAdded event.
                        int newMi = add(spec.nodeId(), null /* onChange */,
                                         spec.attribute(), spec.samplingIntervalMs());
                        // The new item keeps the full spec, so a later rebuild restores it too.
                        miCache.replace(newMi, new MonitoredItemSpec(newMi, spec.nodeId(), spec.attribute(),
                            spec.mode(), spec.samplingIntervalMs(), spec.queueSize(),
                            spec.discardOldest(), spec.filterDef()));
                        // 应用 mode / queue size
                        if (spec.mode() != Enums.MonitoringMode.Reporting) {
                            try { setMode(newMi, spec.mode()); } catch (Throwable ignored) {}
                        }
                        if (spec.queueSize() != 1 || !spec.discardOldest()) {
                            try {
                                modifyItem(newMi, spec.samplingIntervalMs(),
                                           spec.queueSize(), spec.discardOldest());
                            } catch (Throwable ignored) {}
                        }
                        // Counted as restored even when setMode or modifyItem failed, since those
                        // errors are swallowed.
                        restored++;
                    } catch (Throwable t) {
                        failed++;
                    }
                }
                try {
                    session.events.raiseServerEvent(Enums.OpcUaEventCategory.SubscriptionRestored,
                        Enums.OpcUaEventSeverity.Info, "sub=" + oldSubId + "→" + getSubscriptionId(),
                        "已重建 " + restored + " 个 MI" + (failed > 0 ? ", 失败 " + failed : ""),
                        Enums.StatusCode.Good);
                } catch (Throwable ignored) {}
                // Returns Good once the new subscription exists, whatever the failed count;
                // per-item failures appear only in the event text.
                return Enums.StatusCode.Good;
            }
        });
    }

    /** 按 NodeId 查找 MonitoredItem 句柄并移除,返回移除数量。 */
    public int removeByNodeId(String nodeId) {
        int removed = 0;
        List<Integer> toRemove = new ArrayList<>();
        for (var e : itemsByHandle.entrySet()) {
            // Exact string match; a null nodeId throws NullPointerException, and every item on
            // that node is removed.
            if (nodeId.equals(e.getValue())) toRemove.add(e.getKey());
        }
        // Handles are collected first so the map is not changed during its own iteration; each
        // remove deletes natively and raises its own event.
        for (Integer h : toRemove) { remove(h); removed++; }
        return removed;
    }

    /**
     * 切换订阅整体 publishing 状态(true=恢复推送, false=暂停)。
     * @return OPC 状态码
     */
    public Enums.StatusCode setPublishingEnabled(boolean enabled) {
        // The flag is passed to native code as 1 or 0 and the return code is mapped to a status.
        int rc = Native.Lib.INSTANCE.CalnovexUa_Subscription_SetPublishingMode(handle, enabled ? 1 : 0);
        return Enums.StatusCode.fromCode(rc);
    }

    /**
     * 通过会话驱动一轮 publish,拉取 DataChange 通知。
     *
     * @param timeoutMs 本轮发布等待上限
     */
    public int pump(int timeoutMs) {
        // Returns session.publish's result unchanged.
        return session.publish(timeoutMs);
    }

    /**
     * 修改订阅参数(返回值以 server 协商为准)。
     */
    public ModifySubscriptionResult modify(double publishingIntervalMs) {
        // Uses lifetime count 1200, keep-alive count 50, 0 for notifications per publish and
        // priority 0.
        return modify(publishingIntervalMs, 1200, 50, 0, (byte) 0);
    }

    public ModifySubscriptionResult modify(double publishingIntervalMs,
                                           int lifetimeCount,
                                           int maxKeepAliveCount,
                                           int maxNotificationsPerPublish,
                                           byte priority) {
        // Output holders that receive the server-revised interval, lifetime count and keep-alive
        // count.
        com.sun.jna.ptr.DoubleByReference revInt = new com.sun.jna.ptr.DoubleByReference();
        IntByReference revLifetime = new IntByReference();
        IntByReference revKeepAlive = new IntByReference();
        int rc = Native.Lib.INSTANCE.CalnovexUa_Subscription_Modify(handle,
            publishingIntervalMs, lifetimeCount, maxKeepAliveCount,
            maxNotificationsPerPublish, priority,
            revInt, revLifetime, revKeepAlive);
        // A failure throws before any state or event changes.
        if (rc != 0) throw new OpcUaException("Subscription_Modify failed", rc);
        try {
            // Reports the revised values under the SubscriptionCreated category.
            session.events.raiseServerEvent(Enums.OpcUaEventCategory.SubscriptionCreated,
                Enums.OpcUaEventSeverity.Info, "sub=" + getSubscriptionId(),
                "Modify: PublishingInterval=" + revInt.getValue() + "ms"
                    + " LifetimeCount=" + revLifetime.getValue()
                    + " KeepAlive=" + revKeepAlive.getValue(),
                Enums.StatusCode.Good);
        } catch (Throwable ignored) {}
        // Values are the ones the server revised, which can differ from the request. A rebuild
        // creates the subscription again with the revised interval.
        this.publishingIntervalMs = revInt.getValue();
        return new ModifySubscriptionResult(revInt.getValue(), revLifetime.getValue(),
            revKeepAlive.getValue());
    }

    /**
     * 批量设置监控模式。返回每个 mi 的 OPC 状态码。
     *
     * @param mode     Disabled / Sampling / Reporting
     * @param miHandles MonitoredItem handle 列表
     */
    public List<Enums.StatusCode> setMonitoringMode(Enums.MonitoringMode mode,
                                                List<Integer> miHandles) {
        // A null list is rejected and an empty one returns an empty list without a native call.
        if (miHandles == null) throw new IllegalArgumentException("miHandles");
        int n = miHandles.size();
        if (n == 0) return new ArrayList<>(0);

        com.sun.jna.Memory ids = new com.sun.jna.Memory(4L * n);
        com.sun.jna.Memory res = new com.sun.jna.Memory(4L * n);
        for (int i = 0; i < n; i++) {
            // Null handles are sent as 0; the statuses come back in input order.
            ids.setInt(4L * i, miHandles.get(i) == null ? 0 : miHandles.get(i));
            // Result slots start at 0 before the call.
            res.setInt(4L * i, 0);
        }

        int rc = Native.Lib.INSTANCE.CalnovexUa_Subscription_SetMonitoringMode(
            handle, mode.value, ids, n, res);
        if (rc != 0) throw new OpcUaException("SetMonitoringMode failed", rc);

        List<Enums.StatusCode> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(Enums.StatusCode.fromCode(res.getInt(4L * i)));
        return list;
    }

    /** 单条便捷重载 — 返回单条状态码。 */
    public Enums.StatusCode setMode(int monitoredItemHandle, Enums.MonitoringMode mode) {
        List<Integer> single = new ArrayList<>(1);
        single.add(monitoredItemHandle);
        List<Enums.StatusCode> r = setMonitoringMode(mode, single);
        // The request has one element, so the list normally has one entry.
        return r.isEmpty() ? Enums.StatusCode.Bad : r.get(0);
    }

    /**
     * 批量修改 MonitoredItem 参数(采样间隔、队列长度、discard 策略)。
     * 返回每条的 {statusCode, revisedSamplingIntervalMs, revisedQueueSize}。
     */
    public List<ModifyMonitoredItemResult> modifyMonitoredItems(
        List<MonitoredItemModifyRequest> requests)
    {
        if (requests == null) throw new IllegalArgumentException("requests");
        int n = requests.size();
        if (n == 0) return new ArrayList<>(0);

        // 按 MonitoredItemModifyRequestStruct 的布局写入 native memory
        Native.MonitoredItemModifyRequestStruct probe = new Native.MonitoredItemModifyRequestStruct();
        // Stride comes from the JNA struct size, padding included; e.g. with size 24, request 2
        // starts at byte 48, its interval at 56 and its queue size at 64.
        int reqSize = probe.size();
        com.sun.jna.Memory reqArr = new com.sun.jna.Memory((long) reqSize * n);
        com.sun.jna.Memory resArr = new com.sun.jna.Memory(4L * n);
        // Revised intervals are doubles, 8 bytes per entry, while statuses and queue sizes use 4.
        com.sun.jna.Memory revSiArr = new com.sun.jna.Memory(8L * n);
        com.sun.jna.Memory revQsArr = new com.sun.jna.Memory(4L * n);

        for (int i = 0; i < n; i++) {
            MonitoredItemModifyRequest r = requests.get(i);
            long base = (long) reqSize * i;
            reqArr.setInt(base + 0, r.monitoredItemHandle);
            // The 4 reserved bytes keep the double at offset 8, matching the struct layout.
            reqArr.setInt(base + 4, 0); // reserved
            reqArr.setDouble(base + 8, r.samplingIntervalMs);
            reqArr.setInt(base + 16, r.queueSize);
            reqArr.setInt(base + 20, r.discardOldest ? 1 : 0);
            resArr.setInt(4L * i, 0);
            revSiArr.setDouble(8L * i, 0);
            revQsArr.setInt(4L * i, 0);
        }

        int rc = Native.Lib.INSTANCE.CalnovexUa_Subscription_ModifyMonitoredItems(
            handle, reqArr, n, resArr, revSiArr, revQsArr);
        if (rc != 0) throw new OpcUaException("ModifyMonitoredItems failed", rc);

        List<ModifyMonitoredItemResult> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int status = resArr.getInt(4L * i);
            double si = revSiArr.getDouble(8L * i);
            int qs = revQsArr.getInt(4L * i);
            list.add(new ModifyMonitoredItemResult(Enums.StatusCode.fromCode(status),
                si, qs));
        }
        return list;
    }

    /** 单条便捷重载。 */
    public ModifyMonitoredItemResult modifyItem(int monitoredItemHandle,
                                    double samplingIntervalMs,
                                    int queueSize,
                                    boolean discardOldest) {
        List<MonitoredItemModifyRequest> single = new ArrayList<>(1);
        single.add(new MonitoredItemModifyRequest(monitoredItemHandle,
            samplingIntervalMs, queueSize, discardOldest));
        List<ModifyMonitoredItemResult> r = modifyMonitoredItems(single);
        // The request has one element, so the list normally has one entry.
        return r.isEmpty() ? new ModifyMonitoredItemResult(Enums.StatusCode.Bad, 0, 0) : r.get(0);
    }

    /** 单参数便捷重载 — 只改采样间隔,queue/discard 保持默认(1/true)。 */
    public ModifyMonitoredItemResult modifyItem(int monitoredItemHandle, double samplingIntervalMs) {
        // Resets queue size to 1 and discardOldest to true even for items created otherwise; no
        // modify method updates miCache, so a rebuild still uses the values cached at add time.
        return modifyItem(monitoredItemHandle, samplingIntervalMs, 1, true);
    }

    /** 请求服务端补发指定序号的通知。 */
    public Enums.StatusCode republish(int retransmitSequenceNumber) {
        // The native return code is mapped directly to the returned status.
        int rc = Native.Lib.INSTANCE.CalnovexUa_Subscription_Republish(handle, retransmitSequenceNumber);
        return Enums.StatusCode.fromCode(rc);
    }

    @Override
    public void close() {
        // 解绑重连事件监听,避免 close 后再触发 recreate。
        try {
            // Removing the listener first stops later reconnects from starting a rebuild; a
            // rebuild already running is not stopped.
            session.events.onReconnected.remove(onSessionReconnected);
        } catch (Throwable ignored) {}
        // Setting handle to 0 makes a second close skip the native delete, and the rebuild
        // fallback skips deleting it too.
        if (handle != 0) {
            Native.Lib.INSTANCE.CalnovexUa_Subscription_Delete(handle);
            handle = 0;
        }
    }
}
