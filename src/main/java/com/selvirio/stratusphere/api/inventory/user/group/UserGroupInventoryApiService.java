/*
 * Declares user-group inventory operations returning JAX-RS responses: counts, paged listing,
 * lookup by id, member listing, CSV import and creation.
 */
package com.selvirio.stratusphere.api.inventory.user.group;

import com.selvirio.stratusphere.model.user.group.Group;

import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;

public interface UserGroupInventoryApiService {

    Response getCount(boolean includeSystemProperty, String name);

    Response getCountByDomainId(boolean global,int domainId);

    Response getAll(String filter, boolean includeSystemProperty, int limit, int offset, String property);

    Response getById(String id);

    Response getMembers(String id);

    /**
     * Takes the raw CXF multipart upload, leaving part parsing to the implementation.
     */
    Response csvImport(MultipartBody body);

    Response create(Group g);

}
