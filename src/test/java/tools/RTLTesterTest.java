/*
 * Runs RTLTester in a child JVM through LicensedRun against a temporary install tree whose only
 * domain is computer/Netscape. It checks the HTML report a template yields, or the parse error
 * RTLTester prints instead.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import calrevik.adapter.tool.LicensedRun;
import calrevik.server.security.TestLicence;
import calrevik.util.ConfigRoot;

/**
 * RTLTester, through its main in a JVM of its own behind a licence signed with a key made here, writes the report
 * of its made-up results with a template, or prints the template's syntax error.
 */
public class RTLTesterTest {
	/**
	 * One folder for the whole class; each run adds new temporary files to it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Its key string is passed to LicensedRun, and its licence file is written in installTree.
	 */
	private static TestLicence licence = new TestLicence();
	private static File docs;

	@BeforeClass
	public static void installTree() throws Exception {
		docs = new File(tmp.getRoot(), "www/docs");
		new File(tmp.getRoot(), "lib/wrapper").mkdirs();
		new File(tmp.getRoot(), "www/wrappers").mkdirs();
		File conf = new File(docs, "conf");
		conf.mkdirs();
		// Copies the shipped conf files from the working directory's www/docs/conf, so tests must
		// run from the project root.
		File[] files = new File("www/docs/conf").listFiles();
		for (int i = 0; i < files.length; i++) {
			Files.copy(files[i].toPath(), new File(conf, files[i].getName()).toPath());
		}
		// the back end of RTLTester's made-up results
		Files.write(new File(conf, "domains.conf").toPath(), "calrevik.domains=computer/Netscape\n".getBytes());
		// The licence goes under the default licence file name, the same path run hands to
		// LicensedRun.
		licence.write(TestLicence.defaultLines(), new File(conf, ConfigRoot.DEFAULT_LICENSE_FILE));
	}

	/** @return what RTLTester prints */
	private static String run(String template, File report) throws Exception {
		// Each run writes the template to a new temporary file and sends all of RTLTester's output
		// to another.
		File rtl = tmp.newFile();
		Files.write(rtl.toPath(), template.getBytes());
		File out = tmp.newFile();
		// LicensedRun takes the key string and licence path, then the class to run and its
		// arguments: -p the docs folder, -d the domain, -f the template, -o the report. Output
		// goes to a file, so nothing has to be read before waitFor.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), LicensedRun.class.getName(), licence.getKeyString(),
				new File(docs, "conf/" + ConfigRoot.DEFAULT_LICENSE_FILE).getPath(), "tools.RTLTester",
				"-p", docs.getPath(), "-d", "computer/Netscape", "-f", rtl.getPath(), "-o", report.getPath())
				.redirectErrorStream(true).redirectOutput(out).start();
		// The exit code is 0 even when the template fails to parse, as the second test relies on.
		assertEquals(0, p.waitFor());
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	@Test
	public void writesTheReportOfItsMadeUpResults() throws Exception {
		File report = new File(tmp.getRoot(), "report.html");
		// The header prints the query name and result count, each result prints a link line, and
		// the separator adds a newline between results.
		String out = run("<h1><query name>: <query nb_results></h1>\n<loop_res><a href=\"<hrefvalue name=\"URL\">\">"
				+ "<attrvalue name=\"title\"></a></loop_res><separator>\n</separator>", report);
		assertTrue(out, out.indexOf("Parsing finished") != -1);
		String html = new String(Files.readAllBytes(report.toPath()), "UTF-8");
		String[] lines = html.split("\n");
		// The query is named "test" and has 5 results, so the header line plus 5 result lines make
		// 6 lines.
		assertEquals(html, "<h1>test: 5</h1>", lines[0]);
		assertEquals(html, 6, lines.length);
		// The last result line carries title4, so the results are numbered 0 to 4.
		assertEquals("<a href=\"http://www.vendor.example/askonce/test_4\">title4</a>", lines[5]);
	}

	@Test
	public void printsTheSyntaxErrorOfATemplate() throws Exception {
		File report = new File(tmp.getRoot(), "none.html");
		String out = run("<loop_res>\n<attrvalue name=\"title\">", report);
		assertTrue(out, out.indexOf("RTLTester: unable to generate report, caught: "
				+ "calrevik.util.report.ParseException2: Encountered \"<EOF>\" at line 2") != -1);
		assertFalse(report.exists());
	}
}
