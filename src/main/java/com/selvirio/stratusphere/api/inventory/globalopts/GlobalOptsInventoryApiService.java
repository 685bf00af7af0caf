/*
 * Contract for a REST service that reads all global options and sets one boolean option from a
 * request body or flag.
 */
package com.selvirio.stratusphere.api.inventory.globalopts;

import com.selvirio.stratusphere.model.globalopts.UpdateGlobalOptionRequest;

import javax.ws.rs.core.Response;

public interface GlobalOptsInventoryApiService {
	
	public Response getAll();
	
	public Response setValue(UpdateGlobalOptionRequest request);

	public Response setValue(Boolean bool);

}
