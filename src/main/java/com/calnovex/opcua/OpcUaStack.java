package com.calnovex.opcua;

import com.sun.jna.Pointer;

/**
 * Static entry point for the native CalnovexUa stack. Thin wrappers around the
 * base shim functions. The {@link Native.Lib.LogCallback} is a JVM callback
 * fired from native code — we keep a static strong reference so GC cannot
 * collect the JNA trampoline while logging is active.
 */
public final class OpcUaStack {

  @FunctionalInterface
  public interface LogSink {
    void accept(Enums.LogLevel level, String category, String message);
  }

  /**
   * Assigning a new callback drops the old one only after native registration has been replaced.
   */
  private static Native.Lib.LogCallback s_logKeepAlive;

  private OpcUaStack() {}

  /** Initializes the stack. Returns a CalnovexUa_Status code. */
  public static int initialize() {
    return Native.Lib.INSTANCE.CalnovexUa_Initialize();
  }

  /** Shuts the stack down. Returns a CalnovexUa_Status code. */
  public static int shutdown() {
    return Native.Lib.INSTANCE.CalnovexUa_Shutdown();
  }

  /** Stack version string. */
  public static String version() {
    return Native.Lib.INSTANCE.CalnovexUa_GetVersion();
  }

  /** Human-readable name for a CalnovexUa_Status code. */
  public static String statusName(int code) {
    return Native.Lib.INSTANCE.CalnovexUa_StatusName(code);
  }

  /** Sets the log level (INFO when null). Returns a CalnovexUa_Status code. */
  public static int setLogLevel(Enums.LogLevel level) {
    // A null level maps to INFO's native value.
    return Native.Lib.INSTANCE.CalnovexUa_SetLogLevel(level == null ? Enums.LogLevel.INFO.value : level.value);
  }

  /**
   * Routes native log records to {@code sink}. Pass null to clear the
   * callback. Any exception inside the sink is swallowed so a misbehaving
   * sink never propagates into the native stack.
   */
  public static void setLogCallback(LogSink sink) {
    if (sink == null) {
      // Native registration is cleared before the reference is dropped, so native code is never
      // left holding a collectable callback.
      Native.Lib.INSTANCE.CalnovexUa_SetLogCallback(null, Pointer.NULL);
      s_logKeepAlive = null;
      return;
    }
    // The local keeps the new callback reachable while it is registered, and the field takes it
    // only afterwards, so the old one stays reachable until native code no longer holds it.
    Native.Lib.LogCallback callback = (level, category, message, ctx) -> {
      try {
        // The native level is used as an index into LogLevel.values(). Negative or too-large codes
        // fall back to INFO instead of throwing.
        Enums.LogLevel lvl = level >= 0 && level < Enums.LogLevel.values().length
          ? Enums.LogLevel.values()[level] : Enums.LogLevel.INFO;
        sink.accept(lvl, category, message);
      } catch (Throwable ignore) {
        // Swallow so a callback fault never propagates into native code.
      }
    };
    Native.Lib.INSTANCE.CalnovexUa_SetLogCallback(callback, Pointer.NULL);
    s_logKeepAlive = callback;
  }
}
