package calrevik.services.cluster;

import java.util.Enumeration;
import java.util.Vector;

import com.askonce.dlcc.Cluster;
import com.askonce.dlcc.Document;

import calrevik.data.Result;
import calrevik.util.ResourceManager;

/**
 * Joins the results of a query to the clustering: makes the documents of the
 * results and gives back the results of the clusters.
 */
public class ClusterSupport {

    public static ClusterControl createClusterControl() {
        return new ClusterControl();
    }

    /**
     * Makes the documents to cluster from results.
     * @param results the Results
     * @param resourceManager names the sources in the user's language; may be null
     * @return a Vector of documents, for ClusterControl.addResults
     */
    public static Vector selectResults(Enumeration results, ResourceManager resourceManager) {
        Vector v = new Vector();
        while (results.hasMoreElements())
            v.addElement(ProfileConverter.toDocument((Result) results.nextElement(), resourceManager));
        return v;
    }

    /**
     * Lists the results of the clusters, cluster after cluster.
     */
    public static Enumeration listResults(Cluster[] clusters) {
        Vector v = new Vector();
        for (int i = 0; i < clusters.length; i++) {
            Document[] d = clusters[i].getDocuments();
            for (int j = 0; j < d.length; j++)
                if (!v.contains(d[j].getKey()))
                    v.addElement(d[j].getKey());
        }
        return v.elements();
    }
}
