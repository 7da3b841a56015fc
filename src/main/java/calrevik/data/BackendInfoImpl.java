package calrevik.data;

import java.awt.Point;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Describes one backend. Every String field is made non-null by each constructor except the copy
 * constructor, and customProps may be null. The object is written and read in the common data
 * format by writeFields and readFields.
 */
public class BackendInfoImpl implements BackendInfo, Serializable
{
	static final long serialVersionUID = 123l;
	private Point location;
	private boolean loginSupported;
	private int authenticationMode;

	private boolean duplicateSupported;
	private String duplicateKey;
	private int modificationKeyType;
	private String[] modificationKeyAttributeNames;

	private URL home;
	private String trustedList;
	private String translationLanguage;
	private String image;
	private Properties customProps;

	// Constructors

	public BackendInfoImpl()
	{
		URL home2display=null;
		try
		{
			// If this URL failed to parse, home2display would stay null and initialize would
			// substitute its default home page.
			home2display=new URL("http://noinitialized_for_srv_tests/");
		}
		catch(MalformedURLException e){}
		// Test defaults: login off, authentication mode 2, duplication allowed, and empty
		// duplicate and modification keys.
		initialize(false, 2, true,
					null, null, new Point(0, 0), home2display, "unitialized for server tests",
					null, null, null);
	}
    /**
     * Complete constructor; sets the authentication mode to 1
     * @param loginSupported Whether or not backend allows login
     * @param duplicateSupported Whether or not backend allows duplication of a user
     * @param duplicateKey Backend key attributes used for checking duplication of a user
     * @param modificationKey Backend key attributes used for checking modification of a user
     * @param location Backend Location
     * @param home Backend internet home page
     * @param trustedList Backend certificate
	 * @param image Image to display
	 * @param translationLanguage optional language where translations can be found
     */
    BackendInfoImpl(	boolean loginSupported, boolean duplicateSupported,
						String duplicateKey, String modificationKey,
						Point location, URL home, String trustedList,
						String image, String translationLanguage, Properties customProps)
	{
		initialize(loginSupported, 1, duplicateSupported,
					duplicateKey, modificationKey, location, home, trustedList, image, translationLanguage, customProps);
}

    /**
     * Constructor to handle selectable security modes
	 * @param loginSupported Whether or not backend allows login
     * @param duplicateSupported Whether or not backend allows duplication of a user
     * @param duplicateKey Backend key attributes used for checking duplication of a user
     * @param modificationKey Backend key attributes used for checking modification of a user
     * @param location Backend Location
     * @param home Backend internet home page
     * @param trustedList Backend certificate
	 * @param image Image to display
	 * @param translationLanguage optional language where translations can be found
     */
	BackendInfoImpl(boolean loginSupported,
					int secu, boolean duplicateSupported,
					String duplicateKey, String modificationKey,
					Point location, URL home, String trustedList,
					String image, String translationLanguage,
					Properties customProps)
	{
		initialize(	loginSupported, secu, duplicateSupported, duplicateKey,
					modificationKey, location, home, trustedList, image,
					translationLanguage, customProps);
	}

	private void initialize(	boolean loginSupported, int secu, boolean duplicateSupported,
							String duplicateKey, String modificationKey,
							Point location, URL home, String trustedList,
							String image, String translationLanguage, Properties customProps)
	{
		// writeFields reads location.x and location.y, so a null location becomes (0,0).
		if( location!=null )
			this.location = location;
		else
			this.location = new Point(0,0);
		this.loginSupported = loginSupported;
		authenticationMode=secu;
		this.duplicateSupported = duplicateSupported;
		// writeFields calls home.toString(), so a null home falls back to the fixed default page.
		if( home!=null )
			this.home = home;
		else
		{
			try
			{
				this.home = new URL("http://www.vendor.example");
			}
			catch(MalformedURLException e){}
		}
		// DataOutput.writeUTF throws on null, so null strings are stored as "" here and below.
		this.duplicateKey = (duplicateKey!=null?duplicateKey:"");
		// Sets both modificationKeyType and modificationKeyAttributeNames. The array is never null
		// afterwards, which writeFields relies on when it reads its length.
		parseModificationKey(modificationKey);
		this.trustedList = (trustedList!=null?trustedList:"");
		this.image = (image!=null?image:"");
		this.translationLanguage = (translationLanguage!=null?translationLanguage:"");
		// May stay null. writeFields then writes a count of 0, and readFields maps 0 back to null.
		this.customProps = customProps;
	}

