package com.calnovex.opcua;

/**
 * 结构字段定义。
 *
 * <p>供 {@link com.calnovex.opcua.StructDecoder#decodeBody} 递归解码使用。</p>
 *
 * <h3>设计</h3>
 * <ul>
 *   <li>{@code isOptional} 为 {@code true} 时字段为可选项:
 *       读取编码掩码位图判定实际是否编码其中; {@code false} 则总是编码。</li>
 *   <li>嵌套结构字段其 {@code dataType} 须为自定义 NodeId,
 *       {@link com.calnovex.opcua.StructDecoder#decodeBody}
 *       通过 defCache 递归查找字段定义后解码。</li>
 * </ul>
 */
public final class StructField {
    /** 字段名称。 */
    public String name;

    /** 字段说明。 */
    public String description;

    /** 数据类型 NodeId (内置类型如 {@code "i=1"},
     * 自定义如 {@code "ns=2;i=1001"})。 */
    public String dataType;

    /**
     * 值秩 (-1 = 标量); 解码时 {@code valueRank >= 1} 按数组读取, 其余按标量读取。
     */
    public int valueRank = -1;

    /**
     * 数组各维度大小。
     */
    public long[] arrayDimensions;

    /**
     * 字符串最大长度。
     */
    public long maxStringLength;

    /** 该字段是否可选 (依 encoding mask 判定是否编码其中)。 */
    public boolean isOptional;

    /**
     * Leaves dataType null and valueRank -1, so such a field decodes to null and reads no bytes.
     */
    public StructField() { }

    /**
     * A valueRank of 1 or higher makes the field an array of dataType elements. isOptional stays
     * false.
     */
    public StructField(String name, String dataType, int valueRank) {
        this.name = name;
        this.dataType = dataType;
        this.valueRank = valueRank;
    }
}
