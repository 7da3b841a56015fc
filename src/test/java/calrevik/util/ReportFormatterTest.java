/*
 * Formats queries with ReportFormatter, once with the shipped English mail template and twice with
 * small templates written to temporary files. In the tag language used here, <query ...> prints
 * query fields, <loop_res> repeats over results, <attrvalue> prints one attribute and <loop_attr
 * remaining> lists the attributes not yet printed. bundles() loads the message bundles and sets
 * calrevik.jsp.host once for the whole class.
 */
package calrevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import calrevik.data.DataConstants;
import calrevik.data.DataFactory;
import calrevik.data.DomainConfig;
import calrevik.data.EditableQuery;
import calrevik.data.EditableResult;
import calrevik.data.Result;

/**
 * A scheduled query's results are formatted with the shipped mail report template.
 */
public class ReportFormatterTest {

	@BeforeClass
	public static void bundles() throws Exception {
		ResourceBundle.init(new ServerResourceManagerImpl());
		ResourceBundle.loadBundle("en");
		System.setProperty("calrevik.jsp.host", "127.0.0.1");
	}

	/**
	 * Builds query 3 with the text "Coffee <news>" in a new News domain, with one result per
	 * title, each holding a title and a URL. Only the second result also gets a date, so templates
	 * can be checked on an optional attribute.
	 */
	private static EditableQuery query(String[] titles) throws Exception {
		EditableQuery q = DataFactory.createQuery(3L, "Coffee <news>",
				DomainConfig.getConfig(0L).createNewDomain("News"));
		Vector results = new Vector();
		for (int i = 0; i < titles.length; i++) {
			EditableResult r = DataFactory.createResult("News");
			r.addAttribute(DataFactory.createAttribute("title", titles[i]));
			r.addAttribute(DataFactory.createAttribute(DataConstants.URL_ATTRIBUTE_LABEL,
					"http://www.vendor.example/" + i));
			if (i == 1) {
				r.addAttribute(DataFactory.createAttribute(DataConstants.DATE_ATTRIBUTE_LABEL, "1999-11-15"));
			}
			results.addElement(r);
		}
		q.addResults(results);
		return q;
	}

	@Test
	public void formatsAQueryWithTwoResults() throws Exception {
		String html = new ReportFormatter("MailReport").format(query(new String[] { "Beans & cups", "Roasting" }),
				"www/docs/conf/MailerReport_en.rtl", false, "UTC", -1);
		// Markup in the query text and titles is escaped: < and > become &lt; and &gt;, and &
		// becomes &amp;.
		assertTrue(html, html.indexOf("<h2>Query Coffee &lt;news&gt;</h2>") > 0);
		assertTrue(html, html.indexOf("Results: 2 (new: 2)") > 0);
		int first = html.indexOf("<a href=\"http://www.vendor.example/0\">Beans &amp; cups</a>");
		int separator = html.indexOf("<hr>");
		int second = html.indexOf("<a href=\"http://www.vendor.example/1\">Roasting</a>");
		// Results appear in order, with the <hr> separator between them.
		assertTrue(html, 0 < first && first < separator && separator < second);
		// the date block is written for the result that has a date only
		assertEquals(html.indexOf("1999-11-15"), html.lastIndexOf("1999-11-15"));
		assertTrue(html, html.indexOf("1999-11-15") > second);
		assertTrue(html, html.trim().endsWith("</html>"));
	}

	/**
	 * Writes the template text to a temporary .rtl file, deleted at JVM exit, and returns its path
	 * for format().
	 */
	private static String template(String text) throws Exception {
		File template = File.createTempFile("report", ".rtl");
		template.deleteOnExit();
		FileWriter w = new FileWriter(template);
		w.write(text);
		w.close();
		return template.getPath();
	}

	@Test
	public void updateReportsNewResultsUpToMaxRowsWithTheirRemainingAttributes() throws Exception {
		EditableQuery q = query(new String[] { "old", "new", "newer" });
		((EditableResult) q.getResult(0)).setStatus(Result.OLD);
		// With the flag true the old result is skipped, so after the count the listing starts with
		// "new".
		String html = new ReportFormatter(null).format(q, template("<query nb_new_results>"
				+ "<loop_res>[<attrvalue name=\"title\">|<loop_attr remaining><current_attr_name>=<current_attr_value>;</loop_attr>]"
				+ "</loop_res>"), true, null, 1);
		assertTrue(html, html.startsWith("2[new|"));
		assertTrue(html, html.indexOf("URL=http://www.vendor.example/1;") > 0);
		assertTrue(html, html.indexOf("date=1999-11-15;") > 0);
		// attrvalue already printed the title, so loop_attr remaining leaves it out; URL and date
		// are listed under the labels URL and date.
		assertEquals(html, -1, html.indexOf("title="));
		assertTrue(html, html.endsWith(";]"));
	}

	@Test
	public void templateSyntaxErrorIsAConfigException() throws Exception {
		// The template opens loop_res but never closes it.
		String path = template("<loop_res><attrvalue name=\"title\">");
		try {
			new ReportFormatter(null).format(query(new String[] { "one" }), path, false, null, -1);
			fail("a template without </loop_res> was used");
		} catch (ConfigException e) {
			// The message names both the template file and the missing closing tag.
			assertTrue(e.getMessage(), e.getMessage().indexOf(path) > 0);
			assertTrue(e.getMessage(), e.getMessage().indexOf("</loop_res>") > 0);
		}
	}
}
