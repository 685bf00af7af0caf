package com.liquidware.stratusphere.ui.page.manager.common.dao.impl.file.json;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.liquidware.stratusphere.ui.page.manager.common.dao.impl.AbstractCachingDao;

/**
 * Base of the DAOs whose values are stored as JSON: the store is either one file holding an array of
 * values or a directory of {@code *.json} files holding one value each.
 *
 * @param <K> The type of the keys.
 * @param <V> The type of the values.
 */
public abstract class AbstractJsonDaoImpl<K, V> extends AbstractCachingDao<K, V> {

	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	private String daoStoreLocation;

	public String getDaoStoreLocation() {
		return daoStoreLocation;
	}

	/**
	 * @param daoStoreLocation The path of the store file or directory.
	 */
	public void setDaoStoreLocation(String daoStoreLocation) {
		this.daoStoreLocation = daoStoreLocation;
	}

	/**
	 * Reads the values of one file of the store.
	 *
	 * @param file The file.
	 * @param reader Its content.
	 * @param gson The JSON reader.
	 * @return The values.
	 * @throws IOException When the file cannot be read.
	 */
	protected abstract Collection<V> readValues(File file, Reader reader, Gson gson) throws IOException;

	/**
	 * @param key The key the value is saved under.
	 * @param value The value.
	 * @return The form of the value that is stored.
	 */
	protected abstract V prepareForSave(K key, V value);

	@Override
	protected Collection<V> loadValues() throws DataAccessException {
		File store = new File(getDaoStoreLocation());
		File[] files = store.isDirectory() ? store.listFiles((dir, name) -> name.endsWith(".json")) : new File[] { store };
		Arrays.sort(files);
		List<V> values = new ArrayList<>();
		for (File file : files) {
			try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				values.addAll(readValues(file, reader, gson));
			}
			catch (IOException | JsonParseException e) {
				throw new DataAccessResourceFailureException("Cannot read " + file, e);
			}
		}
		return values;
	}

	/**
	 * Stores a value under a key and holds it.
	 *
	 * @param key The key.
	 * @param value The value.
	 * @return The form of the value that was stored.
	 * @throws DataAccessException When the store cannot be written.
	 */
	protected V saveValue(K key, V value) throws DataAccessException {
		V storeValue = prepareForSave(key, value);
		getCache().put(key, storeValue);
		File store = new File(getDaoStoreLocation());
		File file = store.isDirectory() ? new File(store, key + ".json") : store;
		Object content = store.isDirectory() ? storeValue
				: getCache().values().stream().map(v -> prepareForSave(getCacheKey(v), v)).collect(Collectors.toList());
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			gson.toJson(content, writer);
		}
		catch (IOException e) {
			throw new DataAccessResourceFailureException("Cannot write " + file, e);
		}
		return storeValue;
	}
}
