package calrevik.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import calrevik.data.Attribute;
import calrevik.data.DataException;
import calrevik.data.Query;
import calrevik.data.Result;
import calrevik.util.report.Node2;
import calrevik.util.report.NodeConstants;

/**
 * Writes the HTML report of a query and its results from the parts of a
 * parsed RTL template (see <code>calrevik.util.report.ReportTree</code>):
 * the general header of the tree, the result block (refiner) for each
 * result with the separator (grabber) between two results, then the general
 * footer. The attribute block (picker) of the result block is written for
 * each attribute of the result that it does not leave out.
 */
public class ReportWriter implements NodeConstants {

	private Node2 trigger;
	private Node2 refiner;
	private Node2 grabber;
	/** names of the attributes the attribute block leaves out */
	private Vector skipped = new Vector();
	private Locale locale;
	private String embeddedServletUrl;
	private String host;
	private int port;
	private TimeZone timeZone;
	private StringBuffer report = new StringBuffer();

	/**
	 * @param embeddedServletUrl url of the servlet that serves embedded
	 * objects, where {0} and {1} stand for the host and the port; null for
	 * http://{0}:{1}/get
	 */
	public ReportWriter(Node2 trigger, Node2 refiner, Node2 grabber,
			Node2 picker, String locale, String embeddedServletUrl,
			String host, int port) {
		this.trigger = trigger;
		this.refiner = refiner;
		this.grabber = grabber;
		this.locale = (locale == null) ? Locale.getDefault() : new Locale(locale);
		this.host = host;
		this.port = port;
		this.embeddedServletUrl = MessageFormat.format(
				(embeddedServletUrl == null) ? "http://{0}:{1}/get" : embeddedServletUrl,
				new Object[] { host, String.valueOf(port) });
		if (picker != null && picker.getType() == EXCLUDE_ATTRIBUTES) {
			collectNames(picker.jjtGetChild(0), skipped);
		} else if (picker != null && picker.getType() == REMAINING_ATTRIBUTES) {
			collectNames(refiner, skipped);
		}
	}

	/**
	 * Writes the report of all the results of the query, with the date in
	 * the default time zone.
	 * @param ranking true to keep the order of the query, false to sort the
	 * results on the value of <code>sortAttribute</code>
	 * @param newOnly true to report only the new results
	 */
	public void buildReport(Query query, boolean ranking,
			String sortAttribute, boolean newOnly) {
		buildReport(query, ranking, sortAttribute, newOnly, null, -1);
	}

	/**
	 * Writes the report of the query.
	 * @param timeZoneId the time zone of the query date, null for the default one
	 * @param maxRows the most results written, -1 for all
	 */
	public void buildReport(Query query, boolean ranking,
			final String sortAttribute, boolean newOnly, String timeZoneId,
			int maxRows) {
		timeZone = (timeZoneId == null) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
		Vector results = new Vector();
		Enumeration e = query.getResults();
		while (e.hasMoreElements()) {
			Result r = (Result) e.nextElement();
			if (!newOnly || r.getStatus() == Result.NEW) {
				results.addElement(r);
			}
		}
		if (!ranking && sortAttribute != null) {
			Collections.sort(results, new Comparator() {
				public int compare(Object a, Object b) {
					String va = value((Result) a, sortAttribute);
					String vb = value((Result) b, sortAttribute);
					if (va == null || vb == null) {
						return (va == null ? 1 : 0) - (vb == null ? 1 : 0);
					}
					return va.compareTo(vb);
				}
			});
		}
		if (maxRows >= 0 && results.size() > maxRows) {
			results.setSize(maxRows);
		}
		report.setLength(0);
		write(trigger.jjtGetChild(0), query, null, null);
		for (int i = 0; i < results.size(); i++) {
			if (i > 0 && grabber != null) {
				write(grabber, query, null, null);
			}
			write(refiner, query, (Result) results.elementAt(i), null);
		}
		write(trigger.jjtGetChild(trigger.jjtGetNumChildren() - 1), query, null, null);
	}

