/*
 * Base for test classes that share one live session: each subclass connects before its first test
 * and closes after its last.
 */
package com.calnovex.opcua;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.extension.ExtendWith;

/** Test classes that share one connected session to the test server. */
@ExtendWith(TestServer.class)
abstract class ConnectedTest {
    /**
     * One static field serves all subclasses, and each class's own connect call overwrites it.
     */
    static OpcUaSession ua;

    @BeforeAll
    static void connect() {
        ua = new OpcUaSession(TestServer.URL);
        ua.connect();
    }

    @AfterAll
    static void close() { ua.close(); }
}
