/*
 * Callback interface that receives an operation id paired with its UpdateStatus.
 */
package calrevik.wrapper.update;

public interface PairListener
{
    public void handlePair(String opID, UpdateStatus status);
}
