/*
 * Records one configured filter: its parameters, its name and the class that createFilter
 * instantiates, which loadClass must set first.
 */
package calrevik.adapter.loading.filter;

import java.util.HashMap;

import calrevik.adapter.filterapi.AdapterFilter;

/**
 * This class defines a filter.
 * 
 */
class FilterDefinition
{
  private HashMap params = new HashMap();

  private Class implClass = null;
  
  private String name = null;

  public FilterDefinition()
  {
  }
  
  public void putParam(String key, String value)
  {
    params.put(key,value);
  }
  
  public String getParam(String key)
  {
    if (key != null)
      return (String)params.get(key);
    return null;
  }
  
  public void loadClass(String className, ClassLoader loader)
      throws ClassNotFoundException
  {
    // Passing true runs the class's static initializers now, so their failures surface while the
    // configuration loads.
    implClass = Class.forName(className, true, loader);
  }

  public AdapterFilter createFilter()
      throws IllegalAccessException, InstantiationException
  {
    // Needs an accessible no-argument constructor; each call returns a new instance.
    return (AdapterFilter) implClass.newInstance();
  }

  public void setName(String name)
  {
    this.name = name;
  }
}
