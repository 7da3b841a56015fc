package calrevik.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An object of class <code>AccountSettings</code> hold the settings of
 * everything user-related in calreVik. Those settings include:
 * <p>
 * <ul>
 * <li>A (potentially empty) set of backend{@link AccountBackendSettings}:
 * these objects contain the login/password to use to authenticate the
 * user for a given repository,</li>
 * <li>A series of properties: each property has a name (<code>String</code>)
 * and a value: a <code>Serializable</code> object. Any class can access those
 * properties. The values are deserialized (from a <code>byte</code> array)
 * the first time they are read. After they've been read, the
 * objects are kept in memory till garbage-collection time.</li>
 * <li>An optional login name, that can be used to identify the user</li>
 * <li>An optional login password, that can be used to authenticate/identify
 * the user</li>
 * </ul>
 * <p>
 */
public class AccountSettings implements Serializable
{
	/**
	 * Serial UID
	 */
	static final long serialVersionUID = 123L;

	/**
	 * Pair of key+object map defining backend settings.
	 */
	private Map backends;

	/**
	 * Pair of key+object map defining backend settings.
	 * This map is NULL when state is set to {@link #CLEAN}.
	 * Otherwise, if the current state is set to
	 * {@link #MODIFIED}, it is a backup copy of the backends map which
	 * will come back to life if the settings are not saved.
	 */
	private Map backupBackends;

	/**
	 * Properties map: name/<code>Serializable</code> value of the map.
	 *
	 * A value read from persistent storage is deserialized only when the
	 * getProp method is being called for it for the first time.
	 */
	private Hashtable props = null;

	/**
	 * The login name, if needed.
	 */
	private String loginName = null;

	/**
	 * The login pwd, if needed.
	 */
	private String loginPassword = null;

	/**
	 * Login Display name
	 */
	private String userDisplayName;

	/**
	 * This settings object is in its base 'state':
	 * it has just been deserialized from persistent storage, and all
	 * backup objects are still null. Settings do not need to be saved.
	 */
	private static final int CLEAN = 1;

	/**
	 * This settings object has been modified, but the modifications
	 * have not been saved yet. The backup objects are non-null, so that
	 * the settings can be restored if the operating is canceled by the user.
	 */
	private static final int MODIFIED = 2;

	/**
	 * This settings object is currently being serialized:
	 * any attempt to modify some of its sensible content
	 * will lead to an exception, until the state is reset.
	 */
	private static final int SYNCHRONIZING = 3;

	/**
	 * Current state of this object.
	 */
	private int state;

	/**
	 * Name of '<code>boolean</code>' property managing the capability
	 * to save the password of the user:
	 * <code>System.getProperty("calrevik.user.allowPwdSaving")</code>.
	 * This system property can take any value defined by the
	 * {@link #isPwdSavingAllowed} method.
	 */
	public static final String ALLOW_PWD_SAVING = "calrevik.user.allowPwdSaving";

	/**
	 * Create an empty settings object.
	 */
	public AccountSettings()
	{
		// Starts empty and CLEAN, so nothing needs saving and there is no rollback backup yet.
		init();
	}

	/**
	 * Create an AccountSettings that will hold data retrieved
	 * from serialized data DataInput.
	 * <p>
	 *
	 * @exception DataException Serialization of the collection backend settings could not
	 * be reconstructed.
	 */
	public AccountSettings(DataInput in) throws DataException
	{
		// init must run before readObject: data older than version 7 carries no properties and
		// keeps the empty table created here.
		init();
		try
		{
			readObject(in);
		}
		catch(IOException e)
		{
			// The cause is passed on to the DataException so the stream failure stays visible.
			throw new DataException
			("Impossible to reconstruct serialized collection of backend"+
			" settings. Caught"+e,e);
		}
	}

	private void init()
	{
		backends = Collections.synchronizedMap(new HashMap(20));
		state = CLEAN;
		props = new Hashtable(5);
	}

