package com.belraria.telephony;

import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The telephony service: takes the modem's TIL events and the bus clients' calls, keeps the phone's
 * radio and network state, and notifies the subscribers.
 */
public class TelephonyServer
{
	public enum InitState
	{
		TIL_ON__RADIO_OFF,
		TIL_ON__RADIO_ON__NOTREGISTERED
	}

	public enum BootSecurityStateGSM
	{
		UNSET
	}

	private static final QNDLogger log = new QNDLogger();

	/**
	 * A word, or a [...] group, of a TIL event line.
	 */
	private static final Pattern TIL_ARGUMENT = Pattern.compile("\\[[^\\]]*\\]|\\S+");

	private final boolean platformCDMA;
	private final LbusNotifier lbusNotifier = new LbusNotifier(this);
	private final Hashtable<String, AbstractFunction> functions = new Hashtable<String, AbstractFunction>();
	private final ConcurrentLinkedQueue<LunaBusMessage> lbusQueue = new ConcurrentLinkedQueue<LunaBusMessage>();

	private InitState initState = InitState.TIL_ON__RADIO_OFF;
	private BootSecurityStateGSM bootSecurityStatus = BootSecurityStateGSM.UNSET;
	private boolean dataRegistrationStatus = false;
	private String networkDataType = "none";
	private NetworkServiceState networkServiceStatus = NetworkServiceState.noservice;
	private String networkRegistrationStatus = "notregistered";
	private String networkCarrierName = "";
	private boolean cdmaCallGuard = false;
	private boolean cdmaDataGuard = false;
	private boolean cdmaRoamRing = false;
	private boolean cdmaRoamBanner = false;
	private boolean cdmaNvramDirty = false;
	private final PhoneCallList[] phoneLines = { new PhoneCallList(), new PhoneCallList() };
	private final PhoneCallList pendingCallList = new PhoneCallList();
	/**
	 * The SIM phone books, by name.
	 */
	private final Hashtable<String, List<String>> simbooks = new Hashtable<String, List<String>>();

	/**
	 * @param platformCDMA true for a CDMA phone, false for GSM
	 */
	public TelephonyServer(boolean platformCDMA)
	{
		this.platformCDMA = platformCDMA;
		register("tel.power", new FunctionPower());
		register(FunctionNetworkTime.altCmdName, new FunctionNetworkTime());
		register(FunctionSimFileChangeNotification.cmdName, new FunctionSimFileChangeNotification());
	}

	private void register(String tilCommand, AbstractFunction function)
	{
		function.root = this;
		functions.put(tilCommand, function);
	}

