/*
 * Stand-in for com.askonce.dlcc.text.TokenizerFactory of the askOnce clustering library, which no package
 * registry serves: the tokenizers of the attributes that are not plain text.
 */
package com.askonce.dlcc.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TokenizerFactory {

    /** One term a person: names are separated by ',', ';' or " and ". */
    public static Tokenizer createAuthorTokenizer() {
        return new Tokenizer() {
            public String[] tokenize(String value) {
                return split(value.toLowerCase(), ",|;| and ");
            }
        };
    }

    /** The year of the date (with its month when byMonth), or no term when the value is not such a date. */
    public static Tokenizer createDateTokenizer(String pattern, Locale locale, final boolean byMonth) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        return new Tokenizer() {
            public String[] tokenize(String value) {
                Calendar c = Calendar.getInstance();
                try {
                    synchronized (format) {
                        c.setTime(format.parse(value.trim()));
                    }
                } catch (ParseException e) {
                    return new String[0];
                }
                String year = String.valueOf(c.get(Calendar.YEAR));
                return new String[] { byMonth ? year + "-" + (c.get(Calendar.MONTH) + 1) : year };
            }
        };
    }

    /** The order of magnitude of the number ("100-999"), or no term when the value is not a number. */
    public static Tokenizer createNumberTokenizer() {
        return new Tokenizer() {
            public String[] tokenize(String value) {
                double d;
                try {
                    d = Math.abs(Double.parseDouble(value.trim()));
                } catch (NumberFormatException e) {
                    return new String[0];
                }
                long low = 1;
                while (low * 10 <= d)
                    low *= 10;
                return new String[] { d < 1 ? "0-1" : low + "-" + (low * 10 - 1) };
            }
        };
    }

    /** The whole value as one term, lower case unless caseSensitive. */
    public static Tokenizer createNullTokenizer(final boolean caseSensitive) {
        return new Tokenizer() {
            public String[] tokenize(String value) {
                String v = value.trim();
                if (v.length() == 0)
                    return new String[0];
                return new String[] { caseSensitive ? v : v.toLowerCase() };
            }
        };
    }

    /** One term a level of a collection path ("a/b", "a\b", or a list separated by ',' or ';'). */
    public static Tokenizer createCollectionTokenizer() {
        return new Tokenizer() {
            public String[] tokenize(String value) {
                return split(value.toLowerCase(), "[/\\\\,;]");
            }
        };
    }

    static String[] split(String value, String regex) {
        String[] parts = value.split(regex);
        List l = new ArrayList();
        for (int i = 0; i < parts.length; i++)
            if (parts[i].trim().length() > 0)
                l.add(parts[i].trim());
        return (String[]) l.toArray(new String[l.size()]);
    }
}
