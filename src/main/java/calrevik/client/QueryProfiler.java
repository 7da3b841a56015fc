package calrevik.client;

import com.askonce.dlcc.Document;
import com.askonce.profile.DocProfileEntry;
import com.askonce.profile.DocProfiler;
import com.askonce.profile.ProfileException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import calrevik.data.DataException;
import calrevik.data.Result;
import calrevik.data.ResultImpl;
import calrevik.jspapi.bean.ProfileEntry;
import calrevik.jspapi.bean.ProfileKeywords;
import calrevik.services.cluster.ProfileConverter;

/**
* This class manages a Profile
* 
* @see          calrevik.data.Result
* @see          com.askonce.profile.DocProfiler
*/
public class QueryProfiler implements Serializable {
    /**
     * Object version ID.
     */
    static final long serialVersionUID = 123L;
    /**
     * This constant defines the text type.
     */
    public static final String TEXT_TYPE = "Text";
    /**
     * The profiler.
     */
    private DocProfiler profiler = null;

    /**
     * This map keeps the rank of each Result it is associated with
     * so to avoid recomputing the rank if not necessary.
     */
    private Map rankingCache;

    /**
     * Constructs a QueryProfiler.
     */
    public QueryProfiler() {
        // Delegates so that the ranking cache is created in one place only.
        this (new DocProfiler());
    }

    /**
     * Constructs a QueryProfile from the given DocProfiler.
     * @param pfr the DocProfiler for this query
     */
    public QueryProfiler(DocProfiler pfr) {
        // Wraps the given profiler. Every change to its entries must be followed by resetCache,
        // since cached ranks were computed against the old entries.
        profiler = pfr;
        // The cache must exist before any getRank call, because getRank reads it without a null
        // check.
        resetCache();
    }

    /**
     * Adds a new entry.
     * @param entry a new entry to add
     * @throws ClientException if an error occurs when adding the new entry
     */
    public void addEntry(ProfileEntry entry) throws ClientException {
        DocProfileEntry entry_ = ProfileConverter.toDocProfileEntry(entry, null);
        try {
            profiler.addEntry(entry_);
        } catch (ProfileException e) {
            // Only a message key is passed on; the ProfileException is not kept as the wrapped
            // exception.
            throw new ClientException("profile.error.addEntry");
        }
        // The cache is reset only after a successful add. On failure the exception skips this line
        // and the cache is left as it was.
        resetCache();
    }

    /**
     * Removes an entry.
     * @param entry the entry to remove
     * @throws ClientException if an error occurs when removing the entry
     */
    public void removeEntry(ProfileEntry entry) throws ClientException {
        try {
            DocProfileEntry entry_ = ProfileConverter.toDocProfileEntry(entry, null);
            profiler.removeEntry(entry_);
        } catch (ProfileException e) {
            throw new ClientException("profile.error.removeEntry");
        }
        resetCache();
    }

    /**
     * Gets the ranking for the given Result.
     * @param result the Result you want the ranking
     * @return the ranking of the given <code>Result</code>
     */
    public int getRank(Result result) {
        // Let's see if we already computed this rank.
        Integer rankObj = (Integer) rankingCache.get(result);

        // Hits depend on the equals and hashCode of the Result used as the key.
        if (rankObj != null)
            return rankObj.intValue();

        // Hum. We have to compute the rank.
        Document doc = ProfileConverter.toDocument(result, null);
        // getRanking works on arrays, so a one-element array is built and element 0 is read back.
        Document[] docs = new Document[1];
        docs[0] = doc;

        // Compute the result.
        int[] resultRankings = profiler.getRanking(docs);
        rankingCache.put(result, new Integer(resultRankings[0]));
        return resultRankings[0];
    }

