// Stand-in for the native core Calnovex.OpcUa.Core: subscriptions, monitored items, publishing
// and server events, done with Milo's subscription services and a publish loop of its own.
package standin.core;

import com.calnovex.opcua.Native.CalnovexUaEvent;
import com.calnovex.opcua.Native.SubscriptionConfig;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.ContentFilter;
import org.eclipse.milo.opcua.stack.core.types.structured.CreateSubscriptionResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.DataChangeNotification;
import org.eclipse.milo.opcua.stack.core.types.structured.EventFieldList;
import org.eclipse.milo.opcua.stack.core.types.structured.EventFilter;
import org.eclipse.milo.opcua.stack.core.types.structured.EventNotificationList;
import org.eclipse.milo.opcua.stack.core.types.structured.ModifySubscriptionResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateResult;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemModifyRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemModifyResult;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemNotification;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters;
import org.eclipse.milo.opcua.stack.core.types.structured.NotificationMessage;
import org.eclipse.milo.opcua.stack.core.types.structured.PublishRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.PublishResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.SetTriggeringResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.SimpleAttributeOperand;
import org.eclipse.milo.opcua.stack.core.types.structured.SubscriptionAcknowledgement;
import org.eclipse.milo.opcua.stack.core.types.structured.TransferResult;

final class Subscriptions {
    private Subscriptions() {}

    /** A subscription; its handle is the server's subscription id (below 2^28 on the test server). */
    static final class Sub {
        final int id;
        volatile Session session;

        Sub(int id, Session session) { this.id = id; this.session = session; }
    }

    /** A monitored item: its handle is the server's id; notifications find it by client handle. */
    static final class Item {
        final int subId, clientHandle;
        final long callback, userData;
        final boolean event;
        volatile int id;

        Item(int subId, int clientHandle, long callback, long userData, boolean event) {
            this.subId = subId; this.clientHandle = clientHandle;
            this.callback = callback; this.userData = userData; this.event = event;
        }
    }

    static final Map<Integer, Sub> subs = new ConcurrentHashMap<>();
    static final Map<Integer, Item> items = new ConcurrentHashMap<>(); // by client handle
    private static final AtomicInteger nextClientHandle = new AtomicInteger(1);

    /** The SDK's SubscriptionConfig read from (and written to) the caller's struct. */
    static final class Config extends SubscriptionConfig {
        Config(Pointer p) { useMemory(p); read(); }
    }

    static void initConfig(long p) {
        Config c = new Config(Mem.ptr(p));
        c.publishing_interval_ms = 1000;
        c.lifetime_count = 1200;
        c.max_keep_alive_count = 10;
        c.max_notifications = 0;
        c.priority = 0;
        c.publishing_enabled = 1;
        c.write();
    }

    static Sub sub(long id) throws UaException {
        Sub s = subs.get((int) id);
        if (s == null) throw new UaException(StatusCodes.Bad_SubscriptionIdInvalid);
        return s;
    }

    private static Item item(int subId, int id) {
        for (Item i : items.values()) if (i.subId == subId && i.id == id) return i;
        return null;
    }

    static long create(Session session, long config, long out) throws Exception {
        Config c = new Config(Mem.ptr(config));
        CreateSubscriptionResponse r = session.await(session.connected().createSubscription(
                c.publishing_interval_ms, UInteger.valueOf(c.lifetime_count), UInteger.valueOf(c.max_keep_alive_count),
                UInteger.valueOf(c.max_notifications), c.publishing_enabled != 0, UByte.valueOf(c.priority & 0xFF)));
        int id = r.getSubscriptionId().intValue();
        subs.put(id, new Sub(id, session));
        Mem.setInt(out, 0, id);
        session.wakePublisher();
        return 0;
    }

    static long delete(long subId) throws Exception {
        Sub s = subs.remove((int) subId);
        if (s == null) return StatusCodes.Bad_SubscriptionIdInvalid;
        items.values().removeIf(i -> i.subId == s.id);
        StatusCode[] r = s.session.await(s.session.connected().deleteSubscriptions(List.of(UInteger.valueOf(s.id)))).getResults();
        return r[0].getValue();
    }

    static long setPublishingMode(long subId, boolean enabled) throws Exception {
        Sub s = sub(subId);
        return s.session.await(s.session.connected().setPublishingMode(enabled, List.of(UInteger.valueOf(s.id))))
                .getResults()[0].getValue();
    }

