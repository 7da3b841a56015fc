package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds the credential for one backend. Login and password accessors work only while the
 * credential is a PasswordCredential.
 */
public class BackendSettings implements Serializable, PasswordCredential
{
	private static final long serialVersionUID = 123l;

	private Credential credential;

	public BackendSettings(String login, String password)
		throws IllegalArgumentException
	{
		// A password credential must exist first, because setLogin and setPassword reject any
		// other type. They also reject a null login or password.
		credential = DataFactory.createPasswordCredential(login, password);
		setLogin(login);
		setPassword(password);
	}

    /**
     * Creates a {@link BackendSettings} from a {@link Credential}
     * @param credential credential to associate with the backend
     */
    public BackendSettings(Credential credential)
    {
        this.credential = credential;
    }


	/**
	 * Constructor creating a BackendSettings object from an input stream
	 */
	BackendSettings(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		// Reads one entry that BackendSettingsMap wrote with writeSettings inside its own stream.
		this.readObject(ois);
	}

	/**
	 * Serialization constructor; not supported
	 */
	public BackendSettings(DataInput in, int version)
		throws DataException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Common data format serialization; not supported
	 */
	public void writeObject(DataOutput out)
		throws IOException
	{
		throw new UnsupportedOperationException();
	}

	/**
     * Returns the login of this {@link BackendSettings} if the underlying
     * Credential is a {@link PasswordCredential}; otherwise, returns null.
     * @return login if the underlying Credential is a PasswordCredential;
     *         null otherwise
     */
    public String getLogin()
	{
      if (!(credential instanceof PasswordCredential))
      {
         return null;
      }
      return ((PasswordCredential) credential).getName();
	}

	/**
	 * Sets the login name.
	 */
	protected void setLogin(String login)
	{
      if (login == null)
      {
         throw new IllegalArgumentException("Null login");
      }

      if (!(credential instanceof PasswordCredential))
      {
         throw new IllegalArgumentException("Not a password credential");
      }

      // The credential is replaced, not mutated; the password comes from the current credential.
      credential = DataFactory.createPasswordCredential(login, getPassword());
	}

    /**
     * Returns the name of this {@link BackendSettings} if the underlying
     * Credential is a {@link PasswordCredential}; otherwise, returns null.
     * @return name if the underlying Credential is a PasswordCredential;
     *         null otherwise
     */
    public String getName()
    {
        return getLogin();
    }

	/**
	 * Returns the password.
     * @return password if the underlying Credential is a PasswordCredential;
     *         null otherwise
	 */
	public String getPassword()
	{
      if (!(credential instanceof PasswordCredential))
      {
         return null;
      }
      return ((PasswordCredential) credential).getPassword();
	}

	/**
	 * Sets the password of the backend.
	 */
	protected void setPassword(String password)
	{
      if (password == null)
      {
         throw new IllegalArgumentException("Null password");
      }

      if (!(credential instanceof PasswordCredential))
      {
         throw new IllegalArgumentException("Not a password credential");
      }

      credential = DataFactory.createPasswordCredential(getName(), password);
	}

    /**
     * Returns the {@link Credential}
     * @return a {@link Credential}
     */
    public Credential getCredential()
    {
        return credential;
    }

    /**
        * Sets the credential to the specified credential
        * @param credential the new credential
        */
    public void setCredential(Credential credential)
    {
        this.credential = credential;
    }

    @Override
    public boolean equals(Object o)
    {
       if (this == o)
       {
          return true;
       }
       if ((o == null) || (getClass() != o.getClass()))
       {
          return false;
       }

       BackendSettings that = (BackendSettings) o;

       // Equality and hash code depend only on the credential.
       if (credential != null ? !credential.equals(that.credential) : that.credential != null)
       {
          return false;
       }

       return true;
    }

    @Override
    public int hashCode()
    {
       return (credential != null ? credential.hashCode() : 0);
    }

	void writeSettings(ObjectOutputStream out)
		throws IOException
	{
		// Overload resolution picks the private ObjectOutputStream version, not the public
		// DataOutput one that throws.
		writeObject(out);
	}

	private void writeObject(ObjectOutputStream oos)
		throws IOException
	{
		// The marker lets readObject tell this layout from the older one, which started with the
		// login string. The version int is written but ignored on read.
		oos.writeUTF("#post5.3SP3#");
		//put a version number
		oos.writeInt(16);
      oos.writeObject(credential);
	}

	private void readObject(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		//without the marker the stream holds the login and password directly
		String s=ois.readUTF();
		if(!s.equals("#post5.3SP3#"))
		{
			//old format
			credential = DataFactory.createPasswordCredential(s, ois.readUTF());
		}
		else
		{
			// Version number read and discarded.
			ois.readInt();
			credential = (Credential) ois.readObject();
		}
	}
} // class BackendSettings
