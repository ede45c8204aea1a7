// Stand-in for the native core Calnovex.OpcUa.Core: Variant and DataValue handles, and the
// conversions between Milo's values and the forms the SDK reads.
package standin.core;

import com.calnovex.opcua.OpcUaNodeId;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.milo.opcua.stack.core.NamespaceTable;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.XmlElement;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;

/**
 * Converts between Milo values and handle records that the SDK reads through Mem handles. fromMilo
 * tags each Milo value with a built-in type id, turning text-like values into Strings and leaving
 * arrays as they are. The getters integer, real and string return only values that fit, and as()
 * turns a record back into a Milo Variant of a requested type. A DataValue handle creates its
 * Variant handle on first request, under a lock, and deleteDataValue releases that Variant handle
 * along with it.
 */
final class Values {
    private Values() {}

    // Built-in type ids (Enums.BuiltinType).
    static final int NULL = 0, BOOLEAN = 1, SBYTE = 2, BYTE = 3, INT16 = 4, UINT16 = 5, INT32 = 6,
            UINT32 = 7, INT64 = 8, UINT64 = 9, FLOAT = 10, DOUBLE = 11, STRING = 12, DATETIME = 13,
            GUID = 14, BYTESTRING = 15, NODEID = 17, LOCALIZEDTEXT = 21;

    /** A Variant handle: one built-in value, or an array kept as Milo holds it. */
    static final class Var {
        int type;
        Object value;
        Memory text;

        Var(int type, Object value) { this.type = type; this.value = value; }

        void set(int type, Object value) { this.type = type; this.value = value; this.text = null; }

        Variant toMilo() { return value == null ? Variant.NULL_VALUE : new Variant(value); }
    }

    /** A DataValue handle; its Variant handle belongs to it and goes with it. */
    static final class DV {
        final DataValue value;
        final NamespaceTable namespaces;
        long variant;

        DV(DataValue value, NamespaceTable namespaces) { this.value = value; this.namespaces = namespaces; }
    }

    static long newDataValue(DataValue dv, NamespaceTable namespaces) { return Mem.handle(new DV(dv, namespaces)); }

    static long newVariant(Variant v, NamespaceTable namespaces) { return Mem.handle(fromMilo(v, namespaces)); }

    static void deleteDataValue(long p) {
        Object o = Mem.release(p);
        if (o instanceof DV) Mem.release(((DV) o).variant);
    }

    static long dataValueVariant(long p) {
        DV dv = Mem.get(p, DV.class);
        if (dv == null) return 0;
        synchronized (dv) {
            if (dv.variant == 0) dv.variant = Mem.handle(fromMilo(dv.value.getValue(), dv.namespaces));
            return dv.variant;
        }
    }

    /** FILETIME ticks, which Milo's DateTime keeps as they are; 0 when absent. */
    static long ticks(DateTime t) { return t == null ? 0 : t.getUtcTime(); }

    static String nodeIdText(NodeId id) {
        if (id == null) return "";
        int ns = id.getNamespaceIndex().intValue();
        Object v = id.getIdentifier();
        if (v instanceof UInteger) return OpcUaNodeId.fromNumeric(ns, ((UInteger) v).longValue()).toString();
        if (v instanceof UUID) return OpcUaNodeId.fromGuid(ns, (UUID) v).toString();
        if (v instanceof ByteString) return OpcUaNodeId.fromOpaque(ns, ((ByteString) v).bytesOrEmpty()).toString();
        return OpcUaNodeId.fromString(ns, String.valueOf(v)).toString();
    }

    static String nodeIdText(ExpandedNodeId id, NamespaceTable namespaces) {
        if (id == null) return "";
        return id.toNodeId(namespaces).map(Values::nodeIdText).orElse(id.toParseableString());
    }

    /** The SDK's NodeId text as a Milo NodeId, or null when it is not a NodeId. */
    static NodeId nodeId(String text) {
        OpcUaNodeId id = OpcUaNodeId.tryParse(text).orElse(null);
        if (id == null) return null;
        UShort ns = UShort.valueOf(id.namespaceIndex());
        switch (id.idType()) {
            case NUMERIC: return new NodeId(ns, UInteger.valueOf((Long) id.identifier()));
            case GUID: return new NodeId(ns, (UUID) id.identifier());
            case OPAQUE: return new NodeId(ns, ByteString.of((byte[]) id.identifier()));
            default: return new NodeId(ns, (String) id.identifier());
        }
    }

