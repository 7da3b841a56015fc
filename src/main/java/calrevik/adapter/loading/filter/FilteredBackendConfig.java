/*
 * Layers up to five attribute settings written by a filter over another backend configuration.
 * getBackendProperty answers query, result, duplicateKey, modificationKey and trusted from its own
 * fields when they are non-null, and otherwise asks the delegate. The remaining methods either
 * forward to the delegate or consult getBackendProperty first. The delegate may itself be a
 * FilteredBackendConfig, so a lookup walks back through the filters to the original backend.
 */
package calrevik.adapter.loading.filter;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import calrevik.adapter.definition.AdapterBundleConfig;
import calrevik.adapter.definition.AdapterConfigException;
import calrevik.adapter.definition.BackendConfig;

/**
 * This is a <code>BackendConfig</code> that has had its properties modified
 * by a {@link calrevik.adapter.filterapi.AdapterFilter}
 * 
 */
class FilteredBackendConfig implements BackendConfig
{
  /**
   * Never replaced after construction; the fields below are null when the filter left that setting
   * alone.
   */
  private BackendConfig delegate;
  private String query;
  private String result;
  private String duplicateKey;
  private String modificationKey;
  private String trustedAttributes;

  public FilteredBackendConfig(BackendConfig delegate, String query,
      String result, String dupKey, String modKey, String trustedAttr)
  {
    this.delegate = delegate;
    this.query = query;
    this.result = result;
    this.trustedAttributes = trustedAttr;
    this.duplicateKey = dupKey;
    this.modificationKey = modKey;
  }

  public File getBackendFile()
  {
    return delegate.getBackendFile();
  }

  public boolean isExplicitBackend()
  {
    return delegate.isExplicitBackend();
  }

  public AdapterBundleConfig getBundle()
  {
    return delegate.getBundle();
  }

  public String getBackendProperty(String propName)
  {
    if ("query".equals(propName))
    {
      if (query != null)
      {
        return query;
      }
    }
    else if ("result".equals(propName))
    {
      if (result != null)
      {
        return result;
      }
    }
    else if ("duplicateKey".equals(propName))
    {
      if (duplicateKey != null)
      {
        return duplicateKey;
      }
    }
    else if ("modificationKey".equals(propName))
    {
      if (modificationKey != null)
      {
        return modificationKey;
      }
    }
    else if ("trusted".equals(propName))
    {
      if (trustedAttributes != null)
      {
        return trustedAttributes;
      }
    }
    // Reached for any other name and for a null override, so an empty string set by a filter still
    // wins over the delegate's value.
    return delegate.getBackendProperty(propName);
  }

  public String getBackendName()
  {
    return delegate.getBackendName();
  }

  public String getName()
  {
    return delegate.getName();
  }

  public InputStream getData(String resName) throws AdapterConfigException
  {
    return delegate.getData(resName);
  }

  public String getProperty(String propName)
  {
    // Overrides come first; only when the override chain yields null does this fall back to the
    // delegate's own getProperty lookup.
    String prop = getBackendProperty(propName);
    if (prop == null)
    {
      return delegate.getProperty(propName);
    }
    return prop;
  }

  public String getProperty(String propName, String displayName)
  {
    String prop = getBackendProperty(propName);
    if (prop == null)
    {
      return delegate.getProperty(propName,displayName);
    }
    return prop;
  }

  public String getLocalizedProperty(String resb, String propName)
  {
    return delegate.getLocalizedProperty(resb, propName);
  }

  public Properties getProperties()
  {
    // Values are written into the object the delegate returns. Each key is written only when its
    // value is non-null, because Properties, as a Hashtable, rejects null values.
    Properties props = delegate.getProperties();
    if (getProperty("query") != null)
    {
      props.put("query",getProperty("query"));
    }
    if (getProperty("result") != null)
    {
      props.put("result",getProperty("result"));
    }
    if (getProperty("duplicateKey") != null)
    {
      props.put("duplicateKey",getProperty("duplicateKey"));
    }
    if (getProperty("modificationKey") != null)
    {
      props.put("modificationKey",getProperty("modificationKey"));
    }
    if (getProperty("trusted") != null)
    {
      props.put("trusted",getProperty("trusted"));
    }
    return props;
  }
}
