package com.calnovex.opcua;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * OPC UA method çağrılarını fluent şekilde hazırlayan yardımcı sınıf.
 *
 * <p>Method'un InputArguments özelliğini Variable olarak browse ederek bulabilir.
 *
 * <h3>Örnek</h3>
 * <pre>{@code
 *   MethodBuilder b = new MethodBuilder(session, "ns=2;s=obj1", "ns=2;s=methodX")
 *       .loadInputArgs()
 *       .arg("speed", 100.0)
 *       .arg("unit", "rpm");
 *   MethodCallResult r = b.invoke();
 * }</pre>
 */
public final class MethodBuilder {
    private final OpcUaSession ua;
    private final String objectId;
    private final String methodId;

    private final List<MethodArgument> inputs = new ArrayList<>();
    private boolean inputsLoaded;

    /**
     * Insertion order matters here, because invoke falls back to the i-th named value. Putting a
     * name again replaces its value but keeps its first position.
     */
    private final Map<String, Object> valuesByName = new LinkedHashMap<>();
    private final Map<Integer, Object> valuesByIndex = new HashMap<>();

    /**
     * @param ua       bağlı session
     * @param objectId method'un bağlı olduğu object NodeId
     * @param methodId method NodeId
     */
    public MethodBuilder(OpcUaSession ua, String objectId, String methodId) {
        // All three are checked up front, so later calls can pass them on without further checks.
        if (ua == null) throw new IllegalArgumentException("ua");
        if (objectId == null || objectId.isEmpty()) throw new IllegalArgumentException("objectId");
        if (methodId == null || methodId.isEmpty()) throw new IllegalArgumentException("methodId");
        this.ua = ua;
        this.objectId = objectId;
        this.methodId = methodId;
    }

    /**
     * {@code methodId}'nin altındaki {@code InputArguments} property node'unu
     * bulup değerini okur; okuma başarılıysa {@link #isInputArgsLoaded()} {@code true} olur.
     * Hata olursa yine de döner — {@link #isInputArgsLoaded()} {@code false} kalır.
     */
    public MethodBuilder loadInputArgs() {
        // Every failure, thrown or returned, ends with the builder returned and the loaded flag
        // left false, so the fluent chain never breaks.
        try {
            // Only Variable children are listed, and InputArguments is looked for among them.
            BrowseResult refs = ua.browseSafe(methodId, Enums.NodeClass.Variable);
            if (!refs.isGood()) return this;
            Reference inputArgsRef = null;
            for (Reference r : refs.references()) {
                if (r == null || r.getBrowseName() == null) continue;
                String bn = r.getBrowseName();
                // A browse name may carry a namespace prefix such as "0:InputArguments", so both
                // forms match. The first hit wins.
                if (bn.equals("InputArguments") || bn.endsWith(":InputArguments")) {
                    inputArgsRef = r;
                    break;
                }
            }
            if (inputArgsRef == null || inputArgsRef.getNodeId() == null) return this;

            ReadResult rr = ua.readSafe(inputArgsRef.getNodeId(),
                    Enums.AttributeId.Value);
            if (!rr.isGood()) return this;
            // Okunan değer ayrıştırılmaz; yalnızca serbest bırakılır.
            try { rr.value().close(); } catch (Throwable ignored) {}
            inputsLoaded = true;
            return this;
        } catch (Throwable t) {
            return this;
        }
    }

    /**
     * Named argument ekle — method arg'ı isimle ayarla.
     *
     * @param name  InputArguments'daki argument adı
     * @param value ekleyeceğin değer (Boolean/Int/Long/Float/Double/String/null)
     */
    public MethodBuilder arg(String name, Object value) {
        // A repeated name replaces the earlier value.
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("name");
        valuesByName.put(name, value);
        return this;
    }

    /**
     * Indexed argument ekle — pozisyona göre (0-based).
     *
     * @param index argüman sırası
     * @param value değer
     */
    public MethodBuilder arg(int index, Object value) {
        // A repeated index replaces the earlier value. Positions left unset are sent as empty
        // variants.
        if (index < 0) throw new IllegalArgumentException("index < 0");
        valuesByIndex.put(index, value);
        return this;
    }

