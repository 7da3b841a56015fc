package calrevik.data;

import java.util.Date;
import java.util.Enumeration;

import calrevik.util.DateConverter;

/**
 * The ResultComparator class provides utility methods that compare two
 * results from the same backend and establish whether the most recent one
 * contains a major update (date, version) or modifications in its key
 * attributes.
 * <p>The ResultComparator class is stateless.
 */
public class ResultComparator
{

  /**
   * Compares two results of the same backend and returns true if the first
   *   one is a modified version of the second; the criteria applied is the
   *   modification key type defined in the backend: date, version, or
   *   differences in key attributes (all attributes if no key is declared).
   *
   * @param r1 The most recent result.
   * @param r2 The second result.
   * @return   True if r1 is newer than r2.
   * @throws calrevik.data.DataException If the backend info can't be retrieved.
   * @throws calrevik.data.DataAccessException If an attribute required for the
   *           analysis is missing or has an invalid value.
   */
  public static boolean isModified (Result r1, Result r2)
    throws DataException, DataAccessException
  {
    boolean modified = false;

    // Switch to the comparison technique corresponding to the defined
    // modification value type found in the backend configuration.
    switch (getBackendInfo(r1).getModificationKeyType())
    {
      case BackendInfo.DATE_MODIFICATION_KEY_TYPE:  // date
        modified = isNewerByDate(r1, r2);
        break;
      case BackendInfo.VERSION_MODIFICATION_KEY_TYPE:  // version
        modified = isNewerByVersion(r1, r2);
        break;
      case BackendInfo.CHANGE_MODIFICATION_KEY_TYPE:  // key attributes
        modified = hasModifiedAttributes(r1, r2);
        break;
      // An unrecognized modification key type never counts as a modification.
      default:
        // modified is already set to false
    };
    return modified;
  }


  /**
   * Returns the BackendInfo interface of type applicable to the specified
   *   result.
   * @throws calrevik.data.DataException
   */
  private static BackendInfo getBackendInfo (Result r)
    throws DataException
  {
    // Get the backend info associated with the specified result.
    String backendName = r.getBackendName();
    Domain backend = DomainConfig.getConfig(0L).getDomain(backendName);
    return backend.getBackendInfo();
  }


  /**
   * Verifies that the given attribute result is non-null, and throws an
   *   exception otherwise.
   */
  private static void requireAttribute (Attribute attr, String aname)
    throws DataAccessException
  {
    if (null == attr)
    {
      throw new DataAccessException("The result doesn't contain " + aname);
    }
  }


  /**
   * Verifies that the given date/time attribute is newer than a similar one
   *   - of same name - found in the oldResult.<br>
   * The calrevik date format is accepted for both results.<br>
   * If the latter doesn't contain the attribute, or its value isn't parsable,
   *   then the result is considered newer. If the new date can't be parsed,
   *   the result is considered older.
   * @throws calrevik.data.DataException The backend info can't be retrieved.
   * @throws calrevik.data.DataAccessException The date key attribute defined in
   *           the backend info doesn't exist among the new result's.
   */
  private static boolean isNewerByDate (Result newResult, Result oldResult)
    throws DataException, DataAccessException
  {
    // Fail immediately if the new result doesn't contain the date attribute.
    String attrName = getBackendInfo(newResult).getModificationKeyAttributeNames()[0];
    // Attribute names from the backend configuration are untranslated. They must be translated to
    // match the names results carry in the current locale.
    attrName = ResultFilterer.translateAttributeName(attrName);
    Attribute attr = newResult.getAttribute(attrName);
    // A missing attribute in the new result is an error. A missing attribute in the old result
    // counts as a modification.
    requireAttribute(attr, attrName);  // throws if attribute missing

    // No date in old result: the new one is considered newer.
    Attribute oldAttr = oldResult.getAttribute(attrName);
    if (null == oldAttr)
    {
      if (ResultFilterer.TRACE || ResultFilterer.TRACE_DUMP)
      {
        logComparison("(compare) newer (no date)", newResult, oldResult);
      }
      return true;
    }

    Date newDate = new DateConverter().parseCalrevikDate(attr.getValue());
    if (null == newDate)
    {
      if (ResultFilterer.TRACE  || ResultFilterer.TRACE_DUMP)
      {
        logComparison("(compare) older (no date)", newResult, oldResult);
      }
      // An unparsable new date counts as older and raises no exception, unlike an unparsable new
      // version.
      return false;
    }

    Date oldDate = new DateConverter().parseCalrevikDate(oldAttr.getValue());
    if (null == oldDate)
    {
      if (ResultFilterer.TRACE || ResultFilterer.TRACE_DUMP)
      {
        logComparison("(compare) newer (invalid date)", newResult, oldResult);
      }
      return true;  // unparsable date in old result
    }

    // Compare old and new dates. True if new date is more recent.
    boolean newerDate = (newDate.after(oldDate));
    if (ResultFilterer.TRACE || ResultFilterer.TRACE_DUMP)
    {
      logComparison("(compare) " + (newerDate ? "newer" : "older") + " date", newResult, oldResult);
    }
    // Date.after is strict, so equal dates report "not newer" and the old result is kept.
    return newerDate;
  }