    /**
     * Gets the ranking for the given Results.
     * @param results the Results you want the ranking
     * @return the rankings of the given <code>Result</code>s
     */
    public int[] getRanks(Result[] results) {
        // Works in two passes: collect the uncached documents in order, then rank them all in one
        // getRanking call.
        int[] res = new int[results.length];
        ArrayList docs = new ArrayList();

        // let's see if we already have this result computed
        for (int i = 0; i < results.length; i++) {
            Result result = results[i];
            Integer rankObj = (Integer) rankingCache.get(result);

            if (rankObj == null) {
                // not in cache, we have to compute it
                docs.add(ProfileConverter.toDocument(result, null));
                // The second loop treats each -1 as a slot to fill, in the same order the
                // documents were added. For example, with [A, B, C] and B cached as 5, res is [-1,
                // 5, -1], docs is [A, C], and rankings [r0, r1] give [r0, 5, r1].
                res[i] = -1; // a -1 will be the placeholder of this value
            } else {
                res[i] = rankObj.intValue();
            }
        }

        // Hum. We have to compute the rank.
        Document[] docs2 = new Document[docs.size()];
        // getRanking is still called when every rank was cached and docs2 is empty.
        docs.toArray(docs2);

        // Compute the result.
        int[] resultRankings = profiler.getRanking(docs2);

        // we need to associate the resultRankings to the en list:
        int j = 0;

        // j advances only on placeholders. This relies on getRanking returning one rank per
        // document, in input order.
        for (int i = 0; i < res.length; i++) {
            if (res[i] == -1) {
                res[i] = resultRankings[j++];
                rankingCache.put(results[i], new Integer(res[i]));
            }
        }

        // Every rank computed here is also stored in the cache, so repeated calls hit the cache.
        return res;
    }

    /**
     * Gets all entries in this profiler.
     * @return all the entries in this profiler.
     */
    public Enumeration getAllEntries() {
        return ProfileConverter.toProfileEntries(profiler.getEntries());
    }

    /**
     * Gets all entries with the given type in this profiler.
     * @return all the entries with the given type in this profiler.
     * @param type The required type. This parameters should
     * be contained in the result of the <code>getProfileTypes</code> method
     * @param positiveTag whether the positive or the negative entries are wanted
     * @throws ClientException if an error occurs
     */
    public Enumeration getEntriesOfType(String type, boolean positiveTag)
    throws ClientException {
        Iterator v = null;

        try {
            v = profiler.getEntries(type, positiveTag);
        } catch (ProfileException e) {
            throw new ClientException("profile.error.entries");
        }

        // v is always set here, because a failed lookup has already thrown.
        return ProfileConverter.toProfileEntries(v);
    }

    /**
     * Gets the number of entries in this Profiler.
     * @return the number of entries in this Profiler <br/>
     */
    public int getEntryCount() {
        return profiler.getNbEntries();
    }

    /**
     * Gets all ProfileKeywords at the given rank. <br/><br/>
     * This method is especially useful in order to implement feature like
     * "the user is most interested in". In that 
     * case, <code>getKeysAtRank(1)</code> gives you what are
     * the most important keywords.
     * @param rank the rank you want to see the keywords
     * @return an <code>Enumeration</code> on the keywords at the given rank.
     */
    public Enumeration getKeysAtRank(int rank) {
        // Rank 1 gives the most important keywords.
        return ProfileConverter.toProfileKeywords(profiler.getRankingKeys(rank));
    }

    /**
     * Gets the first ProfileKeywords of the given polarity and type
     * at the given rank.
     * @param isPositive whether positive or negative keywords are wanted
     * @param type the type of the keywords
     * @param rank the rank you want to see the keywords
     * @return the first keywords found, or <code>null</code> if there are none.
     * @throws ClientException if the type cannot be used
     */
    public ProfileKeywords getFirstKeyword(boolean isPositive, String type, int rank)
    throws ClientException {
        ProfileKeywords result = null;

        Enumeration all = null;

        try {
            all = ProfileConverter.toProfileKeywords(profiler.getRankingKeys(isPositive,
                        type, rank));
        } catch (ProfileException e) {
            throw new ClientException("profile.error.type");
        }

        // Only the first element is used. null is returned when the enumeration is empty.
        if (all.hasMoreElements())
            result = (ProfileKeywords) all.nextElement();

        return result;
    }

    /**
     * Gets the profile types of this profile.
     * @return All profile types available in this profile.
     */
    public Iterator getProfileTypes() {
        return profiler.getProfileTypes();
    }

    /**
     * Clear this profile.
     */
    public void clear() {
        profiler.clearProfile();
        // The cache is emptied along with the profile, so no rank from the old entries survives.
        resetCache();
    }

