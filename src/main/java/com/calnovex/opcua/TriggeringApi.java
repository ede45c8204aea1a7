/*
 * Adds or removes monitored-item triggering links through a native SetTriggering function, found
 * by reflection on Native.Lib because it may be absent or may take six or eight parameters. Both
 * public methods call setTriggeringInternal. That method packs the linked ids into native int
 * buffers, chooses an argument layout from the parameter count, and turns the results into one
 * status per linked id. In every case the returned list matches the input length. It holds
 * per-item codes on success, or one repeated status when the function is missing, the signature is
 * unknown, the service code is not Good, or the call throws.
 */
package com.calnovex.opcua;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Triggering API —— 添加 / 移除监视项触发链接。
 *
 * <p>当触发项的值变化时, 被链接的监视项也会被报告。</p>
 *
 * <h3>Stack 导出契约</h3>
 * <p>此实现通过反射在 {@code Native.Lib} 中查找
 * {@code CalnovexUa_Subscription_SetTriggering} 原生函数。若未找到该函数, 则
 * {@link #addTriggeringLinks} / {@link #removeTriggeringLinks} 发出诊断事件并对每项返回
 * {@code BadNotSupported}。</p>
 *
 * <h3>失败语义</h3>
 * <p>服务级返回码非 Good 时整批返回该状态码; 否则逐项返回每个被链接项的独立状态码。
 * 调用异常时整批返回 {@code Bad}。</p>
 *
 * @see OpcUaSubscription
 */
public final class TriggeringApi {

    private TriggeringApi() {}

    // ────── 反射适配:兼容 Stack 已导出 / 尚未导出 2 路 ──────
    /** 尝试从 Lib 类中找到 SetTriggering;找不到则 null。 */
    private static final Method s_setTriggering = tryFindMethod("CalnovexUa_Subscription_SetTriggering");
    /**
     * Takes the first public method whose name matches, whatever its parameters; any reflection
     * failure yields null, which setTriggeringInternal treats as not exported.
     */
    private static Method tryFindMethod(String name) {
        try {
            for (Method m : Native.Lib.class.getMethods()) {
                if (m.getName().equals(name)) return m;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 添加触发链接。
     *
     * @param sub 所属订阅
     * @param triggeringMonitoredItemId 触发项 monitoredItemId
     * @param linkedMonitoredItemIds 被链接的 monitoredItemId 列表(null 视为空)
     * @return 每个被链接项的状态码
     */
    public static List<Enums.StatusCode> addTriggeringLinks(OpcUaSubscription sub,
            int triggeringMonitoredItemId,
            List<Long> linkedMonitoredItemIds) {
        return setTriggeringInternal(sub, triggeringMonitoredItemId, linkedMonitoredItemIds, true);
    }

    /**
     * 移除触发链接。
     *
     * @param sub 所属订阅
     * @param triggeringMonitoredItemId 触发项 monitoredItemId
     * @param linkedMonitoredItemIds 要移除的被链接 monitoredItemId 列表(null 视为空)
     * @return 每个被链接项的状态码
     */
    public static List<Enums.StatusCode> removeTriggeringLinks(OpcUaSubscription sub,
            int triggeringMonitoredItemId,
            List<Long> linkedMonitoredItemIds) {
        return setTriggeringInternal(sub, triggeringMonitoredItemId, linkedMonitoredItemIds, false);
    }

    // ────── 核心实现(反射调用 Stack 原生 Triggering API) ──────
    // 8 参数签名:
    //   int CalnovexUa_Subscription_SetTriggering(
    //       sub, int triggeringMonitoredItemId,
    //       int[] linksToAdd, int linksToAddCount,
    //       int[] linksToRemove, int linksToRemoveCount,
    //       int[] addResults, int[] removeResults)
    // 6 参数签名:(sub, triggerMI, links, count, add, results)
    // 其他签名或未导出时返回 BadNotSupported。
    private static List<Enums.StatusCode> setTriggeringInternal(OpcUaSubscription sub,
            int triggeringMonitoredItemId,
            List<Long> linkedMonitoredItemIds,
            boolean add) {
        if (sub == null) throw new IllegalArgumentException("sub");
        // Null links become an empty list, so n is 0 and the returned list is empty.
        List<Long> linked = linkedMonitoredItemIds != null
                ? linkedMonitoredItemIds : Collections.<Long>emptyList();
        int n = linked.size();

        // 若 Stack 未导出,立即返回 BadNotSupported
        if (s_setTriggering == null) {
            // Raising the event is wrapped in a try block, so a failure there cannot turn the
            // not-supported result into an exception.
            try {
                // 发出诊断事件供用户感知能力边界
                if (sub.getSession() != null) {
                    sub.getSession().events.raiseServerEvent(
                        Enums.OpcUaEventCategory.Diagnostic, Enums.OpcUaEventSeverity.Warn,
                        "sub=" + sub.getSubscriptionId() + ", triggerMi=" + triggeringMonitoredItemId,
                        "Stack 未实现 CalnovexUa_Subscription_SetTriggering, Triggering 不可用",
                        Enums.StatusCode.BadNotSupported);
                }
            } catch (Throwable ignored) {}
            return fillBad(n, Enums.StatusCode.BadNotSupported);
        }

        // Stack 已导出 —— 反射拼装调用参数
        Memory linksBuf = null;
        Memory resultBuf = null;
        try {
            if (n > 0) {
                // Each buffer holds one 32-bit int per id; with n of 0 nothing is allocated and
                // Pointer.NULL is passed instead.
                linksBuf = new Memory(4L * n);
                resultBuf = new Memory(4L * n);
                for (int i = 0; i < n; i++) {
                    // Ids are narrowed from long to int by truncation, so 4294967297 becomes 1; a
                    // null entry is sent as 0.
                    linksBuf.setInt(4L * i, linked.get(i) == null ? 0 : (int) (long) linked.get(i));
                    // Result slots start at 0, so any slot the native call leaves untouched reads
                    // back as code 0.
                    resultBuf.setInt(4L * i, 0);
                }
            }
            Class<?>[] pTypes = s_setTriggering.getParameterTypes();

            int rc;
            Object[] args;
            // The 8-parameter form has separate add and remove arrays; only the slot for the
            // current operation gets the buffer, the count and the result array.
            if (pTypes.length == 8) {
                // 链接数组放入 add 或 remove 槽, 另一槽留空 (Pointer.NULL)
                args = new Object[8];
                args[0] = sub.handle();
                args[1] = triggeringMonitoredItemId;
                if (add) {
                    args[2] = linksBuf != null ? linksBuf : Pointer.NULL;
                    args[3] = n;
                    args[4] = Pointer.NULL;
                    args[5] = 0;
                    args[6] = resultBuf != null ? resultBuf : Pointer.NULL;
                    args[7] = Pointer.NULL;
                } else {
                    args[2] = Pointer.NULL;
                    args[3] = 0;
                    args[4] = linksBuf != null ? linksBuf : Pointer.NULL;
                    args[5] = n;
                    args[6] = Pointer.NULL;
                    args[7] = resultBuf != null ? resultBuf : Pointer.NULL;
                }
            } else if (pTypes.length == 6) {
                // The 6-parameter form passes a single array plus an add flag of 1 or 0.
                args = new Object[6];
                args[0] = sub.handle();
                args[1] = triggeringMonitoredItemId;
                args[2] = linksBuf != null ? linksBuf : Pointer.NULL;
                args[3] = n;
                args[4] = add ? 1 : 0;
                args[5] = resultBuf != null ? resultBuf : Pointer.NULL;
            } else {
                // 未知签名
                return fillBad(n, Enums.StatusCode.BadNotSupported);
            }

            Object rcObj = s_setTriggering.invoke(Native.Lib.INSTANCE, args);
            // Any return value that is not an Integer is treated as code 0.
            rc = rcObj instanceof Integer code ? code : 0;
            Enums.StatusCode serviceRc = Enums.StatusCode.fromCode(rc);
            // A non-Good service code is repeated for every item, and the per-item buffer is not
            // read.
            if (serviceRc != Enums.StatusCode.Good) return fillBad(n, serviceRc);

            // 逐 linkedItem 结果
            List<Enums.StatusCode> result = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Reads each item's code back from the result buffer that the native call filled.
                int code = resultBuf == null ? 0 : resultBuf.getInt(4L * i);
                result.add(Enums.StatusCode.fromCode(code));
            }
            return result;
        } catch (Throwable t) {
            // Any throwable, including reflection and invocation errors, is reported as a
            // diagnostic event and mapped to Bad for every item; failures while raising the event
            // are swallowed.
            try {
                if (sub.getSession() != null) {
                    sub.getSession().events.raiseServerEvent(
                        Enums.OpcUaEventCategory.Diagnostic, Enums.OpcUaEventSeverity.Error,
                        "sub=" + sub.getSubscriptionId(),
                        "SetTriggering 反射调用异常: " + t.getClass().getSimpleName(),
                        Enums.StatusCode.Bad);
                }
            } catch (Throwable ignored) {}
            return fillBad(n, Enums.StatusCode.Bad);
        }
    }

    /**
     * Builds n copies of the status; n of 0 gives an empty list.
     */
    private static List<Enums.StatusCode> fillBad(int n, Enums.StatusCode status) {
        List<Enums.StatusCode> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(status);
        return list;
    }
}
