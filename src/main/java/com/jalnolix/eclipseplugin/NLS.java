/*
 * Formats messages by replacing {n} placeholders with argument strings and treating single-quoted
 * text as literal, while bundle loading goes to the Eclipse OSGi NLS class. Every bind overload
 * funnels into internalBind, which scans the message once, character by character.
 */
package com.jalnolix.eclipseplugin;

public abstract class NLS {

	private static final Object[] EMPTY_ARGS = new Object[0];

	public static String bind(String message, Object binding) {
		return internalBind(message, null, String.valueOf(binding), null);
	}
	public static String bind(String message, Object binding1, Object binding2) {
		return internalBind(message, null, String.valueOf(binding1), String.valueOf(binding2));
	}
	/**
	 * A null or empty array leaves every placeholder as "<missing argument>".
	 */
	public static String bind(String message, Object[] bindings) {
		return internalBind(message, bindings, null, null);
	}
	
	public static void initializeMessages(String bundleName, Class clazz) {
		org.eclipse.osgi.util.NLS.initializeMessages(bundleName, clazz);
	}
	
	private static String internalBind(String message, Object[] bindings, String arg0, String arg1) {
		if (message == null)
			return "No message available.";
		if (bindings == null || bindings.length == 0)
			bindings = EMPTY_ARGS;

		int length = message.length();
		int resultSize = length + bindings.length * 5; // initial capacity estimate; the buffer grows as needed
		// Each given argument replaces a three-character placeholder such as "{0}", so the
		// estimate grows by its length minus 3; short arguments can drive it negative, hence the
		// clamp below.
		if (arg0 != null)
			resultSize += arg0.length() - 3;
		if (arg1 != null)
			resultSize += arg1.length() - 3;
		StringBuffer result = new StringBuffer(resultSize < 0 ? 0 : resultSize);
		for (int i = 0; i < length; i++) {
			char c = message.charAt(i);
			switch (c) {
				// A doubled quote emits one quote, and quoted text up to the next quote is copied
				// verbatim, so "'{0}'" yields "{0}"; an unmatched or trailing quote is kept.
				case '\'' :
					int next = i + 1;
					if (next >= length) {
						result.append(c);
						break;
					}
					if (message.charAt(next) == '\'') {
						i++;
						result.append(c);
						break;
					}
					int index = message.indexOf('\'', next);
					if (index == -1) {
						result.append(c);
						break;
					}
					result.append(message.substring(next, index));
					i = index;
					break;
				// For "a{1}b" with arg1 "X": end points at '}', parseInt("1") gives 1, "X" is
				// appended, then i jumps to end; "{x}" throws IllegalArgumentException.
				case '{' :
					int end = message.indexOf('}', i);
					if (end == -1) {
						result.append(c);
						break;
					}
					if (++i >= length) {
						result.append(c);
						break;
					}
					int n = -1;
					try {
						n = Integer.parseInt(message.substring(i, end));
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException();
					}
					// arg0 and arg1, when given, take the place of indices 0 and 1
					if (n == 0 && arg0 != null)
						result.append(arg0);
					else if (n == 1 && arg1 != null)
						result.append(arg1);
					else if (n < bindings.length && n >= 0 )
						result.append(bindings[n]);
					else
						result.append("<missing argument>");
					i = end;
					break;
				default :
					result.append(c);
					break;
			}
		}
		return result.toString();
	}
	
	protected NLS() { }
}
