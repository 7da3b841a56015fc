package calrevik.services.cluster;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import com.askonce.dlcc.Document;
import com.askonce.profile.DocProfileEntry;
import com.askonce.profile.ProfileKeys;

import calrevik.data.Attribute;
import calrevik.data.DataConstants;
import calrevik.data.Result;
import calrevik.jspapi.bean.ProfileEntry;
import calrevik.jspapi.bean.ProfileKeywords;
import calrevik.util.ResourceManager;

/**
 * Converts between the results and profile beans of calreVik and the
 * documents and profile entries of the clustering and profiling library.
 */
public class ProfileConverter {

    public static DocProfileEntry toDocProfileEntry(ProfileEntry entry, ResourceManager resourceManager) {
        return new DocProfileEntry(entry.getType(), entry.isPositive(), toDocument(entry.getResult(), resourceManager));
    }

    /**
     * Makes a document of the attributes of a result; a result without a source
     * attribute gets its backend's name (in the user's language when a resource
     * manager is given).
     */
    public static Document toDocument(Result result, ResourceManager resourceManager) {
        Document d = new Document(result);
        for (Enumeration e = result.getAttributes(); e.hasMoreElements();) {
            Attribute a = (Attribute) e.nextElement();
            d.addField(a.getName(), a.getValue());
        }
        if (d.getField(DataConstants.SOURCE_ATTRIBUTE_LABEL) == null && result.getBackendName() != null)
            d.addField(DataConstants.SOURCE_ATTRIBUTE_LABEL, resourceManager == null ? result.getBackendName()
                    : resourceManager.getBackendTranslation(true, result.getBackendName()));
        return d;
    }

    /** The ProfileEntry of each DocProfileEntry. */
    public static Enumeration toProfileEntries(Iterator entries) {
        Vector v = new Vector();
        while (entries.hasNext()) {
            DocProfileEntry e = (DocProfileEntry) entries.next();
            v.addElement(new ProfileEntry(e.getType(), e.isPositive(), (Result) e.getDocument().getKey()));
        }
        return v.elements();
    }

    /** The ProfileKeywords of each ranking key. */
    public static Enumeration toProfileKeywords(Iterator keys) {
        Vector v = new Vector();
        while (keys.hasNext()) {
            ProfileKeys k = (ProfileKeys) keys.next();
            v.addElement(new ProfileKeywords(k.getType(), k.isPositive(), k.getWords()));
        }
        return v.elements();
    }
}
