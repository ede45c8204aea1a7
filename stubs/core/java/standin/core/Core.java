// Stand-in for the native core Calnovex.OpcUa.Core (not the maker's library, which cannot be had):
// stubs/core/calnovex_core.c forwards every CalnovexUa_* function here, and this class does the
// OPC UA work with Eclipse Milo's client, reading and writing the SDK's native memory through JNA.
package standin.core;

import com.calnovex.opcua.Enums;
import com.calnovex.opcua.Native.ApplicationDescriptionStruct;
import com.calnovex.opcua.Native.EndpointDescriptionStruct;
import com.calnovex.opcua.Native.SessionConfig;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.NamespaceTable;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaExceptionStatus;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.structured.ApplicationDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult;
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodResult;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy;

public final class Core {
    private Core() {}

    static final int INFO = 2, WARN = 3, ERROR = 4;
    static final long INVALID_HANDLE = 0x8F000003L, INVALID_ARGUMENT = 0x8F000004L;

    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private static final AtomicInteger nextSession = new AtomicInteger(1);
    private static final Map<Integer, Memory> statusNames = new ConcurrentHashMap<>();
    private static final Memory version = Mem.text("Calnovex.OpcUa.Core stand-in 1.0 (Eclipse Milo 0.6)");
    private static volatile int logLevel = INFO;
    private static volatile long logCallback, logUserData;

    /** Called from calnovex_core.c with the function's name (without CalnovexUa_) and its arguments. */
    public static long call(String name, long[] a) {
        try {
            return dispatch(name, a);
        } catch (Throwable t) {
            log(ERROR, name + " failed: " + t);
            return status(t);
        }
    }

