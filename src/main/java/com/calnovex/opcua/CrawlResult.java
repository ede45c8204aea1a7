/*
 * Holds what one crawl returns: the kept nodes in visit order, each parent's kept children, the
 * start time and the walk duration. The constructor stores the list and map as given, without
 * copying or wrapping, so later changes to them show through the accessors.
 */
package com.calnovex.opcua;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/** Result of a single {@link BrowseCrawler#crawlAsync} walk. */
public final class CrawlResult {
	private final List<CrawlNode> allNodes;
	private final Map<String, List<String>> childrenByParent;
	private final Instant crawledAt;
	private final Duration elapsed;

	public CrawlResult(List<CrawlNode> allNodes, Map<String, List<String>> childrenByParent, Instant crawledAt,
			Duration elapsed) {
		this.allNodes = allNodes;
		this.childrenByParent = childrenByParent;
		this.crawledAt = crawledAt;
		this.elapsed = elapsed;
	}

	public List<CrawlNode> allNodes() {
		return allNodes;
	}

	public Map<String, List<String>> childrenByParent() {
		return childrenByParent;
	}

	public Instant crawledAt() {
		return crawledAt;
	}

	public Duration elapsed() {
		return elapsed;
	}
}