	/**
	 * Publicly-accessible method to create new backend-specific login
	 * information or to modify an existing one.
	 *
	 * <p>
	 * A <code>DataException</code> is thrown if the setings collection
	 * is not in a modifiable state (for instance it is being
	 * serialized) or one of the parameters is <code>null</code>.
	 *
	 * <p>
	 *
	 * @param backendName Name of the backend to whom the login information applies.
	 * @param login User login for the specified backend.
	 * @param pwd Password to the account identified by the login.
	 *
	 * @return A new AccountBackendSettings object or modification
	 * of the existing object for the parent backend if such an object
	 * had already been created.
	 *
	 * @throws DataException Thrown if the settings object cannot currently be modified
	 * (see above for a detailed explanation) or the parameters
	 * (esp. the <code>pwd</code>) are <code>null</code>.
	 */
	public AccountBackendSettings createBackendSettings(String backendName,String login,String pwd) throws DataException
	{
		return createBackendSettings(backendName,login,pwd,false);
	}


	/**
	 *
	 * see {@link #createBackendSettings(String,String,String)}
	 * <p>
	 *
	 * @param backendName Name of the backend to whom the login information applies.
	 * @param login User login for the specified backend.
	 * @param pwd Password to the account identified by the login.
	 * @param isAccountLogin will be true if the user is trying to log in 
	 * 			with the application's default credentials else false.
	 * @return A new AccountBackendSettings object or modification
	 * of the existing object for the parent backend if such an object
	 * had already been created.
	 *
	 * @throws DataException Thrown if the settings object cannot currently be modified
	 * (see above for a detailed explanation) or the parameters
	 * (esp. the <code>pwd</code>) are <code>null</code>.
	 */
	public AccountBackendSettings createBackendSettings(String backendName, String login, String pwd, boolean isAccountLogin) throws DataException
	{
		// Call this before any change. The first change after a save snapshots the backends, so
		// rollback restores the saved state. It throws while the object is SYNCHRONIZING.
		checkModifiable();
		// Login and password are both required unless isAccountLogin is true, in which case either
		// may be null.
		if( (login != null && pwd != null) || isAccountLogin)
		{
			AccountBackendSettings newSettings =
			(AccountBackendSettings)backends.get(backendName);
			if( newSettings == null)
			{
				newSettings = new AccountBackendSettings
				(login,pwd,isAccountLogin,this);
				backends.put(backendName,newSettings);
			}
			else
			{
				// The entry is edited in place. The backup holds clones, so these edits do not
				// reach it.
				newSettings.setAccountLogin(isAccountLogin);
				newSettings.setLoginName(login);
				newSettings.setLoginPassword(pwd);
			}
			return newSettings;
		}
		else throw new DataException("Invalid parameters");
	}

	/**
	 * Returns the settings for the specified
	 * backend name, or <code>null</code> if no such
	 * setting is currently available.
	 */
	public AccountBackendSettings getBackendSettings(String backendName)
	{
		return (AccountBackendSettings)backends.get(backendName);
	}

	/**
	 * Removes the specified backend settings from the set.
	 * This call does nothing if the collection does not
	 * contain the specified backend settings to begin with.
	 */
	public void removeBackendSettings(String backendName) throws DataException
	{
		// Runs before the removal so the snapshot still contains the removed entry.
		checkModifiable();
		backends.remove(backendName);
	}

	/**
	 * Return the login name of this user (for any backend where Calrevik globally
	 * authenticates directly with a basic login-pwd).
	 *
	 * @return The globally provided login name, null if none is available.
	 */
	public String getLoginName()
	{
		return loginName;
	}

	/**
	 * Provides a new login name to submit when authenticating the user (for
	 * backends supporting basic login-pwd authentication).
	 *
	 * @param loginName The new login name to submit when authenticating the user.
	 */
	public void setLoginName( String loginName)
	{
		this.loginName = loginName;
	}

	/**
	 * Protected accessor to the password, to prevent any other package
	 * besides the datalayer from accessing it.
	 */
	protected String getLoginPassword()
	{
		// When saving is not allowed, the stored password is withheld from callers but stays in
		// the field.
		if (!isPwdSavingAllowed())
		{
			return "";
		}
		return loginPassword;
	}

