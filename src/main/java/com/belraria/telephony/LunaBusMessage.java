package com.belraria.telephony;

import com.belraria.luna.service.ServiceMessage;

/**
 * One bus call waiting for the message loop: its method, its payload and the message that answers it.
 */
public class LunaBusMessage
{
	/**
	 * A message that the service posts to itself: no client is behind it, so a reply is only logged.
	 */
	public static class iServiceMessage extends ServiceMessage
	{
		public iServiceMessage(String id)
		{
			super(id);
		}

		@Override
		public void respond(String reply)
		{
			TelephonyServer.getLog().logMessage("internal message " + getId() + " answered: " + reply);
		}
	}

	final String method;
	final String payload;
	final ServiceMessage message;

	public LunaBusMessage(String method, String payload, ServiceMessage message)
	{
		this.method = method;
		this.payload = payload;
		this.message = message;
	}

	public static LunaBusMessage createInternalLunaBusMessage(String method, String payload)
	{
		return new LunaBusMessage(method, payload, new iServiceMessage("internal." + method));
	}
}
