/*
 * Exercises the client library end to end against one endpoint. Discovery calls run first, without
 * a session. A single session, scoped by try-with-resources, then registers its event handlers
 * before connecting. It reads and browses nodes, drives one subscription through modify, setMode
 * and republish, and runs session-level transfer and cancel. After that it opens a short
 * server-event subscription, and finally runs history reads followed by a range delete. Almost
 * every service call is wrapped in its own catch of OpcUaException, so an unsupported service
 * prints a message and the run moves on. Closeable data values are released through
 * try-with-resources or explicit close loops.
 */
package com.calnovex.opcua.demo;

import com.calnovex.opcua.ApplicationDescription;
import com.calnovex.opcua.BrowsePage;
import com.calnovex.opcua.EndpointDescription;
import com.calnovex.opcua.Enums;
import com.calnovex.opcua.HistoryAggregate;
import com.calnovex.opcua.ModifyMonitoredItemResult;
import com.calnovex.opcua.ModifySubscriptionResult;
import com.calnovex.opcua.OpcUaDataValue;
import com.calnovex.opcua.OpcUaDiscovery;
import com.calnovex.opcua.OpcUaEventSubscription;
import com.calnovex.opcua.OpcUaEvents;
import com.calnovex.opcua.OpcUaException;
import com.calnovex.opcua.OpcUaNode;
import com.calnovex.opcua.OpcUaSession;
import com.calnovex.opcua.OpcUaStack;
import com.calnovex.opcua.OpcUaSubscription;
import com.calnovex.opcua.Reference;
import com.calnovex.opcua.TranslateResult;
import com.calnovex.opcua.UserTokenPolicy;
import com.calnovex.opcua.WellKnownNodes;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * 客户端功能全面演示, 第一个参数为端点地址 (默认 opc.tcp://localhost:4840).
 *
 * 演示内容覆盖 (一站式):
 * 1. 发现端点 / 服务器
 * 2. 连接 + 命名空间发现 + NodeId 读值与浏览
 * 3. 订阅 + modify + setMode + republish + transferSubscriptions + cancel
 * 4. 服务端事件 + history 4 类读 + delete
 */
public class Demo {
    /**
     * Any exception other than OpcUaException propagates out of main, and so does an interrupt
     * during the sleeps. This includes a failure of the session constructor or connect, which ends
     * the run after the session is closed.
     */
    public static void main(String[] args) throws Exception {
        String endpoint = args.length > 0 ? args[0] : "opc.tcp://localhost:4840";

        // 启用库内部日志
        OpcUaStack.setLogLevel(Enums.LogLevel.INFO);
        // The log level and sink are configured before any other library call, so logging from the
        // version query and discovery is already routed here. Each line prints as "[level]
        // [category] message".
        OpcUaStack.setLogCallback((lvl, cat, msg) ->
                System.out.println("[" + lvl + "] [" + cat + "] " + msg));

        System.out.println("Calnovex OPC UA Core = " + OpcUaStack.version());

        // ========== Discovery ==========
        try {
            System.out.println("\n=== [5a] OpcUaDiscovery.getEndpoints ===");
            // Discovery runs without a session. Each endpoint is printed together with every user
            // token policy it offers.
            List<EndpointDescription> eps = OpcUaDiscovery.getEndpoints(endpoint);
            for (EndpointDescription ep : eps) {
                System.out.println("  ep: " + ep);
                for (UserTokenPolicy ut : ep.userTokens)
                    System.out.println("       token: " + ut);
            }
            System.out.println("\n=== [5a] OpcUaDiscovery.findServers ===");
            // findServers has its own catch, so its failure leaves the printed endpoints in place
            // and does not trigger the outer message. The outer catch handles only a getEndpoints
            // failure, which also skips findServers.
            try {
                List<ApplicationDescription> servers = OpcUaDiscovery.findServers(endpoint);
                for (ApplicationDescription srv : servers) {
                    System.out.println("  server: " + srv);
                    for (String url : srv.discoveryUrls)
                        System.out.println("           " + url);
                }
            } catch (OpcUaException ex) {
                System.out.println("  findServers 不支持或失败: " + ex.getMessage());
            }
        } catch (OpcUaException ex) {
            System.out.println("Discovery 失败 (服务可能不在线): " + ex.getMessage());
        }

        // ========== 连接 + 浏览 ==========
        try (OpcUaSession ua = new OpcUaSession(endpoint)) {
            // 事件订阅验证
            ua.events.onStateChanged.add(e -> System.out.println(
                    "[event] state " + e.oldState + " -> " + e.newState + " reason=" + e.reason));
            // All handlers are attached before connect(), so events raised while connecting
            // already reach them.
            ua.events.onConnected.add(e -> System.out.println(
                    "[event] Connected: " + e.endpointUrl));
            ua.events.onDisconnected.add(e -> System.out.println(
                    "[event] Disconnected: " + e.endpointUrl + " status=" + e.statusCode));
            ua.events.onKeepAlive.add(e -> System.out.println(
                    "[event] KeepAlive svrTime=" + e.serverTimeUtc + " status=" + e.serverStatus));
            ua.events.onCommunicationError.add(e -> System.out.println(
                    "[event] CommErr cat=" + e.category + " msg=" + e.message));
            // The catch-all handler filters by comparing enum ordinals. Only entries whose
            // severity is declared at or after Info in the severity enum are printed, so
            // reordering that enum changes what shows here.
            ua.events.onAny.add(entry -> {
                if (entry.severity.ordinal() >= Enums.OpcUaEventSeverity.Info.ordinal()) {
                    System.out.println("[any] " + entry.category + " sev=" + entry.severity
                            + " src=" + entry.source + " msg=" + entry.message);
                }
            });

            // connect() is called only after every handler is in place.
            ua.connect();
            System.out.println("Connected, state = " + ua.getState());

            // 命名空间表
            System.out.println("命名空间数量: " + ua.namespaces.size());
            // The list position is the namespace index, so entry i is printed as "ns=i".
            for (int i = 0; i < ua.namespaces.size(); i++) {
                System.out.println("  ns=" + i + ": " + ua.namespaces.get(i));
            }
            // The standard places the OPC UA foundation namespace at index 0, so this normally
            // prints 0.
            System.out.println("基金会 ns index = " + ua.namespaces.indexOf("http://opcfoundation.org/UA/"));

            // 按 NodeId 读取 ServerStatus 节点
            OpcUaNode serverStatus = ua.nodes.get(WellKnownNodes.SERVER_SERVER_STATUS);
            System.out.println("ServerStatus.DisplayName = " + serverStatus.getDisplayName());
            System.out.println("ServerStatus.NodeClass   = " + serverStatus.getNodeClass());

            // Only the returned data value is closed by the try block, and the node obtained from
            // nodes.get is not.
            try (OpcUaDataValue dv = ua.nodes.get(WellKnownNodes.SERVER_SERVER_STATUS_CURRENT_TIME).getValue()) {
                System.out.println("CurrentTime ft=" + dv.variant().asFileTime() + " ["
                        + dv.getStatusEnum() + "]");
            }
            try (OpcUaDataValue dv = ua.nodes.get(WellKnownNodes.SERVER_SERVER_STATUS_BUILD_INFO_PRODUCT_NAME).getValue()) {
                System.out.println("ProductName = " + dv.variant().asString());
            }

            // The path is resolved segment by segment from the root by browse name. A null result
            // is printed as "null" instead of being dereferenced.
            OpcUaNode node = ua.resolve("/Objects/Server/ServerStatus/CurrentTime");
            System.out.println("路径解析到 NodeId = " + (node == null ? "null" : node.getNodeId()));

            // 浏览 Objects
            System.out.println("Objects 文件夹:");
            // The %-20s pattern left-aligns each NodeId in a 20-character column, so the node
            // class and display name columns line up.
            for (Reference r : ua.nodes.objects().getChildren()) {
                System.out.println(String.format("  %-20s [%s]  %s",
                        r.getNodeId(), r.getNodeClass(), r.getDisplayName()));
            }

            // ========== BrowsePaging + TranslateBrowsePaths + Register/Unregister ==========
            System.out.println("\n=== [5c] browseWithPaging + browseAll (Server 节点) ===");
            try {
                // browseWithPaging returns only the first page, and hasMore tells whether the
                // server left a continuation. browseAll then fetches every page for the same node
                // and reports the accumulated count.
                BrowsePage page = ua.browseWithPaging(WellKnownNodes.SERVER);
                System.out.println("第一页 references=" + page.references.size() + " hasMore=" + page.hasMore());
                List<Reference> all = ua.browseAll(WellKnownNodes.SERVER);
                System.out.println("browseAll 累计 references=" + all.size());
            } catch (OpcUaException ex) {
                System.out.println("browseWithPaging 失败: " + ex.getMessage());
            }

            System.out.println("\n=== [5c] translateBrowsePaths ===");
            try {
                // Each entry pairs a start NodeId with a slash-separated relative path, and the
                // results are printed in the same order as the requests.
                List<java.util.Map.Entry<String,String>> paths = new ArrayList<>();
                paths.add(new java.util.AbstractMap.SimpleImmutableEntry<>(
                        WellKnownNodes.SERVER, "ServerStatus/CurrentTime"));
                paths.add(new java.util.AbstractMap.SimpleImmutableEntry<>(
                        WellKnownNodes.SERVER, "ServerStatus/BuildInfo/ProductName"));
                List<TranslateResult> trs = ua.translateBrowsePaths(paths);
                for (TranslateResult t : trs)
                    System.out.println("  -> " + t);
            } catch (OpcUaException ex) {
                System.out.println("translateBrowsePaths 失败: " + ex.getMessage());
            }

            System.out.println("\n=== [5c] registerNodes / unregisterNodes ===");
            try {
                // The server hands back alias NodeIds for the registered nodes. These same
                // aliases, not the originals, are what unregisterNodes releases, and a single
                // status is reported for the whole list.
                List<String> reg = ua.registerNodes(java.util.Arrays.asList(
                        WellKnownNodes.SERVER_SERVER_STATUS_CURRENT_TIME,
                        WellKnownNodes.SERVER_SERVER_STATUS_BUILD_INFO_PRODUCT_NAME));
                System.out.println("已注册临时 NodeId: " + reg);
                Enums.StatusCode unrSt = ua.unregisterNodes(reg);
                System.out.println("注销结果: " + unrSt);
            } catch (OpcUaException ex) {
                System.out.println("registerNodes 失败: " + ex.getMessage());
            }

            // ========== Subscription 高级 ==========
            try (OpcUaSubscription sub = ua.createSubscription(500.0)) {
                // add returns the monitored item id. mi is the handle that modifyItem and setMode
                // use below, and the callback runs once for each data change notification.
                int mi = sub.add(WellKnownNodes.SERVER_SERVER_STATUS_CURRENT_TIME, e -> {
                    System.out.println("[notify] " + e.nodeId + " = " + e.valueString
                            + " ft=" + e.sourceTimestampFt + " status=" + e.status);
                });
                System.out.println("订阅 2 秒 (后台 Publish 线程已自启)...");
                // With the 500 ms publishing interval requested at creation, a 2 second wait
                // covers about four publish cycles of notifications.
                Thread.sleep(2000);

                System.out.println("\n=== [5b] sub.modify(1000ms) ===");
                try {
                    // This asks for the publishing interval to change from 500 to 1000 ms. The
                    // printed result shows what the server actually granted.
                    ModifySubscriptionResult ms = sub.modify(1000.0);
                    System.out.println("  " + ms);
                } catch (OpcUaException ex) {
                    System.out.println("  modify 失败: " + ex.getMessage());
                }

                System.out.println("\n=== [5b] sub.modifyItem(mi=" + mi + ") ===");
                try {
                    ModifyMonitoredItemResult mr = sub.modifyItem(mi, 250.0, 1, true);
                    System.out.println("  " + mr);
                } catch (OpcUaException ex) {
                    System.out.println("  modifyItem 失败: " + ex.getMessage());
                }

                System.out.println("\n=== [5b] sub.setMode(mi, Reporting) ===");
                try {
                    Enums.StatusCode st = sub.setMode(mi, Enums.MonitoringMode.Reporting);
                    System.out.println("  setMode 结果: " + st);
                } catch (OpcUaException ex) {
                    System.out.println("  setMode 失败: " + ex.getMessage());
                }

                System.out.println("\n=== [5b] sub.republish(0) ===");
                try {
                    // Any failure here is caught locally. The subscription is still closed by the
                    // enclosing try-with-resources, which happens before the transfer attempt
                    // below.
                    Enums.StatusCode rp = sub.republish(0);
                    System.out.println("  republish 结果: " + rp);
                } catch (OpcUaException ex) {
                    System.out.println("  republish 失败: " + ex.getMessage());
                }
            }

            // 上面的订阅已关闭, 服务端可能拒绝转移, 这里演示调用并捕获失败
            System.out.println("\n=== [5b] ua.transferSubscriptions ===");
            try {
                List<Enums.StatusCode> tr = ua.transferSubscriptions(java.util.Arrays.asList(1), true);
                System.out.println("  transferSubscriptions: " + tr);
            } catch (OpcUaException ex) {
                System.out.println("  transferSubscriptions 失败 (服务端可能拒绝): " + ex.getMessage());
            }

            System.out.println("\n=== [5a] ua.cancel(0) ===");
            try {
                // cancel returns how many outstanding requests were actually cancelled, which is
                // printed as is.
                int c = ua.cancel(0);
                System.out.println("  实际取消: " + c);
            } catch (OpcUaException ex) {
                System.out.println("  cancel 失败: " + ex.getMessage());
            }

            // ========== Server 事件订阅 ==========
            try (OpcUaEventSubscription evSub = ua.subscribeEvents()) {
                // The handler fires for each server event while the subscription is open. The one
                // second sleep is the whole observation window, because the try block closes the
                // subscription right after it.
                evSub.onEventArrived.add(ev -> {
                    System.out.println("[event-srv] sev=" + ev.severity + " src=" + ev.sourceName
                            + " msg=" + ev.message + " type=" + ev.eventType);
                });
                System.out.println("等待 Server 事件 1 秒...");
                Thread.sleep(1000);
            }

            // ========== History ==========
            String histNode = WellKnownNodes.SERVER_SERVER_STATUS_CURRENT_TIME;
            // Every history call uses the same window. For example, if now is T, start is T minus
            // 5 minutes and end is T.
            Instant end = Instant.now();
            Instant start = end.minus(Duration.ofMinutes(5));

            System.out.println("\n=== [5d] readHistoryModified ===");
            try {
                // At most 100 values are requested. Every returned value is closed one by one, and
                // a failing close is swallowed so the remaining values still get released.
                List<OpcUaDataValue> mods = ua.readHistoryModified(histNode, start, end, 100, false);
                System.out.println("  modified records=" + mods.size());
                for (OpcUaDataValue dv : mods) { try { dv.close(); } catch (Throwable t) {} }
            } catch (OpcUaException ex) {
                System.out.println("  readHistoryModified 失败: " + ex.getMessage());
            }

            System.out.println("\n=== [5d] readHistoryAtTime ===");
            try {
                // Three sample instants are used: start, one minute after start, and end. The
                // result list is expected to hold one value for each.
                List<Instant> times = java.util.Arrays.asList(start, start.plus(Duration.ofMinutes(1)), end);
                List<OpcUaDataValue> at = ua.readHistoryAtTime(histNode, times, true);
                System.out.println("  atTime points=" + at.size());
                for (OpcUaDataValue dv : at) { try { dv.close(); } catch (Throwable t) {} }
            } catch (OpcUaException ex) {
                System.out.println("  readHistoryAtTime 失败: " + ex.getMessage());
            }

            System.out.println("\n=== [5d] readHistoryProcessed (Average, 60s) ===");
            try {
                // A 60,000 ms processing interval over the 5 minute window gives about five
                // Average buckets.
                List<OpcUaDataValue> proc = ua.readHistoryProcessed(
                        histNode, start, end, 60_000.0, HistoryAggregate.AVERAGE);
                System.out.println("  processed buckets=" + proc.size());
                for (OpcUaDataValue dv : proc) { try { dv.close(); } catch (Throwable t) {} }
            } catch (OpcUaException ex) {
                System.out.println("  readHistoryProcessed 失败: " + ex.getMessage());
            }

            System.out.println("\n=== [5d] readHistoryEvents ===");
            try {
                List<OpcUaEventSubscription.EventArrivedEventArgs> evs = ua.readHistoryEvents(
                        WellKnownNodes.SERVER, start, end, 100);
                System.out.println("  hist events=" + evs.size());
                for (OpcUaEventSubscription.EventArrivedEventArgs e : evs) {
                    System.out.println("    sev=" + e.severity + " src=" + e.sourceName + " msg=" + e.message);
                }
            } catch (OpcUaException ex) {
                System.out.println("  readHistoryEvents 失败: " + ex.getMessage());
            }

            System.out.println("\n=== [5d] deleteHistoryRange (1 分钟前以后, modified=false) ===");
            try {
                // The delete runs after every history read, so the reads see the data before the
                // last minute of it is removed. The range runs from end minus 1 minute to end.
                Enums.StatusCode delSt = ua.deleteHistoryRange(histNode, end.minus(Duration.ofMinutes(1)), end, false);
                System.out.println("  delete 结果: " + delSt);
            } catch (OpcUaException ex) {
                System.out.println("  deleteHistoryRange 失败: " + ex.getMessage());
            }

            // updateHistory 不实际调用, 只打印说明
            System.out.println("\n=== [5d] updateHistory(INSERT, 1 value) ===");
            System.out.println("  (跳过实例化 DataValue, 演示 API 形式)");
        }

        // This line prints after the try-with-resources has already closed the session.
        System.out.println("\nDemo 结束.");
    }
}
