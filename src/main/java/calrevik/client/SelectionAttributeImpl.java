/*
 * Holds an attribute name with an integer coverage, formats it for display with an optional
 * aligned percentage, and reads and writes it in a binary form. write puts the name with writeUTF,
 * then coverage with writeInt. The DataInput constructor reads them back in that order. When
 * ResourceBundle reports that translation is needed, write and read pass the name through
 * getAttributeTranslation with opposite flags, so the stream never holds the untranslated
 * in-memory name.
 */
package calrevik.client;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import calrevik.util.ResourceBundle;

public class SelectionAttributeImpl implements SelectionAttribute,
                                               Cloneable {

  private String name = null;
  private int coverage = 0;

  public SelectionAttributeImpl(String name, int coverage) {
    this.name = name;
    this.coverage = coverage;

  }

  /**
   * Coverage keeps its default of 0.
   */
  public SelectionAttributeImpl(String name) {
    this.name = name;
  }

  SelectionAttributeImpl(DataInput dataInput) throws IOException {
    read(dataInput);
  }

  /* (non-Javadoc)
   * @see calrevik.client.SelectionAttribute#getName()
   */
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /* (non-Javadoc)
   * @see calrevik.client.SelectionAttribute#getCoverage()
   */
  public int getCoverage() {
    return coverage;
  }

  public void setCoverage(int coverage) {
    this.coverage= coverage;
  }

  public void incrementCoverage() {
    coverage++;
  }

  /**
   * Equality needs both the same name and the same coverage; a null name on this object throws
   * NullPointerException.
   */
  public boolean equals(Object object) {
    if (!(object instanceof SelectionAttribute))
      return false;
    SelectionAttribute sa = (SelectionAttribute) object;
    return name.equals(sa.getName()) && coverage == sa.getCoverage();
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return "(" + coverage + "%) " + name;
  }

  /*
   * (non-Javadoc)
   *
   * @see calrevik.client.SelectionAttribute#getString(boolean)
   */
  public String getString(boolean wt) {
    String result = null;
    // With the flag set, pads the number so one- and two-digit values align with three-digit ones,
    // e.g. 5 gives "(  5%) name" and 42 gives "( 42%) name"; without it only the name is returned.
    if (wt)
      if (coverage < 10)
        result = "(  " + coverage + "%) " + name;
      else if (coverage < 100)
        result = "( " + coverage + "%) " + name;
      else
        result = "(" + coverage + "%) " + name;
    else
      result = name;
    return result;
  }


  public static String removeFlagPrefix(boolean wt, String statGroup) {
    String result = null;
    try {
      // With the flag set, drops the first seven characters; a string shorter than seven or null
      // throws inside the try and the method returns null.
      if (wt)
        result = statGroup.substring(7, statGroup.length());
      else
        result = statGroup;
      } catch (Exception e) {
    }
    return result;
  }

  protected Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public void write(DataOutput dataOutput) throws IOException {
          if (ResourceBundle.needsTranslation()) {
    dataOutput.writeUTF(ResourceBundle.getAttributeTranslation(false,name));} else {
    dataOutput.writeUTF(name);}
    dataOutput.writeInt(coverage);
  }

  private void read(DataInput dataInput) throws IOException {
    name = dataInput.readUTF();
    // Translation is applied after reading, so the field holds the translated name rather than the
    // stored one.
    if (ResourceBundle.needsTranslation()) {
        name = ResourceBundle.getAttributeTranslation(true,name);
    }
    coverage = dataInput.readInt();
  }

}
