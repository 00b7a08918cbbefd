/*
 * Handles a power-state change: an "enabled" first argument drives the power-off path, and any
 * other value drives the power-on path. Power-off disconnects all calls, empties the pending and
 * per-line call lists and SIM books, resets root to radio off with no service, and publishes a
 * network event built from that reset state. Power-on moves root to radio on but not registered,
 * publishes the phone number when it can be read, pushes radio settings on CDMA and persists the
 * power state. Both paths then publish an eventPower message and a telephony-ready macro event.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONStringer;

public class FunctionPower extends AbstractFunction
{
	public FunctionPower()
	{
	}
	
	public FunctionPower(TelephonyServer root)
	{
		super(root);
	}
	
	/**
	 * @see AbstractFunction#execute
	 */
	@Override
	public int execute (String tilCommand, String[] in_args)
	{
		QNDLogger log = TelephonyServer.getLog();
		log.logMessage("I am a FunctionPower");
		String powerState = "";

		// Assumes in_args has at least one non-null element; an empty array or a null first
		// element throws here.
		if (in_args[0].equals("enabled")) 
		{
            powerState = "off";
            
            PhoneCallList[] lines = root.getPhoneLines();
            
            // clear pending call list as well
            PhoneCallList pendingList = root.getPendingCallList();            

            // clean up call list on shutdown
            if (in_args.length >= 2) {
            	// A second argument, when given, is passed on to disconnectAll; without it an
            	// empty string is passed instead.
            	FunctionDisconnectedCall.disconnectAll(root, in_args[1]);
            } else {
            	FunctionDisconnectedCall.disconnectAll(root, "");
            }
            
            pendingList.clearAll();
            
            // Slots in the phone-line array may be null and are skipped.
            for (PhoneCallList list : lines) {
            	if (null != list) {
            		list.clearAll();
            	}
            }
            
            root.clearSimbooks();
			root.setBootSecurityStatus(TelephonyServer.BootSecurityStateGSM.UNSET);

			root.setInitState(TelephonyServer.InitState.TIL_ON__RADIO_OFF);
			root.setDataRegistrationStatus(false);
			root.setNetworkDataType("none");
			root.setNetworkServiceStatus(NetworkServiceState.noservice);			
			
			// clean up call message list to make sure no stale records exist
			CommonJSON.resetStoredMessages();
				
			log.logMessage("FunctionPower: set power to 'off', initState = " + root.getInitState().toString());

			// Built after the resets above, so the event reports noservice, data not registered
			// and data type "none".
			String powerNotification = CommonJSON.eventNetwork(
					root.isPlatformGSM(),
					root.getNetworkServiceStatus(),
					root.getNetworkRegistrationStatus(),
					root.getNetworkCarrierName(),
					root.getDataRegistrationStatus(),
					root.getNetworkDataType(),
					root.getCdmaCallGuard(),
					root.getCdmaDataGuard(),
					root.getCdmaRoamRing(),
					root.getCdmaRoamBanner());
            // A null from eventNetwork means nothing is sent on the network key.
            if(powerNotification != null) {
                root.getLbusNotifier().sendNotificationToSubscribers(LbusNotifier.SUBKEY_network, powerNotification);
            }
        } 
		else 
		{
			powerState = "on";

			CommonJSON.resetStoredMessages();
					
            root.setInitState(TelephonyServer.InitState.TIL_ON__RADIO_ON__NOTREGISTERED);

			log.logMessage("FunctionPower: set power to 'on', initState = " + root.getInitState().toString());
           
            /*
             * see if we can get the phone number so we can notify the
             * phone number subscribers
             */
            String phoneNumber = "";
            // If the lookup fails, phoneNumber stays empty, no phonenumber event goes out, and on
            // CDMA the empty string is still passed to updateCDMARadioSettings.
            LowLevelTILModemInfo.ModemInfoPayload rc = LowLevelTILModemInfo.getPhoneNumber();
			
			if (rc.rc == LowLevelReturnCode.SUCCESS) {
				phoneNumber = rc.payload;
                try {
                    String phoneNumberResponse =
                        CommonJSON.extended_PhoneNumberSubscription(phoneNumber);
                    if(phoneNumberResponse != null) {
                        root.getLbusNotifier().sendNotificationToSubscribers(LbusNotifier.SUBKEY_phonenumber,
                                                                         phoneNumberResponse);
                    }
                } catch(JSONException jsEx) {
                    log.logMessage("FunctionPower: phone number subscription failed");
                }
			}

			if(root.isPlatformCDMA()) {
              updateCDMARadioSettings(phoneNumber);
            }

          
            // Only this path writes the power-state property; the off path leaves it as it was.
            root.savePropertyPowerState(true);
		}

		String jsonPower = null;
		try 
		{
			// Produces, for example, {"eventPower":"off"} on the power-off path.
			jsonPower = new JSONStringer()
			.object()
				.key("eventPower").value(powerState)
			.endObject()
			.toString();
		}
		catch(JSONException jex) 
		{
			// Returns before either the power event or the telephony-ready event is sent.
			return 11;
		}
	
		if (jsonPower != null) 
		{
			root.getLbusNotifier().sendNotificationToSubscribers(LbusNotifier.SUBKEY_power, jsonPower);
		}

		// The third flag is true only on the power-on path; the last is true only on GSM with PIN1
		// locked.
		String macroTelReadyJSONstring = CommonJSON.macroEventTelephonyReady(
										 true,
										 true,
										 powerState.equals("on"),
										 false,
										 root.getDataRegistrationStatus(),
										 root.isPlatformGSM() && LowLevelTILGSMSIMSecurity.isPin1Locked() );    // CDMA handset lock not implemented
        
		if ( macroTelReadyJSONstring != null ) 
		{
			root.getLbusNotifier().sendNotificationToSubscribers(LbusNotifier.SUBKEY_isTelephonyReady, 
					macroTelReadyJSONstring);

		}

		return 10;
	}

    /**
     * Sends a radio-settings notification whose MCC/MNC pair defaults to "310"/"0" and changes to
     * "302"/"651" only for the carrier id tested below, then queues a data field query if the CDMA
     * NVRAM is dirty.
     */
    public void updateCDMARadioSettings(String phoneNumber) {
			/* CDMA only: On power up, set radio settings.
			 *
			 * set operatorname to either bellmo or non-bellmo;
			 * assume non-bellmo unless it explicitly says otherwise
			 */
			String operatorName = LowLevelTILModemInfo.getCarrierId().payload;

			String operatorNumeric = "310";
			String operatorNumericMnc = "0";

			// A null carrier id keeps the default pair.
			if (operatorName != null && operatorName .equals("bellmo"))
			{
				operatorNumeric = "302";
				operatorNumericMnc = "651";
			}

			root.sendRadioSettingsChangedNotification(
					true,
					operatorNumeric,
					operatorNumericMnc,
					operatorName,
					phoneNumber, 
					LowLevelTILModemInfo.getLocationPrivacy().payload, 
					LowLevelTILModemInfo.getMsAssistedAllowed().payload, 
					"");

			/*
			 * CDMA Only: Process pending data extended field writes
			 */
			if (root.isCdmaNvramDirty())
			{
				TelephonyServer.getLog().logMessage("TILStarter::run(): self-posting dataExtFieldsQuery");
				// The query is queued on root's bus queue rather than run here.
				LunaBusMessage selfPostMsg = LunaBusMessage.createInternalLunaBusMessage("dataExtFieldsQuery","");
				root.enqueueLbusMessage(selfPostMsg);
			}
    }

}
