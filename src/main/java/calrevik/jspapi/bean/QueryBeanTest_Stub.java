/*
 * Acts as the client-side proxy for a remote RmiResultReceiver: each of its four methods packs its
 * arguments into an Object array and passes them, with a reflected Method and a fixed method hash,
 * to the RemoteRef it was built with. The static initializer resolves those Method objects once
 * and caches each looked-up Class in a static field so later lookups reuse it. The calls need no
 * order among themselves, but the class fails to load if any named class or method cannot be
 * found.
 */
package calrevik.jspapi.bean;

public final class QueryBeanTest_Stub
    extends java.rmi.server.RemoteStub
    implements calrevik.rmiapi.RmiResultReceiver, java.rmi.Remote
{
    private static final long serialVersionUID = 2;
    
    private static java.lang.reflect.Method eventReceivedMethod;
    private static java.lang.reflect.Method queryCompletedMethod;
    private static java.lang.reflect.Method queryRestoredMethod;
    private static java.lang.reflect.Method resultsReceivedMethod;
    /**
     * These Class caches are filled by the conditional expressions in the static block, which
     * check each one for null first, so a class named in several signatures is looked up only
     * once.
     */
    static java.lang.Class resultReceiverClass; /* generated */
    static java.lang.Class sessionClass; /* generated */
    static java.lang.Class stringClass; /* generated */
    static java.lang.Class resultArrayClass; /* generated */
    static java.lang.Class eventClass; /* generated */
    static java.lang.Class queryControlClass; /* generated */
    
    static {
	// Each remote method is resolved by name and exact parameter types on the interface; a missing
	// method becomes NoSuchMethodError, so the stub class cannot load at all rather than failing
	// on a later call.
	try {
	    eventReceivedMethod = (resultReceiverClass != null ? resultReceiverClass : (resultReceiverClass = classForName("calrevik.rmiapi.RmiResultReceiver"))).getMethod("eventReceived", new java.lang.Class[] {(sessionClass != null ? sessionClass : (sessionClass = classForName("calrevik.rmiapi.RmiSession"))), long.class, (eventClass != null ? eventClass : (eventClass = classForName("calrevik.data.CalrevikEvent")))});
	    queryCompletedMethod = (resultReceiverClass != null ? resultReceiverClass : (resultReceiverClass = classForName("calrevik.rmiapi.RmiResultReceiver"))).getMethod("queryCompleted", new java.lang.Class[] {(sessionClass != null ? sessionClass : (sessionClass = classForName("calrevik.rmiapi.RmiSession"))), long.class});
	    queryRestoredMethod = (resultReceiverClass != null ? resultReceiverClass : (resultReceiverClass = classForName("calrevik.rmiapi.RmiResultReceiver"))).getMethod("queryRestored", new java.lang.Class[] {(sessionClass != null ? sessionClass : (sessionClass = classForName("calrevik.rmiapi.RmiSession"))), (queryControlClass != null ? queryControlClass : (queryControlClass = classForName("calrevik.client.QueryControl")))});
	    // The Result array type is named in JVM descriptor form, which is the form Class.forName
	    // needs for array classes.
	    resultsReceivedMethod = (resultReceiverClass != null ? resultReceiverClass : (resultReceiverClass = classForName("calrevik.rmiapi.RmiResultReceiver"))).getMethod("resultsReceived", new java.lang.Class[] {(sessionClass != null ? sessionClass : (sessionClass = classForName("calrevik.rmiapi.RmiSession"))), long.class, (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (resultArrayClass != null ? resultArrayClass : (resultArrayClass = classForName("[Lcalrevik.data.Result;")))});
	} catch (java.lang.NoSuchMethodException e) {
	    throw new java.lang.NoSuchMethodError(
		"stub class initialization failed");
	}
    }
    
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, which can
     * be thrown from inside the static initializer.
     */
    static java.lang.Class classForName(java.lang.String s)
    {
	try {
	    return java.lang.Class.forName(s);
	} catch (java.lang.ClassNotFoundException e) {
	    throw new java.lang.NoClassDefFoundError(
		e.getMessage());
	}
    }
    
    
    /**
     * Every call goes through this RemoteRef, which RemoteStub keeps in its protected ref field.
     */
    public QueryBeanTest_Stub(java.rmi.server.RemoteRef ref)
    {
	super(ref);
    }
    
    /* Stub code for method eventReceived */
    public void eventReceived(calrevik.rmiapi.RmiSession session, long id, calrevik.data.CalrevikEvent event)
	throws java.rmi.RemoteException
    {
	try {
	    // The primitive id is boxed because invoke takes an Object array; the trailing long is the
	    // method hash that RemoteRef.invoke uses to select the remote method.
	    ref.invoke(this, eventReceivedMethod, new java.lang.Object[] {session, new java.lang.Long(id), event}, 1408698462180702275L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    // Runtime and remote exceptions pass through unchanged; any other checked exception is not
	    // declared here, so it is wrapped in UnexpectedException, a RemoteException subtype.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /* Stub code for method queryCompleted */
    public void queryCompleted(calrevik.rmiapi.RmiSession session, long id)
	throws java.rmi.RemoteException
    {
	try {
	    ref.invoke(this, queryCompletedMethod, new java.lang.Object[] {session, new java.lang.Long(id)}, -1292073004312280071L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /* Stub code for method queryRestored */
    public void queryRestored(calrevik.rmiapi.RmiSession session, calrevik.client.QueryControl control)
	throws java.rmi.RemoteException
    {
	try {
	    // Both arguments are already objects, so they go into the array without boxing.
	    ref.invoke(this, queryRestoredMethod, new java.lang.Object[] {session, control}, -7472191181282499482L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /* Stub code for method resultsReceived */
    public void resultsReceived(calrevik.rmiapi.RmiSession session, long id, java.lang.String text, calrevik.data.Result[] results)
	throws java.rmi.RemoteException
    {
	try {
	    // Only id needs boxing; text and the results array are passed as they are.
	    ref.invoke(this, resultsReceivedMethod, new java.lang.Object[] {session, new java.lang.Long(id), text, results}, 6771850380487352371L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
