package calrevik.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM parsing and writing, and XPath selection of nodes.
 */
public class DOMManager {

  private Document document;

  public DOMManager() {
  }

  /** Parses the XML of the reader; getNodeList(String) then searches it. */
  public void loadXML(Reader in)
      throws IOException, SAXException, ParserConfigurationException {
    document = parseXML(in);
  }

  /** @return the nodes of the loaded document that the XPath selects */
  public NodeList getNodeList(String xpath) throws TransformerException {
    return getNodeList(document, xpath);
  }

  public static Document parseXML(Reader in)
      throws IOException, SAXException, ParserConfigurationException {
    return parseXML(in, null);
  }

  public static Document parseXML(Reader in, EntityResolver resolver)
      throws IOException, SAXException, ParserConfigurationException {
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    if (resolver != null) builder.setEntityResolver(resolver);
    return builder.parse(new InputSource(in));
  }

  /** @return the first node the XPath selects from the context, or null */
  public static Node getNode(Node context, String xpath) throws TransformerException {
    return (Node) evaluate(context, xpath, XPathConstants.NODE);
  }

  /** @return the nodes the XPath selects from the context */
  public static NodeList getNodeList(Node context, String xpath) throws TransformerException {
    return (NodeList) evaluate(context, xpath, XPathConstants.NODESET);
  }

  /** @return the first text child of the element, or null */
  public static Text getTextFromElement(Element element) {
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Text) return (Text) n;
    }
    return null;
  }

  /** Writes the document as XML. */
  public static void generateXML(Writer out, Document doc) throws TransformerException {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.transform(new DOMSource(doc), new StreamResult(out));
  }

  private static Object evaluate(Node context, String xpath, javax.xml.namespace.QName type)
      throws TransformerException {
    try {
      return XPathFactory.newInstance().newXPath().evaluate(xpath, context, type);
    } catch (XPathExpressionException e) {
      throw new TransformerException(e);
    }
  }
}
