/*
 * Covers the session's node services against the test server: writes and reads of each basic type,
 * bad ids and writes, attribute reads, batch reads and browses, filtered and paged browsing, path
 * translation, node registration, the namespace table, server status, the asynchronous crawler and
 * decoding of custom structure bodies. The value helper unwraps a data value by its variant type
 * and closes it, so each read passed to it is used once. The ns=1 ids name nodes the test server
 * creates, such as the Demo object and the Many folder of 250 items.
 */
package com.calnovex.opcua;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Reads, writes, browsing, paths, registration, namespaces, server status, crawl and structures. */
class NodeJobsTest extends ConnectedTest {

    /**
     * Closes the data value it is given through try-with-resources on an existing variable, so
     * callers pass a fresh read and never touch it afterwards; DateTime comes back as the raw tick
     * count, and any type not listed comes back as a string.
     */
    private static Object value(OpcUaDataValue dv) {
        try (dv) {
            OpcUaVariant v = dv.variant();
            switch (v.getDataType()) {
                case Int32: return v.asInt32();
                case Double: return v.asDouble();
                case Boolean: return v.asBoolean();
                case DateTime: return v.asFileTime();
                default: return v.asString();
            }
        }
    }

    @Test
    void valuesWrittenAreReadBack() {
        try (OpcUaVariant i = new OpcUaVariant().setInt32(-77); OpcUaVariant d = new OpcUaVariant().setDouble(2.5);
             OpcUaVariant s = new OpcUaVariant().setString("héllo"); OpcUaVariant b = new OpcUaVariant().setBoolean(false);
             OpcUaVariant t = new OpcUaVariant().setDateTime(133_000_000_000_000_000L)) {
            // Five different write paths must each return Good; the reads below use the matching
            // read paths.
            assertEquals(Enums.StatusCode.Good, ua.write("ns=1;s=Demo.Int32", i));
            assertEquals(Enums.StatusCode.Good, ua.writeSafe("ns=1;s=Demo.Double", d));
            assertEquals(Enums.StatusCode.Good, ua.writeRange("ns=1;s=Demo.String", NumericRange.all(), s));
            assertEquals(Enums.StatusCode.Good, ua.nodes.get("ns=1;s=Demo.Boolean").write(b));
            assertEquals(Enums.StatusCode.Good, ua.write("ns=1;s=Demo.DateTime", t));
        }
        assertEquals(-77, value(ua.read("ns=1;s=Demo.Int32")));
        assertEquals(2.5, value(ua.readSafe("ns=1;s=Demo.Double").value()));
        // A null range reads the whole value, like NumericRange.all on the write side, and the
        // non-ASCII text shows the string round-trips unchanged.
        assertEquals("héllo", value(ua.readRange("ns=1;s=Demo.String", null)));
        assertEquals(false, value(ua.nodes.get("ns=1;s=Demo.Boolean").getValue()));
        assertEquals(133_000_000_000_000_000L, value(ua.read("ns=1;s=Demo.DateTime")));
    }

    @Test
    void badReadsAndWritesCarryTheirStatus() {
        // Bad ids come back as a data value carrying the status, not as an exception: a valid but
        // unknown id gives BadNodeIdUnknown, and an unparsable one gives BadNodeIdInvalid.
        try (OpcUaDataValue dv = ua.read("ns=1;s=NoSuchNode")) {
            assertEquals(Enums.StatusCode.BadNodeIdUnknown, dv.getStatusEnum());
        }
        try (OpcUaDataValue dv = ua.read("not a node id")) {
            assertEquals(Enums.StatusCode.BadNodeIdInvalid, dv.getStatusEnum());
        }
        try (OpcUaVariant v = new OpcUaVariant().setInt32(1)) {
            // Counter is read-only, so the write reports BadNotWritable; a string written to the
            // Double node must also give a bad status.
            assertEquals(Enums.StatusCode.BadNotWritable, ua.writeSafe("ns=1;s=Demo.Counter", v));
            assertTrue(ua.write("ns=1;s=Demo.Double", new OpcUaVariant().setString("x")).isBad());
        }
        // An index range on this Int32 node throws UnsupportedOperationException instead of
        // returning a status.
        assertThrows(UnsupportedOperationException.class, () -> ua.readRange("ns=1;s=Demo.Int32", NumericRange.single(0)));
    }

