package calrevik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import calrevik.data.Query;
import calrevik.util.report.Node2;
import calrevik.util.report.ReportParser;
import calrevik.util.report.ReportTree;

/**
 * Formats the results of a query as an HTML report, with an RTL template.
 */
public class ReportFormatter {

	private String configPath;

	/**
	 * @param configPath the RTL template used when <code>format</code> is
	 * given none
	 */
	public ReportFormatter(String configPath) {
		this.configPath = configPath;
	}

	/**
	 * Formats the report of the query with the RTL template at
	 * <code>reportConfigPath</code>, or at the formatter's path when that is
	 * null. When the path names no file, the template is the server's
	 * scheduled query report (<code>ServerConfig.getScheduledQueryReportFile</code>).
	 * @param isUpdate true to report only the new results
	 * @param displayTimeZoneId the time zone of the query date
	 * @param maxRows the most results reported, -1 for all
	 * @throws ConfigException if the template cannot be read or parsed
	 */
	public String format(Query query, String reportConfigPath, boolean isUpdate,
			String displayTimeZoneId, int maxRows) throws ConfigException {
		String path = (reportConfigPath != null) ? reportConfigPath : configPath;
		File file = (path == null) ? null : new File(path);
		if (file == null || !file.isFile()) {
			file = ServerConfig.getScheduledQueryReportFile();
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			Node2 tree = new ReportParser(in).createTree();
			ReportWriter writer = new ReportWriter(tree, ReportTree.getRefiner(tree),
					ReportTree.getGrabber(tree), ReportTree.getPicker(tree),
					ReportTree.getLocale(tree),
					System.getProperty("calrevik.server.embeddedObjectServletUrl"),
					ServerConfig.getJspHost(), Integer.parseInt(ServerConfig.getJspPort()));
			writer.buildReport(query, true, null, isUpdate, displayTimeZoneId, maxRows);
			return writer.getReport();
		} catch (Exception e) {
			throw new ConfigException(ResourceBundle.getCompoundMessage(
					"ReportFormatter.TemplateError", new Object[] { e.getMessage() }),
					file.getPath(), e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// the report is made
			}
		}
	}

	/**
	 * Nothing is held between two reports: nothing to release.
	 */
	public void close() {
	}
}
