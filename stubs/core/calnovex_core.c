/*
 * Stand-in for the native core Calnovex.OpcUa.Core (not the maker's library, which cannot be had).
 * Each CalnovexUa_* function the SDK's Native.Lib calls is exported here and forwarded through
 * JNI to the static Java method standin.core.Core.call(String name, long[] args), which does the
 * OPC UA work with Eclipse Milo's client. Ints and pointers travel as jlong, doubles and floats
 * as the bits of a double. The JavaVM is the one already running the SDK (JNI_GetCreatedJavaVMs),
 * so libjvm is not linked; every call comes from a Java thread through JNA.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define EXPORT __attribute__((visibility("default")))
#define P(x) ((jlong)(intptr_t)(x))

static jlong D(double d)
{
    jlong bits;
    memcpy(&bits, &d, sizeof bits);
    return bits;
}

static JavaVM *vm;
static jclass core;
static jmethodID callId;

static jlong call(const char *name, int n, const jlong *args)
{
    JNIEnv *env;
    if (!vm) {
        jsize count = 0;
        if (JNI_GetCreatedJavaVMs(&vm, 1, &count) != JNI_OK || count < 1) return 0;
    }
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK
            && (*vm)->AttachCurrentThread(vm, (void **)&env, NULL) != JNI_OK) {
        return 0;
    }
    if (!core) {
        jclass local = (*env)->FindClass(env, "standin/core/Core");
        if (!local) { (*env)->ExceptionClear(env); return 0; }
        callId = (*env)->GetStaticMethodID(env, local, "call", "(Ljava/lang/String;[J)J");
        core = (*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
    }
    jstring jname = (*env)->NewStringUTF(env, name);
    jlongArray jargs = (*env)->NewLongArray(env, n);
    if (n > 0) (*env)->SetLongArrayRegion(env, jargs, 0, n, args);
    jlong result = (*env)->CallStaticLongMethod(env, core, callId, jname, jargs);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        result = 0;
    }
    (*env)->DeleteLocalRef(env, jname);
    (*env)->DeleteLocalRef(env, jargs);
    return result;
}

EXPORT int CalnovexUa_Initialize(void)
{ return (int) call("Initialize", 0, NULL); }
EXPORT int CalnovexUa_Shutdown(void)
{ return (int) call("Shutdown", 0, NULL); }
EXPORT const char *CalnovexUa_GetVersion(void)
{ return (const char *)(intptr_t) call("GetVersion", 0, NULL); }
EXPORT const char *CalnovexUa_StatusName(int code)
{ return (const char *)(intptr_t) call("StatusName", 1, (jlong[]){ (jlong) code }); }
EXPORT int CalnovexUa_SetLogLevel(int level)
{ return (int) call("SetLogLevel", 1, (jlong[]){ (jlong) level }); }
EXPORT int CalnovexUa_SetLogCallback(void *cb, void *userData)
{ return (int) call("SetLogCallback", 2, (jlong[]){ P(cb), P(userData) }); }
EXPORT void CalnovexUa_SessionConfig_Init(void *config)
{ call("SessionConfig_Init", 1, (jlong[]){ P(config) }); }
EXPORT int CalnovexUa_Session_Create(void *config, void *out)
{ return (int) call("Session_Create", 2, (jlong[]){ P(config), P(out) }); }
EXPORT int CalnovexUa_Session_Connect(int sessionId)
{ return (int) call("Session_Connect", 1, (jlong[]){ (jlong) sessionId }); }
EXPORT int CalnovexUa_Session_Disconnect(int sessionId)
{ return (int) call("Session_Disconnect", 1, (jlong[]){ (jlong) sessionId }); }
EXPORT int CalnovexUa_Session_Close(int sessionId)
{ return (int) call("Session_Close", 1, (jlong[]){ (jlong) sessionId }); }
EXPORT int CalnovexUa_Session_GetState(int sessionId)
{ return (int) call("Session_GetState", 1, (jlong[]){ (jlong) sessionId }); }
EXPORT int CalnovexUa_Session_SetStateCallback(int sessionId, void *cb, void *userData)
{ return (int) call("Session_SetStateCallback", 3, (jlong[]){ (jlong) sessionId, P(cb), P(userData)
      }); }
EXPORT void *CalnovexUa_Session_ReadNode(int sessionId, const char *nodeId, int attributeId, void
        *statusOut)
{ return (void *)(intptr_t) call("Session_ReadNode", 4, (jlong[]){ (jlong) sessionId, P(nodeId),
      (jlong) attributeId, P(statusOut) }); }
EXPORT int CalnovexUa_Session_WriteNode(int sessionId, const char *nodeId, int attributeId, void
        *variant)
{ return (int) call("Session_WriteNode", 4, (jlong[]){ (jlong) sessionId, P(nodeId), (jlong)
      attributeId, P(variant) }); }
EXPORT int CalnovexUa_Session_BrowseNode(int sessionId, const char *nodeId, int nodeClassMask, void
        *out)
{ return (int) call("Session_BrowseNode", 4, (jlong[]){ (jlong) sessionId, P(nodeId), (jlong)
      nodeClassMask, P(out) }); }
EXPORT int CalnovexUa_Session_ReadNodes(int sessionId, void *nodeIds, void *attrIds, int count, void
        *outValues)
{ return (int) call("Session_ReadNodes", 5, (jlong[]){ (jlong) sessionId, P(nodeIds), P(attrIds),
      (jlong) count, P(outValues) }); }
EXPORT int CalnovexUa_Session_BrowseNodes(int sessionId, void *nodeIds, int count, int
        nodeClassMask, void *outResults)
{ return (int) call("Session_BrowseNodes", 5, (jlong[]){ (jlong) sessionId, P(nodeIds), (jlong)
      count, (jlong) nodeClassMask, P(outResults) }); }
EXPORT int CalnovexUa_Session_Publish(int sessionId, int timeoutMs)
{ return (int) call("Session_Publish", 2, (jlong[]){ (jlong) sessionId, (jlong) timeoutMs }); }
EXPORT int CalnovexUa_Session_StartAutoPublish(int sessionId)
{ return (int) call("Session_StartAutoPublish", 1, (jlong[]){ (jlong) sessionId }); }
EXPORT int CalnovexUa_Session_StopAutoPublish(int sessionId)
{ return (int) call("Session_StopAutoPublish", 1, (jlong[]){ (jlong) sessionId }); }
EXPORT int CalnovexUa_BrowseResult_GetCount(void *result)
{ return (int) call("BrowseResult_GetCount", 1, (jlong[]){ P(result) }); }
EXPORT void *CalnovexUa_BrowseResult_GetReference(void *result, int index)
{ return (void *)(intptr_t) call("BrowseResult_GetReference", 2, (jlong[]){ P(result), (jlong) index
      }); }
EXPORT void CalnovexUa_BrowseResult_Delete(void *result)
{ call("BrowseResult_Delete", 1, (jlong[]){ P(result) }); }
EXPORT const char *CalnovexUa_Ref_GetBrowseName(void *ref)
{ return (const char *)(intptr_t) call("Ref_GetBrowseName", 1, (jlong[]){ P(ref) }); }
EXPORT const char *CalnovexUa_Ref_GetDisplayName(void *ref)
{ return (const char *)(intptr_t) call("Ref_GetDisplayName", 1, (jlong[]){ P(ref) }); }
EXPORT int CalnovexUa_Ref_GetNodeClass(void *ref)
{ return (int) call("Ref_GetNodeClass", 1, (jlong[]){ P(ref) }); }
EXPORT int CalnovexUa_Ref_GetNodeIdString(void *ref, void *buf, int bufSize)
{ return (int) call("Ref_GetNodeIdString", 3, (jlong[]){ P(ref), P(buf), (jlong) bufSize }); }
EXPORT void *CalnovexUa_Variant_New(void)
{ return (void *)(intptr_t) call("Variant_New", 0, NULL); }
EXPORT void CalnovexUa_Variant_Delete(void *variant)
{ call("Variant_Delete", 1, (jlong[]){ P(variant) }); }
EXPORT int CalnovexUa_Variant_GetType(void *variant)
{ return (int) call("Variant_GetType", 1, (jlong[]){ P(variant) }); }
EXPORT int CalnovexUa_Variant_SetBoolean(void *variant, int v)
{ return (int) call("Variant_SetBoolean", 2, (jlong[]){ P(variant), (jlong) v }); }
EXPORT int CalnovexUa_Variant_GetBoolean(void *variant, void *out)
{ return (int) call("Variant_GetBoolean", 2, (jlong[]){ P(variant), P(out) }); }
EXPORT int CalnovexUa_Variant_SetByte(void *variant, signed char v)
{ return (int) call("Variant_SetByte", 2, (jlong[]){ P(variant), (jlong) v }); }
EXPORT int CalnovexUa_Variant_SetInt16(void *variant, short v)
{ return (int) call("Variant_SetInt16", 2, (jlong[]){ P(variant), (jlong) v }); }
EXPORT int CalnovexUa_Variant_SetInt32(void *variant, int v)
{ return (int) call("Variant_SetInt32", 2, (jlong[]){ P(variant), (jlong) v }); }
EXPORT int CalnovexUa_Variant_GetInt32(void *variant, void *out)
{ return (int) call("Variant_GetInt32", 2, (jlong[]){ P(variant), P(out) }); }
EXPORT int CalnovexUa_Variant_SetUInt32(void *variant, int v)
{ return (int) call("Variant_SetUInt32", 2, (jlong[]){ P(variant), (jlong) v }); }
EXPORT int CalnovexUa_Variant_GetUInt32(void *variant, void *out)
{ return (int) call("Variant_GetUInt32", 2, (jlong[]){ P(variant), P(out) }); }
EXPORT int CalnovexUa_Variant_SetInt64(void *variant, long long v)
{ return (int) call("Variant_SetInt64", 2, (jlong[]){ P(variant), (jlong) v }); }
EXPORT int CalnovexUa_Variant_GetInt64(void *variant, void *out)
{ return (int) call("Variant_GetInt64", 2, (jlong[]){ P(variant), P(out) }); }
EXPORT int CalnovexUa_Variant_SetDouble(void *variant, double v)
{ return (int) call("Variant_SetDouble", 2, (jlong[]){ P(variant), D(v) }); }
EXPORT int CalnovexUa_Variant_GetDouble(void *variant, void *out)
{ return (int) call("Variant_GetDouble", 2, (jlong[]){ P(variant), P(out) }); }
EXPORT int CalnovexUa_Variant_SetFloat(void *variant, float v)
{ return (int) call("Variant_SetFloat", 2, (jlong[]){ P(variant), D(v) }); }
EXPORT int CalnovexUa_Variant_SetString(void *variant, const char *v)
{ return (int) call("Variant_SetString", 2, (jlong[]){ P(variant), P(v) }); }
EXPORT void *CalnovexUa_Variant_GetString(void *variant)
{ return (void *)(intptr_t) call("Variant_GetString", 1, (jlong[]){ P(variant) }); }
EXPORT int CalnovexUa_Variant_SetDateTime(void *variant, long long fileTime)
{ return (int) call("Variant_SetDateTime", 2, (jlong[]){ P(variant), (jlong) fileTime }); }
EXPORT long long CalnovexUa_Variant_GetDateTime(void *variant)
{ return (long long) call("Variant_GetDateTime", 1, (jlong[]){ P(variant) }); }
EXPORT void CalnovexUa_DataValue_Delete(void *dataValue)
{ call("DataValue_Delete", 1, (jlong[]){ P(dataValue) }); }
EXPORT int CalnovexUa_DataValue_GetStatus(void *dataValue)
{ return (int) call("DataValue_GetStatus", 1, (jlong[]){ P(dataValue) }); }
EXPORT long long CalnovexUa_DataValue_GetServerTimestamp(void *dataValue)
{ return (long long) call("DataValue_GetServerTimestamp", 1, (jlong[]){ P(dataValue) }); }
EXPORT long long CalnovexUa_DataValue_GetSourceTimestamp(void *dataValue)
{ return (long long) call("DataValue_GetSourceTimestamp", 1, (jlong[]){ P(dataValue) }); }
EXPORT void *CalnovexUa_DataValue_GetValue(void *dataValue)
{ return (void *)(intptr_t) call("DataValue_GetValue", 1, (jlong[]){ P(dataValue) }); }
EXPORT void CalnovexUa_SubscriptionConfig_Init(void *config)
{ call("SubscriptionConfig_Init", 1, (jlong[]){ P(config) }); }
EXPORT int CalnovexUa_Subscription_Create(int sessionId, void *config, void *out)
{ return (int) call("Subscription_Create", 3, (jlong[]){ (jlong) sessionId, P(config), P(out) }); }
EXPORT int CalnovexUa_Subscription_Delete(int subId)
{ return (int) call("Subscription_Delete", 1, (jlong[]){ (jlong) subId }); }
EXPORT int CalnovexUa_Subscription_SetPublishingMode(int subId, int enabled)
{ return (int) call("Subscription_SetPublishingMode", 2, (jlong[]){ (jlong) subId, (jlong) enabled
      }); }
EXPORT int CalnovexUa_Subscription_Modify(int subId, double publishingIntervalMs, int lifetimeCount,
        int maxKeepAliveCount, int maxNotifications, signed char priority, void *revisedIntervalOut,
        void *revisedLifetimeOut, void *revisedKeepAliveOut)
{ return (int) call("Subscription_Modify", 9, (jlong[]){ (jlong) subId, D(publishingIntervalMs),
      (jlong) lifetimeCount, (jlong) maxKeepAliveCount, (jlong) maxNotifications, (jlong) priority,
      P(revisedIntervalOut), P(revisedLifetimeOut), P(revisedKeepAliveOut) }); }
EXPORT int CalnovexUa_Subscription_SetMonitoringMode(int subId, int mode, void *ids, int count, void
        *results)
{ return (int) call("Subscription_SetMonitoringMode", 5, (jlong[]){ (jlong) subId, (jlong) mode,
      P(ids), (jlong) count, P(results) }); }
EXPORT int CalnovexUa_Subscription_ModifyMonitoredItems(int subId, void *requests, int count, void
        *results, void *revisedSamplingMs, void *revisedQueueSizes)
{ return (int) call("Subscription_ModifyMonitoredItems", 6, (jlong[]){ (jlong) subId, P(requests),
      (jlong) count, P(results), P(revisedSamplingMs), P(revisedQueueSizes) }); }
EXPORT int CalnovexUa_Subscription_Republish(int subId, int sequenceNumber)
{ return (int) call("Subscription_Republish", 2, (jlong[]){ (jlong) subId, (jlong) sequenceNumber
      }); }
EXPORT int CalnovexUa_Session_TransferSubscriptions(int sourceSessionId, void *subIds, int count,
        int sendInitialValues, void *results)
{ return (int) call("Session_TransferSubscriptions", 5, (jlong[]){ (jlong) sourceSessionId,
      P(subIds), (jlong) count, (jlong) sendInitialValues, P(results) }); }
EXPORT int CalnovexUa_Subscription_AddNode(int subId, const char *nodeId, int attrId, double
        samplingIntervalMs, void *cb, void *userData, void *miIdOut)
{ return (int) call("Subscription_AddNode", 7, (jlong[]){ (jlong) subId, P(nodeId), (jlong) attrId,
      D(samplingIntervalMs), P(cb), P(userData), P(miIdOut) }); }
EXPORT int CalnovexUa_Subscription_AddNodes(int subId, void *nodeIds, void *attrIds, int count, void
        *cb, void *miIdsOut, void *statusesOut)
{ return (int) call("Subscription_AddNodes", 7, (jlong[]){ (jlong) subId, P(nodeIds), P(attrIds),
      (jlong) count, P(cb), P(miIdsOut), P(statusesOut) }); }
EXPORT int CalnovexUa_MonitoredItem_Delete(int subId, int miId)
{ return (int) call("MonitoredItem_Delete", 2, (jlong[]){ (jlong) subId, (jlong) miId }); }
EXPORT int CalnovexUa_Subscription_SetTriggering(int subId, int triggeringItem, void *linksToAdd,
        int addCount, void *linksToRemove, int removeCount, void *addResults, void *removeResults)
{ return (int) call("Subscription_SetTriggering", 8, (jlong[]){ (jlong) subId, (jlong)
      triggeringItem, P(linksToAdd), (jlong) addCount, P(linksToRemove), (jlong) removeCount,
      P(addResults), P(removeResults) }); }
EXPORT int CalnovexUa_Session_LoadNamespaceArray(int sessionId)
{ return (int) call("Session_LoadNamespaceArray", 1, (jlong[]){ (jlong) sessionId }); }
EXPORT int CalnovexUa_Session_GetNamespaceCount(int sessionId)
{ return (int) call("Session_GetNamespaceCount", 1, (jlong[]){ (jlong) sessionId }); }
EXPORT void *CalnovexUa_Session_GetNamespaceUri(int sessionId, int index)
{ return (void *)(intptr_t) call("Session_GetNamespaceUri", 2, (jlong[]){ (jlong) sessionId, (jlong)
      index }); }
EXPORT int CalnovexUa_Session_FindNamespaceIndex(int sessionId, const char *namespaceUri)
{ return (int) call("Session_FindNamespaceIndex", 2, (jlong[]){ (jlong) sessionId, P(namespaceUri)
      }); }
EXPORT int CalnovexUa_Session_ResolveBrowsePath(int sessionId, const char *startNodeId, const char
        *browsePathStr, void *nodeIdsOut, int maxResults)
{ return (int) call("Session_ResolveBrowsePath", 5, (jlong[]){ (jlong) sessionId, P(startNodeId),
      P(browsePathStr), P(nodeIdsOut), (jlong) maxResults }); }
EXPORT int CalnovexUa_Session_HistoryReadRaw(int sessionId, const char *nodeId, long long startTime,
        long long endTime, int numValues, int returnBounds, void *resultOut, void *countOut)
{ return (int) call("Session_HistoryReadRaw", 8, (jlong[]){ (jlong) sessionId, P(nodeId), (jlong)
      startTime, (jlong) endTime, (jlong) numValues, (jlong) returnBounds, P(resultOut), P(countOut)
      }); }
EXPORT int CalnovexUa_Session_HistoryReadModified(int sessionId, const char *nodeId, long long
        startTime, long long endTime, int numValues, int returnBounds, void *resultOut, void
        *countOut)
{ return (int) call("Session_HistoryReadModified", 8, (jlong[]){ (jlong) sessionId, P(nodeId),
      (jlong) startTime, (jlong) endTime, (jlong) numValues, (jlong) returnBounds, P(resultOut),
      P(countOut) }); }
EXPORT int CalnovexUa_Session_HistoryReadAtTime(int sessionId, const char *nodeId, void *timestamps,
        int numTimestamps, int useSimpleBounds, void *resultOut, void *countOut)
{ return (int) call("Session_HistoryReadAtTime", 7, (jlong[]){ (jlong) sessionId, P(nodeId),
      P(timestamps), (jlong) numTimestamps, (jlong) useSimpleBounds, P(resultOut), P(countOut) }); }
EXPORT int CalnovexUa_Session_HistoryReadProcessed(int sessionId, const char *nodeId, long long
        startTime, long long endTime, double processingInterval, const char *aggregateType, void
        *resultOut, void *countOut)
{ return (int) call("Session_HistoryReadProcessed", 8, (jlong[]){ (jlong) sessionId, P(nodeId),
      (jlong) startTime, (jlong) endTime, D(processingInterval), P(aggregateType), P(resultOut),
      P(countOut) }); }
EXPORT int CalnovexUa_Session_HistoryReadEvents(int sessionId, const char *nodeId, long long
        startTime, long long endTime, int maxEvents, void *resultOut, void *countOut)
{ return (int) call("Session_HistoryReadEvents", 7, (jlong[]){ (jlong) sessionId, P(nodeId), (jlong)
      startTime, (jlong) endTime, (jlong) maxEvents, P(resultOut), P(countOut) }); }
EXPORT void CalnovexUa_EventArray_Delete(void *events, int count)
{ call("EventArray_Delete", 2, (jlong[]){ P(events), (jlong) count }); }
EXPORT int CalnovexUa_Session_HistoryUpdateData(int sessionId, const char *nodeId, int updateType,
        void *details, int count, void *outResults)
{ return (int) call("Session_HistoryUpdateData", 6, (jlong[]){ (jlong) sessionId, P(nodeId), (jlong)
      updateType, P(details), (jlong) count, P(outResults) }); }
EXPORT int CalnovexUa_Session_HistoryDeleteRange(int sessionId, const char *nodeId, long long
        startTime, long long endTime, int isDeleteModified)
{ return (int) call("Session_HistoryDeleteRange", 5, (jlong[]){ (jlong) sessionId, P(nodeId),
      (jlong) startTime, (jlong) endTime, (jlong) isDeleteModified }); }
EXPORT int CalnovexUa_Subscription_AddEventItem(int subId, const char *nodeId, void *cb, void
        *userData, void *miIdOut)
{ return (int) call("Subscription_AddEventItem", 5, (jlong[]){ (jlong) subId, P(nodeId), P(cb),
      P(userData), P(miIdOut) }); }
EXPORT int CalnovexUa_NodeId_ParseString(const char *nodeIdStr, void *nodeIdOut)
{ return (int) call("NodeId_ParseString", 2, (jlong[]){ P(nodeIdStr), P(nodeIdOut) }); }
EXPORT void CalnovexUa_NodeId_ClearExport(void *nodeId)
{ call("NodeId_ClearExport", 1, (jlong[]){ P(nodeId) }); }
EXPORT int CalnovexUa_Session_Call(int sessionId, void *objectIds, void *methodIds, void
        *inputArguments, int inputArgumentCount, void *outResults, void *outResultCount, void
        *statusCodeOut)
{ return (int) call("Session_Call", 8, (jlong[]){ (jlong) sessionId, P(objectIds), P(methodIds),
      P(inputArguments), (jlong) inputArgumentCount, P(outResults), P(outResultCount),
      P(statusCodeOut) }); }
EXPORT void CalnovexUa_Free(void *ptr)
{ call("Free", 1, (jlong[]){ P(ptr) }); }
EXPORT int CalnovexUa_Discovery_GetEndpoints(const char *discoveryUrl, int timeoutMs, void
        *resultOut)
{ return (int) call("Discovery_GetEndpoints", 3, (jlong[]){ P(discoveryUrl), (jlong) timeoutMs,
      P(resultOut) }); }
EXPORT int CalnovexUa_GetEndpointsResult_GetCount(void *result)
{ return (int) call("GetEndpointsResult_GetCount", 1, (jlong[]){ P(result) }); }
EXPORT void *CalnovexUa_GetEndpointsResult_GetEndpoint(void *result, int index)
{ return (void *)(intptr_t) call("GetEndpointsResult_GetEndpoint", 2, (jlong[]){ P(result), (jlong)
      index }); }
EXPORT void CalnovexUa_GetEndpointsResult_Delete(void *result)
{ call("GetEndpointsResult_Delete", 1, (jlong[]){ P(result) }); }
EXPORT int CalnovexUa_Discovery_FindServers(const char *discoveryUrl, int timeoutMs, void
        *resultOut)
{ return (int) call("Discovery_FindServers", 3, (jlong[]){ P(discoveryUrl), (jlong) timeoutMs,
      P(resultOut) }); }
EXPORT int CalnovexUa_FindServersResult_GetCount(void *result)
{ return (int) call("FindServersResult_GetCount", 1, (jlong[]){ P(result) }); }
EXPORT void *CalnovexUa_FindServersResult_GetServer(void *result, int index)
{ return (void *)(intptr_t) call("FindServersResult_GetServer", 2, (jlong[]){ P(result), (jlong)
      index }); }
EXPORT void CalnovexUa_FindServersResult_Delete(void *result)
{ call("FindServersResult_Delete", 1, (jlong[]){ P(result) }); }
EXPORT int CalnovexUa_Session_Cancel(int sessionId, int requestHandle, void *cancelCountOut)
{ return (int) call("Session_Cancel", 3, (jlong[]){ (jlong) sessionId, (jlong) requestHandle,
      P(cancelCountOut) }); }
EXPORT int CalnovexUa_Session_BrowseNext(int sessionId, int releaseContinuationPoints, void
        *continuationPoint, int continuationPointLen, void *resultOut)
{ return (int) call("Session_BrowseNext", 5, (jlong[]){ (jlong) sessionId, (jlong)
      releaseContinuationPoints, P(continuationPoint), (jlong) continuationPointLen, P(resultOut)
      }); }
EXPORT void *CalnovexUa_BrowseResult_GetContinuationPoint(void *browseResult, void *lenOut)
{ return (void *)(intptr_t) call("BrowseResult_GetContinuationPoint", 2, (jlong[]){ P(browseResult),
      P(lenOut) }); }
EXPORT int CalnovexUa_Session_TranslateBrowsePaths(int sessionId, void *startingNodes, void
        *browsePaths, int count, void *resultOut, void *statusesOut)
{ return (int) call("Session_TranslateBrowsePaths", 6, (jlong[]){ (jlong) sessionId,
      P(startingNodes), P(browsePaths), (jlong) count, P(resultOut), P(statusesOut) }); }
EXPORT int CalnovexUa_Session_RegisterNodes(int sessionId, void *nodeIds, int count, void
        *registeredNodeIdsOut)
{ return (int) call("Session_RegisterNodes", 4, (jlong[]){ (jlong) sessionId, P(nodeIds), (jlong)
      count, P(registeredNodeIdsOut) }); }
EXPORT int CalnovexUa_Session_UnregisterNodes(int sessionId, void *nodeIds, int count)
{ return (int) call("Session_UnregisterNodes", 3, (jlong[]){ (jlong) sessionId, P(nodeIds), (jlong)
      count }); }
