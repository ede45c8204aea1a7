/*
 * Checks history reads and edits on the test server's temperature variable. A class-level wait
 * first makes sure enough samples exist. The read test then compares raw, limited, streamed,
 * at-time, processed and event reads against one another, and the update test inserts, replaces,
 * removes and deletes entries and reads them back. The helpers time, value and raw turn data
 * values into instants and doubles and fetch raw history over a range.
 */
package com.calnovex.opcua;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** History reads and updates against the test server's in-memory history. */
class HistoryJobsTest extends ConnectedTest {
    static final String TEMPERATURE = "ns=1;s=Demo.Temperature";

    @BeforeAll
    static void awaitHistory() throws Exception {
        while (ua.readHistory(TEMPERATURE, Instant.now().minusSeconds(60), Instant.now(), 0).size() < 8) Thread.sleep(500);
    }

    static Instant time(OpcUaDataValue dv) {
        // Source timestamps are OPC UA DateTime ticks of 100 ns; subtracting the tick count
        // between the OPC UA epoch and the Java epoch and dividing by 10,000 ticks per millisecond
        // gives epoch milliseconds, dropping sub-millisecond precision.
        return Instant.ofEpochMilli((dv.sourceTimestamp() - 116_444_736_000_000_000L) / 10_000L);
    }

    static double value(OpcUaDataValue dv) { return dv.variant().asDouble(); }

    /**
     * Passes 0 as the limit for a full read; a positive limit caps the count, as the read test
     * shows with 5.
     */
    static List<OpcUaDataValue> raw(Instant start, Instant end) { return ua.readHistory(TEMPERATURE, start, end, 0); }

    @Test
    void readsReturnRawAggregatedAndEventHistory() {
        Instant end = Instant.now(), start = end.minusSeconds(60);
        List<OpcUaDataValue> raw = raw(start, end);
        for (int i = 0; i < raw.size(); i++) {
            // Every raw value lies inside start to end, and the timestamps strictly increase.
            assertFalse(time(raw.get(i)).isBefore(start) || time(raw.get(i)).isAfter(end));
            if (i > 0) assertTrue(time(raw.get(i)).isAfter(time(raw.get(i - 1))));
        }
        assertEquals(5, ua.readHistory(TEMPERATURE, start, end, 5).size());
        assertEquals(raw.size(), ua.readHistoryStream(TEMPERATURE, start, end).count());
        // An empty range, with start equal to end, streams nothing.
        assertEquals(0, ua.readHistoryStream(TEMPERATURE, end, end).count());

        OpcUaDataValue a = raw.get(1), b = raw.get(2);
        // mid lies halfway between the second and third samples; the value at mid must be within
        // 0.01 of their mean, so the read interpolates between them rather than returning a
        // neighbour.
        Instant mid = time(a).plus(Duration.between(time(a), time(b)).dividedBy(2));
        List<OpcUaDataValue> at = ua.readHistoryAtTime(TEMPERATURE, List.of(time(a), mid), false);
        assertEquals(value(a), value(at.get(0)), 1e-9);
        assertEquals((value(a) + value(b)) / 2, value(at.get(1)), 0.01);
        // An empty list of times yields an empty list.
        assertTrue(ua.readHistoryAtTime(TEMPERATURE, List.of(), true).isEmpty());

        Instant from = time(raw.get(0)), to = time(raw.get(4));
        // One interval as long as the whole range gives a single bucket covering samples 0 to 3;
        // sample 4 sits on the end bound and is left out, which the expected mean and maximum over
        // subList(0, 4) rely on.
        List<OpcUaDataValue> average = ua.readHistoryProcessed(TEMPERATURE, from, to,
                Duration.between(from, to).toMillis(), HistoryAggregate.AVERAGE);
        double expected = raw.subList(0, 4).stream().mapToDouble(HistoryJobsTest::value).average().orElseThrow();
        assertEquals(expected, value(average.get(0)), 1e-6);
        List<OpcUaDataValue> max = ua.readHistoryProcessed(TEMPERATURE, from, to, Duration.between(from, to).toMillis(),
                HistoryAggregate.MAXIMUM);
        assertEquals(raw.subList(0, 4).stream().mapToDouble(HistoryJobsTest::value).max().orElseThrow(), value(max.get(0)), 1e-9);
        // A zero interval is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> ua.readHistoryProcessed(TEMPERATURE, from, to, 0, HistoryAggregate.AVERAGE));

        // Event history of the Server object, capped at 4 events; at least one must be a tick
        // event with positive severity.
        List<OpcUaEventSubscription.EventArrivedEventArgs> events = ua.readHistoryEvents("i=2253", start, end, 4);
        assertEquals(4, events.size());
        assertTrue(events.stream().anyMatch(e -> e.message.startsWith("Tick ") && e.severity > 0));

        // For a node without history, the Safe variant returns the status while readHistory throws
        // OpcUaException.
        HistoryResult none = ua.readHistorySafe("ns=1;s=Demo.Int32", start, end, 0);
        assertEquals(Enums.StatusCode.BadHistoryOperationUnsupported, none.status());
        assertThrows(OpcUaException.class, () -> ua.readHistory("ns=1;s=Demo.Int32", start, end, 0));
    }

