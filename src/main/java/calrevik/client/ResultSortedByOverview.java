package calrevik.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import calrevik.data.Attribute;
import calrevik.data.Result;

/**
 * Sorts results by their overview, built from the values of
 * selected attributes of each result.
 */
public class ResultSortedByOverview extends ResultSorterImpl {
    /**
     * Default attributes composing the overview.
     *
     */
    private static final String[] defaultAttributes = { "abstract", "body" };

    /**
     * The Attributes used for the overview computation, by backend name.
     */
    private Map attributesByBackend;

    /**
     * A cache of the overviews already built.
     * The key is the sequence number of the result.
     */
    private Map overviewCache;

    /**
     * The string used to separate the various attribute values to build
     * the overview.
     */
    private String separator;

    /**
     * Constructs a sorter that will sort Results using their overviews.
     * To get the overview, the non-empty values of the attributes will be
     * concatenated with the given separator being put in between two.
     */
    public ResultSortedByOverview(Map attributesByBackend,
            String separator) {
        // The map must hold String[] values keyed by backend name, because buildOverview casts
        // them.
        this.attributesByBackend = attributesByBackend;
        this.separator = separator;
        // The overview cache is keyed by sequence number and never cleared. Results with the same
        // sequence number share one overview, and later attribute changes are not seen.
        this.overviewCache = new HashMap(1000);
    }

    private String getOverview(Result result) {
        Integer key = new Integer(result.getSequenceNumber());
        String overview = (String) overviewCache.get(key);

        if (overview == null) {
            overview = buildOverview(result);
            this.overviewCache.put(key, overview);
        }

        return overview;
    }

    /**
     * Empty and missing values are skipped, and the separator goes only between two kept values.
     * For example, with separator " - ", abstract "a" and body "b" give "a - b", and an empty
     * abstract gives just "b".
     */
    private String buildOverview(Result result) {
        String source = result.getBackendName();

        String[] attributes = (String[]) this.attributesByBackend.get(source);

        // A backend with no entry in the map falls back to abstract and body.
        if (attributes == null) {
            attributes = defaultAttributes;
        }

        StringBuffer overview = new StringBuffer();
        String sep = "";

        for (int i = 0; i < attributes.length; i++) {
            Attribute att = result.getAttribute(attributes[i]);

            if (att != null) {
                String value = att.getValue();

                if ((value != null) && (value.length() > 0)) {
                    overview.append(sep).append(value);
                    sep = this.separator;
                }
            }
        }

        return overview.toString();
    }

    /**
     * Sorts the given vector of Result.
     * @param vector the Result in an unsorted order
     */
    @Override
    public void sort(Vector vector) {
        if (getAscendantOrder() == true) {
            sortWith(vector, new OverviewComparator(this));
        } else {
            sortWith(vector, new ReverseOverviewComparator(this));
        }
    }

    /**
     * Gets a copy of the given vector of Result, sorted.
     * @param vector the Result in an unsorted order
     * @return a sorted copy of the Result vector
     */
    @Override
    public Vector getSort(Vector vector) {
        Vector result = null;

        if (getAscendantOrder() == true) {
            result = sortedCopy(vector, new OverviewComparator(this));
        } else {
            result = sortedCopy(vector, new ReverseOverviewComparator(this));
        }

        return (result);
    }

    /*
     * Gives the comparators access to the cached overview of a result.
     */
    static String overviewOf(ResultSortedByOverview instance, Result result) {
        // Lets the comparators use the shared per-instance cache rather than rebuilding overviews.
        return instance.getOverview(result);
    }
}
