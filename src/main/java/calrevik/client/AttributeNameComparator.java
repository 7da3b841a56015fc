/*
 * Orders selection attributes alphabetically by lower-cased name; a null first argument always
 * yields -1 and a null second argument yields 1.
 */
package calrevik.client;

import java.util.Comparator;

class AttributeNameComparator implements Comparator {
  public int compare(Object sa1, Object sa2) {
    SelectionAttribute attribute1 = (SelectionAttribute)sa1;
    SelectionAttribute attribute2 = (SelectionAttribute)sa2;
    if (attribute1 == null)
        return -1;
    else if (attribute2 == null)
        return 1;
    else
        return attribute1.getName().toLowerCase().compareTo(attribute2.getName().toLowerCase());
  }
}
