// Stand-in for the native core Calnovex.OpcUa.Core: one client session, done with Milo's client.
package standin.core;

import com.calnovex.opcua.Native.SessionConfig;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.SessionActivityListener;
import org.eclipse.milo.opcua.sdk.client.api.UaSession;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.stack.client.security.ClientCertificateValidator;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.NamespaceTable;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.Argument;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowsePath;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowsePathResult;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult;
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodResult;
import org.eclipse.milo.opcua.stack.core.types.structured.CancelRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.CancelResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.RelativePath;
import org.eclipse.milo.opcua.stack.core.types.structured.RelativePathElement;
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;

final class Session {
    // Enums.SessionState
    static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2, RECONNECTING = 3, FAILED = 5;
    static final int PAGE = 100;

    /** Server certificates first seen per endpoint, trusted from then on (test servers). */
    private static final Map<String, X509Certificate> firstSeen = new ConcurrentHashMap<>();

    final int id;
    final SessionConfig cfg;
    volatile OpcUaClient client;
    volatile int state = DISCONNECTED;
    long stateCallback, stateUserData;
    final List<String> namespaces = new ArrayList<>();
    final List<Memory> namespaceTexts = new ArrayList<>();

    Session(int id, SessionConfig cfg) { this.id = id; this.cfg = cfg; }

    NamespaceTable table() { return client == null ? new NamespaceTable() : client.getNamespaceTable(); }

    private void setState(int newState, long reason) {
        state = newState;
        if (stateCallback != 0) {
            Function.getFunction(new Pointer(stateCallback)).invoke(Void.class,
                    new Object[] {id, newState, (int) reason, Mem.ptr(stateUserData)});
        }
    }

    // ---- Connection --------------------------------------------------------------------------

    int connect() {
        if (state == CONNECTED) return 0;
        setState(CONNECTING, 0);
        try {
            OpcUaClient c = OpcUaClient.create(cfg.endpoint_url, this::selectEndpoint, this::configure);
            c.addSessionActivityListener(new SessionActivityListener() {
                @Override public void onSessionInactive(UaSession s) {
                    if (client == c && state == CONNECTED) {
                        Core.log(Core.WARN, "session " + id + " lost, reconnecting to " + cfg.endpoint_url);
                        setState(RECONNECTING, StatusCodes.Bad_ConnectionClosed);
                    }
                }
                @Override public void onSessionActive(UaSession s) {
                    if (client == c && state == RECONNECTING) {
                        Core.log(Core.INFO, "session " + id + " reconnected to " + cfg.endpoint_url);
                        setState(CONNECTED, 0);
                    }
                }
            });
            c.connect().get(Math.max(1000, cfg.connect_timeout_ms) + 5000L, TimeUnit.MILLISECONDS);
            client = c;
            loadNamespaces();
            Core.log(Core.INFO, "session " + id + " connected to " + cfg.endpoint_url);
            setState(CONNECTED, 0);
            return 0;
        } catch (Throwable t) {
            long sc = Core.status(t);
            Core.log(Core.ERROR, "connect to " + cfg.endpoint_url + " failed: " + Core.name(sc));
            setState(FAILED, sc);
            return (int) sc;
        }
    }

    private Optional<EndpointDescription> selectEndpoint(List<EndpointDescription> endpoints) {
        String policy = cfg.security_policy_uri != null ? cfg.security_policy_uri
                : "http://opcfoundation.org/UA/SecurityPolicy#None";
        int mode = cfg.security_mode == 0 ? 1 : cfg.security_mode;
        return endpoints.stream()
                .filter(e -> policy.equals(e.getSecurityPolicyUri()) && e.getSecurityMode().getValue() == mode)
                .findFirst();
    }

