/*
 * Carries the inputs of one embedded-object retrieval to a wrapper: the account, the object
 * reference and the receiver that gets the object's data. WrapperRunner.get builds it and passes
 * it to Wrapper.execute; the constructor fills the fields through the protected setters.
 */
package calrevik.adapter.tool;

import calrevik.adapter.serverapi.GetAction;
import calrevik.adapter.serverapi.embedded.EmbeddedObjectReceiver;
import calrevik.data.BackendSettings;
import calrevik.data.EmbeddedObjectReference;
import calrevik.storeapi.Account;

class GetActionImpl implements GetAction {
    private EmbeddedObjectReference embeddedObject;
    private EmbeddedObjectReceiver receiver;
    private Account account;

    public GetActionImpl(Account account, EmbeddedObjectReference embeddedObject,
            EmbeddedObjectReceiver receiver) {
        super();
        this.setAccount(account);
        this.setWrapperToken(embeddedObject);
        this.setEmbeddedObjectReceiver(receiver);
    }

    public EmbeddedObjectReceiver getEmbeddedObjectReceiver() {
        return this.receiver;
    }

    /**
     * Always returns null, so this action passes no backend settings to the wrapper. Any
     * credentials reach it only through the account.
     */
    public BackendSettings getBackendSettings(String backendName) {
        return null;
    }

    public Account getAccount() {
        return this.account;
    }

    public EmbeddedObjectReference getEmbeddedObject() {
        return this.embeddedObject;
    }

    protected void setEmbeddedObjectReceiver(EmbeddedObjectReceiver receiver) {
        this.receiver = receiver;
    }

    protected void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Sets the reference that getEmbeddedObject returns.
     */
    protected void setWrapperToken(EmbeddedObjectReference embeddedObject) {
        this.embeddedObject = embeddedObject;
    }
}
