// Stand-in for the native core Calnovex.OpcUa.Core: history reads and updates, done with Milo's
// HistoryRead and HistoryUpdate services. Arrays handed out come from malloc (CalnovexUa_Free).
package standin.core;

import com.calnovex.opcua.Native.CalnovexUaEvent;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.enumerated.PerformUpdateType;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.AggregateConfiguration;
import org.eclipse.milo.opcua.stack.core.types.structured.DeleteRawModifiedDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryData;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryEvent;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryEventFieldList;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResult;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryUpdateDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryUpdateResult;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadAtTimeDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadEventDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadProcessedDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRawModifiedDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.UpdateDataDetails;

final class History {
    private History() {}

    /** Reads the node's history, following continuation points, up to max results (0 = all). */
    private static List<Object> read(Session s, String nodeId, HistoryReadDetails details, long max, long[] status)
            throws Exception {
        List<Object> out = new ArrayList<>();
        NodeId n = Values.nodeId(nodeId);
        if (n == null) { status[0] = StatusCodes.Bad_NodeIdInvalid; return out; }
        ByteString cp = ByteString.NULL_VALUE;
        do {
            HistoryReadResult r = s.await(s.connected().historyRead(details, TimestampsToReturn.Both, false,
                    List.of(new HistoryReadValueId(n, null, QualifiedName.NULL_VALUE, cp)))).getResults()[0];
            if (r.getStatusCode().isBad()) { status[0] = r.getStatusCode().getValue(); return out; }
            Object data = r.getHistoryData().decodeOrNull(s.connected().getStaticSerializationContext());
            if (data instanceof HistoryData && ((HistoryData) data).getDataValues() != null) {
                out.addAll(List.of((Object[]) ((HistoryData) data).getDataValues()));
            } else if (data instanceof HistoryEvent && ((HistoryEvent) data).getEvents() != null) {
                out.addAll(List.of((Object[]) ((HistoryEvent) data).getEvents()));
            }
            cp = r.getContinuationPoint();
        } while (cp != null && cp.isNotNull() && cp.length() > 0 && (max <= 0 || out.size() < max));
        if (cp != null && cp.isNotNull() && cp.length() > 0) {
            s.await(s.connected().historyRead(details, TimestampsToReturn.Both, true,
                    List.of(new HistoryReadValueId(n, null, QualifiedName.NULL_VALUE, cp))));
        }
        if (max > 0 && out.size() > max) out.subList((int) max, out.size()).clear();
        return out;
    }

    /** Hands out the DataValues as a malloc'd array of DataValue handles. */
    private static long values(Session s, String nodeId, HistoryReadDetails details, long max, long resultOut,
            long countOut) throws Exception {
        long[] status = {0};
        List<Object> got = read(s, nodeId, details, max, status);
        if (status[0] != 0) return status[0];
        long[] handles = new long[got.size()];
        for (int i = 0; i < handles.length; i++) handles[i] = Values.newDataValue((DataValue) got.get(i), s.table());
        Mem.setPointer(resultOut, 0, Mem.mallocPointers(handles));
        Mem.setInt(countOut, 0, handles.length);
        return 0;
    }

    static long raw(long[] a, boolean modified) throws Exception {
        return values(Core.session(a[0]), Mem.str(a[1]), new ReadRawModifiedDetails(modified, new DateTime(a[2]),
                new DateTime(a[3]), UInteger.valueOf(a[4] & 0xFFFFFFFFL), a[5] != 0), a[4], a[6], a[7]);
    }

    static long atTime(long[] a) throws Exception {
        int n = (int) a[3];
        DateTime[] times = new DateTime[n];
        for (int i = 0; i < n; i++) times[i] = new DateTime(new Pointer(a[2]).getLong(8L * i));
        return values(Core.session(a[0]), Mem.str(a[1]), new ReadAtTimeDetails(times, a[4] != 0), 0, a[5], a[6]);
    }

