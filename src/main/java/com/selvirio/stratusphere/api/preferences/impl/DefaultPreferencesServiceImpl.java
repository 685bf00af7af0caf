/*
 * Serves the preference endpoints over JAX-RS: each request resolves its target user, checks
 * access, then calls PreferencesDao and blocks with get() on what it returns. User ids travel as
 * encoded strings on the wire. getUserId decodes incoming ones to integers, and setHashId
 * re-encodes numeric ids on outgoing preferences. validateUserAccess falls back to the session
 * user when no id is given, and asks the session utility for permission when another user is
 * targeted. Reads fall back to entries stored under defaultUserId, and failures are mapped to 400,
 * 403 or 500 responses.
 */
package com.selvirio.stratusphere.api.preferences.impl;

import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.hashids.HashIdGenerator;
import com.selvirio.stratusphere.api.preferences.PreferencesApiService;
import com.selvirio.stratusphere.dao.preferences.PreferencesDao;
import com.selvirio.stratusphere.dao.user.UserDao;
import com.selvirio.stratusphere.model.preferences.Preference;
import com.selvirio.stratusphere.model.user.User;
import com.selvirio.stratusphere.session.StratusphereSessionUtil;
import com.selvirio.stratusphere.session.UiSessionRequired;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Path("/")
@UiSessionRequired
public class DefaultPreferencesServiceImpl extends AbstractRestServiceImpl implements PreferencesApiService {

    private UserDao userDao;
    /**
     * Supplies the session user and decides whether that user may access another user's data.
     */
    private StratusphereSessionUtil stratusphereSessionUtil;
    private PreferencesDao preferencesDao;
    /**
     * When set, preferences stored under this user id act as system defaults that reads fall back
     * to; when null, reads return only the user's own entries.
     */
    private Integer defaultUserId;
    /**
     * Converts between numeric user ids and the string ids exchanged with clients: encodeIds on
     * the way out, decodeIds on the way in.
     */
    private HashIdGenerator hashIdGenerator;
    
    public HashIdGenerator getHashIdGenerator() {
        return hashIdGenerator;
    }

    public void setHashIdGenerator(HashIdGenerator hashIdGenerator) {
        this.hashIdGenerator = hashIdGenerator;
    }

    public Integer getDefaultUserId() {
        return defaultUserId;
    }

    public void setDefaultUserId(Integer defaultUserId) {
        this.defaultUserId = defaultUserId;
    }

    public PreferencesDao getPreferencesDao() {
        return preferencesDao;
    }

