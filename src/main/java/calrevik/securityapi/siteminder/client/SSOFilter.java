package calrevik.securityapi.siteminder.client;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import calrevik.jspapi.bean.SessionBean;

/**
 * Servlet Filter that is use to check whether the request has a Siteminder
 * token. If the the token is not part of the HTTP session it will assume
 * the user has not logged in yet. It will delegate to
 * <code>SSOLogin</code> passing the Siteminder token and the
 * user name.
 * 
 * The initialization parameter userNameHeader is to use to configure the
 * name of the request header that will contain the user name. The
 * initialization parameter cookie is use to configure the name of the
 * HTTP cookie that contains the Siteminder token.
 */
public final class SSOFilter implements Filter {
    
    private FilterConfig filterConfig;

    private String cookieName;

    private String headerName;
    
    public  static final String SITEMINDER_TICKET = "SITEMINDER_TICKET";

    /**
     * The init parameter "cookie" defaults to SMSESSION, and userNameHeader defaults to sm_user.
     */
    public void init(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
        
        cookieName = filterConfig.getInitParameter("cookie");
        if ( cookieName == null) {
            cookieName = "SMSESSION";
        }
        
        headerName = filterConfig.getInitParameter(SM_USERDN_HEADER_INIT_PARAM);
        if ( headerName == null) {
            // The default header name used by siteminder
            headerName = "sm_user"; 
        }        
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
        ServletException {
        
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        
        
        Cookie[] cookies =  httpRequest.getCookies();
        String ticket = null;
        if ( cookies != null) {
            // If several cookies share the name, the last one wins.
            for ( int i = 0; i < cookies.length; ++i) {
                Cookie cookie = cookies[i];
                if ( cookie.getName().equals(cookieName)) {
                    ticket = cookie.getValue();
                }
            }
        }
        
        // A request without the token cookie is rejected rather than passed along.
        if ( ticket == null ) {
            throw new ServletException("Siteminder plugin is misconfigured, no cookie named "+ cookieName +" found in the request.");
        }
        
        String userName = httpRequest.getHeader(headerName);        
        // A missing header gives an empty user name, which is still sent to login.
        if ( userName == null ) {
            userName = "";
        }
        
        // getSession(false) avoids creating a session just to make this check.
        HttpSession session = httpRequest.getSession(false);
        String httpTicket = null;
        SessionBean sessionBean = null;
        
        if (session != null) {
            httpTicket = (String) session.getAttribute(SITEMINDER_TICKET);
            sessionBean = (SessionBean) session.getAttribute("sessionBean");
        }
        
        // Both the ticket stored by SSOLogin and the session bean are required. If either is
        // missing, the user is logged in again.
        if ( httpTicket != null && sessionBean != null) {
            // The user is logged on, continue normal processing.
            chain.doFilter(request, response);
        } else {
            // we need to login the user in.
            request.setAttribute(SSOLogin.NEW_SITEMINDER_TICKET, ticket);
            request.setAttribute(SSOLogin.SITEMINDER_USER_NAME, userName);
            // The ticket and user name reach the login servlet only as request attributes across
            // this forward.
            filterConfig.getServletContext().getRequestDispatcher("/siteminderLogin").forward(request, response);
        }
    }
    public static final String SM_USERDN_HEADER_INIT_PARAM = "userNameHeader";
}
