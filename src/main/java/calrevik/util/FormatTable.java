package calrevik.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Table of result formats (MIME types) by file extension, used to name the
 * files of saved results.
 */
public class FormatTable {

  private static HashMap table;

  /** Builds the table. */
  public static synchronized void build() {
    if (table != null) return;
    HashMap t = new HashMap();
    t.put("html", "text/html");
    t.put("txt", "text/plain");
    t.put("xml", "text/xml");
    t.put("rtf", "application/rtf");
    t.put("pdf", "application/pdf");
    t.put("ps", "application/postscript");
    t.put("doc", "application/msword");
    t.put("xls", "application/vnd.ms-excel");
    t.put("ppt", "application/vnd.ms-powerpoint");
    t.put("zip", "application/zip");
    t.put("gif", "image/gif");
    t.put("jpg", "image/jpeg");
    t.put("png", "image/png");
    table = t;
  }

  /** @return the table: extension -> format */
  public static HashMap getTable() {
    build();
    return table;
  }

  /** @return the file extension of the given format, or null */
  public static String getExtension(String format) {
    for (Iterator i = getTable().entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      if (e.getValue().equals(format)) return (String) e.getKey();
    }
    return null;
  }
}
