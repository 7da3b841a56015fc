package calrevik.data;

import java.util.Hashtable;

/**
 * DuplicateRemover identifies duplicates in multiple searches.
 */

public class DuplicateRemover
{
  /**
   * Maps each normalized URL to the first result seen with it. Only the keys are consulted, and
   * they persist until clear().
   */
  private Hashtable urlCache;  // stores previous URLs, for duplicate detection
  /**
   * Keys have the form "backendName - lowercased value", so the same value coming from two
   * backends never collides here.
   */
  private Hashtable keyCache;  // stores duplicate keys found in previous results

  /**
   * Creates a DuplicateRemover, by creating both caches.
   */
  public DuplicateRemover ()
  {
    urlCache = new Hashtable(50);
    keyCache = new Hashtable(20);
  }


  /**
   * Clears all caches.
   */
  public void clear ()
  {
    urlCache.clear();
    keyCache.clear();
  }


  /**
   * Returns true if the specified result represents a known duplicate in the
   *   previous results; the decision is made by looking up the result's URL or
   *   its other duplicate keys, in the cache of previous results' keys.
   *
   * @param r    The result to be analyzed.
   * @return     True if r represents a duplicate.
   * @throws calrevik.data.DataException If the result comes from an unknown
   *             backend.
   */
  public boolean isDuplicate (Result r)  throws DataException
  {
    // Get backend info, for duplicate detection parameters.
    Domain backend = DomainConfig.getConfig(0L).getDomain(r.getBackendName());
    // A result whose backend is unknown, or whose domain isn't a backend, is rejected with an
    // exception rather than passed through.
    if (null == backend  ||  backend.isBackend() == false)
    {
      throw new DataException("Duplicate removal does not accept results from an unknown backend [" + r.getBackendName() + "]");
    }
    // Results from backends without duplicate support are never cached, so they can't cause later
    // results to be flagged.
    if (backend.getBackendInfo().isDuplicateSupported() == false)
    {
      return false;  // don't even look for it, when not supported by this backend
    }

    // Check for a duplicate key, if a real one is defined.
    if (isDuplicateByKey(r) == true)
    {
      // Found a duplicate, so bail out.
      return true;
    }

    // No matching key found. Attempt to find a matching URL.
    Attribute attr = r.getAttribute(DataConstants.DEFAULT_BACKEND_DUPLICATE_ATTTR);
    if (null == attr)
    {
      return false;  // URL information is missing: assume result isn't a duplicate
    }
    String url = normalizeUrl(attr.getValue());
    if (url.length() == 0)
    {
      return false;  // empty URL: assume result isn't a duplicate
    }
    if (url.length() > 0  &&  urlCache.containsKey(url) == true)
    {
      return true;  // result is a duplicate
    }
    // The first result with a given URL wins, and later ones with the same normalized URL are
    // reported as duplicates.
    urlCache.put(url, r);  // not duplicate, insert URL in cache
    return false;
  }


  /**
   * Verifies whether the given result is a duplicate, based on another
   * (backend-specific) key.
   *
   * @param r    The result to be analyzed.
   * @return     True if the real duplicate key is defined for the backend,
   *             and was matched in the cache of previous results' keys, or if
   *             the backend info can't be read; false otherwise.
   */
  private boolean isDuplicateByKey (Result r)
  {
    // Retrieve the backend identifier and the duplication key applicable for it.
    String backendName = r.getBackendName();
    String dupKey;
    try
    {
      dupKey = DomainConfig.getConfig(0L).getDomain(r.getBackendName()).getBackendInfo().getDuplicateKey();
    }
    catch (DataException b1)
    {
      // Any configuration failure here makes isDuplicate report true, so the result is dropped
      // rather than shown twice.
      return true;  // backend info unavailable: treat the result as a duplicate
    }

    // Is the duplicate key concept applicable to this backend?
    // If a real key isn't used, or it is the URL, we will handle this differently.
    if (dupKey == null  ||
        dupKey.equals(DataConstants.DEFAULT_BACKEND_DUPLICATE_ATTTR) == true)
    {
      // A URL-based key is left to the URL check in isDuplicate.
      return false;
    }

    // Make sure the result contains an attribute corresponding to the dup key
    // defined for this backend.
    Attribute attr = r.getAttribute(dupKey);
    if (null == attr)
    {
      return false;  // duplicate key attribute is missing
    }

    // Build a composite key, containing the backend identifier and the
    // attribute value designated as the real duplicate key.
    String key = backendName + " - " + attr.getValue().toLowerCase();

    // See if the composite key was found in cache.
    if (key.length() > 0  &&  keyCache.containsKey(key) == true)
    {
      return true;  // result is a duplicate
    }
    keyCache.put(key, r);  // not a duplicate, insert key in cache
    return false;
  }


  /**
   * Reduces the given URL to its features of interest, by ignoring trailing
   *  index.[htm|html] and home.[htm|html] (the preceding slash is kept).
   *
   * @param url  The full original URL.
   * @return     The reduced URL, or the original URL, if reduction not possible.
   */
  private String normalizeUrl (String url)
  {
    if (url.toLowerCase().endsWith("/index.html") == true)
    {
      // "/index.html" has 11 characters and only 10 are removed, so the slash stays. "/index.htm"
      // and "/home.html" (10 characters) drop 9, and "/home.htm" (9 characters) drops 8.
      return url.substring(0, url.length() - 10);
    }
    if (url.toLowerCase().endsWith("/index.htm") == true)
    {
      return url.substring(0, url.length() - 9);
    }
    if (url.toLowerCase().endsWith("/home.html") == true)
    {
      return url.substring(0, url.length() - 9);
    }
    if (url.toLowerCase().endsWith("/home.htm") == true)
    {
      return url.substring(0, url.length() - 8);
    }
    return url;  // can't reduce
  }

}