    /**
     * Constructor by copy
     */
    public BackendInfoImpl(BackendInfo other)
    {
        // Values are taken as the getters return them. With another BackendInfoImpl as the source,
        // location, home and the attribute-name array are shared, not copied. Custom properties
        // arrive as a clone.
        location = other.getLocation();
		loginSupported = other.isLoginSupported();
        duplicateSupported = other.isDuplicateSupported();
		duplicateKey = other.getDuplicateKey();
		modificationKeyType = other.getModificationKeyType();
		modificationKeyAttributeNames = other.getModificationKeyAttributeNames();
		home = other.getHome();
		trustedList = other.getTrustedList();
		image = other.getImage();
		translationLanguage = other.getTranslationLanguage();
		customProps = other.getCustomProps();
		authenticationMode=other.getAuthenticationMode();
    }

    /**
     * Constructor used to initialize an object to its serialized state (external program)
     */
	public BackendInfoImpl(DataInput in, int version)
		throws DataException
	{
		try
		{
			// The version decides which optional blocks are present in the input; see readFields.
			readFields(in, version);
		}
		catch(IOException e)
		{
			throw new DataException("Impossible to reconstruct serialized BackendInfo. Caught"+e);
		}
	}

	// Accessors

    /**
     * Returns the location of the backend.
     */
	public Point getLocation()
	{
		return location;
    }

    /**
     * Returns <code>true</code> if the backend supports login.
     */
	public boolean isLoginSupported()
	{
		return loginSupported;
	}
    /**
     * Returns the authentication mode for this backend
     */
	public int getAuthenticationMode()
	{
		return authenticationMode;
	}

    /**
     * Returns <code>true</code> if the backend supports registration and
     * duplication of a user.
     */
	public boolean isDuplicateSupported()
	{
		return duplicateSupported;
	}

    /**
     * If registration is supported, returns backend key attributes used for
     *  duplication of user. Otherwise return an empty string.
     */
	public String getDuplicateKey()
	{
		return duplicateKey;
	}

    /**
     * If modification is supported, returns the type of attribute used to decide
	 * whether equivalent documents should be modified or archived
     */
	public int getModificationKeyType()
	{
		return modificationKeyType;
	}

    /**
     * If modification is supported, returns the backend key attributes which identify
	 * the document it is a modification of
     */
	public String[] getModificationKeyAttributeNames()
	{
		return modificationKeyAttributeNames;
	}

    /**
     * Returns an URL containing information about the backend.
     */
	public URL getHome()
	{
		return home;
    }

    /**
     * Returns trusted list
     */
	public String getTrustedList()
	{
		return trustedList;
	}

	/**
	 * Returns the language where translations can be found (or empty string if no translation should be performed)
	 */
	public String getTranslationLanguage()
	{
		return translationLanguage;
	}

    /**
     * Returns the name of the image file to display to represent the backend.
     * A zero-length string means that no image is available.
     */
	public String getImage()
	{
		return image;
    }

    /**
     * Returns the <code>String</code> value of a custom property correponding to
     * the specified key in this property list.
     * If the key is not found in this property list, the default property list,
     * and its defaults, recursively, are then checked.
     * The method returns <code>null</code> if the property is not found.
     * @param key the property key.
     */
	public String getCustomProperty(String key)
	{
		if(customProps==null) return null;
		return customProps.getProperty(key);
	}

	/**
	 * Similar to CustomProperty except that a copy of the full properties instance is returned
	 */
	public Properties getCustomProps()
	{
		if(customProps==null) return null;
		// Shallow copy, so callers cannot add or remove entries in this object's properties.
		return (Properties)customProps.clone();
	}

	// Serialization methods

	private void writeObject(ObjectOutputStream oos)
		throws IOException
	{
		writeFields(oos);
    }

	private void readObject(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		try
		{
			// writeFields always writes every field, including authentication mode, so Java
			// serialization reads it back as version 16.
			readFields(ois, 16);
		}
		catch(DataException e)
		{
			throw new IOException(e.toString());
		}
	}

	/**
     * Serializes the fields of this object using the common data format.
     */
	public void writeFields(DataOutput out) throws IOException
	{
		// The order must match readFields exactly. A new field needs a new version id and a
		// version guard in readFields.
		out.writeInt(location.x);
		out.writeInt(location.y);
		out.writeBoolean(loginSupported);
		out.writeBoolean(duplicateSupported);
		out.writeUTF(duplicateKey);
		out.writeUTF(home.toString());
		out.writeUTF(trustedList);
		out.writeUTF(image);
		out.writeInt(modificationKeyType);
		out.writeInt(modificationKeyAttributeNames.length);
		for(int i=0;i<modificationKeyAttributeNames.length;i++)
			out.writeUTF(modificationKeyAttributeNames[i]);
		out.writeUTF(translationLanguage);
		if(customProps==null)
			out.writeInt(0);
		else
		{
			// Every key and value must be a String. Keys are cast to String, and writeUTF rejects
			// a null value from getProperty.
			out.writeInt(customProps.size());
			Enumeration en=customProps.keys();
			while(en.hasMoreElements())
			{
				String k=(String)en.nextElement();
				out.writeUTF(k);
				out.writeUTF(customProps.getProperty(k));
			}
		}
		out.writeInt(authenticationMode);
	}

