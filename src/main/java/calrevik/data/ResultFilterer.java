package calrevik.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import calrevik.util.DateConverter;
import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;

/**
 * The ResultFilterer class applies certain filtering criteria to search
 *   results based on their individual properties and the global status of all
 *   results processed up to now by the same ResultFilterer instance.<br>
 * Results are required to contain their backend name.
 */
public class ResultFilterer
{
  /** Indicates that the result was rejected by the filter. */
  public static final int STATUS_IGNORED = 0;

  /** The result was just added to the container. */
  public static final int STATUS_NEW = 1;

  /** The result was just added to the container, replacing the oldest one. */
  public static final int STATUS_REPLACED_OLDEST = 2;

  /** The result was just modified - i.e., merged into an existing one. */
  public static final int STATUS_MODIFIED = 3;

  /** True enables debugging output. */
  public static final boolean DEBUG_ENABLED = false;

  /** True enables general trace output. */
  public static final boolean TRACE = DEBUG_ENABLED  ||
    isPropertySet("calrevik.filter.trace");

  /** True outputs the results themselves in console. */
  public static final boolean TRACE_DUMP = DEBUG_ENABLED  ||
    isPropertySet("calrevik.filter.trace.dump");

  /**
   * Translated once in the constructor, so a later locale change is not reflected in this
   * instance.
   */
  private String collectAttributeName;            // translated standard attribute names
  private String urlAttributeName;
  private String sourceAttributeName;
  private String additionalSourcesAttributeName;

  /**
   * Holds one result per dedup key. putResult skips a null key, so a result without a dup key
   * value or URL is never stored.
   */
  private Map resultsByKey;                // list of valid results managed by this filterer
  private boolean limited;                 // if true, limit the number of kept results
  private int mode;                        // filtering mode
  private int configuredMaxResults;        // max results number given in constructor
  /**
   * setMaxResults sets this to at least the current size, and checkMaxResults only raises it.
   * reset restores configuredMaxResults.
   */
  private int maxResults;                  // number of results currently accepted on the filterer
  /**
   * Set only when addResult evicts the oldest result. Cleared at the start of every filter() call.
   */
  private EditableResult removedResult;    // last result removed, if any
  /**
   * Set by getBackendInfo, mergeResults and DataAccessException handling, and reset at the start
   * of each filter() call. When true, filter() discards the result instead of adding it on error.
   */
  private boolean failed = false;          // stops the management when a major error occurs
  /**
   * Day precision only. A collect date added here has no time of day, so results filtered on the
   * same day tie in findOldestKey.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");  // used for missing collect dates


  /**
   * Creates the ResultFilterer by storing filtering criteria, and fills the
   * internal collection with all given valid results.<br>
   * Two results are considered as replicates when they have the same key
   * (duplicate key attribute, or URL when no such key is available).
   *
   * @param prevResults  The results of the previous collection, if any.
   * @param limitResults The maximum number of results that should be stored.
   * @param limited      If true, results are limited to limitResults, and
   *                     distinct new results replace the oldest ones;
   *                     otherwise, results are all added to the container,
   *                     regardless of their number.
   * @param mode         The filtering mode.
   */
  public ResultFilterer (Vector prevResults, int limitResults, boolean limited, int mode)
  {
    // Initialize attribute names and filtering criteria.
    initAttributeNames();
    this.resultsByKey = new HashMap(100);
    this.limited = limited;
    this.mode = mode;
    this.configuredMaxResults = limitResults;
    // If limited and prevResults exceed the limit, checkMaxResults (run from addValidResult)
    // raises maxResults to the collection's size.
    this.maxResults = limitResults;
    this.removedResult = null;

    // Add all valid results into the collection.
    addValidResults(prevResults);

    if (TRACE)
    {
    }
    if (TRACE_DUMP) trace("(constructor) maxResNb=" + maxResults);
  }


  /**
   * Updates the max number of results accepted as a filtering criterion.
   * The method doesn't reset the collection of results.
   *
   * @param max  The number of results.
   */
  public void setMaxResults (int max)
  {
    // Use the specified number of results unless the collection contains
    // more distinct results.
    configuredMaxResults = max;
    // For example, max=10 with 15 stored results gives maxResults=15, so nothing is evicted just
    // to shrink the collection. The configured 10 is kept for reset().
    maxResults = (max >= resultsByKey.size() ? max : resultsByKey.size());
    if (TRACE || TRACE_DUMP) trace("(setMaxResNumber) maxResNb=" + maxResults);
  }


