package calrevik.util.report;

/**
 * The types of the nodes of a parsed RTL template, as the parser gives them
 * to <code>ReportNode.setValue</code>.
 */
public interface NodeConstants {
    /** html text, copied as it is */
    int HTML = 1;
    /** the separator written between two results */
    int SEP_RESULT = 2;
    /** the block written for each result */
    int RESULT = 3;
    /** value of the named attribute, html-escaped */
    int ATTR_VALUE = 4;
    /** value of the named attribute for a link: the embedded object url for an object reference */
    int HREF_VALUE = 5;
    int QUERY_NAME = 6;
    int QUERY_DEF = 7;
    int QUERY_DATE = 8;
    int QUERY_NB_RES = 9;
    int GENERAL_HEADER = 10;
    int GENERAL_FOOTER = 11;
    /** name of the attribute of the current loop turn */
    int CURRENT_ATTR_NAME = 14;
    /** value of the attribute of the current loop turn */
    int CURRENT_ATTR_VALUE = 15;
    /** a block written only when its result has the attribute of its first child */
    int IFDEF = 17;
    int IFDEF_ATTR = 18;
    int EXCLUDED_ATTR = 19;
    /** a block written for each attribute of a result */
    int ALL_ATTRIBUTES = 20;
    /** a block written for each attribute of a result but the excluded ones */
    int EXCLUDE_ATTRIBUTES = 21;
    /** a block written for each attribute of a result not named elsewhere in the result block */
    int REMAINING_ATTRIBUTES = 22;
    int EXCLUDE_LIST = 23;
    /** value of the named attribute, url-encoded */
    int URL_ENCODED = 24;
    int QUERY_UID = 25;
    int WEB_HOST = 26;
    int WEB_PORT = 27;
    int QUERY_NB_NEW_RES = 28;
    int LOCALE = 29;
}
