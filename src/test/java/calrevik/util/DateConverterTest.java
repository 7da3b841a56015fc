/*
 * Checks parseCalrevikDate: a leading yyyy-MM-dd date is read as midnight of that day, with
 * surrounding space and a trailing time tolerated, while null, empty, other formats and
 * out-of-range fields give null instead of an exception.
 */
package calrevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class DateConverterTest {

  @Test
  public void parsesCalrevikDatesAndGivesNullOtherwise() throws Exception {
    DateConverter c = new DateConverter();
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
    assertEquals(f.parse("2003-05-17"), c.parseCalrevikDate("2003-05-17"));
    assertEquals(f.parse("2003-05-17"), c.parseCalrevikDate(" 2003-05-17 10:30"));
    assertNull(c.parseCalrevikDate(null));
    assertNull(c.parseCalrevikDate(""));
    assertNull(c.parseCalrevikDate("17/05/2003"));
    // Month 13 and day 40 give null rather than a rolled-over date.
    assertNull(c.parseCalrevikDate("2003-13-40"));
  }
}
