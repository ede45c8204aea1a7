/*
 * Record of server build details whose toString prints "?" for any missing part.
 */
package com.calnovex.opcua;

import java.time.Instant;

/**
 * Server build information.
 */
public record BuildInfo(String productUri, String manufacturerName, String productName,
		String softwareVersion, String buildNumber, Instant buildDate) {

	/** One-line summary suitable for log output. */
	@Override
	public String toString() {
		// For example, name Srv, version 1.2, build 7 and a null date print as "Srv 1.2 (build 7 @
		// ?)".
		return (productName == null ? "?" : productName)
				+ " " + (softwareVersion == null ? "?" : softwareVersion)
				+ " (build " + (buildNumber == null ? "?" : buildNumber)
				+ " @ " + (buildDate == null ? "?" : buildDate) + ")";
	}
}
