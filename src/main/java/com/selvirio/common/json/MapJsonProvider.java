package com.selvirio.common.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * Reads JSON objects into maps.
 */
public class MapJsonProvider {

	private final Gson gson = new Gson();

	/**
	 * @param in The JSON object.
	 * @return Its members, nested objects as maps, arrays as lists and numbers as doubles.
	 * @throws IOException When the input is not a JSON object.
	 */
	public Map<String, ?> toMap(InputStream in) throws IOException {
		try {
			Map<String, ?> map = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, Object>>() {
			}.getType());
			if (map == null) {
				throw new IOException("No JSON object in the input");
			}
			return map;
		}
		catch (JsonParseException e) {
			throw new IOException("Not a JSON object: " + e.getMessage(), e);
		}
	}
}
