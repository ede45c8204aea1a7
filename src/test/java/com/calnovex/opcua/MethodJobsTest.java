/*
 * Calls the test server's Multiply method on the Demo object in three ways: the throwing call, the
 * status-returning callSafe, and through a browsed method node. It then builds calls with
 * MethodBuilder by argument name, by index and by both, and checks that wrong types, a missing
 * argument, an unknown method and an unparsable id fail with a status or an exception.
 */
package com.calnovex.opcua;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Method calls on the test server's Multiply, directly and through MethodBuilder. */
class MethodJobsTest extends ConnectedTest {

    @Test
    void multiplyReturnsTheProduct() {
        try (OpcUaVariant a = new OpcUaVariant().setInt32(6); OpcUaVariant b = new OpcUaVariant().setInt32(-7)) {
            List<OpcUaVariant> out = ua.call("ns=1;s=Demo", "ns=1;s=Demo.Multiply", a, b);
            assertEquals(-42, out.get(0).asInt32());
            // The same variant may be passed twice; 6 times 6 gives 36.
            CallResult r = ua.callSafe("ns=1;s=Demo", "ns=1;s=Demo.Multiply", a, a);
            assertTrue(r.isGood());
            assertEquals(36, r.outputs().get(0).asInt32());
            OpcUaNode method = ua.nodes.get("ns=1;s=Demo").get("Multiply");
            // A method node's call takes the object id first; inputs -7 and 6 give -42.
            assertEquals(-42, method.call("ns=1;s=Demo", b, a).get(0).asInt32());
        }
    }

    @Test
    void builderLoadsArgumentsAndInvokesByNameAndIndex() {
        // loadInputArgs reads the method's declared arguments so that arg can match names such as
        // a and b.
        MethodBuilder byName = new MethodBuilder(ua, "ns=1;s=Demo", "ns=1;s=Demo.Multiply").loadInputArgs();
        assertTrue(byName.isInputArgsLoaded());
        // Both int and long Java values are accepted as arguments; 12 times 11 gives 132.
        MethodCallResult r = byName.arg("a", 12).arg("b", 11L).invoke();
        assertEquals(Enums.StatusCode.Good, r.status());
        assertEquals(132, r.outputs().get(0).asInt32());
        MethodCallResult byIndex = new MethodBuilder(ua, "ns=1;s=Demo", "ns=1;s=Demo.Multiply")
                .arg(1, 3).arg(0, (short) 5).invoke();
        assertEquals(15, byIndex.outputs().get(0).asInt32());
        MethodCallResult mixed = new MethodBuilder(ua, "ns=1;s=Demo", "ns=1;s=Demo.Multiply").arg(0, 4).arg("b", 5).invoke();
        assertEquals(20, mixed.outputs().get(0).asInt32());
        // For a method that does not exist, loadInputArgs leaves the flag false instead of
        // throwing.
        assertFalse(new MethodBuilder(ua, "ns=1;s=Demo", "ns=1;s=Nope").loadInputArgs().isInputArgsLoaded());
    }

    @Test
    void wrongArgumentsAndIdsFail() {
        try (OpcUaVariant text = new OpcUaVariant().setString("x"); OpcUaVariant n = new OpcUaVariant().setInt32(2)) {
            CallResult wrongType = ua.callSafe("ns=1;s=Demo", "ns=1;s=Demo.Multiply", text, n);
            assertTrue(wrongType.status().isBad());
            assertTrue(wrongType.outputs().isEmpty());
            // One argument where two are declared gives a bad status.
            assertTrue(ua.callSafe("ns=1;s=Demo", "ns=1;s=Demo.Multiply", n).status().isBad());
            assertTrue(ua.callSafe("ns=1;s=Demo", "ns=1;s=NoMethod", n, n).status().isBad());
            // An id that cannot be parsed throws, and the exception carries BadNodeIdInvalid.
            OpcUaException ex = assertThrows(OpcUaException.class, () -> ua.call("ns=1;s=Demo", "x=1", n, n));
            assertEquals(Enums.StatusCode.BadNodeIdInvalid, ex.statusCode);
        }
    }
}
