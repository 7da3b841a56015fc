package calrevik.adapter.loading;

import calrevik.adapter.serverapi.Wrapper;

/**
 * Interfaces to be implemented by the requester of the deliver service.
 */
public interface DeliveryHandler {

    /**
     * Receives the raw bytes of one resource, named by type and reference.
     */
    public void deliver(Wrapper wrapper, String resourceType, String resourceReference, byte[] data);

}
