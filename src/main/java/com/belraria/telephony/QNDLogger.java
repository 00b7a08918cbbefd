/*
 * Writes the service's messages to one java.util.logging logger; the one-argument form logs at
 * INFO level.
 */
package com.belraria.telephony;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service's log, through java.util.logging (to stderr).
 */
public class QNDLogger
{
	private final Logger logger = Logger.getLogger("com.belraria.telephony");

	public void logMessage(String message)
	{
		logMessage(Level.INFO, message);
	}

	public void logMessage(Level level, String message)
	{
		logger.log(level, message);
	}
}
