package calrevik.adapter.loading.filter;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

import calrevik.adapter.definition.AdapterConfigException;
import calrevik.adapter.definition.BackendConfig;
import calrevik.adapter.serverapi.WDKException;
import calrevik.util.DOMManager;

/**
 * This class holds the filter definitions, maps them to backends and builds
 * the filter pipelines for each backend.
 */
public class FilterRepository
{
  /**
   * Single shared instance, created lazily on first request.
   */
  private static FilterRepository instance = null;

  private List filters;

  private HashMap pipelines;

  private FilterRepository()
  {
  }

  /**
   * Obtains the singleton instance of this class
   * 
   * @return The single instance
   */
  public static FilterRepository getFilterRepository()
  {
    if (instance == null)
    {
      instance = new FilterRepository();
    }

    return instance;
  }

  /**
   * Loads the filter definitions and filter chains from the given source.
   * 
   * @param filterSource The reader supplying the filters definition; if null,
   *          no filters are configured.
   * @param loader A class loader to use when acquiring classes for filters.
   * @throws WDKException Thrown if a syntax error is encountered or a class
   *           cannot be found  
   */
  public synchronized void initialize(Reader filterSource, ClassLoader loader)
      throws WDKException
  {
    // Every call discards all earlier mappings and cached pipelines, even when filterSource is
    // null.
    this.filters = new ArrayList();
    this.pipelines = new HashMap();

    // Leaves empty, non-null collections, so backends get empty pipelines rather than null.
    if (filterSource == null) return;

    DOMManager manager = new DOMManager();

    try
    {
      String applyTo, filterName, paramName, paramVal;
      FilterDefinition definition;

      manager.loadXML(filterSource);
      HashMap definitions = new HashMap();

      NodeList nodeList = manager.getNodeList("//filters/filter");
      for (int i = 0; i < nodeList.getLength(); i++)
      {
        Node element = nodeList.item(i);
        definition = new FilterDefinition();
        
        filterName = readRequiredText(manager, element, "filter-name", "filter");
        definition.setName(filterName.trim());

        String filterClass = readRequiredText(manager, element, "class-name", "filter");
        // Classes are loaded eagerly, so one missing class aborts the whole load with a
        // WDKException.
        definition.loadClass(filterClass.trim(), loader);

        NodeList params = DOMManager.getNodeList(element, "param");
        for (int j = 0; j < params.getLength(); j++)
        {
          Node param = params.item(j);
          paramName = readRequiredText(manager, param, "name", "param");
          paramVal = readRequiredText(manager, param, "value", "param");
          // Parameter names and values are stored untrimmed, and a repeated name keeps the last
          // value.
          definition.putParam(paramName, paramVal);
        }

        // Definitions are keyed by trimmed name, so a later filter with the same name replaces the
        // earlier one.
        definitions.put(filterName.trim(), definition);
      }

      nodeList = manager.getNodeList("//filters/filter-chain");
      for (int i = 0; i < nodeList.getLength(); i++)
      {
        Node filter = nodeList.item(i);
        applyTo = readRequiredText(manager, filter, "apply-to", "filter-chain");
        filterName = readRequiredText(manager, filter, "filter", "filter-chain");
        // Chains may only name filters from this source. All definitions are read before any
        // chain, so their order in the file does not matter.
        definition = (FilterDefinition) definitions.get(filterName.trim());
        if (definition == null)
        {
          throw new WDKException("Unknown filter: " + filterName);
        }

        // apply-to holds comma-separated regexes, each trimmed. A comma inside a regex would split
        // it into two patterns.
        StringTokenizer tok = new StringTokenizer(applyTo, ",", false);

        FilterMapping map;
        while (tok.hasMoreTokens())
        {
          String matchParam = tok.nextToken().trim();
          try
          {
            map = new FilterMapping(this, matchParam);
          }
          catch (PatternSyntaxException e)
          {
            WDKException newEx = new WDKException("Unable to parse "
                + "apply-to, catched:" + e.getMessage(), null);
            newEx.initCause(e);
            throw newEx;
          }
          // FilterMapping compares by pattern text, so repeated patterns share one mapping and
          // collect their definitions in file order.
          int defMatch = filters.indexOf(map);
          if (defMatch >= 0)   
          {
            // found identical mapping, adding definition to existing one
            map = (FilterMapping) filters.get(defMatch);
          }
          else  // mapping not found, adding to filter list
          {
            filters.add(map);
          }
          map.addDefinition(definition);
        }
      }
    }
    catch (IOException e)
    {
      WDKException newEx = new WDKException("Unable to load filters "
          + "definition, catched:" + e.getMessage(), null);
      newEx.initCause(e);
      throw newEx;
    }
    catch (SAXException e)
    {
      WDKException newEx = new WDKException("XML syntax error in filters "
          + "definition, catched:" + e.getMessage(), null);
      newEx.initCause(e);
      throw newEx;
    }
    catch (ParserConfigurationException e)
    {
      WDKException newEx = new WDKException("Unable to load filters "
          + "definition, catched:" + e.getMessage(), null);
      newEx.initCause(e);
      throw newEx;
    }
    catch (TransformerException e)
    {
      WDKException newEx = new WDKException("Incorrect filters definition "
          + "format, catched:" + e.getMessage(), null);
      newEx.initCause(e);
      throw newEx;
    }
    catch (ClassNotFoundException e) 
    {
      WDKException newEx = new WDKException("Could not find a AdapterFilter "
          + "class, catched:" + e.getMessage(), null);
      newEx.initCause(e);
      throw newEx;
    }
  }

