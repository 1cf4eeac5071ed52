// Stand-in for the cloopen (Ronglian) REST SMS SDK's CCPRestSmsSDK: the SMS gateway is not
// rebuilt (see README). Every text it is asked to send is recorded, as a log line and as one line
// appended to the outbox file "sms-outbox.txt" in the directory named by the system property
// "sms.outbox.dir" (default: java.io.tmpdir), and answered with statusCode "000000" (sent).
// Outbox line: to=<number> templateId=<template id> data=<template data, comma separated>
package com.cloopen.rest.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;

public class CCPRestSmsSDK {

	private static final Object OUTBOX_LOCK = new Object();

	private String host;
	private String port;
	private String appId;

	public void init(String host, String port) {
		this.host = host;
		this.port = port;
	}

	public void setAccount(String accountSid, String authToken) {
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public HashMap<String, Object> sendTemplateSMS(String to, String templateId, String[] datas) {
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < datas.length; i++) {
			if (i > 0) {
				data.append(',');
			}
			data.append(datas[i]);
		}
		String line = "to=" + to + " templateId=" + templateId + " data=" + data;
		Log.i("CCPRestSmsSDK", "SMS (" + host + ":" + port + " app " + appId + ") " + line);

		HashMap<String, Object> result = new HashMap<String, Object>();
		File dir = new File(System.getProperty("sms.outbox.dir", System.getProperty("java.io.tmpdir")));
		synchronized (OUTBOX_LOCK) {
			try {
				dir.mkdirs();
				Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, "sms-outbox.txt"), true), "UTF-8");
				out.write(line + "\n");
				out.close();
			} catch (IOException e) {
				Log.e("CCPRestSmsSDK", "outbox not written", e);
				result.put("statusCode", "172001");
				result.put("statusMsg", "outbox not written: " + e.getMessage());
				return result;
			}
		}
		result.put("statusCode", "000000");
		return result;
	}
}
