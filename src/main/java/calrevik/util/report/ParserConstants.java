package calrevik.util.report;

/**
 * The token kinds of the RTL template language: <code>tokenImage[kind]</code>
 * is how a parse error names the token. Kinds 1 to 4 are skipped; kind 37 is
 * any text without a line break, quote, comma, '&lt;' or '&gt;'.
 */
public interface ParserConstants {
    String[] tokenImage = {
        "<EOF>",
        "\"\\t\"",
        "\"\\r\\t\"",
        "\" \"",
        "\"\\r\"",
        "\"\\\"\"",
        "\",\"",
        "\"<\"",
        "\">\"",
        "\"</loop>\"",
        "\"\\\">\"",
        "\"\\r\\n\"",
        "\"\\n\"",
        "\"<query name>\"",
        "\"<query nb_results>\"",
        "\"<query nb_new_results>\"",
        "\"<query definition>\"",
        "\"<query date>\"",
        "\"<query uid>\"",
        "\"<webhost>\"",
        "\"<webport>\"",
        "\"<locale=\\\"\"",
        "\"<separator>\"",
        "\"</separator>\"",
        "\"<loop_res>\"",
        "\"</loop_res>\"",
        "\"<if_attr_def name=\\\"\"",
        "\"</if_attr_def>\"",
        "\"<attrvalue name=\\\"\"",
        "\"<hrefvalue name=\\\"\"",
        "\"<urlencoded name=\\\"\"",
        "\"</loop_attr>\"",
        "\"<loop_attr>\"",
        "\"<loop_attr exclude=\\\"\"",
        "\"<loop_attr remaining>\"",
        "\"<current_attr_name>\"",
        "\"<current_attr_value>\"",
        "<NAME>",
        "\".\"",
    };
}
