/*
 * Declares the machine group inventory operations: counting, paged listing, fetching a group or
 * its members, CSV import and creation. Each operation returns a JAX-RS Response.
 */
package com.selvirio.stratusphere.api.inventory.node.group;

import com.selvirio.stratusphere.model.node.group.Group;

import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;

public interface NodeGroupInventoryApiService
{
    Response getCount(boolean includeDeleted, String match, boolean excludeEmpty);

    Response getAll(String orderBy, boolean includeDeleted, int startAt, int limit, String match, boolean excludeEmpty);

    Response getById(String id);

    Response getMembers(String id);

    Response csvImport(MultipartBody attachmentBody);

    Response create(Group group);
}
