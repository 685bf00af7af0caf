package com.selvirio.stratusphere.internal.stats.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.stratusphere.internal.stats.ApplianceStatsService;
import com.selvirio.stratusphere.internal.stats.model.appliance.ApplianceStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * This class's purpose is to get appliance status details for the hub and the
 * database appliances. Details come from JSON files in a local directory.
 * The file data is converted to Map<String,?> and is returned on the service
 * call.
 */
@Produces(value = "application/json")
@Consumes(value = "application/json")
public class ApplianceStatsServiceImpl extends AbstractRestServiceImpl implements ApplianceStatsService
{

	// ----------------------------------------------------------------------------------
	// // Instance constants and variables
	// ----------------------------------------------------------------------------------

	/** The appliance status directory. */
	private String applianceStatusDirectory;

	/** The hub appliance status. */
	private ApplianceStatus hubApplianceStatus;

	/** The db appliance status. */
	private ApplianceStatus dbApplianceStatus;

	/** The initialized. */
	private boolean initialized;

	// ----------------------------------------------------------------------------------
	// // Internal and external usage methods
	// ----------------------------------------------------------------------------------

	/**
	 * Get the directory used to locate the appliance status.
	 * 
	 * @return
	 */
	public String getApplianceStatusDirectory()
	{
		return this.applianceStatusDirectory;
	}

	/**
	 * Set the directory used to locate the appliance status.
	 * 
	 * @param applianceStatusDirectory
	 */
	public void setApplianceStatusDirectory(String applianceStatusDirectory)
	{
		this.applianceStatusDirectory = applianceStatusDirectory;
	}

	/**
	 * Init.
	 * 
	 */
	public void init()
	{
		// fetch hub
		setHubApplianceStatus(fetchHubStatus());

		// fetch db
		setDbApplianceStatus(fetchDbStatus());

		// set initialized
		this.initialized = true;
	}

	/**
	 * True after init() even when both files failed to load; the statuses then hold default
	 * objects.
	 */
	public boolean isInitialized()
	{
		return this.initialized;
	}

	/**
	 * Fetch hub status.
	 * 
	 * @return
	 */
	private ApplianceStatus fetchHubStatus()
	{
		// With no directory set, the file name resolves against the process working directory.
		File hubFile = new File(getApplianceStatusDirectory(), "hub-status.json");

		return getApplianceStatusResponse(hubFile);
	}

	/**
	 * Fetch database status.
	 * 
	 * @return
	 */
	private ApplianceStatus fetchDbStatus()
	{
		File dbFile = new File(getApplianceStatusDirectory(), "database-status.json");

		return getApplianceStatusResponse(dbFile);
	}

	/**
	 * Read in the specified file (file) and convert it to a Map. Once converted to a
	 * Map, create the appliance status object and return it.
	 * 
	 * @param file
	 * @return
	 */
	private ApplianceStatus getApplianceStatusResponse(File file)
	{
		// Returned as is when the file is missing, unreadable or not valid JSON, so callers get an
		// empty status rather than null.
		ApplianceStatus response = new ApplianceStatus();

		InputStream is = null;
		Map<String, ?> jsonMap = null;

		// Each call builds a new ObjectMapper and rereads the file; results are kept only by
		// init() through the setters.
		try
		{
			// open input stream to file
			is = IOUtils.toBufferedInputStream(FileUtils.openInputStream(file));

			// read JSON directly from InputStream
			jsonMap = new ObjectMapper().readValue(is, HashMap.class);

			if (jsonMap != null && getLog().isTraceEnabled())
			{
				getLog().trace("Map of size {} created", jsonMap.size());
			}

			// A JSON document holding only null reads as null, and the default status is kept.
			if (jsonMap != null)
			{
				response = new ApplianceStatus(jsonMap);
			}
		}
		catch (IOException e)
		{
			// Jackson parse errors are IOExceptions too, so malformed JSON is logged here and not
			// thrown.
			getLog().error("Failed to convert JSON file to map", e);
		}

		return response;
	}

	/**
	 * Get HUB appliance details.
	 * 
	 * @return
	 */
	public ApplianceStatus getHubApplianceStatus()
	{
		// Null until init() or the setter has run.
		return hubApplianceStatus;
	}

	/**
	 * Set HUB appliance details.
	 * 
	 * @param hubApplianceStatus
	 */
	public void setHubApplianceStatus(ApplianceStatus hubApplianceStatus)
	{
		// Overwritten by init(), so a value set before it does not survive.
		this.hubApplianceStatus = hubApplianceStatus;
	}

	/**
	 * Get DATABASE appliance details.
	 * 
	 * @return
	 */
	public ApplianceStatus getDbApplianceStatus()
	{
		return dbApplianceStatus;
	}

	/**
	 * Set DATABASE appliance details.
	 * 
	 * @param dbApplianceStatus
	 */
	public void setDbApplianceStatus(ApplianceStatus dbApplianceStatus)
	{
		this.dbApplianceStatus = dbApplianceStatus;
	}

}