	/**
	 * Protected accessor to the password, to prevent any other package
	 * besides the datalayer from modifying it.
	 */
	protected void setLoginPassword( String password)
	{
		this.loginPassword = password;
	}

	/**
	 * Store a property in the settigngs object.
	 *
	 * @param propName Name of the property. The name must uniquely identify
	 * the property at the time the object is read from persistent store.
	 * @param obj Property object.
	 */
	public void setProp( String propName, Serializable obj) throws DataException
	{
		props.put( propName, obj);
		flagAsModified();
	}

	/**
	 * Retrieve a propert from the settings object. If the object is not
	 * already loaded in memory, it is deserialized from the initial
	 * byte array read off persistent store.
	 *
	 * @param propName Name of the property.
	 *
	 * @return Object matching the specified name or <code>null</code> if
	 * none exist.
	 *
	 * @exception IOException Unable to deserialize the requested property.
	 */
	public Serializable getProp( String propName) throws IOException
	{
		Object obj = props.get( propName);

		if( obj == null)
		{
			return null;
		}
		// A byte[] value is taken as serialized data still as read from storage. This holds for
		// any byte[], including one stored through setProp.
		if( obj instanceof byte[])
		{
			// Serialized properties.
			ByteArrayInputStream bais =
			new ByteArrayInputStream( (byte[])obj);
			ObjectInputStream ois = new ObjectInputStream(bais);
			try
			{
				obj = ois.readObject();
			}
			catch(Exception e)
			{
				// The entry stays as bytes, so a later call tries to deserialize it again.
				throw new IOException(e.toString());
			}
			// Switch reference in Hashtable. Next time the getProperty
			// is called, the retrieved object will immediately be returned.
			props.put( propName, obj);
		}
		return( (Serializable)obj);
	}

