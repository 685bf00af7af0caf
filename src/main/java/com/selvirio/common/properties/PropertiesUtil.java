package com.selvirio.common.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.selvirio.objectbase.AbstractLoggingObject;

/**
 * Reads values from properties files, reloading a file when it has changed on disk.
 */
public class PropertiesUtil extends AbstractLoggingObject {

	private final Map<String, Loaded> files = new ConcurrentHashMap<>();

	private static final class Loaded {
		private final long lastModified;
		private final Properties properties;

		private Loaded(long lastModified, Properties properties) {
			this.lastModified = lastModified;
			this.properties = properties;
		}
	}

	/**
	 * @param file The properties file.
	 * @return Its current properties; empty when the file cannot be read.
	 */
	public Properties getProperties(String file) {
		File f = new File(file);
		long lastModified = f.lastModified();
		Loaded loaded = files.get(file);
		if (loaded == null || loaded.lastModified != lastModified) {
			Properties properties = new Properties();
			try (InputStream in = Files.newInputStream(f.toPath())) {
				properties.load(in);
			}
			catch (IOException e) {
				getLog().warn("Cannot read properties file {}: {}", file, e.toString());
			}
			loaded = new Loaded(lastModified, properties);
			files.put(file, loaded);
		}
		return loaded.properties;
	}

	/**
	 * @param file The properties file.
	 * @param key The key.
	 * @param defaultValue What is returned when the key or the file is missing.
	 * @return The value.
	 */
	public String getPropertiesValue(String file, String key, String defaultValue) {
		return file != null ? getProperties(file).getProperty(key, defaultValue) : defaultValue;
	}

	/**
	 * @param file The properties file.
	 * @param pattern A regular expression the keys must match from their start.
	 * @return The matching keys.
	 */
	public Collection<String> getPropertyKeys(String file, String pattern) {
		Pattern p = Pattern.compile(pattern);
		return getProperties(file).stringPropertyNames().stream().filter(k -> p.matcher(k).lookingAt()).collect(Collectors.toList());
	}
}
