package com.belraria.telephony;

/**
 * A handler for one TIL event, registered under its TIL command.
 */
public abstract class AbstractFunction
{
	protected TelephonyServer root;

	public AbstractFunction()
	{
	}

	public AbstractFunction(TelephonyServer root)
	{
		this.root = root;
	}

	/**
	 * Handles the TIL event.
	 * @param tilCommand the TIL command the event came under
	 * @param args the event's arguments
	 * @return 10 when handled, 11 on error
	 */
	public abstract int execute(String tilCommand, String[] args);
}
