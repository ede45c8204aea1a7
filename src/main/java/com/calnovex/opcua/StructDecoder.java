/*
 * Decodes binary structure bodies into ordered maps, guided by StructDefinition objects registered
 * in a concurrent cache keyed by data type id. decodeBody looks up the definition, readStructure
 * walks its fields, readField handles array counts, and readScalar either reads a built-in type
 * with the little-endian helpers or recurses into another registered definition. Definitions,
 * including those of nested field types, must be registered before decoding. Otherwise the top
 * level returns a _status map, and an unregistered nested type decodes to null. Read errors such
 * as a truncated body come back as a _status map rather than an exception.
 */
package com.calnovex.opcua;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 自定义结构 ExtensionObject 解码器。
 *
 * <h3>使用方式</h3>
 * <pre><code>
 * StructDecoder decoder = new StructDecoder(session);
 * decoder.registerDefinition(childDef);
 * Map&lt;String, Object&gt; item = decoder.decodeBody(body, dataTypeId);
 * </code></pre>
 *
 * <h3>当前限制</h3>
 * <ul>
 *   <li>{@link #decode(OpcUaVariant)} 暂不提取 ExtensionObject body,
 *       仅返回 {@code {_status:"..."}}。</li>
 *   <li>{@link #decodeBody(byte[], String)} 是底层 binary decoding 入口,
 *       调用方可直接传 ExtensionObject body + dataTypeId。</li>
 * </ul>
 */
public final class StructDecoder {
    private final OpcUaSession ua;
    /**
     * Registered definitions keyed by dataTypeId; ConcurrentHashMap lets registration and decoding
     * run on different threads, but it rejects null keys.
     */
    private final Map<String, StructDefinition> defCache = new ConcurrentHashMap<>();

    /**
     * 解码指定会话的结构。
     * @param ua 当前会话
     */
    public StructDecoder(OpcUaSession ua) {
        // Rejects null at construction, so a decoder never exists without a session.
        if (ua == null) throw new IllegalArgumentException("ua");
        this.ua = ua;
    }

    /**
     * 将 ExtensionObject Variant 解码为 Map。当前仅返回 {@code _status} 说明。
     * @param variant ExtensionObject 类型的变体
     * @return 含 {@code _status} 的字典
     */
    public Map<String, Object> decode(OpcUaVariant variant) {
        // Both branches return a fresh HashMap that holds only a _status message; no bytes are
        // read from the variant.
        if (variant != null && variant.getDataType() == Enums.BuiltinType.ExtensionObject) {
            // body 提取尚不可用, 占位返回
            Map<String, Object> result = new HashMap<>();
            result.put("_status", "Stack 暂未导出 ExtensionObject body 提取, 待 Native 增强后用 decodeBody(byte[], dataTypeId) 解码");
            return result;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("_status", "variant 不是 ExtensionObject");
        return result;
    }

    /**
     * 核心解码入口 —— 将字节流按数据类型 ID 查字段定义后解码。
     * 失败时返回含 {@code _status} 的错误 dict。
     * @param body ExtensionObject body 字节 (不含 TypeId/Encoding 前缀)
     * @param dataTypeId 结构类型 ID
     */
    public Map<String, Object> decodeBody(byte[] body, String dataTypeId) {
        // A null or empty body returns an empty map before any definition lookup, so an
        // unregistered type produces no _status on this path.
        if (body == null || body.length == 0) {
            return new LinkedHashMap<>();
        }
        // A null dataTypeId throws NullPointerException here, because ConcurrentHashMap.get
        // rejects null keys.
        StructDefinition def = ensureDefinition(dataTypeId);
        if (def == null) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("_status", "无法获取 dataTypeId=" + dataTypeId + " 的字段定义");
            return result;
        }
        // The stream reads from the in-memory array. A short read raises EOFException, from
        // readBytes or from DataInputStream itself, and its message is placed in _status.
        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(body))) {
            return readStructure(dis, def);
        } catch (IOException ex) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("_status", "解码异常: " + ex.getMessage());
            return result;
        }
    }

    /**
     * 注册结构定义至缓存 (同 dataTypeId 覆盖旧定义)。
     * @param def 结构定义
     */
    public void registerDefinition(StructDefinition def) {
        // Silently skips a null definition or one without an id; the last registration for an id
        // wins.
        if (def == null || def.dataTypeId == null) return;
        defCache.put(def.dataTypeId, def);
    }

    /**
     * Consults only the cache, so an id that was never registered yields null.
     */
    private StructDefinition ensureDefinition(String dataTypeId) {
        // 仅从已注册的 defCache 取
        return defCache.get(dataTypeId);
    }

    /**
     * 按定义解析字段。可选字段结构先读 uint32 encoding mask, 联合类型先读 uint32 选择子。
     */
    private Map<String, Object> readStructure(DataInputStream dis, StructDefinition def) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        // The mask and the selector are read as unsigned 32-bit values held in longs, so high bits
        // compare correctly.
        long encodingMask = 0;
        long unionSelector = 0;

        // 读编码掩码 (若支持可选/联合字段)
        if (def.hasOptionalFields()) {
            encodingMask = readUInt32(dis);
        } else if (def.isUnion()) {
            unionSelector = readUInt32(dis);
            // A selector of 0 or beyond the field count gives an empty map. For example, with
            // three fields, selector 2 picks fields.get(1), and selector 4 gives {}.
            if (unionSelector == 0 || unionSelector > def.fields.size()) return result;
        }

        // optionalBit counts only optional fields, so bit k of the mask belongs to the k-th
        // optional field. For fields [A, B?, C, D?], bit 0 is B and bit 1 is D.
        int optionalBit = 0;
        for (int i = 0; i < def.fields.size(); i++) {
            StructField field = def.fields.get(i);
            // 联合类型: 仅解码指定分支
            if (def.isUnion()) {
                // Compares the 1-based field position to the selector; every other field is
                // skipped without reading any bytes.
                if ((i + 1) != unionSelector) continue;
            } else if (def.hasOptionalFields() && field.isOptional) {
                boolean present = (encodingMask & (1L << optionalBit)) != 0;
                optionalBit++;
                if (!present) continue;
            }

            // Because result is a LinkedHashMap, keys keep the wire order; a repeated field name
            // keeps its first position but takes the later value.
            result.put(field.name, readField(dis, field));

            // 联合类型由单成员编码, 读完即退
            if (def.isUnion()) return result;
        }
        return result;
    }

    private Object readField(DataInputStream dis, StructField field) throws IOException {
        // Any valueRank of 1 or more is read as one flat count-prefixed list; arrayDimensions is
        // not consulted.
        if (field.valueRank >= 1) {
            // 数组: uint32 count + 逐元素解码
            int len = (int) readUInt32(dis);
            if (len < 0) return null;
            // Initial capacity is capped by the bytes still available, so a very large count
            // cannot pre-allocate a very large list.
            List<Object> arr = new ArrayList<>(Math.min(len, dis.available()));
            for (int i = 0; i < len; i++) {
                arr.add(readScalar(dis, field.dataType));
            }
            return arr;
        }
        return readScalar(dis, field.dataType);
    }

    /** 按内置或已注册自定义 NodeId 标准二进制编码解码标量。 */
    private Object readScalar(DataInputStream dis, String dataTypeId) throws IOException {
        // A field with no dataType decodes as null without consuming any bytes.
        if (dataTypeId == null) return null;
        // 内置简单类型直接处理; 复杂类型递归查 defCache
        switch (dataTypeId) {
            case WellKnownNodes.BOOLEAN:      return dis.readByte() != 0;          // Boolean
            case WellKnownNodes.SBYTE:        return dis.readByte();               // SByte
            case WellKnownNodes.BYTE:         return dis.readUnsignedByte();       // Byte
            case WellKnownNodes.INT16:        return readInt16(dis);               // Int16
            case WellKnownNodes.UINT16:       return readUInt16(dis);              // UInt16
            case WellKnownNodes.INT32:        return readInt32(dis);               // Int32
            case WellKnownNodes.UINT32:       return readUInt32(dis);              // UInt32
            case WellKnownNodes.INT64:        return readInt64(dis);               // Int64
            case WellKnownNodes.UINT64:       return readInt64(dis);               // UInt64 → long (Java 无 unsigned)
            case WellKnownNodes.FLOAT:        return readFloat(dis);               // Float
            case WellKnownNodes.DOUBLE:       return readDouble(dis);              // Double
            case WellKnownNodes.STRING:       return readString(dis);              // String
            case WellKnownNodes.DATE_TIME:    return readDateTime(dis);            // DateTime (FILETIME)
            case WellKnownNodes.GUID:         return readGuid(dis);                // Guid (UUID)
            case WellKnownNodes.BYTE_STRING:  return readByteString(dis);          // ByteString (byte[])
            case WellKnownNodes.NODE_ID_TYPE: return readNodeId(dis);              // NodeId → "ns=N;i=V"
            // Reads the code as a signed little-endian 32-bit int and maps it through
            // Enums.StatusCode.fromCode.
            case WellKnownNodes.STATUS_CODE:  return Enums.StatusCode.fromCode(readInt32(dis)); // StatusCode
            default:
                // 自定义类型: 递归查 defCache
                StructDefinition nested = defCache.get(dataTypeId);
                if (nested != null) {
                    // A nested structure is read inline from the same stream and applies its own
                    // mask or selector.
                    return readStructure(dis, nested);
                }
                // 未注册未知类型: 返回 null
                return null;
        }
    }

    /**
     * Reads exactly n bytes. A body that ends first throws EOFException, which decodeBody turns
     * into its _status map.
     */
    private static byte[] readBytes(DataInputStream dis, int n) throws IOException {
        byte[] bytes = dis.readNBytes(n);
        if (bytes.length < n) throw new java.io.EOFException("body ends " + (n - bytes.length) + " bytes short");
        return bytes;
    }

    private static short readInt16(DataInputStream dis) throws IOException {
        byte[] bytes = readBytes(dis, 2);
        // Little-endian: the bytes 01 02 give 0x0201, which is 513.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    private static int readUInt16(DataInputStream dis) throws IOException {
        // Masks away the sign: the bytes FF FF give short -1, which is returned as 65535.
        return readInt16(dis) & 0xFFFF;
    }

    private static int readInt32(DataInputStream dis) throws IOException {
        byte[] bytes = readBytes(dis, 4);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static long readUInt32(DataInputStream dis) throws IOException {
        return readInt32(dis) & 0xFFFFFFFFL;
    }

    private static long readInt64(DataInputStream dis) throws IOException {
        byte[] bytes = readBytes(dis, 8);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    private static float readFloat(DataInputStream dis) throws IOException {
        byte[] bytes = readBytes(dis, 4);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    private static double readDouble(DataInputStream dis) throws IOException {
        byte[] bytes = readBytes(dis, 8);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    private static String readString(DataInputStream dis) throws IOException {
        // A negative length (-1 on the wire) marks a null string, and 0 gives an empty string.
        int len = readInt32(dis);
        if (len < 0) return null;
        return new String(readBytes(dis, len), StandardCharsets.UTF_8);
    }

    private static byte[] readByteString(DataInputStream dis) throws IOException {
        int len = readInt32(dis);
        if (len < 0) return null;
        // Uses the same length rule as readString: a negative length gives null, and 0 gives an
        // empty array.
        return readBytes(dis, len);
    }

    private static Instant readDateTime(DataInputStream dis) throws IOException {
        long fileTime = readInt64(dis);
        // A zero DateTime maps to null rather than to an instant in 1601.
        if (fileTime == 0L) return null;
        // UA DateTime = 100ns ticks since 1601-01-01; Unix epoch offset = 116444736000000000
        long ms = (fileTime - 116444736000000000L) / 10000L;
        return Instant.ofEpochMilli(ms);
    }

    private static UUID readGuid(DataInputStream dis) throws IOException {
        long d1 = readUInt32(dis);
        int d2 = readUInt16(dis);
        int d3 = readUInt16(dis);
        byte[] d4 = readBytes(dis, 8);
        // Data1 to Data3 arrive little-endian but are packed big-endian into msb: d1 fills the top
        // 32 bits, d2 the next 16 and d3 the low 16. The 8 bytes of d4 form lsb in wire order.
        long msb = (d1 << 32) | ((long) d2 << 16) | d3;
        long lsb = 0;
        for (int i = 0; i < 8; i++) {
            lsb = (lsb << 8) | (d4[i] & 0xFF);
        }
        return new UUID(msb, lsb);
    }

    private static String readNodeId(DataInputStream dis) throws IOException {
        // Only the low nibble selects the NodeId form; the upper bits are masked off.
        int enc = dis.readUnsignedByte();
        switch (enc & 0x0F) {
            case 0: { // TwoByte
                int id = dis.readUnsignedByte();
                // The two-byte form implies namespace 0; for example, the bytes 00 55 give "i=85".
                return "i=" + id;
            }
            case 1: { // FourByte
                int ns = dis.readUnsignedByte();
                int id = readUInt16(dis);
                // Namespace 0 omits the ns= prefix: 01 00 D2 04 gives "i=1234", and 01 02 D2 04
                // gives "ns=2;i=1234".
                return ns == 0 ? "i=" + id : "ns=" + ns + ";i=" + id;
            }
            case 2: { // Numeric
                int ns = readUInt16(dis);
                long id = readUInt32(dis);
                return ns == 0 ? "i=" + id : "ns=" + ns + ";i=" + id;
            }
            case 3: { // String
                int ns = readUInt16(dis);
                String id = readString(dis);
                return ns == 0 ? "s=" + id : "ns=" + ns + ";s=" + id;
            }
            case 4: { // Guid
                int ns = readUInt16(dis);
                UUID id = readGuid(dis);
                return ns == 0 ? "g=" + id : "ns=" + ns + ";g=" + id;
            }
            case 5: { // ByteString
                int ns = readUInt16(dis);
                byte[] bytes = readByteString(dis);
                // A null ByteString id prints as an empty b= value.
                String b64 = bytes == null ? "" : Base64.getEncoder().encodeToString(bytes);
                return ns == 0 ? "b=" + b64 : "ns=" + ns + ";b=" + b64;
            }
            default:
                // Forms 6 to 15 return null after consuming only the encoding byte.
                return null;
        }
    }
}