    private static long dispatch(String name, long[] a) throws Exception {
        switch (name) {
            // ---- Lifecycle and log (Initialize/Shutdown are counted by the SDK; Milo needs no setup)
            case "Initialize":
            case "Shutdown": return 0;
            case "GetVersion": return Pointer.nativeValue(version);
            case "StatusName": return Pointer.nativeValue(statusNames.computeIfAbsent((int) a[0], c -> Mem.text(name(c & 0xFFFFFFFFL))));
            case "SetLogLevel": logLevel = (int) a[0]; return 0;
            case "SetLogCallback": logCallback = a[0]; logUserData = a[1]; return 0;

            // ---- Sessions
            case "SessionConfig_Init": {
                Config c = new Config(Mem.ptr(a[0]));
                c.security_mode = Enums.MessageSecurityMode.None.value;
                c.user_token_type = Enums.UserTokenType.Anonymous.value;
                c.session_timeout_ms = 60000;
                c.connect_timeout_ms = 10000;
                c.request_timeout_ms = 5000;
                c.keepalive_interval_ms = 10000;
                c.auto_reconnect = 1;
                c.reconnect_delay_ms = 1000;
                c.write();
                return 0;
            }
            case "Session_Create": {
                if (a[0] == 0 || a[1] == 0) return INVALID_ARGUMENT;
                Config c = new Config(Mem.ptr(a[0]));
                if (c.endpoint_url == null || c.endpoint_url.isEmpty()) return INVALID_ARGUMENT;
                int id = nextSession.getAndIncrement();
                sessions.put(id, new Session(id, c));
                Mem.setInt(a[1], 0, id);
                return 0;
            }
            case "Session_Connect": return session(a[0]).connect();
            case "Session_Disconnect": return session(a[0]).disconnect();
            case "Session_Close": {
                Session s = sessions.remove((int) a[0]);
                if (s != null) { s.stopAutoPublish(); s.disconnect(); }
                return 0;
            }
            case "Session_GetState": { Session s = sessions.get((int) a[0]); return s == null ? 0 : s.state; }
            case "Session_SetStateCallback": { Session s = session(a[0]); s.stateCallback = a[1]; s.stateUserData = a[2]; return 0; }

            // ---- Read and write
            case "Session_ReadNode": {
                Session s = session(a[0]);
                try {
                    DataValue dv = s.read(new String[] {Mem.str(a[1])}, new int[] {(int) a[2]}).get(0);
                    Mem.setInt(a[3], 0, 0);
                    return Values.newDataValue(dv, s.table());
                } catch (Exception e) {
                    Mem.setInt(a[3], 0, (int) status(e));
                    return 0;
                }
            }
            case "Session_ReadNodes": {
                Session s = session(a[0]);
                int n = (int) a[3];
                int[] attrs = new Pointer(a[2]).getIntArray(0, n);
                List<DataValue> got = s.read(Mem.strings(a[1], n), attrs);
                for (int i = 0; i < n; i++) Mem.setPointer(a[4], i, Values.newDataValue(got.get(i), s.table()));
                return 0;
            }
            case "Session_WriteNode": {
                Values.Var v = Mem.get(a[3], Values.Var.class);
                if (v == null) return INVALID_HANDLE;
                return session(a[0]).write(Mem.str(a[1]), (int) a[2], v);
            }

            // ---- Browse
            case "Session_BrowseNode": {
                Browsed b = session(a[0]).browse(new String[] {Mem.str(a[1])}, (int) a[2]).get(0);
                if (b.status != 0) return b.status;
                Mem.setPointer(a[3], 0, Mem.handle(b));
                return 0;
            }
            case "Session_BrowseNodes": {
                int n = (int) a[2];
                List<Browsed> got = session(a[0]).browse(Mem.strings(a[1], n), (int) a[3]);
                for (int i = 0; i < n; i++) Mem.setPointer(a[4], i, got.get(i).status == 0 ? Mem.handle(got.get(i)) : 0);
                return 0;
            }
            case "Session_BrowseNext": {
                byte[] cp = a[2] == 0 ? new byte[0] : new Pointer(a[2]).getByteArray(0, (int) a[3]);
                Browsed b = session(a[0]).browseNext(a[1] != 0, cp);
                if (b.status != 0) return b.status;
                Mem.setPointer(a[4], 0, Mem.handle(b));
                return 0;
            }
            case "BrowseResult_GetCount": { Browsed b = Mem.get(a[0], Browsed.class); return b == null ? 0 : b.refs.size(); }
            case "BrowseResult_GetReference": {
                Browsed b = Mem.get(a[0], Browsed.class);
                return b == null || a[1] < 0 || a[1] >= b.refs.size() ? 0 : b.refs.get((int) a[1]).handle;
            }
            case "BrowseResult_GetContinuationPoint": {
                Browsed b = Mem.get(a[0], Browsed.class);
                if (b != null) b.continuationTaken = true;
                Mem.setInt(a[1], 0, b == null || b.continuationPoint == null ? 0 : (int) b.continuationPoint.size());
                return b == null || b.continuationPoint == null ? 0 : Pointer.nativeValue(b.continuationPoint);
            }
            case "BrowseResult_Delete": {
                Object o = Mem.release(a[0]);
                if (!(o instanceof Browsed)) return 0;
                Browsed b = (Browsed) o;
                for (Ref r : b.refs) Mem.release(r.handle);
                // A continuation point the caller never took would stay open on the server.
                if (b.continuationPoint != null && !b.continuationTaken)
                    b.session.browseNext(true, b.continuationPoint.getByteArray(0, (int) b.continuationPoint.size()));
                return 0;
            }
            case "Ref_GetBrowseName": { Ref r = Mem.get(a[0], Ref.class); return r == null ? 0 : Pointer.nativeValue(r.browseName); }
            case "Ref_GetDisplayName": { Ref r = Mem.get(a[0], Ref.class); return r == null ? 0 : Pointer.nativeValue(r.displayName); }
            case "Ref_GetNodeClass": { Ref r = Mem.get(a[0], Ref.class); return r == null ? 0 : r.nodeClass; }
            case "Ref_GetNodeIdString": { Ref r = Mem.get(a[0], Ref.class); return Mem.copyText(a[1], a[2], r == null ? null : r.nodeId); }

            // ---- Variants
            case "Variant_New": return Mem.handle(new Values.Var(Values.NULL, null));
            case "Variant_Delete": Mem.release(a[0]); return 0;
            case "Variant_GetType": { Values.Var v = var(a[0]); return v == null ? 0 : v.type; }
            case "Variant_SetBoolean": return set(a[0], Values.BOOLEAN, a[1] != 0);
            case "Variant_SetByte": return set(a[0], Values.BYTE, UByte.valueOf(a[1] & 0xFF));
            case "Variant_SetInt16": return set(a[0], Values.INT16, (short) a[1]);
            case "Variant_SetInt32": return set(a[0], Values.INT32, (int) a[1]);
            case "Variant_SetUInt32": return set(a[0], Values.UINT32, UInteger.valueOf(a[1] & 0xFFFFFFFFL));
            case "Variant_SetInt64": return set(a[0], Values.INT64, a[1]);
            case "Variant_SetDouble": return set(a[0], Values.DOUBLE, Double.longBitsToDouble(a[1]));
            case "Variant_SetFloat": return set(a[0], Values.FLOAT, (float) Double.longBitsToDouble(a[1]));
            case "Variant_SetString": return set(a[0], Values.STRING, Mem.str(a[1]));
            case "Variant_SetDateTime": return set(a[0], Values.DATETIME, new DateTime(a[1]));
            case "Variant_GetBoolean": {
                Values.Var v = var(a[0]);
                if (v == null || !(v.value instanceof Boolean)) return 0;
                Mem.setInt(a[1], 0, (Boolean) v.value ? 1 : 0);
                return 1;
            }
            case "Variant_GetInt32":
            case "Variant_GetUInt32": {
                Values.Var v = var(a[0]);
                Long x = v == null ? null : Values.integer(v, false);
                if (x == null) return 0;
                Mem.setInt(a[1], 0, x.intValue());
                return 1;
            }
            case "Variant_GetInt64": {
                Values.Var v = var(a[0]);
                Long x = v == null ? null : Values.integer(v, true);
                if (x == null) return 0;
                new Pointer(a[1]).setLong(0, x);
                return 1;
            }
            case "Variant_GetDouble": {
                Values.Var v = var(a[0]);
                Double x = v == null ? null : Values.real(v);
                if (x == null) return 0;
                new Pointer(a[1]).setDouble(0, x);
                return 1;
            }
            case "Variant_GetString": { Values.Var v = var(a[0]); return v == null ? 0 : Values.string(v); }
            case "Variant_GetDateTime": {
                Values.Var v = var(a[0]);
                return v != null && v.value instanceof DateTime ? Values.ticks((DateTime) v.value) : 0;
            }

            // ---- DataValues
            case "DataValue_Delete": Values.deleteDataValue(a[0]); return 0;
            case "DataValue_GetStatus": { Values.DV d = Mem.get(a[0], Values.DV.class); return d == null ? INVALID_HANDLE : (int) d.value.getStatusCode().getValue(); }
            case "DataValue_GetServerTimestamp": { Values.DV d = Mem.get(a[0], Values.DV.class); return d == null ? 0 : Values.ticks(d.value.getServerTime()); }
            case "DataValue_GetSourceTimestamp": { Values.DV d = Mem.get(a[0], Values.DV.class); return d == null ? 0 : Values.ticks(d.value.getSourceTime()); }
            case "DataValue_GetValue": return Values.dataValueVariant(a[0]);

            // ---- Namespaces and browse paths
            case "Session_LoadNamespaceArray": return session(a[0]).loadNamespaces();
            case "Session_GetNamespaceCount": { Session s = session(a[0]); synchronized (s.namespaces) { return s.namespaces.size(); } }
            case "Session_GetNamespaceUri": {
                Session s = session(a[0]);
                synchronized (s.namespaces) {
                    return a[1] < 0 || a[1] >= s.namespaceTexts.size() ? 0 : Pointer.nativeValue(s.namespaceTexts.get((int) a[1]));
                }
            }
            case "Session_FindNamespaceIndex": { Session s = session(a[0]); synchronized (s.namespaces) { return s.namespaces.indexOf(Mem.str(a[1])); } }
            case "Session_ResolveBrowsePath": {
                long[] st = new long[1];
                String target = session(a[0]).translate(new String[] {Mem.str(a[1])}, new String[] {Mem.str(a[2])}, st)[0];
                return Mem.copyText(a[3], a[4], target);
            }
            case "Session_TranslateBrowsePaths": {
                int n = (int) a[3];
                long[] st = new long[n];
                String[] got = session(a[0]).translate(Mem.strings(a[1], n), Mem.strings(a[2], n), st);
                long[] texts = new long[n];
                for (int i = 0; i < n; i++) {
                    texts[i] = got[i] == null ? 0 : Mem.mallocText(got[i]);
                    Mem.setInt(a[5], 4L * i, (int) st[i]);
                }
                Mem.setPointer(a[4], 0, Mem.mallocPointers(texts));
                return 0;
            }
            case "Session_RegisterNodes": {
                String[] got = session(a[0]).register(Mem.strings(a[1], (int) a[2]));
                long[] texts = new long[got.length];
                for (int i = 0; i < got.length; i++) texts[i] = Mem.mallocText(got[i]);
                Mem.setPointer(a[3], 0, Mem.mallocPointers(texts));
                return 0;
            }
            case "Session_UnregisterNodes": return session(a[0]).unregister(Mem.strings(a[1], (int) a[2]));

            // ---- NodeIds for Call: a marker at 0 and the malloc'd NodeId text at 8 of the 48 bytes
            case "NodeId_ParseString": {
                String text = Mem.str(a[0]);
                if (a[1] == 0 || text == null || Values.nodeId(text) == null) return 0;
                new Pointer(a[1]).setInt(0, NODEID_MARK);
                new Pointer(a[1]).setLong(8, Mem.mallocText(text));
                return 1;
            }
            case "NodeId_ClearExport": {
                if (a[0] != 0 && new Pointer(a[0]).getInt(0) == NODEID_MARK) {
                    Mem.free(new Pointer(a[0]).getLong(8));
                    new Pointer(a[0]).clear(48);
                }
                return 0;
            }
            case "Session_Call": {
                Session s = session(a[0]);
                NodeId object = exportedNodeId(a[1]), method = exportedNodeId(a[2]);
                if (object == null || method == null) return StatusCodes.Bad_NodeIdInvalid;
                int n = (int) a[4];
                Values.Var[] in = new Values.Var[n];
                for (int i = 0; i < n; i++) in[i] = var(new Pointer(a[3]).getLong(8L * i));
                CallMethodResult r = s.call(object, method, in);
                Variant[] outs = r.getOutputArguments() == null ? new Variant[0] : r.getOutputArguments();
                int count = Math.min(outs.length, Math.max(n, 32));
                for (int i = 0; i < count; i++) Mem.setPointer(a[5], i, Values.newVariant(outs[i], s.table()));
                Mem.setInt(a[6], 0, count);
                Mem.setInt(a[7], 0, (int) r.getStatusCode().getValue());
                return 0;
            }
            case "Session_Cancel": return session(a[0]).cancel((int) a[1], a[2]);
            case "Free": Mem.free(a[0]); return 0;

            // ---- Subscriptions and publishing
            case "SubscriptionConfig_Init": Subscriptions.initConfig(a[0]); return 0;
            case "Subscription_Create": return Subscriptions.create(session(a[0]), a[1], a[2]);
            case "Subscription_Delete": return Subscriptions.delete(a[0]);
            case "Subscription_SetPublishingMode": return Subscriptions.setPublishingMode(a[0], a[1] != 0);
            case "Subscription_Modify": return Subscriptions.modify(a);
            case "Subscription_SetMonitoringMode": return Subscriptions.setMonitoringMode(a);
            case "Subscription_ModifyMonitoredItems": return Subscriptions.modifyItems(a);
            case "Subscription_SetTriggering": return Subscriptions.setTriggering(a);
            case "Subscription_Republish": return Subscriptions.republish(a[0], a[1]);
            case "Session_TransferSubscriptions": return Subscriptions.transfer(session(a[0]), a);
            case "Subscription_AddNode": {
                long[] r = Subscriptions.add(Subscriptions.sub(a[0]), new String[] {Mem.str(a[1])}, new int[] {(int) a[2]},
                        Double.longBitsToDouble(a[3]), a[4], a[5])[0];
                if (r[1] != 0 && (r[1] & 0x80000000L) != 0) return r[1];
                Mem.setInt(a[6], 0, (int) r[0]);
                return 0;
            }
            case "Subscription_AddNodes": {
                int n = (int) a[3];
                long[][] r = Subscriptions.add(Subscriptions.sub(a[0]), Mem.strings(a[1], n),
                        new Pointer(a[2]).getIntArray(0, n), -1, a[4], 0);
                for (int i = 0; i < n; i++) {
                    Mem.setInt(a[5], 4L * i, (int) r[i][0]);
                    Mem.setInt(a[6], 4L * i, (int) r[i][1]);
                }
                return 0;
            }
            case "Subscription_AddEventItem": return Subscriptions.addEvent(Subscriptions.sub(a[0]), Mem.str(a[1]), a[2], a[3], a[4]);
            case "MonitoredItem_Delete": return Subscriptions.deleteItem(a[0], a[1]);
            case "Session_StartAutoPublish": session(a[0]).startAutoPublish(); return 0;
            case "Session_StopAutoPublish": session(a[0]).stopAutoPublish(); return 0;
            case "Session_Publish": return session(a[0]).publish((int) a[1]);

            // ---- History
            case "Session_HistoryReadRaw": return History.raw(a, false);
            case "Session_HistoryReadModified": return History.raw(a, true);
            case "Session_HistoryReadAtTime": return History.atTime(a);
            case "Session_HistoryReadProcessed": return History.processed(a);
            case "Session_HistoryReadEvents": return History.events(a);
            case "EventArray_Delete": History.deleteEvents(a[0], (int) a[1]); return 0;
            case "Session_HistoryUpdateData": return History.update(a);
            case "Session_HistoryDeleteRange": return History.deleteRange(a);

            // ---- Discovery
            case "Discovery_GetEndpoints": {
                List<EndpointDescription> eps = within(DiscoveryClient.getEndpoints(Mem.str(a[0])), a[1]);
                Structs out = new Structs();
                for (EndpointDescription e : eps) out.add(endpoint(e, out));
                Mem.setPointer(a[2], 0, Mem.handle(out));
                return 0;
            }
            case "Discovery_FindServers": {
                List<ApplicationDescription> apps = within(DiscoveryClient.findServers(Mem.str(a[0])), a[1]);
                Structs out = new Structs();
                for (ApplicationDescription d : apps) out.add(application(d, out));
                Mem.setPointer(a[2], 0, Mem.handle(out));
                return 0;
            }
            case "GetEndpointsResult_GetCount":
            case "FindServersResult_GetCount": { Structs s = Mem.get(a[0], Structs.class); return s == null ? 0 : s.items.size(); }
            case "GetEndpointsResult_GetEndpoint":
            case "FindServersResult_GetServer": {
                Structs s = Mem.get(a[0], Structs.class);
                return s == null || a[1] < 0 || a[1] >= s.items.size() ? 0 : Pointer.nativeValue(s.items.get((int) a[1]).getPointer());
            }
            case "GetEndpointsResult_Delete":
            case "FindServersResult_Delete": Mem.release(a[0]); return 0;

            default:
                log(ERROR, "CalnovexUa_" + name + " is not implemented by the stand-in");
                return Enums.StatusCode.CalnovexNotImplemented.code & 0xFFFFFFFFL;
        }
    }

