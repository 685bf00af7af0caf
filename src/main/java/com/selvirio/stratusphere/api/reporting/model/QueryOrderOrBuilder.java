package com.selvirio.stratusphere.api.reporting.model;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by QueryOrder and its Builder, so code can read either one without
 * building. getDirectionValue returns the raw number even when getDirection returns UNRECOGNIZED.
 */
public interface QueryOrderOrBuilder extends
        // @@protoc_insertion_point(interface_extends:QueryOrder)
        MessageOrBuilder {

    /**
     * <code>string field = 1;</code>
     *
     * @return The field.
     */
    String getField();

    /**
     * <code>string field = 1;</code>
     *
     * @return The bytes for field.
     */
    ByteString
    getFieldBytes();

    /**
     * <code>.QueryOrderDirection direction = 2;</code>
     *
     * @return The enum numeric value on the wire for direction.
     */
    int getDirectionValue();

    /**
     * <code>.QueryOrderDirection direction = 2;</code>
     *
     * @return The direction.
     */
    QueryOrderDirection getDirection();
}
