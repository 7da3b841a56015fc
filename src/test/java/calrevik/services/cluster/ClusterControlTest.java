/*
 * Exercises ClusterControl with a cluster manager set up for title clustering. Results are fed in
 * batches through ClusterSupport.selectResults, complete() finishes clustering, and
 * ClusterSupport.listResults flattens the cluster data so it can be compared by name. The minimal
 * delay passed to start decides whether added results are clustered at once or held until
 * complete().
 */
package calrevik.services.cluster;

import static calrevik.client.MadeUpResults.names;
import static calrevik.client.MadeUpResults.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import com.askonce.dlcc.ClusterManager;
import com.askonce.dlcc.ClusterManagerFactory;

/** Clustering as QuerySetManager.clusterResults and resultsReceived join it. */
public class ClusterControlTest {

	/**
	 * Five fixed results from three sources; from and to index them as List.subList does, and the
	 * copy keeps the returned Vector apart from the view.
	 */
	private static Vector results(int from, int to) {
		Vector v = new Vector(Arrays.asList(
				result("a", 1, "title", "Java RMI servers"),
				result("a", 3, "title", "The RMI registry"),
				result("b", 2, "title", "Coffee beans of Java"),
				result("b", 4, "title", "Coffee roasting"),
				result("c", 5, "title", "Tea gardens")));
		return new Vector(v.subList(from, to));
	}

	/**
	 * Starts a control whose manager clusters on the title attribute only and ignores the stop
	 * string "java"; minimalDelay goes straight to start().
	 */
	private static ClusterControl started(int minimalDelay) {
		ClusterControl control = ClusterSupport.createClusterControl();
		ClusterManager cm = ClusterManagerFactory.create(5, 5, 1000);
		// With "java" as a stop string, the title word shared by a#1 and b#2 does not link them.
		cm.setStopStrings(Arrays.asList(new String[] { "java" }).iterator());
		cm.setRelevantAttributes("title");
		control.start(cm, minimalDelay);
		return control;
	}

	@Test
	public void resultsAreListedByTheTermsTheyShareWithTheRestLast() {
		ClusterControl control = started(0);
		control.addResults(ClusterSupport.selectResults(results(0, 5).elements(), null));
		control.complete();
		assertTrue(control.hasClusterView());
		// Expected order: the two b results sharing "coffee", then the two a results sharing
		// "rmi", then the unmatched c#5 last.
		assertEquals("b#2 b#4 a#1 a#3 c#5", names(ClusterSupport.listResults(control.getClusterData())));
		// reset clears readiness and the view but keeps the manager, so the control can be started
		// again with it.
		control.reset();
		assertFalse(control.isReady());
		assertFalse(control.hasClusterView());
		assertTrue(control.getClusterManager() != null);
	}

	@Test
	public void resultsArrivingWithinTheMinimalDelayWaitForCompletion() {
		ClusterControl control = started(60000);
		control.addResults(ClusterSupport.selectResults(results(0, 2).elements(), null));
		control.addResults(ClusterSupport.selectResults(results(2, 5).elements(), null));
		// With a minute of minimal delay the second batch arrives too soon, so only the first two
		// results are listed until complete().
		assertEquals("a#1 a#3", names(ClusterSupport.listResults(control.getClusterData())));
		control.complete();
		assertEquals("b#2 b#4 a#1 a#3 c#5", names(ClusterSupport.listResults(control.getClusterData())));
	}
}
