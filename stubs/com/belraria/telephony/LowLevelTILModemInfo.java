/*
 * Stand-in for the modem's telephony interface layer (TIL), which can't be had here: the modem info
 * calls. They answer from the modem's state in a properties file, read at each call: the file that
 * -Dmodem.properties names, else stubs/modem.properties. A key that is absent answers FAILURE.
 */
package com.belraria.telephony;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class LowLevelTILModemInfo
{
	public static class ModemInfoPayload
	{
		public final LowLevelReturnCode rc;
		public final String payload;

		ModemInfoPayload(String payload)
		{
			this.rc = (payload == null) ? LowLevelReturnCode.FAILURE : LowLevelReturnCode.SUCCESS;
			this.payload = payload;
		}
	}

	public static ModemInfoPayload getPhoneNumber()
	{
		return new ModemInfoPayload(readModemState("phoneNumber"));
	}

	public static ModemInfoPayload getCarrierId()
	{
		return new ModemInfoPayload(readModemState("carrierId"));
	}

	public static ModemInfoPayload getLocationPrivacy()
	{
		return new ModemInfoPayload(readModemState("locationPrivacy"));
	}

	public static ModemInfoPayload getMsAssistedAllowed()
	{
		return new ModemInfoPayload(readModemState("msAssistedAllowed"));
	}

	/**
	 * @return the modem's value for the key, or null when it is absent or the file can't be read
	 */
	static String readModemState(String key)
	{
		Properties state = new Properties();
		try (Reader in = new FileReader(System.getProperty("modem.properties", "stubs/modem.properties")))
		{
			state.load(in);
		}
		catch (IOException e)
		{
			TelephonyServer.getLog().logMessage("LowLevelTILModemInfo: modem state unreadable: " + e);
		}
		return state.getProperty(key);
	}
}
