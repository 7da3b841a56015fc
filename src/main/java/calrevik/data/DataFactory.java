/*
 * Each static method calls the constructor of one data implementation class and returns the new
 * object typed as its public interface, so callers never name the implementation types. The
 * methods share no state and need no order of calls. Any checking of arguments, and any
 * DataException, is left to those constructors.
 */
package calrevik.data;

import java.awt.Point;
import java.io.DataInput;
import java.net.URL;
import java.util.Properties;

/**
 * Creates the data objects whose implementations are not public.
 */
public class DataFactory {

	public static Attribute createAttribute(String name, String value)
			throws DataException {
		return new AttributeImpl(name, value);
	}

	/**
	 * Creates an attribute that refers to an embedded object of the back end,
	 * identified by the token bytes.
	 */
	public static Attribute createAttribute(String name, String value,
			byte[] token, String backendName) throws DataException {
		// The token bytes and backend name are wrapped in an embedded object reference, which is
		// handed to the attribute along with its name and value.
		return new AttributeImpl(name, value, new EmbeddedObjectReferenceImpl(
				token, backendName));
	}

	public static Attribute createAttribute(DataInput in, int version)
			throws DataException {
		// The version is passed to the constructor unchanged, along with the stream it reads from.
		return new AttributeImpl(in, version);
	}

	public static Constraint createConstraint(String name, int op, String value)
			throws DataException {
		return new ConstraintImpl(name, op, value);
	}

	public static EditableResult createResult(String backendName) {
		// Unlike the query creators, this declares no DataException.
		return new ResultImpl(backendName);
	}

	public static EditableQuery createQuery(long uid) throws DataException {
		return new QueryImpl(uid);
	}

	public static EditableQuery createQuery(long uid, String name, Domain domain)
			throws DataException {
		return new QueryImpl(uid, name, domain);
	}

	/**
	 * Copies a query, with its results if fullCopy is set.
	 */
	public static EditableQuery createQuery(long uid, Query original,
			boolean fullCopy) throws DataException {
		// The uid is given separately from the query being copied.
		return new QueryImpl(uid, original, fullCopy);
	}

	public static BackendInfo createBackendInfo(boolean loginSupported,
			int authenticationMode, boolean duplicateSupported,
			String duplicateKey, String modificationKey, Point location,
			URL home, String trustedList, String image,
			String translationLanguage, Properties customProps) {
		// The eleven arguments go to BackendInfoImpl in the same order.
		return new BackendInfoImpl(loginSupported, authenticationMode,
				duplicateSupported, duplicateKey, modificationKey, location,
				home, trustedList, image, translationLanguage, customProps);
	}

	public static PasswordCredential createPasswordCredential(String name,
			String password) {
		return new PasswordCredentialImpl(name, password);
	}

	public static TicketCredential createTicketCredential(String type,
			String userId, String ticket) {
		return new TicketCredentialImpl(type, userId, ticket);
	}
}
