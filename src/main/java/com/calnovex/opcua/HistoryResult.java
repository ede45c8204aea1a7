package com.calnovex.opcua;

import com.calnovex.opcua.Enums.StatusCode;

import java.util.Collections;
import java.util.List;

/**
 * History okuma sonucu. {@code status} null ise {@link StatusCode#Bad},
 * {@code values} null ise boş liste olur.
 *
 * @param status okuma başarısının sonuç kodu
 * @param values history değerleri
 */
public record HistoryResult(StatusCode status, List<OpcUaDataValue> values) {
    /**
     * Neither component is null after this. isGood compares with Good exactly, so Uncertain counts
     * as not good.
     */
    public HistoryResult {
        if (status == null) status = StatusCode.Bad;
        if (values == null) values = Collections.emptyList();
    }

    /** Sonuç kodu tam olarak Good mu — kısayol. */
    public boolean isGood() { return status == StatusCode.Good; }

    /** Değer sayısı. */
    public int count() { return values.size(); }
}
