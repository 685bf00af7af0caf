package com.selvirio.hashids;

import java.util.ArrayList;
import java.util.List;

import org.hashids.Hashids;

/**
 * Turns database ids into the short hashes the API shows, and back.
 */
public class HashIdGenerator {

	private String salt = "";
	private int minHashLength = 0;
	private Hashids hashids = new Hashids();

	public void setSalt(String salt) {
		this.salt = salt;
		hashids = new Hashids(salt, minHashLength);
	}

	public void setMinHashLength(int minHashLength) {
		this.minHashLength = minHashLength;
		hashids = new Hashids(salt, minHashLength);
	}

	/**
	 * @param ids Non-negative whole numbers.
	 * @return Their hash.
	 */
	public String encodeIds(Number... ids) {
		long[] values = new long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			values[i] = ids[i].longValue();
		}
		return hashids.encode(values);
	}

	/**
	 * @param hash A hash made by {@link #encodeIds(Number...)}.
	 * @return Its numbers, as integers where they fit; empty when the hash is not valid.
	 */
	public List<Number> decodeIds(String hash) {
		List<Number> ids = new ArrayList<>();
		long[] values;
		try {
			values = hashids.decode(hash);
		}
		catch (RuntimeException e) {
			return ids;
		}
		for (long value : values) {
			ids.add(value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (Number) (int) value : (Number) value);
		}
		return ids;
	}
}
