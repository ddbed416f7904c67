package drupal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend replacement (see DrupalServer): a small JSON writer for maps, lists,
 * strings, numbers, booleans and null, and the shapes Drupal gives its fields.
 */
class Json {

	/** A map from alternating keys and values, in that order. */
	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	static List<Object> list(Object... items) {
		return new ArrayList<Object>(Arrays.asList(items));
	}

	/** A field with one item in the given language, {"und":[{...}]}. */
	static Map<String, Object> field(String language, Object... keysAndValues) {
		return map(language, list(map(keysAndValues)));
	}

	/** A field with one item, or Drupal's empty field [] when the value is null or empty. */
	static Object fieldOrEmpty(String key, Object value) {
		return value == null || "".equals(value) ? list() : field("und", key, value);
	}

	static String write(Object o) {
		StringBuilder sb = new StringBuilder();
		write(o, sb);
		return sb.toString();
	}

	private static void write(Object o, StringBuilder sb) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				write(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object item : (List<?>) o) {
				if (!first)
					sb.append(',');
				first = false;
				write(item, sb);
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
				}
			}
			sb.append('"');
		}
	}
}
