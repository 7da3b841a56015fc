/*
 * Sends HTML mail through one javax.mail Session, built once in the constructor for the given SMTP
 * host. sendTestMail only opens and closes an SMTP connection. sendHtmlString builds a message
 * whose HTML is either the body or a single attachment, then sends it. close drops the session, so
 * it must be the last call, as both send methods use that session.
 */
package calrevik.util;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends HTML mails through an SMTP server.
 * <p>Other javax.mail settings (e.g. <code>mail.smtp.port</code>) are taken
 * from the system properties.</p>
 */
public class Mailer {

  private static final String HTML_TYPE = "text/html; charset=UTF-8";
  private static final String ATTACHMENT_NAME = "report.html";

  private String smtpHost;
  private Session session;

  public Mailer(String smtpHost) {
    this.smtpHost = smtpHost;
    // The system properties are only defaults of this copy, so setting the host here leaves them
    // unchanged.
    Properties props = new Properties(System.getProperties());
    props.put("mail.smtp.host", smtpHost);
    this.session = Session.getInstance(props);
  }

  /** Checks that the SMTP server answers. */
  public void sendTestMail() throws UtilException {
    try {
      Transport transport = session.getTransport("smtp");
      // connect() takes the host from the session properties, and no message is sent.
      transport.connect();
      transport.close();
    } catch (MessagingException e) {
      throw new UtilException(ResourceBundle.getCompoundMessage("Mailer.NoServer",
          new Object[] { smtpHost, e.getMessage() }));
    }
  }

  /**
   * Sends the HTML text as the body of the mail, or as an attached file
   * when isAttached is true. cc and bcc may be null.
   */
  public void sendHtmlString(Address from, Address[] to, Address[] cc, Address[] bcc,
      boolean isAttached, String subject, String htmlBody)
      throws UtilException, SendFailedException {
    try {
      MimeMessage message = new MimeMessage(session);
      message.setFrom(from);
      message.setRecipients(Message.RecipientType.TO, to);
      if (cc != null) message.setRecipients(Message.RecipientType.CC, cc);
      if (bcc != null) message.setRecipients(Message.RecipientType.BCC, bcc);
      // The subject is encoded as UTF-8, like the body's charset.
      message.setSubject(subject, "UTF-8");
      message.setSentDate(new Date());
      // The same handler with HTML_TYPE is used for the inline body and for the attachment.
      DataHandler html = new DataHandler(new ByteArrayDataSource(htmlBody, HTML_TYPE));
      if (isAttached) {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(html);
        part.setFileName(ATTACHMENT_NAME);
        part.setDisposition(MimeBodyPart.ATTACHMENT);
        // The multipart holds only the attachment, so the mail has no text body.
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(part);
        message.setContent(multipart);
      } else {
        message.setDataHandler(html);
      }
      Transport.send(message);
    } catch (SendFailedException e) {
      throw e;
    } catch (MessagingException e) {
      throw new UtilException(ResourceBundle.getCompoundMessage("Mailer.SendError",
          new Object[] { smtpHost, e.getMessage() }));
    } catch (UnsupportedEncodingException e) {
      throw new UtilException(e.getMessage());
    }
  }

  /** Releases the mail session. */
  public void close() {
    session = null;
  }
}
