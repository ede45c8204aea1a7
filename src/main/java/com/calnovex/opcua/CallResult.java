package com.calnovex.opcua;

import java.util.Collections;
import java.util.List;

/**
 * Result of a method call.
 *
 * <p>Null arguments are replaced with defaults.
 * Field access goes through the auto-generated accessors
 * {@link #status} and {@link #outputs}.</p>
 */
public record CallResult(Enums.StatusCode status,
                         List<OpcUaVariant> outputs) {

    public CallResult {
        if (status == null) {
            // A null status becomes Bad, so isGood() is false.
            status = Enums.StatusCode.Bad;
        }
        if (outputs == null) {
            // The record holds the output variants but never closes them. That is left to whoever
            // consumes them.
            outputs = Collections.emptyList();
        }
    }

    /** {@code true} when {@link #status} is {@code Good}. */
    public boolean isGood() {
        return status == Enums.StatusCode.Good;
    }

    /** Convenience: {@code outputs.size()}. */
    public int count() {
        return outputs.size();
    }
}
