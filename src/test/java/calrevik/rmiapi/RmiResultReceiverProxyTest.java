package calrevik.rmiapi;

import static org.junit.Assert.assertEquals;

import java.rmi.Remote;

import calrevik.client.QueryControl;
import calrevik.data.CalrevikEvent;
import calrevik.data.Result;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's calls through a result receiver proxy reach the local
 * receiver, through the stub by whose class name the server accepts
 * built-in receivers.
 */
public class RmiResultReceiverProxyTest {
	@BeforeClass
	public static void localHost() {
		// Stubs carry this host, so the calls stay on loopback.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
	}

	/** Local receiver noting the calls it gets. */
	static class Receiver implements LocalResultReceiver {
		/**
		 * Records the calls in the order they arrive.
		 */
		StringBuffer calls = new StringBuffer();

		public void resultsReceived(RmiSession session, long queryId, String backend, Result[] results) {
			calls.append("results ").append(queryId).append(' ').append(backend).append(' ').append(results.length).append(';');
		}

		public void eventReceived(RmiSession session, long queryId, CalrevikEvent event) {
			calls.append("event ").append(queryId).append(';');
		}

		public void queryCompleted(RmiSession session, long queryId) {
			calls.append("completed ").append(queryId).append(';');
		}

		public void queryRestored(RmiSession session, QueryControl control) {
			calls.append("restored;");
		}
	}

	@Test
	public void serverCallsReachTheLocalReceiverThroughTheBuiltInStub() throws Exception {
		Receiver local = new Receiver();
		ECIRmiSocketFactoriesTest.callThroughRegistry(new RmiResultReceiverProxy(local), new ECIRmiSocketFactoriesTest.RemoteCall() {
			public void call(Remote stub) throws Exception {
				// the name RmiApiImpl.search accepts when the licence withholds the SDK
				assertEquals("calrevik.rmiapi.RmiResultReceiverProxy_Stub", stub.getClass().getName());
				RmiResultReceiver receiver = (RmiResultReceiver) stub;
				// Session, event and control are passed as null. Only query ids, back-end name and
				// result count are recorded.
				receiver.resultsReceived(null, 7L, "web", new Result[0]);
				receiver.eventReceived(null, 7L, null);
				receiver.queryRestored(null, null);
				receiver.queryCompleted(null, 7L);
			}
		});
		// The calls arrive in the order made, with the query id, the back-end and an empty result
		// array intact.
		assertEquals("results 7 web 0;event 7;restored;completed 7;", local.calls.toString());
	}
}