	/**
     * Initializes the fields of this object with the common data format
     * taking care of the difference of data format among different versions
     * @param versionId data format version
     */
	private void readFields(DataInput in, int versionId)
		throws IOException, DataException
	{
		// Version layout: below 6 the data end after image. Versions 6 to 15 add the modification
		// key, translation language and custom properties. Version 16 and later add the
		// authentication mode.
		int x = in.readInt();
		int y = in.readInt();
		location = new Point(x, y);
		loginSupported = in.readBoolean();
		duplicateSupported = in.readBoolean();
		duplicateKey = in.readUTF();
		String s = in.readUTF();
		try
		{
			home = new URL(s);
		}
		catch(MalformedURLException e)
		{
			throw new DataException("unable to generate URL from string format:"+s);
		}
		trustedList = in.readUTF();
		image = in.readUTF();
		// Pre-6 data carry no custom-property block, so customProps keeps its current value (null
		// on a new object).
		if(versionId<6)
		{ //old format, no modification key nor translation information
			modificationKeyType=CHANGE_MODIFICATION_KEY_TYPE;
			modificationKeyAttributeNames=new String[0];
			translationLanguage="";
		}
		else
		{ //we have a modification key and a translation language
			modificationKeyType=in.readInt();
			int size=in.readInt();
			modificationKeyAttributeNames=new String[size];
			for(int i=0;i<size;i++)
				modificationKeyAttributeNames[i]=in.readUTF();
			translationLanguage=in.readUTF();
			size=in.readInt();
			// An empty property set round-trips as null, the same as an absent one.
			if(size==0) customProps=null;
			else
			{
				customProps=new Properties();
				for(int i=0;i<size;i++)
					customProps.put(in.readUTF(),in.readUTF());
			}
		}
		//authentication mode present from version 16 on:
		if(versionId>=16)
			authenticationMode=in.readInt();
		else authenticationMode=USER_ACCOUNT_AUTH_MODE;
	}

	/**
	 * Analyse the modification key and set the appropriate fields
	 */
	private void parseModificationKey(String modificationKey)
	{
		// Examples: "(date) modified" gives DATE and ["modified"]. "(version)rev" gives VERSION
		// and ["rev"]. "a, b,,a" gives CHANGE and {"a","b"}. Null or "" gives CHANGE and an empty
		// array.
		String prefix=null;
		if(modificationKey==null||modificationKey.equals(""))
		{
			modificationKeyType=CHANGE_MODIFICATION_KEY_TYPE;
			modificationKeyAttributeNames=new String[0];
			return;
		}
		//determine key type: 1 date, 2 version, 0 attribute list
		if(modificationKey.startsWith("(date)"))
		{
			modificationKeyType=DATE_MODIFICATION_KEY_TYPE;
			prefix="(date)";
		}
		else if(modificationKey.startsWith("(version)"))
		{
			modificationKeyType=VERSION_MODIFICATION_KEY_TYPE;
			prefix="(version)";
		}
		else
		{
			modificationKeyType=CHANGE_MODIFICATION_KEY_TYPE;
			//in this case attribute names must be parsed
		}
		//parse attribute names
		switch(modificationKeyType)
		{
			case DATE_MODIFICATION_KEY_TYPE:
			case VERSION_MODIFICATION_KEY_TYPE:
				modificationKeyAttributeNames=new String[1];
				// prefix is set on both paths that reach here. Everything after it, trimmed,
				// becomes the single name, even if that text is empty or contains commas.
				modificationKeyAttributeNames[0]=modificationKey.substring(prefix.length(),modificationKey.length()).trim();
				break;
			default:
				parseAttributeNames(modificationKey);
				break;
		}
	}

	/**
	 * Splits a comma separated list into distinct, non-empty attribute names
	 */
	private void parseAttributeNames(String s)
	{
		// The Hashtable serves as a set to drop duplicate names; n is only a placeholder value.
		// The resulting order follows Hashtable enumeration, not input order.
		int pos1,pos2;
		pos1=-1;
		int len=s.length();
		Hashtable table=new Hashtable();
		Integer n=new Integer(0);
		int index=0;
		do
		{
			pos2=pos1;
			// Each pass takes one comma-separated piece. Once no comma remains, pos1 becomes len
			// and the loop ends. For example, "a,,b" yields "a", "", "b", and the empty piece is
			// dropped.
			pos1=s.indexOf(',',pos2+1);
			if(pos1==-1) pos1=len;
			String k=s.substring(pos2+1,pos1).trim();
			if(k.length()>0) table.put(k,n);
		}while(pos1!=len);
		modificationKeyAttributeNames=new String[table.size()];
		Enumeration en=table.keys();
		while(en.hasMoreElements())
		{
			modificationKeyAttributeNames[index]=(String)en.nextElement();
			index++;
		}
	}
} // class BackendInfoImpl
