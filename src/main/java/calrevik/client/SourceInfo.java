package calrevik.client;

import calrevik.data.Domain;

/**
 * This class gives results informations about domains.
 */
public class SourceInfo {
    private Domain domain;
    private int nbResults = 0;
    /**
     * 0 when built with the four-argument constructor.
     */
    private int failedCause = 0; //reason for the failure
    private int status = 0;
    /**
     * A running total, unlike nbResults, which counts only the last batch.
     */
    private int collectedResults = 0; // total nb results

    /**
     * Constructs a SourceInfo with no failure cause.
     */
    SourceInfo(Domain domain, int nbResults, int collectedResults,
        int status) {
        // The constructors are package-private, so instances are created only within
        // calrevik.client.
        this(domain, nbResults, collectedResults, status, 0);
    }

    /**
     * Constructs a SourceInfo and initializes this structure.
     */
    SourceInfo(Domain domain, int nbResults, int collectedResults,
        int status, int failedCause) {
        this.nbResults = nbResults;
        this.domain = domain;
        this.failedCause = failedCause;
        this.status = status;
        this.collectedResults = collectedResults;
    }

    /**
     * Retrieves the domain that sent the last results.
     *
     * @return the domain.
     */
    public Domain getDomain() {
        return (domain);
    }

    /**
     * Retrieves the number of results received from the last domain.
     *
     * @return the number of results in the last batch of results.
     */
    public int getNbResults() {
        return (nbResults);
    }

    /**
     * Retrieves the cause of failure for this search group.
     *
     * @return the failure reason.
     */
    public int getFailedCause() {
        return (failedCause);
    }

    /**
     * Retrieves the current status of the search.
     *
     * @return the status of this group of results.
     */
    public int getStatus() {
        return (status);
    }

    /**
     * Retrieves the total number of results collected.
     *
     * @return the number of results.
     */
    public int getCollectedResults() {
        return (collectedResults);
    }
}
