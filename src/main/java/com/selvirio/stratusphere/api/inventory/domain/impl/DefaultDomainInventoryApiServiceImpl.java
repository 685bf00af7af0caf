/*
 * Serves the domain lookups as JSON REST endpoints. Each handler suspends the request and hands a
 * task to the shared scheduled executor. That task blocks on the future returned by the injected
 * DomainDao, then resumes the AsyncResponse with the result, a 404 for a missing domain or
 * controller list, or a 500 when the data layer fails or the wait is interrupted. The DAO must be
 * set through its setter before any request arrives.
 */
package com.selvirio.stratusphere.api.inventory.domain.impl;

import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.stratusphere.api.inventory.domain.DomainInventoryApiService;
import com.selvirio.stratusphere.dao.domain.DomainDao;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.domain.DomainController;
import com.selvirio.stratusphere.session.AdminSessionRequired;
import com.selvirio.stratusphere.session.SessionRequired;
import com.selvirio.stratusphere.session.UiSessionRequired;

import java.util.concurrent.ExecutionException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.dao.DataAccessException;

@Produces(MediaType.APPLICATION_JSON)
public class DefaultDomainInventoryApiServiceImpl extends AbstractRestServiceImpl
		implements DomainInventoryApiService {

	/**
	 * Set through the setter; every handler reads it through the getter inside its executor task.
	 */
	private DomainDao domainDao;

	/**
	 * @return the domainDao
	 */
	public DomainDao getDomainDao() {
		return domainDao;
	}

	/**
	 * @param domainDao the domainDao to set
	 */
	public void setDomainDao(DomainDao domainDao) {
		this.domainDao = domainDao;
	}

	@SessionRequired
	@AdminSessionRequired
	@UiSessionRequired
	@GET
	@Path("{id}")
	public void getById(@PathParam("id") final Integer id, @Suspended final AsyncResponse asyncResponse) {

		// The work is moved off the request thread, and the suspended request stays open until
		// resume is called below.
		this.getScheduledExecutorServiceFactory().getScheduledExecutorService().execute(() -> {
			Response response = null;

			try {
				Domain domain = this.getDomainDao().getById(id).get();
				// A null result from the DAO becomes 404 Not Found; otherwise the response is 200
				// with the domain as the body.
				response = (domain != null ? Response.ok(domain) : Response.status(Response.Status.NOT_FOUND)).build();
			} catch (DataAccessException | InterruptedException | ExecutionException e) {
				getLog().error("Failed to fetch domain with ID {}", new Object[] { id });
				response = Response.serverError().build();
			}

			// Resuming after the try block means the success, 404 and 500 outcomes all complete
			// the suspended request.
			asyncResponse.resume(response);
		});
	}

	@SessionRequired
	@AdminSessionRequired
	@UiSessionRequired
	@Override
	@GET
	@Path("/name/{name}")
	public void getByName(@PathParam("name") String name, @Suspended AsyncResponse asyncResponse) {
		this.getScheduledExecutorServiceFactory().getScheduledExecutorService().execute(() -> {
			Response response = null;

			try {
				Domain domain = this.getDomainDao().getByName(name).get();
				response = (domain != null ? Response.ok(domain) : Response.status(Response.Status.NOT_FOUND)).build();
			} catch (DataAccessException | InterruptedException | ExecutionException e) {
				getLog().error("Failed to fetch domain with name {}", new Object[] { name });
				response = Response.serverError().build();
			}

			asyncResponse.resume(response);
		});
	}

	/**
	 * No session annotations are declared on this listing, unlike the other three handlers.
	 * Missing query parameters arrive as false for the flags and 0 for start and limit.
	 */
	@Override
	@GET
	public void getAll(@QueryParam("order") String orderBy,
			@QueryParam("deleted") boolean isDeleted,
			@QueryParam("start") int startAt,
			@QueryParam("limit") int limit,
			@Suspended AsyncResponse asyncResponse,
			@QueryParam("ol") boolean onlyLoginDomains) {
		this.getScheduledExecutorServiceFactory().getScheduledExecutorService().execute(() -> {
			Response response = null;

			try {
				// The DAO result is returned as-is with 200, and there is no 404 case for an empty
				// page.
				response = Response
						.ok(this.getDomainDao().getAll(orderBy, isDeleted, startAt, limit, onlyLoginDomains).get())
						.build();
			} catch (DataAccessException | InterruptedException | ExecutionException e) {
				getLog().error("Failed to fetch domains, orderBy {}, deleted {}, start {}, limit {}",
						new Object[] { orderBy, isDeleted, startAt, limit }, e);
				response = Response.serverError().build();
			}

			asyncResponse.resume(response);
		});
	}

	@Override
	@SessionRequired
	@AdminSessionRequired
	@UiSessionRequired
	@GET
	@Path("{id}/controllers")
	public void getDomainControllers(@PathParam("id") Integer id, @Suspended AsyncResponse asyncResponse) {
		this.getScheduledExecutorServiceFactory().getScheduledExecutorService().execute(() -> {
			Response response = null;

			try {
				Iterable<DomainController> dcs = this.getDomainDao().getDomainControllers(id).get();
				// A null controller list maps to 404, while an empty one is still returned with
				// 200.
				response = (dcs != null ? Response.ok(dcs) : Response.status(Response.Status.NOT_FOUND)).build();
			} catch (DataAccessException | InterruptedException | ExecutionException e) {
				getLog().error("Failed to fetch domain with ID {}", new Object[] { id }, e);
				response = Response.serverError().build();
			}

			asyncResponse.resume(response);
		});
	}

}
