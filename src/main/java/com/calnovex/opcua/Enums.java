/*
 * Groups the protocol's numeric enumerations as nested Java enums, and each constant keeps its
 * wire number in a public final int field. StatusCode, NodeClass, AttributeId, SessionState,
 * BuiltinType and LogLevel turn an int back into a constant by scanning values(). Each of these
 * falls back to a fixed default when nothing matches, instead of throwing. MessageSecurityMode,
 * UserTokenType, MonitoringMode and DeadbandType only map a constant to its int, and the two event
 * enums carry no number at all.
 */
package com.calnovex.opcua;

/**
 * OPC UA enum'ları.
 */
public final class Enums {
    /**
     * Private so the holder is never instantiated; only its nested enums are used.
     */
    private Enums() {}

    // ------------------------------------------------------------------ StatusCode

    public enum StatusCode {
        /**
         * The codes from Good through BadHistoryOperationUnsupported use the top two bits for the
         * severity class (00 Good, 01 Uncertain, 1x Bad) and keep the lower 16 bits at zero.
         */
        Good(0x0000_0000),
        Uncertain(0x4000_0000),
        Bad(0x8000_0000),
        BadCommunicationError(0x8005_0000),
        BadEncodingError(0x8006_0000),
        BadDecodingError(0x8007_0000),
        BadTimeout(0x800A_0000),
        BadServiceUnsupported(0x800B_0000),
        BadServerNotConnected(0x800D_0000),
        BadServerHalted(0x800E_0000),
        BadNothingToDo(0x800F_0000),
        BadTooManyOperations(0x8010_0000),
        BadCertificateInvalid(0x8012_0000),
        BadSecurityChecksFailed(0x8013_0000),
        BadUserAccessDenied(0x801F_0000),
        BadIdentityTokenInvalid(0x8020_0000),
        BadIdentityTokenRejected(0x8021_0000),
        BadSecurityModeRejected(0x8054_0000),
        BadSecurityPolicyRejected(0x8055_0000),
        BadSessionIdInvalid(0x8025_0000),
        BadSessionClosed(0x8026_0000),
        BadSessionNotActivated(0x8027_0000),
        BadSubscriptionIdInvalid(0x8028_0000),
        BadConnectionClosed(0x80AE_0000),
        BadConnectionRejected(0x80AC_0000),
        BadTcpServerTooBusy(0x807D_0000),
        BadTcpMessageTypeInvalid(0x807E_0000),
        BadTcpMessageTooLarge(0x8080_0000),
        BadTcpEndpointUrlInvalid(0x8083_0000),
        BadNodeIdUnknown(0x8034_0000),
        BadNodeIdInvalid(0x8033_0000),
        BadAttributeIdInvalid(0x8035_0000),
        BadNotReadable(0x803A_0000),
        BadNotWritable(0x803B_0000),
        BadTypeMismatch(0x8074_0000),
        BadMonitoredItemIdInvalid(0x8042_0000),
        BadNotSupported(0x803D_0000),
        BadHistoryOperationUnsupported(0x8072_0000),

        // ---- calnovex-SDK lokal kodları
        CalnovexInvalidHandle(0x8F00_0003),
        /**
         * The local codes share the 0x8F00 high word and differ only in the low bits, so the
         * top-bit test still classifies them as Bad.
         */
        CalnovexInvalidArgument(0x8F00_0004),
        CalnovexOutOfMemory(0x8F00_0005),
        CalnovexNotImplemented(0x8F00_0006);

        /**
         * This is the raw 32-bit code. Any code with the top bit set, such as Bad (0x8000_0000),
         * is a negative Java int, so classify with the bit masks below rather than with < or >.
         */
        public final int code;
        StatusCode(int c) { this.code = c; }

        /**
         * Good only when both top bits are clear; Uncertain (0x4000_0000) and every Bad code fail
         * this test.
         */
        public boolean isGood() { return (code & 0xC0000000) == 0; }
        /**
         * Requires exactly 01 in the top two bits. Uncertain passes, while Bad masks to
         * 0x8000_0000 and fails.
         */
        public boolean isUncertain() { return (code & 0xC0000000) == 0x4000_0000; }
        /**
         * Looks only at the top bit. A code with both top bits set, e.g. 0xC000_0000, counts as
         * Bad even though the two tests above reject it.
         */
        public boolean isBad() { return (code & 0x80000000) != 0; }

        /**
         * Looks for an exact constant first; otherwise it classifies the code by its top two bits,
         * so it never returns null. For example, 0x8099_0000 has no constant and returns Bad, and
         * 0x4001_0000 returns Uncertain.
         */
        public static StatusCode fromCode(int code) {
            // values() returns a new array on each call, so this scan allocates; the first
            // constant with an equal code wins.
            for (StatusCode s : values()) if (s.code == code) return s;
            // Yüksek bitlere göre genel sınıf
            if ((code & 0xC0000000) == 0) return Good;
            if ((code & 0xC0000000) == 0x4000_0000) return Uncertain;
            // Reached for any unmatched code with the top bit set, which covers both the 10 and 11
            // patterns.
            return Bad;
        }
    }

    // ------------------------------------------------------------------ OpcUa NodeClass

    public enum NodeClass {
        /**
         * Each value is a single bit. from() accepts only these exact values, so a combined mask
         * such as 3 returns Unspecified.
         */
        Unspecified(0), Object(1), Variable(2), Method(4),
        ObjectType(8), VariableType(16), ReferenceType(32), DataType(64), View(128);
        public final int value;
        NodeClass(int v) { this.value = v; }
        public static NodeClass from(int v) {
            for (NodeClass nc : values()) if (nc.value == v) return nc;
            return Unspecified;
        }
    }