    private static final int NODEID_MARK = 0x4E6F4964;

    private static NodeId exportedNodeId(long p) {
        if (p == 0 || new Pointer(p).getInt(0) != NODEID_MARK) return null;
        return Values.nodeId(Mem.str(new Pointer(p).getLong(8)));
    }

    /** The SDK's SessionConfig read from (and written to) the caller's struct. */
    static final class Config extends SessionConfig {
        Config(Pointer p) { useMemory(p); read(); }
    }

    static Session session(long id) throws Exception {
        Session s = sessions.get((int) id);
        if (s == null) throw new org.eclipse.milo.opcua.stack.core.UaException(INVALID_HANDLE, "no session " + id);
        return s;
    }

    private static Values.Var var(long p) { return Mem.get(p, Values.Var.class); }

    private static long set(long p, int type, Object value) {
        Values.Var v = var(p);
        if (v == null) return INVALID_HANDLE;
        v.set(type, value);
        return 0;
    }

    // ---- Browse results --------------------------------------------------------------------

    static final class Ref {
        final long handle;
        final Memory browseName, displayName;
        final int nodeClass;
        final String nodeId;

        Ref(ReferenceDescription rd, NamespaceTable namespaces) {
            browseName = Mem.text(rd.getBrowseName() == null ? "" : rd.getBrowseName().getName());
            displayName = Mem.text(rd.getDisplayName() == null ? "" : rd.getDisplayName().getText());
            nodeClass = rd.getNodeClass() == null ? 0 : rd.getNodeClass().getValue();
            nodeId = Values.nodeIdText(rd.getNodeId(), namespaces);
            handle = Mem.handle(this);
        }
    }

