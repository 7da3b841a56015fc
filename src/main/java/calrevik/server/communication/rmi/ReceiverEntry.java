package calrevik.server.communication.rmi;

import calrevik.rmiapi.RmiResultReceiver;

/**
 * Utility small class to encapsulate stuff useful for query serving.
 * The active flag tells whether events are delivered to the receiver.
 */
class ReceiverEntry
	{
	private RmiResultReceiver receiver;
	/**
	 * Fixed at construction from the launchQuery map flag. Only active entries receive events,
	 * while results and completion go to every entry.
	 */
	private boolean active;

	ReceiverEntry(RmiResultReceiver receiver,boolean active)
		{
		this.receiver=receiver;
		this.active=active;
		}

	RmiResultReceiver getReceiver()
		{
		return receiver;
		}
	
	boolean isActive()
		{
		return active;
		}
	}
