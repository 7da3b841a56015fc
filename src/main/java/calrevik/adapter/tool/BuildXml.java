/*
 * Loads, edits and saves an Ant build file whose project element holds bundleName, wsdlLocation
 * and stubLibVersion properties plus numbered queryN, queryNArgs and queryNToken properties. Input
 * is cut down to its XML text and parsed with an entity resolver that replaces each external
 * entity with a marker comment, and the result is kept as one DOM document that every getter and
 * setter reads or changes in place. Query properties are turned into AntQuery objects and back,
 * always ordered by their number, and new ones are spliced in next to their numbered neighbours.
 * On write, the marker comments are turned back into entity references under a rebuilt DOCTYPE, so
 * a document must be read, or the template built, before any other call.
 */
package calrevik.adapter.tool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import calrevik.data.DataException;
import calrevik.data.DataUtility;
import calrevik.util.DOMManager;
import calrevik.util.StringUtil;

/**
 * Holds one parsed build document; both constructors call read, so the document field is set
 * before any public method runs.
 */
public class BuildXml {

    /**
     * Target kinds understood by getTarget; any other value maps to the help target.
     */
    public static final int CODE_TARGET_ID = 0;
    public static final int LOCAL_TARGET_ID = 1;
    public static final int REMOTE_TARGET_ID = 2;
    public static final int FETCH_TARGET_ID = 3;
    /**
     * The parsed build document that every query and property method walks and changes in place.
     */
    private Document document = null;
    /**
     * Set by trimToXml when characters had to be dropped before the XML declaration; write clears
     * it.
     */
    private boolean encryptionCharsFound = false;
    /**
     * Highest query number a target can name; it matches the query loops in this class, which stop
     * before 50.
     */
    public static final int MAX_QUERY_INDEX = 49;

    /**
     * Parses the stream at once, so a bad or empty stream fails here with the parse exception
     * rather than later.
     */
    public BuildXml(final InputStream inStream) throws TransformerException, SAXException, IOException, ParserConfigurationException {
        this.read(inStream);
    }

