package calrevik.data;

/**
 * Invoked after errors involving backend data.
 */
public interface BackendInfoErrorHandler
{
	/**
	 * Handle an illegal argument passed through the
	 * properties object.
	 * <P>
	 * 
	 * @param pName Name of the property.
	 * @param backendId String uniquely indentifying the calreVik backend.
	 * @param e Exception that occured.
	 */
	public void handle( String pName, String backendId, IllegalArgumentException e);
}
