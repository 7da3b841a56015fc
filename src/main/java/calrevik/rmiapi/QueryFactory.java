package calrevik.rmiapi;

import calrevik.data.DataException;
import calrevik.data.DataFactory;
import calrevik.data.DataStateException;
import calrevik.data.EditableQuery;
import calrevik.data.QueryImpl;

/**
 * Creates the queries of an RMI client, with ids built from its session id.
 */
public class QueryFactory {
    /**
     * @param sessionId the id of the session of the client
     * @param counter the index of the query within the session
     */
    public static EditableQuery createQuery(long sessionId, long counter) throws DataException {
        try {
            return DataFactory.createQuery(QueryImpl.generateId(sessionId, counter));
        } catch (DataStateException e) {
            throw new DataException("Invalid query id for session " + sessionId + ", caught: " + e);
        }
    }
}
