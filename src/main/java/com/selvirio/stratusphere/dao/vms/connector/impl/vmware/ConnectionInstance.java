package com.selvirio.stratusphere.dao.vms.connector.impl.vmware;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.RateLimiter;
import com.selvirio.common.properties.PropertiesChangeEvent;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.dao.vms.VirtualManagementSystemDao;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;
import com.selvirio.stratusphere.passwordutil.PasswordUtil;
import com.vmware.vim25.NotAuthenticated;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A single instance of a backing connection.  It is the intention of this object and what it is contained within that a single connection per
 * configured connection is initialized on start up.
 */
final class ConnectionInstance extends AbstractLoggingObject {
	/**
	 * VMS data object DAO.
	 */
	private final VirtualManagementSystemDao virtualManagementSystemDao;

	/**
	 * ID  of the VMS object we are connecting to.  Used in lookups to ensure configuration data is up to date.
	 */
	private final Integer vmsId;

	/**
	 * The VMS object we are connecting to the VMWare service.
	 */
	private VirtualManagementSystem virtualManagementSystem;

	/**
	 * The active service instance connected to the VMWare service.
	 */
	private ServiceInstance serviceInstance;

	private Calendar lastEventCheck;

	private Calendar lastMetricCheck;

	/**
	 * The begin key to search in alarms for.
	 */
	private long maxEventKey = 0L;

	/**
	 * Hash of the data used to create the server information.  This is used to determine if the information is out of date.
	 */
	private Integer serverInfoHashCode;

	/**
	 * The timeout for the connection to the VMWare service, expressed in ms.  Zero or less is ignored and thus no timeout is set.
	 */
	private final long connectionTimeoutMs;

	/**
	 * The timeout for the read on the connection to the VMWare service, expressed in ms.  Zero or less is ignored and thus no timeout is set.
	 */
	private final long readTimeoutMs;

	/**
	 * Used to decrypt passwords stored in the application database.
	 */
	private final PasswordUtil passwordUtil;

	/**
	 * Throttles only the currentTime() validation call made on every getServiceInstance(). A null
	 * value means no limit.
	 */
	private RateLimiter siRateLimiter;

	private double serviceInstanceMaxRequestsPerSecond = -1;

	private final String propertiesFile;

	private final PropertiesUtil propertiesUtil;

	/**
	 * Create a hashcode from an VMS object.
	 *
	 * @param vms the VMS to calculate from
	 * @return hashcode
	 */
	static Integer createServerInfoHashCode(VirtualManagementSystem vms) {
		// Includes the stored password as kept in the database and the encrypted flag. Any change
		// to host, user, password or scheme gives a different value when compared with
		// serverInfoHashCode.
		return new HashCodeBuilder()
				.append(vms.getIpHostname())
				.append(vms.getAdministratorName())
				.append(vms.getAdministratorPassword())
				.append(vms.getEncrypted())
				.build();
	}

	/** Create the connection string for a VMS instance.
	 *
	 * @param vms
	 * 		the VirtualManagementSystem to create a URL string for.
	 * @return the sdk URL of the VMS
	 * @throws MalformedURLException
	 */
	public static URL createConnectionUrl(VirtualManagementSystem vms) throws MalformedURLException {
		StringBuilder strbf = new StringBuilder();
		strbf.append(vms.getEncrypted() ? "https" : "http").append("://").append(vms.getIpHostname()).append("/sdk");
		return URI.create(strbf.toString()).toURL();
	}

