package calrevik.wrapper.update;

/*--------------------------------------------------------
 * file: SherlockFormatException.java
 *--------------------------------------------------------
 * This exception is thrown if a sherlock backend file
 * is found to be malformed.
 */

public class SherlockFormatException
  extends Exception
{
    /**
     * The message is either the offending file name or a localized error text.
     */
    public SherlockFormatException(String x)
    {
        super(x);
    }
    
}
