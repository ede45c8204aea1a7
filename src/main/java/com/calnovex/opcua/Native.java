/*
 * Declares the JNA binding to a native OPC UA client library. The Lib interface maps each Java
 * method onto an exported C function, and the nested Structure classes mirror C structs field by
 * field, so configs can be passed in and results read out. Sessions, subscriptions and monitored
 * items are addressed by int ids that the create and add calls write into IntByReference outputs.
 * Variants, data values and result sets travel as opaque Pointer handles. The Callback interfaces
 * let native code call back into Java for log lines, session state changes, data changes and
 * events.
 */
package com.calnovex.opcua;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Low-level JNA bindings to the Calnovex OPC UA C API.
 */
public class Native {

    /**
     * Only the nested types are used, so this holder class cannot be instantiated.
     */
    private Native() {}

    /**
     * Loaded with JNA's default mapping and no function mapper. Each method name must therefore
     * equal the exported C symbol exactly, and each parameter type fixes the C argument size. JNA
     * resolves a symbol lazily, so a missing or misspelled one surfaces as UnsatisfiedLinkError
     * only when that method is first called.
     */
    public interface Lib extends Library {
        /**
         * Runs when Lib is first touched. JNA searches jna.library.path and the system library
         * path for the platform's file name for this library. If loading fails, Lib's class
         * initialisation fails, and every later use of Lib in the JVM fails with it.
         */
        Lib INSTANCE = com.sun.jna.Native.load("Calnovex.OpcUa.Core", Lib.class);

        // ---- Lifecycle -----------------------------------------------------
        int CalnovexUa_Initialize();
        int CalnovexUa_Shutdown();
        /**
         * JNA copies the returned C string into a new Java String using its configured encoding,
         * and a NULL result becomes Java null.
         */
        String CalnovexUa_GetVersion();
        String CalnovexUa_StatusName(int code);
        int CalnovexUa_SetLogLevel(int level);

        /**
         * JNA turns an instance into a native function pointer. The Java object must stay strongly
         * reachable for as long as native code may invoke it; otherwise the garbage collector can
         * reclaim it while the native side still holds the pointer.
         */
        interface LogCallback extends Callback {
            void invoke(int level, String source, String message, Pointer userData);
        }
        /**
         * JNA passes a Java null for cb or userData as a C NULL. userData is an opaque Pointer
         * handed over next to the callback.
         */
        int CalnovexUa_SetLogCallback(LogCallback cb, Pointer userData);

        // ---- SessionConfig -------------------------------------------------
        void CalnovexUa_SessionConfig_Init(SessionConfig config);

        // ---- Session lifecycle --------------------------------------------
        int CalnovexUa_Session_Create(SessionConfig config, IntByReference out);
        /**
         * sessionId is the value that CalnovexUa_Session_Create wrote into its IntByReference, and
         * every session-level method here takes that same id.
         */
        int CalnovexUa_Session_Connect(int sessionId);
        int CalnovexUa_Session_Disconnect(int sessionId);
        int CalnovexUa_Session_Close(int sessionId);
        /**
         * Unlike most calls here, the state comes back directly as the int result rather than
         * through an out parameter.
         */
        int CalnovexUa_Session_GetState(int sessionId);

        interface OnSessionStateChange extends Callback {
            void invoke(int sessionId, int newState, int reasonStatus, Pointer userData);
        }
        /**
         * Once this call returns, the only reference to cb is held in native memory. The caller
         * must keep its own reference for as long as state changes may fire.
         */
        int CalnovexUa_Session_SetStateCallback(int sessionId, OnSessionStateChange cb, Pointer userData);

        // ---- Node operations -----------------------------------------------
        Pointer CalnovexUa_Session_ReadNode(int sessionId, String nodeId, int attributeId, IntByReference statusOut);
        /**
         * variant is a native Variant handle, such as one from CalnovexUa_Variant_New.
         */
        int CalnovexUa_Session_WriteNode(int sessionId, String nodeId, int attributeId, Pointer variant);
        /**
         * out receives a BrowseResult pointer, which is read with the BrowseResult functions and
         * released with CalnovexUa_BrowseResult_Delete.
         */
        int CalnovexUa_Session_BrowseNode(int sessionId, String nodeId, int nodeClassMask, PointerByReference out);

