/*
 * Acts as the client-side proxy for an object that implements both RmiEmbeddedObjReceiver and
 * RmiEmbeddedObjDataStream, forwarding each call through its RemoteRef with a reflected Method and
 * a fixed method hash. The static initializer looks up the four methods on the interface that
 * declares each, caching looked-up Class objects in static fields. initObjectTransmission returns
 * a RmiEmbeddedObjDataStream, and writeChunk and closeStream belong to that stream interface, so a
 * caller can send data through the returned stream; the stub itself enforces no order of calls.
 */
package calrevik.jspapi.bean;

public final class RmiEmbeddedObjectReceiverImpl_Stub
    extends java.rmi.server.RemoteStub
    implements calrevik.rmiapi.RmiEmbeddedObjReceiver, calrevik.rmiapi.RmiEmbeddedObjDataStream, java.rmi.Remote
{
    private static final long serialVersionUID = 2;
    
    private static java.lang.reflect.Method closeStreamMethod;
    private static java.lang.reflect.Method initObjectTransmissionMethod;
    private static java.lang.reflect.Method retrievalErrorMethod;
    private static java.lang.reflect.Method writeChunkMethod;
    static java.lang.Class dataStreamClass; /* generated */
    static java.lang.Class receiverClass; /* generated */
    static java.lang.Class referenceClass; /* generated */
    static java.lang.Class stringClass; /* generated */
    static java.lang.Class attributeArrayClass; /* generated */
    static java.lang.Class byteArrayClass; /* generated */
    
    static {
	try {
	    // closeStream and writeChunk are looked up on the data-stream interface and the other two
	    // on the receiver interface, so each Method matches the interface that declares it.
	    closeStreamMethod = (dataStreamClass != null ? dataStreamClass : (dataStreamClass = classForName("calrevik.rmiapi.RmiEmbeddedObjDataStream"))).getMethod("closeStream", new java.lang.Class[] {});
	    initObjectTransmissionMethod = (receiverClass != null ? receiverClass : (receiverClass = classForName("calrevik.rmiapi.RmiEmbeddedObjReceiver"))).getMethod("initObjectTransmission", new java.lang.Class[] {(referenceClass != null ? referenceClass : (referenceClass = classForName("calrevik.data.EmbeddedObjectReference"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), int.class, (attributeArrayClass != null ? attributeArrayClass : (attributeArrayClass = classForName("[Lcalrevik.data.Attribute;")))});
	    retrievalErrorMethod = (receiverClass != null ? receiverClass : (receiverClass = classForName("calrevik.rmiapi.RmiEmbeddedObjReceiver"))).getMethod("retrievalError", new java.lang.Class[] {(referenceClass != null ? referenceClass : (referenceClass = classForName("calrevik.data.EmbeddedObjectReference"))), int.class});
	    // "[B" is the JVM descriptor name for byte[], the form Class.forName accepts for primitive
	    // arrays.
	    writeChunkMethod = (dataStreamClass != null ? dataStreamClass : (dataStreamClass = classForName("calrevik.rmiapi.RmiEmbeddedObjDataStream"))).getMethod("writeChunk", new java.lang.Class[] {(byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B")))});
	} catch (java.lang.NoSuchMethodException e) {
	    throw new java.lang.NoSuchMethodError(
		"stub class initialization failed");
	}
    }
    
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so it can
     * escape the static initializer.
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
     * All calls go through this RemoteRef, held in the ref field inherited from RemoteStub.
     */
    public RmiEmbeddedObjectReceiverImpl_Stub(java.rmi.server.RemoteRef ref)
    {
	super(ref);
    }
    
    /* Stub code for method closeStream */
    public void closeStream()
	throws java.rmi.RemoteException
    {
	try {
	    // null is passed as the argument array because closeStream takes no parameters.
	    ref.invoke(this, closeStreamMethod, null, -187951201303853007L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /* Stub code for method initObjectTransmission */
    public calrevik.rmiapi.RmiEmbeddedObjDataStream initObjectTransmission(calrevik.data.EmbeddedObjectReference reference, java.lang.String type, int size, calrevik.data.Attribute[] attributes)
	throws java.rmi.RemoteException
    {
	try {
	    // size is boxed into an Integer for the Object array; the returned Object is cast to the
	    // stream interface, so a remote return of another type fails with ClassCastException,
	    // which passes through as a RuntimeException.
	    Object result = ref.invoke(this, initObjectTransmissionMethod, new java.lang.Object[] {reference, type, new java.lang.Integer(size), attributes}, -9050941816723651847L);
	    return ((calrevik.rmiapi.RmiEmbeddedObjDataStream) result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /* Stub code for method retrievalError */
    public void retrievalError(calrevik.data.EmbeddedObjectReference reference, int errorCode)
	throws java.rmi.RemoteException
    {
	try {
	    // errorCode is boxed the same way as size in initObjectTransmission.
	    ref.invoke(this, retrievalErrorMethod, new java.lang.Object[] {reference, new java.lang.Integer(errorCode)}, 6473269218883871795L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /* Stub code for method writeChunk */
    public void writeChunk(byte[] chunk)
	throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException
    {
	try {
	    // The whole chunk is passed as one array argument.
	    ref.invoke(this, writeChunkMethod, new java.lang.Object[] {chunk}, 3300046261387791597L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (calrevik.rmiapi.RmiApiException e) {
	    // RmiApiException is declared by writeChunk, so it is rethrown as is instead of being
	    // wrapped like other checked exceptions.
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
