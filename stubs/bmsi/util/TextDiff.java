/*
 * Stand-in for bmsi.util.TextDiff (Stuart Gathman's "bmsi" diff package, served by no registry):
 * compares two texts line by line through io.github.java-diff-utils and prints the differences
 * as a unified diff.
 */
package bmsi.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;

public class TextDiff {
  private List reference;
  private List actual;

  public TextDiff(Reader reference, Reader actual) throws IOException {
    this.reference = readLines(reference);
    this.actual = readLines(actual);
  }

  /**
   * writes the differences to <code>out</code>.
   *@return <code>true</code> if both texts are the same
   */
  public boolean diff(PrintWriter out) {
    Patch patch = DiffUtils.diff(reference, actual);
    if (patch.getDeltas().isEmpty())
      return true;
    List lines = UnifiedDiffUtils.generateUnifiedDiff("reference", "result", reference, patch, 1);
    for (Iterator i = lines.iterator(); i.hasNext();)
      out.println(i.next());
    out.flush();
    return false;
  }

  private static List readLines(Reader in) throws IOException {
    BufferedReader reader = new BufferedReader(in);
    List lines = new ArrayList();
    for (String line = reader.readLine(); line != null; line = reader.readLine())
      lines.add(line);
    return lines;
  }
}
