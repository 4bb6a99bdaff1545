package com.torteren.gangster.components;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

/**
 * Phone number formatting on libphonenumber. A number that cannot be parsed is returned as it was
 * given, so what the user typed is never lost.
 */
public class PhoneFormatter {
	
	private static final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
	
	/**
	 * Returns the ISO region of an E.164 number ("+442079460958" gives "GB"), or an empty string
	 * when the number has no known region.
	 */
	public static String getCountryForE164Number(String number) {
		try {
			String region = util.getRegionCodeForNumber(util.parse(number, null));
			return (region == null || region.equals("ZZ")) ? "" : region;
		} catch (NumberParseException e) {
			return "";
		}
	}
	
	/**
	 * Formats a number for display. Numbers with the country code of the default region (an ISO
	 * code such as "US") are written nationally, "(212) 555-0123"; others internationally,
	 * "+44 20 7946 0958".
	 */
	public static String formatNational(String number, String defaultRegion) {
		try {
			PhoneNumber parsed = util.parse(number, defaultRegion);
			if (parsed.getCountryCode() == util.getCountryCodeForRegion(defaultRegion))
				return util.format(parsed, PhoneNumberFormat.NATIONAL);
			return util.format(parsed, PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
			return number;
		}
	}
	
	/**
	 * Formats a number as E.164, "+12125550123"; a number without a country code is taken to be
	 * of the default region.
	 */
	public static String formatE164(String number, String defaultRegion) {
		try {
			return util.format(util.parse(number, defaultRegion), PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
			return number;
		}
	}
	
}
