package calrevik.adapter.filterapi;

import java.util.Set;

/**
 * The backend configuration as a filter sees and changes it, with the parameters of the filter.
 */
public interface FilterConfig
{
  public void setQueryAttributes(Set attrList);

  public void setResultAttributes(Set attrList);

  public void setDuplicateKey(String key);

  public void setModificationKeys(Set keyList);

  public void setTrustedAttributes(Set attrList);

  public Set getQueryAttributes();

  public Set getResultAttributes();

  public String getDuplicateKey();

  public Set getModificationKeys();

  public Set getTrustedAttributes();

  /** returns the value of a parameter of the filter definition. */
  public String getParam(String name);
}