    static final class Browsed {
        final long status;
        final List<Ref> refs = new ArrayList<>();
        Memory continuationPoint;
        boolean continuationTaken;
        final Session session;

        Browsed(long status, BrowseResult r, Session session) {
            this.status = status;
            this.session = session;
            if (r == null) return;
            NamespaceTable namespaces = session.table();
            if (r.getReferences() != null) for (ReferenceDescription rd : r.getReferences()) refs.add(new Ref(rd, namespaces));
            byte[] cp = r.getContinuationPoint() == null ? null : r.getContinuationPoint().bytes();
            if (cp != null && cp.length > 0) {
                continuationPoint = new Memory(cp.length);
                continuationPoint.write(0, cp, 0, cp.length);
            }
        }

        Browsed(BrowseResult r, Session session) {
            this(r.getStatusCode().getValue(), r, session);
        }
    }

    // ---- Discovery results -----------------------------------------------------------------

    /** Structs handed out by a discovery result, with the memory their pointers point at. */
    static final class Structs {
        final List<com.sun.jna.Structure> items = new ArrayList<>();
        final List<Memory> memory = new ArrayList<>();

        void add(com.sun.jna.Structure s) { s.write(); items.add(s); }

        Pointer text(String s) {
            if (s == null) return null;
            Memory m = Mem.text(s);
            memory.add(m);
            return m;
        }

