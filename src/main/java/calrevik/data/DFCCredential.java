/*
 * Declares a credential made of a user, password, domain, a user argument, an application id and
 * an application token, each with a getter and a setter.
 */
package calrevik.data;

public interface DFCCredential extends Credential
{
    public String getUser();

    public String getPassword();

    public String getDomain();

    public String getUserArg1();

    public String getApplicationId();

    public String getApplicationToken();

    public void setUser(String user);

    public void setPassword(String password);

    public void setDomain(String domain);

    public void setUserArg1(String userArg1);

    public void setApplicationId(String notificationId);

    public void setApplicationToken(String applicationToken);
}