	/**
	 * Create a new connection instance for the specified VMS id.
	 *
	 * @param vmsId the id of the VirtualManagementSystem to connect to.
	 * @throws RemoteException
	 * 		if remote errors are encountered establishing a connection to the VMWare server
	 * @throws MalformedURLException
	 * 		if the configured ip fails to create a valid sdk url
	 */
	ConnectionInstance(PropertiesUtil propertiesUtil, String propertiesFile, VirtualManagementSystemDao virtualManagementSystemDao, PasswordUtil passwordUtil, Integer vmsId, long connectionTimeoutMs, long readTimeoutMs) throws RemoteException, MalformedURLException, InterruptedException, ExecutionException {
		this.virtualManagementSystemDao = virtualManagementSystemDao;
		this.vmsId = vmsId;
		this.connectionTimeoutMs = connectionTimeoutMs;
		this.readTimeoutMs = readTimeoutMs;
		this.passwordUtil = passwordUtil;

		this.propertiesUtil = propertiesUtil;
		this.propertiesFile = propertiesFile;

		// Properties are read before connect() so the rate limiter exists before the first
		// validation.
		initProperties();

		connect();
	}

	@Subscribe
	public void onPropertiesChange(PropertiesChangeEvent propChangeEvent) {
		if (propertiesFile != null && propChangeEvent.getPropertiesFile().getAbsolutePath().equals(propertiesFile)) {
			if (getLog().isDebugEnabled()) {
				getLog().debug("Reloading properties");
			}
		}
		initProperties();
	}

	private void initProperties() {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Initializing properties");
		}

