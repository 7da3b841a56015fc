/*
 * Stand-in for com.askonce.dlcc.ClusterManager of the askOnce document clustering library, which no package
 * registry serves. It groups documents by the terms they share: a cluster is the term found in the most documents
 * not yet grouped (two at least, stop strings left out), with those documents; the documents of a cluster are
 * grouped again, by their sub-relevant attributes, into sub-clusters. Documents left over make a last cluster
 * without a label.
 */
package com.askonce.dlcc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import com.askonce.dlcc.text.Tokenizer;

public class ClusterManager {
    private int clusterThreshold;
    private int subClusterThreshold;
    private int clusterRange;
    private Set stopStrings = new HashSet();
    private String[] relevantAttributes = new String[0];
    private String[] subRelevantAttributes = new String[0];
    private Map tokenizers = new LinkedHashMap();

    ClusterManager(int clusterThreshold, int subClusterThreshold, int clusterRange) {
        this.clusterThreshold = clusterThreshold;
        this.subClusterThreshold = subClusterThreshold;
        this.clusterRange = clusterRange;
    }

    public void setClusterThreshold(int threshold) {
        clusterThreshold = threshold;
    }

    public void setSubClusterThreshold(int threshold) {
        subClusterThreshold = threshold;
    }

    public void setClusterRange(int range) {
        clusterRange = range;
    }

    /** Terms never used to group (the query's terms, stop words); null for none. */
    public void setStopStrings(Iterator strings) {
        stopStrings = new HashSet();
        while (strings != null && strings.hasNext())
            stopStrings.add(strings.next().toString().toLowerCase());
    }

    /** The attributes clusters are made of, separated by ',' and spaces. */
    public void setRelevantAttributes(String attributes) {
        relevantAttributes = names(attributes);
    }

    /** The attributes sub-clusters are made of, separated by ',' and spaces. */
    public void setSubRelevantAttributes(String attributes) {
        subRelevantAttributes = names(attributes);
    }

    /** Tokenizers by attribute name pattern (a regular expression); other attributes are cut into words. */
    public void setAttributeTokenizers(Map attributeTokenizers) {
        tokenizers = new LinkedHashMap();
        for (Iterator i = attributeTokenizers.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            tokenizers.put(Pattern.compile((String) e.getKey()), e.getValue());
        }
    }

    /** Clusters the first documents (as many as the range). */
    public Cluster[] cluster(Document[] documents) {
        List docs = new ArrayList();
        for (int i = 0; i < documents.length && i < clusterRange; i++)
            docs.add(documents[i]);
        return group(docs, relevantAttributes, clusterThreshold, null);
    }

    private Cluster[] group(List docs, String[] attributes, int threshold, String parentTerm) {
        Map terms = new LinkedHashMap();
        for (Iterator i = docs.iterator(); i.hasNext();) {
            Document d = (Document) i.next();
            Set s = terms(d, attributes);
            s.remove(parentTerm);
            terms.put(d, s);
        }
        List clusters = new ArrayList();
        List left = new ArrayList(docs);
        while (clusters.size() < threshold) {
            TreeMap counts = new TreeMap();
            for (Iterator i = left.iterator(); i.hasNext();)
                for (Iterator t = ((Set) terms.get(i.next())).iterator(); t.hasNext();) {
                    Object term = t.next();
                    Integer n = (Integer) counts.get(term);
                    counts.put(term, new Integer(n == null ? 1 : n.intValue() + 1));
                }
            String best = null;
            int most = 1;
            for (Iterator i = counts.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                if (((Integer) e.getValue()).intValue() > most) {
                    most = ((Integer) e.getValue()).intValue();
                    best = (String) e.getKey();
                }
            }
            if (best == null)
                break;
            List members = new ArrayList();
            for (Iterator i = left.iterator(); i.hasNext();) {
                Document d = (Document) i.next();
                if (((Set) terms.get(d)).contains(best)) {
                    members.add(d);
                    i.remove();
                }
            }
            Cluster[] subs = parentTerm == null ? group(members, subRelevantAttributes, subClusterThreshold, best)
                    : new Cluster[0];
            clusters.add(new Cluster(best, toArray(members), subs));
        }
        if (!clusters.isEmpty() && !left.isEmpty())
            clusters.add(new Cluster(null, toArray(left), new Cluster[0]));
        return (Cluster[]) clusters.toArray(new Cluster[clusters.size()]);
    }

    private Set terms(Document d, String[] attributes) {
        Set s = new HashSet();
        for (int a = 0; a < attributes.length; a++) {
            String value = d.getField(attributes[a]);
            if (value == null)
                continue;
            String[] t = tokenizer(attributes[a]) == null ? Document.words(value)
                    : tokenizer(attributes[a]).tokenize(value);
            for (int i = 0; i < t.length; i++)
                if (!stopStrings.contains(t[i].toLowerCase()))
                    s.add(t[i]);
        }
        return s;
    }

    private Tokenizer tokenizer(String attribute) {
        for (Iterator i = tokenizers.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (((Pattern) e.getKey()).matcher(attribute).matches())
                return (Tokenizer) e.getValue();
        }
        return null;
    }

    private static Document[] toArray(List l) {
        return (Document[]) l.toArray(new Document[l.size()]);
    }

    private static String[] names(String attributes) {
        List l = new ArrayList();
        String[] parts = attributes == null ? new String[0] : attributes.split("[,\\s]+");
        for (int i = 0; i < parts.length; i++)
            if (parts[i].length() > 0)
                l.add(parts[i]);
        return (String[]) l.toArray(new String[l.size()]);
    }
}