  /**
   * Updates the filtering criteria of a ResultFilterer. The method doesn't
   *   reset the collection of results.
   *
   * @param limited  Indicates if the maximum number of results defined at
   *                 the constructor has to be kept or not.
   * @param mode     A new filtering mode.
   */
  public void setFilterProperties (boolean limited, int mode)
  {
    this.limited = limited;
    this.mode = mode;
    // Switching to limited may immediately raise maxResults to the current size.
    checkMaxResults();
    if (TRACE || TRACE_DUMP) trace("(setFilterProp) maxResNb=" + maxResults);
  }


  /**
   * Adds a result to the list of valid results, without checking whether it
   * is a duplicate, and without modifying its status.
   *
   * @param r  The result to be added.
   * @return   STATUS_NEW, or STATUS_IGNORED, if r's backend is not recognized.
   */
  public int addValidResult (EditableResult r)
  {
    // Retrieve the result's backend in order to obtain its duplicate management attributes.
    BackendInfo info;
    try
    {
      info = getBackendInfo(r);
    }
    catch (DataException b1)
    {
      // Discard the result.
      if (TRACE || TRACE_DUMP) trace("incorrect backend: " + b1.getMessage() + " - discarded");
      return STATUS_IGNORED;
    }

    // Add the result to the valid results container, by specifying the dup key as well.
    String key = computeDedupKey(r, info);
    // A result with the same key replaces an earlier map entry. A null key is dropped silently,
    // yet STATUS_NEW is still returned.
    putResult(r, key);

    // Return the addition status.
    if (TRACE)
    {
    }
    if (TRACE_DUMP) traceResult("(addValid) add valid result", r);
    checkMaxResults();
    return STATUS_NEW;
  }


  /**
   * Resets the collection of results by deleting all prior results, setting
   * the max results to their initial values, adding all given valid results
   * to the list, and checking the collection's max size value.
   *
   * @param prevResults  The results provided by the collection method for the
   *                     last search.
   */
  public void reset (Vector prevResults)
  {
    if (TRACE)
    {
    }
    if (TRACE_DUMP) trace("(reset) " + (prevResults == null ? "no initial results" : (prevResults.size() + " initial results")));
    resultsByKey.clear();
    // Restored before re-adding, so checkMaxResults recomputes the limit from the new contents.
    maxResults = configuredMaxResults;
    removedResult = null;
    addValidResults(prevResults);
    if (TRACE)
    {
    }
    if (TRACE_DUMP) trace("(reset) maxResNb=" + maxResults);
  }


  /**
   * Adds the given result to the list of filtered results, or merges it into
   *   an existing result with the same key, and returns the filtering status.
   *   The result is guaranteed to contain a collect date field - current date
   *   if absent.
   *
   * @param r  The result to appraise.
   * @return   STATUS_NEW, STATUS_REPLACED_OLDEST, STATUS_MODIFIED or
   *           STATUS_IGNORED.
   */
  public int filter (EditableResult r)
  {
    int status = STATUS_IGNORED;
    String errorMsg = null;

    // Ensure that the resource contains a collect date attribute.
    ensureCollectDate(r);

    // Reset the removed result and the failure flag.
    removedResult = null;
    // removedResult and failed describe only the most recent filter() call.
    failed = false;

    try
    {
      // Retrieve the input and old results' backend management attributes.
      BackendInfo info = getBackendInfo(r);
      // The key may be null. getResultByKey then returns null, so the result goes to addResult,
      // where putResult doesn't store it.
      String key = computeDedupKey(r, info);

      // If duplicates aren't removed for this backend, add the result to the list.
      if (info.isDuplicateSupported() == false)
      {
        // Without duplicate support, a result sharing a key with a stored one overwrites that map
        // entry instead of merging.
        status = addResult(r, key);
      }
      else
      {
        // In limited mode, skip the result if it can't replace the existing one.
        EditableResult oldR = getResultByKey(key);
        // In limited mode 2, only keys whose stored result is marked are processed. Unseen keys
        // leave status as STATUS_IGNORED.
        if (limited == false  ||  isReplaceable(oldR))
        {
          if (oldR == null)
          {
            // Add it to the list after all has been verified.
            status = addResult(r, key);
          }
          else
          {
            // Merge the source strings into the old result.
            if (mergeSources(r, oldR))
            {
              // Sources are merged before the comparison, so if ResultComparator throws, the old
              // result still keeps the merged sources.
              status = STATUS_MODIFIED;
            }

            // Determine whether the new result is significantly different from the old one.
            boolean replace = ResultComparator.isModified(r, oldR);

            // Compare current and any former data contents, and update the result accordingly.
            if (mergeResults(r, oldR, replace) == true)
            {
              // oldR is updated in place, and r itself is not stored.
              status = STATUS_MODIFIED;
            }
          }
        }
      }
    }
    catch (DataException b1)
    {
      // failed may already be true here if getBackendInfo or mergeResults raised the error. In
      // that case the result is discarded.
      errorMsg = b1.getMessage();
    }
    catch (DataAccessException b2)
    {
      // Set the failed flag, so that the result is discarded.
      errorMsg = b2.getMessage();
      failed = true;
    }

    // On exception, add the result to avoid a total failure.
    if (errorMsg != null)
    {
      StringBuffer msg = new StringBuffer("ResultFilterer: " + errorMsg + " - ");
      // Add the result unless a major failure occurred, and if there is room for it.
      if (failed == false  &&  (limited == false  ||  resultsByKey.size() < maxResults))
      {
        status = STATUS_NEW;
        markStatus(r, 2);
        msg.append("added");
      }
      else
      {
        status = STATUS_IGNORED;
        msg.append("discarded");
      }
      if (TRACE || TRACE_DUMP) traceResult("(filter) caught exception: " + msg, r);
    }

    // Return the filtering status.
    if ((TRACE  &&  (status == STATUS_IGNORED ? STATUS_MODIFIED : STATUS_REPLACED_OLDEST) <= STATUS_REPLACED_OLDEST)  ||
        TRACE_DUMP)
    {
      // With TRACE alone the condition holds for every status except STATUS_IGNORED. TRACE_DUMP
      // traces every status.
      traceResult("(filter) " + statusName(status), r);
    }
    return status;
  }


