package com.belraria.telephony;

import java.util.logging.Level;

/**
 *
 * Class which handles the TIL handling of network time update info
 */
public class FunctionNetworkTime  extends AbstractFunction
{	
	/**
	 * Alternate command name for this handler. Only the field is defined here.
	 */
	public static final String altCmdName="tel.nitzwithtimestamp";

	// TIL input argument constants
	public static final int ARG_TIMEVALID=0;			// in_args[0]: input "timevalid" if valid
	public static final int ARG_TIMEARRAY=1;			// in_args[1]: input date/time array (string group)
	public static final int ARG_DSTVALID=2;				// in_args[2]: input "dstvalid" if valid 
	public static final int ARG_DSTOFFSET=3;			// in_args[3]: input dstoffset value integer
	public static final int ARG_ZONEVALID=4;			// in_args[4]: input "timezonevalid" if valid
	public static final int ARG_ZONE=5;					// in_args[5]: input zone offset integer
	/**
	 * Read only when the list has exactly seven entries; otherwise the timestamp stays 0.
	 */
	public static final int ARG_TIMESTAMP=6;			// in_args[6]: input timestamp  integer

	// time string array indexes
	public static final int ARG_TIME_YEAR =0;			// time/date input array[0]; year, expressed as integer
	public static final int ARG_TIME_MONTH=1;			// time/date input array[1]; month, expressed as integer
	public static final int ARG_TIME_DAY=2;				// time/date input array[2]; day of month, expressed as integer
	public static final int ARG_TIME_HOUR=3;			// time/date input array[3]; hour, expressed as integer
	public static final int ARG_TIME_MINUTE=4;			// time/date input array[4]; minute, expressed as integer
	public static final int ARG_TIME_SECOND=5;			// time/date input array[5]; seconds, expressed as integer

	public static final String TIL_TIMEVALID="timevalid";
	public static final String TIL_DSTVALID="dstvalid";
	public static final String TIL_ZONEVALID="timezonevalid";

