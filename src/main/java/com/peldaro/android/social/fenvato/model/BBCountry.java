/*
 * Keeps a two-way mapping between two-letter country strings and internal numeric codes, built
 * once in a process-wide instance. The first getInstance call creates the instance and fills both
 * maps through loadCountries. Every later call returns that same instance and only replaces its
 * stored context with the one passed in. getInternalCountryCode looks a string up in the HashMap,
 * and getIsoCode looks a number up in the SparseArray. Both lookups report a miss with a neutral
 * value rather than an error: 0 for the number and null for the string.
 */
package com.peldaro.android.social.fenvato.model;

import android.content.Context;
import android.util.SparseArray;

import java.util.HashMap;

public class BBCountry {
	
	/**
	 * Maps a country string to its number; when a string is added twice, the later number replaces
	 * the earlier one.
	 */
	private HashMap<String, Integer> mISOToCountryMap;
	/**
	 * Maps a number to its country string; each number is added once, so every assigned number
	 * keeps its own entry.
	 */
	private SparseArray<String> mCountryToISOMap;
	private Context mContext;
	
	private static BBCountry instance = null;
	/**
	 * Each call overwrites the stored context, even when the instance already exists, so the most
	 * recent caller's context is the one kept.
	 */
	public static BBCountry getInstance(Context context) {
		if( instance == null ) {
			instance = new BBCountry(context);
		}
		instance.setContext(context);
		return instance;
	}

