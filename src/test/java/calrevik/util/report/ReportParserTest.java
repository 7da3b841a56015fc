/*
 * Parses RTL templates from strings with ReportParser.createTree and checks the Node2 tree through
 * ReportTree's getters. It covers the four top-level parts, the locale, the separator, the loop
 * body and its attribute loop. It also covers the null getters when parts are absent, and the line
 * and expected token in a ParseException2.
 */
package calrevik.util.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

/**
 * An RTL template parses into the tree the report writer walks.
 */
public class ReportParserTest {

	/**
	 * Text before <loop_res> forms the header, the loop body forms the result part, <separator>
	 * forms its own part, and the trailing "end" forms the footer, which gives the four children
	 * checked below.
	 */
	private static final String TEMPLATE = "<locale=\"fr\">\n<h1><query name></h1>\n"
			+ "<loop_res><a href=\"<hrefvalue name=\"url\">\"><attrvalue name=\"title\"></a>\n"
			+ "<if_attr_def name=\"date\">(<attrvalue name=\"date\">)</if_attr_def>\n"
			+ "<loop_attr exclude=\"title,url\"><current_attr_name>=<current_attr_value></loop_attr>\n"
			+ "</loop_res><separator><hr></separator>\nend";

	@Test
	public void templateParsesIntoHeaderResultSeparatorAndFooter() throws Exception {
		Node2 top = new ReportParser(new StringReader(TEMPLATE)).createTree();
		assertEquals(4, top.jjtGetNumChildren());
		int[] types = { NodeConstants.GENERAL_HEADER, NodeConstants.RESULT, NodeConstants.SEP_RESULT,
				NodeConstants.GENERAL_FOOTER };
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], top.jjtGetChild(i).getType());
		}
		assertEquals("fr", ReportTree.getLocale(top));
		// getGrabber returns the separator part, whose first child holds its literal text.
		assertEquals("<hr>", ReportTree.getGrabber(top).jjtGetChild(0).getText());

		Node2 result = ReportTree.getRefiner(top);
		assertEquals("<a href=\"", result.jjtGetChild(0).getText());
		assertEquals(NodeConstants.HREF_VALUE, result.jjtGetChild(1).getType());
		assertEquals("url", result.jjtGetChild(1).getText());
		assertEquals(NodeConstants.ATTR_VALUE, result.jjtGetChild(3).getType());

		// find locates the IFDEF node inside the result part, and its first child carries the name
		// of the attribute being tested.
		Node2 ifdef = ReportTree.find(result, NodeConstants.IFDEF);
		assertEquals("date", ifdef.jjtGetChild(0).getText());
		assertEquals(NodeConstants.IFDEF_ATTR, ifdef.jjtGetChild(0).getType());

		Node2 picker = ReportTree.getPicker(top);
		assertEquals(NodeConstants.EXCLUDE_ATTRIBUTES, picker.getType());
		Node2 excluded = picker.jjtGetChild(0);
		assertEquals(NodeConstants.EXCLUDE_LIST, excluded.getType());
		// The exclude list "title,url" gives one child per name, so index 1 is "url".
		assertEquals("url", excluded.jjtGetChild(1).getText());
		assertEquals(NodeConstants.CURRENT_ATTR_NAME, picker.jjtGetChild(1).getType());
		assertEquals(NodeConstants.CURRENT_ATTR_VALUE, picker.jjtGetChild(3).getType());
	}

	@Test
	public void templateWithoutSeparatorOrLocale() throws Exception {
		Node2 top = new ReportParser(new StringReader("<loop_res><attrvalue name=\"title\"></loop_res>"))
				.createTree();
		assertNull(ReportTree.getGrabber(top));
		assertNull(ReportTree.getLocale(top));
		assertNull(ReportTree.getPicker(top));
	}

	@Test
	public void syntaxErrorNamesLineAndExpectedToken() throws Exception {
		try {
			new ReportParser(new StringReader("<p>\n<loop_res><attrvalue name=\"title\"></p>")).createTree();
			fail("a template without </loop_res> parsed");
		} catch (ParseException2 e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("at line 2") > 0);
			assertTrue(e.getMessage(), e.getMessage().indexOf("\"</loop_res>\"") > 0);
		}
	}
}
