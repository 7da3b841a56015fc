/*
 * Callback interface that receives one message string per handleString call.
 */
package calrevik.wrapper.update;

public interface StringListener
{
    public void handleString(String msg);
}
