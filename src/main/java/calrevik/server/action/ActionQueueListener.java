package calrevik.server.action;

/**
 * Interface to receive action queue change notifications from
 * ActionManager.
 */
public interface ActionQueueListener {
    /**
     * Called with the new length whenever the queue grows or shrinks.
     */
    public void setQueueSize(int size);
    public void setPendingCount(int count);
    public void setBrokerCount(int count);
    public void setBlockedCount(int count);
}
