package calrevik.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts Calrevik dates (yyyy-MM-dd, possibly followed by a time) into
 * dates.
 */
public class DateConverter {

  private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

  public DateConverter() {
    format.setLenient(false);
  }

  /**
   * @return the date at the start of the given value, or null when it does
   * not start with a valid yyyy-MM-dd date
   */
  public Date parseCalrevikDate(String value) {
    if (value == null) return null;
    return format.parse(value.trim(), new ParsePosition(0));
  }
}