    // ------------------------------------------------------------------ AttributeId

    public enum AttributeId {
        /**
         * The ids run from 1 to 22 with no gaps, in declaration order.
         */
        NodeId(1), NodeClass(2), BrowseName(3), DisplayName(4), Description(5),
        WriteMask(6), UserWriteMask(7), IsAbstract(8), Symmetric(9),
        InverseName(10), ContainsNoLoops(11), EventNotifier(12), Value(13),
        DataType(14), ValueRank(15), ArrayDimensions(16), AccessLevel(17),
        UserAccessLevel(18), MinimumSamplingInterval(19), Historizing(20),
        Executable(21), UserExecutable(22);

        public final int value;
        AttributeId(int v) { this.value = v; }
        public static AttributeId from(int v) {
            for (AttributeId a : values()) if (a.value == v) return a;
            // An unknown id falls back to Value (13) and raises no error, so 0 or 23 quietly
            // becomes Value.
            return Value;
        }
    }

    // ------------------------------------------------------------------ MessageSecurityMode

    public enum MessageSecurityMode {
        /**
         * This enum has no from() method, so an int cannot be mapped back through it; only the
         * value field is offered.
         */
        Invalid(0), None(1), Sign(2), SignAndEncrypt(3);
        public final int value;
        MessageSecurityMode(int v) { this.value = v; }
    }

    // ------------------------------------------------------------------ UserTokenType

    public enum UserTokenType {
        /**
         * Same as above: there is only the value field and no reverse lookup.
         */
        Anonymous(0), Username(1), Certificate(2), Issued(3);
        public final int value;
        UserTokenType(int v) { this.value = v; }
    }

    // ------------------------------------------------------------------ SessionState

    public enum SessionState {
        Disconnected(0), Connecting(1), Connected(2),
        Reconnecting(3), Closing(4), Failed(5);
        public final int value;
        SessionState(int v) { this.value = v; }
        public static SessionState from(int v) {
            for (SessionState s : values()) if (s.value == v) return s;
            // An unknown state number maps to Disconnected, so a value outside 0 to 5 reads as
            // disconnected rather than failing.
            return Disconnected;
        }
    }

    // ------------------------------------------------------------------ BuiltinType (variant)

    public enum BuiltinType {
        /**
         * The values run from 0 to 25 with no gaps and follow the protocol's built-in type ids.
         */
        Null(0), Boolean(1), SByte(2), Byte(3), Int16(4), UInt16(5),
        Int32(6), UInt32(7), Int64(8), UInt64(9),
        Float(10), Double(11), String(12), DateTime(13),
        Guid(14), ByteString(15), XmlElement(16), NodeId(17),
        ExpandedNodeId(18), StatusCode(19), QualifiedName(20),
        LocalizedText(21), ExtensionObject(22), DataValue(23),
        Variant(24), DiagnosticInfo(25);
        public final int value;
        BuiltinType(int v) { this.value = v; }
        public static BuiltinType from(int v) {
            for (BuiltinType b : values()) if (b.value == v) return b;
            // Any unknown type id maps to Null (0), so the result alone cannot tell it apart from
            // a real null type.
            return Null;
        }
    }

    // ------------------------------------------------------------------ MonitoringMode

    public enum MonitoringMode {
        Disabled(0), Sampling(1), Reporting(2);
        public final int value;
        MonitoringMode(int v) { this.value = v; }
    }

    // ------------------------------------------------------------------ LogLevel

    public enum LogLevel {
        /**
         * The levels rise in severity from 0 to 5.
         */
        TRACE(0), DEBUG(1), INFO(2), WARN(3), ERROR(4), FATAL(5);
        public final int value;
        LogLevel(int v) { this.value = v; }
        public static LogLevel from(int v) {
            for (LogLevel l : values()) if (l.value == v) return l;
            // An unknown level number falls back to INFO (2).
            return INFO;
        }
    }

    // ------------------------------------------------------------------ DeadbandType

    public enum DeadbandType {
        /**
         * None is 0, so zero means no deadband; there is no reverse lookup.
         */
        None(0), Absolute(1), Percent(2);
        public final int value;
        DeadbandType(int v) { this.value = v; }
    }

    // ------------------------------------------------------------------ Event kategorileri

    public enum OpcUaEventCategory {
        /**
         * There is no numeric field, only names and ordinals, so inserting a constant shifts the
         * ordinal of every constant after it.
         */
        Unknown,
        Connected, Disconnected, Reconnecting, Reconnected, KeepAlive, StateChanged,
        SubscriptionCreated, SubscriptionLost, SubscriptionRestored, MonitoredItemAdded,
        MonitoredItemRemoved, SubscriptionCleared,
        DataChange, ServerEvent, Alarm,
        Read, Write, Browse, Call, HistoryRead,
        CommunicationError, SecurityError, ProtocolError,
        Info, Diagnostic,
        NodeRemoved, NodeAccessDenied, NodeTypeChanged,
        SessionLost, ServerStateChanged
    }

    /**
     * Lists the same six severities as LogLevel, in the same order, but carries no numeric field;
     * its ordinals 0 to 5 line up with LogLevel's values.
     */
    public enum OpcUaEventSeverity { Trace, Debug, Info, Warn, Error, Fatal }
}
