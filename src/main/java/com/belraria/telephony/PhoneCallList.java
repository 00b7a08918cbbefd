package com.belraria.telephony;

import java.util.TreeMap;

/**
 * The calls of one line: the number of each call, by call id.
 */
public class PhoneCallList extends TreeMap<Integer, String>
{
	public void clearAll()
	{
		clear();
	}
}