    static long modify(long[] a) throws Exception {
        Sub s = sub(a[0]);
        ModifySubscriptionResponse r = s.session.await(s.session.connected().modifySubscription(UInteger.valueOf(s.id),
                Double.longBitsToDouble(a[1]), UInteger.valueOf(a[2] & 0xFFFFFFFFL), UInteger.valueOf(a[3] & 0xFFFFFFFFL),
                UInteger.valueOf(a[4] & 0xFFFFFFFFL), UByte.valueOf(a[5] & 0xFF)));
        if (a[6] != 0) new Pointer(a[6]).setDouble(0, r.getRevisedPublishingInterval());
        Mem.setInt(a[7], 0, r.getRevisedLifetimeCount().intValue());
        Mem.setInt(a[8], 0, r.getRevisedMaxKeepAliveCount().intValue());
        return 0;
    }

    // ---- Monitored items ---------------------------------------------------------------------

    /** Adds data-change items (Reporting, queue 1, discard oldest); returns each id and status. */
    static long[][] add(Sub s, String[] nodeIds, int[] attributes, double sampling, long callback, long userData)
            throws Exception {
        List<MonitoredItemCreateRequest> requests = new ArrayList<>();
        List<Item> created = new ArrayList<>();
        long[][] out = new long[nodeIds.length][2];
        List<Integer> valid = new ArrayList<>();
        for (int i = 0; i < nodeIds.length; i++) {
            NodeId n = Values.nodeId(nodeIds[i]);
            if (n == null) { out[i][1] = StatusCodes.Bad_NodeIdInvalid; continue; }
            Item item = new Item(s.id, nextClientHandle.getAndIncrement(), callback, userData, false);
            requests.add(new MonitoredItemCreateRequest(new ReadValueId(n, UInteger.valueOf(attributes[i]), null,
                    QualifiedName.NULL_VALUE), MonitoringMode.Reporting, new MonitoringParameters(
                    UInteger.valueOf(item.clientHandle), sampling, null, UInteger.valueOf(1), true)));
            created.add(item);
            valid.add(i);
        }
        if (requests.isEmpty()) return out;
        created.forEach(i -> items.put(i.clientHandle, i));
        MonitoredItemCreateResult[] r = s.session.await(s.session.connected().createMonitoredItems(
                UInteger.valueOf(s.id), TimestampsToReturn.Both, requests)).getResults();
        for (int k = 0; k < r.length; k++) {
            int i = valid.get(k);
            out[i][1] = r[k].getStatusCode().getValue();
            if (r[k].getStatusCode().isBad()) items.remove(created.get(k).clientHandle);
            else out[i][0] = created.get(k).id = r[k].getMonitoredItemId().intValue();
        }
        return out;
    }

    /** An event item selecting Severity, Message, SourceName, Time and EventType. */
    static long addEvent(Sub s, String nodeId, long callback, long userData, long miOut) throws Exception {
        NodeId n = Values.nodeId(nodeId);
        if (n == null) return StatusCodes.Bad_NodeIdInvalid;
        EventFilter filter = eventFilter();
        Item item = new Item(s.id, nextClientHandle.getAndIncrement(), callback, userData, true);
        items.put(item.clientHandle, item);
        MonitoredItemCreateResult r = s.session.await(s.session.connected().createMonitoredItems(UInteger.valueOf(s.id),
                TimestampsToReturn.Both, List.of(new MonitoredItemCreateRequest(
                        new ReadValueId(n, AttributeId.EventNotifier.uid(), null, QualifiedName.NULL_VALUE),
                        MonitoringMode.Reporting, new MonitoringParameters(UInteger.valueOf(item.clientHandle), 0.0,
                        ExtensionObject.encode(s.session.connected().getStaticSerializationContext(), filter),
                        UInteger.valueOf(1000), true))))).getResults()[0];
        if (r.getStatusCode().isBad()) {
            items.remove(item.clientHandle);
            return r.getStatusCode().getValue();
        }
        item.id = r.getMonitoredItemId().intValue();
        Mem.setInt(miOut, 0, item.id);
        return 0;
    }

    static final String[] EVENT_FIELDS = {"Severity", "Message", "SourceName", "Time", "EventType"};

    /** Selects EVENT_FIELDS of BaseEventType, in that order (eventStruct reads them so). */
    static EventFilter eventFilter() {
        SimpleAttributeOperand[] select = new SimpleAttributeOperand[EVENT_FIELDS.length];
        for (int i = 0; i < select.length; i++) {
            select[i] = new SimpleAttributeOperand(Identifiers.BaseEventType,
                    new QualifiedName[] {new QualifiedName(0, EVENT_FIELDS[i])}, AttributeId.Value.uid(), null);
        }
        return new EventFilter(select, new ContentFilter(null));
    }

