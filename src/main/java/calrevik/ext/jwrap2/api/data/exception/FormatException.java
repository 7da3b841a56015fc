package calrevik.ext.jwrap2.api.data.exception;

/**
 * Thrown when a definition string is not well formed.
 */
public class FormatException extends Exception
{
}
