/*
 * Lets a JAX-RS runtime bind any protobuf message to and from JSON bodies. Reading builds the
 * concrete message class through its generated static newBuilder and merges the JSON into it;
 * writing prints the message with the default JsonFormat printer.
 */
package com.selvirio.common.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

/**
 * Reads and writes protobuf messages as their JSON form (protobuf-java-util {@link JsonFormat}).
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ProtobufJsonProvider implements MessageBodyReader<Message>, MessageBodyWriter<Message> {

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return Message.class.isAssignableFrom(type);
	}

	@Override
	public Message readFrom(Class<Message> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
		Message.Builder builder;
		try {
			// The Message interface itself has no newBuilder, so only concrete generated classes
			// can be read; any other type ends in an IllegalStateException.
			builder = (Message.Builder) type.getMethod("newBuilder").invoke(null);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Not a generated message: " + type, e);
		}
		try {
			// The default parser rejects malformed JSON and unknown field names, and either case
			// becomes a 400 Bad Request rather than a server error.
			JsonFormat.parser().merge(new InputStreamReader(entityStream, StandardCharsets.UTF_8), builder);
		}
		catch (InvalidProtocolBufferException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
		return builder.build();
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return Message.class.isAssignableFrom(type);
	}

	@Override
	public void writeTo(Message message, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
		Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
		// The default printer leaves out fields that hold their default values.
		JsonFormat.printer().appendTo(message, writer);
		// Flushed but not closed: the writer buffers its output, and the entity stream belongs to
		// the runtime.
		writer.flush();
	}
}
