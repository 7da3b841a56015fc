package calrevik.services.cluster;

import java.util.Vector;

import com.askonce.dlcc.Cluster;
import com.askonce.dlcc.ClusterManager;
import com.askonce.dlcc.Document;

/**
 * A clustering session over the results of a query, fed while they arrive.
 * Once started with a ClusterManager, the documents added are clustered again
 * when at least the minimal delay has passed since the last clustering, and
 * always when the session is completed.
 */
public class ClusterControl {
    private ClusterManager manager = null;
    private Vector documents = new Vector();
    private Cluster[] clusters = null;
    private boolean started = false;
    private int minimalDelay = 0;
    private long lastClustering = 0;

    ClusterControl() {
    }

    /** The cluster manager of the last session, null if none was started. */
    public synchronized ClusterManager getClusterManager() {
        return manager;
    }

    /**
     * Starts a session: drops the documents and the clusters of the last one.
     * @param manager the cluster manager that makes the clusters
     * @param minimalDelay the least time (ms) between two clusterings while documents arrive
     */
    public synchronized void start(ClusterManager manager, int minimalDelay) {
        this.manager = manager;
        this.minimalDelay = minimalDelay;
        documents.removeAllElements();
        clusters = null;
        lastClustering = 0;
        started = true;
    }

    /**
     * Adds documents (made by ClusterSupport.selectResults) to the session.
     */
    public synchronized void addResults(Vector selected) {
        if (!started)
            return;
        documents.addAll(selected);
        if (System.currentTimeMillis() - lastClustering >= minimalDelay)
            cluster();
    }

    /** Clusters all the documents of the session. */
    public synchronized void complete() {
        if (started)
            cluster();
    }

    /** Ends the session; the cluster manager is kept for the next one. */
    public synchronized void reset() {
        started = false;
        documents.removeAllElements();
        clusters = null;
    }

    /** Ends the session and drops the cluster manager. */
    public synchronized void destroy() {
        reset();
        manager = null;
    }

    /** Whether a session is started and takes documents. */
    public synchronized boolean isReady() {
        return started;
    }

    /** Whether the session has clusters to show. */
    public synchronized boolean hasClusterView() {
        return clusters != null && clusters.length > 0;
    }

    /** The clusters made last, none before the first clustering. */
    public synchronized Cluster[] getClusterData() {
        return clusters == null ? new Cluster[0] : clusters;
    }

    private void cluster() {
        Document[] d = new Document[documents.size()];
        documents.copyInto(d);
        clusters = manager.cluster(d);
        lastClustering = System.currentTimeMillis();
    }
}