        // ---- Array-based batch ops ----------------------------------------
        int CalnovexUa_Session_ReadNodes(int sessionId, Pointer nodeIds, Pointer attrIds, int count, Pointer outValues);
        /**
         * The Pointer arguments are raw native memory. The caller allocates them, for example with
         * com.sun.jna.Memory, sized for count elements, and reads outResults back after the call.
         * JNA does no marshalling of their contents.
         */
        int CalnovexUa_Session_BrowseNodes(int sessionId, Pointer nodeIds, int count, int nodeClassMask, Pointer outResults);
        int CalnovexUa_Session_Publish(int sessionId, int timeoutMs);
        int CalnovexUa_Session_StartAutoPublish(int sessionId);
        int CalnovexUa_Session_StopAutoPublish(int sessionId);

        // ---- BrowseResult / Reference -------------------------------------
        int CalnovexUa_BrowseResult_GetCount(Pointer result);
        /**
         * Valid indexes run from 0 to CalnovexUa_BrowseResult_GetCount(result) - 1.
         */
        Pointer CalnovexUa_BrowseResult_GetReference(Pointer result, int index);
        void CalnovexUa_BrowseResult_Delete(Pointer result);
        /**
         * The three Ref getters take a reference Pointer from
         * CalnovexUa_BrowseResult_GetReference. The two String getters are copied into Java
         * Strings by JNA.
         */
        String CalnovexUa_Ref_GetBrowseName(Pointer ref);
        String CalnovexUa_Ref_GetDisplayName(Pointer ref);
        int CalnovexUa_Ref_GetNodeClass(Pointer ref);
        /**
         * JNA copies buf into native memory before the call and back out afterward, so the written
         * text appears in buf. bufSize is passed separately, so give buf.length.
         */
        int CalnovexUa_Ref_GetNodeIdString(Pointer ref, byte[] buf, int bufSize);

        // ---- Variant ------------------------------------------------------
        Pointer CalnovexUa_Variant_New();
        void CalnovexUa_Variant_Delete(Pointer variant);
        int CalnovexUa_Variant_GetType(Pointer variant);
        /**
         * The boolean crosses as a C int, so pass 1 or 0. GetBoolean likewise reports it through
         * an IntByReference.
         */
        int CalnovexUa_Variant_SetBoolean(Pointer variant, int v);
        int CalnovexUa_Variant_GetBoolean(Pointer variant, IntByReference out);
        /**
         * OPC UA Byte is unsigned but Java byte is signed. For example, 200 is passed as (byte)
         * 200, which is -56 with the same bit pattern.
         */
        int CalnovexUa_Variant_SetByte(Pointer variant, byte v);
        int CalnovexUa_Variant_SetInt16(Pointer variant, short v);
        int CalnovexUa_Variant_SetInt32(Pointer variant, int v);
        int CalnovexUa_Variant_GetInt32(Pointer variant, IntByReference out);
        /**
         * Java has no unsigned int, so values above Integer.MAX_VALUE are passed as negative ints
         * with the same bits. For example, 4000000000 becomes -294967296. Read GetUInt32 results
         * back with Integer.toUnsignedLong.
         */
        int CalnovexUa_Variant_SetUInt32(Pointer variant, int v);
        int CalnovexUa_Variant_GetUInt32(Pointer variant, IntByReference out);
        int CalnovexUa_Variant_SetInt64(Pointer variant, long v);
        int CalnovexUa_Variant_GetInt64(Pointer variant, LongByReference out);
        int CalnovexUa_Variant_SetDouble(Pointer variant, double v);
        int CalnovexUa_Variant_GetDouble(Pointer variant, DoubleByReference out);
        int CalnovexUa_Variant_SetFloat(Pointer variant, float v);
        int CalnovexUa_Variant_SetString(Pointer variant, String v);
        /**
         * Returns a raw Pointer rather than a String, so the caller decodes it, for example with
         * getString(0). A C NULL arrives as Java null.
         */
        Pointer CalnovexUa_Variant_GetString(Pointer variant);
        /**
         * fileTime counts 100-nanosecond FILETIME ticks, not Unix milliseconds, so a java.time
         * value has to be converted before it is passed. GetDateTime returns the same scale.
         */
        int CalnovexUa_Variant_SetDateTime(Pointer variant, long fileTime);
        long CalnovexUa_Variant_GetDateTime(Pointer variant);

