package com.norrino.backend;

import java.util.Collection;

/**
 * A JSON object written by hand for the backend stand-in (see BackendServer), so that the server needs the JDK only.
 * Values: strings, numbers, booleans, nested Json objects and collections of these (written as arrays).
 */
public class Json {
	private final StringBuilder members = new StringBuilder();

	public Json put(String key, Object value) {
		if (members.length() > 0)
			members.append(',');
		members.append(quote(key)).append(':').append(value(value));
		return this;
	}

	@Override
	public String toString() {
		return "{" + members + "}";
	}

	static String value(Object value) {
		if (value == null)
			return "null";
		if (value instanceof Json || value instanceof Number || value instanceof Boolean)
			return value.toString();
		if (value instanceof Collection) {
			StringBuilder array = new StringBuilder();
			for (Object item : (Collection<?>) value)
				array.append(array.length() > 0 ? "," : "").append(value(item));
			return "[" + array + "]";
		}
		return quote(value.toString());
	}

	static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				out.append('\\').append(c);
			else if (c < 0x20)
				out.append(String.format("\\u%04x", (int) c));
			else
				out.append(c);
		}
		return out.append('"').toString();
	}
}