  /**
   * Returns the result that was removed from the collection during the last
   * filter operation, if any.
   *
   * @return The removed result, or null if nothing was removed during
   *         the last call to filter().
   */
  public EditableResult getRemovedResult ()
  {
    return removedResult;
  }


  /**
   * Returns the number of filtered results currently maintained by the filterer.
   */
  public int getResultCount ()
  {
    return resultsByKey.size();
  }


  /**
   * Returns an attribute name translated in the current locale, or the
   * original one if no translation is needed. Hidden attributes are not
   * translated.
   *
   * @param att The attribute name.
   * @return    The name, translated or not.
   */
  public static String translateAttributeName (String att)
  {
    // Hidden attributes keep their raw name in every locale.
    if (ResourceBundle.needsTranslation()  &&
        DataUtility.isHiddenAttribute(att) == false)
    {
      att = ResourceBundle.getAttributeTranslation(true, att);
    }
    return att;
  }


  /**
   * Releases the object's reserved resources.
   */
  protected void release()
  {
    // After this call resultsByKey is null, so any further filtering call throws
    // NullPointerException.
    resultsByKey.clear();
    resultsByKey = null;
    removedResult = null;
    dateFormat = null;
  }


  /**
   * Releases the object's reserved resources by calling release().
   */
  public void dispose()
  {
    release();
  }


  /**
   * Retrieves the standard attribute labels, translated according to the
   * current locale.
   */

  private void initAttributeNames ()
  {
    this.collectAttributeName = translateAttributeName(DataConstants.COLLECT_ATTRIBUTE_LABEL);
    this.urlAttributeName = translateAttributeName(DataConstants.URL_ATTRIBUTE_LABEL);
    this.sourceAttributeName = translateAttributeName(DataConstants.SOURCE_ATTRIBUTE_LABEL);
    this.additionalSourcesAttributeName = translateAttributeName(DataConstants.ADDITIONAL_SOURCES_ATTRIBUTE_LABEL);
  }


  /**
   * Raises the max number of results to the collection's size, when limited
   * and the collection holds more results than the current max.
   */
  private void checkMaxResults ()
  {
    // When limited, and the number of accepted results exceeds the expected
    // number, update the expected number.
    if (limited  &&  resultsByKey.size() > maxResults)
    {
      // This method can only raise maxResults, never lower it.
      maxResults = resultsByKey.size();
      if (TRACE)
      {
      }
      if (TRACE_DUMP) trace("(checkMaxRes) maxRes " + maxResults);
    }
  }


  /**
   * Appends a set of valid results to the collection. Does not update the
   * result statuses.
   */
  private void addValidResults (Vector prev)
  {
    // Append all valid results to the list of managed results.
    if (prev != null)
    {
      if (TRACE || TRACE_DUMP) trace("(addValidSet) add " + prev.size() + " valid results");
      for (Enumeration en = prev.elements(); en.hasMoreElements(); )
      {
        // Every element must be an EditableResult, or a ClassCastException is thrown. Later
        // elements with the same key overwrite earlier ones.
        addValidResult((EditableResult)en.nextElement());
      }
    }
  }


