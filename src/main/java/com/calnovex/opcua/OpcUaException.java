/*
 * Unchecked exception that stores both a resolved status enum and the raw numeric code, with a
 * message of the form prefix, colon, eight-digit hex code and a status name.
 */
package com.calnovex.opcua;

/**
 * 统一 SDK 异常. 携带 {@link Enums.StatusCode}.
 */
public class OpcUaException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    public final Enums.StatusCode statusCode;
    public final int rawCode;

    public OpcUaException(String message, Enums.StatusCode code) {
        super(formatMsg(message, code == null ? 0 : code.code, code));
        // A null code yields statusCode Bad but rawCode 0, so the two fields disagree in that
        // case.
        this.statusCode = code == null ? Enums.StatusCode.Bad : code;
        this.rawCode = code == null ? 0 : code.code;
    }

    public OpcUaException(String message, int rawCode) {
        super(formatMsg(message, rawCode, Enums.StatusCode.fromCode(rawCode)));
        this.statusCode = Enums.StatusCode.fromCode(rawCode);
        this.rawCode = rawCode;
    }

    private static String formatMsg(String prefix, int code, Enums.StatusCode sc) {
        String name;
        try {
            // If the name lookup throws, the enum name is used instead, or "?" when none is given;
            // e.g. prefix "Read" with code 255 formats as "Read: 0x000000FF" followed by the name.
            name = OpcUaStack.statusName(code);
        } catch (Throwable ignored) {
            name = sc == null ? "?" : sc.name();
        }
        return String.format("%s: 0x%08X %s", prefix, code, name);
    }
}
