package calrevik.jspapi.bean;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;

import calrevik.client.ApplicationController;
import calrevik.client.BasicClient;
import calrevik.client.ClientConfig;
import calrevik.jspapi.JSPApiException;

/**
 * The bean of an HTTP session: the session's client of the server. The clients of the web application
 * share one ApplicationController, made from the client properties file that the context parameter
 * CLIENT_CONFIG names (a path in the web application) and kept in the application scope.
 */
public class SessionBean {
    private BasicClient client;

    public SessionBean() {
    }

    public void initialize(PageContext context) throws JSPApiException {
        if (client != null)
            return;
        try {
            client = new BasicClient(getApplicationController(context.getServletContext()));
        } catch (Exception e) {
            throw new JSPApiException("Unable to reach the Calrevik server: " + e, e);
        }
    }

    BasicClient getClient() {
        return client;
    }

    private static ApplicationController getApplicationController(ServletContext application) throws Exception {
        synchronized (application) {
            ApplicationController controller = (ApplicationController) application.getAttribute("applicationController");
            if (controller == null) {
                String path = application.getInitParameter("CLIENT_CONFIG");
                controller = new ApplicationController(new ClientConfig(new File(application.getRealPath(path))));
                application.setAttribute("applicationController", controller);
            }
            return controller;
        }
    }
}
