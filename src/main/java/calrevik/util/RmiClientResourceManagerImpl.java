package calrevik.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import calrevik.data.DataConstants;

/**
 *
 * RMI specific client-side implementation of localization management.
 */
public class RmiClientResourceManagerImpl extends ClassPathResourceManager {

  static final long serialVersionUID = 123L;
  /**
   * List of file names to load as bundles.
   */
  public static final String[] CLIENT_FILE_NAME_LIST = {"data", "lang","util", "client"};

  private Hashtable operatorTranslations = new Hashtable(10);
  private Hashtable operatorReverseTranslations = new Hashtable(10);

   /**
    * Constructor with localization properties file path address.
    *
    * @param clientPath String
    * @exception ConfigException : any problem during the loading of the properties
    */
   public RmiClientResourceManagerImpl (String clientPath) throws ConfigException {
       setBundleFiles(CLIENT_FILE_NAME_LIST);
       setClientPath(clientPath);
       // Initialize the list of supported locales.
       initSupportedLocale();
   }

   /**
    * Constructs an object without a properties file path.
    *
    */
   public RmiClientResourceManagerImpl () {
       setBundleFiles(CLIENT_FILE_NAME_LIST);
   }



@Override
public void setOperatorTranslationTable() {
    // This must run after the bundles are loaded. The labels come from getMessage, which returns
    // "" without bundles, and then every reverse entry collides on the key "". The comparison
    // symbols map to themselves in both directions.
    operatorTranslations = new Hashtable();
    operatorReverseTranslations = new Hashtable();

    operatorTranslations.put("<", "<");
    operatorReverseTranslations.put("<", "<");

    operatorTranslations.put("<=", "<=");
    operatorReverseTranslations.put("<=", "<=");

    operatorTranslations.put("=", "=");
    operatorReverseTranslations.put("=", "=");

    operatorTranslations.put(">=", ">=");
    operatorReverseTranslations.put(">=", ">=");

    operatorTranslations.put(">", ">");
    operatorReverseTranslations.put(">", ">");

    operatorTranslations.put(DataConstants.NONE_CONSTRAINT_LABEL, getMessage("Constraint.OperatorNone"));
    operatorReverseTranslations.put(getMessage("Constraint.OperatorNone"), DataConstants.NONE_CONSTRAINT_LABEL);

    operatorTranslations.put(DataConstants.CONTAINS_CONSTRAINT_LABEL, getMessage("Constraint.OperatorContains"));
    operatorReverseTranslations.put(getMessage("Constraint.OperatorContains"), DataConstants.CONTAINS_CONSTRAINT_LABEL);

    operatorTranslations.put(DataConstants.EQUALS_TO_CONSTRAINT_LABEL, getMessage("Constraint.OperatorEquals"));
    operatorReverseTranslations.put(getMessage("Constraint.OperatorEquals"), DataConstants.EQUALS_TO_CONSTRAINT_LABEL);

    operatorTranslations.put(DataConstants.AFTER_CONSTRAINT_LABEL, getMessage("Constraint.OperatorAfter"));
    operatorReverseTranslations.put(getMessage("Constraint.OperatorAfter"), DataConstants.AFTER_CONSTRAINT_LABEL);

    operatorTranslations.put(DataConstants.BEFORE_CONSTRAINT_LABEL, getMessage("Constraint.OperatorBefore"));
    operatorReverseTranslations.put(getMessage("Constraint.OperatorBefore"), DataConstants.BEFORE_CONSTRAINT_LABEL);

    operatorTranslations.put("BETWEEN", getMessage("Constraint.OperatorBetween"));
    operatorReverseTranslations.put(getMessage("Constraint.OperatorBetween"), "BETWEEN");

}


/**
 * Translate the operator according to the current locale. If the operator is not
 * found in the translation table, the originalName is returned.
 * @param direct boolean true: translate from Calrevik internal (i.e. "<") to local (i.e. "below")
 * @param originalName String the name to translate
 * @return String the translated name, or the originalName if the entry cannot be fetched.
 */
@Override
public String getOperatorTranslation (boolean direct, String originalName) {
    // Unlike the base-class tables, misses are not cached here. For a non-English locale the
    // warning therefore prints on every call.
    if (direct) {
        if (operatorTranslations.containsKey(originalName))
            return (String)operatorTranslations.get(originalName);
        else {
            if (!(getLocale().equals("en")))
                System.out.println("ResourceManager.getOperatorTranslation() : Unable to translate the Operator Name  '"+originalName+"' in the client locale. This Operator is NOT TRANSLATED ... ");
            return originalName;
        }
    }

    // Reverse translation
    else {
        if (operatorReverseTranslations.containsKey(originalName)) {
            return (String)operatorReverseTranslations.get(originalName);
        }
        else {
            if (!(getLocale().equals("en")))
                System.out.println("ResourceManager.getOperatorTranslation() : Unable to translate the Operator Name  '"+originalName+"' in the internal Calrevik language. This Operator is NOT TRANSLATED ... ");
            return originalName;
        }
    }
}

/**
 * Writes only this class's two tables; serialization calls ResourceManager's own writeObject for
 * its fields. readObject must read the tables in the same order.
 */
private void writeObject(ObjectOutputStream out)
      throws IOException {

    out.writeObject(operatorTranslations);
    out.writeObject(operatorReverseTranslations);
}

private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    operatorTranslations = (Hashtable)in.readObject();
    operatorReverseTranslations = (Hashtable)in.readObject();
}
}
