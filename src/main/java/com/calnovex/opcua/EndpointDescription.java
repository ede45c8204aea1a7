/*
 * Holds one server endpoint as offered for connection: its URL, security policy and mode, the
 * server's identity and certificate, the transport profile, a security level and the user token
 * policies it accepts. Every field is public and final with a matching getter, and the constructor
 * fills in defaults only for a null mode and a null token list.
 */
package com.calnovex.opcua;

import java.util.Collections;
import java.util.List;

/**
 * An endpoint and its security policy.
 */
public final class EndpointDescription {
	public final String endpointUrl;
	public final String securityPolicyUri;
	public final Enums.MessageSecurityMode securityMode;
	public final String serverApplicationUri;
	public final String serverProductUri;
	public final String serverApplicationName;
	public final int serverApplicationType;
	public final byte[] serverCertificate;
	public final String transportProfileUri;
	/**
	 * Java bytes are signed, so a level above 127 reads back as negative; for example, 200 is held
	 * as -56.
	 */
	public final byte securityLevel;
	public final List<UserTokenPolicy> userTokens;

	public EndpointDescription(String endpointUrl, String securityPolicyUri, Enums.MessageSecurityMode securityMode,
			String serverApplicationUri, String serverProductUri, String serverApplicationName,
			int serverApplicationType, byte[] serverCertificate, String transportProfileUri, byte securityLevel,
			List<UserTokenPolicy> userTokens) {
		this.endpointUrl = endpointUrl;
		this.securityPolicyUri = securityPolicyUri;
		// A null mode is stored as None, so getSecurityMode and toString never see null.
		this.securityMode = securityMode == null ? Enums.MessageSecurityMode.None : securityMode;
		this.serverApplicationUri = serverApplicationUri;
		this.serverProductUri = serverProductUri;
		this.serverApplicationName = serverApplicationName;
		this.serverApplicationType = serverApplicationType;
		// The array is kept as given and the getter returns that same array, so changing its bytes
		// changes this object.
		this.serverCertificate = serverCertificate;
		this.transportProfileUri = transportProfileUri;
		this.securityLevel = securityLevel;
		// A null list becomes an empty list; any other list is wrapped in a read-only view that
		// still reflects later changes made by the caller.
		this.userTokens = userTokens == null ? Collections.emptyList() : Collections.unmodifiableList(userTokens);
	}

	public String getEndpointUrl() {
		return endpointUrl;
	}

	public String getSecurityPolicyUri() {
		return securityPolicyUri;
	}

	public Enums.MessageSecurityMode getSecurityMode() {
		return securityMode;
	}

	public String getServerApplicationUri() {
		return serverApplicationUri;
	}

	public String getServerProductUri() {
		return serverProductUri;
	}

	public String getServerApplicationName() {
		return serverApplicationName;
	}

	public int getServerApplicationType() {
		return serverApplicationType;
	}

	public byte[] getServerCertificate() {
		return serverCertificate;
	}

	public String getTransportProfileUri() {
		return transportProfileUri;
	}

	public byte getSecurityLevel() {
		return securityLevel;
	}

	public List<UserTokenPolicy> getUserTokens() {
		return userTokens;
	}

	@Override
	public String toString() {
		// The mode always prints because of the constructor default, but a null URL or policy URI
		// prints as "null".
		return endpointUrl + "  [" + securityMode + "]  " + securityPolicyUri;
	}
}
