package calrevik.data;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import calrevik.util.codec.Base64Decoder;
import calrevik.util.codec.Base64Encoder;
import calrevik.util.codec.Base64FormatException;

/**
 * Implementation of <code>EmbeddedObjectReference</code> interface.
 * 
 */
public class EmbeddedObjectReferenceImpl implements EmbeddedObjectReference {

	static final long serialVersionUID = 123L;

	private String backendName;

	private byte[] serializedToken;

	/**
	 * @param serialized
	 *            the encoded bytes.
	 * @param backendInternalName
	 *            the backend to which this embedded object belongs.
	 */
	EmbeddedObjectReferenceImpl(final byte[] serialized,
			final String backendInternalName) {
		// The array is stored as given, not copied.
		this.serializedToken = serialized;
		this.backendName = backendInternalName;
	}

	EmbeddedObjectReferenceImpl(DataInput in, int version)
			throws DataException {
		try {
			readFrom(in, version);
		} catch (final IOException e) {
			throw new DataException(
					"Impossible to reconstruct serialized reference. \nCaught:"
							+ e);
		}
	}

	// ------------------------------------------------
	// Implementation stuff: the vital methods for the data type.

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof EmbeddedObjectReferenceImpl)) {
			return false;
		}
		final EmbeddedObjectReferenceImpl other = (EmbeddedObjectReferenceImpl) o;
		if (!this.backendName.equals(other.backendName))
			return false;

		// Tokens are compared by content, matching the Arrays.hashCode used in hashCode.
		if (this.serializedToken.length != other.serializedToken.length)
			return false;

		for (int i = 0; i < serializedToken.length; ++i)
			if (this.serializedToken[i] != other.serializedToken[i])
				return false;
		return true;
	}

	@Override
	public int hashCode() {
		return 31 * this.backendName.hashCode()
				+ Arrays.hashCode(this.serializedToken);
	}

	/**
	 * Serializes the object.
	 */
	public void writeObject(DataOutput out) throws IOException {
		// Format: backend name, token length, raw token bytes; readFrom reads the same layout.
		out.writeUTF(this.backendName);
		out.writeInt(this.serializedToken.length);
		out.write(this.serializedToken);
	}

	/**
	 * @return the internal name of the backend [not delocalized] from which
	 *         this embedded data object was issued.
	 */
	public String getBackendName() {
		return this.backendName;
	}

	/**
	 * @return the encoded bytes.
	 */
	public byte[] getSerializedToken() {
		// Returns the internal array itself; changing it changes equals and hashCode of this
		// object.
		return serializedToken;
	}

	// --- Encoding/decoding

	/**
	 * Returns a url-friendly (URL compatible) encoded version of the supplied
	 * bytes.
	 * 
	 * @param bytes
	 *            values to be encoded
	 */
	public static String urlEncodeBinaryData(final byte[] bytes) {
		final Base64Encoder enc = new Base64Encoder(bytes);
		// The URL table and disabled line feeds give single-line output. Decoding must use the
		// matching URL decoding table.
		enc.setEncodingTable(Base64Encoder.URL_ENCODING_TABLE);
		enc.setLineFeedMode(false);
		return enc.processString();
	}

	/**
	 * @return the decoded bytes
	 */
	public static byte[] urlDecodeBinaryData(final String source)
			throws Base64FormatException {
		final Base64Decoder dec = new Base64Decoder(source);
		dec.setDecodingTable(Base64Decoder.URL_DECODING_TABLE);
		return dec.processBytes();
	}

	// ----

	@Override
	public String toString() {
		return "Embedded Object from" + " source:" + this.getBackendName()
				+ " Id:" + serializedToken;
	}

	// ----------------------------------------
	// Serialization stuff.
	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObject((DataOutput) out);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		try {
			readFrom(in, 16);
		} catch (DataException e) {
			throw new IOException(e.toString());
		}
	}

	private void readFrom(DataInput in, int version) throws IOException,
			DataException {
		this.backendName = in.readUTF();
		final int length = in.readInt();
		// A negative length from the stream is rejected before any buffer is sized from it.
		if (length < 0)
			throw new DataException("Invalid serialized token length: "
					+ length);
		this.serializedToken = readBytes(in, length);
	}

	// Reads the given number of bytes in chunks, so that the buffer only
	// grows with the data actually present in the stream.
	private static byte[] readBytes(DataInput in, int length)
			throws IOException {
		// The first buffer is at most 8192 bytes. For a length of 20000, the reads are 8192, 8192
		// and 3616 bytes, and a truncated stream fails in readFully before 20000 bytes are held. A
		// length of 0 gives an empty array.
		final byte[] chunk = new byte[Math.min(length, 8192)];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(
				chunk.length);
		int remaining = length;
		while (remaining > 0) {
			final int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
