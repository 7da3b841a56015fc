package calrevik.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A simple credential impl.
 */
class PasswordCredentialImpl implements PasswordCredential {

	private String name;

	private String password;

	static final long serialVersionUID = 123L;

	/**
	 * A constructor used for deserialization
	 */
	protected PasswordCredentialImpl() {
	}

	public PasswordCredentialImpl(String name, String password) {
		this.name = name;

		this.password = password;
	}

	public String getName() {
		return this.name;
	}

	public String getPassword() {
		return this.password;
	}

	@Override
	public String toString() {
		return "[PasswordCredential name=" + name + "]";
	}

	/**
	 * Two credentials are equal when both name and password are equal.
	 */
	@Override
	public boolean equals(Object o) {

		if (this == o) {
			return true;
		} else if (!(o instanceof PasswordCredentialImpl)) {
			return false;
		} else {
			PasswordCredentialImpl other = (PasswordCredentialImpl) o;
			return ((this.name != null ? this.name.equals(other.name)
					: other.name == null) && (this.password != null ? this.password
					.equals(other.password)
					: other.password == null));
		}
	}

	/**
	 * A correct equals for this class requires that we override hashCode as
	 * well.
	 */
	@Override
	public int hashCode() {
		return 29 * (name != null ? name.hashCode() : 0)
				+ (password != null ? password.hashCode() : 0);
	}

	// ----------------------------------------
	// Serialization stuff.
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Serialization format version: 17 writes the fields as objects, as one of them is null
		if (this.name == null || this.password == null) {
			out.writeInt(17);
			out.writeObject(this.name);
			out.writeObject(this.password);
			return;
		}
		out.writeInt(16);
		out.writeUTF(this.name);
		out.writeUTF(this.password);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		if (in.readInt() == 17) {
			this.name = (String) in.readObject();
			this.password = (String) in.readObject();
			return;
		}
		this.name = in.readUTF();
		this.password = in.readUTF();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
