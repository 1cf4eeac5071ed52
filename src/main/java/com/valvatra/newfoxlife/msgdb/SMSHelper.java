/*
 * Sends a numeric verification code as a templated SMS through the Cloopen REST SDK, and creates
 * such codes. A caller makes a code with createValidCode, then passes it with a phone number and a
 * ValidCodeType to getValidCode. That method picks the host, app id and template from the type and
 * returns whether the send came back with the success status.
 */
package com.valvatra.newfoxlife.msgdb;

import com.cloopen.rest.sdk.CCPRestSmsSDK;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

public class SMSHelper {
	
	private static final String ACCOUNT_SID = "YOUR_ACCOUNT_SID";
	private static final String AUTH_TOKEN = "YOUR_AUTH_TOKEN";
	private static final String DEMO_APP_ID = "YOUR_DEMO_APP_ID";
	private static final String APP_ID = "YOUR_APP_ID";

	private static final String DEMO_MSG_TMPLATE_ID = "1";
	private static final String REGISTER_MSG_TMPLATE_ID = "14741";
	private static final String REMEMBER_PASSWORD_MSG_TMPLATE_ID = "14741";

	public static enum ValidCodeType {

		Register(1),

		RememberPassword(2),

		Demo(3);

		/**
		 * Maps the stored int back to a constant; any value other than 1, 2 or 3 gives null.
		 */
		public static ValidCodeType valueOf(int value) {
			switch (value) {
			case 1:
				return Register;
			case 2:
				return RememberPassword;
			case 3:
				return Demo;
			default:
				return null;
			}
		}

		public int value() {
			return this.value;
		}

		private ValidCodeType(int value) {
			this.value = value;
		}

		private int value = 0;
	}

	public static boolean getValidCode(String tel, String validCode,
			ValidCodeType type) {
		boolean result = true;
		
		// Template arguments in order: the code, then a fixed second value.
		String[] stringFormatData = { validCode, "3" };

		CCPRestSmsSDK restAPI = new CCPRestSmsSDK();

		// Demo uses the sandbox host and the demo app id; every other type, null included, uses
		// the production host with APP_ID.
		if (type == ValidCodeType.Demo) {
			restAPI.init("sandboxapp.cloopen.com", "8883");
		} else {
			restAPI.init("app.cloopen.com", "8883");
		}
		restAPI.setAccount(ACCOUNT_SID, AUTH_TOKEN);

		if (type != ValidCodeType.Demo) {
			restAPI.setAppId(APP_ID);
		} else {
			restAPI.setAppId(DEMO_APP_ID);
		}

		HashMap<String, Object> msgResult;

		// A null type falls through to the demo template.
		if (ValidCodeType.Register == type) {
			msgResult = restAPI.sendTemplateSMS(tel, REGISTER_MSG_TMPLATE_ID,
					stringFormatData);
		} else if (type == ValidCodeType.RememberPassword) {
			msgResult = restAPI.sendTemplateSMS(tel,
					REMEMBER_PASSWORD_MSG_TMPLATE_ID, stringFormatData);
		} else {
			msgResult = restAPI.sendTemplateSMS(tel, DEMO_MSG_TMPLATE_ID,
					stringFormatData);
		}

		System.out.println("SDKTestGetSubAccounts result=" + msgResult);
		// Any statusCode other than 000000 counts as failure: the result is logged and false
		// returned.
		if (!"000000".equals(msgResult.get("statusCode"))) {
			// 异常返回输出错误码和错误信息
			System.out.println("错误码=" + msgResult.get("statusCode") + " 错误信息= "
					+ msgResult.get("statusMsg"));
			result = false;
		}

		return result;
	}

	public static String createValidCode() {
		Random rand = new SecureRandom();

		int rnum = rand.nextInt(10000);

		// nextInt gives 0 to 9999, and values below 1000 are lifted so the code always has four
		// digits, e.g. 42 becomes 1042.
		if (rnum < 1000) {
			rnum += 1000;
		}

		String retVal = "" + rnum;
		return retVal;
	}
}