    static long deleteItem(long subId, long miId) throws Exception {
        Sub s = sub(subId);
        Item item = item(s.id, (int) miId);
        if (item != null) items.remove(item.clientHandle);
        return s.session.await(s.session.connected().deleteMonitoredItems(UInteger.valueOf(s.id),
                List.of(UInteger.valueOf(miId & 0xFFFFFFFFL)))).getResults()[0].getValue();
    }

    static long setMonitoringMode(long[] a) throws Exception {
        Sub s = sub(a[0]);
        int n = (int) a[3];
        List<UInteger> ids = new ArrayList<>();
        for (int v : new Pointer(a[2]).getIntArray(0, n)) ids.add(UInteger.valueOf(v & 0xFFFFFFFFL));
        StatusCode[] r = s.session.await(s.session.connected().setMonitoringMode(UInteger.valueOf(s.id),
                MonitoringMode.from((int) a[1]), ids)).getResults();
        for (int i = 0; i < n; i++) Mem.setInt(a[4], 4L * i, (int) r[i].getValue());
        return 0;
    }

    /** Requests are 24-byte structs: handle at 0, sampling interval at 8, queue size at 16, discard at 20. */
    static long modifyItems(long[] a) throws Exception {
        Sub s = sub(a[0]);
        int n = (int) a[2];
        Pointer req = new Pointer(a[1]);
        List<MonitoredItemModifyRequest> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            long base = 24L * i;
            int id = req.getInt(base);
            Item item = item(s.id, id);
            list.add(new MonitoredItemModifyRequest(UInteger.valueOf(id & 0xFFFFFFFFL), new MonitoringParameters(
                    UInteger.valueOf(item == null ? 0 : item.clientHandle), req.getDouble(base + 8), null,
                    UInteger.valueOf(req.getInt(base + 16) & 0xFFFFFFFFL), req.getInt(base + 20) != 0)));
        }
        MonitoredItemModifyResult[] r = s.session.await(s.session.connected().modifyMonitoredItems(
                UInteger.valueOf(s.id), TimestampsToReturn.Both, list)).getResults();
        for (int i = 0; i < n; i++) {
            Mem.setInt(a[3], 4L * i, (int) r[i].getStatusCode().getValue());
            if (a[4] != 0) new Pointer(a[4]).setDouble(8L * i, r[i].getRevisedSamplingInterval());
            Mem.setInt(a[5], 4L * i, r[i].getRevisedQueueSize().intValue());
        }
        return 0;
    }

    static long setTriggering(long[] a) throws Exception {
        Sub s = sub(a[0]);
        List<UInteger> add = ids(a[2], (int) a[3]), remove = ids(a[4], (int) a[5]);
        SetTriggeringResponse r = s.session.await(s.session.connected().setTriggering(UInteger.valueOf(s.id),
                UInteger.valueOf(a[1] & 0xFFFFFFFFL), add, remove));
        StatusCode[] addResults = r.getAddResults() == null ? new StatusCode[0] : r.getAddResults();
        StatusCode[] removeResults = r.getRemoveResults() == null ? new StatusCode[0] : r.getRemoveResults();
        for (int i = 0; i < addResults.length; i++) Mem.setInt(a[6], 4L * i, (int) addResults[i].getValue());
        for (int i = 0; i < removeResults.length; i++) Mem.setInt(a[7], 4L * i, (int) removeResults[i].getValue());
        return 0;
    }

    private static List<UInteger> ids(long p, int n) {
        List<UInteger> out = new ArrayList<>();
        if (p != 0) for (int v : new Pointer(p).getIntArray(0, n)) out.add(UInteger.valueOf(v & 0xFFFFFFFFL));
        return out;
    }

    static long republish(long subId, long sequence) throws Exception {
        Sub s = sub(subId);
        NotificationMessage m = s.session.await(s.session.connected().republish(UInteger.valueOf(s.id),
                UInteger.valueOf(sequence & 0xFFFFFFFFL))).getNotificationMessage();
        deliveries(s.session, m).forEach(Runnable::run);
        return 0;
    }

    /** Transfers the subscriptions to this session; the ones that arrive publish here from now on. */
    static long transfer(Session session, long[] a) throws Exception {
        int n = (int) a[2];
        List<UInteger> ids = ids(a[1], n);
        TransferResult[] r = session.await(session.connected().transferSubscriptions(ids, a[3] != 0)).getResults();
        for (int i = 0; i < n; i++) {
            Mem.setInt(a[4], 4L * i, (int) r[i].getStatusCode().getValue());
            if (r[i].getStatusCode().isGood()) {
                int id = ids.get(i).intValue();
                Sub s = subs.get(id);
                if (s == null) subs.put(id, new Sub(id, session));
                else s.session = session;
            }
        }
        session.wakePublisher();
        return 0;
    }

    // ---- Publishing --------------------------------------------------------------------------

    static boolean has(Session session) {
        for (Sub s : subs.values()) if (s.session == session) return true;
        return false;
    }

    /**
     * One Publish request that the server may hold up to timeoutMs; returns the deliveries of the
     * notifications it brings, one each.
     */
    static List<Runnable> publishOnce(Session session, List<SubscriptionAcknowledgement> acks, long timeoutMs) throws Exception {
        OpcUaClient c = session.connected();
        NodeId token = session.await(c.getSession()).getAuthenticationToken();
        PublishRequest request = new PublishRequest(c.newRequestHeader(token, UInteger.valueOf(timeoutMs)),
                acks.toArray(new SubscriptionAcknowledgement[0]));
        acks.clear();
        PublishResponse r = c.<PublishResponse>sendRequest(request).get(timeoutMs + 5000, java.util.concurrent.TimeUnit.MILLISECONDS);
        NotificationMessage m = r.getNotificationMessage();
        if (m.getNotificationData() != null && m.getNotificationData().length > 0)
            acks.add(new SubscriptionAcknowledgement(r.getSubscriptionId(), m.getSequenceNumber()));
        return deliveries(session, m);
    }

    /** The deliveries of a NotificationMessage's notifications, one each. */
    private static List<Runnable> deliveries(Session session, NotificationMessage m) {
        OpcUaClient c = session.client;
        List<Runnable> deliveries = new ArrayList<>();
        if (m.getNotificationData() == null) return deliveries;
        for (ExtensionObject eo : m.getNotificationData()) {
            Object body = eo.decodeOrNull(c.getStaticSerializationContext());
            if (body instanceof DataChangeNotification) {
                for (MonitoredItemNotification n : ((DataChangeNotification) body).getMonitoredItems()) {
                    Item item = items.get(n.getClientHandle().intValue());
                    if (item != null) deliveries.add(() -> dataChange(session, item, n.getValue()));
                }
            } else if (body instanceof EventNotificationList) {
                for (EventFieldList e : ((EventNotificationList) body).getEvents()) {
                    Item item = items.get(e.getClientHandle().intValue());
                    if (item != null) deliveries.add(() -> event(session, item, e.getEventFields()));
                }
            }
        }
        return deliveries;
    }

    /** The DataValue lives for the callback only. */
    private static void dataChange(Session session, Item item, DataValue value) {
        long dv = Values.newDataValue(value, session.table());
        try {
            Function.getFunction(new Pointer(item.callback)).invoke(Void.class,
                    new Object[] {item.subId, item.id, new Pointer(dv), Mem.ptr(item.userData)});
        } finally {
            Values.deleteDataValue(dv);
        }
    }

    private static void event(Session session, Item item, Variant[] fields) {
        List<Memory> texts = new ArrayList<>();
        CalnovexUaEvent ev = eventStruct(fields, session, s -> { Memory m = Mem.text(s); texts.add(m); return m; });
        Function.getFunction(new Pointer(item.callback)).invoke(Void.class,
                new Object[] {item.subId, item.id, ev.getPointer(), Mem.ptr(item.userData)});
    }

    /** Fills a CalnovexUaEvent from the five selected fields, strings placed by the given allocator. */
    static CalnovexUaEvent eventStruct(Variant[] f, Session session, java.util.function.Function<String, Pointer> text) {
        CalnovexUaEvent ev = new CalnovexUaEvent();
        Object severity = field(f, 0), message = field(f, 1), source = field(f, 2), time = field(f, 3), type = field(f, 4);
        ev.severity = severity instanceof Number ? ((Number) severity).shortValue() : 0;
        ev.message = message == null ? null : text.apply(message instanceof LocalizedText
                ? ((LocalizedText) message).getText() : String.valueOf(message));
        ev.source_name = source == null ? null : text.apply(String.valueOf(source));
        ev.time = time instanceof DateTime ? ((DateTime) time).getUtcTime() : 0;
        ev.event_type = type == null ? null : text.apply(Values.text(type, session.table()));
        ev.write();
        return ev;
    }

    private static Object field(Variant[] f, int i) {
        return f != null && i < f.length && f[i] != null ? f[i].getValue() : null;
    }
}
