package com.selvirio.objectbase;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An object whose texts can be replaced by those of a resource bundle.
 */
public interface I18NOverrideable {

	/**
	 * Replaces the texts by the bundle's values for them.
	 *
	 * @param keyPrefix The prefix of the keys to look for first; may be null.
	 * @param bundle The bundle; may be null.
	 * @throws MissingResourceException When a value that must be there is missing.
	 */
	void overrideI18NValues(String keyPrefix, ResourceBundle bundle) throws MissingResourceException;
}