    @Test
    void nodeReadsItsAttributes() {
        OpcUaNode n = ua.nodes.get("ns=1;s=Demo.Int32");
        // The browse name carries its namespace index prefix, and the display name does not.
        assertEquals("1:Int32", n.getBrowseName());
        assertEquals("Int32", n.getDisplayName());
        assertEquals(Enums.NodeClass.Variable, n.getNodeClass());
        assertEquals("i=6", n.getDataTypeNodeId());
        assertTrue(n.isReadable() && n.isWritable());
        assertFalse(ua.nodes.get("ns=1;s=Demo.Counter").isWritable());
        // Reading the NodeId attribute returns the id as a string.
        try (OpcUaDataValue dv = n.readAttribute(Enums.AttributeId.NodeId)) {
            assertEquals("ns=1;s=Demo.Int32", dv.variant().asString());
        }
        assertEquals("Variables, a method and an alarm for the SDK's jobs", ua.nodes.get("ns=1;s=Demo").getDescription());
    }

    @Test
    void batchReadsAndBrowsesKeepTheirOrder() {
        // Results keep the input positions; the unknown id in the middle gives its own bad status
        // without failing its neighbours.
        List<OpcUaDataValue> got = ua.readMany(List.of("ns=1;s=Many.Item007", "ns=1;s=Nope", "ns=1;s=Many.Item249"),
                Enums.AttributeId.Value);
        assertEquals(7, value(got.get(0)));
        assertEquals(Enums.StatusCode.BadNodeIdUnknown, got.get(1).getStatusEnum());
        assertEquals(249, value(got.get(2)));
        // The Variable filter drops the Multiply method, an unknown start node gives an empty
        // list, and the 250-item Many folder gives only its first page of 100.
        List<List<Reference>> refs = ua.browseMany(List.of("ns=1;s=Demo", "ns=1;s=Nope", "ns=1;s=Many"),
                Enums.NodeClass.Variable);
        assertTrue(names(refs.get(0)).containsAll(List.of("Int32", "Counter", "Temperature")));
        assertFalse(names(refs.get(0)).contains("Multiply"));
        assertTrue(refs.get(1).isEmpty());
        assertEquals(100, refs.get(2).size());
    }

    /**
     * Browse names of the references, in browse order.
     */
    private static List<String> names(List<Reference> refs) {
        return refs.stream().map(Reference::getBrowseName).collect(Collectors.toList());
    }

    @Test
    void browseFindsChildrenByClassAndName() {
        // Unfiltered children include the method as well as the variables.
        List<String> all = names(ua.nodes.get("ns=1;s=Demo").getChildren());
        assertTrue(all.containsAll(List.of("Int32", "Double", "String", "Boolean", "DateTime", "Multiply")));
        // Only the Method class passes the filter, so Multiply is the single result.
        assertEquals(List.of("Multiply"), names(ua.browseFiltered("ns=1;s=Demo", Enums.NodeClass.Method,
                BrowseDirection.FORWARD, null, true, 0)));
        // get finds a child by its browse name without the prefix and returns null when none
        // matches.
        assertEquals("ns=1;s=Demo.Counter", ua.nodes.objects().get("Demo").get("Counter").getNodeId());
        assertNull(ua.nodes.get("ns=1;s=Demo").get("Nothing"));
        assertTrue(names(ua.nodes.root().getChildren()).containsAll(List.of("Objects", "Types", "Views")));
        assertTrue(names(ua.nodes.types().getChildren()).contains("DataTypes"));
        assertNotNull(ua.nodes.views().getChildren());
        assertTrue(names(ua.nodes.server().getChildren()).contains("ServerStatus"));
        // browseSafe reports the same two bad codes that reads give, as a status on the result.
        BrowseResult bad = ua.browseSafe("ns=1;s=Nope");
        assertEquals(Enums.StatusCode.BadNodeIdUnknown, bad.status());
        assertEquals(Enums.StatusCode.BadNodeIdInvalid, ua.browseSafe("bogus").status());
    }

    @Test
    void browsePagesThroughAFolderLargerThanAPage() {
        // Twelve plain browses in a row each return the same first page of 100.
        for (int i = 0; i < 12; i++) assertEquals(100, ua.browse("ns=1;s=Many").size());
        BrowsePage first = ua.browseWithPaging("ns=1;s=Many");
        assertEquals(100, first.references.size());
        assertTrue(first.hasMore());
        // With false the continuation point stays usable, and the second page must start at a
        // different node.
        BrowsePage second = ua.browseNext(first.continuationPoint, false);
        assertEquals(100, second.references.size());
        assertNotEquals(first.references.get(0).getNodeId(), second.references.get(0).getNodeId());
        // With true the continuation point is released, and the returned page is empty.
        BrowsePage released = ua.browseNext(second.continuationPoint, true);
        assertTrue(released.references.isEmpty());
        // browseAll follows continuation points to the end, giving 250 distinct node ids.
        List<Reference> all = ua.browseAll("ns=1;s=Many");
        assertEquals(250, all.stream().map(Reference::getNodeId).distinct().count());
        // With 2 as its last argument, browseAll stops after two pages of 100.
        assertEquals(200, ua.browseAll("ns=1;s=Many", Enums.NodeClass.Unspecified, 2).size());
    }

