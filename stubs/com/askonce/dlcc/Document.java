/*
 * Stand-in for com.askonce.dlcc.Document of the askOnce document clustering library (dlcc), which no package
 * registry serves: a document as named text fields, with the object it was made from as its key.
 */
package com.askonce.dlcc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Document {
    private final Object key;
    private final Map fields = new LinkedHashMap();

    public Document(Object key) {
        this.key = key;
    }

    /** The object this document was made from. */
    public Object getKey() {
        return key;
    }

    public void addField(String name, String text) {
        if (name != null && text != null)
            fields.put(name, text);
    }

    public String getField(String name) {
        return (String) fields.get(name);
    }

    public Iterator getFieldNames() {
        return fields.keySet().iterator();
    }

    /** The words (letters and digits, three or more, lower case) of a field. */
    public String[] getWords(String name) {
        return words(getField(name));
    }

    static String[] words(String text) {
        List l = new ArrayList();
        if (text != null) {
            String[] parts = text.toLowerCase().split("[^\\p{L}\\p{N}]+");
            for (int i = 0; i < parts.length; i++)
                if (parts[i].length() >= 3)
                    l.add(parts[i]);
        }
        return (String[]) l.toArray(new String[l.size()]);
    }

    /** Documents with the same fields are the same document. */
    public boolean equals(Object o) {
        return o instanceof Document && fields.equals(((Document) o).fields);
    }

    public int hashCode() {
        return fields.hashCode();
    }
}
