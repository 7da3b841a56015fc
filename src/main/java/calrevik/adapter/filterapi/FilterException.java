package calrevik.adapter.filterapi;

/**
 * Thrown by a filter that cannot be initialized.
 */
public class FilterException extends Exception
{
  public FilterException(String msg)
  {
    super(msg);
  }

  public FilterException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
