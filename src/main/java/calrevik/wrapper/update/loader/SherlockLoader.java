package calrevik.wrapper.update.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

import calrevik.util.ResourceBundle;
import calrevik.wrapper.update.SherlockFormatException;

/*--------------------------------------------------------
 * file: SherlockLoader
 *--------------------------------------------------------
 * Reads a Sherlock search plug-in (a .src file): the
 * attributes of its SEARCH tag, as "search/<attribute>",
 * and those of each of its INTERPRET tags, as
 * "interpret<i>/<attribute>" with i counting from 1.
 * Tag and attribute names are not case sensitive; a
 * missing attribute is null, one given without a value
 * is the empty string.
 */
public class SherlockLoader
{
    private InputStream input;
    private Hashtable properties = new Hashtable();
    private int interpretCount = 0;

    public SherlockLoader(InputStream input)
    {
        this.input = input;
    }

    /***
     * Parses the plug-in. Throws SherlockFormatException
     * if it has no SEARCH tag or a tag is not closed.
     */
    public void load()
      throws IOException, SherlockFormatException
    {
        Reader reader = new InputStreamReader(input, "ISO8859-1");
        StringBuffer text = new StringBuffer();
        char[] buf = new char[4096];
        int n;

        try {
            while ((n = reader.read(buf)) != -1)
                text.append(buf, 0, n);
        }
        finally {
            reader.close();
        }

        boolean searchFound = false;
        int pos = text.indexOf("<");

        while (pos != -1) {
            int start = pos + 1;
            int end = start;
            while (end < text.length() && Character.isLetterOrDigit(text.charAt(end)))
                end++;
            String tag = text.substring(start, end).toLowerCase();
            String prefix = null;

            if (tag.equals("search") && !searchFound) {
                prefix = "search/";
                searchFound = true;
            }
            else if (tag.equals("interpret")) {
                interpretCount++;
                prefix = "interpret" + interpretCount + '/';
            }
            pos = readAttributes(text, end, prefix);
            if (pos == -1)
                throw new SherlockFormatException(ResourceBundle.getCompoundMessage("SherlockLoader.UnclosedTag",
                                                                                    new Object[] {tag}));
            pos = text.indexOf("<", pos);
        }

        if (!searchFound)
            throw new SherlockFormatException(ResourceBundle.getMessage("SherlockLoader.NoSearchTag"));
    }

    /***
     * Reads the attributes of a tag from <CODE>pos</CODE> up to
     * the closing '&gt;' outside quotes, storing them under
     * <CODE>prefix</CODE> unless it is null. Returns the position
     * after the tag, or -1 if it is not closed.
     */
    private int readAttributes(StringBuffer text, int pos, String prefix)
    {
        int len = text.length();

        while (pos < len) {
            char c = text.charAt(pos);

            if (c == '>')
                return pos + 1;
            if (Character.isWhitespace(c) || c == '/') {
                pos++;
                continue;
            }

            int nameEnd = pos;
            while (nameEnd < len && "=>/".indexOf(text.charAt(nameEnd)) == -1
                   && !Character.isWhitespace(text.charAt(nameEnd)))
                nameEnd++;
            String name = text.substring(pos, nameEnd).toLowerCase();
            String value = "";

            pos = nameEnd;
            while (pos < len && Character.isWhitespace(text.charAt(pos)))
                pos++;
            if (pos < len && text.charAt(pos) == '=') {
                pos++;
                while (pos < len && Character.isWhitespace(text.charAt(pos)))
                    pos++;
                if (pos >= len)
                    return -1;
                char quote = text.charAt(pos);
                int valueEnd;
                if (quote == '"' || quote == '\'') {
                    valueEnd = text.indexOf(String.valueOf(quote), pos + 1);
                    if (valueEnd == -1)
                        return -1;
                    value = text.substring(pos + 1, valueEnd);
                    pos = valueEnd + 1;
                }
                else {
                    valueEnd = pos;
                    while (valueEnd < len && text.charAt(valueEnd) != '>'
                           && !Character.isWhitespace(text.charAt(valueEnd)))
                        valueEnd++;
                    value = text.substring(pos, valueEnd);
                    pos = valueEnd;
                }
            }
            if (prefix != null && name.length() > 0 && !properties.containsKey(prefix + name))
                properties.put(prefix + name, value);
        }
        return -1;
    }

    /***
     * Returns the value of "tag/attribute", or null.
     */
    public String getProperty(String key)
    {
        return (String) properties.get(key.toLowerCase());
    }

    public int getInterpretCount()
    {
        return interpretCount;
    }
}
