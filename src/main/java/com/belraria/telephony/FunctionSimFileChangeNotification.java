/*
 * Republishes the phone number when the SIM reports an "msisdn" or "all" file change, reading it
 * from the modem and sending it to phonenumber subscribers. Any other status is ignored and still
 * returns 10.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;

public class FunctionSimFileChangeNotification extends AbstractFunction
{

	public static final String cmdName = "tel.simfilechangenotification";
	
	public static final int ARG_MIN = 1;
	
	public static final int ARG_STATUS = 0;
	
	public static final String UPDATE_TYPE_MSISDN = "msisdn";
	public static final String UPDATE_TYPE_ALL = "all";
	
	public FunctionSimFileChangeNotification()
	{
	}

	/**
	 * @see AbstractFunction#execute(String, String[])
	 */
	@Override
	public int execute (String tilCommand, String[] in_argList)
	{
		QNDLogger log = TelephonyServer.getLog();
		
		log.logMessage(Level.FINEST, "FunctionSimFileChangeNotification::execute()");

		// A null or empty argument list returns 11 and nothing is sent.
		if ((in_argList == null) || (in_argList.length < ARG_MIN))
		{
			TelephonyServer.getLog().logMessage(Level.SEVERE,"FunctionSimFileChangeNotification: unexpected number of arguments");
			return 11;
		}
		
		// A null status returns 10 without any lookup.
		if (null == in_argList[ARG_STATUS]) 
		{
			return 10;
		}
		
		if (in_argList[ARG_STATUS].equals(UPDATE_TYPE_MSISDN) 
			|| in_argList[ARG_STATUS].equals(UPDATE_TYPE_ALL))
		{

			/*
			 * Let subscribers know the phone number has been updated
			 */            
			String phoneNumber = "";
			LowLevelTILModemInfo.ModemInfoPayload rc = LowLevelTILModemInfo.getPhoneNumber();

			// If the lookup fails, nothing is sent and the result is still 10.
			if (rc.rc == LowLevelReturnCode.SUCCESS) 
			{
				phoneNumber = rc.payload;
				try 
				{
					String phoneNumberResponse =
					CommonJSON.extended_PhoneNumberSubscription(phoneNumber);
					if (phoneNumberResponse != null)
					{
						root.getLbusNotifier().sendNotificationToSubscribers(LbusNotifier.SUBKEY_phonenumber,
								phoneNumberResponse);
					}
				} 
				catch(JSONException jsEx) 
				{
					log.logMessage("FunctionPower: phone number subscription failed");
				}
			}				
		}
		return 10;
	}	
}
