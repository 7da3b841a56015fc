/*
 * Gives one filter a view of backend attribute settings while it initializes. Setters store the
 * filter's choices as comma-joined strings. Getters return the stored value, or the wrapped
 * backend's value while nothing was set. toBackendConfig then packages the stored values over that
 * backend, so the next filter or the caller sees the changes.
 */
package calrevik.adapter.loading.filter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import calrevik.adapter.definition.BackendConfig;
import calrevik.adapter.filterapi.FilterConfig;

/**
 * This class implements the {@link calrevik.adapter.filterapi.FilterConfig}
 * interface
 * <p>
 * Note: The original backend configuration should be passed as the default
 * 
 */
class FilterConfigImpl implements FilterConfig
{
  /**
   * Configuration produced by the previous filter, or the original backend for the first filter;
   * getters read from it while their own field is null.
   */
  private BackendConfig backend;

  /**
   * Null means the filter has not set this value. Setters go through joinSet, which stores an
   * empty string for a null set, so passing null clears the list instead of restoring the backend
   * default.
   */
  private String query;

  private String result;

  private String modificationKey;

  private String duplicateKey;

  private String trustedAttributes;

  private FilterDefinition definition;

  public FilterConfigImpl(BackendConfig backend, FilterDefinition definition)
  {
    this.backend = backend;
    this.definition = definition;
  }

  public void setQueryAttributes(Set attrList)
  {
    this.query = joinSet(attrList);
  }

  public void setResultAttributes(Set attrList)
  {
    this.result = joinSet(attrList);
  }

  public void setDuplicateKey(String key)
  {
    this.duplicateKey = key;
  }

  public void setModificationKeys(Set keyList)
  {
    this.modificationKey = joinSet(keyList);
  }

  public void setTrustedAttributes(Set attrList)
  {
    this.trustedAttributes = joinSet(attrList);
  }

  public Set getQueryAttributes()
  {
    if (this.query == null)
    {
      return splitToSet(backend.getProperty("query"));
    }
    else
    {
      return splitToSet(query);
    }
  }

  public Set getResultAttributes()
  {
    if (this.result == null)
    {
      return splitToSet(backend.getProperty("result"));
    }
    else
    {
      return splitToSet(result);
    }
  }

  /**
   * Unlike the list getters, this returns the raw string without splitting it, and
   * setDuplicateKey(null) brings back the backend's value.
   */
  public String getDuplicateKey()
  {
    if (this.duplicateKey == null)
    {
      return backend.getProperty("duplicateKey");
    }
    else
    {
      return duplicateKey;
    }
  }

  public Set getModificationKeys()
  {
    if (this.modificationKey == null)
    {
      return splitToSet(backend.getProperty("modificationKey"));
    }
    else
    {
      return splitToSet(modificationKey);
    }
  }

  public Set getTrustedAttributes()
  {
    if (this.trustedAttributes == null)
    {
      return splitToSet(backend.getProperty("trusted"));
    }
    else
    {
      return splitToSet(trustedAttributes);
    }
  }

  public String getParam(String name)
  {
    return definition.getParam(name);
  }

  public BackendConfig toBackendConfig()
  {
    // Unset fields are passed as null, which FilteredBackendConfig treats as a request to use the
    // wrapped configuration's value.
    return new FilteredBackendConfig(backend, query, result, duplicateKey,
        modificationKey,trustedAttributes);    
  }

  /**
   * Example: a set holding cn and mail yields "cn,mail" or "mail,cn", depending on the set's
   * iteration order; an empty set yields "".
   */
  private String joinSet(Set set)
  {
    if (set == null)
    {
      return "";
    }
    String temp = "";
    for (Iterator iter = set.iterator(); iter.hasNext();)
    {
      String elem = (String) iter.next();
      temp += elem;
      if (iter.hasNext())
      {
        temp += ",";
      }
    }
    return temp;
  }

  /**
   * Splits on commas and trims each token, so " cn , mail" gives {cn, mail}. Empty tokens are
   * skipped, and null gives an empty set.
   */
  private Set splitToSet(String joinedSet)
  {
    HashSet splitSet = new HashSet();
    if (joinedSet != null)
    {
      StringTokenizer st = new StringTokenizer(joinedSet, ",", false);
      while (st.hasMoreTokens())
      {
        splitSet.add(st.nextToken().trim());
      }
    }
    return splitSet;
  }
}
