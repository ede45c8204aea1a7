/*
 * Immutable holder for one server's discovery entry: its URIs, display name, numeric application
 * type and the URLs it can be reached at. Fields are public and final, each with a matching
 * getter, and the constructor adjusts only the URL list.
 */
package com.calnovex.opcua;

import java.util.Collections;
import java.util.List;

/**
 * A server's discovery entry.
 */
public final class ApplicationDescription {
	public final String applicationUri;
	public final String productUri;
	public final String applicationName;
	public final int applicationType;
	public final String gatewayServerUri;
	public final String discoveryProfileUri;
	public final List<String> discoveryUrls;

	public ApplicationDescription(String applicationUri, String productUri, String applicationName,
			int applicationType, String gatewayServerUri, String discoveryProfileUri, List<String> discoveryUrls) {
		this.applicationUri = applicationUri;
		this.productUri = productUri;
		this.applicationName = applicationName;
		this.applicationType = applicationType;
		this.gatewayServerUri = gatewayServerUri;
		this.discoveryProfileUri = discoveryProfileUri;
		// A null list becomes an empty list; otherwise the caller's list is wrapped in a read-only
		// view, so it cannot be changed through this object, but later changes to the original
		// still show.
		this.discoveryUrls = discoveryUrls == null ? Collections.emptyList()
				: Collections.unmodifiableList(discoveryUrls);
	}

	public String getApplicationUri() {
		return applicationUri;
	}

	public String getProductUri() {
		return productUri;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public int getApplicationType() {
		return applicationType;
	}

	public String getGatewayServerUri() {
		return gatewayServerUri;
	}

	public String getDiscoveryProfileUri() {
		return discoveryProfileUri;
	}

	public List<String> getDiscoveryUrls() {
		return discoveryUrls;
	}

	@Override
	public String toString() {
		return applicationName + " (" + applicationUri + ")";
	}
}
