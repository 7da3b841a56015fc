/*
 * Wraps a remote Xelda linguistic server as a Service. init reads the server name and default
 * translation settings and connects. execute then dispatches on the SERVICE_PROP value to
 * dictionary translation, advanced translation or language identification, and per-call properties
 * override the defaults stored by init. A failed Xelda request clears the connection field, and
 * the next execute reconnects to the stored server name, so init must succeed once before any
 * execute. Translation replies are parsed from XML into either an OR-joined query string or, for
 * advanced translation, a comma list ending with the head word.
 */
package calrevik.services.xelda;

import com.xerox.xelda.LangProbabilityList;
import com.xerox.xelda.Request;
import com.xerox.xelda.RequestFactory;
import com.xerox.xelda.ResultText;
import com.xerox.xelda.ServiceFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import calrevik.services.Service;
import calrevik.services.ServiceException;
import calrevik.util.DOMManager;
import calrevik.securityapi.Logger;
import calrevik.util.PropsUtil;

/**
 * XeldaService is a Service backed by a Xelda linguistic server reached over RMI.
 * Supported services are:
 * <UL>
 * <LI>Translation</LI>
 * <LI>Advanced translation</LI>
 * <LI>Language Identification</LI>
 * </UL>
 */
public class XeldaService implements Service {
    public static final boolean ENABLED = false;

    /** Default number of translation. */
    public static final int DEFAULT_NB_TRANSLATION = 2;

    // root of all Xelda services
    public static final String TRANSLATION_SERVICE = "lingua/Translation";
    /**
     * These three names are the only SERVICE_PROP values execute accepts; any other value raises a
     * ServiceException.
     */
    public static final String ADVANCED_TRANSLATION_SERVICE = "lingua/AdvancedTranslation";
    public static final String LANGUAGE_GUESSER_SERVICE = "lingua/LanguageGuesser";

    // properties name
    public static final String XELDA_SERVER_PROP        = "calrevik.CLIR.xelda.server";
    public static final String XELDA_TYPE_CONNECTION_PROP = "calrevik.CLIR.xelda.typeConnection";
    /**
     * Source, target, strategy and translation count are read by init as defaults, and the same
     * keys in execute's properties override them per call.
     */
    public static final String SOURCE_LANGUAGE_PROP     = "calrevik.CLIR.sourceLanguage";
    public static final String TARGET_LANGUAGE_PROP     = "calrevik.CLIR.targetLanguage";
    public static final String STRATEGY_PROP            = "calrevik.CLIR.strategy";
    public static final String NB_TRANSLATION_PROP      = "calrevik.CLIR.nbTranslation";
    public static final String KEEP_ORIGINAL_TERM_PROP  = "calrevik.CLIR.keepOriginalTerm";
    public static final String SERVICE_PROP             = "calrevik.CLIR.service";
    public static final String STR_TO_TRANSLATE_PROP    = "calrevik.CLIR.strToTranslate";
    public static final String STR_TO_TRANSLATE_TYPE_PROP = "calrevik.CLIR.strToTranslateType";//"Phrase" or other
    /**
     * Passed to Xelda as the lookup's pattern position; defaults to "0" when absent.
     */
    public static final String PATTERN_POSITION_PROP    = "calrevik.CLIR.patternPosition";

    //*********************
    //* INSTANCE PROPERTIES
    //*********************
    private boolean initialized = false;
    /**
     * Server last connected to. init reconnects only when a new name differs ignoring case, and
     * execute uses it to reconnect.
     */
    private String serverName;
    private String sourceLanguage;
    private String targetLanguage;
    private String strategy;
    /**
     * Maximum number of translated terms put into the OR list.
     */
    private int nbTranslation;
    /**
     * Live connection. It is null until connect succeeds and is reset to null by shutdown and
     * after any failed request, so execute reconnects lazily.
     */
    private com.xerox.xelda.Service xeldaService = null;
    /**
     * Optional; every log call is guarded by a null check, so a missing logger only silences
     * logging.
     */
    private Logger logger = null;


