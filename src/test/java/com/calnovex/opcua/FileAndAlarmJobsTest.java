/*
 * Exercises a server-side file object and an alarm condition through the session inherited from
 * ConnectedTest. The file test uploads a local file and downloads it back, then drives open, seek,
 * read, write and close by hand. The alarm tests first wait for the alarm to fire, then step it
 * through acknowledge, confirm, comment, disable and enable, shelving and condition refresh. The
 * helpers text and flag resolve a browse path under the alarm node and read the value found there,
 * so every state check goes back to the server.
 */
package com.calnovex.opcua;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The test server's FileType object through OpcUaFile, and its alarm through AlarmConditionApi. */
class FileAndAlarmJobsTest extends ConnectedTest {
    static final String FILE = "ns=1;s=DemoFile", ALARM = "ns=1;s=Demo.TemperatureAlarm";

    @Test
    void fileUploadsDownloadsAndMovesItsPosition(@TempDir Path dir) throws Exception {
        // 279 bytes: values 1 to 255 in the first 255 slots, then the first 24 characters of the
        // text, so offsets 250 to 252 hold 251, 252 and 253.
        byte[] content = new byte[255 + 24];
        for (int i = 0; i < 255; i++) content[i] = (byte) (i + 1);
        System.arraycopy(" and some text at the end".getBytes(StandardCharsets.US_ASCII), 0, content, 255, 24);
        Path up = Files.write(dir.resolve("up.bin"), content), down = dir.resolve("down.bin");
        // Collects the bytes-done figure from each progress callback.
        List<Long> progress = new ArrayList<>();
        try (OpcUaFile f = new OpcUaFile(ua, FILE)) {
            assertTrue(f.writable() && f.userWritable());
            assertEquals(Enums.StatusCode.Good, f.uploadFrom(up, (done, total) -> progress.add(done)));
            // Exactly two reports are expected, 0 before any transfer and 279 at the end; more
            // calls or a different total break this check.
            assertEquals(List.of(0L, (long) content.length), progress);
            assertEquals(content.length, f.size());
            // A null callback must be accepted when no progress is wanted.
            assertEquals(Enums.StatusCode.Good, f.downloadTo(down, null));
            assertArrayEquals(content, Files.readAllBytes(down));

            assertEquals(Enums.StatusCode.Good, f.open(OpcUaFile.Mode.READ));
            assertEquals(1, f.openCount());
            // A second open on a handle that is already open is refused with the SDK's
            // invalid-argument code.
            assertEquals(Enums.StatusCode.CalnovexInvalidArgument, f.open(OpcUaFile.Mode.READ));
            assertEquals(Enums.StatusCode.Good, f.setPosition(250));
            assertEquals(250L, f.getPosition().getValue());
            // After seeking to 250, three bytes come from offsets 250, 251 and 252, whose values
            // are 251, 252 and 253, and the position then moves to 253.
            assertArrayEquals(new byte[] {(byte) 251, (byte) 252, (byte) 253}, f.read(3).getValue());
            assertEquals(253L, f.getPosition().getValue());
            assertEquals(Enums.StatusCode.Good, f.closeFile());
            assertEquals(0, f.openCount());
            // With the handle closed, reads and writes fail with the invalid-argument code.
            assertEquals(Enums.StatusCode.CalnovexInvalidArgument, f.read(3).getKey());
            assertEquals(Enums.StatusCode.CalnovexInvalidArgument, f.write(new byte[] {1}));
            // Mode flags combine by bitwise OR; the cast brings the int result back to the byte
            // that open takes.
            assertEquals(Enums.StatusCode.Good, f.open((byte) (OpcUaFile.Mode.READ | OpcUaFile.Mode.WRITE)));
            // The new handle starts at position 0, so the write replaces the first three bytes,
            // which the seek back to 0 and the read then show.
            assertEquals(Enums.StatusCode.Good, f.write("xyz".getBytes(StandardCharsets.US_ASCII)));
            assertEquals(Enums.StatusCode.Good, f.setPosition(0));
            assertEquals("xyz", new String(f.read(3).getValue(), StandardCharsets.US_ASCII));
        }
        // Uploading a path that does not exist returns the invalid-argument code rather than
        // throwing.
        assertEquals(Enums.StatusCode.CalnovexInvalidArgument, new OpcUaFile(ua, FILE).uploadFrom(dir.resolve("none"), null));
    }

    /**
     * Resolves a browse path relative to the alarm node, reads that variable as text and closes
     * the data value before returning.
     */
    private static String text(String path) {
        try (OpcUaDataValue dv = ua.read(ua.resolve(ALARM, path).getNodeId())) {
            return dv.variant().asString();
        }
    }

    private static boolean flag(String path) {
        try (OpcUaDataValue dv = ua.read(ua.resolve(ALARM, path).getNodeId())) {
            return dv.variant().asBoolean();
        }
    }

    /**
     * ISO-8859-1 turns every character below 256 into one byte of the same value, so a string
     * whose characters carry byte values comes back as those bytes.
     */
    private static byte[] eventId() { return text("EventId").getBytes(StandardCharsets.ISO_8859_1); }

