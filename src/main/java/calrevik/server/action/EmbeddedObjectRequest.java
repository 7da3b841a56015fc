package calrevik.server.action;

import calrevik.adapter.serverapi.GetAction;
import calrevik.adapter.serverapi.embedded.EmbeddedObjectReceiver;
import calrevik.data.BackendSettings;
import calrevik.data.EmbeddedObjectReference;
import calrevik.storeapi.Account;

/**
 * An EmbeddedObjectRequest is a GetAction that references parameters for a get embedded object
 */
public class EmbeddedObjectRequest implements GetAction {

    private EmbeddedObjectReference embeddedObject;
    private BackendSettings backendSettings;
    private EmbeddedObjectReceiver receiver;
    private Account account;
    private Action action;
    
    /**
     * Creates a GetAction instance with parameters for a get embedded object.
     * @param eoRef the requested Embedded Object
     * @param bset the backend settings
     * @param call listener that will get the returning embedded objects
     * @param acct the account of the request
     */
    public EmbeddedObjectRequest(EmbeddedObjectReference eoRef, BackendSettings bset, EmbeddedObjectReceiver call, Account acct) {
        embeddedObject=eoRef;
        backendSettings=bset;
        // The receiver, settings and account are held as given, and their values are not checked.
        receiver=call;
        account=acct;
    }
    
    /**
     * scheduleEmbeddedRequest sets this right after construction. getAction() returns null before
     * then.
     */
    protected void setAction(Action a) {
        action = a;
    }

    public EmbeddedObjectReference getEmbeddedObject() {
        return embeddedObject;
    }

    /**
     * The name is ignored; the settings given at construction are always returned.
     */
    public BackendSettings getBackendSettings(String backendName) {
        return backendSettings;
    }

    public EmbeddedObjectReceiver getEmbeddedObjectReceiver() {
        return receiver;
    }

    public Account getAccount() {
        return account;
    }

    public Action getAction() {
        return action;
    }
}
