/*
 * Runs a YAML list of OPC UA scenarios against one endpoint and writes a JSON report and a console
 * summary. main reads the flags and checks schema_version. It picks the endpoint and server kind
 * in the order flag, then YAML, then default, and passes each scenario map to execScenario, which
 * returns an ordered result map. Inside one scenario the steps share the session, the
 * subscription, the last monitored-item handle, the last continuation point and a notification
 * counter. So ops such as read or subscription_add need an earlier connect or create_subscription
 * step. toJson renders the finished report.
 */
package io.calnovex.opcua.sdktest;

import com.calnovex.opcua.ApplicationDescription;
import com.calnovex.opcua.BrowsePage;
import com.calnovex.opcua.EndpointDescription;
import com.calnovex.opcua.Enums;
import com.calnovex.opcua.ModifySubscriptionResult;
import com.calnovex.opcua.OpcUaDataValue;
import com.calnovex.opcua.OpcUaDiscovery;
import com.calnovex.opcua.OpcUaException;
import com.calnovex.opcua.OpcUaSession;
import com.calnovex.opcua.OpcUaSubscription;
import com.calnovex.opcua.OpcUaVariant;
import com.calnovex.opcua.Reference;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.yaml.snakeyaml.Yaml;

/**
 * Java SDK client 跨 server 一致性 runner。
 *
 * 用法:
 *   java io.calnovex.opcua.sdktest.Runner \
 *     --scenarios conformance/scenarios.yaml \
 *     --output conformance/results/java-<server>.json \
 *     [--endpoint opc.tcp://...] [--server-kind ...]
 */
public class Runner {

    /**
     * Written to the report's "lang" field.
     */
    static final String LANG = "java";
    /**
     * The only schema_version the runner accepts; a scenario file without that key is treated as
     * this version.
     */
    static final int SCHEMA_VERSION = 1;

