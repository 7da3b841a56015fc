package calrevik.data;

import java.io.Serializable;

/**
 * An opaque reference to an embedded data object.
 */
public interface EmbeddedObjectReference extends Serializable {
	/**
	 * @return the internal name of the backend from which the embedded object
	 *         was issued.
	 */
	public String getBackendName();

	/**
	 * @return the opaque token identifying the embedded object.
	 */
	public byte[] getSerializedToken();

}
