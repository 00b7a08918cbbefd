/*
 * Stand-in for the system bus (Luna) library, which can't be had here: one client's call on the bus.
 * respond delivers the reply to the client; here the client is the console, so it prints "<id> <reply>".
 */
package com.belraria.luna.service;

import com.belraria.luna.LSException;

public class ServiceMessage
{
	private final String id;

	public ServiceMessage(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public void respond(String reply) throws LSException
	{
		System.out.println(id + " " + reply);
		if (System.out.checkError())
		{
			throw new LSException("reply to " + id + " could not be delivered");
		}
	}
}
