/*
 * Declares domain lookups by ID, by name, as a filtered page, and of a domain's controllers, each
 * delivering its result through the given AsyncResponse.
 */
package com.selvirio.stratusphere.api.inventory.domain;

import javax.ws.rs.container.AsyncResponse;

public interface DomainInventoryApiService {
    void getById(Integer id, final AsyncResponse asyncResponse);

    void getByName(String name, AsyncResponse asyncResponse);

    void getAll(String orderBy, boolean isDeleted, int startAt, int limit,
            AsyncResponse asyncResponse, boolean onlyLoginDomains);

    void getDomainControllers(Integer id, AsyncResponse asyncResponse);
}
