/*
 * Stand-in for the system bus (Luna) library, which can't be had here: the error a bus call raises.
 */
package com.belraria.luna;

public class LSException extends Exception
{
	public LSException(String message)
	{
		super(message);
	}
}