        // ---- DataValue ----------------------------------------------------
        Pointer CalnovexUa_DataValue_New();
        void CalnovexUa_DataValue_Delete(Pointer dataValue);
        /**
         * Returns the uint32 status in a Java int. Codes with bit 31 set come out negative; for
         * example, 0x80000000 reads as Integer.MIN_VALUE.
         */
        int CalnovexUa_DataValue_GetStatus(Pointer dataValue);
        /**
         * Uses the same FILETIME tick scale as CalnovexUa_Variant_SetDateTime.
         */
        long CalnovexUa_DataValue_GetServerTimestamp(Pointer dataValue);
        /**
         * Uses the same tick scale as the server timestamp.
         */
        long CalnovexUa_DataValue_GetSourceTimestamp(Pointer dataValue);
        /**
         * The returned Pointer can be read with the Variant getters above.
         */
        Pointer CalnovexUa_DataValue_GetValue(Pointer dataValue);

        // ---- SubscriptionConfig -------------------------------------------
        void CalnovexUa_SubscriptionConfig_Init(SubscriptionConfig config);

        // ---- Subscription -------------------------------------------------
        int CalnovexUa_Subscription_Create(int sessionId, SubscriptionConfig config, IntByReference out);
        int CalnovexUa_Subscription_Delete(int subId);
        int CalnovexUa_Subscription_SetPublishingMode(int subId, int enabled);
        /**
         * Requested values go in by value. Revised values come back through the three ByReference
         * outputs, which the caller reads with getValue() after the call. priority is a signed
         * Java byte, so priorities above 127 are passed as negatives.
         */
        int CalnovexUa_Subscription_Modify(int subId, double publishingIntervalMs, int lifetimeCount,
                int maxKeepAliveCount, int maxNotifications, byte priority,
                DoubleByReference revisedIntervalOut,
                IntByReference revisedLifetimeOut,
                IntByReference revisedKeepAliveOut);
        /**
         * ids and results are caller-allocated native buffers of count elements each.
         */
        int CalnovexUa_Subscription_SetMonitoringMode(int subId, int mode,
                Pointer ids, int count, Pointer results);
        /**
         * requests, results, revisedSamplingMs and revisedQueueSizes are raw caller-allocated
         * buffers, each sized for count entries.
         */
        int CalnovexUa_Subscription_ModifyMonitoredItems(int subId,
                Pointer requests, int count, Pointer results, Pointer revisedSamplingMs,
                Pointer revisedQueueSizes);
        int CalnovexUa_Subscription_Republish(int subId, int sequenceNumber);
        /**
         * sendInitialValues crosses as a C int, and subIds and results are caller-allocated
         * buffers of count entries.
         */
        int CalnovexUa_Session_TransferSubscriptions(int sourceSessionId,
                Pointer subIds, int count, int sendInitialValues, Pointer results);

        interface OnDataChange extends Callback {
            void invoke(int subId, int miId, Pointer dataValue, Pointer userData);
        }

        /**
         * cb must stay reachable while the item can report changes. miIdOut receives the id that
         * CalnovexUa_MonitoredItem_Delete takes together with subId.
         */
        int CalnovexUa_Subscription_AddNode(int subId, String nodeId, int attrId,
                double samplingIntervalMs, OnDataChange cb, Pointer userData, IntByReference miIdOut);
        /**
         * nodeIds, attrIds, miIdsOut and statusesOut each hold count elements, and one cb serves
         * every item added.
         */
        int CalnovexUa_Subscription_AddNodes(int subId, Pointer nodeIds, Pointer attrIds,
                int count, OnDataChange cb, Pointer miIdsOut, Pointer statusesOut);
        int CalnovexUa_MonitoredItem_Delete(int subId, int miId);
        /**
         * Either link list may be NULL with a count of 0; addResults and removeResults receive one
         * status per link.
         */
        int CalnovexUa_Subscription_SetTriggering(int subId, int triggeringItem,
                Pointer linksToAdd, int addCount, Pointer linksToRemove, int removeCount,
                Pointer addResults, Pointer removeResults);