    /**
     * Method'u çağır. Hazırlanan argüman kümesi inputs[] sırasıyla dizilir.
     */
    public MethodCallResult invoke() {
        // With no known inputs, the count is the larger of highest index + 1 and the number of
        // indexed plus named values, as named values fill the positions no index takes. For
        // example, arg(2, x) plus two named values gives max(3, 1 + 2) = 3.
        int totalArgs = !inputs.isEmpty()
                ? inputs.size()
                : Math.max(valuesByIndex.keySet().stream().mapToInt(k -> k).max().orElse(-1) + 1,
                        valuesByIndex.size() + valuesByName.size());

        OpcUaVariant[] variants = new OpcUaVariant[totalArgs];
        try {
            int byNameIdx = 0;
            List<Object> byNameOrdered = new ArrayList<>(valuesByName.values());
            for (int i = 0; i < totalArgs; i++) {
                Object raw = null;
                String argName = i < inputs.size() ? inputs.get(i).name() : null;
                // Each position tries a name match first (possible only when inputs are known),
                // then an explicit index, then the next named value not yet taken this way, in
                // insertion order. If none applies, it gets an empty variant.
                if (argName != null && !argName.isEmpty() && valuesByName.containsKey(argName)) {
                    raw = valuesByName.get(argName);
                } else if (valuesByIndex.containsKey(i)) {
                    raw = valuesByIndex.get(i);
                } else if (byNameIdx < byNameOrdered.size()) {
                    // Ekleme sırası fallback: named set'in sıradaki değerini al
                    raw = byNameOrdered.get(byNameIdx++);
                }
                variants[i] = toVariant(raw);
            }
            CallResult cr = ua.callSafe(objectId, methodId, variants);
            return new MethodCallResult(cr.status(), cr.outputs());
        } finally {
            // This runs even if building or the call throws, and entries not reached yet are null
            // and skipped. toVariant passes a caller-supplied OpcUaVariant through unchanged, so
            // that variant is closed here too.
            for (OpcUaVariant v : variants) {
                if (v != null) try { v.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /** Input argüman listesinin kopyası. */
    public List<MethodArgument> getInputArgs() { return new ArrayList<>(inputs); }

    /** {@link #loadInputArgs()} başarıyla çağrıldı mı. */
    public boolean isInputArgsLoaded() { return inputsLoaded; }

    /** Java objesini OpcUaVariant'a dönüştür. Null → boş variant. */
    private static OpcUaVariant toVariant(Object value) {
        // Returned as is, without a copy, so invoke closes it after the call.
        if (value instanceof OpcUaVariant existing) return existing;
        OpcUaVariant v = new OpcUaVariant();
        if (value == null) {
            // boş variant
            return v;
        }
        // Java Byte is signed, so it maps to SByte, not Byte.
        if (value instanceof Boolean b) v.setBoolean(b);
        else if (value instanceof Byte b) v.setSByte(b);
        else if (value instanceof Short s) v.setInt16(s);
        else if (value instanceof Integer i) v.setInt32(i);
        else if (value instanceof Long l) v.setInt64(l);
        else if (value instanceof Float f) v.setFloat(f);
        else if (value instanceof Double d) v.setDouble(d);
        else if (value instanceof String s) v.setString(s);
        else if (value instanceof Instant i) {
            // 1601 epoch'lu 100ns tick'e çevir (Java epoch 1970)
            long ms = i.toEpochMilli();
            // Adds the offset between the two epochs in 100 ns ticks. For example, epoch millis 0
            // gives 116444736000000000, and each millisecond adds 10,000. Sub-millisecond
            // precision is dropped.
            long ticks = ms * 10_000L + 116444736000000000L;
            v.setDateTime(ticks);
        }
        else v.setString(value.toString()); // desteklenmeyen tip → toString
        return v;
    }
}