    /** Scalars keep their type; text-like values become Strings; arrays stay as they are. */
    static Var fromMilo(Variant variant, NamespaceTable namespaces) {
        Object v = variant == null ? null : variant.getValue();
        if (v == null) return new Var(NULL, null);
        if (v.getClass().isArray()) return new Var(arrayType(v.getClass().getComponentType()), v);
        if (v instanceof Boolean) return new Var(BOOLEAN, v);
        if (v instanceof Byte) return new Var(SBYTE, v);
        if (v instanceof UByte) return new Var(BYTE, v);
        if (v instanceof Short) return new Var(INT16, v);
        if (v instanceof UShort) return new Var(UINT16, v);
        if (v instanceof Integer) return new Var(INT32, v);
        if (v instanceof UInteger) return new Var(UINT32, v);
        if (v instanceof Long) return new Var(INT64, v);
        if (v instanceof ULong) return new Var(UINT64, v);
        if (v instanceof Float) return new Var(FLOAT, v);
        if (v instanceof Double) return new Var(DOUBLE, v);
        if (v instanceof DateTime) return new Var(DATETIME, v);
        if (v instanceof StatusCode) return new Var(UINT32, UInteger.valueOf(((StatusCode) v).getValue()));
        return new Var(STRING, text(v, namespaces));
    }

    static String text(Object v, NamespaceTable namespaces) {
        if (v instanceof LocalizedText) return ((LocalizedText) v).getText();
        if (v instanceof QualifiedName) {
            QualifiedName q = (QualifiedName) v;
            return q.getNamespaceIndex().intValue() == 0 ? q.getName() : q.getNamespaceIndex() + ":" + q.getName();
        }
        if (v instanceof NodeId) return nodeIdText((NodeId) v);
        if (v instanceof ExpandedNodeId) return nodeIdText((ExpandedNodeId) v, namespaces);
        if (v instanceof ByteString) return new String(((ByteString) v).bytesOrEmpty(), StandardCharsets.ISO_8859_1);
        if (v instanceof XmlElement) return ((XmlElement) v).getFragment();
        return String.valueOf(v);
    }

    private static int arrayType(Class<?> c) {
        if (c == Boolean.class) return BOOLEAN;
        if (c == Integer.class) return INT32;
        if (c == Double.class) return DOUBLE;
        if (c == String.class) return STRING;
        if (c == DateTime.class) return DATETIME;
        if (c == UInteger.class) return UINT32;
        return 22; // ExtensionObject and the rest
    }

    // ---- Getters: succeed only for a value that fits -------------------------------------------

    static Long integer(Var v, boolean wide) {
        Object x = v.value;
        if (x instanceof Byte || x instanceof Short || x instanceof Integer) return ((Number) x).longValue();
        if (x instanceof UByte || x instanceof UShort || x instanceof UInteger) return ((Number) x).longValue();
        if (wide && (x instanceof Long || x instanceof ULong)) return ((Number) x).longValue();
        return null;
    }

    static Double real(Var v) {
        return v.value instanceof Double || v.value instanceof Float ? ((Number) v.value).doubleValue() : null;
    }

    static long string(Var v) {
        if (!(v.value instanceof String)) return 0;
        if (v.text == null) v.text = Mem.text((String) v.value);
        return Pointer.nativeValue(v.text);
    }

    /**
     * The value as the given built-in type: a String becomes a ByteString (ISO-8859-1),
     * LocalizedText or NodeId, and a number becomes the declared numeric type. Anything else is
     * sent as it is.
     */
    static Variant as(Var v, int type) {
        Object x = v.value;
        if (x instanceof String) {
            String s = (String) x;
            if (type == BYTESTRING) return new Variant(ByteString.of(s.getBytes(StandardCharsets.ISO_8859_1)));
            if (type == LOCALIZEDTEXT) return new Variant(LocalizedText.english(s));
            if (type == NODEID && nodeId(s) != null) return new Variant(nodeId(s));
        }
        if (x instanceof Number && type != v.type && type >= SBYTE && type <= DOUBLE) {
            Number n = (Number) x;
            switch (type) {
                case SBYTE: return new Variant(n.byteValue());
                case BYTE: return new Variant(UByte.valueOf(n.longValue() & 0xFF));
                case INT16: return new Variant(n.shortValue());
                case UINT16: return new Variant(UShort.valueOf(n.intValue() & 0xFFFF));
                case INT32: return new Variant(n.intValue());
                case UINT32: return new Variant(UInteger.valueOf(n.longValue() & 0xFFFFFFFFL));
                case INT64: return new Variant(n.longValue());
                case UINT64: return new Variant(ULong.valueOf(n.longValue()));
                case FLOAT: return new Variant(n.floatValue());
                default: return new Variant(n.doubleValue());
            }
        }
        return v.toMilo();
    }
}