    /**
     * Sets the relevant attributes for one given type. <br/>
     * If the profiler rejects the attributes, this is silently ignored.
     * If no attributes are found in the String, a <code>ClientException</code>
     * is thrown.
     * @param type the type of the entries you want to set the attributes
     * @param attributes a <code>String</code> containing all attributes.<br/>
     * The attributes are simply separated with a ' ' or/and a ','
     * @throws ClientException if no attributes are found.
     */
    public void setRelevantAttributes(String type, String attributes)
    throws ClientException {
        // Both ',' and ' ' separate tokens, and runs of them give no empty tokens. For example,
        // "a, b,,c" gives [a, b, c], while "" or " , " gives none and throws below.
        StringTokenizer tokens = new StringTokenizer(attributes, ", ");
        ArrayList attr = new ArrayList(10);

        while (tokens.hasMoreTokens()) {
            attr.add(tokens.nextToken());
        }

        if (attr.size() > 0) {
            try {
                String[] attrs = new String[attr.size()];
                attr.toArray(attrs);
                // A rejection by the profiler is swallowed, and the ranking cache is not reset
                // here.
                profiler.setRelevantAttributes(type, attrs);
            } catch (ProfileException e) {
                // silently overlook
            }
        } else {
            throw new ClientException("Relevant attributes parameter " +
                    attributes + " is not " + "correct for type [" + type + "]");
        }
    }

    /**
     * Reads this object from a serialized stream.
     *
     * @param in the input stream
     * @param version the version of the object being read
     * @throws IOException if it failed to read from the stream.
     * @throws DataException if a read entry cannot be added to the profile
     */
    public void readFrom(DataInput in, int version) throws IOException,
    DataException {
        // Replaces whatever profiler the object held, including one given to the constructor, and
        // clears the cache before entries are added.
        profiler = new DocProfiler();
        resetCache();

        // The stream format is an int count, then for each entry a boolean polarity, a UTF type
        // and the Result data. This must match writeTo field for field.
        int profileSize = in.readInt();
        int i = 0;

        while (i < profileSize) {
            // reads a profile entry
            boolean isPositive = in.readBoolean();
            String type = in.readUTF();
            Result res = new ResultImpl(in, version);

            DocProfileEntry entry = ProfileConverter.toDocProfileEntry(new ProfileEntry(type,
                        isPositive, res), null);

            try {
                profiler.addEntry(entry);
            } catch (ProfileException e) {
                throw new DataException(
                    "Failed to add new DocProfileEntry read " +
                    "from serialized stream.");
            }

            i++;
        }
    }

    /**
     * Writes this profile to a serialized stream.
     * @param out the output stream
     */
    public void writeTo(DataOutput out) throws IOException {
        // each entry of the profile
        out.writeInt(profiler.getNbEntries());

        // The count written above comes from getNbEntries. readFrom reads exactly that many
        // entries, so the enumeration must yield the same number.
        Enumeration all = ProfileConverter.toProfileEntries(profiler.getEntries());

        while (all.hasMoreElements()) {
            ProfileEntry entry = (ProfileEntry) all.nextElement();
            out.writeBoolean(entry.isPositive());
            out.writeUTF(entry.getType());
            entry.getResult().writeObject(out);
        }
    }

    /**
     * Writes the profile to the given output stream.
     * @param out the stream to write the profile to
     * @throws IOException if the profile cannot be written to the given stream 
     */
    private void writeObject(ObjectOutputStream out)
    throws IOException {
        // No default field data is written. The stream holds only the writeTo format, which
        // readObject reads back.
        writeTo((DataOutput) out);
    }

    /**
     * Reads the profile from the given input stream.
     * @param in the stream to read the profile from 
     * @throws IOException if the profile cannot be read from the given stream 
     * @throws ClassNotFoundException if the profile cannot be read from the given stream
     */
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
        try {
            // The fixed version 16 is handed to ResultImpl for every entry read this way.
            readFrom((DataInput) in, 16);
        } catch (DataException e) {
            // Only the text of the DataException survives, because the IOException gets no cause.
            throw new IOException(e.toString());
        }
    }

    /**
    * Private method that resets the ranking cache;
    */
    private void resetCache() {
        // Create a new, empty ranking cache.
        rankingCache = new HashMap();
    }
}
