package com.calnovex.opcua;

import com.calnovex.opcua.Enums.DeadbandType;

/**
 * Monitored item filtresi — tetikleme kriteri ve deadband ayarları.
 */
public final class MonitoringFilter {
    private MonitoringFilter() {}

    /** Filter tetikleme kriteri — sample attribute değiştiğinde bildirim. */
    public enum Trigger {
        /** Sadece durum (status) değişiminde bildir. */
        STATUS(0),
        /** Status veya value değişiminde bildir. */
        STATUS_VALUE(1),
        /** Tüm değişimlerde (status + value + sourceTimestamp) bildir. */
        STATUS_VALUE_TIMESTAMP(2);

        /**
         * Values 0 to 2 are the OPC UA DataChangeTrigger wire values, so they must stay fixed.
         */
        public final int value;
        Trigger(int v) { this.value = v; }
    }

    /**
     * Filter parametreleri. {@link #defaultFilter()} ile varsayılan alınabilir.
     *
     * @param trigger         hangi tip değişimlerde bildirim gönderilsin (null → STATUS_VALUE)
     * @param deadbandType    {@link Enums.DeadbandType#None} / Absolute / Percent (null → None)
     * @param deadbandValue   deadband eşik değeri
     */
    public record Filter(
            Trigger trigger,
            DeadbandType deadbandType,
            double deadbandValue) {

        /**
         * A null trigger becomes STATUS_VALUE, the same as defaultFilter, and deadbandValue is not
         * checked. With Percent, the value is a share of the item's range, so 2.0 on a 0–500 range
         * suppresses changes under 10.
         */
        public Filter {
            if (trigger == null) trigger = Trigger.STATUS_VALUE;
            if (deadbandType == null) deadbandType = DeadbandType.None;
        }

        /** Varsayılanlar: STATUS_VALUE + None deadband. */
        public static Filter defaultFilter() {
            return new Filter(Trigger.STATUS_VALUE, DeadbandType.None, 0.0);
        }
    }
}
