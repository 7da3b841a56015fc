/*
 * Sends mail through Mailer to an in-process GreenMail SMTP server and inspects what arrives.
 * startSmtp and stopSmtp bracket each test, so every test sees a fresh server with no received
 * messages, and the mail.smtp.port system property points at that server's port only while the
 * test runs.
 */
package calrevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class MailerTest {

  private GreenMail smtp;
  private int port;

  @Before
  public void startSmtp() throws Exception {
    // Binding to port 0 lets the system pick a free port; the socket is closed at once so the SMTP
    // server can bind that port.
    ServerSocket s = new ServerSocket(0);
    port = s.getLocalPort();
    s.close();
    smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
    // The Mailer under test is given only a host name, and the port is passed through this system
    // property.
    System.setProperty("mail.smtp.port", String.valueOf(port));
  }

  @After
  public void stopSmtp() {
    System.getProperties().remove("mail.smtp.port");
    smtp.stop();
  }

  @Test
  public void sendsReportInlineAndAttached() throws Exception {
    Mailer mailer = new Mailer("127.0.0.1");
    mailer.sendTestMail();
    Address from = new InternetAddress("calrevik@127.0.0.1");
    Address[] to = InternetAddress.parse("user@127.0.0.1", false);
    // With the flag false the HTML is sent inline as a text/html message; with true, in the next
    // call, it becomes a multipart message whose first part is an attachment named report.html.
    mailer.sendHtmlString(from, to, null, null, false, "Report", "<html><b>3 new results</b></html>");
    mailer.sendHtmlString(from, to, null, null, true, "Report 2", "<html>attached</html>");
    mailer.close();

    MimeMessage[] got = smtp.getReceivedMessages();
    // Only the two reports arrive, so sendTestMail leaves no message on the server.
    assertEquals(2, got.length);
    assertEquals("Report", got[0].getSubject());
    assertTrue(got[0].getContentType().startsWith("text/html"));
    assertTrue(GreenMailUtil.getBody(got[0]).indexOf("3 new results") >= 0);
    MimeMultipart parts = (MimeMultipart) got[1].getContent();
    assertEquals("report.html", parts.getBodyPart(0).getFileName());
    assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).indexOf("attached") >= 0);
  }

  @Test
  public void unreachableServerIsAnUtilException() throws Exception {
    // Stopping the server makes the connection fail. The bundles are loaded because the error text
    // comes from them, and that text ends with the port after the host.
    smtp.stop();
    ResourceBundle.init(new ServerResourceManagerImpl());
    ResourceBundle.loadBundle("en");
    try {
      new Mailer("127.0.0.1").sendTestMail();
      fail();
    } catch (UtilException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot reach the mail server 127.0.0.1:"));
    }
  }
}
