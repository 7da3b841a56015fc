package calrevik.server.query;

import javax.mail.Address;
import javax.mail.SendFailedException;

import calrevik.data.Query;
import calrevik.util.ConfigException;
import calrevik.util.Mailer;
import calrevik.util.ReportFormatter;
import calrevik.util.UtilException;

/**
 * "Server side" class for sending query reports.
 * Throws a QueryHandlerException if there is any problem
 *
 */
public class ReportMailer {
	private String configPath;
	private ReportFormatter formatter;
	private Mailer mailer;	
	
	/**
	 * @param configPropertiesPath A location to a properties file used to configure the report mailer
	 * @param smtpHost The smtp host to connect to.
	 *
	 */
	public ReportMailer (String configPropertiesPath, String smtpHost) throws QueryHandlerException {
		configPath = configPropertiesPath;
		try {
			formatter = new ReportFormatter (configPath);
			mailer = new Mailer (smtpHost);	
			// A test mail is sent on construction, so a bad host or config fails here as
			// QueryHandlerException.
			mailer.sendTestMail();
		} catch (Exception e) {
			throw new QueryHandlerException (e.getMessage(), e);
		}
	}	

	/**
	 * A ConfigException gives an empty string rather than null, and sendMail still sends that
	 * empty body.
	 */
	public synchronized String formatReport(Query query, 
			String queryReportConfigPath, boolean isUpdate, String displayTimeZoneId, int maxRows) {
		String result = ""; 
		try {
			result = formatter.format (query, queryReportConfigPath, isUpdate, displayTimeZoneId, maxRows);
		} catch (ConfigException e) {
			//formatting errors yield an empty report
		}		
		return result;
	}
	
	/**
	 * Sends an email report with the given body. Nothing is sent if the body is null.
	 * @throws QueryHandlerException if there is a problem sending the email
	 */
	public synchronized void sendMail (Address from, Address[] to, boolean isAttached, 
			String subjectTry, String body) throws QueryHandlerException {
		// Both failure types are rethrown as QueryHandlerException carrying only their message.
		String errorMsg = null;
		if (body != null) {
			try {
				mailer.sendHtmlString (from, to, null, null, isAttached, subjectTry, body);
			} catch (UtilException e1) {
				errorMsg = e1.getMessage();
			} catch (SendFailedException e2) {
				errorMsg = e2.getMessage();
			}
			if (errorMsg != null)
				throw new QueryHandlerException (errorMsg);
		}
	}
	
	public void sendQueryReport(Address from, Address[] to, boolean isAttached, 
			String subjectTry, Query query, boolean isUpdate, String tz, int maxRows) throws QueryHandlerException {
		String body = formatReport(query, this.configPath, isUpdate, tz, maxRows);
		sendMail (from, to, isAttached, subjectTry, body);
	}
	
	public void sendQueryReportWithTemplate(Address from, Address[] to, boolean isAttached, 
			String subjectTry, Query query, String configPath, boolean isUpdate, String tz, int maxRows) throws QueryHandlerException {
		String body = formatReport(query, configPath, isUpdate, tz, maxRows);
		sendMail (from, to, isAttached, subjectTry, body);
	}	
	
	/**
	 * Releases the formatter and the mailer.
	 */ 
	public void close() {
		releaseResources();
	}
	
	/**
	 * Both fields are nulled, so the mailer cannot be used or closed again afterwards.
	 */
	protected void releaseResources() {
		this.formatter.close();
		this.formatter = null;
		this.mailer.close();
		this.mailer = null;
	}
}
