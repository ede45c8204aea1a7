package com.calnovex.opcua;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** Data-change subscriptions, their tuning, publishing control, transfer, triggering and events. */
class SubscriptionJobsTest extends ConnectedTest {

    static void await(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), "condition not met within " + ms + " ms");
    }

    @Test
    void counterReportsSuccessiveValuesUntilRemoved() throws Exception {
        List<Integer> own = new CopyOnWriteArrayList<>();
        List<String> listener = new CopyOnWriteArrayList<>(), any = new CopyOnWriteArrayList<>();
        ua.events.onAny.add(e -> { if (e.category == Enums.OpcUaEventCategory.DataChange) any.add(e.source); });
        try (OpcUaSubscription sub = ua.createSubscription(100)) {
            sub.onDataChanged.add(e -> listener.add(e.nodeId));
            int mi = sub.add("ns=1;s=Demo.Counter", e -> own.add(Integer.parseInt(e.valueString)));
            await(() -> own.size() >= 3, 5000);
            for (int i = 1; i < own.size(); i++) assertTrue(own.get(i) > own.get(i - 1), own.toString());
            assertTrue(listener.contains("ns=1;s=Demo.Counter") && any.contains("ns=1;s=Demo.Counter"));
            List<int[]> many = sub.addMany(List.of("ns=1;s=Demo.Temperature", "ns=1;s=Nope"), null,
                    Enums.AttributeId.Value);
            assertTrue(many.get(0)[0] != 0 && many.get(0)[1] == 0);
            assertEquals(Enums.StatusCode.BadNodeIdUnknown, Enums.StatusCode.fromCode(many.get(1)[1]));
            await(() -> listener.contains("ns=1;s=Demo.Temperature"), 5000);
            sub.remove(mi);
            assertEquals(1, sub.removeByNodeId("ns=1;s=Demo.Temperature"));
            Thread.sleep(400);
            int count = own.size();
            Thread.sleep(1200);
            assertEquals(count, own.size());
            OpcUaException ex = assertThrows(OpcUaException.class, () -> sub.add("ns=1;s=Nope", e -> { }));
            assertEquals(Enums.StatusCode.BadNodeIdUnknown, ex.statusCode);
        }
    }

    @Test
    void tuningChangesWhatTheServerReports() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        try (OpcUaSubscription sub = ua.createSubscription(100)) {
            assertEquals(400.0, sub.modify(400).revisedPublishingIntervalMs, 0.001);
            int mi = sub.add("ns=1;s=Demo.Counter", e -> got.add(e.valueString), Enums.AttributeId.Value, 100,
                    Enums.MonitoringMode.Disabled, 5, true, null);
            Thread.sleep(1500);
            assertTrue(got.isEmpty(), got.toString());
            assertEquals(Enums.StatusCode.Good, sub.setMode(mi, Enums.MonitoringMode.Reporting));
            await(() -> !got.isEmpty(), 5000);
            ModifyMonitoredItemResult r = sub.modifyItem(mi, 250, 3, false);
            assertEquals(Enums.StatusCode.Good, r.status);
            assertEquals(3, r.revisedQueueSize);
            assertEquals(Enums.StatusCode.Good, sub.setPublishingEnabled(false));
            Thread.sleep(600);
            int paused = got.size();
            Thread.sleep(1200);
            assertEquals(paused, got.size());
            assertEquals(Enums.StatusCode.BadMonitoredItemIdInvalid, sub.setMode(mi + 1000, Enums.MonitoringMode.Disabled));
            assertTrue(sub.republish(999_999).isBad());
        }
    }

    @Test
    void notificationsWaitForPublishWhenAutoPublishIsOff() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        try (OpcUaSession s = new OpcUaSession(TestServer.URL); ) {
            s.connect();
            s.setAutoPublish(false);
            try (OpcUaSubscription sub = s.createSubscription(100)) {
                sub.add("ns=1;s=Demo.Counter", e -> got.add(e.valueString));
                Thread.sleep(1500);
                assertTrue(got.isEmpty(), got.toString());
                int n = s.publish(3000);
                assertTrue(n > 0);
                assertEquals(n, got.size());
                assertTrue(sub.pump(3000) > 0);
            }
            try (OpcUaSubscription sub = s.createSubscription(100)) {
                List<String> still = new CopyOnWriteArrayList<>();
                sub.add("ns=1;s=Demo.Int32", e -> still.add(e.valueString));
                assertEquals(1, sub.pump(3000));
                assertEquals(Enums.StatusCode.Good, sub.republish(1));
                assertEquals(List.of(still.get(0), still.get(0)), still);
                assertEquals(0, sub.pump(1000));
            }
        }
    }

    @Test
    void transferredAndRecreatedSubscriptionsKeepReporting() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        try (OpcUaSession b = new OpcUaSession(TestServer.URL)) {
            OpcUaSession a = new OpcUaSession(TestServer.URL);
            a.connect();
            b.connect();
            OpcUaSubscription sub = a.createSubscription(100);
            sub.add("ns=1;s=Demo.Counter", e -> got.add(e.valueString));
            await(() -> !got.isEmpty(), 5000);
            assertEquals(List.of(Enums.StatusCode.Good), b.transferSubscriptions(List.of(sub.getSubscriptionId()), true));
            a.close();
            got.clear();
            await(() -> got.size() >= 2, 5000);
            assertEquals(List.of(Enums.StatusCode.BadSubscriptionIdInvalid), b.transferSubscriptions(List.of(1), false));
        }
        got.clear();
        try (OpcUaSession s = new OpcUaSession(TestServer.URL)) {
            s.connect();
            OpcUaSubscription sub = s.createSubscription(100);
            sub.onDataChanged.add(e -> got.add(e.nodeId));
            sub.add("ns=1;s=Demo.Counter", null);
            sub.add("ns=1;s=Demo.Temperature", null, Enums.AttributeId.Value, 100, Enums.MonitoringMode.Disabled, 1, true, null);
            sub.addMany(List.of("i=2258"), null, Enums.AttributeId.Value);
            for (int i = 0; i < 2; i++) assertEquals(Enums.StatusCode.Good, sub.recreateAsync().get(10, TimeUnit.SECONDS));
            got.clear();
            await(() -> got.stream().filter("ns=1;s=Demo.Counter"::equals).count() >= 2 && got.contains("i=2258"), 5000);
            assertFalse(got.contains("ns=1;s=Demo.Temperature"), got.toString());
            List<String> events = new CopyOnWriteArrayList<>();
            try (OpcUaEventSubscription ev = s.subscribeEvents()) {
                ev.onEventArrived.add(e -> events.add(e.message));
                assertEquals(Enums.StatusCode.Good, ev.recreateAsync().get(10, TimeUnit.SECONDS));
                await(() -> !events.isEmpty(), 5000);
            }
            sub.close();
        }
    }

    @Test
    void subscriptionIsRebuiltWhenTheServerComesBack() throws Exception {
        int port = TestServer.PORT + 7;
        Process server = TestServer.start(port);
        List<String> got = new CopyOnWriteArrayList<>(), states = new CopyOnWriteArrayList<>();
        try (OpcUaSession s = new OpcUaSession("opc.tcp://localhost:" + port)) {
            s.events.onReconnected.add(e -> states.add("reconnected"));
            s.connect();
            OpcUaSubscription sub = s.createSubscription(100);
            sub.onDataChanged.add(e -> got.add(e.valueString));
            sub.add("ns=1;s=Demo.Counter", null);
            await(() -> !got.isEmpty(), 5000);
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
            await(() -> s.getState() == Enums.SessionState.Reconnecting, 20000);
            server = TestServer.start(port);
            await(() -> states.contains("reconnected"), 60000);
            got.clear();
            await(() -> got.size() >= 2, 10000);
            sub.close();
        } finally {
            server.destroy();
        }
    }

    @Test
    void triggerLinksMakeASamplingItemReport() throws Exception {
        List<String> temperature = new CopyOnWriteArrayList<>();
        try (OpcUaSubscription sub = ua.createSubscription(100)) {
            int trigger = sub.add("ns=1;s=Demo.Counter", e -> { });
            int linked = sub.add("ns=1;s=Demo.Temperature", e -> temperature.add(e.valueString), Enums.AttributeId.Value,
                    100, Enums.MonitoringMode.Sampling, 1, true, null);
            Thread.sleep(1200);
            assertTrue(temperature.isEmpty(), temperature.toString());
            assertEquals(List.of(Enums.StatusCode.Good), TriggeringApi.addTriggeringLinks(sub, trigger, List.of((long) linked)));
            await(() -> !temperature.isEmpty(), 5000);
            assertEquals(List.of(Enums.StatusCode.Good), TriggeringApi.removeTriggeringLinks(sub, trigger, List.of((long) linked)));
            assertEquals(List.of(Enums.StatusCode.BadMonitoredItemIdInvalid),
                    TriggeringApi.addTriggeringLinks(sub, trigger, List.of(4_000_000L)));
        }
    }

    @Test
    void serverEventsArriveWithSeverityAndMessage() throws Exception {
        List<OpcUaEventSubscription.EventArrivedEventArgs> events = new CopyOnWriteArrayList<>();
        List<Enums.OpcUaEventCategory> any = new CopyOnWriteArrayList<>();
        ua.events.onAny.add(e -> any.add(e.category));
        try (OpcUaEventSubscription ev = ua.subscribeEvents()) {
            ev.onEventArrived.add(events::add);
            await(() -> events.stream().anyMatch(x -> x.message.startsWith("Tick ")), 5000);
        }
        OpcUaEventSubscription.EventArrivedEventArgs e =
                events.stream().filter(x -> x.message.startsWith("Tick ")).findFirst().orElseThrow();
        assertEquals("Server", e.sourceName);
        assertEquals("i=2041", e.eventType);
        assertTrue(e.severity >= 100 && e.severity <= 800);
        assertTrue(any.contains(e.severity >= 500 ? Enums.OpcUaEventCategory.Alarm : Enums.OpcUaEventCategory.ServerEvent));
        List<String> fromDemo = new CopyOnWriteArrayList<>();
        try (OpcUaSubscription container = ua.createSubscription(200);
             OpcUaEventSubscription ev = ua.subscribeEvents("i=2253", container)) {
            ev.onEventArrived.add(x -> fromDemo.add(x.message));
            await(() -> !fromDemo.isEmpty(), 5000);
            ev.subscribe("ns=1;s=Demo", null);
        }
        assertThrows(OpcUaException.class, () -> ua.subscribeEvents("ns=1;s=Nope"));
    }
}
