package io.calnovex.opcua.sdktest;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The Runner's status matching, JSON writer and option parsing. */
class RunnerRulesTest {

    @Test
    void statusMatchesByNameOrClass() {
        assertTrue(Runner.statusMatches("BadNodeIdUnknown", "Bad"));
        assertTrue(Runner.statusMatches("BadNodeIdUnknown", "BadNodeIdUnknown"));
        assertTrue(Runner.statusMatches("Uncertain", "Any"));
        assertTrue(Runner.statusMatches("Bad", ""));
        assertFalse(Runner.statusMatches("Uncertain", "Good"));
        assertFalse(Runner.statusMatches("Good", "Bad"));
        assertFalse(Runner.statusMatches(null, "Bad"));
        assertFalse(Runner.statusMatches("BadTimeout", "BadNodeIdUnknown"));
    }

    @Test
    void toJsonEscapesAndNests() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("s", "a\"b\\c\nd\te\r");
        m.put("n", 3);
        m.put("list", List.of(true, Map.of()));
        m.put("none", null);
        assertEquals("{\n"
                + "  \"s\": \"a\\\"b\\\\c\\nd\\te\\r\",\n"
                + "  \"n\": 3,\n"
                + "  \"list\": [\n"
                + "    true,\n"
                + "    {\n"
                + "    }\n"
                + "  ],\n"
                + "  \"none\": null\n"
                + "}", Runner.toJson(m, 0));
    }

    @Test
    void parseArgsTakesPairsAndLastValue() {
        Map<String, String> m = Runner.parseArgs(new String[] {
                "--scenarios", "a.yaml", "--output", "x", "--output", "r.json", "--endpoint"});
        assertEquals("a.yaml", m.get("--scenarios"));
        assertEquals("r.json", m.get("--output"));
        assertFalse(m.containsKey("--endpoint"));
    }
}
