/*
 * Exercises DOMManager's XPath helpers on a small filters document, and its round trip from
 * parsing to serializing. The instance methods work on the document loaded by loadXML, while the
 * static ones take a node or document and resolve the expression relative to it.
 */
package calrevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import org.junit.Test;

public class DOMManagerTest {

  /**
   * Two filter entries, the first with one param, and a filter-chain whose own filter child only
   * names a filter.
   */
  private static final String FILTERS = "<filters>"
      + "<filter><filter-name>lower</filter-name><class-name>a.Lower</class-name>"
      + "<param><name>x</name><value>1</value></param></filter>"
      + "<filter><filter-name>upper</filter-name><class-name>a.Upper</class-name></filter>"
      + "<filter-chain><apply-to>*</apply-to><filter>lower</filter></filter-chain>"
      + "</filters>";

  @Test
  public void selectsNodesByXPath() throws Exception {
    DOMManager manager = new DOMManager();
    manager.loadXML(new StringReader(FILTERS));
    // The chain's filter element is a child of filter-chain, not of filters, so the count is 2.
    NodeList filters = manager.getNodeList("//filters/filter");
    assertEquals(2, filters.getLength());
    Element name = (Element) DOMManager.getNode(filters.item(1), "filter-name");
    assertEquals("upper", DOMManager.getTextFromElement(name).getData());
    NodeList params = DOMManager.getNodeList(filters.item(0), "param");
    assertEquals(1, params.getLength());
    // Relative paths can climb: "../.." goes from param to filter to filters.
    assertEquals("filters", DOMManager.getNode(params.item(0), "../..").getNodeName());
    // A relative path that matches nothing yields null, not an exception.
    assertNull(DOMManager.getNode(filters.item(1), "param"));
  }

  @Test
  public void writesBackWhatItParsed() throws Exception {
    Document doc = DOMManager.parseXML(new StringReader(
        "<project><property name='bundleName' value='Demo'/></project>"));
    Node p = DOMManager.getNode(doc, "/project//property[@name='bundleName']");
    ((Element) p).setAttribute("value", "Other");
    StringWriter out = new StringWriter();
    DOMManager.generateXML(out, doc);
    // The search relies on the serializer writing attribute values in double quotes.
    assertTrue(out.toString(), out.toString().indexOf("value=\"Other\"") > 0);
  }
}
