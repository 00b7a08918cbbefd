package com.belraria.telephony;

import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Holds subscribers per key, then per message id. Every public method except the JSONObject
 * overload is synchronized on this instance.
 */
public class LbusNotifier
{
	private Hashtable<String, Hashtable<String, Subscriber>> subscriberTableBySubkey;
	/**
	 * Reverse index from message id to key. It holds one key per id, so subscribing the same id
	 * under a second key overwrites the first mapping, and cancelMessage then removes only the
	 * later entry.
	 */
	private Hashtable<String, String> messageIdToSubkeyMap;
	
	public static final String SUBKEY_isTelephonyReady  = "macrotelready";
	public static final String SUBKEY_ttyquery          = "ttyquery";
	public static final String SUBKEY_network           = "network";
	public static final String SUBKEY_tethered          = "tethered";
	public static final String SUBKEY_radiodebug        = "radiodebug";
	public static final String SUBKEY_forward           = "forward";
	public static final String SUBKEY_macrocalls        = "macrocalls";
	public static final String SUBKEY_phonenumber       = "phonenumber";
	public static final String SUBKEY_pin1              = "pin1";
	public static final String SUBKEY_devicelock        = "devicelock";
	public static final String SUBKEY_power             = "power";
	public static final String SUBKEY_voicemail         = "voicemail";
	public static final String SUBKEY_voicemailNumber   = "voicemailnumber";
	public static final String SUBKEY_hac               = "hac";
	public static final String SUBKEY_radiosettings     = "radiosettings";
	public static final String SUBKEY_networktime       = "networktime";

	public static class Subscriber
	{
		private final ServiceMessage msg;
		/**
		 * Once invalidated, the subscriber is removed on the next send to its key.
		 */
		private boolean validSub;

		public Subscriber(ServiceMessage msg)
		{
			this.msg = msg;
			this.validSub = true;
		}
		
		public ServiceMessage getMsg()
		{
			return this.msg;
		}
		
		public boolean isValidSubscription()
		{
			return this.validSub;
		}
		
		public void invalidateSubscription()
		{
			this.validSub = false;
		}
	};

	public LbusNotifier(TelephonyServer root)
	{
		subscriberTableBySubkey = new Hashtable<String, Hashtable<String, Subscriber>>();
		messageIdToSubkeyMap = new Hashtable<String, String>();
	}

	/**
	 * Sends the JSON string to every subscriber registered under the key.
	 * @param subscriptionKey
	 * @param jsonString
	 */
	public synchronized void sendNotificationToSubscribers(String subscriptionKey, String jsonString)
	{
		// A null key or string, or a key with no subscribers, sends nothing.
		if (subscriptionKey == null)
		{
			return;
		}

		if (jsonString == null)
		{
			return;
		}
		
		TelephonyServer.getLog().logMessage("---> sendNotificationToSubscribers(): " + jsonString);

		Hashtable<String, Subscriber> subscribers = this.subscriberTableBySubkey.get(subscriptionKey);

		if (subscribers == null)
		{
			return;
		}

		// Entries are dropped through the iterator while iterating. Their ids stay in
		// messageIdToSubkeyMap, so a later cancelMessage finds no subscriber and does nothing.
		Iterator<Subscriber> it = subscribers.values().iterator();
		while (it.hasNext())
		{
			Subscriber sub = it.next();

			if (!sub.isValidSubscription())
			{
				//Remove the entry if the subscription is not valid anymore
				it.remove();
				TelephonyServer.getLog().logMessage("invalid sub");
			}
			else
			{
				ServiceMessage msg = sub.getMsg();
				if (msg != null)
				{
					String msgId = msg.getId();
					if (msgId != null)
					{
				    	TelephonyServer.getLog().logMessage("LbusNotifier::sendNotificationToSubscribers(): (try) SENDING ...");
						try
						{
							TelephonyServer.getLog().logMessage("LbusNotifier::sendNotificationToSubscribers(): attempting to send '"
									+ subscriptionKey
									+ "' to subcriber id " 
									+ msgId);
							// On LSException the failure is logged and the subscriber is kept, so
							// it is tried again on the next send.
							msg.respond(jsonString);
		
						}
                        catch (LSException lex) 
                        {
							TelephonyServer.getLog().logMessage("LbusNotifier::sendNotificationToSubscribers(): bus error to subscriber " 
									+ msgId
									+ " due to an exception "
									+ lex.toString());
						}

						TelephonyServer.getLog().logMessage("LbusNotifier::sendNotificationToSubscribers(): SENT .");
					}
					else
					{
						// deregister non-conforming handles
						it.remove();
						TelephonyServer.getLog().logMessage("msgid null");
					}
				}
				else
				{
					// purge subscribers without a message
					it.remove(); 
					TelephonyServer.getLog().logMessage("msg null");
				}
			}
		}
	}

