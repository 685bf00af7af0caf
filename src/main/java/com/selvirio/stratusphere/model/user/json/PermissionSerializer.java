/*
 * Writes a Permission to JSON as a single string in its name.actions form, which
 * PermissionDeserializer reads back.
 */
package com.selvirio.stratusphere.model.user.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.selvirio.stratusphere.model.user.Permission;

import java.io.IOException;

public class PermissionSerializer extends StdSerializer<Permission> {

	public PermissionSerializer() {
		this(null); 
    } 
 
    public PermissionSerializer(Class<Permission> t) {
        super(t); 
    }
    
    @Override
    public void serialize(
    		Permission permission, JsonGenerator jgen, SerializerProvider serializerProvider) 
      throws IOException {
 
        // Depends on Permission.toString, so changing that format also changes the JSON.
        jgen.writeString(permission.toString());
    }

}
