package com.belraria.telephony;

/**
 * The service state of the network.
 */
public enum NetworkServiceState
{
	noservice
}