	/**
	 * Runs the service on the console: each line of standard input is a TIL event or a bus call.
	 * The first argument "cdma" starts it for a CDMA phone, else for GSM.
	 */
	public static void main(String[] args) throws IOException
	{
		TelephonyServer server = new TelephonyServer(args.length > 0 && args[0].equals("cdma"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			server.handleLine(line);
		}
	}

	/**
	 * Handles one console line: a registered TIL command with its arguments is a modem event; any
	 * other line is a bus call "<id> <method> [<json payload>]". Then runs the message loop.
	 */
	public void handleLine(String line)
	{
		ArrayList<String> words = new ArrayList<String>();
		Matcher m = TIL_ARGUMENT.matcher(line);
		while (m.find())
		{
			words.add(m.group());
		}
		if (words.isEmpty())
		{
			return;
		}

		AbstractFunction function = functions.get(words.get(0));
		if (function != null)
		{
			String[] args = words.subList(1, words.size()).toArray(new String[0]);
			try
			{
				log.logMessage(words.get(0) + " returned " + function.execute(words.get(0), args));
			}
			catch (RuntimeException e)
			{
				log.logMessage(words.get(0) + " failed: " + e);
			}
		}
		else
		{
			String[] call = line.trim().split("\\s+", 3);
			enqueueLbusMessage(new LunaBusMessage(call.length > 1 ? call[1] : "", call.length > 2 ? call[2] : "",
					new ServiceMessage(call[0])));
		}

		LunaBusMessage msg;
		while ((msg = lbusQueue.poll()) != null)
		{
			handleLbusMessage(msg);
		}
	}

	/**
	 * cancel cancels the client's message; a payload with "subscribe":true subscribes it under the
	 * key that the method names; anything else is answered with an error.
	 */
	private void handleLbusMessage(LunaBusMessage msg)
	{
		if (msg.method.equals("cancel"))
		{
			lbusNotifier.cancelMessage(msg.message);
			return;
		}

		JSONObject reply = new JSONObject();
		try
		{
			if (new JSONObject(msg.payload).optBoolean("subscribe"))
			{
				lbusNotifier.subscribe(msg.method, msg.message);
				reply.put("returnValue", true).put("subscribed", true);
			}
			else
			{
				reply.put("returnValue", false).put("errorText", "unknown call: " + msg.method);
			}
		}
		catch (JSONException e)
		{
			reply.put("returnValue", false).put("errorText", "invalid payload: " + e.getMessage());
		}

		try
		{
			msg.message.respond(reply.toString());
		}
		catch (LSException e)
		{
			log.logMessage("reply to " + msg.message.getId() + " failed: " + e);
		}
	}

	public static QNDLogger getLog()
	{
		return log;
	}

	public LbusNotifier getLbusNotifier()
	{
		return lbusNotifier;
	}

	public void enqueueLbusMessage(LunaBusMessage msg)
	{
		lbusQueue.add(msg);
	}

	public boolean isPlatformGSM()
	{
		return !platformCDMA;
	}

	public boolean isPlatformCDMA()
	{
		return platformCDMA;
	}

	public InitState getInitState()
	{
		return initState;
	}

	public void setInitState(InitState initState)
	{
		this.initState = initState;
	}

	public void setBootSecurityStatus(BootSecurityStateGSM bootSecurityStatus)
	{
		this.bootSecurityStatus = bootSecurityStatus;
	}

	public boolean getDataRegistrationStatus()
	{
		return dataRegistrationStatus;
	}

	public void setDataRegistrationStatus(boolean dataRegistrationStatus)
	{
		this.dataRegistrationStatus = dataRegistrationStatus;
	}

	public String getNetworkDataType()
	{
		return networkDataType;
	}

	public void setNetworkDataType(String networkDataType)
	{
		this.networkDataType = networkDataType;
	}

	public NetworkServiceState getNetworkServiceStatus()
	{
		return networkServiceStatus;
	}

	public void setNetworkServiceStatus(NetworkServiceState networkServiceStatus)
	{
		this.networkServiceStatus = networkServiceStatus;
	}

	public String getNetworkRegistrationStatus()
	{
		return networkRegistrationStatus;
	}

	public String getNetworkCarrierName()
	{
		return networkCarrierName;
	}

	public boolean getCdmaCallGuard()
	{
		return cdmaCallGuard;
	}

	public boolean getCdmaDataGuard()
	{
		return cdmaDataGuard;
	}

	public boolean getCdmaRoamRing()
	{
		return cdmaRoamRing;
	}

	public boolean getCdmaRoamBanner()
	{
		return cdmaRoamBanner;
	}

	public boolean isCdmaNvramDirty()
	{
		return cdmaNvramDirty;
	}

	public PhoneCallList[] getPhoneLines()
	{
		return phoneLines;
	}

	public PhoneCallList getPendingCallList()
	{
		return pendingCallList;
	}

	public void clearSimbooks()
	{
		simbooks.clear();
	}

	/**
	 * Keeps the power state across restarts.
	 */
	public void savePropertyPowerState(boolean powerOn)
	{
		Preferences.userNodeForPackage(TelephonyServer.class).putBoolean("powerState", powerOn);
	}

	public void sendRadioSettingsChangedNotification(boolean returnValue, String mcc, String mnc,
			String operatorName, String phoneNumber, String locationPrivacy, String msAssistedAllowed,
			String errorText)
	{
		lbusNotifier.sendNotificationToSubscribers(LbusNotifier.SUBKEY_radiosettings, new JSONObject()
				.put("returnValue", returnValue)
				.put("mcc", mcc)
				.put("mnc", mnc)
				.put("operatorName", operatorName)
				.put("phoneNumber", phoneNumber)
				.put("locationPrivacy", locationPrivacy)
				.put("msAssistedAllowed", msAssistedAllowed)
				.put("errorText", errorText));
	}

	/**
	 * Works out the UTC time in seconds from the date and time fields (month zero-based) and
	 * publishes it to the networktime subscribers beside the values that came with it.
	 */
	public void sendTimeUpdate(int second, int minute, int hour, int day, int month, int year, int offset,
			int dstvalue, int mcc, int mnc, boolean timezonevalid, boolean timevalid, boolean dstvalid,
			int timestamp)
	{
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(year, month, day, hour, minute, second);

		lbusNotifier.sendNotificationToSubscribers(LbusNotifier.SUBKEY_networktime, new JSONObject()
				.put("utc", utc.getTimeInMillis() / 1000)
				.put("year", year)
				.put("month", month)
				.put("day", day)
				.put("hour", hour)
				.put("minute", minute)
				.put("second", second)
				.put("offset", offset)
				.put("dstvalue", dstvalue)
				.put("mcc", mcc)
				.put("mnc", mnc)
				.put("timezonevalid", timezonevalid)
				.put("timevalid", timevalid)
				.put("dstvalid", dstvalid)
				.put("timestamp", timestamp));
	}
}
