/*
 * Runs the two user-facing programs end to end against the test server: Demo in this JVM with its
 * console output captured, and the conformance Runner in a child JVM judged by its exit code and
 * report. The runner helper builds the child's command from this JVM's java binary and class path,
 * so the Runner loads the same classes as the tests.
 */
package com.calnovex.opcua;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** The Demo and the conformance Runner run as a user starts them. */
@ExtendWith(TestServer.class)
class ProgramsTest {

    @Test
    void demoRunsEverySectionToItsLastLine() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // System.out is swapped for a UTF-8 buffer so the non-ASCII output compares correctly; the
        // finally block restores it and clears the log callback even if Demo throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            com.calnovex.opcua.demo.Demo.main(new String[] {TestServer.URL});
        } finally {
            System.setOut(original);
            OpcUaStack.setLogCallback(null);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        // The captured text must end with the expected closing line and never contain the failure
        // marker, and the whole output serves as the assertion message.
        assertTrue(text.trim().endsWith("Demo 结束."), text);
        assertFalse(text.contains("失败"), text);
        // One marker per demo section, so a section that stops early leaves its marker out.
        for (String line : List.of("token: Anonymous", "路径解析到 NodeId = i=2258", "ns=1;s=Many", "-> i=2261 [Good]",
                "[notify] i=2258", "setMode 结果:", "实际取消: 0", "[event-srv] sev=", "processed buckets=", "delete 结果: Good")) {
            assertTrue(text.contains(line), line);
        }
    }

    /** Runs the Runner in its own JVM, as it ends with System.exit; returns its exit code. */
    private static int runner(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "io.calnovex.opcua.sdktest.Runner"));
        cmd.addAll(List.of(args));
        // The child's output is merged and discarded so it cannot fill a pipe and stall the child;
        // only the exit code is used.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A run longer than 3 minutes fails the test.
        assertTrue(p.waitFor(3, TimeUnit.MINUTES));
        return p.exitValue();
    }

    @Test
    @SuppressWarnings("unchecked")
    void runnerPassesTheShippedScenarios(@TempDir Path dir) throws Exception {
        Path report = dir.resolve("report.json");
        assertEquals(0, runner("--scenarios", "conformance/scenarios.yaml", "--output", report.toString(),
                "--endpoint", TestServer.URL));
        // SnakeYAML parses the JSON report, as JSON of this shape is also valid YAML; counts load
        // as Integers, which the equality checks against size rely on.
        Map<String, Object> r = new Yaml().load(Files.readString(report));
        List<Map<String, Object>> scenarios = (List<Map<String, Object>>) r.get("scenarios");
        assertEquals(scenarios.size(), r.get("total_count"));
        assertEquals(scenarios.size(), r.get("pass_count"));
        assertEquals(0, r.get("fail_count"));
        assertTrue(scenarios.stream().allMatch(s -> "PASS".equals(s.get("outcome"))));
    }

    @Test
    void runnerExitCodesTellMissingOptionsSchemaMismatchAndFailure(@TempDir Path dir) throws Exception {
        Path report = dir.resolve("report.json");
        // Without --scenarios the Runner exits with 2.
        assertEquals(2, runner("--output", report.toString()));
        // A schema_version other than 1 is also rejected with exit code 2.
        Path v2 = Files.writeString(dir.resolve("v2.yaml"), "schema_version: 2\nscenarios: []\n");
        assertEquals(2, runner("--scenarios", v2.toString(), "--output", report.toString()));
        // A single scenario that reads an unknown node must fail, giving exit code 1 and a FAIL
        // outcome in the report.
        Path failing = Files.writeString(dir.resolve("fail.yaml"), "schema_version: 1\nscenarios:\n"
                + "  - id: unknown_node\n    steps:\n      - op: connect\n"
                + "      - op: read\n        node_id: ns=1;s=NoSuchNode\n      - op: disconnect\n");
        assertEquals(1, runner("--scenarios", failing.toString(), "--output", report.toString(),
                "--endpoint", TestServer.URL));
        assertTrue(Files.readString(report).contains("\"outcome\": \"FAIL\""));
    }
}
