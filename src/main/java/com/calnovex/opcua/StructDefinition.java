package com.calnovex.opcua;

import java.util.ArrayList;
import java.util.List;

/**
 * 结构类型字段定义。
 *
 * <p>供 {@link StructDecoder#decodeBody} 递归解码使用。</p>
 *
 * <h3>设计</h3>
 * <ul>
 *   <li>{@link Kind} 的 int 值: Structure=0 … UnionWithSubtypedValues=4。</li>
 *   <li>{@link #fields} 为 Structure 顺序字段; Union 模式仅解码
 *       选择子指定的字段。</li>
 * </ul>
 */
public final class StructDefinition {
    /** 结构类型名称。 */
    public String name;

    /** 数据类型 NodeId (如 {@code "ns=2;i=1001"})。 */
    public String dataTypeId;

    /** 基类型 (可选)。 */
    public String baseDataType;

    /**
     * 结构类型种类。
     * <p>取值: Structure(0)、StructureWithSubtypedValues(1)、
     * StructureWithOptionalFields(2)、Union(3)、UnionWithSubtypedValues(4)。</p>
     */
    public enum Kind {
        /**
         * Only the two union kinds and StructureWithOptionalFields change decoding.
         * StructureWithSubtypedValues decodes its fields in order, like Structure.
         */
        Structure(0),
        StructureWithSubtypedValues(1),
        StructureWithOptionalFields(2),
        Union(3),
        UnionWithSubtypedValues(4);
        /**
         * This is the numeric kind code. Decoding compares enum constants, not this number.
         */
        public final int value;
        Kind(int v) { value = v; }
    }

    /** 结构类型。 */
    public Kind kind = Kind.Structure;

    /** 字段列表 (按二进制编码顺序)。 */
    public List<StructField> fields = new ArrayList<>();

    /** 默认编码 NodeId (可选)。 */
    public String defaultEncodingId;

    /** 是否为联合类型（Union 或 UnionWithSubtypedValues）。 */
    public boolean isUnion() { return kind == Kind.Union || kind == Kind.UnionWithSubtypedValues; }

    /** 是否含可选字段（按 Kind.StructureWithOptionalFields）。
     * 用于 {@code StructDecoder.readStructure} 的 encodingMask 读取分支判定。 */
    public boolean hasOptionalFields() { return kind == Kind.StructureWithOptionalFields; }
}
