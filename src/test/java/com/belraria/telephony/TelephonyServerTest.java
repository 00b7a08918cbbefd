/*
 * Drives the server through handleLine as main does, and reads the clients' replies from captured
 * standard output, where ServiceMessage.respond prints each one as "<id> <json>". repliesTo picks
 * one client's replies by that prefix, and last takes the newest. modemState points the
 * modem.properties system property at a temporary file for the TIL calls, and restore clears it so
 * later tests use the default file.
 */
package com.belraria.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs, fed as console lines to the server as main does, and what the clients get.
 */
public class TelephonyServerTest
{
	/**
	 * After the command, the pattern yields seven arguments, the bracketed group counting as one;
	 * the second network time test appends an eighth.
	 */
	private static final String TIME_EVENT =
			"tel.nitzwithtimestamp timevalid [2026, 12, 17, 13, 40, 5] dstvalid 0 timezonevalid -20 1797000000";

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void captureReplies()
	{
		stdout = System.out;
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restore()
	{
		System.setOut(stdout);
		System.clearProperty("modem.properties");
	}

	private void feed(TelephonyServer server, String... lines)
	{
		for (String line : lines)
		{
			server.handleLine(line);
		}
	}

	private List<JSONObject> repliesTo(String id)
	{
		List<JSONObject> replies = new ArrayList<JSONObject>();
		for (String line : out.toString().split("\\R"))
		{
			// The trailing space keeps client 1 from matching lines of client 11; log output goes
			// to standard error, not here.
			if (line.startsWith(id + " "))
			{
				replies.add(new JSONObject(line.substring(id.length() + 1)));
			}
		}
		return replies;
	}

	private JSONObject last(String id)
	{
		List<JSONObject> replies = repliesTo(id);
		return replies.get(replies.size() - 1);
	}

	private void modemState(String properties) throws Exception
	{
		File file = File.createTempFile("modem", ".properties");
		file.deleteOnExit();
		Files.writeString(file.toPath(), properties);
		System.setProperty("modem.properties", file.getPath());
	}

	@Test
	public void mainRunsTheConsole() throws Exception
	{
		InputStream stdin = System.in;
		// A subscribe line, then a power event; main stops when the input ends.
		System.setIn(new ByteArrayInputStream("1 power {\"subscribe\":true}\ntel.power enabled\n".getBytes()));
		try
		{
			TelephonyServer.main(new String[0]);
		}
		finally
		{
			System.setIn(stdin);
		}
		assertEquals(2, repliesTo("1").size());
		assertTrue(repliesTo("1").get(0).getBoolean("subscribed"));
		assertEquals("off", last("1").getString("eventPower"));
	}

	@Test
	public void subscribersGetTheirKeyUntilTheyCancel()
	{
		feed(new TelephonyServer(false), "1 power {\"subscribe\":true}", "2 macrotelready {\"subscribe\":true}",
				"3 power {\"subscribe\":false}", "tel.power on", "1 cancel", "tel.power enabled");
		// The cancel comes before the second power event, so client 1 keeps only its subscribe
		// answer and the on event.
		assertEquals(2, repliesTo("1").size());
		assertEquals("on", last("1").getString("eventPower"));
		// Client 2 gets its subscribe answer and one ready event per power line; client 3 asked
		// with subscribe false and gets only the unknown call error.
		assertEquals(3, repliesTo("2").size());
		assertEquals(1, repliesTo("3").size());
		assertFalse(last("3").getBoolean("returnValue"));
	}

	@Test
	public void powerOffEndsCallsAndReportsNoService()
	{
		TelephonyServer server = new TelephonyServer(false);
		server.getPhoneLines()[0].put(1, "5550100");
		server.getPendingCallList().put(2, "5550101");
		feed(server, "1 macrocalls {\"subscribe\":true}", "2 network {\"subscribe\":true}",
				"3 power {\"subscribe\":true}", "4 macrotelready {\"subscribe\":true}", "tel.power on",
				"tel.power enabled lowbattery");

		JSONObject ended = last("1").getJSONObject("eventDisconnected");
		assertEquals(1, ended.getInt("id"));
		assertEquals("lowbattery", ended.getString("cause"));
		JSONObject network = last("2").getJSONObject("eventNetwork");
		assertEquals("noservice", network.getString("state"));
		// A GSM server, so the CDMA guard values are left out of the network event.
		assertFalse(network.has("callGuard"));
		assertEquals("off", last("3").getString("eventPower"));
		assertFalse(last("4").getJSONObject("eventTelephonyReady").getBoolean("power"));
		assertEquals(TelephonyServer.InitState.TIL_ON__RADIO_OFF, server.getInitState());
		assertTrue(server.getPhoneLines()[0].isEmpty());
		assertTrue(server.getPendingCallList().isEmpty());
	}

	@Test
	public void powerOnPublishesThePhoneNumberAndSavesThePowerState()
	{
		Preferences prefs = Preferences.userNodeForPackage(TelephonyServer.class);
		// Preferences persist across runs, so the flag is reset first; only the power on can make
		// it true again.
		prefs.putBoolean("powerState", false);
		TelephonyServer server = new TelephonyServer(false);
		feed(server, "1 phonenumber {\"subscribe\":true}", "2 power {\"subscribe\":true}",
				"3 macrotelready {\"subscribe\":true}", "4 radiosettings {\"subscribe\":true}", "tel.power on");

		assertEquals("15555550123", last("1").getJSONObject("extended").getString("number"));
		assertEquals("on", last("2").getString("eventPower"));
		assertTrue(last("3").getJSONObject("eventTelephonyReady").getBoolean("power"));
		// Only the subscribe answer: this GSM power on sends no radio settings, unlike the CDMA
		// test below.
		assertEquals(1, repliesTo("4").size());
		assertEquals(TelephonyServer.InitState.TIL_ON__RADIO_ON__NOTREGISTERED, server.getInitState());
		assertTrue(prefs.getBoolean("powerState", false));
	}

	@Test
	public void cdmaPowerOnSendsRadioSettingsForTheCarrier() throws Exception
	{
		TelephonyServer server = new TelephonyServer(true);
		feed(server, "1 radiosettings {\"subscribe\":true}", "tel.power on");
		assertEquals("302", last("1").getString("mcc"));
		assertEquals("651", last("1").getString("mnc"));

		// Takes effect at once, since the modem state file is read anew on each call.
		modemState("carrierId=othermo\n");
		feed(server, "tel.power on");
		assertEquals("310", last("1").getString("mcc"));
		assertEquals("0", last("1").getString("mnc"));
		// The new file has no phoneNumber key, so its lookup answers FAILURE and the test expects
		// an empty number.
		assertEquals("", last("1").getString("phoneNumber"));
	}

	@Test
	public void networkTimeIsPublishedInUtc()
	{
		feed(new TelephonyServer(false), "3 networktime {\"subscribe\":true}", TIME_EVENT);
		JSONObject time = last("3");
		assertEquals(1797514805L, time.getLong("utc"));
		// The test expects month 11 for the 12 on the event line, as sendTimeUpdate takes months
		// zero-based.
		assertEquals(11, time.getInt("month"));
		assertEquals(310, time.getInt("mcc"));
		assertEquals(410, time.getInt("mnc"));
		assertEquals(-20, time.getInt("offset"));
		assertEquals(1797000000, time.getInt("timestamp"));
	}

	@Test
	public void networkTimeDefaultsMccMncOnBadIdAndTakesTimestampOnlyFromSevenArguments() throws Exception
	{
		modemState("networkId=311ABC\n");
		// Two faults at once: a network id with letters, for which the test expects the default
		// mcc and mnc, and eight arguments, one past the seven that carry a timestamp, so
		// timestamp stays 0.
		feed(new TelephonyServer(false), "3 networktime {\"subscribe\":true}", TIME_EVENT + " 1");
		JSONObject time = last("3");
		assertEquals(310, time.getInt("mcc"));
		assertEquals(0, time.getInt("mnc"));
		assertEquals(0, time.getInt("timestamp"));
	}

	@Test
	public void simFileChangeRereadsThePhoneNumber()
	{
		feed(new TelephonyServer(false), "2 phonenumber {\"subscribe\":true}", "tel.simfilechangenotification msisdn");
		assertEquals("15555550123", last("2").getJSONObject("extended").getString("number"));
		// A function built without a server and given no arguments must answer 11, the error code.
		assertEquals(11, new FunctionSimFileChangeNotification().execute(FunctionSimFileChangeNotification.cmdName,
				new String[0]));
	}

	@Test
	public void simFileChangeOfAnotherTypeSendsNothing()
	{
		feed(new TelephonyServer(false), "2 phonenumber {\"subscribe\":true}", "tel.simfilechangenotification fdn");
		assertEquals(1, repliesTo("2").size());
	}
}
