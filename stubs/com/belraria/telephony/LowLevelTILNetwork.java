/*
 * Stand-in for the modem's telephony interface layer (TIL), which can't be had here: the network
 * calls, answering from the modem's state (see LowLevelTILModemInfo).
 */
package com.belraria.telephony;

public class LowLevelTILNetwork
{
	public static class NetworkIdPayload
	{
		public final LowLevelReturnCode status;
		public final String id;

		NetworkIdPayload(String id)
		{
			this.status = (id == null) ? LowLevelReturnCode.FAILURE : LowLevelReturnCode.SUCCESS;
			this.id = id;
		}
	}

	public static NetworkIdPayload getNetworkId()
	{
		return new NetworkIdPayload(LowLevelTILModemInfo.readModemState("networkId"));
	}
}
