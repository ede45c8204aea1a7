package com.calnovex.opcua;

/**
 * 读取单项结果:状态码 + 值。
 */
public record ReadResult(Enums.StatusCode status, OpcUaDataValue value) {

    /**
     * A null status is replaced by Bad, so status is never null.
     */
    public ReadResult {
        // 空时给默认
        if (status == null) status = Enums.StatusCode.Bad;
    }

    /** 便捷属性,等价于 status == Good && value != null。 */
    public boolean isGood() { return status == Enums.StatusCode.Good && value != null; }
}
