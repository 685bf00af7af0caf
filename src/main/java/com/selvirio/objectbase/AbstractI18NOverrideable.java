package com.selvirio.objectbase;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Base of the objects whose texts come from a resource bundle: looks keys up in order.
 */
public abstract class AbstractI18NOverrideable extends AbstractLoggingObject implements I18NOverrideable {

	/**
	 * @param bundle The bundle; may be null.
	 * @param keys The keys, most specific first.
	 * @param defaultValue The value when the bundle holds none of the keys.
	 * @return The value of the first key the bundle holds, else the default.
	 */
	protected String searchKeys(ResourceBundle bundle, List<String> keys, String defaultValue) {
		if (bundle != null) {
			for (String key : keys) {
				if (bundle.containsKey(key)) {
					return bundle.getString(key);
				}
			}
		}
		return defaultValue;
	}

	/**
	 * @param prefixes The prefixes, most specific first; null ones are skipped.
	 * @param keys The keys, most specific first; null ones are skipped.
	 * @return Each prefix joined to each key with a dot, without repeats, in that order.
	 */
	protected List<String> getUniqueKeys(List<String> prefixes, List<String> keys) {
		Set<String> unique = new LinkedHashSet<>();
		for (String prefix : prefixes) {
			for (String key : keys) {
				if (prefix != null && key != null) {
					unique.add(prefix + "." + key);
				}
			}
		}
		return new ArrayList<>(unique);
	}
}
