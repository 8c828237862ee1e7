/*
 * Decides whether two Printer records describe the same device. isMatch first requires compatible
 * types, then picks a rule by the first record's type. Most rules compare only the first id. Types
 * 0, 9 and 10 go through a name-based rule that combines id prefixes, shared transport keys and
 * model/serial substrings. strictMode is a static flag shared by all callers and changes only that
 * name-based rule.
 */
package com.torrofen.printservice.log;

import com.torrofen.printservice.core.Printer;
import android.util.Pair;

import com.torrofen.printservice.core.connection.Connection;

import java.util.List;

public class PrinterMatcher {
	
	private static boolean strictMode = false;
	
	public static void setStrictMode(boolean strict) {
		strictMode = strict;
	}
	
	public static boolean isMatch(Printer one, Printer two) {
		
		if (!compatibleTypes(one, two)) {
			return false;
		}
		
		// After compatibleTypes, two.type equals one.type except inside the 0/9/10 group. Any type
		// not listed never matches.
		switch (one.type) {
		case 0:
		case 9:
		case 10:
			return matchByName(one, two);
		case 1:
			return matchQueueName(one, two);
		case 2:
			return matchSerialAndModel(one, two);
		case 3:
			return matchSerialAndMake(one, two);
		case 4:
			return matchUriList(one, two);
		case 5:
			return matchAddressList(one, two);
		case 6:
			return matchDeviceId(one, two);
		case 7:
			return matchHostName(one, two);
		case 8:
			return matchPortName(one, two);
		case 11:
			return alwaysMatch(one, two);
		case 12:
			return matchEndpoint(one, two);
		default:
			return false;
		}
		
	}
	
	private static boolean compatibleTypes(Printer one, Printer two) {
		if (one.type == two.type) {
			return true;
		}
		// types 0, 9 and 10 are compared with each other by name
		if ((one.type == 10 || one.type == 0 || one.type == 9)
				&& (two.type == 10 || two.type == 0 || two.type == 9)) {
			return true;
		}
		return false;
	}
	
