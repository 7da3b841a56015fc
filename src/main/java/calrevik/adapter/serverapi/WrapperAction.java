package calrevik.adapter.serverapi;

import calrevik.data.BackendSettings;
import calrevik.storeapi.Account;

/**
 * Base interface specifying an action that can be executed on the WDK
 * interface, which is identified only by this interface. The action is
 * in fact one of the more specializes sub-interfaces.
 * <p>
 * Tthis allows the development of modular WDKs which implement their
 * own action handlers, able to execute a particular action which is
 * their own interface object.
 *
 */
public interface WrapperAction {

    /**
     * @param wrapperName is the name of the wrapper for which the settings are needed
     * @return the BackendSettings
     */
    public BackendSettings getBackendSettings(String wrapperName);
    
    /** 
     * @return the current wrapper account 
     */
    public Account getAccount();

}
