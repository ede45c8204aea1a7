package com.calnovex.opcua;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Alarm condition and shelving methods.
 *
 * <p>OPC UA defines a family of standard {@code Method} nodes for
 * acknowledging, confirming, shelving, and otherwise managing alarm
 * conditions. They are called directly via {@link OpcUaSession#call}
 * against the well-known NodeIds
 * {@code i=9111 (Acknowledge)}, {@code i=9113 (Confirm)},
 * {@code i=9029 (AddComment)},
 * and the standard shelving methods on
 * {@code AlarmConditionType.ShelvingState}.</p>
 *
 * <p><b>Shelving:</b> call
 * {@link #unshelve(OpcUaSession, String)} /
 * {@link #timedShelve(OpcUaSession, String, double)} /
 * {@link #oneShotShelve(OpcUaSession, String)} on the
 * {@code ShelvingState} child of the condition variable node.</p>
 */
public final class AlarmConditionApi {

    /**
     * Static-only API; the private constructor prevents instances.
     */
    private AlarmConditionApi() { }

    // ----- Standard NodeIds -------------------------------------

    // AlarmConditionType Acknowledge / Confirm methods
    private static final String NID_ACKNOWLEDGE = "i=9111";
    private static final String NID_CONFIRM     = "i=9113";

    // Condition methods on the variable node directly
    private static final String NID_ADD_COMMENT = "i=9029";

    // Condition enable / disable
    private static final String NID_ENABLE  = "i=9027";
    private static final String NID_DISABLE = "i=9028";

    // Subscription-level condition refresh
    private static final String NID_CONDITION_REFRESH  = "i=3875";
    private static final String NID_CONDITION_REFRESH2 = "i=12912";
    private static final String NID_SERVER_OBJECT      = "i=2253";

    // ShelvingState methods
    private static final String NID_ONE_SHOT_SHELVE    = "i=9212";
    private static final String NID_TIMED_SHELVE       = "i=9213";
    private static final String NID_UNSHELVE           = "i=9211";

    // ----- Internal helpers -------------------------------------

    private static Enums.StatusCode callMethodAsStatus(
        OpcUaSession ua, String objectNodeId, String methodNodeId, OpcUaVariant... inputs) {
        // Declared outside the try so the finally block can close whatever output variants the
        // call returned. Outputs are always discarded; callers only ever see a status.
        List<OpcUaVariant> outs = null;
        try {
            outs = ua.call(objectNodeId, methodNodeId, inputs);
            return Enums.StatusCode.Good;
        } catch (OpcUaException ex) {
            // A server-side failure keeps its own status code. Any other Throwable collapses to
            // plain Bad, so this helper never throws.
            return ex.statusCode;
        } catch (Throwable t) {
            return Enums.StatusCode.Bad;
        } finally {
            if (outs != null) {
                for (OpcUaVariant v : outs) {
                    // Each output is closed on its own, with errors swallowed, so one failing
                    // close neither skips the rest nor replaces the status already chosen.
                    try { if (v != null) v.close(); } catch (Throwable ignore) { }
                }
            }
        }
    }

    /**
     * Latin-1 is a one-to-one byte/char mapping, e.g. byte 0xC3 becomes char U+00C3, so no byte
     * value is lost or replaced.
     */
    private static final Charset ISO_8859_1 =
        Charset.forName("ISO-8859-1");

    private static OpcUaVariant buildEventIdVariant(byte[] eventId) {
        OpcUaVariant v = new OpcUaVariant();
        // An empty event id is sent as an empty string variant rather than rejected.
        if (eventId == null || eventId.length == 0) {
            v.setString("");
        } else {
            // Latin-1 maps every byte to one char, so the raw
            // event id bytes are carried over unchanged.
            v.setString(new String(eventId, ISO_8859_1));
        }
        return v;
    }

    /**
     * A null comment is sent as an empty string, so the method always receives both arguments.
     */
    private static OpcUaVariant buildLocalizedTextVariant(String text) {
        OpcUaVariant v = new OpcUaVariant();
        // LocalizedText inputs are passed as a plain String variant.
        v.setString(text == null ? "" : text);
        return v;
    }

    // ----- Alarm condition methods ------------------------------

    /** Acknowledge the alarm on {@code conditionId} with the
     *  matching {@code eventId}. The method's signature is
     *  {@code Acknowledge(ByteString eventId, LocalizedText comment)}. */
    public static Enums.StatusCode acknowledge(
        OpcUaSession ua, String conditionId, byte[] eventId, String comment) {
        // A null eventId is rejected, but a zero-length one is accepted and sent.
        if (ua == null || conditionId == null || conditionId.isEmpty() || eventId == null) {
            return Enums.StatusCode.CalnovexInvalidArgument;
        }
        // Try-with-resources closes both input variants after the call returns, whatever status it
        // produced.
        try (OpcUaVariant vEv = buildEventIdVariant(eventId);
             OpcUaVariant vCm = buildLocalizedTextVariant(comment)) {
            // The condition node is the object and the standard method id is the method, in that
            // order.
            return callMethodAsStatus(ua, conditionId, NID_ACKNOWLEDGE, vEv, vCm);
        }
    }

    /** Confirm the alarm on {@code conditionId}. */
    public static Enums.StatusCode confirm(
        OpcUaSession ua, String conditionId, byte[] eventId, String comment) {
        if (ua == null || conditionId == null || conditionId.isEmpty() || eventId == null) {
            return Enums.StatusCode.CalnovexInvalidArgument;
        }
        try (OpcUaVariant vEv = buildEventIdVariant(eventId);
             OpcUaVariant vCm = buildLocalizedTextVariant(comment)) {
            return callMethodAsStatus(ua, conditionId, NID_CONFIRM, vEv, vCm);
        }
    }

    /** Add a comment to the event of the alarm identified by {@code eventId}. */
    public static Enums.StatusCode addComment(
        OpcUaSession ua, String conditionId, byte[] eventId, String comment) {
        if (ua == null || conditionId == null || conditionId.isEmpty() || eventId == null) {
            return Enums.StatusCode.CalnovexInvalidArgument;
        }
        try (OpcUaVariant vEv = buildEventIdVariant(eventId);
             OpcUaVariant vCm = buildLocalizedTextVariant(comment == null ? "" : comment)) {
            return callMethodAsStatus(ua, conditionId, NID_ADD_COMMENT, vEv, vCm);
        }
    }

    /** Enable the alarm. */
    public static Enums.StatusCode enableCondition(OpcUaSession ua, String conditionId) {
        if (ua == null || conditionId == null || conditionId.isEmpty())
            return Enums.StatusCode.CalnovexInvalidArgument;
        // Enable and Disable take no input arguments.
        return callMethodAsStatus(ua, conditionId, NID_ENABLE);
    }

    /** Disable the alarm. */
    public static Enums.StatusCode disableCondition(OpcUaSession ua, String conditionId) {
        if (ua == null || conditionId == null || conditionId.isEmpty())
            return Enums.StatusCode.CalnovexInvalidArgument;
        return callMethodAsStatus(ua, conditionId, NID_DISABLE);
    }

    /** Request a condition snapshot for the given subscription
     *  by calling ConditionRefresh on the Server object. */
    public static Enums.StatusCode conditionRefresh(OpcUaSession ua, int subscriptionId) {
        // subscriptionId is passed through unchecked; only the session is validated.
        if (ua == null) return Enums.StatusCode.CalnovexInvalidArgument;
        try (OpcUaVariant vSub = new OpcUaVariant()) {
            vSub.setUInt32(subscriptionId);
            // ConditionRefresh is invoked on the Server object, not on a condition node.
            return callMethodAsStatus(ua, NID_SERVER_OBJECT, NID_CONDITION_REFRESH, vSub);
        }
    }

    /** ConditionRefresh2 -- per-monitored-item snapshot.
     *  Same as {@link #conditionRefresh} but lets the caller
     *  scope the snapshot to a single monitored item instead of
     *  the whole subscription. */
    public static Enums.StatusCode conditionRefresh2(
        OpcUaSession ua, int subscriptionId, int monitoredItemId) {
        if (ua == null) return Enums.StatusCode.CalnovexInvalidArgument;
        try (OpcUaVariant vSub = new OpcUaVariant();
             OpcUaVariant vMi  = new OpcUaVariant()) {
            vSub.setUInt32(subscriptionId);
            vMi.setUInt32(monitoredItemId);
            // Argument order is subscription first, then monitored item.
            return callMethodAsStatus(ua, NID_SERVER_OBJECT, NID_CONDITION_REFRESH2, vSub, vMi);
        }
    }

    // ----- Shelving ---------------------------------------------

    /** Apply a one-shot shelve. */
    public static Enums.StatusCode oneShotShelve(OpcUaSession ua, String shelvingStateId) {
        // Shelving methods target the ShelvingState node, not the condition node itself.
        if (ua == null || shelvingStateId == null || shelvingStateId.isEmpty())
            return Enums.StatusCode.CalnovexInvalidArgument;
        return callMethodAsStatus(ua, shelvingStateId, NID_ONE_SHOT_SHELVE);
    }

    /** Apply a timed shelve lasting {@code durationMs} milliseconds.
     *  NaN or negative durations are rejected. */
    public static Enums.StatusCode timedShelve(OpcUaSession ua, String shelvingStateId, double durationMs) {
        if (ua == null || shelvingStateId == null || shelvingStateId.isEmpty())
            return Enums.StatusCode.CalnovexInvalidArgument;
        // NaN needs its own check because NaN < 0 is false. Zero and positive infinity both pass.
        if (Double.isNaN(durationMs) || durationMs < 0)
            return Enums.StatusCode.CalnovexInvalidArgument;
        try (OpcUaVariant vDur = new OpcUaVariant()) {
            // Sent as a Double in milliseconds, e.g. 60000.0 for one minute.
            vDur.setDouble(durationMs);
            return callMethodAsStatus(ua, shelvingStateId, NID_TIMED_SHELVE, vDur);
        }
    }

    /** Cancel a shelve and return to {@code Unshelved}. */
    public static Enums.StatusCode unshelve(OpcUaSession ua, String shelvingStateId) {
        if (ua == null || shelvingStateId == null || shelvingStateId.isEmpty())
            return Enums.StatusCode.CalnovexInvalidArgument;
        return callMethodAsStatus(ua, shelvingStateId, NID_UNSHELVE);
    }
}