    // create a brand new bundle
    public BuildXml() throws TransformerException, SAXException, IOException, ParserConfigurationException {
        // The template declares three external entities; because it is parsed through read and
        // WLResolver, each entity becomes a marker comment and the named files are not opened.
        final String newline = "\n";
        final String tab = "\t";
        final String xml = "<?xml version=\"1.0\" ?>" + newline
                           +
                           "<!DOCTYPE project [" + newline
                           +
                           tab + "<!ENTITY includeCommonRules  SYSTEM \"file:../../../ant.common.xml\"       >" + newline
                           +
                           tab + "<!ENTITY includeWrapperTest  SYSTEM \"file:../../../ant.wrapper.test.xml\" >" + newline
                           +
                           tab + "<!ENTITY includeWrapperRules SYSTEM \"file:../../../ant.wrapper.xml\"      >" + newline
                           +
                           "]>" + newline
                           +
                           "<!-- ======================================================================== -->" + newline
                           +
                           "<!-- Acme Integration Suite                                                   -->" + newline
                           +
                           "<!-- Copyright (c) 1996-2006 Acme Corp. All Rights Reserved.                  -->" + newline
                           +
                           "<!-- ======================================================================== -->" + newline
                           +
                           "        " + newline
                           +
                           "<project default=\"help\" basedir=\".\" name=\"\">" + newline
                           +
                           tab +
                           "<!-- ======================================================================== -->" + newline
                           +
                           tab +
                           "<!-- include main compilation/test rules                                      -->" + newline
                           +
                           tab + "&includeCommonRules;" + newline
                           +
                           tab + "&includeWrapperTest;" + newline
                           +
                           tab + "&includeWrapperRules;" + newline
                           +
                           "          " + newline
                           +
                           tab +
                           "<!-- ======================================================================== -->" + newline
                           +
                           tab +
                           "<!-- Editable area:                                                           -->" + newline
                           +
                           tab +
                           "<!-- 1-set the value of the property 'bundleName' with domainName/wrapperName -->" + newline
                           +
                           tab +
                           "<!-- 2-set the queries test case                                              -->" + newline
                           +
                           tab +
                           "<!-- to know all available rules, type 'ant help'                             -->" + newline
                           +
                           tab +
                           "<!-- ======================================================================== -->" + newline
                           +
                           "          " + newline +
                           tab +
                           "<!-- ======================================================================== -->" + newline
                           +
                           tab +
                           "<!-- 1-set property to build the jar bundle                                   -->" + newline
                           +
                           tab + "<property name=\"bundleName\" value=\"\" />" + newline + newline +


                           tab +
                           "<!-- ======================================================================== -->" + newline
                           +
                           tab +
                           "<!-- 2-set property to find the wsdl locations                                -->" + newline
                           +
                           tab + "<property name=\"wsdlLocation\" value=\"\" />" + newline + newline
                           +
                           tab +
                           "<!-- ======================================================================== -->" + newline
                           +
                           tab +
                           "<!-- 3-set property to select what Stub Library version will be used                     -->" + newline
                           +
                           tab + "<property name=\"stubLibVersion\" value=\"\" />" + newline + newline +

                           tab +
                           "<!-- ======================================================================== -->" + newline
                           +
                           tab +
                           "<!-- 4-set test case properties                                               -->" + newline
                           + newline +
                           "</project>" + newline;
        // The template is encoded as UTF-8 because trimToXml and parseDocument both decode as
        // UTF-8.
        read(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    public void write(final OutputStream out) throws IOException, TransformerException, SAXException {
        // The flag only describes the last read, so it is cleared once the document has been
        // written out.
        this.encryptionCharsFound = false;
        this.writeDocument(out);
    }

    public void read(final InputStream inStream) throws SAXException, ParserConfigurationException, TransformerException, IOException {
        // The stream is first trimmed to the text from the XML declaration up to the last closing
        // bracket, then parsed with the marker-comment resolver.
        final Document doc = this.parseDocument(this.trimToXml(inStream));
        final Node bundleName = DOMManager.getNode(doc, "/project//property[@name='bundleName']");
        if (bundleName != null) {
            // A bundleName property without a value attribute is not handled here; the empty
            // string is skipped by the check below.
            final String bundleNameVal = bundleName.getAttributes().getNamedItem("value").getNodeValue();
            final Node projectNode = DOMManager.getNode(doc, "/project");
            if (projectNode != null && bundleNameVal != null && !bundleNameVal.equals("")) {
                final NamedNodeMap projectNodeAttrs = projectNode.getAttributes();
                // The attribute map is live, so after setAttribute adds the name it is found by
                // getNamedItem on the next line.
                if (projectNode.getAttributes().getNamedItem("name") == null) {
                    ((Element) projectNode).setAttribute("name", bundleNameVal);
                }
                // The project name is kept equal to a non-empty bundleName, e.g. a value of
                // "dom/wrap" also becomes the project's name attribute.
                projectNodeAttrs.getNamedItem("name").setNodeValue(bundleNameVal);
            }
        }
        this.setDocument(doc);
    }

    public boolean containsUTF8EncryptionChars() {
        return this.encryptionCharsFound;
    }

    private InputStream trimToXml(final InputStream inStream) throws IOException {
        String xml = null;
        // The whole stream is read into memory in ten-character chunks, decoded as UTF-8, so the
        // trimming below works on characters, not bytes.
        final InputStreamReader reader = new InputStreamReader(inStream, "UTF-8");
        final StringBuffer buffer = new StringBuffer();
        int inChars = 0;
        while (true) {
            final char chars[] = new char[10];
            inChars = reader.read(chars, 0, 10);
            if (inChars == -1) {
                break;
            }
            buffer.append(chars, 0, inChars);
        }
        xml = buffer.toString();
        final int xmlBegin = xml.indexOf("<?xml", 0);
        // If the declaration starts at index 1 to 9, the leading characters are dropped and the
        // flag is set; for instance a UTF-8 byte order mark decodes to one character, putting
        // "<?xml" at index 1. Index 0 or 10 and beyond are left alone.
        if (xmlBegin > 0 && xmlBegin < 10) {
            this.encryptionCharsFound = true;
            xml = xml.substring(xmlBegin, xml.length());
        }
        final int xmlEnd = xml.lastIndexOf(">");
        // Trailing text after the last '>' is cut only when that bracket lies within the final 50
        // characters, e.g. length 1000 with the last '>' at 995 keeps indexes 0 to 995, while a
        // last '>' at 900 leaves the text untouched.
        if (xmlEnd > 0 && xmlEnd > xml.length() - 50) {
            xml = xml.substring(0, xmlEnd + 1);
        }
        return new ByteArrayInputStream(xml.getBytes("UTF-8"));
    }

    public Iterator getAntQueries() throws TransformerException, DataException {
        final TreeMap queries = null;
        // Builds a fresh map from the current document on each call and returns its AntQuery
        // values in numeric query order.
        return this.collectAntQueries(this.getDocument()).values().iterator();
    }

    public Iterator getQueryNames() throws TransformerException {
        final TreeSet queryPropertyNames = null;
        // Returns the bare queryN names, without their Args and Token companions, sorted by number
        // so query2 comes before query10.
        return this.collectQueryNames(this.getDocument()).iterator();
    }

    public AntQuery getQuery(final String queryName) throws TransformerException, DataException {
        AntQuery query = null;
        String constaints = null;
        String args = null;
        // The query name is placed inside a quoted XPath literal, and only the first matching
        // property is used.
        final Node queryNode = DOMManager.getNode(this.getDocument(), "/project//property[@name='" + queryName + "']");
        if (queryNode != null) {
            // A query object exists only when the base property is present; when it is absent the
            // method returns null as long as no companion property is found.
            query = new AntQuery(queryName);
            constaints = queryNode.getAttributes().getNamedItem("value").getNodeValue();
        }
        // The constraint string is parsed by DataUtility into a list, which may throw
        // DataException for a malformed value.
        if (constaints != null) {
            query.setConstraints(new ArrayList(DataUtility.getConstaintsFromString(constaints)));
        }
        // Args and Token are separate sibling properties named by suffixing the query name, e.g.
        // query3Args and query3Token.
        final Node argsNode = DOMManager.getNode(this.getDocument(), "/project//property[@name='" + queryName + "Args" + "']");
        if (argsNode != null) {
            args = argsNode.getAttributes().getNamedItem("value").getNodeValue();
        }
        if (args != null) {
            query.parseQueryArgs(args);
        }
        String token = null;
        final Node tokenNode = DOMManager.getNode(this.getDocument(), "/project//property[@name='" + queryName + "Token" + "']");
        if (tokenNode != null) {
            token = tokenNode.getAttributes().getNamedItem("value").getNodeValue();
        }
        if (token != null) {
            query.setToken(token);
        }
        // The result is rebuilt from the document each time, so changing it has no effect until it
        // is passed back to addQuery.
        return query;
    }

    public void addQuery(final AntQuery query) throws TransformerException {
        final String queryName = query.getName();
        boolean newQuery = false;
        // The name must be "query" followed by an integer, e.g. query12 gives 12; any other form
        // throws NumberFormatException before the document is touched.
        final int queryNumber = Integer.parseInt(queryName.substring("query".length()));
        final NodeList properties = DOMManager.getNodeList(DOMManager.getNode(this.getDocument(), "/project"), "property");
        final String newConstraints = query.getConstraintsAsString();
        final String newArgs = query.argsToString();
        final String newToken = query.getToken();
        // Every property whose name equals the query name is updated, so a duplicate base property
        // is updated once per copy.
        for (int loop = 0; loop < properties.getLength(); loop++) {
            final Element property = (Element) properties.item(loop);
            if (property.getAttribute("name").equals(queryName)) {
                newQuery = true;
                this.updateQuery(property, properties, queryName, newArgs, newConstraints, newToken);
            }
        }
        // The flag is true when an existing property matched; only when nothing matched are new
        // elements created.
        if (newQuery == false) {
            Element predecessor = null;
            Node successor = null;
            final Element property = this.getDocument().createElement("property");
            property.setAttribute("name", "query" + queryNumber);
            property.setAttribute("value", newConstraints);
            predecessor = property;
            Element args = null;
            // Args and Token elements are created only for non-empty strings, so an empty value
            // leaves no empty companion property in the file.
            if (newArgs != null && !newArgs.equals("")) {
                args = this.getDocument().createElement("property");
                args.setAttribute("name", "query" + queryNumber + "Args");
                args.setAttribute("value", newArgs);
            }
            Element token = null;
            if (newToken != null && !newToken.equals("")) {
                token = this.getDocument().createElement("property");
                token.setAttribute("name", "query" + queryNumber + "Token");
                token.setAttribute("value", newToken);
            }
            // Keeps numeric order: with query1 and query5 present, adding query3 goes just before
            // query5, while adding query7 finds no higher query and falls back to going after
            // query5.
            if (!this.insertBeforeNextQuery(queryNumber, predecessor, args, token)) {
                this.insertQueryAfter(queryNumber, predecessor, args, token);
            }
        }
    }

    public void removeQuery(final String queryName) throws TransformerException {
        // Each of the three properties is removed independently, so a query lacking Args or Token
        // is still removed without error.
        this.removeNode("/project//property[@name='" + queryName + "']");
        this.removeNode("/project//property[@name='" + queryName + "Args" + "']");
        this.removeNode("/project//property[@name='" + queryName + "Token" + "']");
    }

    private void removeNode(final String XPath) throws TransformerException {
        // Only the first node matching the XPath is removed; a missing node is ignored.
        final Node targetNode = DOMManager.getNode(this.getDocument(), XPath);
        if (targetNode != null) {
            targetNode.getParentNode().removeChild(targetNode);
        }
    }

    public String getNewQueryName() throws TransformerException, DataException {
        String newQueryName = null;
        // Tries query1 through query49 in order and returns the first unused name, or null when
        // all 49 exist; each probe builds a full query, so a malformed constraint string raises
        // DataException here.
        for (int loop = 1; loop < 50; loop++) {
            final String queryName = "query" + loop;
            final AntQuery existingQuery = this.getQuery(queryName);
            if (existingQuery == null) {
                newQueryName = queryName;
                break;
            }
        }
        return newQueryName;
    }

    public String getName() throws TransformerException {
        return this.getBundleNameFrom(this.getDocument());
    }

    public String getWsdlLocation() throws TransformerException {
        return this.getWsdlLocationFrom(this.getDocument());
    }

    public String getStubLibVersion() throws TransformerException {
        return this.getStubLibVersionFrom(this.getDocument());
    }

    public void setName(final String bundleName) throws TransformerException {
        // The bundleName property and the project name attribute are both set, mirroring what read
        // does on load.
        final Node bundleName1 = DOMManager.getNode(this.getDocument(), "/project//property[@name='bundleName']");
        if (bundleName1 != null) {
            bundleName1.getAttributes().getNamedItem("value").setNodeValue(bundleName);
        }
        final Node projectNode = DOMManager.getNode(this.getDocument(), "/project");
        if (projectNode != null) {
            final NamedNodeMap projectNodeAttrs = projectNode.getAttributes();
            // Adds the name attribute when the project lacks one; the live map then finds it for
            // the line that follows.
            if (projectNode.getAttributes().getNamedItem("name") == null) {
                ((Element) projectNode).setAttribute("name", bundleName);
            }
            projectNodeAttrs.getNamedItem("name").setNodeValue(bundleName);
        }
    }

    public void setWsdlLocations(final String wsdlLocations) throws TransformerException {
        // When the document has no wsdlLocation property, this call changes nothing.
        final Node wsdlLocationsNode = DOMManager.getNode(this.getDocument(), "/project//property[@name='wsdlLocation']");
        if (wsdlLocationsNode != null) {
            wsdlLocationsNode.getAttributes().getNamedItem("value").setNodeValue(wsdlLocations);
        }
    }

    public void setStubLibVersion(final String stubLibVersion) throws TransformerException {
        // Like the other setters, only an existing stubLibVersion property is updated; none is
        // created.
        final Node stubLibVersionNode = DOMManager.getNode(this.getDocument(), "/project//property[@name='stubLibVersion']");
        if (stubLibVersionNode != null) {
            stubLibVersionNode.getAttributes().getNamedItem("value").setNodeValue(stubLibVersion);
        }
    }

    private Document getDocument() {
        return this.document;
    }

    private void setDocument(final Document doc) {
        this.document = doc;
    }

    private Document parseDocument(final InputStream in) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilder builder = null;
        final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        builder = null;
        // The stream is decoded as UTF-8 and the resolver swaps every external entity for a marker
        // comment that writeDocument later turns back into an entity.
        return DOMManager.parseXML(reader, new WLResolver());
    }

    private TreeSet collectQueryNames(final Document doc) throws TransformerException {
        // The comparator orders names by the number after the first five characters, so numeric
        // order rather than string order is kept.
        final TreeSet retValue = new TreeSet(new queryNameComparator());
        final NodeList properties = DOMManager.getNodeList(DOMManager.getNode(doc, "/project"), "property");
        for (int loop = 0; loop < properties.getLength(); loop++) {
            final Element property = (Element) properties.item(loop);
            final String propertyName = property.getAttribute("name");
            // Anything starting with "query" that is not an Args or Token companion counts as a
            // query name.
            if (propertyName.startsWith("query") && !propertyName.endsWith("Args") && !propertyName.endsWith("Token")) {
                retValue.add(propertyName);
            }
        }
        return retValue;
    }

    private TreeMap collectAntQueries(final Document doc) throws TransformerException, DataException {
        // Companion properties can appear before or after their base property, because each put
        // method creates the map entry if it is missing and reuses it otherwise.
        final TreeMap queryMap = new TreeMap(new queryNameComparator());
        final NodeList properties = DOMManager.getNodeList(DOMManager.getNode(doc, "/project"), "property");
        for (int loop = 0; loop < properties.getLength(); loop++) {
            final Element property = (Element) properties.item(loop);
            final String propertyName = property.getAttribute("name");
            final String propertyValue = property.getAttribute("value");
            // Suffix checks come first, so query3Args and query3Token go to their handlers and
            // never reach the constraints branch.
            if (propertyName.endsWith("Args")) {
                this.putArgs(queryMap, propertyName, propertyValue);
            } else {
                if (propertyName.endsWith("Token")) {
                    this.putToken(queryMap, propertyName, propertyValue);
                } else {
                    // Properties such as bundleName fall through every branch and are ignored.
                    if (propertyName.startsWith("query")) {
                        this.putConstraints(queryMap, propertyName, propertyValue);
                    }
                }
            }
        }
        return queryMap;
    }

    private String getBundleNameFrom(final Document doc) throws TransformerException {
        return this.findPropertyValue(doc, "bundleName");
    }

    private String getWsdlLocationFrom(final Document doc) throws TransformerException {
        return this.findPropertyValue(doc, "wsdlLocation");
    }

    private String getStubLibVersionFrom(final Document doc) throws TransformerException {
        return this.findPropertyValue(doc, "stubLibVersion");
    }

    /**
     * Linear scan of the project's properties; the first property with the given name wins.
     */
    private String findPropertyValue(final Document doc, final String propertyName) throws TransformerException {
        final NodeList properties = DOMManager.getNodeList(DOMManager.getNode(doc, "/project"), "property");
        for (int loop = 0; loop < properties.getLength(); loop++) {
            final Element property = (Element) properties.item(loop);
            final String name = property.getAttribute("name");
            // DOM getAttribute returns an empty string, not null, when the value attribute is
            // missing.
            final String value = property.getAttribute("value");
            if (name.equals(propertyName)) {
                return value;
            }
        }
        // Null means no property of that name exists, as opposed to an empty value.
        return null;
    }

    private void putToken(final TreeMap queryMap, String propertyName, final String propertyValue) {
        boolean isNewQuery = false;
        // Cuts the name at the first "Token", e.g. query4Token becomes the map key query4.
        final int pos = propertyName.indexOf("Token");
        if (pos != -1) {
            propertyName = propertyName.substring(0, pos);
        }
        AntQuery query = null;
        // Reuses an entry already created by an earlier base or Args property so all three parts
        // end up on one object.
        query = (AntQuery) queryMap.get(propertyName);
        if (query == null) {
            isNewQuery = true;
            query = new AntQuery(propertyName);
        }
        if (propertyValue != null) {
            query.setToken(propertyValue);
        }
        if (isNewQuery) {
            queryMap.put(propertyName, query);
        }
    }

    private void putArgs(final TreeMap queryMap, String propertyName, final String propertyValue) throws DataException {
        AntQuery query = null;
        final int pos = propertyName.indexOf("Args");
        if (pos != -1) {
            propertyName = propertyName.substring(0, pos);
        }
        // Unlike tokens, args must belong to a name starting with "query"; e.g. fooArgs stops the
        // whole collection with DataException.
        if (propertyName.length() == 0 || !propertyName.startsWith("query")) {
            throw new DataException("Invalid Property Name: [" + propertyName + "]");
        }
        query = (AntQuery) queryMap.get(propertyName);
        boolean isNewQuery = false;
        if (query == null) {
            isNewQuery = true;
            query = new AntQuery(propertyName);
        }
        if (propertyValue != null) {
            query.parseQueryArgs(propertyValue);
        }
        if (isNewQuery) {
            queryMap.put(propertyName, query);
        }
    }

    private void putConstraints(final TreeMap queryMap, final String propertyName, final String propertyValue) throws DataException {
        AntQuery query = null;
        boolean isNewQuery = false;
        query = (AntQuery) queryMap.get(propertyName);
        if (query == null) {
            isNewQuery = true;
            query = new AntQuery(propertyName);
        }
        // The constraints replace any list already on the query, and a malformed string throws
        // DataException out of getAntQueries.
        query.setConstraints(new ArrayList(DataUtility.getConstaintsFromString(propertyValue)));
        if (isNewQuery) {
            queryMap.put(propertyName, query);
        }
    }

    private void writeDocument(final OutputStream outStream) throws IOException, SAXException {
        final StringWriter writer = new StringWriter();
        try {
            // Serializes the DOM to a string first so the marker comments can be rewritten as
            // plain text.
            DOMManager.generateXML(writer, this.getDocument());
        } catch (final Exception e) {
            throw new SAXException("Failed to generate XML from Document ", e);
        }
        StringBuffer xmlText = writer.getBuffer();
        final StringBuffer dtd = new StringBuffer();
        dtd.append("<!DOCTYPE project [\n");
        // Each marker comment left by WLResolver starts with "<!--&include" followed by the
        // entity's system id.
        int sectionBegin = xmlText.indexOf("<!--&include", 0);
        while (sectionBegin != -1) {
            final int sectionEnd = xmlText.indexOf("-->", sectionBegin + 1);
            if (sectionEnd != -1) {
                // Takes the text between "<!--" and "-->", e.g. "&includefile:x/y.xml".
                final String cdataText = xmlText.substring(sectionBegin + 4, sectionEnd);
                // The entity name is the marker without its '&' and with every '.', '/' and ':'
                // removed, so the example gives "includefilexyxml".
                final String entityName = StringUtil.removeChar(StringUtil.removeChar(StringUtil.removeChar(cdataText.substring(1, cdataText.length()), '.'), '/'), ':');
                // skip the leading "&include" marker to get the system id
                final String entityPath = cdataText.substring(8, cdataText.length());
                // Each marker adds one entity declaration, so the rebuilt DOCTYPE lists entities
                // in document order.
                dtd.append("\t<!ENTITY " + entityName + "  SYSTEM \"" + entityPath + "\" >\n");
                // The whole comment, including its closing "-->", is replaced by the entity
                // reference, e.g. "&includefilexyxml;".
                xmlText = xmlText.delete(sectionBegin, sectionEnd + 3).insert(sectionBegin, "&" + entityName + ";");
            }
            // Searching from one past the start skips the reference just inserted and finds the
            // next marker.
            sectionBegin = xmlText.indexOf("<!--&include", sectionBegin + 1);
        }
        dtd.append("]>");
        // The DOCTYPE goes right after the end of the first "?>", which is the XML declaration in
        // serialized output.
        final StringBuffer finalText = xmlText.insert(xmlText.indexOf("?>") + 2, "\n" + dtd);
        // Puts a line break after every comment that is directly followed by a tag so the saved
        // file stays readable.
        StringUtil.replace(finalText, new String[] { "--><" }, new String[] { "-->\n<" }, false);
        outStream.write(finalText.toString().getBytes("UTF-8"));
        // The output stream is closed here, so the caller cannot write anything more to it.
        outStream.close();
    }

    private void insertQueryAfter(final int queryNumber, final Element property, final Element args, final Element token) throws TransformerException {
        Node anchor = null;
        // Searches downward from the next lower number for the nearest existing query to follow.
        for (int loop = queryNumber - 1; loop > 0; loop--) {
            anchor = DOMManager.getNode(this.getDocument(), "/project//property[@name='query" + loop + "']");
            if (anchor != null) {
                Node qInsertePos = null;
                final Node qArgs = DOMManager.getNode(this.getDocument(), "/project//property[@name='query" + loop + "Args" + "']");
                // Anchors after that query's Args property when present, so the new query is not
                // wedged between a query and its args.
                if (qArgs != null) {
                    anchor = qArgs;
                }
                // All new nodes are inserted before the same fixed sibling, so they keep the order
                // text, property, args, token; a null sibling makes insertBefore append.
                qInsertePos = anchor.getNextSibling();
                anchor.getParentNode().insertBefore(this.getDocument().createTextNode("\n\t"), qInsertePos);
                anchor.getParentNode().insertBefore(property, qInsertePos);
                if (args != null) {
                    anchor.getParentNode().insertBefore(this.getDocument().createTextNode("\n\t"), qInsertePos);
                    anchor.getParentNode().insertBefore(args, qInsertePos);
                }
                if (token != null) {
                    anchor.getParentNode().insertBefore(this.getDocument().createTextNode("\n\t"), qInsertePos);
                    anchor.getParentNode().insertBefore(token, qInsertePos);
                }
                break;
            }
        }
        // Anchor is still null when no lower query exists, including for query1, where the loop
        // never runs.
        if (anchor == null) {
            final Node projectNode = DOMManager.getNode(this.getDocument(), "/project");
            // The last child has no next sibling, so anchor is null and every insertBefore below
            // appends at the end of the project element.
            final Node qInsertePos = projectNode.getLastChild();
            anchor = qInsertePos.getNextSibling();
            qInsertePos.getParentNode().insertBefore(this.getDocument().createTextNode("\t"), anchor);
            qInsertePos.getParentNode().insertBefore(property, anchor);
            qInsertePos.getParentNode().insertBefore(this.getDocument().createTextNode("\n\t"), anchor);
            if (args != null) {
                qInsertePos.getParentNode().insertBefore(args, anchor);
                qInsertePos.getParentNode().insertBefore(this.getDocument().createTextNode("\n"), anchor);
            }
            if (token != null) {
                qInsertePos.getParentNode().insertBefore(token, anchor);
                qInsertePos.getParentNode().insertBefore(this.getDocument().createTextNode("\n"), anchor);
            }
        }
    }

    private boolean insertBeforeNextQuery(final int queryNumber, final Element property, final Element args, final Element token) throws TransformerException {
        Node anchor = null;
        boolean insertedSuccessfully = false;
        // Searches upward from the next number up to 49 for the nearest existing query to precede.
        for (int loop = queryNumber + 1; loop < 50; loop++) {
            anchor = DOMManager.getNode(this.getDocument(), "/project//property[@name='query" + loop + "']");
            if (anchor != null) {
                insertedSuccessfully = true;
                // Inserting before the same anchor each time keeps property, args and token in
                // that order ahead of it, each followed by an indent.
                anchor.getParentNode().insertBefore(property, anchor);
                anchor.getParentNode().insertBefore(this.getDocument().createTextNode("\n\t"), anchor);
                if (args != null) {
                    anchor.getParentNode().insertBefore(args, anchor);
                    anchor.getParentNode().insertBefore(this.getDocument().createTextNode("\n\t"), anchor);
                }
                if (token != null) {
                    anchor.getParentNode().insertBefore(token, anchor);
                    anchor.getParentNode().insertBefore(this.getDocument().createTextNode("\n\t"), anchor);
                }
                break;
            }
        }
        return insertedSuccessfully;
    }

    private void updateQuery(final Element property, final NodeList properties, final String queryName, final String args, final String constraints, final String token) {
        // The base property keeps its place and only its constraint value is replaced.
        property.setAttribute("value", constraints.toString());
        final Element predecessor = property;
        boolean updatedArgs = false;
        boolean updatedToken = false;
        // An existing Args property is overwritten with the new args, even an empty string, so
        // clearing args blanks the value rather than removing the property.
        for (int argLoop = 0; argLoop < properties.getLength(); argLoop++) {
            final Element arg = (Element) properties.item(argLoop);
            if (arg.getAttribute("name").equals(queryName + "Args")) {
                arg.setAttribute("value", args);
                updatedArgs = true;
            }
        }
        // A missing Args property is created only for non-empty args, directly after the base
        // property.
        if (updatedArgs == false && args != null && !args.equals("")) {
            final Element arg = this.getDocument().createElement("property");
            arg.setAttribute("name", queryName + "Args");
            arg.setAttribute("value", args);
            Node insertPoint = predecessor.getNextSibling();
            predecessor.getParentNode().insertBefore(this.getDocument().createTextNode("\n\t"), insertPoint);
            predecessor.getParentNode().insertBefore(arg, insertPoint);
            insertPoint = null;
        }
        for (int argLoop = 0; argLoop < properties.getLength(); argLoop++) {
            final Element t = (Element) properties.item(argLoop);
            if (t.getAttribute("name").equals(queryName + "Token")) {
                t.setAttribute("value", token);
                updatedToken = true;
            }
        }
        // A new Token is also inserted directly after the base property, so if both were created
        // it sits before the new Args.
        if (updatedToken == false && token != null && !token.equals("")) {
            final Element t = this.getDocument().createElement("property");
            t.setAttribute("name", queryName + "Token");
            t.setAttribute("value", token);
            final Node insertPoint = predecessor.getNextSibling();
            predecessor.getParentNode().insertBefore(this.getDocument().createTextNode("\n\t"), insertPoint);
            predecessor.getParentNode().insertBefore(t, insertPoint);
        }
    }

    /**
     * Never fetches the referenced file; each external entity becomes a comment holding "&include"
     * plus the system id, which writeDocument later turns back into an entity declaration.
     */
    private class WLResolver implements EntityResolver {

        WLResolver() {
        }

        public InputSource resolveEntity(final String publicId, final String systemId) {
            InputSource source = null;
            final StringReader reader = new StringReader("<!--&include" + systemId + "-->");
            source = new InputSource(reader);
            return source;
        }

    }

    /**
     * Compares names by the integer after the five-character "query" prefix; a name without a
     * number there throws from parseInt.
     */
    private class queryNameComparator implements Comparator {

        queryNameComparator() {
        }

        public int compare(final Object o1, final Object o2) {
            String queryIndex1;
            String queryIndex2;
            // Null sorts before any name, and a non-null name sorts after null.
            if (o1 == null) {
                return -1;
            } else {
                if (o2 == null) {
                    return 1;
                } else {
                    queryIndex1 = (String) o1;
                    queryIndex2 = (String) o2;
                    // Subtraction is enough because query numbers are small, e.g. query2 against
                    // query10 gives 2 - 10 = -8, so query2 sorts first.
                    return Integer.parseInt(queryIndex1.substring(5, queryIndex1.length())) - Integer.parseInt(queryIndex2.substring(5, queryIndex2.length()));
                }
            }
        }

    }

    /**
     * Maps a target kind and query number to an Ant target name, e.g. (REMOTE_TARGET_ID, 12) gives
     * "R12" and (FETCH_TARGET_ID, 0) gives "fetch".
     */
    public static String getTarget(final int targetId, final int queryIndex) {
        String target = null;
        switch (targetId) {
            case BuildXml.CODE_TARGET_ID:
                target = "code";
                break;
            case BuildXml.LOCAL_TARGET_ID:
                target = formatTarget("local", "L", queryIndex);
                break;
            case BuildXml.REMOTE_TARGET_ID:
                target = formatTarget("remote", "R", queryIndex);
                break;
            case BuildXml.FETCH_TARGET_ID:
                target = formatTarget("fetch", "F", queryIndex);
                break;
            // Unknown kinds, and the code kind, ignore the query index, so no range check happens
            // for them.
            default:
                target = "help";
                break;
        }
        ;
        return target;
    }

    /**
     * Shared by the local, remote and fetch kinds; only these kinds reject an out-of-range index.
     */
    private static String formatTarget(final String fullName, final String shortName, final int queryIndex) {
        String target = null;
        // Valid indexes are 0 to 49; anything else, such as -1 or 50, throws
        // IllegalArgumentException.
        if (queryIndex >= 0 && queryIndex <= BuildXml.MAX_QUERY_INDEX) {
            // Index 0 names the general target, e.g. "local", while 1 to 49 name a per-query
            // target such as "L3".
            target = (queryIndex == 0 ? fullName : shortName + queryIndex);
        } else {
            throw new IllegalArgumentException("Invalid query index in BuildXml model [" + queryIndex + "]");
        }
        return target;
    }

}
