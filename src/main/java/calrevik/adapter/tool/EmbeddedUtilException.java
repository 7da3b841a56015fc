/*
 * Checked exception holding just a message; any cause is attached afterwards through initCause.
 */
package calrevik.adapter.tool;

public class EmbeddedUtilException extends Exception
{
    public EmbeddedUtilException(String message)
    {
        super(message);
    }
}
