/*
 * Supplies two device identifiers: the telephony IMEI when it can be read, and an id the app
 * generates and keeps in xml.
 */
package com.torvero.yst.api.app;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.XmlUtils;

import java.util.UUID;

/**
 * 设备标识
 */
public class DevTool {

	private static final String CUST_IMEI = "yst_cust_imei";

	/**
	 * The IMEI, or null when the device does not give it.
	 */
	public static String getImei(Context context) {
		// Any exception, such as a SecurityException when the phone-state permission is missing,
		// is logged and returns null.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			if (imei == null || imei.length() == 0) {
				return null;
			}
			return imei;
		} catch (Exception e) {
			Lg.error(e);
			return null;
		}
	}

	/**
	 * A device id made on the first call and kept in xml, so every start gives the same one.
	 */
	public static synchronized String getMyCustImei(Context context) {
		// The method is synchronized so that two first calls cannot each create and save a
		// different id.
		String id = XmlUtils.getFromXml(context, CUST_IMEI, "");
		if (id == null || id.length() == 0) {
			// Example: a random UUID with its four dashes removed is 32 hex characters.
			id = UUID.randomUUID().toString().replace("-", "");
			XmlUtils.saveToXml(context, CUST_IMEI, id);
		}
		return id;
	}
}
