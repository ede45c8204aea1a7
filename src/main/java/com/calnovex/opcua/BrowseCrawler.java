package com.calnovex.opcua;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

/**
 * BFS crawler that walks the server's address space starting at a
 * root node, returning every reachable node up to
 * <code>maxDepth</code> or <code>maxNodes</code> (whichever hits first).
 *
 * <p><b>Guardrails:</b></p>
 * <ul>
 *   <li><b>Cycle detection</b>: visited set keyed on the NodeId
 *   string ("ns=2;i=42" etc.) so a server that returns
 *   references looping back into the same node can't cause
 *   an endless walk.</li>
 *   <li><b>Max-depth cap</b>: default 10 levels.</li>
 *   <li><b>Max-node cap</b>: default 100 000. Beyond this the
 *   crawler stops and returns what it has collected.</li>
 *   <li><b>Cooperative cancellation</b>: the
 *   <code>cancelToken</code> AtomicBoolean is checked
 *   before every queue pop and between references.</li>
 *   <li><b>Failure handling</b>: the walker uses
 *   {@link OpcUaSession#browseSafe} and skips nodes whose
 *   browse does not return Good.</li>
 * </ul>
 *
 * <p>The result carries:</p>
 * <ul>
 *   <li>{@link CrawlResult#allNodes} -- flat list of every node found
 *   (root excluded), in BFS visit order.</li>
 *   <li>{@link CrawlResult#childrenByParent} -- parent to children
 *   index, useful for path reconstruction.</li>
 *   <li>{@link CrawlResult#crawledAt} -- timestamp of the walk start.</li>
 *   <li>{@link CrawlResult#elapsed} -- wall-clock walk duration.</li>
 * </ul>
 */
public final class BrowseCrawler {

    /** Operating session. */
    private final OpcUaSession ua;

    /** Hard cap on the BFS depth. */
    private final int maxDepth;

    /** Hard cap on returned node count. */
    private final int maxNodes;

    /** Filter on NodeClass of interest. Pass Unspecified to
     *  include every class; pass Variable to harvest only
     *  read-able tags. */
    private final Enums.NodeClass nodeClassFilter;

    /**
     * maxDepth and maxNodes must be at least 1. A null filter means Unspecified, i.e. every class
     * is kept.
     */
    public BrowseCrawler(OpcUaSession ua,
                         int maxDepth,
                         int maxNodes,
                         Enums.NodeClass nodeClassFilter) {
        if (ua == null) throw new IllegalArgumentException("ua");
        // With maxDepth 1 only the root's direct children are returned, because 0 + 1 < 1 is false
        // and nothing is queued.
        if (maxDepth <= 0) throw new IllegalArgumentException("maxDepth");
        if (maxNodes <= 0) throw new IllegalArgumentException("maxNodes");
        this.ua = ua;
        this.maxDepth = maxDepth;
        this.maxNodes = maxNodes;
        this.nodeClassFilter = nodeClassFilter == null
            ? Enums.NodeClass.Unspecified : nodeClassFilter;
    }

    /** Default-config convenience: depth 10, 100k nodes, all classes. */
    public BrowseCrawler(OpcUaSession ua) {
        this(ua, 10, 100_000, Enums.NodeClass.Unspecified);
    }

    /**
     * Crawl from <code>rootNodeId</code>. Pass
     * <code>"i=85"</code> (or null/empty) for a full server walk,
     * or any folder NodeId for a subtree.
     *
     * <p>Returns a future so the caller can drive the walk
     * without blocking.</p>
     */
    public CompletableFuture<CrawlResult> crawlAsync(
        String rootNodeId,
        BiConsumer<Integer, String> progress,
        AtomicBoolean cancelToken) {
        // A null or empty root falls back to i=85.
        String root = (rootNodeId == null || rootNodeId.isEmpty())
            ? WellKnownNodes.OBJECTS_FOLDER : rootNodeId;
        // Without a token the walk can only end on the queue or node limits.
        AtomicBoolean cancel = cancelToken != null ? cancelToken : new AtomicBoolean(false);
        // supplyAsync without an executor runs the walk on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> crawlCore(root, progress, cancel));
    }

    private CrawlResult crawlCore(String rootNodeId,
                                  BiConsumer<Integer, String> progress,
                                  AtomicBoolean cancel) {
        Instant startTs = Instant.now();
        List<CrawlNode> allNodes = new ArrayList<>(1024);
        Map<String, List<String>> childrenByParent = new HashMap<>(1024);
        Set<String> visited = new HashSet<>();
        Deque<Object[]> queue = new ArrayDeque<>();
        // Entry layout is { nodeId, parentNodeId, depth }. The root sits at depth 0 with no
        // parent.
        queue.add(new Object[] { rootNodeId, null, 0 });
        // The root is marked visited up front, so a reference looping back to it is skipped and
        // the root never appears in allNodes.
        visited.add(rootNodeId);
        int keptCount = 0;
        while (!queue.isEmpty() && !cancel.get() && allNodes.size() < maxNodes) {
            Object[] entry = queue.pollFirst();
            String nid = (String) entry[0];
            String parent = (String) entry[1];
            int depth = (Integer) entry[2];
            BrowseResult br = ua.browseSafe(nid, Enums.NodeClass.Unspecified);
            // A failed browse drops that node's whole subtree. The node itself was already emitted
            // by its parent.
            if (!br.isGood()) continue;
            List<Reference> refs = br.references();
            if (refs == null) continue;
            for (Reference r : refs) {
                if (cancel.get()) break;
                if (r == null || r.getNodeId() == null || r.getNodeId().isEmpty()) continue;
                if (allNodes.size() >= maxNodes) break;
                // Nodes are marked visited on discovery, not on dequeue, so each is queued at most
                // once. The first parent to reach it is the one recorded.
                if (!visited.add(r.getNodeId())) continue;
                // Apply NodeClass filter at emit time (but NOT at
                // queue time -- folders themselves need to be
                // walked even when the caller only wants Variables).
                boolean keep = nodeClassFilter == Enums.NodeClass.Unspecified
                    || nodeClassFilter == r.getNodeClass();
                if (keep) {
                    CrawlNode cn = new CrawlNode(r.getNodeId(), r.getDisplayName(),
                        r.getBrowseName(), r.getNodeClass(), nid);
                    allNodes.add(cn);
                    childrenByParent
                        .computeIfAbsent(nid, k -> new ArrayList<>(8))
                        .add(r.getNodeId());
                    // Counts kept nodes only, so it tracks allNodes.size(). Progress fires at 100,
                    // 200, and so on.
                    keptCount++;
                    if (progress != null && keptCount % 100 == 0) {
                        // Callback exceptions are swallowed so a faulty listener cannot abort the
                        // walk.
                        try { progress.accept(allNodes.size(), r.getNodeId()); }
                        catch (Throwable ignore) { }
                    }
                }
                // Queue this node for further walking only if we
                // haven't hit the depth cap.
                if (depth + 1 < maxDepth) {
                    // Nodes filtered out by class are still visited and queued. With maxDepth 10,
                    // nodes are browsed at depths 0..9, so results reach 10 levels below the root.
                    queue.addLast(new Object[] { r.getNodeId(), nid, depth + 1 });
                }
            }
        }
        if (progress != null) {
            // The final call has a null nodeId as the end signal. It is also sent after
            // cancellation or a cap hit.
            try { progress.accept(allNodes.size(), null); }
            catch (Throwable ignore) { }
        }
        Duration elapsed = Duration.between(startTs, Instant.now());
        return new CrawlResult(allNodes, childrenByParent, startTs, elapsed);
    }
}