	/**
	 * Returns true if this AccountSettings object has been modified
	 * since that last time it was saved to the database.
	 * <p>
	 *
	 * @return true If the object has been modified since that last save
	 * operation, false otherwise.
	 */
	public boolean needsSaving()
	{
		// MODIFIED and SYNCHRONIZING both count as unsaved.
		if( getState() == CLEAN)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * This method must be called to make sure that a modifying operation
	 * will succeed: it throws a DataException if the settings object cannot
	 * be modified.
	 *
	 * @throws DataException Thrown if this object is currently in a state that
	 * prevents any modification to it.
	 */
	public void flagAsModified() throws DataException
	{
		checkModifiable();
	}

	/**
	 * See <code>Object#equals</code>
	 */
	public boolean equals( Object obj)
	{
		if( ! (obj instanceof AccountSettings) )
		{
			return false;
		}
		else if( this == obj)
		{
			return true;
		}
		else
		{
			AccountSettings other = (AccountSettings)obj;

			// State, backup and display name take no part in equality.
			if( !mapsEqual( backends, other.backends) )
			{
				return false;
			}
			else if( ! propsEqual( this, other) )
			{
				return false;
			}

			if( getLoginName() == null)
			{
				if( other.getLoginName() != null)
				{
					return false;
				}
			}
			else if( !getLoginName().equals(other.getLoginName()) )
			{
				return false;
			}

			if( getLoginPassword() == null)
			{
				if( other.getLoginPassword() != null)
				{
					return false;
				}
			}
			else if( !getLoginPassword().equals(other.getLoginPassword()) )
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * See <code>Object#toString</code>
	 */
	public final String toString()
	{
		StringBuffer buff = new StringBuffer(200);

		buff.append("Backend settings:");
		// Only values already deserialized are printed; toString never deserializes anything.
		Iterator it = backends.values().iterator();
		while( it.hasNext() )
		{
			AccountBackendSettings backend = (AccountBackendSettings)it.next();
			buff.append("[");
			buff.append(backend.toString());
			buff.append("] ");
		}

		buff.append("Account properties:");
		Enumeration keys = props.keys();
		while( keys.hasMoreElements() )
		{
			String propName = (String)keys.nextElement();
			Object propValue = props.get(propName);

			buff.append("[propName:"+propName+" propValue:");
			if( propValue instanceof byte[] )
			{
				buff.append("<still serialized>");
			}
			else if( propValue != null)
			{
				buff.append(propValue.toString());
			}
			else
			{
				buff.append("null");
			}
			buff.append("] ");
		}

		return buff.toString();
	}

	protected void checkModifiable() throws DataException
	{
		// Allowed moves are CLEAN to MODIFIED (taking a snapshot) and MODIFIED to MODIFIED;
		// SYNCHRONIZING refuses. Only savingSuccess or rollback leave SYNCHRONIZING.
		switch( getState() )
		{
		case CLEAN:
			// The snapshot is taken only on this move, so the backup reflects the last saved
			// state, not later edits.
			snapshotBackends();
			setState(MODIFIED);
			return;

		case MODIFIED:
			return;

		default:
			throw new DataException("Impossible to currently modify settings"+
			" since they're being synchronized with the server-side");
		}
	}

	/**
	 * Method that must be called when the settings object
	 * has been successfully saved: the rollback operation cannot occur
	 * anymore.
	 * <p>
	 */
	public void savingSuccess()
	{
		// This drops the backup, so rollback does nothing after this call.
		setState(CLEAN);
	}

	/**
	 * Restore the initial state of the object, discarding the
	 * modifications made since the last save.
	 * <p>
	 */
	public void rollback()
	{
		if( !needsSaving() )
		{
			return;
		}
		// The live map is emptied before the swap, so anyone still holding it or its iterator sees
		// no entries. The restored map is the Hashtable built by snapshotBackends.
		backends.clear();
		backends = backupBackends;
		setState(CLEAN);
	}

	/**
	 * Validates the configuration of this object against the domain names
	 * stored in <code>DomainConfig</code>: if some user settings contain
	 * a domain name no listed there, those user values will be deleted.
	 * Changes to the backend settings are not committed to the database
	 * by this call.
	 *
	 * @return true if some login settings have been changed/deleted, false
	 * otherwise.
	 */
	public boolean validateAgainstDomains()
	{
		boolean modified = false;
		Set domainNames = backends.keySet();
		// The keys are copied first so entries can be removed while iterating without a
		// ConcurrentModificationException.
		Iterator it = (Iterator) new ArrayList(domainNames).iterator();
		while( it.hasNext() )
		{
			String domainName = (String)it.next();
			// Removal bypasses checkModifiable: state and rollback backup are left unchanged.
			if( DomainConfig.getConfig(0L).
			getDomain(domainName) == null)
			{
				// Domain does not 'officially' exist: remove this
				// entry from backend account settings.
				backends.remove(domainName);
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Returns <code>true</code> if saving the password
	 * is allowed by the application owner.
	 * <p>
	 * The <code>calrevik.user.allowPwdSaving</code> system
	 * property can take the following values:
	 * <code>true</code>, <code>on</code>, <code>yes</code>,
	 * <code>ok</code>, or <code>agree</code> (values are not case-sensitive).
	 * By default (i.e. is the property is not defined),
	 * this method returns <code>true</code>.
	 * <p>
	 */
	public boolean isPwdSavingAllowed()
	{
		// True values, case-insensitive:
		String TRUE_VALUES[] = {"true","on","yes","ok","agree"};

		// Defaults to "Yes", so an undefined property allows saving. Surrounding blanks in the
		// value are ignored.
		String pwdSaving = System.getProperty(ALLOW_PWD_SAVING,"Yes").trim();
		if (pwdSaving == null)
		{
			return false;
		}
		for (int i = 0; i < TRUE_VALUES.length; i++)
		{
			if (pwdSaving.equalsIgnoreCase(TRUE_VALUES[i]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * This method writes an AccountSettings to
	 * persistent storage. Since the properties of the settings
	 * are deserialized only when they are first used, already
	 * serialized values are written back as they are.
	 * <p>
	 */
	public void writeObject(DataOutput out) throws IOException
	{
		// The marker -1234 followed by the version lets readObject tell this layout from
		// headerless data, which it reads as version 3.
		out.writeInt(-1234);
		int version = 16;
		out.writeInt(version);
		// Backends are written before the state moves to SYNCHRONIZING; properties and names
		// after.
		writeBackends(out,backends);

		/*
		 * Put this AccountSettings object in SYNCHRONIZING state:
		 * modifications are refused until the state is reset.
		 */
		if( getState() == MODIFIED)
		{
			// A CLEAN object stays CLEAN. A MODIFIED one refuses changes until savingSuccess or
			// rollback is called.
			setState(SYNCHRONIZING);
		}

		writeProps(props,out);

		// Write login name and display name if present
		String loginName = getLoginName();
		// This layout stores no password. Each optional string is a presence flag followed by the
		// UTF text, matching the version 14 branch of readObject.
		out.writeBoolean(loginName != null);
		if(loginName != null)
		{
			out.writeUTF(loginName);
		}

		String displayName = getUserDisplayName();
		out.writeBoolean(displayName != null);
		if(displayName != null)
		{
			out.writeUTF(displayName);
		}
	}

	public void readObject( DataInput in) throws IOException, DataException
	{
		// The first int is either the header marker or, in headerless data, the backend count.
		int nbOfBackends = in.readInt();
		int version = 3;
		if(nbOfBackends == -1234)
		{
			// Header signature followed by the version and the number of
			// backends. Data without this header starts directly with
			// the number of backends.
			version = in.readInt();
			nbOfBackends = in.readInt();
		}
		// The marker is itself negative, so it must be consumed before this check.
		if( nbOfBackends < 0)
		{
			throw new DataException("Impossible to restore AccountSettings"+
			" object: negative nb of backends");
		}
		// The synchronized map from init is replaced by a plain Hashtable.
		backends = new Hashtable(nbOfBackends+5);
		readBackendsSettings(nbOfBackends,backends,in,version);

		if( version >= 7)
		{
			// Read properties if backend is version 7 (or higher).
			props = readProps(in);
		}

		// Versions 11 to 13 nest a login flag and a password flag under an outer flag.
		if (version >= 11 && version < 14)
		{
			boolean hasLoginName = in.readBoolean();
			if (hasLoginName)
			{
				boolean hasLogin = in.readBoolean();
				if( hasLogin )
				{
					setLoginName(in.readUTF());
				}
				boolean hasPwd = in.readBoolean();
				if( hasPwd)
				{
					setLoginPassword(in.readUTF());
				}
			}
		}
		if(version >= 14)
		{
			boolean hasLoginName = in.readBoolean();
			if( hasLoginName )
			{
				setLoginName(in.readUTF());
			}
			boolean hasDisplayName = in.readBoolean();
			if( hasDisplayName )
			{
				setUserDisplayName(in.readUTF());
			}
		}
	}

	/**
	 * Copy the current backend settings into the backup
	 * backend settings map, so that they can be rolled back.
	 * <p>
	 */
	private void snapshotBackends()
	{
		// Each entry is cloned so that in-place edits to live settings leave the backup intact.
		Hashtable backupMap = new Hashtable(backends.size()+5);
		Iterator it = backends.keySet().iterator();
		while( it.hasNext() )
		{
			String backendName = (String)it.next();
			AccountBackendSettings settings = getBackendSettings(backendName);
			if( settings != null)
			{
				backupMap.put(backendName,settings.clone());
			}
		}
		backupBackends = backupMap;
	}

	/**
	 * Get the current state of this AccountSettings.
	 * <p>
	 */
	protected int getState()
	{
		return state;
	}

	/**
	 * Set the current state of this AccountSettings.
	 * The function will kill the backup copies of all the relevant
	 * objects if the new state is set to {@link #CLEAN}.
	 * <p>
	 */
	protected void setState(int newState)
	{
		state = newState;
		// The backup is released only on the move to CLEAN.
		if( state == CLEAN && backupBackends != null)
		{
			backupBackends = null;    // Kill reference... will be collected.
		}
	}

	/**
	 * Compare 2 maps and return true if they are equal.
	 * <b>The values stored in the maps must be comparable.</b>
	 * <p>
	 */
	private static boolean mapsEqual(Map map1, Map map2)
	{
		if( map1.size() != map2.size() )
		{
			return false;
		}
		else
		{
			Iterator it = map1.keySet().iterator();
			while( it.hasNext() )
			{
				Object key = it.next();
				// A missing key in map2 means unequal. map1 values must be non-null.
				if( map2.get(key) == null)
				{
					return false;
				}
				else if( ! map1.get(key).equals(map2.get(key)) )
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Compare the 'other properties' of 2 AccountSettings objects.
	 * and return true if they are equal. Caution must be taken:
	 * some of the Serializable values in the map might still be
	 * serialized as byte[], some of them might have been deserialized,
	 * some of them might have been mixed-up.
	 * <p>
	 */
	private boolean propsEqual
	( AccountSettings settings1, AccountSettings settings2)
	{
		Hashtable map1 = settings1.props;
		Hashtable map2 = settings2.props;

		if( map1 == map2)
		{
			return true;
		}
		else if( map1.size() != map2.size() )
		{
			return false;
		}
		else
		{
			Enumeration keys = map1.keys();
			while( keys.hasMoreElements() )
			{
				String key = (String)keys.nextElement();
				if( map2.get(key) == null)
				{
					return false;
				}
				else
				{
					// A raw byte[] on either side never equals the object it encodes, and two byte
					// arrays compare by identity. So both values are deserialized through getProp,
					// which also caches them. A value that fails to deserialize counts as null, so
					// two failures compare equal.
					if( ! map1.get(key).equals(map2.get(key)) )
					{
						// Check if hashtable entries are different because
						// entries are actually byte arrays that are not deserialized
						// yet. In order to be sure, deserialize those entries in
						// their respective hashtable (in case they are used again later on)
						// and then compare both objects.
						Serializable obj1 = null;
						Serializable obj2 = null;
						try
						{
							obj1 = settings1.getProp(key);
						}
						catch( IOException exc)
						{}
						try
						{
							obj2 = settings2.getProp(key);
						}
						catch( IOException exc)
						{}
						if( obj1 == null || obj2 == null)
						{
							// one of them is null:
							// not equal if they are not both null
							if( obj1 != null || obj2 != null)
							{
								return false;
							}
						}
						else
						{
							// both valued objects are available:
							if( ! obj1.equals(obj2) )
							{
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Write an AccountSettings to an ObjectOutputStream.
	 * <p>
	 */
	private void writeObject( ObjectOutputStream out) throws IOException
	{
		// Java serialization reuses the DataOutput layout above.
		writeObject( (DataOutput) out);
	}

	/**
	 * Read an AccountSettings from an ObjectInputStream.
	 * <p>
	 */
	private void readObject( ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// A Serializable class skips its own constructor and field initializers on
		// deserialization, so init must run here.
		init();
		try
		{
			readObject( (DataInput) in);
		}
		catch( DataException e)
		{
			throw new IOException(e.toString());
		}
	}

	private static void writeProps( Hashtable props, DataOutput out) throws IOException
	{
		Enumeration keys = props.keys();
		// The count comes first, and readProps reads exactly that many entries.
		out.writeInt(props.size());
		while( keys.hasMoreElements() )
		{
			// Task 1. write the property name.
			String propName = (String)keys.nextElement();
			out.writeUTF(propName);

			// Task 2. write the serialized version of the property value
			Object obj = props.get(propName);
			byte[] serializedObj = null;
			if( obj instanceof byte[])
			{
				// Property value is still the bytes array read from
				// persistent storage: it has not been accessed since,
				// so the stored bytes can be written back as they are.
				serializedObj = (byte[])obj;
			}
			else
			{
				// Will have to serialize object to get hold of its
				// corresponding bytes.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				try
				{
					oos.writeObject(obj);
					oos.flush();
				}
				catch(Exception e)
				{
					throw new IOException(e.toString());
				}
				serializedObj = baos.toByteArray();
			}
			// Each value is written as a length followed by that many bytes; readProps reads it
			// back the same way.
			out.writeInt(serializedObj.length);
			out.write(serializedObj);
		}
	}

	private static Hashtable readProps( DataInput in) throws IOException
	{
		int size = in.readInt();
		Hashtable props = new Hashtable(size+1);

		for( int i = 0; i < size; i++)
		{
			String propName = in.readUTF();
			int byteArraySize = in.readInt();
			byte[] bytes = new byte[byteArraySize];
			in.readFully(bytes);

			// Put the byte array that will be deserialized the first time
			// the AccountSettings.getProp( String) method is called for the
			// property.
			props.put(propName,bytes);
		}
		return props;
	}


	/**
	 * Get the displayable name (from the visiting card)
	 *
	 * @return The user display name
	 */
	public String getUserDisplayName()
	{
		return userDisplayName;
	}

	/**
	 * Set the displayable name (from the visiting card)
	 * @param name The user display name
	 */
	public void setUserDisplayName(String name)
	{
		userDisplayName = name;
	}

	/**
	 * Get an iterator of domain names with backend settings.
	 * @return an iterator
	 */
	public Iterator getBackendSettingsNames()
	{
		return backends.keySet().iterator();
	}


	/**
	 * Clone this AccountSettings object.
	 */
	public AccountSettings copy()
	{
		AccountSettings clone = new AccountSettings();
		clone.loginName = this.loginName;
		clone.loginPassword = this.loginPassword;
		// A copy starts CLEAN with no backup, even if this object has unsaved changes.
		clone.state = CLEAN;
		clone.userDisplayName = this.userDisplayName;

		clone.backends = new HashMap(this.backends.size());
		Iterator it = getBackendSettingsNames();
		while(it.hasNext())
		{
			String domain = (String)it.next();
			AccountBackendSettings source = (AccountBackendSettings)
			this.backends.get(domain);
			// Backend settings are rebuilt with the copy as their parent, not shared.
			AccountBackendSettings cloneAccBSettings =
			new AccountBackendSettings
			(source.getBackendLoginName(),
			source.getBackendLoginPassword(),
			source.isAccountLogin(),
			clone);
			clone.backends.put(domain,cloneAccBSettings);
		}

		clone.props = new Hashtable(this.props.size());
		Set keys = this.props.keySet();
		it = keys.iterator();
		while(it.hasNext())
		{
			String key = (String)it.next();
			Object value = this.props.get(key);
			// Property values, including raw byte arrays, are shared by reference with this
			// object.
			clone.props.put(key,value);
		}
		return clone;
	}

	/**
	 * Utility method to serialize backend settings.
	 * <p>
	 *
	 * @param out Target destination where to write the collection of
	 * backend settings.
	 * @param backends Collection of backend settings to write to the
	 * 'out' data stream.
	 *
	 * @exception IOException The serialization failed at some point.
	 */
	private void writeBackends( DataOutput out, Map backends) throws IOException
	{
		out.writeInt(backends.size());
		Set keys = backends.keySet();
		Iterator it = keys.iterator();
		while( it.hasNext() )
		{
			String key = (String)it.next();
			out.writeUTF(key);
			AccountBackendSettings backend = (AccountBackendSettings)backends.get(key);
			// Each backend writes itself after its key; readBackendsSettings reads them back with
			// the stream version.
			backend.writeObject(out);
		}
	}

	/**
	 * Utility method to deserialize backend settings.
	 * <p>
	 *
	 * @param nbOfPersistedBackends Number of backend settings records to be
	 * read from the input stream.
	 * @param backends Collection that the deserialized <code>AccountBackendSettings</code>
	 * should be added to.
	 * @param in Input stream to the serialized data representing the
	 * collection of backend settings.
	 *
	 * @exception IOException The de-serialization failed at some point.
	 * @exception DataException The de-serialization failed at some point.
	 */
	public void readBackendsSettings
	(int nbOfPersistedBackends,
	Map backends,
	DataInput in,
	int version)
	throws IOException, DataException
	{
		for(int i = 0; i < nbOfPersistedBackends; i++)
		{
			String key = in.readUTF();
			AccountBackendSettings settings =
			new AccountBackendSettings(in,version,this);
			backends.put(key,settings);
		}
	}
}