    /**
     * Exit status is 2 for a missing required flag or a schema mismatch, 1 when any scenario ends
     * FAIL, and 0 otherwise, so SKIP outcomes never change it; I/O and YAML errors propagate out
     * of main.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> opts = parseArgs(args);
        String yamlPath = require(opts, "--scenarios");
        String outPath = require(opts, "--output");
        String epOverride = opts.get("--endpoint");
        String serverKindOverride = opts.get("--server-kind");

        Yaml yaml = new Yaml();
        Map<String, Object> sf;
        try (FileInputStream in = new FileInputStream(yamlPath)) {
            // The top level of the YAML is used as a map of settings such as schema_version,
            // target_endpoint, server_kind and scenarios.
            sf = yaml.load(in);
        }
        // The cast through Number accepts any numeric YAML scalar, whether Integer or Long.
        int schema = ((Number) sf.getOrDefault("schema_version", SCHEMA_VERSION)).intValue();
        if (schema != SCHEMA_VERSION) {
            System.err.println("[java_runner] schema_version mismatch: yaml=" + schema + ", runner=" + SCHEMA_VERSION);
            System.exit(2);
        }

        // A command-line flag wins over the YAML value, which wins over the built-in default.
        String endpoint = epOverride != null ? epOverride
                : (String) sf.getOrDefault("target_endpoint", "opc.tcp://localhost:4840");
        String serverKind = serverKindOverride != null ? serverKindOverride
                : (String) sf.getOrDefault("server_kind", "any");

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> scenarios = (List<Map<String, Object>>) sf.getOrDefault("scenarios", new ArrayList<>());

        System.out.printf("[java_runner] endpoint=%s, server_kind=%s, scenarios=%d%n",
                endpoint, serverKind, scenarios.size());

        List<Map<String, Object>> resultsList = new ArrayList<>();
        int pass = 0, fail = 0, skip = 0;
        // Scenarios run one after another, and each opens and closes its own session, so one
        // scenario cannot leak state into the next.
        for (Map<String, Object> sc : scenarios) {
            Map<String, Object> rs = execScenario(endpoint, serverKind, sc);
            String oc = (String) rs.get("outcome");
            // Any outcome other than PASS or FAIL is counted as a skip, which in practice is SKIP.
            if ("PASS".equals(oc)) pass++;
            else if ("FAIL".equals(oc)) fail++;
            else skip++;
            // The console line shows fail_reason when one was set and falls back to the scenario
            // description otherwise.
            String reason = (String) rs.get("fail_reason");
            String desc = (String) rs.getOrDefault("desc", "");
            System.out.printf("  [%-4s] %-28s %7.1f ms  %s%n",
                    oc, sc.get("id"),
                    ((Number) rs.get("duration_ms")).doubleValue(),
                    reason != null ? reason : desc);
            resultsList.add(rs);
        }

        // LinkedHashMap keeps the keys in insertion order, so the JSON fields appear in exactly
        // this order.
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("lang", LANG);
        report.put("endpoint", endpoint);
        report.put("server_kind", serverKind);
        report.put("schema_version", schema);
        // The version fields are always written as empty strings.
        report.put("sdk_version", "");
        report.put("core_version", "");
        // Instant.toString gives an ISO-8601 UTC timestamp ending in Z.
        report.put("timestamp_utc", Instant.now().toString());
        report.put("total_count", scenarios.size());
        report.put("pass_count", pass);
        report.put("fail_count", fail);
        report.put("skip_count", skip);
        report.put("scenarios", resultsList);

        try (FileWriter w = new FileWriter(outPath)) {
            w.write(toJson(report, 0));
        }
        System.out.printf("[java_runner] written: %s%n", outPath);
        System.out.printf("[java_runner] PASS %d, FAIL %d, SKIP %d%n", pass, fail, skip);
        System.exit(fail == 0 ? 0 : 1);
    }

    /**
     * Returns a map keyed id, desc, outcome, steps, then fail_reason and duration_ms when set. The
     * scenario outcome starts as PASS. It becomes SKIP only on a server_compat mismatch and FAIL
     * at the first failing step. A step that ends SKIP leaves it unchanged.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> execScenario(String endpoint, String serverKind, Map<String, Object> sc) {
        long t0 = System.nanoTime();
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("id", sc.get("id"));
        rs.put("desc", sc.getOrDefault("desc", ""));
        rs.put("outcome", "PASS");
        List<Map<String, Object>> stepResults = new ArrayList<>();
        // The same list object is stored in rs and filled in later, so steps added below appear in
        // the result without being put again.
        rs.put("steps", stepResults);

        String compat = (String) sc.getOrDefault("server_compat", "any");
        // "any" on the scenario side matches every server; otherwise the names must be equal. For
        // example, server_compat "foo" with serverKind "any" is skipped, because "any" is only a
        // wildcard on the scenario side.
        if (!"any".equals(compat) && !compat.equals(serverKind)) {
            rs.put("outcome", "SKIP");
            rs.put("fail_reason", "requires server_compat=" + compat + ", current=" + serverKind);
            rs.put("duration_ms", (System.nanoTime() - t0) / 1e6);
            return rs;
        }

        // State shared by all steps of this scenario: the session from connect, the current
        // subscription, and the results of earlier steps that later steps consume.
        OpcUaSession ua = null;
        OpcUaSubscription sub = null;
        // Handle returned by the latest subscription_add, where 0 means none was added yet.
        int[] lastMiHandle = {0};
        // Continuation point saved by browse_with_paging for the following browse_next.
        byte[][] lastCp = {null};
        // Incremented by the data-change listener registered in create_subscription and read by
        // wait_notifications; notifBaseline holds the count already consumed by earlier waits.
        AtomicInteger notifCount = new AtomicInteger(0);
        int[] notifBaseline = {0};

        // The finally below closes whatever session and subscription are still open when the loop
        // ends, including scenarios with no disconnect step.
        try {
            List<Map<String, Object>> steps = (List<Map<String, Object>>) sc.getOrDefault("steps", new ArrayList<>());
            for (Map<String, Object> step : steps) {
                long ts = System.nanoTime();
                Map<String, Object> sr = new LinkedHashMap<>();
                String op = (String) step.get("op");
                sr.put("op", op);
                // Each step starts as PASS with status Good and is downgraded by the code below.
                sr.put("outcome", "PASS");
                sr.put("status", "Good");
                sr.put("detail", "");
                try {
                    // A step without an op makes the string switch throw NullPointerException,
                    // which the generic catch records as FAIL.
                    switch (op) {
                        case "connect" -> {
                            ua = new OpcUaSession(endpoint);
                            ua.connect();
                            // Turns a connect that returns without error but leaves the session
                            // unconnected into a FAIL.
                            if (!ua.isConnected()) throw new RuntimeException("State != Connected");
                            sr.put("detail", "Connected");
                        }
                        case "disconnect" -> {
                            // The subscription is closed before the session it belongs to, and
                            // both references are cleared so later steps see no session.
                            if (sub != null) { sub.close(); sub = null; }
                            if (ua != null) { ua.disconnect(); ua.close(); ua = null; }
                            sr.put("detail", "Disconnected");
                        }
                        case "read" -> {
                            if (ua == null) throw new RuntimeException("no session");
                            String node = (String) step.get("node_id");
                            // A missing or unknown attribute name falls back to the Value
                            // attribute.
                            Enums.AttributeId attr = parseAttr((String) step.get("attribute"));
                            // try-with-resources closes the data value once its status and variant
                            // have been recorded.
                            try (OpcUaDataValue dv = ua.read(node, attr)) {
                                Enums.StatusCode st = dv.getStatusEnum();
                                sr.put("status", st.name());
                                // Without expect_status the read must return exactly Good; see
                                // statusMatches for the wildcard forms.
                                String exp = (String) step.getOrDefault("expect_status", "Good");
                                if (!statusMatches(st.name(), exp))
                                    throw new RuntimeException("status=" + st.name() + ", expected " + exp);
                                // The value type is checked only when the step names one.
                                String expectType = (String) step.get("expect_value_type");
                                OpcUaVariant v = dv.variant();
                                if (expectType != null && !valueTypeMatches(v, expectType))
                                    throw new RuntimeException("value type mismatch, want " + expectType);
                                sr.put("value_repr", normalizeVariant(v));
                                sr.put("detail", "node=" + node);
                            }
                        }
                        case "write" -> {
                            if (ua == null) throw new RuntimeException("no session");
                            String node = (String) step.get("node_id");
                            Enums.AttributeId attr = parseAttr((String) step.get("attribute"));
                            try (OpcUaVariant v = new OpcUaVariant()) {
                                // Only the first value_* key found is used, in the order int32,
                                // double, string, bool; a step with both value_int32 and
                                // value_double writes the int32.
                                if (step.containsKey("value_int32")) {
                                    v.setInt32(toInt(step.get("value_int32")));
                                } else if (step.containsKey("value_double")) {
                                    v.setDouble(toDouble(step.get("value_double")));
                                } else if (step.containsKey("value_string")) {
                                    v.setString(String.valueOf(step.get("value_string")));
                                } else if (step.containsKey("value_bool")) {
                                    v.setBoolean(toBool(step.get("value_bool")));
                                } else throw new RuntimeException("write missing value_*");
                                // write reports the status as a return value, and it is checked
                                // with the same rule as read.
                                Enums.StatusCode st = ua.write(node, v, attr);
                                sr.put("status", st.name());
                                String exp = (String) step.getOrDefault("expect_status", "Good");
                                if (!statusMatches(st.name(), exp))
                                    throw new RuntimeException("status=" + st.name() + ", expected " + exp);
                                sr.put("detail", "node=" + node + ", status=" + st.name());
                            }
                        }
                        case "browse" -> {
                            if (ua == null) throw new RuntimeException("no session");
                            String node = (String) step.get("node_id");
                            List<Reference> refs = ua.browse(node);
                            // Without expect_min_count an empty browse result fails, because at
                            // least one reference is required.
                            int minc = step.containsKey("expect_min_count")
                                    ? toInt(step.get("expect_min_count")) : 1;
                            if (refs.size() < minc) throw new RuntimeException(
                                    "got " + refs.size() + " refs, need >=" + minc);
                            String contains = (String) step.get("expect_contains_node_id");
                            if (contains != null) {
                                boolean found = false;
                                // Node ids are compared as exact strings.
                                for (Reference r : refs) if (contains.equals(r.getNodeId())) { found = true; break; }
                                if (!found) throw new RuntimeException("refs do not contain " + contains);
                            }
                            sr.put("detail", "refs=" + refs.size());
                            sr.put("value_repr", String.valueOf(refs.size()));
                        }
                        case "browse_with_paging" -> {
                            if (ua == null) throw new RuntimeException("no session");
                            String node = (String) step.get("node_id");
                            BrowsePage page = ua.browseWithPaging(node);
                            // Saved for a later browse_next; a null or empty point makes that step
                            // SKIP instead of failing.
                            lastCp[0] = page.continuationPoint;
                            sr.put("detail", "refs=" + page.references.size() + ", cp="
                                    + (lastCp[0] == null ? "null" : lastCp[0].length + " bytes"));
                            sr.put("value_repr", String.valueOf(page.references.size()));
                        }
                        case "browse_next" -> {
                            if (ua == null) throw new RuntimeException("no session");
                            if (lastCp[0] == null || lastCp[0].length == 0) {
                                sr.put("outcome", "SKIP");
                                sr.put("detail", "no continuation point from previous browse");
                                // break leaves only the switch, so the step is recorded as SKIP
                                // and the scenario goes on with its next step.
                                break;
                            }
                            // Only one further page is fetched, with false so the point is not
                            // released.
                            BrowsePage p2 = ua.browseNext(lastCp[0], false);
                            // 释放 p2 的 cp 若有
                            if (p2.continuationPoint != null && p2.continuationPoint.length > 0) {
                                // An error while releasing the leftover point is swallowed and
                                // does not affect the step outcome.
                                try { ua.browseNext(p2.continuationPoint, true); } catch (Exception ignore) {}
                            }
                            // Clearing the saved point makes a second browse_next without a new
                            // browse_with_paging SKIP.
                            lastCp[0] = null;
                            sr.put("detail", "next_refs=" + p2.references.size());
                            sr.put("value_repr", String.valueOf(p2.references.size()));
                        }
                        case "create_subscription" -> {
                            if (ua == null) throw new RuntimeException("no session");
                            // The publishing interval defaults to 500 ms when the step gives none.
                            double interval = step.containsKey("publishing_interval_ms")
                                    ? toDouble(step.get("publishing_interval_ms")) : 500.0;
                            // Creating a second subscription closes the previous one, so only one
                            // is active per scenario.
                            if (sub != null) sub.close();
                            sub = ua.createSubscription(interval);
                            // Every callback invocation adds one to the counter, whatever item or
                            // value it carries.
                            sub.onDataChanged.add(args -> notifCount.incrementAndGet());
                            sr.put("detail", "sub created, interval=" + interval + "ms");
                        }
                        case "subscription_add" -> {
                            if (sub == null) throw new RuntimeException("no active subscription");
                            String node = (String) step.get("node_id");
                            // Only the most recent handle is kept, so subscription_set_mode always
                            // acts on the last item added.
                            lastMiHandle[0] = sub.add(node, null);
                            sr.put("detail", "added node=" + node + ", handle=" + lastMiHandle[0]);
                        }
                        case "subscription_modify" -> {
                            if (sub == null) throw new RuntimeException("no active subscription");
                            double interval = step.containsKey("publishing_interval_ms")
                                    ? toDouble(step.get("publishing_interval_ms")) : 500.0;
                            ModifySubscriptionResult rev = sub.modify(interval);
                            sr.put("detail", "modified to " + rev.revisedPublishingIntervalMs + "ms");
                            // Formatted with one decimal under Locale.US, so a revised 250 ms
                            // becomes "250.0" on every platform.
                            sr.put("value_repr", String.format(Locale.US, "%.1f", rev.revisedPublishingIntervalMs));
                        }
                        case "subscription_set_mode" -> {
                            if (sub == null) throw new RuntimeException("no active subscription");
                            // A handle of 0 means no subscription_add has run yet in this
                            // scenario.
                            if (lastMiHandle[0] == 0) throw new RuntimeException("no MI handle");
                            String m = (String) step.getOrDefault("mode", "Reporting");
                            // Any mode string other than "Disabled" or "Sampling", a misspelling
                            // included, selects Reporting.
                            Enums.MonitoringMode mode = "Disabled".equals(m) ? Enums.MonitoringMode.Disabled
                                    : ("Sampling".equals(m) ? Enums.MonitoringMode.Sampling
                                    : Enums.MonitoringMode.Reporting);
                            try {
                                Enums.StatusCode st = sub.setMode(lastMiHandle[0], mode);
                                sr.put("status", st.name());
                                sr.put("detail", "mode=" + m);
                            } catch (OpcUaException ex) {
                                // A server that rejects SetMonitoringMode as unsupported gives
                                // SKIP; every other OpcUaException is rethrown and recorded as
                                // FAIL by the outer catch.
                                if (ex.rawCode == Enums.StatusCode.BadServiceUnsupported.code) {
                                    sr.put("outcome", "SKIP");
                                    sr.put("status", "BadServiceUnsupported");
                                    sr.put("detail", "server does not support SetMonitoringMode");
                                } else throw ex;
                            }
                        }
                        case "wait_notifications" -> {
                            if (sub == null) throw new RuntimeException("no active subscription");
                            // Defaults are one notification within 3000 ms.
                            int needCount = step.containsKey("count") ? toInt(step.get("count")) : 1;
                            int timeoutMs = step.containsKey("timeout_ms")
                                    ? toInt(step.get("timeout_ms")) : 3000;
                            // Only notifications since the previous wait count. For example, with
                            // the counter at 7, a baseline of 4 and a count of 2, got is 3 at once
                            // and the step passes.
                            int baseline = notifBaseline[0];
                            long ws = System.nanoTime();
                            // Polls every 50 ms until enough notifications arrive or the timeout
                            // passes; an interrupt during sleep ends the step as FAIL.
                            while ((System.nanoTime() - ws) / 1_000_000 < timeoutMs) {
                                if (notifCount.get() - baseline >= needCount) break;
                                Thread.sleep(50);
                            }
                            int got = notifCount.get() - baseline;
                            // The baseline moves forward before the failure check, so even a
                            // timed-out wait consumes the notifications it saw.
                            notifBaseline[0] = notifCount.get();
                            if (got < needCount)
                                throw new RuntimeException("timeout, got " + got + " notifications, need " + needCount);
                            long elapsed = (System.nanoTime() - ws) / 1_000_000;
                            sr.put("detail", "got " + got + " notifications in " + elapsed + "ms");
                            sr.put("value_repr", String.valueOf(got));
                        }
                        case "discovery_get_endpoints" -> {
                            // Discovery steps use the endpoint directly and need no connect step.
                            int minc = step.containsKey("expect_min_count")
                                    ? toInt(step.get("expect_min_count")) : 1;
                            List<EndpointDescription> eps = OpcUaDiscovery.getEndpoints(endpoint);
                            if (eps.size() < minc)
                                throw new RuntimeException("got " + eps.size() + " endpoints, need >=" + minc);
                            sr.put("detail", "endpoints=" + eps.size());
                            sr.put("value_repr", String.valueOf(eps.size()));
                        }
                        case "discovery_find_servers" -> {
                            // Unlike the other count checks, find_servers defaults to a minimum of
                            // 0, so an empty or null result passes.
                            int minc = step.containsKey("expect_min_count")
                                    ? toInt(step.get("expect_min_count")) : 0;
                            List<ApplicationDescription> srvs = OpcUaDiscovery.findServers(endpoint);
                            int got = srvs == null ? 0 : srvs.size();
                            if (got < minc)
                                throw new RuntimeException("got " + got + " servers, need >=" + minc);
                            sr.put("detail", "servers=" + got);
                            sr.put("value_repr", String.valueOf(got));
                        }
                        case "read_history_raw" -> {
                            if (ua == null) throw new RuntimeException("no session");
                            String node = (String) step.get("node_id");
                            // Defaults are a 10-second window and at least one sample.
                            int dur = step.containsKey("duration_seconds")
                                    ? toInt(step.get("duration_seconds")) : 10;
                            int minc = step.containsKey("expect_min_count")
                                    ? toInt(step.get("expect_min_count")) : 1;
                            Instant endT = Instant.now();
                            // The window ends now, so a duration_seconds of 10 asks for values
                            // from 10 seconds ago until now.
                            Instant startT = endT.minus(dur, ChronoUnit.SECONDS);
                            List<OpcUaDataValue> samples = ua.readHistory(node, startT, endT, 0);
                            int n = samples == null ? 0 : samples.size();
                            // Each returned sample is closed right after counting, and close
                            // errors are ignored.
                            if (samples != null) {
                                for (OpcUaDataValue dv : samples) {
                                    try { dv.close(); } catch (Exception ignore) {}
                                }
                            }
                            if (n < minc)
                                throw new RuntimeException("got " + n + " samples, need >=" + minc);
                            sr.put("detail", "samples=" + n);
                            sr.put("value_repr", String.valueOf(n));
                        }
                        case "call" -> {
                            if (ua == null) throw new RuntimeException("no session");
                            String objId = (String) step.get("object_id");
                            String mthId = (String) step.get("method_id");
                            // Each input is a single-key map whose key names the type, for example
                            // {int32: 5}.
                            List<Map<String, Object>> inputsYaml =
                                    (List<Map<String, Object>>) step.getOrDefault("inputs", new ArrayList<>());
                            List<OpcUaVariant> inputs = new ArrayList<>(inputsYaml.size());
                            List<OpcUaVariant> outs = null;
                            try {
                                for (Map<String, Object> dict : inputsYaml) {
                                    OpcUaVariant v = new OpcUaVariant();
                                    // Type keys are tried in the order int32, double, string,
                                    // bool, as in the write step.
                                    if (dict.containsKey("int32")) v.setInt32(toInt(dict.get("int32")));
                                    else if (dict.containsKey("double")) v.setDouble(toDouble(dict.get("double")));
                                    else if (dict.containsKey("string")) v.setString(String.valueOf(dict.get("string")));
                                    else if (dict.containsKey("bool")) v.setBoolean(toBool(dict.get("bool")));
                                    else throw new RuntimeException("call input has no recognized type key");
                                    inputs.add(v);
                                }
                                // The toArray(new OpcUaVariant[0]) idiom produces an array sized
                                // to the list.
                                outs = ua.call(objId, mthId,
                                        inputs.toArray(new OpcUaVariant[0]));
                                int outCount = outs == null ? 0 : outs.size();
                                sr.put("detail", "call OK, outputs=" + outCount);
                                // Only output[0] is checked, and only when expect_output_int32 is
                                // given.
                                if (step.containsKey("expect_output_int32")) {
                                    int expect = toInt(step.get("expect_output_int32"));
                                    if (outCount == 0) throw new RuntimeException("expected output but call returned 0");
                                    Integer got = outs.get(0).asInt32();
                                    if (got == null) throw new RuntimeException("output[0] is not Int32");
                                    // got is unboxed against the int expect, so this compares
                                    // values, not references.
                                    if (got != expect) throw new RuntimeException(
                                            "output[0]=" + got + ", expected " + expect);
                                    sr.put("value_repr", String.valueOf(got));
                                }
                            } finally {
                                // Outputs and inputs are closed whether the call succeeded or
                                // threw, and close errors are ignored.
                                if (outs != null) for (OpcUaVariant ov : outs) {
                                    try { ov.close(); } catch (Exception ignore) {}
                                }
                                for (OpcUaVariant iv : inputs) {
                                    try { iv.close(); } catch (Exception ignore) {}
                                }
                            }
                        }
                        // An unknown op is recorded as SKIP and does not stop the scenario.
                        default -> {
                            sr.put("outcome", "SKIP");
                            sr.put("detail", "unknown op: " + op);
                        }
                    }
                } catch (OpcUaException oex) {
                    sr.put("outcome", "FAIL");
                    // SDK errors record the status name carried by the exception; other exceptions
                    // below keep the status Good and record their class name and message.
                    sr.put("status", oex.statusCode.name());
                    sr.put("detail", oex.getMessage());
                } catch (Exception ex) {
                    sr.put("outcome", "FAIL");
                    sr.put("detail", ex.getClass().getSimpleName() + ": " + ex.getMessage());
                }
                sr.put("duration_ms", (System.nanoTime() - ts) / 1e6);
                stepResults.add(sr);
                // The first failing step ends the scenario; the remaining steps are neither run
                // nor listed.
                if ("FAIL".equals(sr.get("outcome"))) {
                    rs.put("outcome", "FAIL");
                    rs.put("fail_reason", "step '" + op + "' failed: " + sr.get("detail"));
                    break;
                }
            }
        } finally {
            if (sub != null) try { sub.close(); } catch (Exception ignore) {}
            if (ua != null) try { ua.close(); } catch (Exception ignore) {}
        }
        // The scenario duration includes the cleanup done in the finally block.
        rs.put("duration_ms", (System.nanoTime() - t0) / 1e6);
        return rs;
    }

    // ============================================================
    // helpers
    // ============================================================

    static Enums.AttributeId parseAttr(String s) {
        // Null, empty or unrecognised names give Value; valueOf is case-sensitive, so the name
        // must match the enum constant exactly.
        if (s == null || s.isEmpty()) return Enums.AttributeId.Value;
        try { return Enums.AttributeId.valueOf(s); }
        catch (Exception e) { return Enums.AttributeId.Value; }
    }

    /**
     * Null, empty or "Any" accepts every status. "Good" must match exactly. "Bad" accepts any name
     * starting with Bad, such as BadNodeIdUnknown. Any other expectation must equal the actual
     * name.
     */
    static boolean statusMatches(String actual, String expected) {
        if (expected == null || expected.isEmpty() || "Any".equals(expected)) return true;
        if ("Good".equals(expected)) return "Good".equals(actual);
        if ("Bad".equals(expected)) return actual != null && actual.startsWith("Bad");
        return expected.equals(actual);
    }