  /**
   * Ensures the resource contains a COLLECT attribute, and adds it
   *   if absent.
   * @param r
   */
  private void ensureCollectDate (EditableResult r)
  {
    // If no collect date exists, add one.
    Attribute attr = r.getAttribute(collectAttributeName);
    if (attr == null)
    {
      // Create a non-null date attribute with the current date.
      String now = dateFormat.format(new Date());
      try
      {
        // If creation fails, the result stays without a collect date, and findOldestKey never
        // chooses it for eviction.
        attr = DataFactory.createAttribute(collectAttributeName, now);
        r.addAttribute(attr);
      }
      catch (DataException i1)
      {
        // Ignore and don't add it.
      }
    }
  }


  /**
   * Returns the result with given key among the already-processed results,
   * or null if not found.
   */
  private EditableResult getResultByKey (String key)
  {
    EditableResult r = null;
    if (key != null)
    {
      Object o = resultsByKey.get(key);
      if (o != null)
        r = (EditableResult)o;
    }
    return r;
  }


  /**
   * Adds the result to the list of results being processed.
   *
   * @param r    The result resource to add to the list.
   * @param key  The results key.
   */
  private void putResult (EditableResult r, String key)
  {
    if (key != null)
      resultsByKey.put(key, r);
  }


  /**
   * Removes the identified result from the result list.
   *
   * @param key  The result key to be removed.
   */
  private void removeResult (String key)
  {
    if (key != null)
      resultsByKey.remove(key);
  }


  /**
   * Computes a unique key for the result, based on the backend's duplicate
   * settings.
   * <p>ret.key = if backend.dupattr != null, backend.dupattr else backend.url'</p>
   *
   * @param r           The result from which to extract the duplicate key.
   * @param backendInfo Information about the backend identified in input.
   * @return            The resolved duplicate key, or null if none is available.
   */
  private String computeDedupKey (EditableResult r, BackendInfo backendInfo)
  {
    // Try and retrieve the configured duplicate key. Returns null if not defined.
    String dupKey = getDuplicateKeyValue(r, backendInfo);
    if (dupKey != null)
    {
      return dupKey;
    }

    // Otherwise, use the url as the default result key.
    return getUrlKey(r);
  }


  /**
   * Returns the attribute value designated as the backend key, or null.
   *
   * @param r           The result.
   * @param backendInfo Contains the key name defined for r's backend.
   * @return The value of the specified duplicate key attribute, in lowercase,
   *         or null if it was not defined.
   */
  private String getDuplicateKeyValue (EditableResult r, BackendInfo backendInfo)
  {
    // Return null when no key was defined.
    String dupKey = backendInfo.getDuplicateKey();
    // An empty duplicate key name is treated as undefined, and the URL is used instead.
    if (dupKey == null  ||  dupKey.length() == 0)
    {
      return null;
    }

    // Attempt to extract the key value from the result's designated attribute.
    Attribute attr = r.getAttribute(translateAttributeName(dupKey));
    if (attr == null)
    {
      return null;
    }
    // Lowercased, so "ABC" and "abc" share one entry. The key has no backend prefix, so equal
    // values from different backends share one entry too.
    return attr.getValue().toLowerCase();
  }


  /**
   * Returns the URL to be used as a result key (for duplicate removal), or null.
   * @param r The result.
   * @return  The URL key, or null if unavailable.
   */
  private String getUrlKey (EditableResult r)
  {
    // Fail if there is no URL attribute - cannot do anything.
    Attribute attr = r.getAttribute(urlAttributeName);
    if (attr == null)
    {
      return null;
    }

    // Use the embedded URL if the attribute is an object reference.
    if (attr.isObjectReference() == true)
    {
      String embeddedURL;
      try
      {
        // An embedded reference is used as-is, without index/home trimming. If it fails, the raw
        // attribute value is used instead.
        embeddedURL = attr.packageEmbeddedRefInUrl();
        return embeddedURL;
      }
      catch (DataException e)
      {
        if (TRACE || TRACE_DUMP)
        {
          trace("(extractUrlKey) DataException while reading the embedded URL, exception=" +
                e.getMessage() + ", r=" + r);
        }
      }
    }

    // Get the attribute's raw non-embedded URL value.
    String url = attr.getValue();

    // Remove certain unnecessary trailing words - e.g. index, home -
    // so that for instance both http://host.example/ and
    // http://host.example/home.html are seen as the same page.
    int urlLength = url.length();
    // An empty URL yields a null key, so the result is not stored.
    if (urlLength == 0)
      return null;
    String lowerCaseUrl = url.toLowerCase();
    if (lowerCaseUrl.endsWith("/index.html"))
    {
      return url.substring(0, urlLength - 10);
    }
    if (lowerCaseUrl.endsWith("/index.htm"))
    {
      return url.substring(0, urlLength - 9);
    }
    if (lowerCaseUrl.endsWith("/home.html"))
    {
      return url.substring(0, urlLength - 9);
    }
    if (lowerCaseUrl.endsWith("/home.htm"))
    {
      return url.substring(0, urlLength - 8);
    }
    return url;
  }