    @Test
    void alarmIsAcknowledgedConfirmedCommentedAndToggled() throws Exception {
        // Waits up to 40 seconds, checking every 200 ms, for the alarm to be active and not yet
        // acknowledged, since the acknowledge calls below need an unacked event.
        long end = System.currentTimeMillis() + 40_000;
        while (!(flag("ActiveState/Id") && !flag("AckedState/Id")) && System.currentTimeMillis() < end) Thread.sleep(200);
        // If the wait timed out, this check ends the test with a message instead of letting the
        // acknowledge calls fail without one.
        assertFalse(flag("AckedState/Id"), "the alarm did not become active");
        // A null event id is rejected with the invalid-argument code, while an empty or unknown id
        // only has to give some bad status.
        assertEquals(Enums.StatusCode.CalnovexInvalidArgument, AlarmConditionApi.acknowledge(ua, ALARM, null, "x"));
        assertTrue(AlarmConditionApi.acknowledge(ua, ALARM, new byte[0], "x").isBad());
        assertTrue(AlarmConditionApi.acknowledge(ua, ALARM, "stale".getBytes(StandardCharsets.US_ASCII), "x").isBad());
        // Each call reads the current EventId again, so it names the latest event of the
        // condition.
        assertEquals(Enums.StatusCode.Good, AlarmConditionApi.acknowledge(ua, ALARM, eventId(), "seen"));
        assertTrue(flag("AckedState/Id"));
        assertEquals(Enums.StatusCode.Good, AlarmConditionApi.confirm(ua, ALARM, eventId(), "done"));
        assertTrue(flag("ConfirmedState/Id"));
        // The comment text then becomes the value of the condition's Comment variable.
        assertEquals(Enums.StatusCode.Good, AlarmConditionApi.addComment(ua, ALARM, eventId(), "a note"));
        assertEquals("a note", text("Comment"));
        assertEquals(Enums.StatusCode.Good, AlarmConditionApi.disableCondition(ua, ALARM));
        assertFalse(flag("EnabledState/Id"));
        assertEquals(Enums.StatusCode.Good, AlarmConditionApi.enableCondition(ua, ALARM));
        assertTrue(flag("EnabledState/Id"));
    }

    @Test
    void alarmIsShelvedAndUnshelved() {
        // The shelving calls take the node id of the ShelvingState child, not the alarm's own id.
        String shelving = ua.resolve(ALARM, "ShelvingState").getNodeId();
        assertEquals(Enums.StatusCode.Good, AlarmConditionApi.oneShotShelve(ua, shelving));
        assertEquals("OneShotShelved", text("ShelvingState/CurrentState"));
        assertEquals(Enums.StatusCode.Good, AlarmConditionApi.unshelve(ua, shelving));
        assertEquals("Unshelved", text("ShelvingState/CurrentState"));
        assertEquals(Enums.StatusCode.Good, AlarmConditionApi.timedShelve(ua, shelving, 60_000));
        assertEquals("TimedShelved", text("ShelvingState/CurrentState"));
        assertEquals(Enums.StatusCode.Good, AlarmConditionApi.unshelve(ua, shelving));
        // Negative and NaN times are refused with the invalid-argument code, and the unchanged
        // Unshelved state confirms neither call shelved the alarm.
        assertEquals(Enums.StatusCode.CalnovexInvalidArgument, AlarmConditionApi.timedShelve(ua, shelving, -1));
        assertEquals(Enums.StatusCode.CalnovexInvalidArgument, AlarmConditionApi.timedShelve(ua, shelving, Double.NaN));
        assertEquals("Unshelved", text("ShelvingState/CurrentState"));
    }

    @Test
    void conditionRefreshReplaysConditionsToTheSubscription() throws Exception {
        // A copy-on-write list, since event callbacks can add to it while the test thread reads
        // it.
        List<String> types = new CopyOnWriteArrayList<>();
        try (OpcUaSubscription sub = ua.createSubscription(100);
             OpcUaEventSubscription ev = ua.subscribeEvents("i=2253", sub)) {
            ev.onEventArrived.add(e -> types.add(e.eventType));
            // A refresh replays current conditions between refresh start and end events, i=2787
            // and i=2788 in the OPC UA standard; once the end event is seen, the start event must
            // already be in the list.
            assertEquals(Enums.StatusCode.Good, AlarmConditionApi.conditionRefresh(ua, sub.getSubscriptionId()));
            SubscriptionJobsTest.await(() -> types.contains("i=2788"), 5000);
            assertTrue(types.contains("i=2787"));
            // Cleared so the second wait can only be met by events from the second refresh.
            types.clear();
            // The SDK keeps the event item's handle to itself; the test server does not check the item.
            int item = sub.add("ns=1;s=Demo.Counter", null);
            // conditionRefresh2 also names a monitored item id, here the data item just added.
            assertEquals(Enums.StatusCode.Good, AlarmConditionApi.conditionRefresh2(ua, sub.getSubscriptionId(), item));
            SubscriptionJobsTest.await(() -> types.contains("i=2788"), 5000);
        }
    }
}