		if (propertiesUtil != null && propertiesFile != null) {
			// A value that does not parse throws NumberFormatException, from the constructor or
			// from the event handler.
			serviceInstanceMaxRequestsPerSecond = Double.parseDouble(propertiesUtil.getPropertiesValue(propertiesFile, "serviceInstanceMaxRequestsPerSecond", "-1"));
			if (getLog().isTraceEnabled()) {
				getLog().trace("SI max req/s: {}", serviceInstanceMaxRequestsPerSecond);
			}
			// Zero, negative or the default "-1" disables limiting. For example, 2.5 allows one
			// validation call every 400 ms. Each reload builds a fresh limiter, discarding any
			// accumulated permits.
			siRateLimiter = serviceInstanceMaxRequestsPerSecond > 0 ? RateLimiter.create(serviceInstanceMaxRequestsPerSecond) : null;
		}
	}

	private VirtualManagementSystem getVirtualManagementSystemImpl() throws InterruptedException, ExecutionException {
		// Blocks until the DAO future completes. Lookup failures surface as ExecutionException.
		return virtualManagementSystemDao.getById(vmsId).get();
	}

	/**
	 * @return the current VirtualManagementSystem object representing the configured VMS object.
	 */
	public synchronized VirtualManagementSystem getVirtualManagementSystem() throws InterruptedException, ExecutionException {
		// Loaded lazily and then cached. Later database changes are seen only after the cache is
		// cleared or replaced.
		if (virtualManagementSystem == null) {
			virtualManagementSystem = getVirtualManagementSystemImpl();
		}

		return virtualManagementSystem;
	}

	/**
	 * Allows updating of the cached VirtualManagementSystem object with a new version to bypass the cached version.
	 *
	 * @param virtualManagementSystem the new VirtualManagementSystem used by the managed ServiceInstance you want.
	 */
	public void setVirtualManagementSystem(VirtualManagementSystem virtualManagementSystem) {
		this.virtualManagementSystem = virtualManagementSystem;
	}

	/**
	 * A call is made to get the current time on the VMWare service to determine if the connection is still good.  If this fails and the failure
	 * indicates that the session has expired we attempt to reconnect.
	 *
	 * @return the active, validated ServiceInstance object.
	 * @throws RemoteException
	 * 		if there is a problem connecting to the VMWare service
	 * @throws MalformedURLException if the connection URL is malformed
	 */
	private ServiceInstance validateServiceInstance() throws RemoteException, InterruptedException, MalformedURLException, ExecutionException {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Validating SI on get");
		}
		try {
			if (siRateLimiter != null) {
				siRateLimiter.acquire();
			}
			serviceInstance.currentTime();
			if (getLog().isTraceEnabled()) {
				getLog().trace("currentTime() returned");
			}
		} catch (RemoteException | RuntimeException ex) {
			if (getLog().isDebugEnabled()) {
				getLog().debug("Exception on currentTime", ex);
			}
			// These exceptions are taken to mean a lost session. Clearing the cached VMS makes
			// connect() re-read the current configuration first.
			if (ex instanceof NotAuthenticated || ex instanceof NullPointerException) {
				if (getLog().isWarnEnabled()) {
					getLog().warn(
							"NotAuthenticated/NullPointer received on previously active connection.  Attempting to reconnect");
				}
				virtualManagementSystem = null;
				connect();
			}
			// The original exception is rethrown even after a successful reconnect. The current
			// call fails, and the next call uses the new connection.
			throw ex;
		}
		return serviceInstance;
	}

	/**
	 * Attempt to connect to a VMWare service using the URL provided at the time of object construction.
	 *
	 * @throws RemoteException
	 * 		if there is a problem connecting to the VMWare service
	 * @throws MalformedURLException
	 * 		if the configured connection string is bad
	 */
	public void connect() throws RemoteException, MalformedURLException, InterruptedException, ExecutionException {
		VirtualManagementSystem vms = getVirtualManagementSystem();
		if (getLog().isTraceEnabled()) {
			getLog().trace("Connecting to VMS: {} at {}", vms != null ? vms.getName() : null, vms != null ? vms.getIpHostname() : null);
		}

		if (vms != null) {
			// Checked before decryption so that a VMS with no password fails with a clear message.
			if (StringUtils.isEmpty(vms.getAdministratorPassword())) {
				throw new IllegalStateException("VMS does not have defined password, cannot connect");
			}

			if (getLog().isTraceEnabled()) {
				getLog().trace("Creating ServiceInstace");
			}

			serviceInstance = new ServiceInstance(createConnectionUrl(vms), vms.getAdministratorName(),
					passwordUtil.decryptPassword(vms.getAdministratorPassword()).get(), true);

			if (getLog().isTraceEnabled()) {
				getLog().trace("ServiceInstace created");
			}

			// Timeouts are set after the ServiceInstance constructor has returned, so they govern
			// later calls on this connection. The value is cast to int, so it must not exceed
			// Integer.MAX_VALUE ms.
			if (connectionTimeoutMs > 0) {
				serviceInstance.getServerConnection().getVimService().getWsc().setConnectTimeout((int) connectionTimeoutMs);
			}
			if (readTimeoutMs > 0) {
				serviceInstance.getServerConnection().getVimService().getWsc().setReadTimeout((int) readTimeoutMs);
			}


			// Records the configuration this connection was built from. Callers compare it with
			// createServerInfoHashCode of a fresh VMS to detect stale settings.
			serverInfoHashCode = createServerInfoHashCode(vms);
		} else {
			// Reached when the DAO returns null for vmsId.
			throw new IllegalStateException("No VMS found for original ID");
		}
	}

	/**
	 * @return a ServiceInstance object to be used.
	 */
	public ServiceInstance getServiceInstance() throws RemoteException, InterruptedException, MalformedURLException, ExecutionException {
		// Every call makes one remote currentTime() request, subject to the rate limiter.
		return validateServiceInstance();
	}

	public Calendar getLastEventCheck() {
		return lastEventCheck;
	}

	public void setLastEventCheck(Calendar lastEventCheck) {
		this.lastEventCheck = lastEventCheck;
	}

	public Calendar getLastMetricCheck() {
		return lastMetricCheck;
	}

	public void setLastMetricCheck(Calendar lastMetricCheck) {
		this.lastMetricCheck = lastMetricCheck;
	}

	public long getMaxEventKey() {
		return maxEventKey;
	}

	public void setMaxEventKey(long maxEventKey) {
		this.maxEventKey = maxEventKey;
	}

	public Integer getServerInfoHashCode() {
		return serverInfoHashCode;
	}

	public void setServerInfoHashCode(Integer serverInfoHashCode) {
		this.serverInfoHashCode = serverInfoHashCode;
	}
}