  /**
   * Gets the BackendInfo object of the specified result if it is found in calrevik
   * configuration.
   *
   * @param r  The result from which to extract the backend name.
   * @return   The identified backend, if found.
   * @throws calrevik.data.DataException If the backend is not found.
   */
  private BackendInfo getBackendInfo (EditableResult r)  throws DataException
  {
    // Get the backend info associated with the result.
    String backendName = r.getBackendName();
    Domain backend = DomainConfig.getConfig(0L).getDomain(backendName);
    if (null == backend)
    {
      // An incorrect backend name is a severe internal error.
      failed = true;
      throw new DataException("The backend " + backendName + " couldn't be accessed");
    }
    return backend.getBackendInfo();
  }


  /**
   * Determines if the current result is replaceable, depending on the filter's
   * mode and on the specified result's status:<br>
   * - in mode 2, replaceable only if oldr is non-null and marked<br>
   * - replaceable in other modes
   * @param oldr Maintained result with a potential identical key, or null if
   *             none.
   * @return     True if the result can be processed.
   */
  private boolean isReplaceable (EditableResult oldr)
  {
    boolean ignore;

    // Only mode 2 restricts the replacement.
    if (oldr == null)
    {
      // In mode 2 a key with no stored result is never accepted.
      ignore = (mode == 2);
    }
    else
    {
      ignore = (mode == 2  &&  oldr.isMarked() == false);
    }
    return (ignore == false);
  }


  /**
   * Applies the result addition rule, by rejecting the result if there is
   * no room for it, and returning the addition status.<br>
   * When limited and the collection is full, the oldest result is removed
   * and the status is STATUS_REPLACED_OLDEST.
   *
   * @param r    The result to add to the list.
   * @param key  The result's key.
   * @return     The applicable analysis status.
   */
  private int addResult (EditableResult r, String key)
  {
    // Add the result if the container size is not limited or the maximum is not reached.
    int status;
    if (limited == false  ||  resultsByKey.size() < maxResults)
    {
      status = STATUS_NEW;
    }
    else
    {
      // The result is rejected if no result may be kept.
      if (maxResults == 0)
      {
        // A limited filterer with a zero maximum never keeps a new result.
        return STATUS_IGNORED;
      }

      // Nothing is done when no dated result exists.
      String oldestKey = findOldestKey();
      // If no stored result has a parsable collect date, the new result is rejected rather than
      // evicting an arbitrary one.
      if (oldestKey == null)
      {
        return STATUS_IGNORED;  // result couldn't be inserted in the collection
      }

      // Otherwise, remove the result to be replaced, and keep a reference to it.
      removedResult = (EditableResult)resultsByKey.get(oldestKey);
      // Removing before adding keeps the size at maxResults. The evicted result stays available
      // through getRemovedResult().
      removeResult(oldestKey);
      status = STATUS_REPLACED_OLDEST;
    }

    // Add the result to the collection, and mark it as a new arrival.
    markStatus(r, 2);
    // markStatus only changes status 1, so a result already at 2 or 3 keeps its status.
    putResult(r, key);
    return status;
  }


  /**
   * Returns the key of the oldest result in the collection, or null if no
   * result has a collect date.
   */
  private String findOldestKey ()
  {
    // Perform a sequential enumeration of all keys to find the oldest result.
    Date oldestDate = null;
    String oldestKey = null;
    for (Iterator it = resultsByKey.keySet().iterator(); it.hasNext(); )
    {
      String key = (String)it.next();
      EditableResult r = (EditableResult)resultsByKey.get(key);
      Date date = getCollectDate(r);
      if (date == null)
      {
        continue;  // ignore result without collect date
      }
      // before() is strict, so with equal dates the first key in HashMap iteration order wins, and
      // that order is unspecified.
      if (oldestKey == null  ||  date.before(oldestDate) == true)
      {
        oldestKey = key;
        oldestDate = date;
      }
    }
    if (TRACE || TRACE_DUMP) traceResult("(findOldestResult) remove oldest result dated [" + oldestDate + "]", (Result)resultsByKey.get(oldestKey));
    return oldestKey;
  }