        // ---- Namespace / browsepath --------------------------------------
        int CalnovexUa_Session_LoadNamespaceArray(int sessionId);
        int CalnovexUa_Session_GetNamespaceCount(int sessionId);
        /**
         * Returns a raw Pointer that the caller decodes into a String.
         */
        Pointer CalnovexUa_Session_GetNamespaceUri(int sessionId, int index);
        int CalnovexUa_Session_FindNamespaceIndex(int sessionId, String namespaceUri);
        /**
         * nodeIdsOut is a caller-allocated buffer, and maxResults tells the native side how many
         * entries it has room for.
         */
        int CalnovexUa_Session_ResolveBrowsePath(int sessionId, String startNodeId, String browsePathStr,
                Pointer nodeIdsOut, int maxResults);

        // ---- History read / update ---------------------------------------
        int CalnovexUa_Session_HistoryReadRaw(int sessionId, String nodeId,
                long startTime, long endTime, int numValues, int returnBounds,
                PointerByReference resultOut, IntByReference countOut);
        int CalnovexUa_Session_HistoryReadModified(int sessionId, String nodeId,
                long startTime, long endTime, int numValues, int returnBounds,
                PointerByReference resultOut, IntByReference countOut);
        /**
         * timestamps is a raw native buffer holding numTimestamps values, and useSimpleBounds
         * crosses as a C int.
         */
        int CalnovexUa_Session_HistoryReadAtTime(int sessionId, String nodeId,
                Pointer timestamps, int numTimestamps, int useSimpleBounds,
                PointerByReference resultOut, IntByReference countOut);
        /**
         * aggregateType goes across as a C string, and processingInterval as a double.
         */
        int CalnovexUa_Session_HistoryReadProcessed(int sessionId, String nodeId,
                long startTime, long endTime, double processingInterval,
                String aggregateType,
                PointerByReference resultOut, IntByReference countOut);
        /** Read historical events. */
        int CalnovexUa_Session_HistoryReadEvents(int sessionId, String nodeId,
                long startTime, long endTime, int maxEvents,
                PointerByReference resultOut, IntByReference countOut);
        /**
         * count is passed back because the native side receives only the array pointer.
         */
        void CalnovexUa_EventArray_Delete(Pointer events, int count);
        /** Batched history update. */
        int CalnovexUa_Session_HistoryUpdateData(int sessionId, String nodeId,
                int updateType, Pointer details, int count, Pointer outResults);
        /**
         * isDeleteModified crosses as a C int.
         */
        int CalnovexUa_Session_HistoryDeleteRange(int sessionId, String nodeId,
                long startTime, long endTime, int isDeleteModified);

        // ---- Subscription event items -------------------------------------
        interface OnEvent extends Callback {
            void invoke(int subId, int miId, Pointer event, Pointer userData);
        }
        /**
         * As with the data-change callback, cb must remain reachable while events may be
         * delivered.
         */
        int CalnovexUa_Subscription_AddEventItem(int subId, String nodeId,
                OnEvent cb, Pointer userData, IntByReference miIdOut);

        // ---- Node helpers -------------------------------------------------
        int CalnovexUa_NodeId_ParseString(String nodeIdStr, Pointer nodeIdOut);
        /**
         * nodeId is raw native memory supplied by the caller.
         */
        void CalnovexUa_NodeId_ClearExport(Pointer nodeId);

        // ---- Method call --------------------------------------------------
        int CalnovexUa_Session_Call(int sessionId,
                Pointer objectIds,
                Pointer methodIds,
                Pointer inputArguments,
                int inputArgumentCount,
                Pointer outResults,
                IntByReference outResultCount,
                IntByReference statusCodeOut);

        // ---- Memory free functions ----------------------------------------
        void CalnovexUa_Free(Pointer ptr);
        /**
         * Both array deleters take the element count alongside the pointer, because the pointer
         * alone carries no length.
         */
        void CalnovexUa_DataValueArray_Delete(Pointer arr, int count);
        void CalnovexUa_VariantArray_Delete(Pointer arr, int count);

