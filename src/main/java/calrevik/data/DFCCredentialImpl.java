/*
 * Reports the inherited user as this password credential's name.
 */
package calrevik.data;

public class DFCCredentialImpl extends AbstractDFCCredential implements PasswordCredential
{
	private static final long serialVersionUID = 123l;

	public String getName()
	{
		return getUser();
	}
}
