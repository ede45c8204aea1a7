package com.calnovex.opcua;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Stack, discovery, session lifecycle, secured sessions and cancel against the test server. */
@ExtendWith(TestServer.class)
class SessionJobsTest {

    @AfterEach
    void quietStack() {
        OpcUaStack.setLogCallback(null);
        OpcUaStack.setLogLevel(Enums.LogLevel.INFO);
    }

    @Test
    void stackNamesStatusesAndLogsAtTheLevelSet() {
        assertFalse(OpcUaStack.version().isEmpty());
        assertEquals("Bad_NodeIdUnknown", OpcUaStack.statusName(0x80340000));
        List<String> records = new CopyOnWriteArrayList<>();
        OpcUaStack.setLogCallback((level, source, message) -> records.add(level + " " + message));
        OpcUaStack.setLogLevel(Enums.LogLevel.WARN);
        try (OpcUaSession s = new OpcUaSession(TestServer.URL)) {
            s.connect();
        }
        assertTrue(records.stream().noneMatch(r -> r.startsWith("INFO")), records.toString());
        OpcUaStack.setLogLevel(Enums.LogLevel.INFO);
        try (OpcUaSession s = new OpcUaSession(TestServer.URL)) {
            s.connect();
        }
        assertTrue(records.stream().anyMatch(r -> r.startsWith("INFO") && r.contains("connected")), records.toString());
    }

    @Test
    void discoveryListsEndpointsWithTokenPoliciesAndTheServer() {
        List<EndpointDescription> eps = OpcUaDiscovery.getEndpoints(TestServer.URL);
        assertTrue(eps.stream().anyMatch(e -> e.securityMode == Enums.MessageSecurityMode.SignAndEncrypt
                && e.securityPolicyUri.endsWith("#Basic256Sha256")));
        assertTrue(eps.stream().allMatch(e -> e.endpointUrl.startsWith("opc.tcp://localhost:")));
        assertTrue(eps.get(0).userTokens.stream().anyMatch(t -> t.tokenType == Enums.UserTokenType.Username));
        List<ApplicationDescription> servers = OpcUaDiscovery.findServers(TestServer.URL);
        assertEquals(TestServer.URL, servers.get(0).discoveryUrls.get(0));
    }

    @Test
    void sessionRunsThroughItsStatesAndTicksKeepAlive() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        List<Object> ticks = new CopyOnWriteArrayList<>(), any = new CopyOnWriteArrayList<>();
        try (OpcUaSession s = new OpcUaSession(TestServer.URL)) {
            s.events.onStateChanged.add(e -> seen.add(e.oldState + ">" + e.newState));
            s.events.onConnected.add(e -> seen.add("connected"));
            s.events.onDisconnected.add(e -> seen.add("disconnected"));
            s.events.onKeepAlive.add(ticks::add);
            s.events.onAny.add(e -> any.add(e.category));
            assertFalse(s.isConnected());
            s.connect();
            assertEquals(Enums.SessionState.Connected, s.getState());
            s.setKeepAliveIntervalMs(200);
            Thread.sleep(1000);
            s.disconnect();
            assertEquals(Enums.SessionState.Disconnected, s.getState());
        }
        assertEquals(List.of("Disconnected>Connecting", "Connecting>Connected", "connected",
                "Connected>Disconnected", "disconnected"), seen);
        assertTrue(ticks.size() >= 2, "keep-alive ticks: " + ticks.size());
        assertTrue(any.containsAll(List.of(Enums.OpcUaEventCategory.StateChanged, Enums.OpcUaEventCategory.Connected)));
    }

    @Test
    void connectFailsWhereNothingListensAndOnAWrongPassword() {
        try (OpcUaSession s = new OpcUaSession("opc.tcp://localhost:1")) {
            assertThrows(OpcUaException.class, s::connect);
            assertFalse(s.isConnected());
        }
        try (OpcUaSession s = new OpcUaSession(TestServer.URL, "user", "wrong")) {
            OpcUaException ex = assertThrows(OpcUaException.class, s::connect);
            assertTrue(ex.statusCode.isBad());
        }
    }

    @Test
    void usernameAndCertificateSessionsConnect(@TempDir Path dir) throws Exception {
        try (OpcUaSession s = new OpcUaSession(TestServer.URL, "user", "password")) {
            s.connect();
            assertEquals(ServerState.Running, s.readServerState());
        }
        Path pem = dir.resolve("client.pem");
        Files.writeString(pem, selfSignedPem());
        try (OpcUaSession s = OpcUaSession.secureSign(TestServer.URL, pem.toString())) {
            s.connect();
            assertEquals(ServerState.Running, s.readServerState());
        }
        try (OpcUaSession s = OpcUaSession.secureSignAndEncrypt(TestServer.URL, pem.toString())) {
            s.connect();
            assertNotNull(s.readCurrentTime());
        }
    }

    @Test
    void cancelCountsNothingOutstanding() {
        try (OpcUaSession s = new OpcUaSession(TestServer.URL)) {
            s.connect();
            assertEquals(0, s.cancel(12345));
        }
    }

    /** A self-signed certificate and its PKCS#8 key in one PEM file, as secureSign takes it. */
    private static String selfSignedPem() throws Exception {
        KeyPair kp = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
        X509Certificate cert = new SelfSignedCertificateBuilder(kp).setCommonName("Calnovex SDK test")
                .setApplicationUri("urn:calnovex:opcua:test").addDnsName("localhost").build();
        Base64.Encoder b64 = Base64.getMimeEncoder(64, "\n".getBytes());
        return "-----BEGIN CERTIFICATE-----\n" + b64.encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n"
                + "-----BEGIN PRIVATE KEY-----\n" + b64.encodeToString(kp.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
    }
}