        // ---- Discovery ----------------------------------------------------
        int CalnovexUa_Discovery_GetEndpoints(String discoveryUrl, int timeoutMs, PointerByReference resultOut);
        /**
         * Valid indexes for GetEndpoint run from 0 to the count returned here minus one.
         */
        int CalnovexUa_GetEndpointsResult_GetCount(Pointer result);
        Pointer CalnovexUa_GetEndpointsResult_GetEndpoint(Pointer result, int index);
        void CalnovexUa_GetEndpointsResult_Delete(Pointer result);

        int CalnovexUa_Discovery_FindServers(String discoveryUrl, int timeoutMs, PointerByReference resultOut);
        /**
         * Valid indexes for GetServer run from 0 to the count returned here minus one.
         */
        int CalnovexUa_FindServersResult_GetCount(Pointer result);
        Pointer CalnovexUa_FindServersResult_GetServer(Pointer result, int index);
        void CalnovexUa_FindServersResult_Delete(Pointer result);

        // ---- Cancel -------------------------------------------------------
        int CalnovexUa_Session_Cancel(int sessionId, int requestHandle, IntByReference cancelCountOut);

        // ---- BrowseNext ---------------------------------------------------
        int CalnovexUa_Session_BrowseNext(int sessionId, int releaseContinuationPoints,
                Pointer continuationPoint, int continuationPointLen,
                PointerByReference resultOut);
        /**
         * The Pointer carries no length, so lenOut supplies it. getByteArray(0, len) copies the
         * bytes out.
         */
        Pointer CalnovexUa_BrowseResult_GetContinuationPoint(Pointer browseResult, IntByReference lenOut);

        // ---- TranslateBrowsePaths -----------------------------------------
        int CalnovexUa_Session_TranslateBrowsePaths(int sessionId,
                Pointer startingNodes, Pointer browsePaths, int count,
                PointerByReference resultOut, Pointer statusesOut);

        // ---- Node Registration --------------------------------------------
        int CalnovexUa_Session_RegisterNodes(int sessionId, Pointer nodeIds, int count,
                PointerByReference registeredNodeIdsOut);
        /**
         * Unlike RegisterNodes, this takes only the input buffer and writes nothing back.
         */
        int CalnovexUa_Session_UnregisterNodes(int sessionId, Pointer nodeIds, int count);
    }

    // ---- SessionConfig -----------------------------------------------------
    @Structure.FieldOrder({
        "endpoint_url", "security_mode", "security_policy_uri",
        "user_token_type", "username", "password",
        "client_cert_path", "client_key_path", "server_cert_path",
        "session_timeout_ms", "connect_timeout_ms", "request_timeout_ms",
        "keepalive_interval_ms", "auto_reconnect", "reconnect_max_retries",
        "reconnect_delay_ms"
    })
    public static class SessionConfig extends Structure implements Structure.ByReference {
        // When JNA writes the struct, it allocates native copies of the String fields and keeps
        // them only as long as this Structure instance. The config object must therefore stay
        // reachable until the native call that uses it has returned. As a ByReference argument,
        // its fields are written before each call and read back after it.
        public String endpoint_url;
        public int security_mode;
        public String security_policy_uri;
        public int user_token_type;
        public String username;
        public String password;
        public String client_cert_path;
        public String client_key_path;
        public String server_cert_path;
        public int session_timeout_ms;
        public int connect_timeout_ms;
        public int request_timeout_ms;
        public int keepalive_interval_ms;
        public int auto_reconnect;
        public int reconnect_max_retries;
        public int reconnect_delay_ms;
    }

    // ---- SubscriptionConfig ------------------------------------------------
    @Structure.FieldOrder({
        "publishing_interval_ms", "lifetime_count", "max_keep_alive_count",
        "max_notifications", "priority",
        "pad0", "pad1", "pad2",
        "publishing_enabled"
    })
    public static class SubscriptionConfig extends Structure implements Structure.ByReference {
        // With JNA's default alignment, the double sits at offset 0 and the three ints at 8, 12
        // and 16.
        public double publishing_interval_ms;
        public int lifetime_count;
        public int max_keep_alive_count;
        public int max_notifications;
        // priority occupies offset 20. The three pad bytes fill 21 to 23, which puts
        // publishing_enabled at offset 24.
        public byte priority;
        public byte pad0;
        public byte pad1;
        public byte pad2;
        public int publishing_enabled;
    }

