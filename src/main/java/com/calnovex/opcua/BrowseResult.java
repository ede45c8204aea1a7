package com.calnovex.opcua;

import java.util.Collections;
import java.util.List;

/**
 * Result of a {@link OpcUaSession#browseSafe} probe. On failure
 * {@code status} carries the diagnostic.
 */
public record BrowseResult(Enums.StatusCode status, List<Reference> references) {
	/**
	 * Status to {@code Bad} and references to an immutable empty list when
	 * caller-supplied values are {@code null}.
	 */
	public BrowseResult {
		// A null status becomes Bad, so isGood() is false.
		if (status == null) {
			status = Enums.StatusCode.Bad;
		}
		if (references == null) {
			// A non-null list is kept as given. Only null is replaced with the immutable empty
			// list.
			references = Collections.emptyList();
		}
	}

	/** {@code true} when {@code status} is {@code Good}. */
	public boolean isGood() {
		return status == Enums.StatusCode.Good;
	}

	/** Convenience: {@code references.size()}. */
	public int count() {
		return references.size();
	}
}