  /**
   * Verifies that the given attribute is newer than a similar one - of same
   *   name - found in the oldResult (numeric comparison).<br>
   * If the latter doesn't contain the attribute, or its value isn't numeric,
   *   then the result is considered newer.<br>
   * However, if the new version can't be parsed, this indicates a badly formed
   *   result and the comparison fails.
   * @throws calrevik.data.DataException The backend info can't be retrieved.
   * @throws calrevik.data.DataAccessException The version key attribute is
   *           missing from the new result, or its value is not numeric.
   */
  private static boolean isNewerByVersion (Result newResult, Result oldResult)
    throws DataException, DataAccessException
  {
    // Fail immediately if the new result doesn't contain the version attribute.
    String attrName = getBackendInfo(newResult).getModificationKeyAttributeNames()[0];
    attrName = ResultFilterer.translateAttributeName(attrName);
    Attribute attr = newResult.getAttribute(attrName);
    requireAttribute(attr, attrName);  // throws if attribute missing

    // No version in old result: the new one is considered newer.
    Attribute oldAttr = oldResult.getAttribute(attrName);
    if (null == oldAttr)
    {
      if (ResultFilterer.TRACE || ResultFilterer.TRACE_DUMP)
      {
        logComparison("(compare) newer (no version)", newResult, oldResult);
      }
      return true;
    }

    int newVersion;
    try
    {
      // A non-numeric new version such as "1.2" throws DataAccessException. ResultFilterer.filter
      // sets its failed flag on that exception and discards the result.
      newVersion = Integer.parseInt(attr.getValue());
    }
    catch (NumberFormatException n1)
    {
      throw new DataAccessException("The version attribute can't be parsed (" + n1.getMessage() + ")");
    }

    // If the old version is parseable, compare it with the new one.
    boolean newerVersion;
    try
    {
      int oldVersion = Integer.parseInt(oldAttr.getValue());
      // The comparison is numeric, so "10" is newer than "9". Equal versions are not newer.
      newerVersion = (newVersion > oldVersion);  // true if new > old
    }
    catch (NumberFormatException n1)
    {
      if (ResultFilterer.TRACE || ResultFilterer.TRACE_DUMP)
      {
        logComparison("(compare) newer (invalid version)", newResult, oldResult);
      }
      return true;  // unparsable version in old result
    }
    if (ResultFilterer.TRACE || ResultFilterer.TRACE_DUMP)
    {
      logComparison("(compare) " + (newerVersion ? "newer" : "older") + " version", newResult, oldResult);
    }
    return newerVersion;
  }


