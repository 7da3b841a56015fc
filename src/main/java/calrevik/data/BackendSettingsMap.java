/*
 * Keeps one BackendSettings per service key in a HashMap, where storing null removes the key. Java
 * serialization writes the entry count and then, for each entry, its key followed by that settings
 * object's own stream data. Reading consumes the same sequence in the same order, rebuilding each
 * value through the stream constructor of BackendSettings. The common data format paths throw
 * UnsupportedOperationException.
 */
package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents the personal identification settings on different backends for
 * a given user name.
 */
public class BackendSettingsMap implements Serializable
{
	private static final long serialVersionUID = 123l;

	private Map backendSettings;

	// Constructors
	public BackendSettingsMap()
	{
		backendSettings = new HashMap(15);
	}

	/**
	 * Serialization constructor; not supported
	 */
	public BackendSettingsMap(DataInput in, int version)
		throws DataException
	{
		throw new UnsupportedOperationException();
	}

	// Methods
	public void setBackendSettings(String serviceReg, BackendSettings settings)
	{
		// Passing null removes the entry, so the map never holds a null value and writeObject can
		// call writeSettings on every entry it finds.
		if(settings==null)
			backendSettings.remove(serviceReg);
		else
			backendSettings.put(serviceReg,settings);
	}

	public BackendSettings getBackendSettings(String serviceReg)
	{
		return (BackendSettings)backendSettings.get(serviceReg);
	}

	//Serialization

	public void writeObject(DataOutput out)
		throws IOException
	{
		throw new UnsupportedOperationException();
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

       BackendSettingsMap that = (BackendSettingsMap) o;

       // Map equality compares entries with BackendSettings.equals, which compares the
       // credentials.
       if (backendSettings != null ? !backendSettings.equals(that.backendSettings) : that.backendSettings != null)
       {
          return false;
       }

       return true;
    }

    @Override
    public int hashCode()
    {
       return (backendSettings != null ? backendSettings.hashCode() : 0);
    }

	private void writeObject(ObjectOutputStream oos)
		throws IOException
	{
		oos.writeInt(backendSettings.size());
		Iterator it=backendSettings.keySet().iterator();
		while(it.hasNext())
		{
			String key=(String)it.next();
			oos.writeUTF(key);
			// Each key is written right before its settings, and readObject depends on exactly
			// that interleaving.
			getBackendSettings(key).writeSettings(oos);
		}
	}

	private void readObject(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		int n=ois.readInt();
		// The capacity is padded above n so the default 0.75 load factor is not hit while
		// refilling; for n=10 the request is 13, which HashMap rounds up to 16 with room for 12
		// entries.
		backendSettings=new HashMap((int)(n*1.3f));
		for(int i=0;i<n;i++)
			setBackendSettings(ois.readUTF(), new BackendSettings(ois));
	}
}
