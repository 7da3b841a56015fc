package calrevik.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import calrevik.data.CalrevikEvent;
import calrevik.data.DataException;
import calrevik.data.DomainConfig;
import calrevik.data.DomainConfigTest;
import calrevik.data.QueryFilterTest;
import calrevik.data.QueryImpl;
import calrevik.data.QueryInfoImpl;
import calrevik.data.ScheduledQueryProperty;
import calrevik.ui.QueryIcon;

/**
 * A query control runs through a search and is stored and read back the way
 * the server's account store does it.
 */
public class QueryControlImplTest {

	/**
	 * Counts redraw calls on the proxy icon. JUnit makes a new test instance per method, so each
	 * test starts at 0.
	 */
	private int redraws;

	private QueryIcon icon() {
		return (QueryIcon) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { QueryIcon.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("redraw"))
							redraws++;
						return null;
					}
				});
	}

	/**
	 * Rebuilds config 0 before every test, since searched() and the reads look domains up in it.
	 */
	@Before
	public void serverTree() throws Exception {
		DomainConfigTest.loadServerTree(DomainConfigTest.domainsConf());
	}

	/**
	 * Runs a control through a whole search: two results from News/cnn, DONE for News/cnn, then an
	 * UNREACHABLE error for News/bbc.
	 */
	private QueryControlImpl searched(QueryIcon peer) throws Exception {
		QueryControlImpl control = new QueryControlImpl(null, QueryImpl.generateId(3, 1), peer);
		Vector selection = new Vector(); // an ad-hoc domain, in the transient config
		selection.addElement(DomainConfig.getConfig(0L).getDomain("News"));
		selection.addElement(DomainConfig.getConfig(0L).getDomain("Science"));
		control.setDomain(selection);
		control.addConstraint("title", "CONTAINS", "java");
		control.starting();
		control.started();
		Vector results = new Vector();
		results.addElement(QueryFilterTest.result("News/cnn", "Java news", "http://news.example/a"));
		results.addElement(QueryFilterTest.result("Science/nature", "Java island", "http://nature.example/b"));
		control.receiving("News/cnn", results);
		long uid = control.getQuery().getUid();
		control.status(new CalrevikEvent(CalrevikEvent.DONE, uid, "News/cnn", "done"));
		control.status(new CalrevikEvent(CalrevikEvent.ERROR, CalrevikEvent.UNREACHABLE, uid, "News/bbc", "no route"));
		control.searchCompleted();
		return control;
	}

	@Test
	public void storedControlWithResultsReadsBackEqual() throws Exception {
		QueryControlImpl control = searched(null);
		ScheduledQueryProperty schedule = new ScheduledQueryProperty();
		schedule.setScheduled(true);
		control.setScheduledQueryProp(schedule);
		control.setProp("FAVORITE", new Integer(4));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		control.writeObject(new DataOutputStream(bytes));
		QueryControlImpl read = new QueryControlImpl(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals(control, read);
		assertEquals(2, read.getNbrResults());
		// News holds cnn and bbc, Science holds nature and bbc, and the shared bbc is counted
		// once: 3 sources.
		assertEquals(3, read.getNbrSources());
		assertEquals(QueryControl.DONE, read.getStatus());
		assertEquals(new Integer(4), read.getProp("FAVORITE"));
		assertTrue(read.isQueryScheduled());
		assertEquals(QueryControl.UNREACHABLE, read.getFailedCause("News/bbc"));
		// Of the 3 sources, only News/bbc failed: 2 successes, 1 failure.
		assertEquals(2, read.getNbrSuccess());
		assertEquals(1, read.getNbrFailed());
		assertFalse(read.needsFinalSaving());

		bytes.reset(); // the query info stored beside it
		((QueryInfoImpl) read.getQueryInfo()).writeData(new DataOutputStream(bytes));
		QueryInfoImpl info = new QueryInfoImpl(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(control.getName(), info.getName());
		assertTrue(info.isScheduled());
	}

	@Test
	public void iconIsRedrawnOnEveryStatusChangeAndDetachedWhenDeleted() throws Exception {
		QueryControlImpl control = searched(icon());
		assertEquals(6, redraws); // starting, started, receiving, 2 events, completed
		control.deleting();
		control.deleted();
		// Deleting and deleted add one redraw each: 6 + 2 = 8.
		assertEquals(8, redraws);
		assertNull(control.getIconPeer());
	}

	@Test
	public void reinitStabilizesTransientStatusOnly() throws Exception {
		// No icon peer and no domain; only the status and its cause are checked.
		QueryControlImpl control = new QueryControlImpl(null, 5L, null);
		control.starting();
		// reinit takes the transient starting status back to READY but keeps FAILED and its cause.
		control.reinit();
		assertEquals(QueryControl.READY, control.getStatus());
		control.starting();
		control.searchFailed(QueryControl.COULDNOTFETCH);
		control.reinit();
		assertEquals(QueryControl.FAILED, control.getStatus());
		// The cause given to searchFailed is expected for any source name asked, here News/bbc.
		assertEquals(QueryControl.COULDNOTFETCH, control.getFailedCause("News/bbc"));
	}

	@Test(expected = DataException.class)
	public void truncatedStoredControlIsRefused() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		searched(null).writeObject(new DataOutputStream(bytes));
		// Only the first 40 bytes of a whole stored control: reading must throw DataException, not
		// return a partial control.
		new QueryControlImpl(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray(), 0, 40)));
	}
}