  /**
   * Verifies that the values of certain attributes in the new result - either
   * declared in backend as modification keys, or all attributes when no key
   * is declared - are different from those in the old result.
   *
   * @throws calrevik.data.DataException The backend info can't be retrieved.
   * @throws calrevik.data.DataAccessException One or more attributes declared as
   *           modification keys in the backend are missing from the new result.
   */
  private static boolean hasModifiedAttributes (Result newResult, Result oldResult)
    throws DataException, DataAccessException
  {
    // Verify if any keys have been declared for this backend.
    String[] keys = getBackendInfo(newResult).getModificationKeyAttributeNames();
    // An empty key list means every attribute of the new result is compared.
    boolean keysDefined = (keys.length != 0);

    // If keys were not defined, all attributes are used in comparison.
    if (keysDefined == false)
    {
      Enumeration attrs = newResult.getAttributes();
      while (attrs.hasMoreElements() == true)
      {
        Attribute attr1 = (Attribute)attrs.nextElement();

        // Retrieve analogous attribute from old result.
        String name = attr1.getName();
        Attribute attr2 = oldResult.getAttribute(name);
        // Only the new result's attributes are enumerated, so attributes present only in the old
        // result are not seen as a change. Collect, score, hidden and token attributes never
        // trigger a modification.
        if (attr1.equals(attr2) == false  &&  isIgnoredAttribute(name) == false)
        {
          // The two results differ.
          if (ResultFilterer.TRACE || ResultFilterer.TRACE_DUMP)
          {
            logComparison("(compare) modification detected on attribute [" + name + "]", newResult, oldResult);
          }
          return true;
        }
      }
    }

    // Otherwise, use only the defined key attributes, and stop immediately
    // when one of them is different.
    else
    {
      for (int i = 0; i < keys.length; i++)
      {
        String attrName = keys[i];
        attrName = ResultFilterer.translateAttributeName(attrName);

        // Verify that the attribute is present.
        Attribute attr1 = newResult.getAttribute(attrName);
        // In this branch, a declared key missing from the new result throws. The all-attributes
        // branch never throws for a missing attribute.
        requireAttribute(attr1, attrName);
        Attribute attr2 = oldResult.getAttribute(attrName);
        // Declared keys are compared even if isIgnoredAttribute would skip them.
        if (attr1.equals(attr2) == false)
        {
          // The two results differ.
          if (ResultFilterer.TRACE || ResultFilterer.TRACE_DUMP)
          {
            logComparison("(compare) modification detected on key attribute = [" + attrName + "]", newResult, oldResult);
          }
          return true;
        }
      }
    }

    // The new result is considered to be a replicate of the former one.
    if (ResultFilterer.TRACE)
    {
    }
    if (ResultFilterer.TRACE_DUMP)
    {
      logComparison("(compare) duplicate result identified", newResult, oldResult);
    }
    return false;
  }


  /**
   * Tells if the attribute should be ignored when comparing two results.
   * @param attrName The attribute name.
   * @return True if the attribute is COLLECT, SCORE, HIDDEN or TOKEN.
   */
  private static boolean isIgnoredAttribute (String attrName)
  {
    // Collect and score are matched by exact label, hidden and token attributes by prefix.
    return (attrName.equals(DataConstants.COLLECT_ATTRIBUTE_LABEL) ||
            attrName.equals(DataConstants.SCORE_ATTRIBUTE_LABEL) ||
            attrName.startsWith(DataConstants.HIDDEN_ATTRIBUTE_PREFIX) ||
            attrName.startsWith(DataConstants.TOKEN_ATTRIBUTE_PREFIX));
  }


  /**
   * Writes the comparison result on the console.
   * @param msg  A custom message preceding the output.
   */
  private static void logComparison (String msg, Result newResult, Result oldResult)
  {
    // Output goes to standard output and is called only when a trace flag is set.
    System.out.println("\ncalrevik.filter: " + msg + "\n\tnew = " + ResultFilterer.describe(newResult)
        + "\n\told = " + ResultFilterer.describe(oldResult));
  }

}