	/**
	 * The first pair of ids that share the text before '_' decides alone, even when the normalized
	 * names differ. For example, "bonjour_X1._ipp._tcp" becomes "X1" and "bonjour_X1._pdl-ds"
	 * becomes "X1", so they match. Only if no such pair exists are transports and name parts
	 * consulted.
	 */
	private static boolean matchByName(Printer one, Printer two) {
		// match by name in form xxx_yyy
		for (String name1: one.ids) {
			int divide1 = name1.indexOf('_');
			if (divide1 == -1) {
				continue;
			}
			String prefix1 = name1.substring(0, divide1);
			for (String name2: two.ids) {
				int divide2 = name2.indexOf('_');
				if (divide2 == -1) {
					continue;
				}
				String prefix2 = name2.substring(0, divide2);
				if (prefix1.equals(prefix2)) {
					return normalizeName(name1).equals(normalizeName(name2));
				}
			}
		}
		
		if (matchByAnyList(one, two)) {
			if (strictMode) {
				return true;
			}
			for (String name1: one.ids) {
				Pair<String, String> p1 = splitNameParts(name1);
				String model1 = p1.first;
				String serial1 = p1.second;
				for (String name2: two.ids) {
					Pair<String, String> p2 = splitNameParts(name2);
					String model2 = p2.first;
					String serial2 = p2.second;
					// Example: "canon" splits to ("canon","canon") and "Canon_AB" splits to
					// ("canon","ab"); the models overlap, so they match.
					if (serial1.contains(serial2) || serial2.contains(serial1)
							|| model1.contains(model2) || model2.contains(model1)
							|| name1.startsWith("sane://") || name2.startsWith("sane://")) {
						return true;
					}
				}
			}
		} else {
			for (String name1: one.ids) {
				Pair<String, String> p1 = splitNameParts(name1);
				String model1 = p1.first;
				String serial1 = p1.second;
				for (String name2: two.ids) {
					Pair<String, String> p2 = splitNameParts(name2);
					String model2 = p2.first;
					String serial2 = p2.second;
					// names decide only if a printer lacks transports or has only IPv6 ones
					if (!one.transports.isEmpty() && !two.transports.isEmpty()
							&& !allTransportsIpv6(one) && !allTransportsIpv6(two)) {
						continue;
					}
					// This branch needs both model and serial to overlap, which is stricter than
					// the branch with shared transports.
					if ((model1.contains(model2) || model2.contains(model1))
							&& (serial1.contains(serial2) || serial2.contains(serial1))) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private static boolean matchQueueName(Printer one, Printer two) {
		// Uses only the first id in the collection's iteration order; next() throws
		// NoSuchElementException when ids is empty.
		return one.ids.iterator().next().equals(two.ids.iterator().next());
	}
	
	private static boolean matchSerialAndModel(Printer one, Printer two) {
		// Compares model and title, ignoring case.
		return one.model.equalsIgnoreCase(two.model) && one.title.equalsIgnoreCase(two.title);
	}
	
	private static boolean matchSerialAndMake(Printer one, Printer two) {
		// Compares model and owner name, ignoring case.
		return one.model.equalsIgnoreCase(two.model) && one.owner.name.equalsIgnoreCase(two.owner.name);
	}
	
	private static boolean matchUriList(Printer one, Printer two) {
		return one.ids.iterator().next().equals(two.ids.iterator().next());
	}
	
	private static boolean matchAddressList(Printer one, Printer two) {
		return one.ids.iterator().next().equals(two.ids.iterator().next());
	}
	
	private static boolean matchDeviceId(Printer one, Printer two) {
		return one.ids.iterator().next().equals(two.ids.iterator().next());
	}
	
	private static boolean matchHostName(Printer one, Printer two) {
		return one.ids.iterator().next().equals(two.ids.iterator().next());
	}
	
	private static boolean matchPortName(Printer one, Printer two) {
		return one.ids.iterator().next().equals(two.ids.iterator().next());
	}
	
	private static boolean alwaysMatch(Printer one, Printer two) {
		// For type 11, any two records of that type match.
		return true;
	}

	private static boolean matchEndpoint(Printer one, Printer two) {
		return one.ids.iterator().next().equals(two.ids.iterator().next());
	}
	
	private static String normalizeName(String name) {
		
		int divide = name.indexOf("._pdl");
		if (divide < 0) {
			divide = name.indexOf("._ipp");
		}
		if (divide < 0) {
			divide = name.indexOf("._printer");
		}
		if (divide < 0) {
			divide = name.indexOf("._canon-bjnp1");
		}
		if (divide < 0) {
			divide = name.indexOf("._wprt");
		}
		if (divide < 0) {
			divide = name.indexOf("_printhand._tcp.local.");
		}
		if (divide < 0) {
			divide = name.indexOf(".scanner");
		}
		if (divide >= 0) {
			name = name.substring(0, divide);
		}
		if (!name.startsWith("sane://")) {
			if (name.startsWith("bonjour_")) {
				name = name.substring(8);
			}
			if (name.startsWith("snmp_")) {
				name = name.substring(5);
			}
			if (name.startsWith("bjnp_")) {
				name = name.substring(5);
			}
			if (name.startsWith("wprt_")) {
				name = name.substring(5);
			}
			if (name.startsWith("tpl_")) {
				name = name.substring(4);
			}
		}
		
		return name;
		
	}

	/**
	 * Tries all four pairings of the primary and secondary transport lists.
	 */
	private static boolean matchByAnyList(Printer one, Printer two) {
		if (shareKey(one.transports, two.transports)) {
			return true;
		}
		if (shareKey(one.transports, two.secondaryTransports)) {
			return true;
		}
		if (shareKey(one.secondaryTransports, two.transports)) {
			return true;
		}
		if (shareKey(one.secondaryTransports, two.secondaryTransports)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Compares MemoryManager.uriKey values, not raw uris; an empty list on either side gives
	 * false.
	 */
	private static boolean shareKey(List<Connection> ls1, List<Connection> ls2) {
		for (Connection c1: ls1) {
			String key1 = MemoryManager.uriKey(c1.uri);
			for (Connection c2: ls2) {
				String key2 = MemoryManager.uriKey(c2.uri);
				if (key1.equals(key2)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A printer with no transports at all counts as all-IPv6.
	 */
	private static boolean allTransportsIpv6(Printer one) {
		for (Connection c: one.transports) {
			if (!c.isIpv6()) {
				return false;
			}
		}
		for (Connection c: one.secondaryTransports) {
			if (!c.isIpv6()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Splits the normalized name at its first '_' into a lowercase model and serial. Without a
	 * '_', both parts are the whole lowercase name. For example, "tpl_Model_SN9" gives ("model",
	 * "sn9").
	 */
	private static Pair<String, String> splitNameParts(String name) {
		name = normalizeName(name);
		
		String model = name;
		String serial = name;
		
		int divide = model.indexOf("_");
		model = model.toLowerCase();
		serial = serial.toLowerCase();
		if (divide != -1) {
			model = name.substring(0, divide).toLowerCase();
			serial = name.substring(divide + 1).toLowerCase();
		}
		
		return Pair.create(model, serial);
		
	}

}