        Pointer block(long size) {
            Memory m = new Memory(Math.max(1, size));
            memory.add(m);
            return m;
        }
    }

    private static EndpointDescriptionStruct endpoint(EndpointDescription e, Structs out) {
        EndpointDescriptionStruct s = new EndpointDescriptionStruct();
        s.endpoint_url = out.text(e.getEndpointUrl());
        s.security_policy_uri = out.text(e.getSecurityPolicyUri());
        s.security_mode = e.getSecurityMode().getValue();
        ApplicationDescription app = e.getServer();
        s.server_application_uri = out.text(app.getApplicationUri());
        s.server_product_uri = out.text(app.getProductUri());
        s.server_application_name = out.text(app.getApplicationName() == null ? null : app.getApplicationName().getText());
        s.server_application_type = app.getApplicationType().getValue();
        byte[] cert = e.getServerCertificate() == null ? null : e.getServerCertificate().bytes();
        if (cert != null && cert.length > 0) {
            s.server_certificate = out.block(cert.length);
            s.server_certificate.write(0, cert, 0, cert.length);
            s.server_certificate_len = cert.length;
        }
        s.transport_profile_uri = out.text(e.getTransportProfileUri());
        s.security_level = e.getSecurityLevel() == null ? 0 : e.getSecurityLevel().byteValue();
        UserTokenPolicy[] tokens = e.getUserIdentityTokens() == null ? new UserTokenPolicy[0] : e.getUserIdentityTokens();
        s.user_token_count = tokens.length;
        s.user_token_policy_ids = out.block((long) Native.POINTER_SIZE * tokens.length);
        s.user_token_types = out.block(4L * tokens.length);
        for (int i = 0; i < tokens.length; i++) {
            s.user_token_policy_ids.setPointer((long) Native.POINTER_SIZE * i, out.text(tokens[i].getPolicyId()));
            s.user_token_types.setInt(4L * i, tokens[i].getTokenType().getValue());
        }
        return s;
    }

