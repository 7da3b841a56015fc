/*
 * Stand-in for com.askonce.profile.DocProfiler of the askOnce document profiling library, which no package
 * registry serves. A profile holds documents the user marked as wanted (positive) or not, under a type ("Text"
 * is known from the start; setRelevantAttributes adds others). A document is ranked by how close its words are
 * to the words of the positive entries against those of the negative ones (cosine of word counts), over the
 * relevant attributes of each type (all fields by default): rank 1 is the closest, 6 neither, 11 the farthest.
 * The keys at rank n are the words of the n-th greatest count in a part of the profile.
 */
package com.askonce.profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import com.askonce.dlcc.Document;

public class DocProfiler {
    private final List entries = new ArrayList();
    private final Map types = new TreeMap();

    public DocProfiler() {
        types.put("Text", null);
    }

    public void addEntry(DocProfileEntry entry) throws ProfileException {
        checkType(entry.getType());
        if (entries.contains(entry))
            throw new ProfileException("The entry is already in the profile");
        entries.add(entry);
    }

    public void removeEntry(DocProfileEntry entry) throws ProfileException {
        if (!entries.remove(entry))
            throw new ProfileException("The entry is not in the profile");
    }

    public Iterator getEntries() {
        return new ArrayList(entries).iterator();
    }

    public Iterator getEntries(String type, boolean positive) throws ProfileException {
        checkType(type);
        List l = new ArrayList();
        for (Iterator i = entries.iterator(); i.hasNext();) {
            DocProfileEntry e = (DocProfileEntry) i.next();
            if (e.getType().equals(type) && e.isPositive() == positive)
                l.add(e);
        }
        return l.iterator();
    }

    public int getNbEntries() {
        return entries.size();
    }

    public Iterator getProfileTypes() {
        return new ArrayList(types.keySet()).iterator();
    }

    public void clearProfile() {
        entries.clear();
    }

    /** Sets the attributes the entries of a type are compared by; a new type is added. */
    public void setRelevantAttributes(String type, String[] attributes) throws ProfileException {
        for (int i = 0; i < attributes.length; i++)
            if (attributes[i] == null || attributes[i].length() == 0)
                throw new ProfileException("Empty attribute name for type " + type);
        types.put(type, attributes);
    }

    public int[] getRanking(Document[] documents) {
        int[] ranks = new int[documents.length];
        for (int d = 0; d < documents.length; d++) {
            double score = 0;
            int n = 0;
            for (Iterator t = types.keySet().iterator(); t.hasNext();) {
                String type = (String) t.next();
                Map pos = counts(type, true);
                Map neg = counts(type, false);
                if (pos.isEmpty() && neg.isEmpty())
                    continue;
                Map doc = counts(documents[d], (String[]) types.get(type));
                score += cosine(doc, pos) - cosine(doc, neg);
                n++;
            }
            ranks[d] = 1 + (int) Math.round((1 - (n == 0 ? 0 : score / n)) * 5);
        }
        return ranks;
    }

    /** The keys at a rank of every part of the profile. */
    public Iterator getRankingKeys(int rank) {
        List l = new ArrayList();
        for (Iterator t = types.keySet().iterator(); t.hasNext();) {
            String type = (String) t.next();
            for (int p = 0; p < 2; p++) {
                ProfileKeys k = keys(type, p == 0, rank);
                if (k != null)
                    l.add(k);
            }
        }
        return l.iterator();
    }

    public Iterator getRankingKeys(boolean positive, String type, int rank) throws ProfileException {
        checkType(type);
        List l = new ArrayList();
        ProfileKeys k = keys(type, positive, rank);
        if (k != null)
            l.add(k);
        return l.iterator();
    }

    private ProfileKeys keys(String type, boolean positive, int rank) {
        Map counts = counts(type, positive);
        TreeSet weights = new TreeSet(counts.values());
        if (rank < 1 || rank > weights.size())
            return null;
        Object weight = weights.descendingSet().toArray()[rank - 1];
        TreeSet words = new TreeSet();
        for (Iterator i = counts.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getValue().equals(weight))
                words.add(e.getKey());
        }
        return new ProfileKeys(type, positive, (String[]) words.toArray(new String[words.size()]));
    }

    private void checkType(String type) throws ProfileException {
        if (!types.containsKey(type))
            throw new ProfileException("Unknown profile type " + type);
    }

    private Map counts(String type, boolean positive) {
        Map m = new HashMap();
        for (Iterator i = entries.iterator(); i.hasNext();) {
            DocProfileEntry e = (DocProfileEntry) i.next();
            if (e.getType().equals(type) && e.isPositive() == positive)
                add(m, counts(e.getDocument(), (String[]) types.get(type)));
        }
        return m;
    }

    private static Map counts(Document d, String[] attributes) {
        Map m = new HashMap();
        List names = new ArrayList();
        if (attributes == null)
            for (Iterator i = d.getFieldNames(); i.hasNext();)
                names.add(i.next());
        else
            for (int i = 0; i < attributes.length; i++)
                names.add(attributes[i]);
        for (Iterator i = names.iterator(); i.hasNext();) {
            String[] w = d.getWords((String) i.next());
            for (int j = 0; j < w.length; j++) {
                Integer c = (Integer) m.get(w[j]);
                m.put(w[j], new Integer(c == null ? 1 : c.intValue() + 1));
            }
        }
        return m;
    }

    private static void add(Map to, Map from) {
        for (Iterator i = from.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Integer c = (Integer) to.get(e.getKey());
            to.put(e.getKey(), new Integer((c == null ? 0 : c.intValue()) + ((Integer) e.getValue()).intValue()));
        }
    }

    private static double cosine(Map a, Map b) {
        double dot = 0, na = 0, nb = 0;
        for (Iterator i = a.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            double x = ((Integer) e.getValue()).intValue();
            na += x * x;
            Integer y = (Integer) b.get(e.getKey());
            if (y != null)
                dot += x * y.intValue();
        }
        for (Iterator i = b.values().iterator(); i.hasNext();) {
            double y = ((Integer) i.next()).intValue();
            nb += y * y;
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }
}