    /**
     * "Double" also accepts Float, and an unrecognised expected type name always matches.
     */
    static boolean valueTypeMatches(OpcUaVariant v, String expect) {
        if (v == null || expect == null) return true;
        Enums.BuiltinType t = v.getDataType();
        switch (expect) {
            case "Int32": return t == Enums.BuiltinType.Int32;
            case "Double": return t == Enums.BuiltinType.Double || t == Enums.BuiltinType.Float;
            case "String": return t == Enums.BuiltinType.String;
            case "Boolean": return t == Enums.BuiltinType.Boolean;
            case "DateTime": return t == Enums.BuiltinType.DateTime;
            default: return true;
        }
    }

    /**
     * Tries Int32, Double, Boolean, String and then file time in that order, and returns the first
     * that gives a value. A Double is printed with 17 significant digits, so 1.5 becomes
     * "1.5000000000000000". A nonzero DateTime becomes the fixed "<DateTime>", so value_repr does
     * not depend on the timestamp. If nothing matches or any accessor throws, the result is the
     * type name in angle brackets.
     */
    static String normalizeVariant(OpcUaVariant v) {
        if (v == null) return "<null>";
        try {
            Integer i = v.asInt32();
            if (i != null) return String.valueOf(i);
            Double d = v.asDouble();
            if (d != null) return String.format(Locale.US, "%.17g", d);
            Boolean b = v.asBoolean();
            if (b != null) return b ? "true" : "false";
            String s = v.asString();
            if (s != null) return s;
            long ft = v.asFileTime();
            if (ft != 0) return "<DateTime>";
        } catch (Throwable ignore) {}
        return "<" + v.getDataType().name() + ">";
    }