  /**
   * Returns the date contained in the specified result's COLLECT attribute,
   * or null if it is missing or can't be parsed.
   *
   * @param r  The result to read.
   * @return   The COLLECT date, if found.
   */
  private Date getCollectDate (EditableResult r)
  {
    // The collect attribute is expected to exist.
    Attribute attr = r.getAttribute(collectAttributeName);
    if (attr == null)
    {
      return null;
    }

    // Parse it to isolate the date.
    String value = attr.getValue();
    return new DateConverter().parseCalrevikDate(value);
  }


  /**
   * Adds to the old result's additional sources field every source of both
   *   results that isn't known yet, and returns true if any was added.
   * @param newr  The new result.
   * @param oldr  The old result.
   * @return      True if an additional source was added.
   */
  private boolean mergeSources (EditableResult newr, EditableResult oldr)
    throws DataException
  {
    // Retrieve old and new source fields. The additional source fields
    // may be absent.
    String oldSource = oldr.getAttribute(sourceAttributeName).getValue();
    Attribute oldAdditionalAttr = oldr.getAttribute(additionalSourcesAttributeName);
    String oldAdditional = (oldAdditionalAttr == null ? null : oldAdditionalAttr.getValue());
    String source = newr.getAttribute(sourceAttributeName).getValue();
    Attribute additionalAttr = newr.getAttribute(additionalSourcesAttributeName);
    String additional = (additionalAttr == null ? null : additionalAttr.getValue());

    // Calculate the union set of old and new sources. A set suffices, as we
    // don't care about the result order.
    Set sources = new HashSet(10);
    // Old sources go in first, so only sources from the new result can make the return value true.
    // For example, old "A" plus additional "B", with new source "C", gives {A,B,C} and true.
    addSourceTokens(oldSource, sources);
    addSourceTokens(oldAdditional, sources);
    boolean newSources = false;
    if (addSourceTokens(source, sources) == true)
    {
      newSources = true;
    }
    if (addSourceTokens(additional, sources) == true)
    {
      newSources = true;
    }

    // If additional sources were discovered, update the old result, and notify the caller thereof.
    if (newSources)
    {
      if (TRACE)
      {
      }
      if (TRACE_DUMP) traceComparison("(filter) duplicate result from another source", oldr, newr);

      // Remove the primary source from the set, as it is kept separately.
      StringBuffer value = new StringBuffer();
      // The primary source is removed because it stays in its own attribute. The list order
      // follows the HashSet and is unspecified, for example "B,C" or "C,B".
      sources.remove(oldSource);
      for (Iterator it = sources.iterator(); it.hasNext(); )
      {
        String token = (String)it.next();
        if (value.length() > 0)
        {
          value.append(',');
        }
        value.append(token);
      }

      // Create a new additional source attribute.
      Attribute newAdditionalAttr = DataFactory.createAttribute(additionalSourcesAttributeName, value.toString());

      // If the old result didn't initially contain any additional-source field, add it to it.
      if (oldAdditionalAttr == null)
      {
        oldr.addAttribute(newAdditionalAttr);
      }
      else
      {
        // Replace the previous sources String with the new one.
        oldr.replaceAttribute(oldAdditionalAttr, newAdditionalAttr);
      }
      if (TRACE || TRACE_DUMP) traceResult("(filter) additional source [" + source + "] added", oldr);
    }
    return newSources;
  }


  /**
   * Adds source string tokens into the given set.
   * @param sources A string of sources separated with ','.
   * @param such    The set to fill.
   * @return        True if at least one source was not already in such.
   */
  private boolean addSourceTokens (String sources, Set such)
  {
    if (sources == null)
    {
      return false;
    }
    // Tokens are not trimmed, so "A, B" yields "A" and " B" as distinct sources. Empty tokens
    // between commas are skipped.
    StringTokenizer st = new StringTokenizer(sources, ",");
    boolean newOneAdded = false;
    while (st.hasMoreTokens() == true)
    {
      String source = st.nextToken();
      if (such.add(source) == true)
      {
        newOneAdded = true;
      }
    }
    return newOneAdded;
  }


