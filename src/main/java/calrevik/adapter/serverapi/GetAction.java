package calrevik.adapter.serverapi;

import calrevik.adapter.serverapi.embedded.EmbeddedObjectReceiver;
import calrevik.data.EmbeddedObjectReference;

// get object (namespace, id)
public interface GetAction extends WrapperAction {

        /**
         * Gets the referenced to the embedded object
         * @return the embedded object reference
         */
        public EmbeddedObjectReference getEmbeddedObject();
        
        /**
         * Gets the ebeddedsObjectReceiver
         */
        public EmbeddedObjectReceiver getEmbeddedObjectReceiver();
}
