package calrevik.server.communication.rmi;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.rmi.ConnectException;
import java.rmi.RemoteException;

import calrevik.adapter.definition.AdapterException;
import calrevik.adapter.serverapi.embedded.EmbeddedException;
import calrevik.adapter.serverapi.embedded.EmbeddedObjectReceiver;
import calrevik.data.Attribute;
import calrevik.data.EmbeddedObjectReference;
import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiEmbeddedObjDataStream;
import calrevik.rmiapi.RmiEmbeddedObjReceiver;
import calrevik.server.TrimmerLog;

/**
 * Prefab class to simplify the rmi "push back" to clients of ext contents.
 * The class is fit for use once in the following sequence:
 * (0) clients of the class should supply the class with a proxy stub for the client-side receiver
 * (1) getOutputStream(name,mime_type,attr) shall be called first must succeed. this triggers start of content transfer
 * (2) arbitrary amount XOR write(byte[]) calls must succeed
 * (3) close() must be the final calls and must succeed
 */
public class EmbeddedObjectOutputStream extends OutputStream implements EmbeddedObjectReceiver
    {
    private RmiSurrogate surrogate;
    private EmbeddedObjectReference reference;
    private RmiEmbeddedObjReceiver receiver;
    private RmiEmbeddedObjDataStream dataStream;
    /**
     * Never reset, so the MAX_RETRIES limit counts failed attempts across getOutputStream, write
     * and close together, not per call.
     */
    private int retryCount=0;
    private int state=0;// 0 means: uninitialized (can accept a call to getOutputStream), 
    					// 1 means: output stream already passed back 
    					// 2 means: can't be used anymore because one attempt (successful or not) of push has been done already

    protected static final int MAX_RETRIES=10;

    /**
     * Read on every getOutputStream call, so a changed property applies to later transfers.
     */
    public static final String BUFFER_SIZE_PROPERTY="calrevik.server.rmi.embeddedObjectBufferSize";
    public static final int DEFAULT_BUFFER_SIZE=32768;

    /**
     * Constructs the stream.
     * @param surrogate the surrogate managing the client making the request
     * @param receiver stub for the client-side callback object
     * @param reference the reference pointing to the object
     */
    public EmbeddedObjectOutputStream(RmiSurrogate surrogate,RmiEmbeddedObjReceiver receiver,EmbeddedObjectReference reference)
        {
        this.surrogate=surrogate;
        this.receiver=receiver;
        this.reference=reference;
        setState(0);
        }

    /**
     * Sets up the stream for push back of data.
     * @param name pushed back name of the data
     * @param mimeType value of mime type property
     * @param attributes other attributes assigned to this object.
     * @return the stream where the content must be serialized
     * @exception EmbeddedException in case of rmi communication problems with client (RemoteException)
     * @invariant state must be 0
     * @post when completed without exceptions, state is moved 1
     * @note can update state to 2
     */
    public OutputStream getOutputStream(String name, int mimeType,Attribute[] attributes) throws EmbeddedException
        {
        if (getState()!=0)
                throw new EmbeddedException(3,"rmi layer error: the proxy is in a wrong state for write(int b). Current state:"+getState()+" Rmi session might have been invalidated in between");
        // Retries on any RemoteException, 500 ms apart; at the limit the client is told of the
        // failure and the stream is reset to state 2.
        for (boolean terminate=false;!terminate;)
        		{
        		try
        			{
        			dataStream=receiver.initObjectTransmission(reference,name,mimeType,attributes);
            	    terminate=true;
        			}
        		catch (RemoteException e)
        			{
       	            String format="Remote client error: unable to get stream to push back content";
    				waitBeforeRetry(e);
    				if (retryLimitReached(false))
    					{
       		            handleTransmitFailure(e);
        	            throw new EmbeddedException(2,format);
                   		}
        			}
        		}

        // A null stream leaves state at 0, so getOutputStream may be called again.
        if (dataStream==null)
            throw new EmbeddedException(2,"Remote client error: client returned null stream: no way to push back content");
        setState(1);
	// The property value is made positive and at least 1: -4096 gives 4096, 0 gives 1, and
	// Integer.MIN_VALUE, whose absolute value stays negative, gives 1.
	int bufferSize=Math.max(Math.abs(Integer.getInteger(BUFFER_SIZE_PROPERTY,DEFAULT_BUFFER_SIZE).intValue()),1);
        // Callers write through this buffer, so data reaches write(byte[],int,int) in chunks of at
        // most bufferSize, except single writes at least that large, which pass straight through.
        // Closing the buffer flushes it and then calls close() here.
        return new BufferedOutputStream(this,bufferSize);
        }

    /**
     * Notify to client a serious server side retrieval problem, only necessary if push
     * has not yet been activated yet.
     * @param e the exception thrown. its id is conveniently converted into a transmission error
     * id and passed back to client
     */
    public void retrievalError(AdapterException e)
    	{
    	int anInt;
    	
    	// Translates adapter error ids into transmission error ids for the client: ids 1, 5, 6, 7
    	// and 11 all become 6, and any unlisted id becomes 7.
    	switch (e.getId())
    		{
    		case 1:
    		case 5:
    		case 6:
    		case 7:
    		case 11:anInt=6;
    		break;
    		case 2:anInt=4;
    		break;
    		case 4:anInt=3;
    		break;
    		case 9:anInt=5;
    		break;
    		case 10:anInt=9;
    		break;
    		default:anInt=7;
    		break;
    		}
    	// There is no retry here; a failed notification is only logged.
    	try
            {
            receiver.retrievalError(reference,anInt);
            }
        catch (RemoteException e1)
            {
            TrimmerLog.dumpException(e1);
            }
    	}


    /**
     * Writes the supplied data to the stream opened by getOutputStream
     * @param  b which only the 7 least significant bits will be used since ascii encoding is assumed
     * @invariant state must be 1
     * @exception IOException in case of rmi communication problems with client (RemoteException)
     * @note can update state to 2
     */
    @Override
    public void write(int b) throws IOException
        {
        if (getState()!=1)
                throw new IOException("rmi layer error: the proxy is in a wrong state for write(int b). Current state:"+getState()+" Rmi session might have been invalidated in between");
        byte[] array=new byte[1];
        // Only the low 7 bits are sent: 0xE9 goes out as 0x69.
        array[0]=(byte)(b&0x7f);//ascii encoding is assumed
        write(array);
        }

    /**
     * Writes the supplied data to the stream opened by getOutputStream
     * @param b is the data to be written
     * @invariant state must be 1
     * @exception IOException in case of rmi communication problems with client (RemoteException)
     * @note can update state to 2
     */
    @Override
    public void write(byte[] b) throws IOException
        {
        if (getState()!=1)
                throw new IOException("rmi layer error: the proxy is in a wrong state for write(byte b[]). Current state:"+getState()+" Rmi session might have been invalidated in between");
	// Only ConnectException is retried; any other failure aborts the transfer at once and moves
	// the stream to state 2.
	for (boolean terminate=false;!terminate;)
        		{
        		// ConnectException is a RemoteException, so its catch must stay ahead of the
        		// RemoteException one.
        		try
        			{
        			dataStream.writeChunk(b);
        	    		terminate=true;
        			}
        		catch (ConnectException e)
        			{
    				waitBeforeRetry(e);
    				if (retryLimitReached(false))
    					{
       		            handleTransmitFailure(e);
        	            throw new IOException("Remote client error: unable to get stream to push back content: too many retries.");
                   		}
        			}
        		catch (RemoteException e)
                        {
                        handleTransmitFailure(e);
                        throw new IOException("Remote client error: unable to get stream to push back content");
                        }
        		catch (RmiApiException e)
                        {
                        handleTransmitFailure(e);
                        throw new IOException("Remote client error: unable to get stream to push back content");
                        }
            catch (Exception e)
                        {
                        handleTransmitFailure(e);
                        throw new IOException("Remote client error: unable to get stream to push back content");
                        }
        		}
        }


    /**
     * Writes the supplied data to the stream opened by getOutputStream
     * @invariant state must be 1
     * @exception IOException in case of rmi communication problems with client (RemoteException)
     * @post if succeded state is unaltered (possibly repeat)
     * @note can update state to 2
     */
    @Override
    public void write(byte[] b,int off,int len) throws IOException
        {
        if (getState()!=1)
                throw new IOException("rmi layer error: the proxy is in a wrong state for write(byte b[],...). Current state:"+getState()+" Rmi session might have been invalidated in between");
        // An off+len beyond b.length is left to System.arraycopy, which throws
        // IndexOutOfBoundsException.
        if (off<0 || len<0)
            throw new IndexOutOfBoundsException();
        byte bytes[]=b;
        // The caller's array is passed on as is only when off is 0 and len equals b.length.
        // Otherwise the range is copied: off 2, len 3 of a 10-byte array sends b[2..4].
        if (len!=b.length)
            bytes=new byte[len];
        if (off!=0 || len!=b.length)
            System.arraycopy(b,off,bytes,0,len);
        write(bytes);
        }


    /**
     * Closes the stream, sending the required handshake to client.
     * Terminates the stream: from now on, no operation can be done on the object.
     * @exception IOException in case of rmi communication problems with client (RemoteException)
     * @invariant state must be 1
     * @post when completes successfully, state is 2 unless an exception is thrown
     * @post if an exception is thrown, the outputstream doesn't care about registration with the surrogate
     * @note can update state to 2
     */
    @Override
    public void close() throws IOException
	{
        if (getState()!=1)
                throw new IOException("rmi layer error: the proxy is in a wrong state for close(). Current state:"+getState()+" Rmi session might have been invalidated in between");
	// Retries on any RemoteException using the same shared retry count; on giving up the client
	// gets the failure notice and the stream is reset.
	for (boolean terminate=false;!terminate;)
                {
                try
                        {
                        dataStream.closeStream();
                        terminate=true;
                        }
                catch (RemoteException e)
                        {
                        String format="Remote client error: unable to notify of transmisson completion";
                        waitBeforeRetry(e);
                        if (retryLimitReached(false))
                                {
                                handleTransmitFailure(e);
                                throw new IOException(format);
                                }
                        }
                }
    	// self-removal from surrogate registration list, as this object will become useless for sure
    	if (surrogate!=null)
    		surrogate.removeEmbeddedObject(this);
	}

    /**
     * Cancels all pointers to objects a-la dispose(). to be used after one attempt to use given object
     * has been done. Can not be called directly by the client: by just exchaging internal refs, the
     * method is unuseful
     */
    protected void reset()
    	{
    	// Called by RmiSurrogate.close and after a transmit failure; state 2 makes every later
    	// public call throw.
    	surrogate=null;
    	receiver=null;
    	dataStream=null;
        setState(2);
    	}
    
    /**
     * Logs the failure, reports id 2 to the client, leaves the surrogate list and resets. A failed
     * notification is ignored because the reset follows regardless.
     */
    private void handleTransmitFailure(Throwable e)
    	{
        try
            {
            String format="Unable to transmit embedded object to:"+receiver;
            if (surrogate!=null)
                format+=" for client Id:"+surrogate.getSessionId();
            TrimmerLog.errorMsg(format+" Caught:"+e);
            receiver.retrievalError(reference,2);
            }
        catch (RemoteException dontCare)
            {}// if this fails non necessary: the caller will try to alter the remote state of receiver with the reset() method

    	// self-removal from surrogate registration list, as this object will become useless for sure
    	if (surrogate!=null)
    		surrogate.removeEmbeddedObject(this);
    	reset();
    	}

    private int getState()
	    {
	    return state;
	    }

        private void setState(int newState)
	    {
	    state=newState;
	    }

    /**
     * Checks if upper retry limit has been reached. It is valid only for retries of failed attempts
     * to notify. Each call counts as one more retry.
     * @param reset not used
     * @return true if no further attempts to notify should be made, false otherwise.
     */
    protected synchronized boolean retryLimitReached(boolean reset)
        {
            // Counts before comparing, so the 10th failure returns true: at most 10 attempts per
            // stream, 9 of them retries.
            if (++retryCount>=MAX_RETRIES)
                return true;
        return false;
        }

    /**
     * Runs before retryLimitReached, so retryCount does not yet include the current failure. The
     * first failure logs "10 more times", and the stack trace is dumped on the second. The pause
     * also happens before the last failure is reported.
     */
    protected void waitBeforeRetry(RemoteException e)
        {
        TrimmerLog.errorMsg("Unable to notify client because of a communication exception (embedded obj serving). Will retry "+(MAX_RETRIES-retryCount)+" more times. Caught:"+e);
        if (retryCount==1)
            TrimmerLog.dumpException(e);
        try
            {
            Thread.sleep(500);
            }
        catch (InterruptedException ie)
            {
            // An interrupt only shortens the pause; the retry loop carries on.
            TrimmerLog.dumpException(ie);
            }
        }
    }