  /**
   * Merges the new and old data contents, and updates the old result
   *   accordingly, by adding initially-absent attributes and replacing
   *   existing ones if forced to do so. Marks the filterer as failed if a
   *   DataException occurs.
   *
   * @param newr         The new result.
   * @param oldr         The old result, which is updated.
   * @param forceUpdate  Tells whether existing attributes are replaced.
   * @return             True if any attribute addition or update was performed.
   */
  private boolean mergeResults (EditableResult newr, EditableResult oldr, boolean forceUpdate)
    throws DataException
  {
    try
    {
      return copyAttributes(newr, oldr, forceUpdate);
    }
    catch (DataException d1)
    {
      // A serious problem occurred.
      failed = true;
      throw d1;
    }
  }


  /**
   * Adds the new result's own attributes to the old result.
   * When forceUpdate is true, attributes with same name in the old result
   * are replaced by the new one's; otherwise, only the collect date is
   * replaced.
   *
   * @param newr         The new result.
   * @param oldr         The old result.
   * @param forceUpdate  True if existing attributes should be replaced with
   *                     incoming values.
   * @return             True if attributes were added or replaced.
   */
  private boolean copyAttributes (EditableResult newr, EditableResult oldr, boolean forceUpdate)
    throws DataException
  {
    boolean modificationFound = false;

    // Get the new result's attributes.
    String maxScore = getHigherScore(newr, oldr);
    // The higher score is computed before copying, because a forced copy replaces the old score
    // attribute with the new result's.
    Enumeration newEnum = newr.getAttributes();
    while (newEnum.hasMoreElements() == true)
    {
      Attribute newAttr = (Attribute)newEnum.nextElement();
      String newAttrName = newAttr.getName();

      // Source attributes are merged separately.
      if (newAttrName.equals(sourceAttributeName) == false  &&
          newAttrName.equals(additionalSourcesAttributeName) == false)
      {
        // Add the attribute if it is missing from the old result.
        Attribute oldAttr = oldr.getAttribute(newAttrName);
        if (oldAttr == null)
        {
          oldr.addAttribute(newAttr);
          modificationFound = true;  // attribute was added
        }

        // Otherwise, new attribute values replace the old ones when forced.
        else if (forceUpdate == true)
        {
          oldr.replaceAttribute(oldAttr, newAttr);
          modificationFound = true;  // attribute was updated
        }
      }
    }

    // Copy the new result's collect date in old result.
    if (forceUpdate == false)
    {
      // When not forced, the collect date is still refreshed, which keeps the entry from being
      // evicted as oldest. This does not count as a modification.
      copyCollectDate(newr, oldr);
    }

    // Update the old result's score, and mark it if modified.
    if (maxScore != null)
    {
      // The score is replaced only if the old result already has a score field, and this does not
      // count as a modification.
      replaceScore(oldr, maxScore);
    }
    if (modificationFound)
    {
      // Status 3 is set only if the old result's status is still 1.
      markStatus(oldr, 3);
    }
    return modificationFound;
  }


  /**
   * Unconditionally updates old result's collect date with data from the
   * new result, adding the attribute if the old result lacks it.
   */
  private void copyCollectDate (EditableResult newr, EditableResult oldr)
  {
    // The source result must contain the date to be copied.
    Attribute newCollectDate = newr.getAttribute(collectAttributeName);
    if (newCollectDate != null)
    {
      // If the old result doesn't contain the field, add it.
      Attribute collectDate = oldr.getAttribute(collectAttributeName);
      if (collectDate == null)
      {
        try
        {
          oldr.addAttribute(newCollectDate);
        }
        catch (DataException i1)
        {
          // Ignored.
        }
      }
      else
      {
        // Date values are replaced.
        try
        {
          oldr.replaceAttribute(collectDate, newCollectDate);
        }
        catch (DataException r1)
        {
          // Ignored.
        }
      }
    }
  }


  /**
   * Gets the highest score of the same result from multiple sources.
   * @param newr     The new result
   * @param oldr     The old result
   * @return         The maximum score found, or null if both results do not
   *                 define a score.
   */
  private String getHigherScore (Result newr, Result oldr)
  {
    // The score label is used untranslated, unlike the other standard names, which are translated
    // in initAttributeNames.
    Attribute attr = newr.getAttribute(DataConstants.SCORE_ATTRIBUTE_LABEL);
    String newScore = (attr == null ? null : attr.getValue());
    attr = oldr.getAttribute(DataConstants.SCORE_ATTRIBUTE_LABEL);
    String oldScore = (attr == null ? null : attr.getValue());
    String maxScore;
    if (newScore == null)
    {
      maxScore = oldScore;
    }
    else if (oldScore == null)
    {
      maxScore = newScore;
    }
    else
    {
      // Compare scores alphabetically.
      int ret = newScore.compareTo(oldScore);
      // Lexicographic comparison, so "9" beats "10". On equal strings the new score wins.
      maxScore = (ret >= 0 ? newScore : oldScore);
    }
    return maxScore;
  }