    private org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig configure(OpcUaClientConfigBuilder b) {
        String applicationUri = "urn:calnovex:opcua:sdk";
        try {
            if (cfg.client_cert_path != null) {
                String pem = Files.readString(Paths.get(cfg.client_cert_path), StandardCharsets.US_ASCII);
                String keyPem = cfg.client_key_path != null
                        ? Files.readString(Paths.get(cfg.client_key_path), StandardCharsets.US_ASCII) : pem;
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(pemBlock(pem, "CERTIFICATE")));
                PrivateKey key = KeyFactory.getInstance("RSA")
                        .generatePrivate(new PKCS8EncodedKeySpec(pemBlock(keyPem, "PRIVATE KEY")));
                b.setCertificate(cert).setKeyPair(new KeyPair(cert.getPublicKey(), key));
                applicationUri = sanUri(cert).orElse(applicationUri);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("client certificate: " + e.getMessage(), e);
        }
        ClientCertificateValidator validator = new ClientCertificateValidator() {
            @Override public void validateCertificateChain(List<X509Certificate> chain) throws UaException {
                check(chain);
            }
            @Override public void validateCertificateChain(List<X509Certificate> chain, String uri, String... hosts)
                    throws UaException {
                check(chain);
            }
        };
        b.setApplicationName(LocalizedText.english("Calnovex OPC UA Java SDK"))
                .setApplicationUri(applicationUri)
                .setProductUri("urn:calnovex:opcua:sdk")
                .setCertificateValidator(validator)
                .setIdentityProvider(cfg.user_token_type == 1
                        ? new UsernameProvider(cfg.username, cfg.password == null ? "" : cfg.password)
                        : new AnonymousProvider());
        if (cfg.session_timeout_ms > 0) b.setSessionTimeout(UInteger.valueOf(cfg.session_timeout_ms));
        if (cfg.request_timeout_ms > 0) b.setRequestTimeout(UInteger.valueOf(cfg.request_timeout_ms));
        if (cfg.connect_timeout_ms > 0) b.setConnectTimeout(UInteger.valueOf(cfg.connect_timeout_ms));
        if (cfg.keepalive_interval_ms > 0) b.setKeepAliveInterval(UInteger.valueOf(cfg.keepalive_interval_ms));
        return b.build();
    }

    /** The server's certificate: the one server_cert_path names, else the first one seen. */
    private void check(List<X509Certificate> chain) throws UaException {
        if (chain == null || chain.isEmpty()) throw new UaException(StatusCodes.Bad_CertificateInvalid);
        X509Certificate presented = chain.get(0);
        X509Certificate trusted;
        try {
            trusted = cfg.server_cert_path != null
                    ? (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(certificateBytes(Files.readAllBytes(Paths.get(cfg.server_cert_path)))))
                    : firstSeen.computeIfAbsent(cfg.endpoint_url, k -> presented);
        } catch (Exception e) {
            throw new UaException(StatusCodes.Bad_CertificateInvalid, e);
        }
        if (!trusted.equals(presented)) throw new UaException(StatusCodes.Bad_CertificateUntrusted);
    }

    private static byte[] certificateBytes(byte[] file) {
        String s = new String(file, StandardCharsets.US_ASCII);
        return s.contains("-----BEGIN CERTIFICATE-----") ? pemBlock(s, "CERTIFICATE") : file;
    }

    private static byte[] pemBlock(String pem, String kind) {
        Matcher m = Pattern.compile("-----BEGIN " + kind + "-----([^-]+)-----END " + kind + "-----").matcher(pem);
        if (!m.find()) throw new IllegalArgumentException("no " + kind + " block");
        return Base64.getMimeDecoder().decode(m.group(1));
    }

    private static Optional<String> sanUri(X509Certificate cert) throws Exception {
        if (cert.getSubjectAlternativeNames() == null) return Optional.empty();
        return cert.getSubjectAlternativeNames().stream()
                .filter(n -> ((Integer) n.get(0)) == 6).map(n -> (String) n.get(1)).findFirst();
    }

    int disconnect() {
        wakePublisher();
        OpcUaClient c = client;
        client = null;
        if (c != null) {
            try { c.disconnect().get(10, TimeUnit.SECONDS); } catch (Throwable ignored) { }
            Core.log(Core.INFO, "session " + id + " disconnected from " + cfg.endpoint_url);
        }
        // No callback here: OpcUaSession.disconnect raises the Disconnected events itself.
        state = DISCONNECTED;
        return 0;
    }