    //***********
    //* INTERFACE
    //***********
    /* (non-Javadoc)
     * @see calrevik.services.Service#init(java.util.Properties)
     */
    public synchronized void init(Properties props) throws ServiceException {
        // reads server property
        String s = props.getProperty(XELDA_SERVER_PROP);
        // A missing server name fails init before any field changes.
        if (s == null)
            throw new ServiceException(new IllegalArgumentException("Missing '" + XELDA_SERVER_PROP + "' property"));

        // reads other properties
        sourceLanguage = props.getProperty(SOURCE_LANGUAGE_PROP, "");
        targetLanguage = props.getProperty(TARGET_LANGUAGE_PROP, "");
        strategy       = props.getProperty(STRATEGY_PROP, "");
        nbTranslation  = DEFAULT_NB_TRANSLATION;
        String nb = props.getProperty(NB_TRANSLATION_PROP);
        // A non-numeric count is ignored and the default of 2 is kept. Zero or negative counts are
        // accepted here but make translate return null.
        if (nb != null) try {nbTranslation = Integer.parseInt(nb);} catch (NumberFormatException nfe) {}

        // try to connect to Xelda server if necessary
        if ((xeldaService == null) || (!s.equalsIgnoreCase(serverName))) {
            // Reconnects only without a connection or when the server changed; e.g. init with
            // "HostA" after "hosta" keeps the existing connection.
            serverName = s;
            connect(s);
        }

        // Set only after connect succeeds, since connect throws on failure.
        initialized = true;
    }

