/*
 * Serves the license REST endpoints. Details and status are read through a cache that reloads each
 * key 30 seconds after it was written, and an admin-only POST acknowledges all violations for the
 * session user. The cache loader builds a LicenseStatus from the license, station, user, node and
 * global-options DAOs, and checkLicenseValid then sets its valid flag. The DAO setters and init
 * must run before either GET endpoint is called, because both read licenseCache and only init
 * creates it. Failures are logged and answered with status 500 and no body.
 */
package com.selvirio.stratusphere.api.license.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.stratusphere.api.license.LicenseApiService;
import com.selvirio.stratusphere.api.license.impl.LicenseStatus.Type;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.dao.license.LicenseDao;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.dao.station.StationDao;
import com.selvirio.stratusphere.dao.user.UserDao;
import com.selvirio.stratusphere.model.globalopts.GlobalOpts;
import com.selvirio.stratusphere.model.license.License;
import com.selvirio.stratusphere.model.session.StratusphereSession;
import com.selvirio.stratusphere.session.AdminSessionRequired;
import com.selvirio.stratusphere.session.StratusphereSessionUtil;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Produces(MediaType.APPLICATION_JSON)
public class DefaultLicenseApiServiceImpl extends AbstractRestServiceImpl implements LicenseApiService {
	
	/**
	 * The cache loader accepts only these two keys; any other key makes the load throw
	 * IllegalArgumentException.
	 */
	private static final String STATUS_CACHE_KEY = "licenseStatus";
	private static final String DETAILS_CACHE_KEY = "licenseDetails";
	private LicenseDao licenseDao;
	private NodeDao nodeDao;
	private UserDao userDao;
	private StationDao stationDao;
	private GlobalOptsDao globalOptionsDao;
	private StratusphereSessionUtil stratusphereSessionUtil;
	private LoadingCache<String, Object> licenseCache;	
	
	public StratusphereSessionUtil getStratusphereSessionUtil() {
		return stratusphereSessionUtil;
	}

	public void setStratusphereSessionUtil(StratusphereSessionUtil stratusphereSessionUtil) {
		this.stratusphereSessionUtil = stratusphereSessionUtil;
	}

	public GlobalOptsDao getGlobalOptionsDao() {
		return globalOptionsDao;
	}

	public void setGlobalOptionsDao(GlobalOptsDao globalOptionsDao) {
		this.globalOptionsDao = globalOptionsDao;
	}

	public LicenseDao getLicenseDao() {
		return licenseDao;
	}

	public void setLicenseDao(LicenseDao licenseDao) {
		this.licenseDao = licenseDao;
	}

	public NodeDao getNodeDao() {
		return nodeDao;
	}

	public void setNodeDao(NodeDao nodeDao) {
		this.nodeDao = nodeDao;
	}

	public UserDao getUserDao() {
		return userDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}


	public StationDao getStationDao() {
		return stationDao;
	}

	public void setStationDao(StationDao stationDao) {
		this.stationDao = stationDao;
	}