  /**
   * Replaces result's score with new value.
   * @param r         The result to be updated.
   * @param maxScore  The new score. Must be non-null.
   */
  private void replaceScore (Result r, String maxScore)
  {
    // Do nothing if the resource doesn't contain a score field.
    Attribute oldScore = r.getAttribute(DataConstants.SCORE_ATTRIBUTE_LABEL);
    if (oldScore != null)
    {
      // Create a new attribute to enable score replacement.
      try
      {
        Attribute newScore = DataFactory.createAttribute(DataConstants.SCORE_ATTRIBUTE_LABEL, maxScore);
        ((EditableResult)r).replaceAttribute(oldScore, newScore);
      }
      catch (DataException i1)
      {
        // Preserve old score.
      }
    }
  }


  /**
   * Sets the given status on the result, only if its current status is the
   * initial (old) one, 1.
   *
   * @param r       The result whose status to update.
   * @param status  The new status.
   */
  private void markStatus (EditableResult r, int status)
  {
    // Get and verify the result's current status; modify it when still old.
    if (r.getStatus() == 1)
    {
      r.setStatus(status);
    }
  }


  /**
   * Returns true if the specified system property is set to "yes" or "true";
   * if the property doesn't exist, false is returned.<br>
   * If running on the client side, false is returned.
   * @param property The system property name.
   * @return True if the property is set.
   */
  private static boolean isPropertySet (String property)
  {
    boolean ret = false;
    // On the client side, tracing is always off.
    if (GlobalConfig.isRunningOnClientSide() == false)
    {
      try
      {
        // Defaults to "no" when unset. Values are trimmed and case-insensitive, so " TRUE " and
        // "Yes" both count. Any exception leaves the result false.
        String value = System.getProperty(property, "no").trim();
        ret = (value.equalsIgnoreCase("yes")  ||  value.equalsIgnoreCase("true"));
      }
      catch (Exception e)
      {
      }
    }
    return ret;
  }


  /**
   * Builds a char string description of a result, used in traces.
   * @return A representation of the result.
   */
  protected static String describe (Result r)
  {
    // Output the whole result and its status if the dump flag is raised.
    StringBuffer strb = new StringBuffer(70);
    if (TRACE_DUMP)
    {
      strb.append(r.toString());
      strb.append("(status=");
      String statusName;
      switch (r.getStatus())
      {
        // Status values 2 and 3 are the ones set by markStatus. 1 and any other value are shown as
        // "old".
        case 2:
          statusName = "new"; break;
        case 3:
          statusName = "modified"; break;
        default:
          statusName = "old";
      }
      strb.append(statusName).append(')');
    }

    // Otherwise, only the beginning of the string is output.
    else
    {
      String str = r.toString();
      // Without TRACE_DUMP, at most the first 70 characters are shown.
      strb.append(str.substring(0, Math.min(70, str.length())));
    }
    return strb.toString();
  }


  /**
   * Returns a character string representation of a filtering status.
   * @param   status A status defined in ResultFilterer.
   * @return  The status character string, in English.
   */
  private String statusName (int status)
  {
    String ret;
    switch (status)
    {
      case STATUS_IGNORED:
        ret = "ignored";
        break;
      case STATUS_NEW:
        ret = "new";
        break;
      case STATUS_MODIFIED:
        ret = "modified";
        break;
      case STATUS_REPLACED_OLDEST:
        ret = "new replacing oldest";
        break;
      default:
        ret = "unknown status";
    }
    return ret;
  }


  /**
   * Writes a custom string on the console, preceded by the trace prefix.
   * @param str  The message to be written on the console.
   */
  private void trace (String str)
  {
    System.out.println("calrevik.filter: " + str);
  }


  /**
   * Writes a message and the character string representation of the result
   * on the console.
   *
   * @param msg  The message to be written on the console.
   * @param r    The result to be described.
   */
  private void traceResult (String msg, Result r)
  {
    System.out.println("\ncalrevik.filter: " + msg + "\n\tresult = " + describe(r));
  }


  /**
   * Dumps a comparison between two results on console, preceded by a comment message.
   */
  private void traceComparison (String msg, Result newResult, Result oldResult)
  {
    System.out.println("\ncalrevik.filter: " + msg + "\n\tnew = " + describe(newResult) + "\n\told = " + describe(oldResult));
  }

}