    /* (non-Javadoc)
     * @see calrevik.services.Service#execute(java.util.Properties)
     */
    public Object execute(Properties props) throws ServiceException {
        if (!initialized)
            throw new ServiceException(new IllegalArgumentException("XeldaService not initialized"));

        // Reconnects when a failed request or shutdown cleared the connection; the second check
        // inside the lock keeps concurrent callers from each reconnecting.
        if (xeldaService == null) {
            synchronized(this) {
                if (xeldaService == null) {
                    connect(serverName);
                }
            }
        }

        // reads service name
        String name = props.getProperty(SERVICE_PROP);
        if (name == null)
            throw new ServiceException(new IllegalArgumentException("Missing '" + SERVICE_PROP + "' property"));

        Object result = null;
        try {String r;
            // which service ?
            if (name.equals(TRANSLATION_SERVICE)) {
                r = translate(props, false);
            }
            else if (name.equals(ADVANCED_TRANSLATION_SERVICE)) {
                r = translate(props, true);
            }
            else if (name.equals(LANGUAGE_GUESSER_SERVICE)) {
                r = guessLanguage(props);
            }
            else
                throw new ServiceException(new IllegalArgumentException("Unknown service: '" + name + "'"));

            return r;
        }
        catch (ServiceException se) {
            // Helper ServiceExceptions are rethrown as they are so they are not wrapped twice. Any
            // other exception, including the one rethrown after a failed request, is wrapped
            // below.
            throw se;
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /* (non-Javadoc)
     * @see calrevik.services.Service#setLogger(calrevik.securityapi.Logger)
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /* (non-Javadoc)
     * @see calrevik.services.Service#shutdown()
     */
    public synchronized void shutdown() {
        // initialized stays true, so an execute after shutdown reconnects to the last server name.
        xeldaService = null;
        logger = null;
    }

    //**************
    //* PRIVATE CODE
    //**************
    private void connect(String server) throws ServiceException {
        try {
            // This is the Xelda library's ServiceFactory, not the calrevik class of the same name.
            xeldaService = ServiceFactory.createRMIService(server, new StringBuffer());
        }
        catch (Exception e) {
            if (logger != null)
                logger.logError("XeldaService: unable to connect to Xelda-rmi server (" + server + ")");

            // The caught exception becomes the ServiceException's wrapped exception.
            throw new ServiceException(e);	// keep trace of the Exception
        }
    }

    /**
     * Perform a translation service with Xelda.
     *	Translation returns a set of translated terms.
     *	Special characters in the returned String:
     *	<ul>
     *		<li><b>( ... )</b> : encloses the translations of the term</li>
     *		<li><b>" ... "</b> : words are separated by a space char => for term grouping</li>
     *		<li><b>OR</b> : to separate two translated terms</li>
     *	</ul>
     */
    private String translate(Properties props, boolean advancedTranslation) throws Exception {
        // The input string is required; it is checked before any request is built.
        String s = props.getProperty(STR_TO_TRANSLATE_PROP);
        if (s == null)
            throw new ServiceException(new IllegalArgumentException("Missing '" + STR_TO_TRANSLATE_PROP + "' property"));

        //get the type of the string to translate
        String strToTranslateType = props.getProperty(STR_TO_TRANSLATE_TYPE_PROP);
        String searchStrategy = "";
        // Only the exact type "Phrase" enables idiom lookup; null or any other type searches
        // without idioms.
        if (strToTranslateType!=null && strToTranslateType.equals("Phrase"))
            searchStrategy = "WithIdioms";
        else
            searchStrategy = "WithoutIdioms";



        //get the position of the pattern that the inputString will match
        String patternPosition = props.getProperty(PATTERN_POSITION_PROP, "0");

        String source = props.getProperty(SOURCE_LANGUAGE_PROP, sourceLanguage);
        String target = props.getProperty(TARGET_LANGUAGE_PROP, targetLanguage);
        String strat  = props.getProperty(STRATEGY_PROP, strategy);
        int nbTransl  = nbTranslation;
        String nb = props.getProperty(NB_TRANSLATION_PROP);
        if (nb != null) try {nbTransl = Integer.parseInt(nb);} catch (NumberFormatException nfe) {}

        // A count of zero or less sends no request and yields null; e.g. nbTranslation=0 returns
        // null without contacting the server.
        if (nbTransl <=0 ) {
            if (logger != null)
                logger.logTrace("XeldaService : WARNING : Translation request is not sent to linguistic server because nbTranslation property is negative. Please check your configuration files.");
            return null;
        }

        boolean keepOriginal;
        // The original term can be kept only when source equals target, and then
        // KEEP_ORIGINAL_TERM_PROP decides, defaulting to true. For different languages it is
        // removed from the list if present.
        if (source != null && source.equals(target)) {
            keepOriginal = true;
            keepOriginal = PropsUtil.isTrue(props.getProperty(KEEP_ORIGINAL_TERM_PROP, "true"));
        }
        else
            keepOriginal = false;

        // creating Xelda-Request
        if (logger != null)
            logger.logTrace("XeldaService: translation ['" + s + "' , " + source + " to " + target + ", with strategy '" + strat + "']");
        // Dictionary lookup with plain-text input and XML output; only the input, languages,
        // pattern position, idiom choice and strategy vary per call.
        Request request = RequestFactory.createDictionaryLookupRequest(
            "PlainText", "XML", s, source, target, patternPosition, "FST", "FSTPOSTag",
            "HMM", "WithDisambiguation", "WithoutExamples", searchStrategy, strat
        );

        // executing Xelda-Request
        ResultText resultxText = null;
        Exception exception = null;
        try {
            resultxText = (ResultText) xeldaService.executeRequest(request);
        }
        catch (Exception e) {
            // A NullPointerException while the connection is null is reported as a communication
            // error.
            if (e instanceof NullPointerException && xeldaService == null)
                e = new Exception("communication error");
            exception = e;
        }
        // A null result with no exception is also a communication error. Clearing the connection
        // makes the next execute reconnect before sending its request.
        if (resultxText == null) {
            if (exception == null)
                exception = new Exception("communication error");
            if (logger != null)
                logger.logError("XeldaService: unable to execute Xelda request for translation, caught " + exception);
            xeldaService = null;
            throw exception;
        }

        // Request a list of translations
        List list = parseTranslations(resultxText, advancedTranslation);
        // No translation yields null rather than an empty string.
        if (list == null)
            return null;

        // creates the translation String.
        StringBuffer r = new StringBuffer();
        // Translations are joined by ", " and followed by ';' and the head word, which
        // parseTranslations appends last. E.g. [auto, voiture, car] gives "auto, voiture;car", and
        // [auto, car] gives "auto;car". nbTransl does not limit this form.
        if (advancedTranslation) {
            r.append(list.get(0));
            int index = 1, len = list.size() - 1;
            for (; index < len; index++)
                r.append(", ").append(list.get(index));
            r.append(';').append(list.get(len));
        }
        else {
            //brackets tell the search engine that disjunctions occur inside the brackets
            r.append("( ");
            //The idea is to have OR-tuples of translated terms according to the source term
            if (keepOriginal && !list.contains(s)) {
                // The kept original goes first and is not counted against nbTransl; e.g. s="car",
                // list [auto, voiture], nbTransl 2 gives "( car OR auto OR voiture )".
                r.append(quoteIfSpaced(s)).append(" OR ");
            }
            else if (!keepOriginal) // remove original if inside
                list.remove(s);
            // Removing the original can empty the list, as when the only translation equals the
            // input.
            if (list.isEmpty()) // No translation
                return null;

            // Terms containing a space are quoted to group their words.
            r.append(quoteIfSpaced((String)list.get(0)));

            int index = 1, len = list.size();
            // At most nbTransl list entries are used, counting the first; e.g. nbTransl 2 with
            // [auto, voiture, wagen] emits only auto and voiture.
            for ( ; index < len && index < nbTransl; index++)
                r.append(" OR ").append(quoteIfSpaced((String)list.get(index)));
            r.append(" )");
        }

        if (logger != null)
            logger.logTrace("XeldaService: translation ['" + s + "' -> '" + r + "' END");
        return r.toString();
    }

    /**
     * Parses the XML translation result returned by Xelda into a list of
     * translations. Returns <code>null</code> if there is no translation.
     */
    private List parseTranslations(ResultText res, boolean advancedTranslation) throws Exception {
        // get rootNode
        Document doc = DOMManager.parseXML(new StringReader(res.getText()));
        // Translations are the TR children of the first node on this path. If the path is absent,
        // the reply is either an error or has no translation.
        String path  = "xelda/sentence/lexeme-list/lexeme/sense-list/sense/entry-list/SE/S1/S2/S3";
        Node node = DOMManager.getNode(doc, path);
        if (node == null) { // Xelda has not returned properly formated data
            // try to get the problem...
            node = DOMManager.getNode(doc, "xelda/result-error");
            // An error reply is raised as IllegalArgumentException with its text, which execute
            // wraps in a ServiceException.
            if (node != null) // Xelda returned an error
                throw new IllegalArgumentException(
                    "Translation error, " +
                    DOMManager.getTextFromElement((Element) node).getNodeValue()
                );
            return null; // No translation
        }

        NodeList nodeList = DOMManager.getNodeList(node, "TR");
        if (nodeList == null) // No translation
            return null;

        List list = null;
        // The list is created only when at least one TR element exists, so an empty node list
        // returns null below.
        for (int i=0; i<nodeList.getLength(); i++) {
            Text text = DOMManager.getTextFromElement((Element) nodeList.item(i));
            if (list == null)
                list = new ArrayList(10);
            list.add(text.getNodeValue());
        }
        if (list == null) // No translation
            return null;

        // adds the headWord to the list (for advancedTranslation only)
        if (advancedTranslation) {
            // Goes three levels up from the S3 node and takes the text of its first HW child. It
            // is appended after all translations, so translate reads it as the last entry.
            NodeList headWords = DOMManager.getNodeList(
                DOMManager.getNode(node, "../../.."), "HW"
            );
            Text headWord = DOMManager.getTextFromElement((Element) headWords.item(0));
            list.add(headWord.getNodeValue());
        }
        return list;
    }

    /**
     * Perform a language guessing with Xelda.
     */
    private String guessLanguage(Properties props) throws Exception {
        String s = props.getProperty(STR_TO_TRANSLATE_PROP);
        if (s == null)
            throw new ServiceException(new IllegalArgumentException("Missing '" + STR_TO_TRANSLATE_PROP + "' property"));

        // creating Xelda-Request
        Request request = RequestFactory.createLanguageIdentificationRequest(
            "PlainText", "NONE", s, "-", "TRISHORT", "*"
        );

        // executing Xelda-Request
        LangProbabilityList langResult = null;
        Exception exception = null;
        try {
            langResult = (LangProbabilityList) xeldaService.executeRequest(request);
        }
        catch (Exception e) {
            if (e instanceof NullPointerException && xeldaService == null)
                e = new Exception("communication error");
            exception = e;
        }
        // Same failure handling as translate: the connection is cleared so the next execute
        // reconnects, and the exception is rethrown for execute to wrap.
        if (langResult == null) {
            if (exception == null)
                exception = new Exception("communication error");
            if (logger != null)
                logger.logError("XeldaService: unable to execute Xelda request for language guessing, caught " + exception);
            xeldaService = null;
            throw exception;
        }

        // Request list of languages identified
        return langResult.getMostProbableLanguage();
    }

    private String quoteIfSpaced(String s) {
        // Only a space triggers quoting, so "sports car" comes back wrapped in double quotes,
        // while null or a single word is returned unchanged.
        if (s != null && s.indexOf(' ') >= 0) {
            String quote = "\"";
            return quote + s + quote;
        }

        return s;
    }
}
