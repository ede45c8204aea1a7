package com.calnovex.opcua;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import org.junit.jupiter.api.Test;

/** NodeId and NumericRange text forms, and the status code rules; no native library needed. */
class TextFormsTest {

    @Test
    void nodeIdsRoundTripThroughTheirText() {
        assertEquals("i=85", OpcUaNodeId.parse("i=85").toString());
        assertEquals(OpcUaNodeId.fromString(1, "a;b"), OpcUaNodeId.parse("ns=1;s=a;b"));
        UUID g = UUID.fromString("72962b91-fa75-4ae6-8d28-b404dc7daf63");
        assertEquals(OpcUaNodeId.fromGuid(2, g), OpcUaNodeId.parse("ns=2;g={" + g + "}"));
        OpcUaNodeId opaque = OpcUaNodeId.fromOpaque(3, new byte[] {1, 2, (byte) 0xFF});
        assertEquals("ns=3;b=AQL/", opaque.toString());
        assertEquals(opaque, OpcUaNodeId.parse(opaque.toString()));
        assertEquals(opaque.hashCode(), OpcUaNodeId.parse("ns=3;b=AQL/").hashCode());
        assertEquals(OpcUaNodeId.fromNumeric(65535, 4294967295L), OpcUaNodeId.parse("NS=65535;I=4294967295"));
        // Same identifier, other type or namespace: not equal.
        assertNotEquals(OpcUaNodeId.parse("i=0"), OpcUaNodeId.parse("s="));
        assertNotEquals(OpcUaNodeId.parse("ns=1;i=5"), OpcUaNodeId.parse("i=5"));
        assertTrue(OpcUaNodeId.parse("i=0").isNull());
        assertFalse(OpcUaNodeId.parse("ns=1;i=0").isNull());
    }

    @Test
    void invalidNodeIdTextIsRejected() {
        for (String bad : new String[] {null, " ", "ns=65536;i=1", "ns=-1;i=1", "ns=;i=1", "ns=1",
                "i=4294967296", "i=-1", "i=x", "g=not-a-guid", "b=%%", "x=1", "85"}) {
            assertTrue(OpcUaNodeId.tryParse(bad).isEmpty(), String.valueOf(bad));
        }
        assertThrows(IllegalArgumentException.class, () -> OpcUaNodeId.parse("q=1"));
    }

    @Test
    void numericRangesParseAndPrint() {
        assertEquals(NumericRange.single(3), NumericRange.parse("3"));
        assertEquals("2:5", NumericRange.parse(" 2:5 ").toString());
        NumericRange multi = NumericRange.parse("0:2,1");
        assertEquals(2, multi.subRanges().length);
        assertEquals("0:2,1", multi.toString());
        assertTrue(NumericRange.parse("").isAll());
        assertTrue(NumericRange.tryParse(null).get().isAll());
        for (String bad : new String[] {"5:2", "-1", "a", ",1", "1,", "0:2,", "1:", "99999999999"}) {
            assertTrue(NumericRange.tryParse(bad).isEmpty(), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> NumericRange.parse("1:x"));
    }

    @Test
    void statusCodesMapExactlyOrBySeverity() {
        assertEquals(Enums.StatusCode.BadNodeIdUnknown, Enums.StatusCode.fromCode(0x8034_0000));
        assertEquals(Enums.StatusCode.Bad, Enums.StatusCode.fromCode(0x8034_0001));
        assertEquals(Enums.StatusCode.Uncertain, Enums.StatusCode.fromCode(0x4000_0042));
        assertEquals(Enums.StatusCode.Good, Enums.StatusCode.fromCode(2));
        assertTrue(Enums.StatusCode.Good.isGood());
        assertTrue(Enums.StatusCode.Uncertain.isUncertain());
        assertFalse(Enums.StatusCode.Uncertain.isBad());
        assertTrue(Enums.StatusCode.CalnovexInvalidHandle.isBad());
        assertFalse(Enums.StatusCode.BadTimeout.isGood());
    }
}