    /**
     * Null gives 0 and numbers are truncated by intValue, so 4.5 gives 4. Strings are parsed, so
     * "42" gives 42, while "4.5" throws NumberFormatException and the step fails.
     */
    static int toInt(Object o) {
        if (o == null) return 0;
        if (o instanceof Number n) return n.intValue();
        return Integer.parseInt(String.valueOf(o));
    }
    /**
     * Same conversion rules as toInt, but for double.
     */
    static double toDouble(Object o) {
        if (o == null) return 0;
        if (o instanceof Number n) return n.doubleValue();
        return Double.parseDouble(String.valueOf(o));
    }
    /**
     * Null gives false; strings other than "true" in any letter case also give false.
     */
    static boolean toBool(Object o) {
        if (o == null) return false;
        if (o instanceof Boolean b) return b;
        return Boolean.parseBoolean(String.valueOf(o));
    }

    // ============================================================
    // 极简 JSON serializer
    // ============================================================

    static String toJson(Object o, int depth) {
        // Renders maps, lists, strings, numbers, booleans and null recursively, with depth setting
        // the indentation of closing brackets and nested lines. Map keys go through toJson with
        // depth 0, so non-string keys are quoted from their toString. Only quote, backslash,
        // newline, carriage return and tab are escaped.
        StringBuilder sb = new StringBuilder();
        if (o == null) { return "null"; }
        if (o instanceof String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    default -> sb.append(c);
                }
            }
            sb.append('"');
            return sb.toString();
        }
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map<?, ?> m) {
            sb.append("{\n");
            int i = 0;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                indent(sb, depth + 1);
                sb.append(toJson(e.getKey(), 0))
                        .append(": ").append(toJson(e.getValue(), depth + 1));
                // A comma follows every entry except the last, which keeps the output valid JSON.
                if (++i < m.size()) sb.append(",");
                sb.append("\n");
            }
            indent(sb, depth);
            sb.append("}");
            return sb.toString();
        }
        if (o instanceof List<?> l) {
            sb.append("[\n");
            for (int i = 0; i < l.size(); i++) {
                indent(sb, depth + 1);
                sb.append(toJson(l.get(i), depth + 1));
                if (i + 1 < l.size()) sb.append(",");
                sb.append("\n");
            }
            indent(sb, depth);
            sb.append("]");
            return sb.toString();
        }
        // Any other object is written as the JSON string of its toString.
        return toJson(o.toString(), depth);
    }

    /**
     * Two spaces per nesting level.
     */
    static void indent(StringBuilder sb, int n) {
        for (int i = 0; i < n; i++) sb.append("  ");
    }

    /**
     * Each token starting with "--" takes the next token as its value, so "--output a.json" maps
     * "--output" to "a.json". A later repeat of a flag overwrites the earlier one, and a flag in
     * the last position is dropped because it has no value.
     */
    static Map<String, String> parseArgs(String[] a) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < a.length - 1; i++) {
            if (a[i].startsWith("--")) m.put(a[i], a[i + 1]);
        }
        return m;
    }

    /**
     * Prints "missing" and the flag to stderr and exits with status 2 when the flag was not given.
     */
    static String require(Map<String, String> m, String k) {
        String v = m.get(k);
        if (v == null) { System.err.println("missing " + k); System.exit(2); }
        return v;
    }
}
