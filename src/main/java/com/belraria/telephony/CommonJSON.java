package com.belraria.telephony;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Builds the JSON notifications that go to the bus clients.
 */
public class CommonJSON
{
	/**
	 * The call messages stored per call id.
	 */
	private static final Hashtable<Integer, String> storedMessages = new Hashtable<Integer, String>();

	public static void resetStoredMessages()
	{
		storedMessages.clear();
	}

	/**
	 * @return {"eventNetwork":{...}}; the four CDMA values only when not GSM; null if building fails
	 */
	public static String eventNetwork(boolean isGSM, NetworkServiceState state, String registration,
			String networkName, boolean dataRegistered, String dataType, boolean cdmaCallGuard,
			boolean cdmaDataGuard, boolean cdmaRoamRing, boolean cdmaRoamBanner)
	{
		try
		{
			JSONStringer json = new JSONStringer();
			json.object().key("eventNetwork").object()
				.key("state").value(state)
				.key("registration").value(registration)
				.key("networkName").value(networkName)
				.key("dataRegistered").value(dataRegistered)
				.key("dataType").value(dataType);
			if (!isGSM)
			{
				json.key("callGuard").value(cdmaCallGuard)
					.key("dataGuard").value(cdmaDataGuard)
					.key("roamRing").value(cdmaRoamRing)
					.key("roamBanner").value(cdmaRoamBanner);
			}
			return json.endObject().endObject().toString();
		}
		catch (JSONException jex)
		{
			return null;
		}
	}

	/**
	 * @return the phone number notification for the phonenumber subscribers
	 */
	public static String extended_PhoneNumberSubscription(String number) throws JSONException
	{
		return new JSONStringer()
		.object()
			.key("returnValue").value(true)
			.key("extended").object()
				.key("number").value(number)
			.endObject()
		.endObject()
		.toString();
	}

	/**
	 * @return the telephony-ready notification, or null if building fails
	 */
	public static String macroEventTelephonyReady(boolean tilReady, boolean serviceReady, boolean power,
			boolean registered, boolean dataRegistered, boolean pin1Locked)
	{
		try
		{
			return new JSONStringer()
			.object()
				.key("eventTelephonyReady").object()
					.key("tilReady").value(tilReady)
					.key("serviceReady").value(serviceReady)
					.key("power").value(power)
					.key("registered").value(registered)
					.key("dataRegistered").value(dataRegistered)
					.key("pin1Locked").value(pin1Locked)
				.endObject()
			.endObject()
			.toString();
		}
		catch (JSONException jex)
		{
			return null;
		}
	}
}