    @Test
    void pathsResolveToTheNodesBrowseFinds() {
        String browsed = ua.nodes.get("ns=1;s=Demo").get("Temperature").getNodeId();
        // An absolute path starts at the root with a leading slash, and a path from a node omits
        // it; both use prefixed names and reach the node that browsing found.
        assertEquals(browsed, ua.resolve("/Objects/1:Demo/1:Temperature").getNodeId());
        assertEquals(browsed, ua.nodes.objects().resolve("1:Demo/1:Temperature").getNodeId());
        // An unresolved path gives null.
        assertNull(ua.resolve("/Objects/1:Demo/1:Nothing"));
        // Each entry pairs a start node with a relative path, and results keep the entry order;
        // from the Server object, ServerStatus/CurrentTime resolves to i=2258, while a path ending
        // in a missing name gives a null id and a bad status.
        List<TranslateResult> r = ua.translateBrowsePaths(List.of(
                Map.entry("i=2253", "ServerStatus/CurrentTime"), Map.entry("i=85", "1:Demo/Nothing")));
        assertEquals("i=2258", r.get(0).nodeId);
        assertEquals(Enums.StatusCode.Good, r.get(0).status);
        assertNull(r.get(1).nodeId);
        assertTrue(r.get(1).status.isBad());
        // One start node with several paths returns the ids in path order.
        assertEquals(List.of("ns=1;s=Demo.Int32", "ns=1;s=Demo.Multiply"), ua.translateBrowsePathsAt("ns=1;s=Demo",
                List.of("1:Int32", "1:Multiply")).stream().map(t -> t.nodeId).collect(Collectors.toList()));
    }

    @Test
    void registeredNodesReadLikeTheOriginal() {
        // The registered id may differ from the given one, yet a read through it returns the same
        // value, 42.
        List<String> reg = ua.registerNodes(List.of("ns=1;s=Many.Item042"));
        assertEquals(1, reg.size());
        assertEquals(42, value(ua.read(reg.get(0))));
        assertEquals(Enums.StatusCode.Good, ua.unregisterNodes(reg));
        // An unparsable id makes registerNodes throw rather than return a status.
        assertThrows(OpcUaException.class, () -> ua.registerNodes(List.of("bogus")));
    }

    @Test
    void namespacesListAndMakeNodeIds() {
        // Index 0 is the standard OPC UA namespace and index 1 the test server's own URI, which is
        // read rather than hard-coded; an unknown URI gives -1.
        assertEquals(2, ua.namespaces.size());
        assertEquals(0, ua.namespaces.indexOf("http://opcfoundation.org/UA/"));
        String own = ua.namespaces.get(1);
        assertEquals(1, ua.namespaces.indexOf(own));
        assertEquals(-1, ua.namespaces.indexOf("urn:none"));
        List<String> iterated = new ArrayList<>();
        ua.namespaces.forEach(iterated::add);
        assertEquals(List.of("http://opcfoundation.org/UA/", own), iterated);
        assertEquals(Enums.StatusCode.Good, ua.namespaces.reload());
        // makeString and makeNumeric turn a namespace URI into its index, giving ns=1 for the
        // server's own URI and no prefix for namespace 0.
        assertEquals("ns=1;s=Demo.Int32", ua.nodes.makeString(own, "Demo.Int32").getNodeId());
        assertEquals("i=2253", ua.nodes.makeNumeric("http://opcfoundation.org/UA/", 2253).getNodeId());
        // A node made this way reads its attributes like a browsed node.
        assertEquals(Enums.NodeClass.Variable, ua.nodes.makeString(own, "Demo.Int32").getNodeClass());
    }

    @Test
    void serverStatusComesFromTheServer() {
        assertEquals(ServerState.Running, ua.readServerState());
        Instant now = ua.readCurrentTime();
        // Server time must lie within 5 seconds of the local clock, in either direction.
        assertTrue(Duration.between(now, Instant.now()).abs().toSeconds() < 5);
        ServerStatus st = ua.readServerStatus();
        assertEquals(ServerState.Running, st.state());
        assertEquals("Calnovex OPC UA test server", st.build().productName());
        // A start time before the current time shows both fields were decoded.
        assertTrue(st.startTime().isBefore(st.currentTime()));
    }