	public String getReport() {
		return report.toString();
	}

	/**
	 * Writes the children of <code>node</code> for the given result and
	 * attribute of the attribute block.
	 */
	private void write(Node2 node, Query query, Result result, Attribute current) {
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			Node2 n = node.jjtGetChild(i);
			switch (n.getType()) {
			case HTML:
				report.append(n.getText());
				break;
			case QUERY_NAME:
				report.append(escape(query.getName()));
				break;
			case QUERY_DEF:
				report.append(escape(query.toUser()));
				break;
			case QUERY_DATE:
				DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale);
				format.setTimeZone(timeZone);
				report.append(format.format(new Date()));
				break;
			case QUERY_NB_RES:
				report.append(query.getNbrResults());
				break;
			case QUERY_NB_NEW_RES:
				int count = 0;
				for (Enumeration e = query.getResults(); e.hasMoreElements();) {
					if (((Result) e.nextElement()).getStatus() == Result.NEW) {
						count++;
					}
				}
				report.append(count);
				break;
			case QUERY_UID:
				report.append(query.getUid());
				break;
			case WEB_HOST:
				report.append(host);
				break;
			case WEB_PORT:
				report.append(port);
				break;
			case ATTR_VALUE:
				report.append(escape(value(result, n.getText())));
				break;
			case HREF_VALUE:
				report.append(href(result.getAttribute(n.getText())));
				break;
			case URL_ENCODED:
				try {
					String v = value(result, n.getText());
					report.append((v == null) ? "" : URLEncoder.encode(v, "UTF-8"));
				} catch (UnsupportedEncodingException ex) {
					throw new RuntimeException(ex.toString());
				}
				break;
			case IFDEF:
				if (value(result, n.jjtGetChild(0).getText()) != null) {
					write(n, query, result, current);
				}
				break;
			case ALL_ATTRIBUTES:
			case EXCLUDE_ATTRIBUTES:
			case REMAINING_ATTRIBUTES:
				for (Enumeration e = result.getAttributes(); e.hasMoreElements();) {
					Attribute a = (Attribute) e.nextElement();
					if (!a.isHidden() && !skipped.contains(a.getName())) {
						write(n, query, result, a);
					}
				}
				break;
			case CURRENT_ATTR_NAME:
				report.append(escape(current.getName()));
				break;
			case CURRENT_ATTR_VALUE:
				report.append(escape(current.getValue()));
				break;
			default:
				// the locale and the names of the attributes: nothing to write
			}
		}
	}

	/**
	 * @return the value of the named attribute of the result, or null when
	 * it has none or an empty one
	 */
	private static String value(Result result, String name) {
		Attribute a = result.getAttribute(name);
		if (a == null || a.getValue() == null || a.getValue().length() == 0) {
			return null;
		}
		return a.getValue();
	}

	/**
	 * @return the link to the attribute: the url of the embedded object it
	 * refers to, else its value
	 */
	private String href(Attribute a) {
		if (a == null) {
			return "";
		}
		if (a.isObjectReference()) {
			try {
				return embeddedServletUrl + "/" + a.packageEmbeddedRefInUrl();
			} catch (DataException e) {
				// not a usable reference: its value is the link
			}
		}
		return escape(a.getValue());
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return StringUtil.replace(text, new String[] { "&", "<", ">", "\"" },
				new String[] { "&amp;", "&lt;", "&gt;", "&quot;" }, true);
	}

	/**
	 * Adds to <code>names</code> the attribute names of the nodes under
	 * <code>node</code>.
	 */
	private static void collectNames(Node2 node, Vector names) {
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			Node2 n = node.jjtGetChild(i);
			switch (n.getType()) {
			case ATTR_VALUE:
			case HREF_VALUE:
			case URL_ENCODED:
			case IFDEF_ATTR:
			case EXCLUDED_ATTR:
				names.addElement(n.getText());
				break;
			default:
				collectNames(n, names);
			}
		}
	}
}
