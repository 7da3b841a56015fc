/*
 * Exports an RmiEmbeddedObjReceiverProxy through an RMI registry on a free local port and sends a
 * text chunk through the stub it looks up. It then checks that the text reaches the wrapped
 * Receiver, once over plain sockets and once with SSL set through ECIRmiProperties. Further tests
 * check that an SSL client factory opens sockets without a keystore, and that a missing keystore
 * file makes access() throw RmiConfigurationException. The SSL settings are set through static
 * calls, so they are reset after every test. The keystore is generated once for the class with the
 * JDK keytool.
 */
package calrevik.rmiapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import calrevik.data.Attribute;
import calrevik.data.EmbeddedObjectReference;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An embedded object sent through the receiver proxies, exported with
 * ECIRmiSocketFactories, reaches its local receiver over a local registry,
 * with plain sockets and with SSL.
 */
public class ECIRmiSocketFactoriesTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static File keyStore;

	@BeforeClass
	public static void generateKeyStore() throws Exception {
		// Sets the host name placed in exported stubs to the loopback address, which matches the
		// certificate's CN.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		keyStore = new File(tmp.getRoot(), "rmi.p12");
		// Runs the JDK keytool to create a one-day RSA key pair in a PKCS12 store, with stderr
		// merged into stdout. Any exit code other than 0 fails the class setup.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-keysize", "2048", "-alias", "rmi", "-dname", "CN=127.0.0.1", "-validity", "1",
				"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "testpass",
				"-keypass", "testpass").redirectErrorStream(true).start();
		assertEquals(0, p.waitFor());
	}

	@After
	public void sslOff() {
		// SSL is turned off and its keystore settings cleared, so each test starts from plain
		// sockets whatever the previous test set.
		ECIRmiProperties.setRmiSslEnabled(false);
		ECIRmiProperties.setRmiSslKeyStore(null);
		ECIRmiProperties.setRmiSslKeyStorePassword(null);
	}

	/** Local receiver keeping the content of the embedded object it is sent. */
	static class Receiver implements LocalEmbeddedObjReceiver {
		/**
		 * Collects everything the proxy writes; sendThroughRegistry reads it back as UTF-8.
		 */
		ByteArrayOutputStream content = new ByteArrayOutputStream();

		public OutputStream initObjectTransmission(EmbeddedObjectReference reference, String filename, int size,
				Attribute[] attributes) {
			return content;
		}

		/**
		 * Errors are not recorded here; a failed transfer shows up as content that differs from
		 * what was sent.
		 */
		public void retrievalError(EmbeddedObjectReference reference, int errorCode) {
		}
	}

	/** A call made on the stub a local registry on 127.0.0.1 hands out for an exported object. */
	interface RemoteCall {
		void call(Remote stub) throws Exception;
	}

	static void callThroughRegistry(Remote exported, RemoteCall call) throws Exception {
		// A free port is found by binding port 0, reading the number and closing the socket before
		// the registry binds it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Registry registry = LocateRegistry.createRegistry(port);
		try {
			registry.rebind("exported", exported);
			// The stub is fetched through a registry client, as a remote caller would fetch it,
			// rather than by using the exported object directly.
			call.call(LocateRegistry.getRegistry("127.0.0.1", port).lookup("exported"));
		} finally {
			// Forced unexporting in finally releases both the object and the registry even when
			// the call throws, so nothing stays exported into the next test.
			UnicastRemoteObject.unexportObject(exported, true);
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}

	/** Sends text as the server does to an embedded object receiver proxy; returns what reached the local receiver. */
	static String sendThroughRegistry(final String text) throws Exception {
		Receiver local = new Receiver();
		callThroughRegistry(new RmiEmbeddedObjReceiverProxy(local), new RemoteCall() {
			public void call(Remote stub) throws Exception {
				// Reference, size and attributes are passed as null or 0, since this Receiver
				// ignores them and returns its buffer regardless.
				RmiEmbeddedObjDataStream stream = ((RmiEmbeddedObjReceiver) stub).initObjectTransmission(null, "text", 0, null);
				stream.writeChunk(text.getBytes("UTF-8"));
				stream.closeStream();
			}
		});
		return local.content.toString("UTF-8");
	}

	@Test
	public void plainSocketsCarryTheCalls() throws Exception {
		// With SSL off, access() is expected to give no server factory.
		assertNull(ECIRmiSocketFactories.access().getServerFactory());
		assertEquals("plain chunk", sendThroughRegistry("plain chunk"));
	}

	@Test
	public void sslSocketsCarryTheCalls() throws Exception {
		// The keystore path and password are set first and SSL is enabled last; access() is then
		// expected to return a server factory.
		ECIRmiProperties.setRmiSslKeyStore(keyStore.getPath());
		ECIRmiProperties.setRmiSslKeyStorePassword("testpass");
		ECIRmiProperties.setRmiSslEnabled(true);
		assertNotNull(ECIRmiSocketFactories.access().getServerFactory());
		assertEquals("ssl chunk", sendThroughRegistry("ssl chunk"));
	}

	@Test
	public void sslClientWithoutKeyStoreOpensSockets() throws Exception {
		ECIRmiProperties.setRmiSslEnabled(true);
		ServerSocket server = new ServerSocket(0);
		try {
			// The listener is a plain ServerSocket that never accepts. The test only needs the
			// client factory to open and close a connection while no keystore is set.
			ECIRmiSocketFactories.access().getClientFactory().createSocket("127.0.0.1", server.getLocalPort()).close();
		} finally {
			server.close();
		}
	}

	@Test
	public void sslWithoutItsKeyStoreIsAConfigurationError() throws Exception {
		ECIRmiProperties.setRmiSslKeyStore(new File(tmp.getRoot(), "missing.p12").getPath());
		ECIRmiProperties.setRmiSslEnabled(true);
		try {
			// access() itself must fail when SSL is on and the keystore file does not exist;
			// @After still resets the settings afterwards.
			ECIRmiSocketFactories.access();
			fail("SSL was set up without its keystore");
		} catch (RmiConfigurationException expected) {
		}
	}
}