	/**
	 * @see AbstractFunction#execute
	 */
	@Override
	public int execute (String in_tilCommand, String[] in_argList)
	{
		StringBuffer buf = new StringBuffer ("TIL in_args: " + in_tilCommand);
		for(String ins : in_argList) {
			buf.append(" " + ins);
		}

		TelephonyServer.getLog().logMessage("I am a FunctionNetworkTime - " + buf.toString());

		TelephonyServer.getLog().logMessage(
				Level.INFO, "FunctionNetworkTime::execute: time!: " + in_argList.length);
		// Needs at least two arguments; a shorter list throws ArrayIndexOutOfBoundsException
		// before any parsing.
		TelephonyServer.getLog().logMessage(
				Level.INFO, "FunctionNetworkTime::execute: our array is!: " + in_argList[ARG_TIMEARRAY].getClass().getName() );

		for(int i=0; i < in_argList.length; ++i) {
			TelephonyServer.getLog().logMessage(
					Level.INFO, "FunctionNetworkTime::execute: time param" + i + " " + in_argList[i]);
		}
		TelephonyServer.getLog().logMessage(
				Level.INFO, "FunctionNetworkTime::execute: "+"Args mangled correctly 1");

		// A null flag or any text other than "timevalid" leaves this false.
		boolean timevalid = false;
		if(in_argList[ARG_TIMEVALID]!= null) {
			timevalid = in_argList[ARG_TIMEVALID].equals(TIL_TIMEVALID);
		}
		TelephonyServer.getLog().logMessage(
				Level.INFO, "FunctionNetworkTime::execute: "+"Args mangled correctly 2");

		// strip the enclosing brackets and split the date/time list
		String [] datetime = in_argList[ARG_TIMEARRAY].substring(1,in_argList[ARG_TIMEARRAY].length() - 1).split(", ");
		TelephonyServer.getLog().logMessage(
				Level.INFO, "FunctionNetworkTime::execute: "+"Args mangled correctly 3");

		String mcc = null;
		String mnc = null;

		// These defaults apply when the platform is not GSM, when the network id query fails, or
		// when the id does not parse.
		int mcc_int = 310;
		int mnc_int = 0;
		   
		// the network id is always queried from the low level
		if (root.isPlatformGSM())
		{
			LowLevelTILNetwork.NetworkIdPayload rsp = LowLevelTILNetwork.getNetworkId();
			if(rsp.status == LowLevelReturnCode.SUCCESS) {
				// The first three characters are the MCC and the rest is the MNC, e.g. "310410"
				// gives 310 and 410. An id shorter than three characters throws
				// StringIndexOutOfBoundsException.
				mcc = rsp.id.substring(0, 3);
				mnc = rsp.id.substring(3);
				try {
					mcc_int = Integer.parseInt(mcc);
					mnc_int = Integer.parseInt(mnc);
				} catch(NumberFormatException nfe) {
					TelephonyServer.getLog().logMessage(
							Level.INFO, "FunctionNetworkTime::execute: MNC and/or MCC data couldn't be parsed as int(s)");
					// Reset both values, because the MCC may have parsed before the MNC failed.
					mnc_int=0;
					mcc_int=310;
				}

			}
		}         
		try 
		{
			// The array must hold at least six fields. A non-numeric field is caught below, but a
			// short array throws ArrayIndexOutOfBoundsException, which is not caught.
			int year = Integer.parseInt(datetime[ARG_TIME_YEAR]);
			// The month is passed on zero-based, e.g. "12" becomes 11.
			int month = Integer.parseInt(datetime[ARG_TIME_MONTH]) - 1;
			int day = Integer.parseInt(datetime[ARG_TIME_DAY]);
			int hour = Integer.parseInt(datetime[ARG_TIME_HOUR]);
			int minute = Integer.parseInt(datetime[ARG_TIME_MINUTE]);
			int second = Integer.parseInt(datetime[ARG_TIME_SECOND]);
			boolean dstvalid = false;
			if(in_argList[ARG_DSTVALID]!= null) {
				dstvalid = in_argList[ARG_DSTVALID].equals(TIL_DSTVALID);
			}

			// The offset is parsed even when dstvalid is false. A null or non-numeric value throws
			// NumberFormatException, so no update is sent.
			int dstvalue = Integer.parseInt(in_argList[ARG_DSTOFFSET]);
			boolean timezonevalid = false;
			if(in_argList[ARG_ZONEVALID]!= null) {
				timezonevalid = in_argList[ARG_ZONEVALID].equals(TIL_ZONEVALID);
			}
			int offset = Integer.parseInt(in_argList[ARG_ZONE]);

			// optional timestamp
			int timestamp = 0;
			// The count must be exactly seven. A longer list is accepted, but its timestamp is
			// ignored.
			if(in_argList.length == 7) {
				timestamp = Integer.parseInt(in_argList[ARG_TIMESTAMP]);
				TelephonyServer.getLog().logMessage(
						Level.INFO, "FunctionNetworkTime::execute: "+"TIMESTAMP retrieved: " + timestamp);
			} else {
				TelephonyServer.getLog().logMessage(
						Level.INFO, "FunctionNetworkTime::execute: "+"No TIMESTAMP");
			}


			// An invalid time is only logged. The values are still sent, with timevalid false.
			if(!timevalid) {
				TelephonyServer.getLog().logMessage(
						Level.INFO, "FunctionNetworkTime::execute: received message with timevalid flag not set");
			}

			TelephonyServer.getLog().logMessage(
					Level.INFO, "FunctionNetworkTime::execute: sendTimeUpdate() begin");

			// NOTE: processing of time/date and publication of time/date events is done by sendTimeUpdate()
			root.sendTimeUpdate(second,minute,hour,day,month,year,offset,dstvalue,mcc_int,mnc_int,timezonevalid,timevalid, dstvalid, timestamp);

			TelephonyServer.getLog().logMessage(
					Level.INFO, "FunctionNetworkTime::execute: sendTimeUpdate() finished");
		} 
		catch (NumberFormatException e) 
		{
			TelephonyServer.getLog().logMessage(
					Level.INFO, "FunctionNetworkTime::execute: received message with invalid integers, exiting");
			// Parse failures return the same code as success; the only difference is that
			// sendTimeUpdate was not called.
			return 10;
		}

		TelephonyServer.getLog().logMessage(
				Level.INFO, "FunctionNetworkTime::execute: exiting");
		return 10;
	}

}