    OpcUaClient connected() throws UaException {
        OpcUaClient c = client;
        if (c == null) throw new UaException(StatusCodes.Bad_ServerNotConnected);
        return c;
    }

    <T> T await(java.util.concurrent.CompletableFuture<T> f) throws Exception {
        try {
            return f.get(Math.max(1000, cfg.request_timeout_ms) + 5000L, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    // ---- Namespaces --------------------------------------------------------------------------

    int loadNamespaces() throws Exception {
        DataValue dv = await(connected().readValue(0, TimestampsToReturn.Neither, Identifiers.Server_NamespaceArray));
        Object v = dv.getValue().getValue();
        if (!(v instanceof String[])) return (int) dv.getStatusCode().getValue();
        synchronized (namespaces) {
            namespaces.clear();
            namespaceTexts.clear();
            for (String uri : (String[]) v) {
                namespaces.add(uri);
                namespaceTexts.add(Mem.text(uri));
            }
        }
        return 0;
    }

    // ---- Read / write ------------------------------------------------------------------------

    List<DataValue> read(String[] nodeIds, int[] attributes) throws Exception {
        List<ReadValueId> ids = new ArrayList<>();
        List<Integer> valid = new ArrayList<>();
        DataValue[] out = new DataValue[nodeIds.length];
        for (int i = 0; i < nodeIds.length; i++) {
            NodeId n = Values.nodeId(nodeIds[i]);
            if (n == null) out[i] = new DataValue(StatusCodes.Bad_NodeIdInvalid);
            else {
                ids.add(new ReadValueId(n, UInteger.valueOf(attributes[i]), null, QualifiedName.NULL_VALUE));
                valid.add(i);
            }
        }
        if (!ids.isEmpty()) {
            DataValue[] got = await(connected().read(0, TimestampsToReturn.Both, ids)).getResults();
            for (int k = 0; k < valid.size(); k++) out[valid.get(k)] = got[k];
        }
        return List.of(out);
    }

    /** Writes the value, turned into the node's DataType when that is a ByteString, LocalizedText, NodeId or number. */
    long write(String nodeId, int attribute, Values.Var value) throws Exception {
        NodeId n = Values.nodeId(nodeId);
        if (n == null) return StatusCodes.Bad_NodeIdInvalid;
        Variant v = value.toMilo();
        if (attribute == AttributeId.Value.id()) v = Values.as(value, builtinType(n));
        StatusCode[] r = await(connected().write(List.of(new WriteValue(n, UInteger.valueOf(attribute), null,
                new DataValue(v, null, null))))).getResults();
        return r[0].getValue();
    }

    /** The built-in type id of a variable's DataType (0 when it is not a built-in type). */
    private int builtinType(NodeId variable) throws Exception {
        DataValue dt = await(connected().read(0, TimestampsToReturn.Neither, List.of(new ReadValueId(variable,
                AttributeId.DataType.uid(), null, QualifiedName.NULL_VALUE)))).getResults()[0];
        return typeOf(dt.getValue().getValue());
    }

    private static int typeOf(Object dataType) {
        if (dataType instanceof NodeId && ((NodeId) dataType).getNamespaceIndex().intValue() == 0
                && ((NodeId) dataType).getIdentifier() instanceof UInteger) {
            int i = ((UInteger) ((NodeId) dataType).getIdentifier()).intValue();
            return i <= 25 ? i : (i == 294 ? Values.DATETIME : 0); // UtcTime is a DateTime
        }
        return 0;
    }

    // ---- Browse ------------------------------------------------------------------------------

    /** One page of forward hierarchical references per node, filtered by the NodeClass mask. */
    List<Core.Browsed> browse(String[] nodeIds, int nodeClassMask) throws Exception {
        List<BrowseDescription> descriptions = new ArrayList<>();
        Core.Browsed[] out = new Core.Browsed[nodeIds.length];
        List<Integer> valid = new ArrayList<>();
        for (int i = 0; i < nodeIds.length; i++) {
            NodeId n = Values.nodeId(nodeIds[i]);
            if (n == null) out[i] = new Core.Browsed(StatusCodes.Bad_NodeIdInvalid, null, this);
            else {
                descriptions.add(new BrowseDescription(n, BrowseDirection.Forward, Identifiers.HierarchicalReferences,
                        true, UInteger.valueOf(nodeClassMask), UInteger.valueOf(63)));
                valid.add(i);
            }
        }
        if (!descriptions.isEmpty()) {
            BrowseResult[] got = await(connected().browse(new ViewDescription(NodeId.NULL_VALUE, DateTime.MIN_VALUE, UInteger.MIN), UInteger.valueOf(PAGE), descriptions))
                    .getResults();
            for (int k = 0; k < valid.size(); k++) out[valid.get(k)] = new Core.Browsed(got[k], this);
        }
        return List.of(out);
    }

    Core.Browsed browseNext(boolean release, byte[] continuationPoint) throws Exception {
        BrowseResult r = await(connected().browseNext(release,
                List.of(org.eclipse.milo.opcua.stack.core.types.builtin.ByteString.of(continuationPoint))))
                .getResults()[0];
        return new Core.Browsed(r, this);
    }

    // ---- Browse paths ------------------------------------------------------------------------

    /** "a/b/2:c": browse names, namespace 0 unless prefixed with "n:". */
    static RelativePath relativePath(String path) {
        List<RelativePathElement> elements = new ArrayList<>();
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            int ns = 0;
            String name = part;
            int colon = part.indexOf(':');
            if (colon > 0 && part.substring(0, colon).chars().allMatch(Character::isDigit)) {
                ns = Integer.parseInt(part.substring(0, colon));
                name = part.substring(colon + 1);
            }
            elements.add(new RelativePathElement(Identifiers.HierarchicalReferences, false, true,
                    new QualifiedName(UShort.valueOf(ns), name)));
        }
        return new RelativePath(elements.toArray(new RelativePathElement[0]));
    }

    /** The target NodeId text of each path, or null, with each path's status. */
    String[] translate(String[] starts, String[] paths, long[] statuses) throws Exception {
        String[] out = new String[paths.length];
        List<BrowsePath> request = new ArrayList<>();
        List<Integer> valid = new ArrayList<>();
        for (int i = 0; i < paths.length; i++) {
            NodeId start = Values.nodeId(starts[i]);
            if (start == null) statuses[i] = StatusCodes.Bad_NodeIdInvalid;
            else {
                request.add(new BrowsePath(start, relativePath(paths[i] == null ? "" : paths[i])));
                valid.add(i);
            }
        }
        if (request.isEmpty()) return out;
        BrowsePathResult[] got = await(connected().translateBrowsePaths(request)).getResults();
        for (int k = 0; k < valid.size(); k++) {
            int i = valid.get(k);
            statuses[i] = got[k].getStatusCode().getValue();
            if (got[k].getStatusCode().isGood() && got[k].getTargets() != null && got[k].getTargets().length > 0) {
                out[i] = Values.nodeIdText(got[k].getTargets()[0].getTargetId(), table());
            }
        }
        return out;
    }

    String[] register(String[] nodeIds) throws Exception {
        List<NodeId> ids = new ArrayList<>();
        for (String s : nodeIds) {
            NodeId n = Values.nodeId(s);
            if (n == null) throw new UaException(StatusCodes.Bad_NodeIdInvalid);
            ids.add(n);
        }
        NodeId[] got = await(connected().registerNodes(ids)).getRegisteredNodeIds();
        String[] out = new String[got.length];
        for (int i = 0; i < got.length; i++) out[i] = Values.nodeIdText(got[i]);
        return out;
    }

    long unregister(String[] nodeIds) throws Exception {
        List<NodeId> ids = new ArrayList<>();
        for (String s : nodeIds) {
            NodeId n = Values.nodeId(s);
            if (n == null) return StatusCodes.Bad_NodeIdInvalid;
            ids.add(n);
        }
        return await(connected().unregisterNodes(ids)).getResponseHeader().getServiceResult().getValue();
    }

    // ---- Publishing ------------------------------------------------------------------------

    private final List<org.eclipse.milo.opcua.stack.core.types.structured.SubscriptionAcknowledgement> acks =
            new ArrayList<>();
    private final Object publishLock = new Object(), wake = new Object();
    /** Notifications that came back after auto-publish went off, waiting for publish(). */
    private final List<Runnable> held = new ArrayList<>();
    private volatile boolean autoPublish;
    private Thread publisher;

    /** Auto-publish on: a loop keeps a Publish request at the server and delivers what comes. */
    synchronized void startAutoPublish() {
        autoPublish = true;
        if (publisher != null) return;
        publisher = new Thread(this::publishLoop, "calnovex-publish-" + id);
        publisher.setDaemon(true);
        publisher.start();
    }

    void stopAutoPublish() {
        autoPublish = false;
        wakePublisher();
    }

    void wakePublisher() { synchronized (wake) { wake.notifyAll(); } }

    private void publishLoop() {
        while (true) {
            synchronized (this) {
                if (!autoPublish) { publisher = null; return; }
            }
            try {
                if (client == null || state != CONNECTED || !Subscriptions.has(this)) pause();
                else synchronized (publishLock) {
                    List<Runnable> got = Subscriptions.publishOnce(this, acks, 30000);
                    if (autoPublish) got.forEach(Runnable::run);
                    else held.addAll(got);
                }
            } catch (Exception e) {
                pause();
            }
        }
    }

    private void pause() {
        synchronized (wake) { try { wake.wait(200); } catch (InterruptedException ignored) { } }
    }

    /** Auto-publish off: Publish requests until notifications come or timeoutMs runs out; returns how many. */
    int publish(int timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);
        synchronized (publishLock) {
            List<Runnable> got = new ArrayList<>(held);
            held.clear();
            for (long left; got.isEmpty() && (left = deadline - System.currentTimeMillis()) > 0; ) {
                try {
                    got = Subscriptions.publishOnce(this, acks, left);
                } catch (Exception e) {
                    if (Core.status(e) != StatusCodes.Bad_Timeout) throw e; // Milo and the server both report it so
                    break;
                }
            }
            got.forEach(Runnable::run);
            return got.size();
        }
    }

    // ---- Call and cancel ---------------------------------------------------------------------

    /** Calls the method with inputs turned into its declared argument types. */
    CallMethodResult call(NodeId object, NodeId method, Values.Var[] inputs) throws Exception {
        int[] declared = declaredInputTypes(method);
        Variant[] args = new Variant[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            Values.Var in = inputs[i] == null ? new Values.Var(Values.NULL, null) : inputs[i];
            args[i] = i < declared.length ? Values.as(in, declared[i]) : in.toMilo();
        }
        return await(connected().call(List.of(new CallMethodRequest(object, method, args)))).getResults()[0];
    }

    private int[] declaredInputTypes(NodeId method) throws Exception {
        String[] target = translate(new String[] {Values.nodeIdText(method)}, new String[] {"InputArguments"},
                new long[1]);
        if (target[0] == null) return new int[0];
        DataValue dv = await(connected().readValue(0, TimestampsToReturn.Neither, Values.nodeId(target[0])));
        Object v = dv.getValue().getValue();
        if (!(v instanceof ExtensionObject[])) return new int[0];
        ExtensionObject[] eos = (ExtensionObject[]) v;
        int[] types = new int[eos.length];
        for (int i = 0; i < eos.length; i++) {
            Object arg = eos[i].decodeOrNull(connected().getStaticSerializationContext());
            types[i] = arg instanceof Argument ? typeOf(((Argument) arg).getDataType()) : 0;
        }
        return types;
    }

    long cancel(int requestHandle, long countOut) throws Exception {
        OpcUaClient c = connected();
        NodeId token = await(c.getSession()).getAuthenticationToken();
        CancelResponse r = await(c.<CancelResponse>sendRequest(
                new CancelRequest(c.newRequestHeader(token), UInteger.valueOf(requestHandle & 0xFFFFFFFFL))));
        Mem.setInt(countOut, 0, r.getCancelCount().intValue());
        return 0;
    }
}
