/*
 * Declares the read-only node inventory operations, each answering with a JAX-RS Response: fetch
 * by IDs, count activated nodes, count matching nodes, and list matching nodes with paging.
 */
package com.selvirio.stratusphere.api.inventory.node;

import javax.ws.rs.core.Response;

public interface NodeInventoryApiService {

    public Response getByIds(String id);

    public Response getActivatedNodeCount(Integer activatedNodeType);

    public Response getCount(boolean includeDeleted, String matchString, Long seenAfterTime, Long seenBeforeTime, String userIds);

    public Response getAll(String orderBy, Boolean includeDeleted, Integer startAt, Integer limit, String match, Long startAtMs, Long endAtMs, String userIds);
}