    public void setPreferencesDao(PreferencesDao preferencesDao) {
        this.preferencesDao = preferencesDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public StratusphereSessionUtil getStratusphereSessionUtil() {
        return stratusphereSessionUtil;
    }

    public void setStratusphereSessionUtil(StratusphereSessionUtil stratusphereSessionUtil) {
        this.stratusphereSessionUtil = stratusphereSessionUtil;
    }
    
    /**
     * Replaces a numeric user id with its encoded string form, so clients see ids in the same
     * format they send; null and non-numeric ids are left unchanged.
     */
    private void setHashId(Preference pref) {
        if (pref != null && pref.getUserId() != null && (pref.getUserId() instanceof Number))
            pref.setUserId(getHashIdGenerator().encodeIds((Number) pref.getUserId()));
    }
    
    private void setHashIds(Preference... prefs) {
        for (Preference pref : prefs) {
            setHashId(pref);
        }
    }
    
    private void setHashIds(Iterable<Preference> prefs) {
        for (Preference pref : prefs) {
            setHashId(pref);
        }
    }
    
    /**
     * Result of an access check: response is null when access is allowed, otherwise it holds the
     * Response to send back; userId is the resolved target user.
     */
    private static class UserValidationResponse {
        private final Response response;
        private final Integer userId;
        private UserValidationResponse(Response response,Integer userId) {
            this.response = response;
            this.userId = userId;
        }
    }
    
    /**
     * Resolves the target user from an optional encoded id. Null means the session user, with no
     * permission check. A given id is decoded and, when it does not match the session user's id,
     * canAccessUserInformation decides; callers treat any non-null Response it returns as a
     * denial. Decoding errors are not caught here and reach the caller.
     */
    private UserValidationResponse validateUserAccess(String strUserId) {
        Response response = null;
        Integer userId = null;
        final User user = this.getStratusphereSessionUtil().getSession().getUser();
        if (strUserId != null) {
            userId = this.getUserId(strUserId);
            if (user.getId() != userId) {
                response = this.getStratusphereSessionUtil().canAccessUserInformation(userId);
            }
        }
        // The session user's id is used only when strUserId was null, because a decoded id is
        // otherwise always set.
        return new UserValidationResponse(response, userId != null ? userId : (Integer) user.getId());
    }
    
    /**
     * Returns all preferences for the target user merged over the defaults, as JSON. For example,
     * with defaults {theme: dark, lang: en} and user entries {theme: light}, the result holds
     * theme from the user's entry and lang from the default entry.
     */
    @Override
    @GET    
    @Path("/prefs")
    @Produces(value={MediaType.APPLICATION_JSON})
    public Response getPreferences(@QueryParam("uid") String strUserId) {
        Response response = null;
        Integer userId = null;
        
        try {
            
            UserValidationResponse validationResponse = this.validateUserAccess(strUserId);
            if (validationResponse.response == null) {            
                userId = validationResponse.userId;
                
                if (this.getLog().isTraceEnabled()) {
                    this.getLog().trace("Getting all preferences for UID {}",userId);
                }
                // Collectors.toMap throws IllegalStateException if two entries share a key; the
                // catch below turns that into a 500.
                Map<String,Preference> prefs = (this.getPreferencesDao().getPreferences(userId).get()).stream()
                        .collect(Collectors.toMap(Preference::getKey, Function.identity()));
                
                Collection<Preference> userPrefs = null;
                if (this.getDefaultUserId() != null) {
                    if (this.getLog().isTraceEnabled()) {
                        this.getLog().trace("Read user prefs {}, merging with system defaults",prefs);
                    }
                    
                    // Defaults are read in a second DAO call only when a default user is
                    // configured, and the same duplicate-key rule applies to them.
                    Map<String,Preference> defaults = (this.getPreferencesDao().getPreferences(this.getDefaultUserId()).get()).stream()
                            .collect(Collectors.toMap(Preference::getKey, Function.identity()));
                    
                    if (this.getLog().isTraceEnabled()) {
                        this.getLog().trace("Read default values {}",defaults);
                    }

                    // user values override the system defaults
                    defaults.putAll(prefs);
                    prefs = defaults;
                    userPrefs = prefs.values();
                }
                else
                    userPrefs = prefs.values();
                
                if (this.getLog().isTraceEnabled()) {
                    this.getLog().trace("Returning preferences {}",userPrefs);
                }
                
                // Encoding changes the Preference objects in place, so default entries also go out
                // with the default user's numeric id in encoded form.
                if (userPrefs != null)
                    this.setHashIds(userPrefs);
                
                response = super.createResponse(userPrefs, Response.Status.OK);
            }
            else
                response = validationResponse.response;
        }
        catch (Exception e) {
            // Any failure, including access-check or DAO errors, becomes a bare 500; the logged
            // userId is null if the failure came before it was resolved.
            this.getLog().error("Failed to retrieve preferences. user {}",userId,e);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
       
        return response;
    }

    /**
     * Returns one preference: the user's own entry or, failing that, the default entry for the
     * same key. Clients whose Accept list contains application/json get the whole Preference, and
     * all others get only its value as text/plain.
     */
    @Override
    @GET    
    @Path("/pref/{key}")
    @Consumes(value={MediaType.APPLICATION_JSON,MediaType.TEXT_PLAIN})
    @Produces(value={MediaType.APPLICATION_JSON,MediaType.TEXT_PLAIN})
    public Response getPreference(@QueryParam("uid") String strUserId,@PathParam("key") String key,@Context HttpHeaders headers) {
        Response response = null;
        Integer userId = null;
        if (key != null) {
            try {            
                UserValidationResponse validationResponse = this.validateUserAccess(strUserId);
                if (validationResponse.response == null) {
                    userId = validationResponse.userId;
                    
                    if (this.getLog().isTraceEnabled()) {
                        this.getLog().trace("Getting preferences for UID {}, key {}",userId,key);
                    }
                     
                    Preference pref = this.getPreferencesDao().getPreference(userId, key).get();
                     
                    // A default is consulted only when the user has no entry for the key and a
                    // default user is configured.
                    if (pref == null && this.getDefaultUserId() != null) {
                        if (this.getLog().isTraceEnabled()) {
                            this.getLog().trace("No user preference found for user {}, key {}, checking defaults",userId,key);
                        }
                        pref = this.getPreferencesDao().getPreference(this.getDefaultUserId(), key).get();
                    }
                    
                    if (pref != null)
                        this.setHashIds(pref);
                    
                    final boolean isJson = headers.getAcceptableMediaTypes().contains(MediaType.APPLICATION_JSON_TYPE);
                    
                    if (this.getLog().isTraceEnabled()) {
                        this.getLog().trace("Found preference {}, acceptable media types: {}, return JSON {}",pref,headers.getAcceptableMediaTypes(),isJson);
                    }
                        
                    final String encoding = (isJson) ? MediaType.APPLICATION_JSON : MediaType.TEXT_PLAIN;
                    // When nothing is found the status is still 200, with no entity, rather than
                    // 404.
                    response = Response.ok((isJson) ? pref : ((pref != null) ? pref.getValue() : null)).type(encoding).build();
                }
                else
                    response = validationResponse.response;
            }
            catch (Exception e) {
                this.getLog().error("Failed to retrieve preference, user {}, key {}"
                        ,new Object[]{userId,key},e
                );
                response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        }
        else {
            // A null key is rejected with 400 before any access check or DAO call.
            this.getLog().error("Missing preference key");
            response = Response.status(Response.Status.BAD_REQUEST).build();
        }
        return response;
    }    
    
    /**
     * Accepts either a number, taken as already decoded, or an encoded string whose first decoded
     * id is used. For example, Integer 7 returns 7 unchanged, while a string goes through
     * decodeIds and element 0 is converted with intValue. Null returns null.
     */
    private Integer getUserId(Serializable serUserId) {
        return (serUserId != null) ? ((serUserId instanceof Number) ? (Number) serUserId : this.getHashIdGenerator().decodeIds(serUserId.toString()).get(0)).intValue() : null;
    }
    
    /**
     * Saves a batch of preferences that may belong to several users. Every entry is checked before
     * any is saved: an entry without a user id is assigned to the session user, and one naming
     * another user needs canAccessUserInformation to allow it.
     */
    @Override
    @PUT    
    @Path("/prefs")
    @Produces(value={MediaType.APPLICATION_JSON})
    @Consumes(value={MediaType.APPLICATION_JSON})
    public Response setPreferences(Collection<Preference> preferences) {
        Response response = null;
        if (preferences != null) {
            try {
                final User user = this.getStratusphereSessionUtil().getSession().getUser();
                final Collection<Preference> updatedPrefs = new ArrayList<>(preferences.size());
                preferences.stream().forEach(p -> {
                    if (p.getUserId() != null) {
                        final Integer userId = this.getUserId(p.getUserId());
                        // The incoming objects are changed in place, so their ids become decoded
                        // integers, and these same objects are then passed to the DAO.
                        p.setUserId(userId);
                        if (p.getUserId() != user.getId()) {
                            final Response uirr = this.getStratusphereSessionUtil().canAccessUserInformation(userId);
                            if (uirr != null) {
                                this.getLog().error("Preference modification denied, requesting user {}, preference {}"
                                    , user.getId()
                                    , p
                                );
                                // The exception leaves the forEach and is caught below as a 403,
                                // so one forbidden entry rejects the whole batch before the DAO is
                                // called.
                                throw new IllegalArgumentException();
                            }
                        }
                        else {
                            p.setUserId(userId);
                        }
                    }
                    else
                        p.setUserId(user.getId());
                });
                
                // Each result from the DAO is awaited in order. A failure is wrapped in
                // RuntimeException so it can leave the lambda, and then becomes a 500.
                this.getPreferencesDao().setPreferences(preferences).stream()
                    .forEach(p -> {
                        try {
                            updatedPrefs.add(p.get());
                        } catch (InterruptedException | ExecutionException e) {
                            throw new RuntimeException("Failed to save preferences: " + preferences,e);
                            
                        }
                    });
                
                response = Response.ok().entity(updatedPrefs).build();
            }
            catch (IllegalArgumentException e) {
                // Besides the denial above, any other IllegalArgumentException thrown inside the
                // try also maps to 403.
                response = Response.status(Response.Status.FORBIDDEN).build();
            }
            catch (Exception e) {
                this.getLog().error("Failed to save preferences",e);
                response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        }
        else {
            // A null body gives 400 without touching the session or the DAO.
            response = Response.status(Response.Status.BAD_REQUEST).build();
        }
        return response;
    }

    /**
     * POST alias with the same behaviour as the PUT handler, for clients that send writes as POST.
     */
    @POST    
    @Path("/prefs")
    @Produces(value={MediaType.APPLICATION_JSON})
    @Consumes(value={MediaType.APPLICATION_JSON})
    public Response setPreferencesPost(Collection<Preference> preferences) {
        return this.setPreferences(preferences);
    }    
    
    /**
     * Saves one preference after the same per-entry checks as setPreferences, but signals a denial
     * through the response rather than an exception; the body is whatever the DAO's result
     * resolves to.
     */
    @Override
    @PUT    
    @Path("/pref")
    @Produces(value={MediaType.APPLICATION_JSON})
    @Consumes(value={MediaType.APPLICATION_JSON})
    public Response setPreference(Preference preference) {
        Response response = null;
        try {
            final User user = this.getStratusphereSessionUtil().getSession().getUser();
            
            // A missing preference or key is rejected with 400 without contacting the DAO.
            if (preference != null && preference.getKey() != null) {
                if (preference.getUserId() != null) {
                    final Integer userId = this.getUserId(preference.getUserId());
                    preference.setUserId(userId);
                    if (preference.getUserId() != user.getId()) {
                        final Response uirr = this.getStratusphereSessionUtil().canAccessUserInformation(userId);
                        if (uirr != null) {
                            this.getLog().error("Preference modification denied, requesting user {}, preference {}"
                                    , user.getId()
                                    , preference
                            );
                            response = Response.status(Response.Status.FORBIDDEN).build();
                        }
                    }
                    else {
                        preference.setUserId(userId);
                    }
                }
                else
                    preference.setUserId(user.getId());
                
                // The save runs only when no denial was recorded above.
                if (response == null) {
                    if (this.getLog().isTraceEnabled()) {
                        this.getLog().trace("Setting preference: {}",preference);
                    }
                    response = Response.ok().entity(this.getPreferencesDao().setPreference(preference).get()).build();
                }
            }
            else {
                response = Response.status(Response.Status.BAD_REQUEST).build();
            }
        }
        catch (Exception e) {
            this.getLog().error("Failed to save preferences",e);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }        
        return response;
    }    

    /**
     * POST alias that behaves exactly like the single-preference PUT handler.
     */
    @POST    
    @Path("/pref")
    @Produces(value={MediaType.APPLICATION_JSON})
    @Consumes(value={MediaType.APPLICATION_JSON})
    public Response setPreferencePost(Preference preference) {
        return this.setPreference(preference);
    }    
    
    /**
     * Sets a value from the path key and the raw request body. Nothing here is inside try/catch,
     * so an exception from the access check or from decoding leaves this method; errors from the
     * save itself are handled by setPreference(Preference).
     */
    @Override
    @PUT    
    @Path("/pref/{key}")
    @Consumes(value={MediaType.APPLICATION_JSON,MediaType.TEXT_PLAIN})
    @Produces(value={MediaType.APPLICATION_JSON,MediaType.TEXT_PLAIN})
    public Response setPreference(@QueryParam("uid") String strUserId,@PathParam("key") String key, String value,@Context HttpHeaders headers) {
        Response response = null;
        
        final boolean isJson = headers.getAcceptableMediaTypes().contains(MediaType.APPLICATION_JSON_TYPE);
        if (this.getLog().isTraceEnabled()) {
            this.getLog().trace("Setting preference, query user id {}, key {}, value {}, json {}"
                    ,strUserId,key,value,isJson
            );
        }
        
        UserValidationResponse validationResponse = this.validateUserAccess(strUserId);
        if (validationResponse.response == null) {    
            Preference pref = new Preference();
            // The id is decoded again and stored as an Integer, so setPreference(Preference)
            // repeats the access check on the numeric id through getUserId's Number branch.
            final Integer userId = (StringUtils.isNotEmpty(strUserId)) ? this.getHashIdGenerator().decodeIds(strUserId).get(0).intValue() : this.getStratusphereSessionUtil().getSession().getUserId().intValue();
            pref.setUserId(userId);
            pref.setKey(key);
            pref.setValue(value);
            response = this.setPreference(pref);
        }
        else
            response = validationResponse.response;
        
        return response;
    }

    /**
     * POST alias for the keyed setter, delegating to it unchanged.
     */
    @POST    
    @Path("/pref/{key}")
    @Consumes(value={MediaType.APPLICATION_JSON,MediaType.TEXT_PLAIN})
    @Produces(value={MediaType.APPLICATION_JSON,MediaType.TEXT_PLAIN})
    public Response setPreferencePost(@QueryParam("uid") String strUserId,@PathParam("key") String key, String value,@Context HttpHeaders headers) {
        return this.setPreference(strUserId, key, value, headers);
    }    

    /**
     * Deletes one key for the target user and answers 200 with whatever the DAO's result resolves
     * to; an empty or null key gives 400.
     */
    @Override
    @DELETE
    @Path("/pref/{key}")
    public Response deletePreference(@QueryParam("uid") String strUserId,@PathParam("key") String key) {
        Response response = null;
        if (StringUtils.isNotEmpty(key)) {
            try {
                UserValidationResponse validationResponse = this.validateUserAccess(strUserId);
                if (validationResponse.response == null) {
                    response = Response.ok().entity(this.getPreferencesDao().deletePreference(validationResponse.userId, key).get()).build();
                }
                else
                    response = validationResponse.response;
            }
            catch (Exception e) {
                this.getLog().error("Failed to delete preferences",e);   
                response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        }
        else {
            response = Response.status(Response.Status.BAD_REQUEST).build();
        }
        
        return response;
    }

    /**
     * Not mapped to an HTTP path; delegates to the keyed delete. A numeric user id is first
     * re-encoded because validateUserAccess expects the encoded string form, and a null id means
     * the session user.
     */
    @Override
    public Response deletePreference(Preference preference) {
        Response response = null;
        if (preference != null) {
            response = this.deletePreference(preference.getUserId() != null ? ((preference.getUserId() instanceof Number) ? this.getHashIdGenerator().encodeIds((Number) preference.getUserId()) : preference.getUserId().toString()) : null, preference.getKey());
        }
        else {
            response = Response.status(Response.Status.BAD_REQUEST).build();
        }
        return response;
    }

    /**
     * Removes every preference of the target user (the session user when uid is absent) and
     * returns the DAO's resolved result as the entity.
     */
    @Override
    public @DELETE @Path(value="/prefs") Response deletePreferences(@QueryParam("uid") String strUserId) {
        Response response = null;
        Integer userId = null;
        try {
            UserValidationResponse validationResponse = this.validateUserAccess(strUserId);
            if (validationResponse.response == null) {
                response = Response.ok().entity(this.getPreferencesDao().deletePreferences(validationResponse.userId).get()).build();
            }    
            else
                response = validationResponse.response;
        }
        catch (Exception e) {
            // Access-check and DAO failures alike become a bare 500.
            this.getLog().error("Failed to delete preferences",e);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }  
        return response;
    }   
}
