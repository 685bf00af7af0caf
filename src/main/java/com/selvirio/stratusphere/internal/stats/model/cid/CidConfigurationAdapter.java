/*
 * Exposes a CidConfiguration as a map from property name to value by calling its public
 * zero-argument getters that are marked with Expose.
 */
package com.selvirio.stratusphere.internal.stats.model.cid;

import com.selvirio.common.json.Expose;
import com.selvirio.stratusphere.model.cid.CidConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CidConfigurationAdapter {

	private Map<String,Object> values = null;
	
	public CidConfigurationAdapter(CidConfiguration cidConfig) throws IllegalAccessException, InvocationTargetException {
		// A null configuration leaves values null, so getValues returns null rather than an empty
		// map.
		if(cidConfig == null)
			return;
		this.values = new HashMap<>();
		Method[] methods = cidConfig.getClass().getMethods();
		char[] name = null;
		Object value = null;
		for(Method method : methods) {
			if(method.getParameterCount() == 0 && method.isAnnotationPresent(Expose.class) && method.getName().startsWith("get")) {
				name = method.getName().substring(3).toCharArray();
				// Strips the get prefix and lowercases the first letter, so getSamplingRate
				// becomes samplingRate.
				name[0] = Character.toLowerCase(name[0]);
				value = method.invoke(cidConfig);
				// Getters that return null add no entry.
				if(value != null) {
					this.values.put(new String(name), value);
				}
			}
		}
	}

	public Map<String, ?> getValues() {
		return values;
	}
}
