package com.calnovex.opcua;

import java.util.Collections;
import java.util.List;

/**
 * One page of browse results.
 * {@link #hasMore()} is true when {@link #continuationPoint} is non-empty,
 * i.e. there is at least one more page.
 */
public final class BrowsePage {
	public final List<Reference> references;
	public final byte[] continuationPoint;

	public BrowsePage(List<Reference> references, byte[] continuationPoint) {
		this.references = references == null ? Collections.emptyList() : Collections.unmodifiableList(references);
		// Stored as given and may be null.
		this.continuationPoint = continuationPoint;
	}

	public List<Reference> getReferences() {
		return references;
	}

	public byte[] getContinuationPoint() {
		return continuationPoint;
	}

	public boolean hasMore() {
		// Both null and a zero-length array mean this is the last page.
		return continuationPoint != null && continuationPoint.length > 0;
	}
}
