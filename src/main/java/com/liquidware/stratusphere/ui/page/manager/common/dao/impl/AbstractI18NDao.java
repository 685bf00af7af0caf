package com.liquidware.stratusphere.ui.page.manager.common.dao.impl;

import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

import com.selvirio.common.eventbus.AbstractEventBusUser;

/**
 * Base of the DAOs whose values carry texts from a resource bundle on the class path.
 *
 * @param <V> The type of the values.
 */
public abstract class AbstractI18NDao<V> extends AbstractEventBusUser {

	private String resourceBundleName;

	public String getResourceBundleName() {
		return resourceBundleName;
	}

	/**
	 * @param resourceBundleName The base name of the bundle on the class path.
	 */
	public void setResourceBundleName(String resourceBundleName) {
		this.resourceBundleName = resourceBundleName;
	}

	/**
	 * Starts the DAO; the base has nothing to start.
	 */
	public void init() {
	}

	/**
	 * @param locale The locale; null for the default.
	 * @return The bundle for the locale, or null when none is set or found.
	 */
	protected ResourceBundle getResourceBundle(Locale locale) {
		if (resourceBundleName == null) {
			return null;
		}
		try {
			return ResourceBundle.getBundle(resourceBundleName, locale != null ? locale : Locale.getDefault());
		}
		catch (MissingResourceException e) {
			getLog().warn("Resource bundle {} not found", resourceBundleName);
			return null;
		}
	}

	/**
	 * Looks the keys up in the bundle of the default locale.
	 *
	 * @see #getString(ResourceBundle, String[], Object[], TimeZone, boolean)
	 */
	protected String getString(String[] keys, Object[] args, TimeZone timeZone, boolean required) {
		return getString(getResourceBundle(null), keys, args, timeZone, required);
	}

	/**
	 * @param bundle The bundle; may be null.
	 * @param keys The keys, most specific first.
	 * @param args The arguments the value is formatted with ({@link MessageFormat}); null to take it as it is.
	 * @param timeZone The zone dates are formatted in; null for the default.
	 * @param required Whether a missing value is an error.
	 * @return The value of the first key the bundle holds, or null.
	 * @throws MissingResourceException When the value is required and missing.
	 */
	protected String getString(ResourceBundle bundle, String[] keys, Object[] args, TimeZone timeZone, boolean required) {
		if (bundle != null) {
			for (String key : keys) {
				if (bundle.containsKey(key)) {
					String value = bundle.getString(key);
					if (args == null) {
						return value;
					}
					MessageFormat format = new MessageFormat(value, bundle.getLocale());
					for (Format argFormat : format.getFormats()) {
						if (timeZone != null && argFormat instanceof DateFormat) {
							((DateFormat) argFormat).setTimeZone(timeZone);
						}
					}
					return format.format(args);
				}
			}
		}
		if (required) {
			throw new MissingResourceException("None of " + Arrays.toString(keys) + " found", getClass().getName(), keys[0]);
		}
		return null;
	}

	/**
	 * Sets the texts of a value for a locale.
	 *
	 * @param value The value; may be null.
	 * @param locale The locale; null for the default.
	 * @return The value.
	 */
	protected abstract V initI18NValues(V value, Locale locale);
}