    // ---- CalnovexUaEvent layout (fields read as JNA Pointers for strings)
    @Structure.FieldOrder({"severity", "message", "source_name", "time", "event_type"})
    public static class CalnovexUaEvent extends Structure {
        // JNA inserts alignment padding after the short. On a 64-bit process, message therefore
        // starts at offset 8.
        public short severity;
        public Pointer message;
        public Pointer source_name;
        public long time;
        public Pointer event_type;
        // Structure.toArray and similar JNA helpers need a public no-argument constructor.
        public CalnovexUaEvent() { super(); }
        // read() copies the fields once, so later changes to the native memory are not seen unless
        // read() is called again.
        public CalnovexUaEvent(Pointer p) { super(p); read(); }
    }

    // ---- Monitored item modify request -------------------------------------
    @Structure.FieldOrder({
        "mi_handle", "_pad", "sampling_interval_ms", "queue_size", "discard_oldest"
    })
    public static class MonitoredItemModifyRequestStruct extends Structure implements Structure.ByReference {
        public int mi_handle;
        // Keeps sampling_interval_ms at offset 8 after the 4-byte handle, which gives the struct a
        // size of 24.
        public int _pad;
        public double sampling_interval_ms;
        public int queue_size;
        public int discard_oldest;
        public MonitoredItemModifyRequestStruct() { super(); }
        public MonitoredItemModifyRequestStruct(Pointer p) { super(p); read(); }
    }

    // ---- Endpoint / application descriptors --------------------------------
    @Structure.FieldOrder({
        "endpoint_url", "security_policy_uri", "security_mode",
        "server_application_uri", "server_product_uri", "server_application_name",
        "server_application_type",
        "server_certificate", "server_certificate_len",
        "transport_profile_uri", "security_level",
        "_p1", "_p2", "_p3",
        "user_token_count", "user_token_policy_ids", "user_token_types"
    })
    public static class EndpointDescriptionStruct extends Structure {
        // The Pointer fields are raw C strings, decoded with getString(0), and a NULL field reads
        // as Java null.
        public Pointer endpoint_url;
        public Pointer security_policy_uri;
        public int     security_mode;
        public Pointer server_application_uri;
        public Pointer server_product_uri;
        public Pointer server_application_name;
        public int     server_application_type;
        // The certificate is a byte block with no terminator, so copy it with getByteArray(0,
        // server_certificate_len).
        public Pointer server_certificate;
        public int     server_certificate_len;
        public Pointer transport_profile_uri;
        public byte    security_level;
        // Fill the three bytes after security_level, so user_token_count starts on a 4-byte
        // boundary.
        public byte _p1, _p2, _p3;
        // user_token_count pairs with the two arrays that follow it.
        public int     user_token_count;
        public Pointer user_token_policy_ids;
        public Pointer user_token_types;
        public EndpointDescriptionStruct() { super(); }
        public EndpointDescriptionStruct(Pointer p) { super(p); read(); }
    }

    /**
     * On a 64-bit process, JNA pads after application_type and discovery_url_count so that the
     * Pointers that follow them stay 8-byte aligned.
     */
    @Structure.FieldOrder({
        "application_uri", "product_uri", "application_name", "application_type",
        "gateway_server_uri", "discovery_profile_uri",
        "discovery_url_count", "discovery_urls"
    })
    public static class ApplicationDescriptionStruct extends Structure {
        public Pointer application_uri;
        public Pointer product_uri;
        public Pointer application_name;
        public int     application_type;
        public Pointer gateway_server_uri;
        public Pointer discovery_profile_uri;
        // discovery_url_count gives the number of entries behind discovery_urls.
        public int     discovery_url_count;
        public Pointer discovery_urls;
        public ApplicationDescriptionStruct() { super(); }
        public ApplicationDescriptionStruct(Pointer p) { super(p); read(); }
    }
}
