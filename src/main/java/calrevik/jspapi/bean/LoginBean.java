package calrevik.jspapi.bean;

import javax.servlet.jsp.PageContext;

import calrevik.data.Credential;
import calrevik.jspapi.JSPApiException;

/**
 * The bean that logs the user of an HTTP session in to the server, with a credential, through the
 * client of the session's SessionBean.
 */
public class LoginBean {
    private SessionBean sessionBean;
    private Credential credential;
    private boolean forcedLogin;

    public LoginBean() {
    }

    public void initialize(PageContext context) {
        sessionBean = (SessionBean) context.getAttribute("sessionBean", PageContext.SESSION_SCOPE);
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    /**
     * @param forcedLogin true to end a session the user already has on the server.
     */
    public void setForcedLogin(boolean forcedLogin) {
        this.forcedLogin = forcedLogin;
    }

    public void login(PageContext context) throws JSPApiException {
        try {
            sessionBean.getClient().loginWithCredential(credential, forcedLogin);
        } catch (Exception e) {
            throw new JSPApiException("Login refused by the Calrevik server: " + e, e);
        }
    }
}
