/*
 * Declares the REST operations that read, write and delete per-user key/value preferences, each
 * returning a ready-made HTTP Response, with user ids passed as strings.
 */
package com.selvirio.stratusphere.api.preferences;

import com.selvirio.stratusphere.model.preferences.Preference;

import java.util.Collection;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public interface PreferencesApiService {

    public Response getPreferences(String strUserId); 
    public Response getPreference(String strUserId, String key, HttpHeaders headers);
    public Response setPreferences(Collection<Preference> preferences);
    public Response setPreference(Preference preference);
    /**
     * Sets one value addressed by user and key; the headers let an implementation inspect the
     * request's media types.
     */
    public Response setPreference(String strUserId, String key, String value, HttpHeaders headers);
    public Response deletePreference(String strUserId, String key);
    public Response deletePreference(Preference preference);
    public Response deletePreferences(String strUserId);
}
