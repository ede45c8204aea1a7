package com.calnovex.opcua;

/**
 * Alarm/olay takibi için içerik filtresi tanımı.
 *
 * <p>Bu sınıflar OPC UA spec'teki {@code EventFilter} ve {@code SelectClauses}
 * yapısının Java karşılıklarıdır; düz veri sınıfları olarak tanımlanır.
 */
public final class EventFilterDef {
    private EventFilterDef() {}

    /**
     * Select clause operand — bir event'te hangi alanın seçileceği.
     *
     * @param typeDefinitionId olay tipi NodeId'si (örn. {@code i=2041} BaseEventType)
     * @param browsePath       browse path segmentleri (örn. {@code {"Severity"}}); null → boş dizi
     * @param attributeId      null → {@link Enums.AttributeId#Value}
     * @param indexRange       array indeksi (örn. {@code "0:2"})
     */
    public record Operand(
            String typeDefinitionId,
            String[] browsePath,
            Enums.AttributeId attributeId,
            String indexRange) {
        /**
         * Only attributeId and browsePath get defaults, so typeDefinitionId and indexRange stay
         * null if given null. The array is kept by reference, so later changes to it show through,
         * and record equality compares it by identity.
         */
        public Operand {
            if (attributeId == null) attributeId = Enums.AttributeId.Value;
            if (browsePath == null) browsePath = new String[0];
        }
    }

    /**
     * Olay filtresi: select clause listesi + opsiyonel where-clause metni.
     *
     * @param selectClauses events'in dolduracağı alanlar; null → boş dizi
     * @param whereClause   filtre metni
     */
    public record Filter(Operand[] selectClauses, String whereClause) {
        /**
         * Only the select list is defaulted, so whereClause may stay null.
         */
        public Filter {
            if (selectClauses == null) selectClauses = new Operand[0];
        }
    }
}
