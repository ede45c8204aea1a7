package com.calnovex.opcua;

import com.calnovex.opcua.Enums.StatusCode;

import java.util.Collections;
import java.util.List;

/**
 * {@link MethodBuilder#invoke()} sonucu — method çağrısı durumu ve döndürdüğü
 * out-argüman listesi.
 *
 * @param status  çağrının durum kodu
 * @param outputs dönen out-argument değerleri
 */
public record MethodCallResult(StatusCode status, List<OpcUaVariant> outputs) {
    /**
     * Neither component is null after this. isGood compares with Good exactly, so Uncertain
     * results count as failures.
     */
    public MethodCallResult {
        if (status == null) status = StatusCode.Bad;
        if (outputs == null) outputs = Collections.emptyList();
    }

    /** Çağrı başarılı mı. */
    public boolean isGood() { return status == StatusCode.Good; }
}