    static long processed(long[] a) throws Exception {
        NodeId aggregate = Values.nodeId(Mem.str(a[5]));
        if (aggregate == null) return StatusCodes.Bad_AggregateNotSupported;
        AggregateConfiguration configuration = new AggregateConfiguration(true, true, UByte.valueOf(100),
                UByte.valueOf(100), false);
        return values(Core.session(a[0]), Mem.str(a[1]), new ReadProcessedDetails(new DateTime(a[2]),
                new DateTime(a[3]), Double.longBitsToDouble(a[4]), new NodeId[] {aggregate}, configuration), 0, a[6], a[7]);
    }

    /** Events as a malloc'd array of malloc'd CalnovexUaEvent structs (EventArray_Delete frees them). */
    static long events(long[] a) throws Exception {
        Session s = Core.session(a[0]);
        ReadEventDetails details = new ReadEventDetails(UInteger.valueOf(a[4] & 0xFFFFFFFFL), new DateTime(a[2]),
                new DateTime(a[3]), Subscriptions.eventFilter());
        long[] status = {0};
        List<Object> got = read(s, Mem.str(a[1]), details, a[4], status);
        if (status[0] != 0) return status[0];
        long[] structs = new long[got.size()];
        int size = new CalnovexUaEvent().size();
        for (int i = 0; i < structs.length; i++) {
            structs[i] = Native.malloc(size);
            new Pointer(structs[i]).clear(size);
            CalnovexUaEvent filled = Subscriptions.eventStruct(((HistoryEventFieldList) got.get(i)).getEventFields(), s,
                    t -> new Pointer(Mem.mallocText(t)));
            new Pointer(structs[i]).write(0, filled.getPointer().getByteArray(0, size), 0, size);
        }
        Mem.setPointer(a[5], 0, Mem.mallocPointers(structs));
        Mem.setInt(a[6], 0, structs.length);
        return 0;
    }

    static void deleteEvents(long array, int count) {
        if (array == 0) return;
        for (int i = 0; i < count; i++) {
            long p = new Pointer(array).getLong(8L * i);
            if (p == 0) continue;
            CalnovexUaEvent ev = new CalnovexUaEvent(new Pointer(p));
            for (Pointer text : new Pointer[] {ev.message, ev.source_name, ev.event_type}) Mem.free(Mem.addr(text));
            Mem.free(p);
        }
        Mem.free(array);
    }

    /** HistoryUpdateType 1 insert, 2 replace, 3 update, 4 remove, with the caller's DataValues. */
    static long update(long[] a) throws Exception {
        Session s = Core.session(a[0]);
        NodeId n = Values.nodeId(Mem.str(a[1]));
        if (n == null) return StatusCodes.Bad_NodeIdInvalid;
        int count = (int) a[4];
        DataValue[] values = new DataValue[count];
        for (int i = 0; i < count; i++) {
            Values.DV dv = Mem.get(new Pointer(a[3]).getLong(8L * i), Values.DV.class);
            if (dv == null) return Core.INVALID_HANDLE;
            values[i] = dv.value;
        }
        HistoryUpdateResult r = update(s, new UpdateDataDetails(n, PerformUpdateType.from((int) a[2]), values));
        if (r.getStatusCode().isBad()) return r.getStatusCode().getValue();
        StatusCode[] ops = r.getOperationResults() == null ? new StatusCode[0] : r.getOperationResults();
        for (int i = 0; i < Math.min(count, ops.length); i++) Mem.setInt(a[5], 4L * i, (int) ops[i].getValue());
        return 0;
    }

    static long deleteRange(long[] a) throws Exception {
        Session s = Core.session(a[0]);
        NodeId n = Values.nodeId(Mem.str(a[1]));
        if (n == null) return StatusCodes.Bad_NodeIdInvalid;
        return update(s, new DeleteRawModifiedDetails(n, a[4] != 0, new DateTime(a[2]), new DateTime(a[3])))
                .getStatusCode().getValue();
    }

    private static HistoryUpdateResult update(Session s, HistoryUpdateDetails details) throws Exception {
        return s.await(s.connected().historyUpdate(List.of(details))).getResults()[0];
    }
}
