/*
 * Checks the notifier's subscription rules over a GSM server: cancel by id, internal messages,
 * failing replies and lookup by id. Client counts every respond call, so each assertion reads how
 * many notifications reached it.
 */
package com.belraria.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class LbusNotifierTest
{
	/**
	 * A bus client that counts its replies; a failing one throws on each.
	 */
	private static class Client extends ServiceMessage
	{
		/**
		 * Counted before a failing client throws, so the count includes replies that failed.
		 */
		int replies = 0;
		final boolean failing;

		Client(String id, boolean failing)
		{
			super(id);
			this.failing = failing;
		}

		@Override
		public void respond(String reply) throws LSException
		{
			replies++;
			if (failing)
			{
				throw new LSException("bus down");
			}
		}
	}

	private final LbusNotifier notifier = new LbusNotifier(new TelephonyServer(false));

	@Test
	public void cancelRemovesOnlyTheLastKeyOfAnId()
	{
		Client client = new Client("1", false);
		notifier.subscribe(LbusNotifier.SUBKEY_power, client);
		notifier.subscribe(LbusNotifier.SUBKEY_network, client);
		// A different message object with the same id, so the cancel is matched by id; the test
		// expects only the network subscription, the later of the two, to go.
		notifier.cancelMessage(new ServiceMessage("1"));
		notifier.sendNotificationToSubscribers(LbusNotifier.SUBKEY_network, "{}");
		assertEquals(0, client.replies);
		notifier.sendNotificationToSubscribers(LbusNotifier.SUBKEY_power, "{}");
		assertEquals(1, client.replies);
	}

	@Test
	public void internalMessagesAreNeverSubscribed()
	{
		int[] replies = { 0 };
		// Anonymous subclass so its respond counts instead of logging; a count of zero means the
		// notifier never sent to it.
		notifier.subscribe(LbusNotifier.SUBKEY_power, new LunaBusMessage.iServiceMessage("internal")
		{
			@Override
			public void respond(String reply)
			{
				replies[0]++;
			}
		});
		notifier.sendNotificationToSubscribers(LbusNotifier.SUBKEY_power, "{}");
		assertEquals(0, replies[0]);
	}

	@Test
	public void aFailingReplyKeepsTheSubscriber()
	{
		Client client = new Client("1", true);
		notifier.subscribe(LbusNotifier.SUBKEY_power, client);
		notifier.sendNotificationToSubscribers(LbusNotifier.SUBKEY_power, "{}");
		notifier.sendNotificationToSubscribers(LbusNotifier.SUBKEY_power, "{}");
		assertEquals(2, client.replies);
	}

	@Test
	public void findMessageSkipsNullsAndTakesTheFirstMatch()
	{
		ServiceMessage first = new ServiceMessage("a");
		ArrayList<ServiceMessage> list = new ArrayList<ServiceMessage>(
				Arrays.asList(null, new ServiceMessage(null), first, new ServiceMessage("a")));
		assertSame(first, LbusNotifier.findMessage("a", list));
		assertNull(LbusNotifier.findMessage("b", list));
		assertNull(LbusNotifier.findMessage("a", null));
	}
}
