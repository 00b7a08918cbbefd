/*
 * Stand-in for the modem's telephony interface layer (TIL), which can't be had here: the GSM SIM
 * security calls, answering from the modem's state (see LowLevelTILModemInfo).
 */
package com.belraria.telephony;

public class LowLevelTILGSMSIMSecurity
{
	public static boolean isPin1Locked()
	{
		return Boolean.parseBoolean(LowLevelTILModemInfo.readModemState("pin1Locked"));
	}
}