    private static ApplicationDescriptionStruct application(ApplicationDescription d, Structs out) {
        ApplicationDescriptionStruct s = new ApplicationDescriptionStruct();
        s.application_uri = out.text(d.getApplicationUri());
        s.product_uri = out.text(d.getProductUri());
        s.application_name = out.text(d.getApplicationName() == null ? null : d.getApplicationName().getText());
        s.application_type = d.getApplicationType().getValue();
        s.gateway_server_uri = out.text(d.getGatewayServerUri());
        s.discovery_profile_uri = out.text(d.getDiscoveryProfileUri());
        String[] urls = d.getDiscoveryUrls() == null ? new String[0] : d.getDiscoveryUrls();
        s.discovery_url_count = urls.length;
        s.discovery_urls = out.block((long) Native.POINTER_SIZE * urls.length);
        for (int i = 0; i < urls.length; i++) s.discovery_urls.setPointer((long) Native.POINTER_SIZE * i, out.text(urls[i]));
        return s;
    }

    private static <T> T within(java.util.concurrent.CompletableFuture<T> f, long timeoutMs) throws Exception {
        try {
            return f.get(timeoutMs > 0 ? timeoutMs : 10000, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    // ---- Status and log --------------------------------------------------------------------

    /** The OPC UA status behind a failure: the server's or Milo's, else a communication error. */
    static long status(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof UaExceptionStatus) return ((UaExceptionStatus) c).getStatusCode().getValue();
            if (c instanceof TimeoutException) return StatusCodes.Bad_Timeout;
            if (c instanceof IllegalArgumentException) return INVALID_ARGUMENT;
        }
        return StatusCodes.Bad_CommunicationError;
    }

    static String name(long code) {
        for (Enums.StatusCode s : Enums.StatusCode.values()) {
            if ((s.code & 0xFFFFFFFFL) == code && s.name().startsWith("Calnovex")) return s.name();
        }
        return StatusCodes.lookup(code).map(n -> n[0]).orElse(String.format("0x%08X", code));
    }

    /** Reports to the SDK's log callback at Enums.LogLevel values, filtered by SetLogLevel. */
    static void log(int level, String message) {
        long cb = logCallback;
        if (cb == 0 || level < logLevel) return;
        try {
            Function.getFunction(new Pointer(cb)).invoke(Void.class,
                    new Object[] {level, "core", message, Mem.ptr(logUserData)});
        } catch (Throwable ignored) { }
    }
}
