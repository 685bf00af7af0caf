/*
 * Lets Jackson build a Permission from a JSON value by reading it as text and passing it to
 * Permission.fromPermissionDefinition. It reads the string form that PermissionSerializer writes.
 */
package com.selvirio.stratusphere.model.user.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.selvirio.stratusphere.model.user.Permission;

import java.io.IOException;

public class PermissionDeserializer extends StdDeserializer<Permission> 
{
	 
   public PermissionDeserializer() 
   { 
       this(null); 
   } 
 
   public PermissionDeserializer(Class<?> vc) { 
       super(vc); 
   }
 
   @Override
   public Permission deserialize(JsonParser jp, DeserializationContext deserializationContext) 
     throws IOException, JsonProcessingException {
       // Blank text makes fromPermissionDefinition return null, and malformed text throws
       // IllegalArgumentException.
       JsonNode node = jp.getCodec().readTree(jp);
       return Permission.fromPermissionDefinition(node.asText());
    }
}