	/**
	 * Builds licenseCache and must run after the DAO setters, because the loader reads the DAOs
	 * when it loads a key, not here.
	 */
	public void init() {
		licenseCache = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.SECONDS).build(new CacheLoader<String,Object>() {

			@Override
			public Object load(String key) throws Exception {
				Object result = null;
				// Both keys compute a full status first. So the details load also queries every
				// DAO, and it fails with IllegalStateException when any of the four required DAOs
				// is unset or the license is null.
				if(getLicenseStatus() == null) {
					throw new IllegalStateException("License DAO not availble");
				}
				
				switch(key) {
				case DETAILS_CACHE_KEY:					
					result = getLicenseDao().getLicense().get();					
					break;
				case STATUS_CACHE_KEY:
					result = getLicenseStatus();
					break;
				default:
					throw new IllegalArgumentException("Unknown cache key: " + key);
				}
				return result;
			}});
	}
	
	@GET 
	@Path("details")
	@Override
	public void getDetails(@Suspended AsyncResponse asyncResponse) {
		getScheduledExecutorServiceFactory().getScheduledExecutorService().execute(() -> {
			Exception error = null;
			Response resp = null;
			try {
				if(getLicenseDao()!=null) {
					resp = createResponse(licenseCache.get(DETAILS_CACHE_KEY), Status.OK);
				}
				else {
					error = new IllegalStateException("No LicenseDao defined, cannot lookup license");
				}
			}
			catch(ExecutionException | RuntimeException e) {
				error = e;
			}
			finally {
				if(error!=null) {
					getLog().error("Failed to get license details",error);
					// noContent() starts as 204; status() then replaces that code with 500 and
					// leaves the body empty.
					resp = Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
				}
			}
			asyncResponse.resume(resp);	
		});
	}

	@POST
	@Path("ackall")
	@AdminSessionRequired	
	public Response acknowledgeAllViolations() {
		Response resp = null;
		try {
			StratusphereSession session = (getStratusphereSessionUtil()!=null)?getStratusphereSessionUtil().getSession():null;
			if(session==null) {
				throw new IllegalStateException("No session found for request");
			}
			resp = createResponse(getLicenseDao().acknowledgeViolations(session.getUser()),Status.OK);
		}		
		catch(Exception e) {
			getLog().error("Failed to get ack license violations",e);
			resp = Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		return resp;
	}

	
	/**
	 * Sets status.valid through a chain of checks, each run only while the flag is still true. The
	 * order is expiry, then machines (only if the driver limit is enforced), then stations
	 * (always), then users (only if the user limit is enforced). For example, with maxMachines 10
	 * a count of 11 fails, while maxMachines 0 means no machine limit.
	 */
	private void checkLicenseValid(License license, LicenseStatus status) {
		getLog().trace("Checking license validity");
		// expiresAt and currentTimeMillis are both epoch milliseconds, so a license stays valid up
		// to and including its end instant.
		status.valid = (System.currentTimeMillis()<=status.expiresAt);
		getLog().trace("License validity post-time check: "+status.valid);
		if(status.valid && license.isDriverLimitEnforced()) {
			status.valid =  (status.maxMachines == 0 || (status.curMachines <= status.maxMachines));
			getLog().trace("License validity post-machine check: "+status.valid);
		}
		else {
			if(getLog().isTraceEnabled()) {
				getLog().trace("Skipping machine license check, limit enforced: "+license.isDriverLimitEnforced());
			}
		}
		if(status.valid) {
			// Unlike machines and users, a station maximum of 0 does not mean unlimited: with
			// maxStations 0, any station makes the license invalid.
			status.valid = (status.curStations <= status.maxStations);
			getLog().trace("License validity post-collector check: "+status.valid);
		}
		if(status.valid && license.isUserLimitEnforced()) {
			
			// Named licenses count activated users, while concurrent ones use the seven-day
			// average of active users. An AWS type matches neither branch, so its flag stays as
			// the earlier checks left it.
			if(status.type == Type.NAMED) {
				status.valid = (status.maxUsers == 0 || (status.curUsers <= status.maxUsers));
			}
			else if(status.type == Type.CONCURRENT) {
				status.valid = (status.maxUsers == 0 || (status.activeCountAverage <= status.maxUsers));
			}
			getLog().trace("License validity post-user check: "+status.valid);
		}
		else {
			if(getLog().isTraceEnabled()) {
				getLog().trace("Skipping user license check, limit enforced: "+license.isUserLimitEnforced());
			}
		}
		
		getLog().trace("License valid: "+status.valid);
	}
	
	

	/**
	 * Returns null when the license, node, user or station DAO is unset, or when the license
	 * itself is null.
	 */
	private LicenseStatus getLicenseStatus() throws InterruptedException, ExecutionException {
		LicenseStatus status  = null;
		if(getLicenseDao()!=null && getNodeDao()!=null && getUserDao()!=null && getStationDao()!=null) {
			// All five queries are started before any get() blocks, so they run concurrently and
			// the total wait is about that of the slowest one.
			ListenableFuture<License> licenseFuture = getLicenseDao().getLicense();
			ListenableFuture<Integer> stationCount = getStationDao().getCount();			
			ListenableFuture<Integer> userCount =  getUserDao().getActivatedUserCount();
			ListenableFuture<Integer> nodeCount =  getNodeDao().getActivatedNodeCount();
			ListenableFuture<GlobalOpts> globalOptions =  getGlobalOptionsDao().get();
			
			License license = licenseFuture.get();
			if(license!=null) {
				status = new LicenseStatus();
				status.expiresAt = license.getEndDate().getTime();
				status.maxStations = license.getMaximumNumberOfGateways();
				status.curStations = stationCount.get();
				status.maxUsers = license.getMaximumNumberOfUsers();
				status.curUsers = userCount.get();
				status.maxMachines = license.getMaximumNumberOfDrivers();
				status.curMachines = nodeCount.get();
				
				// Concurrent takes precedence over the marketplace flag, so a license marked as
				// both is reported as CONCURRENT.
				if(license.isConcurrent()) {
					status.type = Type.CONCURRENT;
				}
				else {
					if(license.isAwsMarketplace()) {
						status.type = Type.AWS;
					}
					else {
						status.type = Type.NAMED;
					}
				}
				status.lastActiveCount = license.getActiveUsersCountRecent();
				status.activeCountAverage = license.getActiveUsersCount7DayAverage();
				status.activeCountMin = license.getActiveUsersCount7DayMin();
				status.activeCountMax = license.getActiveUsersCount7DayMax();				
				status.concurrentViolationStage = globalOptions.get().getConcurrentLicenseViolationStage();
				status.concurrentViolationDays = globalOptions.get().getConcurrentLicenseViolationDays();
				// The total is the days already in violation plus the allowed valid days; for
				// example, 3 violation days and 4 valid days give 7.
				status.concurrentViolationDaysTotal = status.concurrentViolationDays + globalOptions.get().getConcurrentLicenseValidDays();
				
				status.unackedViolationCount = license.getUnacknowledgedViolationCount();
				
				checkLicenseValid(license,status);
				
			}					
		}
		
		return status;
	}
	
	@GET @Path("status")
	@Override	
	public Response getStatus() {
		Response resp = null;
		try {
			// Served from the cache, so the status returned can be up to 30 seconds old.
			resp = createResponse(licenseCache.get(STATUS_CACHE_KEY),Status.OK);
		}		
		catch(ExecutionException e) {
			getLog().error("Failed to get license status",e);
			resp = Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		return resp;
	}


	

}