    @Test
    void crawlerHonoursClassDepthCapsAndCancel() throws Exception {
        List<Integer> progress = new ArrayList<>();
        // Limits 3 and 30 give exactly 30 nodes under the Many folder, and the progress callback's
        // last count equals that cap.
        CrawlResult capped = new BrowseCrawler(ua, 3, 30, Enums.NodeClass.Unspecified)
                .crawlAsync("ns=1;s=Many", (n, id) -> progress.add(n), null).get(30, TimeUnit.SECONDS);
        assertEquals(30, capped.allNodes().size());
        assertEquals(30, progress.get(progress.size() - 1));
        // With 1 as the depth and the Variable class, every node found is a variable and only the
        // Demo start node appears as a parent.
        CrawlResult variables = new BrowseCrawler(ua, 1, 1000, Enums.NodeClass.Variable)
                .crawlAsync("ns=1;s=Demo", null, null).get(30, TimeUnit.SECONDS);
        assertTrue(variables.allNodes().stream().allMatch(n -> n.nodeClass() == Enums.NodeClass.Variable));
        assertTrue(variables.allNodes().stream().anyMatch(n -> n.nodeId().equals("ns=1;s=Demo.Temperature")));
        assertEquals(List.of("ns=1;s=Demo"), new ArrayList<>(variables.childrenByParent().keySet()));
        // A cancel flag set before the crawl starts yields an empty result, here with a null start
        // node.
        CrawlResult cancelled = new BrowseCrawler(ua).crawlAsync(null, null, new AtomicBoolean(true))
                .get(30, TimeUnit.SECONDS);
        assertTrue(cancelled.allNodes().isEmpty());
    }

    @Test
    void structuresDecodeOptionalUnionArrayAndNestedFields() {
        StructDecoder decoder = new StructDecoder(ua);
        StructDefinition point = new StructDefinition();
        point.dataTypeId = "ns=1;i=100";
        // Tags has 1 as its third argument rather than -1, and it decodes as a list of strings
        // while X decodes as a single double.
        point.fields = List.of(new StructField("X", "i=11", -1), new StructField("Tags", "i=12", 1));
        StructDefinition outer = new StructDefinition();
        outer.dataTypeId = "ns=1;i=101";
        // Optional fields depend on a leading 32-bit mask with one bit per optional field in field
        // order: Note is bit 0 and Count is bit 1.
        outer.kind = StructDefinition.Kind.StructureWithOptionalFields;
        StructField note = new StructField("Note", "i=12", -1);
        note.isOptional = true;
        StructField count = new StructField("Count", "i=7", -1);
        count.isOptional = true;
        outer.fields = List.of(new StructField("Id", "i=6", -1), note, count, new StructField("At", "ns=1;i=100", -1));
        StructDefinition choice = new StructDefinition();
        choice.dataTypeId = "ns=1;i=102";
        // A union body starts with a 32-bit switch value; the union test shows 2 selecting the
        // second field, B.
        choice.kind = StructDefinition.Kind.Union;
        choice.fields = List.of(new StructField("A", "i=6", -1), new StructField("B", "i=1", -1));
        // Definitions are registered before decoding, including the point type nested in At.
        decoder.registerDefinition(point);
        decoder.registerDefinition(outer);
        decoder.registerDefinition(choice);

        // Little-endian, as the OPC UA binary encoding requires.
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // Mask 0b10 sets only bit 1, so Note is absent and Count present; then come Id -5, Count
        // 9, X 1.5 and a Tags length of 2.
        b.putInt(0b10).putInt(-5).putInt(9).putDouble(1.5).putInt(2);
        // Each string is a 32-bit length followed by its UTF-8 bytes.
        for (String t : new String[] {"a", "bc"}) b.putInt(t.length()).put(t.getBytes(StandardCharsets.UTF_8));
        // Only the written bytes are passed, 35 in all: 4 for the mask, 4 each for Id, Count and
        // the Tags length, 8 for X, then 5 and 6 for the two strings.
        Map<String, Object> m = decoder.decodeBody(java.util.Arrays.copyOf(b.array(), b.position()), "ns=1;i=101");
        // Count decodes as a Long, and the nested point comes back as its own map.
        assertEquals(Map.of("Id", -5, "Count", 9L, "At", Map.of("X", 1.5, "Tags", List.of("a", "bc"))), m);
        assertFalse(m.containsKey("Note"));
        // Cut to 10 bytes, the body ends inside Count; decoding reports a _status entry instead of
        // throwing.
        assertTrue(decoder.decodeBody(java.util.Arrays.copyOf(b.array(), 10), "ns=1;i=101").containsKey("_status"));
        // Switch value 2 selects B, and the single byte 1 decodes as true.
        byte[] union = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).putInt(2).put((byte) 1).array();
        assertEquals(Map.of("B", true), decoder.decodeBody(union, "ns=1;i=102"));
        // An unregistered type id also yields a _status entry.
        assertTrue(decoder.decodeBody(new byte[] {1}, "ns=1;i=999").containsKey("_status"));
    }
}