	private BBCountry(Context context) {
		mISOToCountryMap = new HashMap<String, Integer>();
		mCountryToISOMap = new SparseArray<String>();
		mContext = context;
		loadCountries();
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * An unknown or null code makes get return null. Unboxing that into int throws, the exception
	 * is caught, and the result stays 0, a number no country has.
	 */
	public int getInternalCountryCode(String isoCode) {
		int internalCode = 0;
		try {
			internalCode = mISOToCountryMap.get(isoCode);
		} catch(Exception e) {
			e.printStackTrace();
		}		
		return internalCode;
	}

	/**
	 * SparseArray.get returns null for a number that was never added, such as 0 or 160, so those
	 * inputs give null.
	 */
	public String getIsoCode(int countryCode) {
		String isoCode = null;
		try {
			isoCode = mCountryToISOMap.get(countryCode);
		} catch(Exception e) {
			e.printStackTrace();
		}		
		return isoCode;
	}	

	/**
	 * Assigns the numbers 1 to 159 and 161 to 190, leaving 160 unassigned. Each pair goes into
	 * both maps through addCountry, so the two maps must be filled together and never separately.
	 */
	private void loadCountries() {
		addCountry(1, "AO");
		addCountry(2, "AF");
		addCountry(3, "AL");
		addCountry(4, "DZ");
		addCountry(5, "AD");
		addCountry(6, "AI");
		addCountry(7, "AG");
		addCountry(8, "AR");
		addCountry(9, "AM");
		addCountry(10, "AC");
		addCountry(11, "AU");
		addCountry(12, "AT");
		addCountry(13, "AZ");
		addCountry(14, "BS");
		addCountry(15, "BH");
		addCountry(16, "BD");
		addCountry(17, "BB");
		addCountry(18, "BY");
		addCountry(19, "BE");
		addCountry(20, "BZ");
		addCountry(21, "BJ");
		addCountry(22, "BM");
		addCountry(23, "BO");
		addCountry(24, "BW");
		addCountry(25, "BR");
		addCountry(26, "BN");
		addCountry(27, "BG");
		addCountry(28, "BF");
		addCountry(29, "MM");
		addCountry(30, "BI");
		addCountry(31, "CM");
		addCountry(32, "CA");
		addCountry(33, "KY");
		addCountry(34, "CF");
		addCountry(35, "TD");
		addCountry(36, "CL");
		addCountry(37, "CN");
		addCountry(38, "CO");
		addCountry(39, "CG");
		addCountry(40, "CK");
		addCountry(41, "CR");
		addCountry(42, "CU");
		addCountry(43, "HR");
		addCountry(44, "CY");
		addCountry(45, "CZ");
		addCountry(46, "DK");
		addCountry(47, "DJ");
		addCountry(48, "DO");
		addCountry(49, "EC");
		addCountry(50, "EG");
		addCountry(51, "SV");
		addCountry(52, "EE");
		addCountry(53, "ET");
		addCountry(54, "FJ");
		addCountry(55, "FI");
		addCountry(56, "FR");
		addCountry(57, "GF");
		addCountry(58, "GA");
		addCountry(59, "GM");
		addCountry(60, "GE");
		addCountry(61, "DE");
		addCountry(62, "GH");
		addCountry(63, "GI");
		addCountry(64, "GR");
		addCountry(65, "GD");
		addCountry(66, "GU");
		addCountry(67, "GT");
		addCountry(68, "GN");
		addCountry(69, "GY");
		addCountry(70, "HT");
		addCountry(71, "HN");
		addCountry(72, "HU");
		addCountry(73, "IS");
		addCountry(74, "IN");
		addCountry(75, "ID");
		addCountry(76, "IR");
		addCountry(77, "IQ");
		addCountry(78, "IE");
		addCountry(79, "IL");
		addCountry(80, "IT");
		// The string "- " is used for the numbers 81, 106, 107, 119, 144 and 145. getIsoCode
		// returns "- " for each of them, but getInternalCountryCode("- ") returns 145, the last of
		// these added.
		addCountry(81, "- ");
		addCountry(82, "JM");
		addCountry(83, "JP");
		addCountry(84, "JO");
		addCountry(85, "KH");
		addCountry(86, "KZ");
		addCountry(87, "KE");
		addCountry(88, "KR");
		addCountry(89, "KW");
		addCountry(90, "KG");
		addCountry(91, "LA");
		addCountry(92, "LV");
		addCountry(93, "LB");
		addCountry(94, "LS");
		addCountry(95, "LR");
		addCountry(96, "LY");
		addCountry(97, "LI");
		addCountry(98, "LT");
		addCountry(99, "LU");
		addCountry(100, "MG");
		addCountry(101, "MW");
		addCountry(102, "MY");
		addCountry(103, "MV");
		addCountry(104, "ML");
		addCountry(105, "MT");
		addCountry(106, "- ");
		addCountry(107, "- ");
		addCountry(108, "MU");
		addCountry(109, "MX");
		addCountry(110, "MD");
		addCountry(111, "MC");
		addCountry(112, "MN");
		addCountry(113, "MS");
		addCountry(114, "MA");
		addCountry(115, "MZ");
		addCountry(116, "NA");
		addCountry(117, "NR");
		addCountry(118, "NP");
		addCountry(119, "- ");
		addCountry(120, "NL");
		addCountry(121, "NZ");
		addCountry(122, "NI");
		addCountry(123, "NE");
		addCountry(124, "NG");
		addCountry(125, "KP");
		addCountry(126, "NO");
		addCountry(127, "OM");
		addCountry(128, "PK");
		addCountry(129, "PA");
		addCountry(130, "PG");
		addCountry(131, "PY");
		addCountry(132, "PE");
		addCountry(133, "PH");
		addCountry(134, "PL");
		addCountry(135, "PF");
		addCountry(136, "PT");
		addCountry(137, "PR");
		addCountry(138, "QA");
		addCountry(139, "RE");
		addCountry(140, "RO");
		addCountry(141, "RU");
		addCountry(142, "LC");
		addCountry(143, "VC");
		addCountry(144, "- ");
		addCountry(145, "- ");
		addCountry(146, "SM");
		addCountry(147, "ST");
		addCountry(148, "SA");
		addCountry(149, "SN");
		addCountry(150, "SC");
		addCountry(151, "SL");
		addCountry(152, "SG");
		addCountry(153, "SK");
		addCountry(154, "SI");
		addCountry(155, "SB");
		addCountry(156, "SO");
		addCountry(157, "ZA");
		addCountry(158, "ES");
		addCountry(159, "LK");
		addCountry(161, "SD");
		addCountry(162, "SR");
		addCountry(163, "SZ");
		addCountry(164, "SE");
		addCountry(165, "CH");
		addCountry(166, "SY");
		addCountry(167, "TJ");
		addCountry(168, "TZ");
		addCountry(169, "TH");
		addCountry(170, "TG");
		addCountry(171, "TO");
		addCountry(172, "TT");
		addCountry(173, "TN");
		addCountry(174, "TR");
		addCountry(175, "TM");
		addCountry(176, "UG");
		addCountry(177, "UA");
		addCountry(178, "AE");
		addCountry(179, "GB");
		addCountry(180, "US");
		addCountry(181, "UY");
		addCountry(182, "UZ");
		addCountry(183, "VE");
		addCountry(184, "VN");
		addCountry(185, "YE");
		addCountry(186, "YU");
		addCountry(187, "ZW");
		
		// These three entries extend the numbering past 187, so any new entry should take the next
		// free number to avoid overwriting an existing mapping.
		addCountry(188, "HK");
		addCountry(189, "TW");
		addCountry(190, "MO");
	}			
	
	/**
	 * Writes the pair into both maps, keeping the two directions consistent for every code that
	 * appears only once.
	 */
	private void addCountry(int number, String isoCode) {
		mISOToCountryMap.put(isoCode, number);
		mCountryToISOMap.put(number, isoCode);
	}
}
