/*
 * Servlet that logs a user in from the ticket and user name that SSOFilter stores as request
 * attributes. It builds a PageContext so the session-scoped sessionBean and loginBean can be
 * fetched or created and initialized, as JSP pages would do. It then logs in with a forced ticket
 * credential. After login it stores the ticket in the session, which is what SSOFilter checks
 * together with sessionBean to let later requests through, and forwards to the MAIN_CONTROLLER
 * init parameter.
 */
package calrevik.securityapi.siteminder.client;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import calrevik.data.DataFactory;
import calrevik.data.TicketCredential;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.bean.LoginBean;
import calrevik.jspapi.bean.SessionBean;

/**
 * The purpose of this servlet is to login a user given a user name
 * and a Siteminder token.  Normally the request will be forwarded
 * to from <code>SSOFilter</code>.
 * 
 * GET and POST requests are handled the same way.
 */
public class SSOLogin extends HttpServlet {

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
        IOException {
        doGet(request, response);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Both attributes are null unless the request came through SSOFilter's forward.
        String ticket = (String) request.getAttribute(NEW_SITEMINDER_TICKET);
        TicketCredential ticketCredential = DataFactory.createTicketCredential(
                                                "siteminder", 
                                                (String) request.getAttribute(SITEMINDER_USER_NAME), 
                                                ticket);
        
        PageContext context = createPageContext(request, response);
        HttpSession session = context.getSession();
        
        try {
            // We need this since we are not calling ECI via JSP
            initializeBeans(context);
            
            LoginBean loginBean = getLoginBean(context);
            loginBean.setCredential(ticketCredential);
            loginBean.setForcedLogin(true);
            // If login throws, the session ticket is not set, so SSOFilter sends the next request
            // here again.
            loginBean.login(context);
            // Stored only after a successful login, since SSOFilter treats the session ticket plus
            // sessionBean as logged on.
            session.setAttribute(SSOFilter.SITEMINDER_TICKET, ticketCredential.getTicket());
            context.forward(context.getServletContext().getInitParameter("MAIN_CONTROLLER"));
        } catch (JSPApiException e) {
            // Bean errors surface to the container as a ServletException with the original as
            // cause.
            throw new ServletException("Misconfiguration of ECI server", e);
        }
    }
    
    /**
     * Each bean is fetched, or created and stored, then initialized with this request's context.
     */
    private void initializeBeans(PageContext context) throws JSPApiException {
        SessionBean sessionBean = getSessionBean(context);
        sessionBean.initialize(context);

        LoginBean loginBean = getLoginBean(context);
        sessionBean.initialize(context);
        
        loginBean.initialize(context);
    }

    private SessionBean getSessionBean(PageContext context) throws JSPApiException {
        SessionBean sessionBean;
        
        HttpSession session = context.getSession();
        // Locking the session object makes the check-then-create atomic, so concurrent callers
        // locking the same object store only one bean.
        synchronized(session) {
            sessionBean = (SessionBean) context.getAttribute("sessionBean", PageContext.SESSION_SCOPE);
            
            if (sessionBean == null) {
                sessionBean = new SessionBean();
                sessionBean.initialize(context);
                context.setAttribute("sessionBean", sessionBean, PageContext.SESSION_SCOPE);
            }            
        }
        
        return sessionBean;
    }
    
    private LoginBean getLoginBean(PageContext context) throws JSPApiException {
        LoginBean loginBean;
        
        HttpSession session = context.getSession();
        synchronized(session) {
            loginBean = (LoginBean) context.getAttribute("loginBean", PageContext.SESSION_SCOPE);
            
            if (loginBean == null) {
                loginBean = new LoginBean();
                loginBean.initialize(context);
                context.setAttribute("loginBean", loginBean, PageContext.SESSION_SCOPE);
            }            
        }
        
        return loginBean;
    }    
    
    private PageContext createPageContext(HttpServletRequest request, HttpServletResponse response) {
        // The arguments are: no error page, a session is required, an 8192-byte buffer and
        // autoflush on.
        return JspFactory.getDefaultFactory().getPageContext(this, request, response, null, true, 8192, true);
    }
    
    /**
     * Request attribute keys shared with SSOFilter, which sets them before forwarding here.
     */
    public static final String NEW_SITEMINDER_TICKET = "NEW_SITEMINDER_TICKET";

    public static final String SITEMINDER_USER_NAME = "SITEMINDER_USER_NAME";    
}
