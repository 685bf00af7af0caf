/*
 * Declares the update operations a JAX-RS service implements; each returns a Response, and only
 * the upload method takes a multipart body.
 */
package com.selvirio.stratusphere.api.update;

import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;

public interface UpdateApiService {
    public Response isUpdateAvailable();

    public Response uploadUpdate( MultipartBody image);

    public Response downloadUpdate();

    public Response getUpdateStatus(String guid);

    public Response isUpdateReady();

    public Response updateLatest();

}