  /**
   * This method returns and valid, configured 
   * {@link calrevik.adapter.loading.filter.FilterChain} for a given backend.
   * 
   * @param backend The backend to get the filters for 
   * @return The chain (or null if none are configured)
   * @throws AdapterConfigException A filter has been configured improperly for
   * the given backend 
   */
  public synchronized FilterChain getFilterInstance(String backend)
      throws AdapterConfigException
  {
    // The pipeline is null only before initialize; an empty one means no filter matches this
    // backend.
    FilterPipeline pipe = getPipeline(backend);
    if (pipe == null || pipe.isEmpty())
    {
      return null;
    }
    return pipe.createChain();
  }

  /**
   * This method returns and valid, configured backend configuration that 
   * conforms to the passed in backend configuration
   * 
   * @param config The backend to get the configuration for
   * @return The configuration 
   * @throws AdapterConfigException A filter has been configured improperly for
   * the given backend 
   */
  public synchronized BackendConfig getFilteredConfig(BackendConfig config)
  throws AdapterConfigException
{
  // Returns null only before initialize; with no matching filters the config comes back unchanged.
  // This call also binds the pipeline, so later getFilterInstance calls build chains from this
  // config.
  FilterPipeline pipe = getPipeline(config.getBackendName());
  if (pipe == null)
  {
    return null;
  }
  return pipe.applyConfig(config);
}

  /**
   * Currently does nothing.
   */
  public synchronized void cleanUp()
  {
  }

  private String readRequiredText(DOMManager man, Node parent,
      String tagName, String fromTag) throws TransformerException, WDKException
  {
    // A missing element throws, while a present element with no text yields null.
    Element nd = (Element) DOMManager.getNode(parent, tagName);
    if (nd == null)
    {
      throw new WDKException(tagName + " is a required property of the "
          + fromTag + " tag", null);
    }
    Text nodeText = DOMManager.getTextFromElement(nd);
    if (nodeText != null)
    {
      return nodeText.getData();
    }
    return null;
  }

  /**
   * Pipelines are built once per backend name and cached, empty ones included, until the next
   * initialize. Definitions are appended in mapping order, so a filter matched by two patterns
   * runs twice.
   */
  private FilterPipeline getPipeline(String backend)
  {
    if (pipelines == null)
    {
      return null;
    }
    FilterPipeline pipe = (FilterPipeline) pipelines.get(backend);
    if (pipe != null)
    {
      return pipe;
    }
    pipe = new FilterPipeline();
    FilterMapping fm;
    for (Iterator iter = filters.iterator(); iter.hasNext();)
    {
      fm = (FilterMapping) iter.next();
      if (fm.matches(backend))
      {
        pipe.addDefinitions(fm.getDefinitions());
      }
    }
    pipelines.put(backend, pipe);
    return pipe;
  }
}