	/**
	 * Removes the subscription registered for the message.
	 * @param message
	 */
	public synchronized void cancelMessage(ServiceMessage message)
	{
		// Drop the message if it is null or its id is null
		if (message == null)
		{
			return;
		}
		
		String msgId = message.getId();
		if (msgId == null)
		{
			return;
		}
		
		// Drop the message if it has not been registered!!
		String subkey = this.messageIdToSubkeyMap.remove(msgId);
		if (subkey == null)
		{
			return;
		}
	
		// Removing a message which is not in the table is a noop!
		Hashtable<String, Subscriber> subscribers = this.subscriberTableBySubkey.get(subkey);
		if (subscribers == null)
		{
			return;
		}
		
		subscribers.remove(msgId);
	}

	/**
	 * Finds the message with the given id in the list.
	 * @param id
	 * @param list
	 * @return the matching message, or null
	 */
	protected static ServiceMessage findMessage(String id, ArrayList<ServiceMessage> list)
	{
		// Returns null for a null list or id. Null entries and entries with null ids are skipped,
		// and the first match wins.
		if ( (null == list) || (null == id) ) 
		{
			return null;
		}
		
		for (ServiceMessage m : list) 
		{
			if ( m != null && m.getId() != null && m.getId().equals(id) ) 
			{
				return m;
			}
		}
		
		return null;
	}

	/**
	 * 
	 * @param subKey optional subscription key (SUBKEY_) string, can be null
	 * @param jsonObj the object to send
	 */
	public void sendNotificationToSubscribers(String subKey, JSONObject jsonObj)
	{
		// This overload is not synchronized. The string is built outside the lock and the
		// synchronized overload is then called.
		if (jsonObj == null)
		{
			return;
		}
		
		this.sendNotificationToSubscribers(subKey, jsonObj.toString());
	}

	/**
	 * Registers the handle as a subscriber under the key.
	 * @param subscriptionKey
	 * @param handle
	 */
    public synchronized void subscribe(String subscriptionKey, ServiceMessage handle)
    {
    	if (subscriptionKey == null)
    	{
    		return;
    	}
    	
    	if (handle == null)
    	{
    		return;
    	}
    	
    	String handleId = handle.getId();
    	if (handleId == null)
    	{
    		return;
    	}


		// Internal messages are dropped silently, so they never receive notifications.
		if (handle instanceof LunaBusMessage.iServiceMessage)
		{
            // internal messages are not registered as subscribers
			return;
		}
		else
		{
			Hashtable<String, Subscriber> subscribers = this.subscriberTableBySubkey.get(subscriptionKey);
			if (subscribers == null)
			{
				subscribers = new Hashtable<String, Subscriber>();
				this.subscriberTableBySubkey.put(subscriptionKey, subscribers);
			}
			
			// Add the subscription to the registered subscribers
			subscribers.put(handleId, new Subscriber(handle));

			// Keep track of the mapping so we can cleanly unregister the message from a specific key if need be
			this.messageIdToSubkeyMap.put(handleId, subscriptionKey);
			TelephonyServer.getLog().logMessage("subscribe(): message id " + handleId + " mapped to key " + subscriptionKey);
		}
    }

    /**
     * 
     * @param message
     */
    public synchronized void unsubscribe(ServiceMessage message)
    {
    	// Same behaviour as cancelMessage: a null, unregistered or already cancelled message is a
    	// no-op.
    	this.cancelMessage(message);
    }
}