    @Test
    void updatesAndDeletesShowInLaterReads() {
        Instant end = Instant.now(), start = end.minusSeconds(60);
        // The live value of Demo.Double and its source timestamp t become a history entry for the
        // temperature variable at a time where it has no sample yet.
        try (OpcUaDataValue d = ua.read("ns=1;s=Demo.Double")) {
            double v = value(d);
            Instant t = time(d);
            assertEquals(List.of(Enums.StatusCode.Good), ua.updateHistory(TEMPERATURE, HistoryUpdateType.INSERT, List.of(d)));
            assertTrue(raw(t, t).stream().anyMatch(x -> value(x) == v));
            // Per-value results follow the update type: insert fails where a value exists, replace
            // fails where none exists, remove clears t, and update writes either way.
            assertEquals(List.of(Enums.StatusCode.Bad), ua.updateHistory(TEMPERATURE, HistoryUpdateType.INSERT, List.of(d)));
            assertEquals(List.of(Enums.StatusCode.Good), ua.updateHistory(TEMPERATURE, HistoryUpdateType.REPLACE, List.of(d)));
            assertEquals(List.of(Enums.StatusCode.Good), ua.updateHistory(TEMPERATURE, HistoryUpdateType.REMOVE, List.of(d)));
            assertTrue(raw(t, t).isEmpty());
            assertEquals(List.of(Enums.StatusCode.Bad), ua.updateHistory(TEMPERATURE, HistoryUpdateType.REPLACE, List.of(d)));
            assertEquals(List.of(Enums.StatusCode.Good), ua.updateHistory(TEMPERATURE, HistoryUpdateType.UPDATE, List.of(d)));
            assertEquals(1, raw(t, t).size());
            // Modified history at t keeps the earlier edits of the same value, so it holds at
            // least two entries.
            List<OpcUaDataValue> modified = ua.readHistoryModified(TEMPERATURE, t, t, 0, false);
            assertTrue(modified.stream().allMatch(x -> value(x) == v) && modified.size() >= 2);
        }
        List<OpcUaDataValue> before = raw(start, end);
        Instant cut = time(before.get(3));
        // Deleting from start to the fourth sample's time removes the three samples before it; the
        // end bound is kept, so the first remaining sample is at cut.
        assertEquals(Enums.StatusCode.Good, ua.deleteHistoryRange(TEMPERATURE, start, cut, false));
        List<OpcUaDataValue> after = raw(start, end);
        assertEquals(before.size() - 3, after.size());
        assertFalse(time(after.get(0)).isBefore(cut));
        // A node without history refuses deletion with a bad status.
        assertTrue(ua.deleteHistoryRange("ns=1;s=Demo.Int32", start, end, false).isBad());
    }
}
