/*
 * Checks PhoneFormatter's national and E.164 formatting and its country lookup with US and GB
 * numbers.
 */
package com.torteren.gangster.components;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhoneFormatterTest {
	
	@Test
	public void formatsNationallyInTheDefaultRegionAndInternationallyElsewhere() {
		assertEquals("(212) 555-0123", PhoneFormatter.formatNational("+12125550123", "US"));
		assertEquals("(212) 555-0123", PhoneFormatter.formatNational("2125550123", "US"));
		// A UK number is shown in international form when the default region is US.
		assertEquals("+44 20 7946 0958", PhoneFormatter.formatNational("+442079460958", "US"));
		// Input that cannot be parsed comes back unchanged.
		assertEquals("not a number", PhoneFormatter.formatNational("not a number", "US"));
	}
	
	@Test
	public void formatsE164AndFindsTheCountryOfAnE164Number() {
		assertEquals("+12125550123", PhoneFormatter.formatE164("(212) 555-0123", "US"));
		assertEquals("+442079460958", PhoneFormatter.formatE164("020 7946 0958", "GB"));
		// Empty input gives an empty result.
		assertEquals("", PhoneFormatter.formatE164("", "US"));
		assertEquals("GB", PhoneFormatter.getCountryForE164Number("+442079460958"));
		assertEquals("US", PhoneFormatter.getCountryForE164Number("+12125550123"));
		// A number without a leading + has no country.
		assertEquals("", PhoneFormatter.getCountryForE164Number("2125550123"));
	}
	
}
