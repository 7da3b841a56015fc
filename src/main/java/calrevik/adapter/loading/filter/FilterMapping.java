/*
 * Pairs a regular expression over backend names with the filter definitions to apply to matching
 * backends, kept in the order they were added. Equality and hash code use only the pattern text,
 * so two mappings built from the same expression count as one.
 */
package calrevik.adapter.loading.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class FilterMapping
{
  private Pattern pattern;

  private List definitions;

  final FilterRepository repository;

  public FilterMapping(FilterRepository repo, String matchString) 
  throws PatternSyntaxException
  {
    this.repository = repo;
    this.pattern = Pattern.compile(matchString);
    this.definitions = new ArrayList();
  }

  public void addDefinition(FilterDefinition def)
  {
    this.definitions.add(def);
  }

  public List getDefinitions()
  {
    return this.definitions;
  }

  public boolean matches(String backend)
  {
    Matcher m = pattern.matcher(backend);
    // matches() requires the whole name to match: pattern "db" accepts "db" but not "db2", while
    // "db.*" accepts both.
    return m.matches();
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof FilterMapping))
    {
      return false;
    }
    FilterMapping that = (FilterMapping) obj;
    String thisPat = null, thatPat = null;
    if (this.pattern != null)
    {
      thisPat = this.pattern.pattern();
    }
    else
    {
      return false;
    }
    if (that == null || that.pattern == null)
    {
      return false;
    }
    else
    {
      thatPat = that.pattern.pattern();
    }
    if (thisPat != null && thatPat != null)
    {
      // Compares source text only, so "a|b" and "b|a" are different mappings even though they
      // accept the same names.
      return thisPat.equals(thatPat);
    }
    return false;
  }

  public int hashCode()
  {
    String pat = "";
    if (this.pattern != null)
    {
      pat = pattern.pattern();
    }
    else
    {
      return 0;
    }
    if (pat != null)
    {
      return pat.hashCode();
    }
    return 0;
  }
}
