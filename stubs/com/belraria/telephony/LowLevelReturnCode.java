/*
 * Stand-in for the modem's telephony interface layer (TIL), which can't be had here: the result of a
 * low level call.
 */
package com.belraria.telephony;

public enum LowLevelReturnCode
{
	SUCCESS,
	FAILURE
}
