package calrevik.adapter.serverapi;

import calrevik.adapter.serverapi.result.ResultReceiver;
import calrevik.data.Query;

// search (query)
public interface SearchAction extends WrapperAction, ResultReceiver {

        /**
         * Gets the original query sent by the UMS to this wrapper
         * @return the query
         */
        public Query getQuery();
}
