package com.calnovex.opcua;

/** One node returned by {@link BrowseCrawler}. */
public record CrawlNode(String nodeId, String displayName, String browseName,
		Enums.NodeClass nodeClass, String parentNodeId) {
}
