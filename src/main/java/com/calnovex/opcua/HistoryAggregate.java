package com.calnovex.opcua;

/**
 * Sık kullanılan OPC UA history aggregate NodeId'leri.
 *
 * <p>Sabitler yalnızca Ns=0 (temel OPC UA spec) aggregate'leri içerir.
 */
public final class HistoryAggregate {
    private HistoryAggregate() {}

    /** Standart aggregate'ler. */
    public static final String AVERAGE                 = "i=2342";
    public static final String MINIMUM                 = "i=2346";
    public static final String MAXIMUM                 = "i=2347";
    public static final String COUNT                   = "i=2352";
    public static final String TOTAL                   = "i=2344";
    public static final String STANDARD_DEVIATION_SAMPLE = "i=11426";
    public static final String TIME_AVERAGE            = "i=2343";
    public static final String RANGE                   = "i=2350";
    public static final String DELTA                   = "i=2359";
}
