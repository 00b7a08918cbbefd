package com.belraria.telephony;

import org.json.JSONStringer;

/**
 * Tells the call subscribers that calls ended.
 */
public class FunctionDisconnectedCall
{
	/**
	 * Tells the macrocalls subscribers that each call on the phone lines ended, with the cause.
	 */
	public static void disconnectAll(TelephonyServer root, String cause)
	{
		for (PhoneCallList list : root.getPhoneLines())
		{
			if (null != list)
			{
				for (Integer callId : list.keySet())
				{
					String json = new JSONStringer()
					.object()
						.key("eventDisconnected").object()
							.key("id").value(callId)
							.key("number").value(list.get(callId))
							.key("cause").value(cause)
						.endObject()
					.endObject()
					.toString();
					root.getLbusNotifier().sendNotificationToSubscribers(LbusNotifier.SUBKEY_macrocalls, json);
				}
			}
		}
	}
}
