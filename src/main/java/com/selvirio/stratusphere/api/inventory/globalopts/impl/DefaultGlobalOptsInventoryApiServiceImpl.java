/*
 * Exposes global options through JSON REST endpoints, each of which calls an injected DAO, waits
 * on the DAO's result with get(), and returns it in a 200 response. Reading returns all options.
 * Both update routes, a JSON POST body and a PUT query flag, change only the user
 * auto-registration setting. Data access, interruption or execution failures are logged and turned
 * into a 500 with no body. The DAO must be set through its setter before any request is served.
 */
package com.selvirio.stratusphere.api.inventory.globalopts.impl;

import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.stratusphere.api.inventory.globalopts.GlobalOptsInventoryApiService;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.model.globalopts.UpdateGlobalOptionRequest;
import com.selvirio.stratusphere.session.AdminSessionRequired;
import com.selvirio.stratusphere.session.SessionRequired;
import com.selvirio.stratusphere.session.UiSessionRequired;

import java.util.concurrent.ExecutionException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.dao.DataAccessException;

/**
 * These class-level session, admin-session and UI-session annotations apply to every endpoint
 * below.
 */
@Produces(MediaType.APPLICATION_JSON)
@SessionRequired
@AdminSessionRequired
@UiSessionRequired
public class DefaultGlobalOptsInventoryApiServiceImpl extends
		AbstractRestServiceImpl implements GlobalOptsInventoryApiService {

	/**
	 * Injected through setGlobalOptsDao; the endpoints read it through the getter.
	 */
	private GlobalOptsDao globalOptsDao;

	/**
	 * @return the globalOptsDao
	 */
	public GlobalOptsDao getGlobalOptsDao() {
		return globalOptsDao;
	}

	/**
	 * @param globalOptsDao the globalOptsDao to set
	 */
	public void setGlobalOptsDao(GlobalOptsDao globalOptsDao) {
		this.globalOptsDao = globalOptsDao;
	}

	/* (non-Javadoc)
	 * @see com.selvirio.stratusphere.api.inventory.globalopts.GlobalOptsInventoryApiService#getAll()
	 */
	@GET
	public Response getAll() {
		Response response = null;
		try {
			response = Response.ok(getGlobalOptsDao().getAll().get()).build();
		} catch (DataAccessException | InterruptedException
				| ExecutionException e) {
			getLog().error("Failed to fetch global options");
			response = Response.serverError().build();
		}
		return response;
	}
    
	@POST
	@Path("update")
	@Consumes("application/json")
    @Produces("application/json")
	public Response setValue(UpdateGlobalOptionRequest request){
		Response response = null;
		try {
			// Only the body's value is used, cast to Boolean, and it always goes to the user
			// auto-registration setting; the DAO's result becomes the response entity.
			response = Response.ok(getGlobalOptsDao().setUserAutoRegistration((Boolean)request.getValue()).get()).build();
		} catch (DataAccessException | InterruptedException
				| ExecutionException e) {
			getLog().error("Failed to fetch global options");
			response = Response.serverError().build();
		}
		return response;
	}
	
    
	@PUT
	@Path("userautoreg")
	public Response setValue(@QueryParam("value") Boolean bool) {
		Response response = null;
		try {
			// A missing value query parameter arrives as null and is passed straight to the DAO.
			response = Response.ok(getGlobalOptsDao().setUserAutoRegistration(bool).get()).build();
		} catch (DataAccessException | InterruptedException
				| ExecutionException e) {
			getLog().error("Failed to fetch global options", e);
			response = Response.serverError().build();
		}
		return response;	
	} 

}
