/*
 * Reconciles hosts, datastores and virtual machines reported by a virtual management system with
 * their database records. It looks each one up through its DAO, creates a missing record only when
 * the matching property flag allows it, saves changed fields, and returns the result as a
 * ListenableFuture. Each public verify method wraps its work in executeCallableInTransaction. When
 * a Spring transaction is already active on the calling thread, the work runs inline and joins
 * that transaction, so the nested verifyHost and verifyDatastore calls share the caller's
 * transaction. init must run before any method that uses the caches, and the flags are reloaded
 * whenever the configured properties file changes.
 */
package com.selvirio.stratusphere.dao.vms.util.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.eventbus.AbstractEventBusUser;
import com.selvirio.common.executorservice.ListeningScheduledExecutorServiceFactory;
import com.selvirio.common.properties.PropertiesChangeEvent;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.stratusphere.dao.datastore.DatastoreDao;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.dao.host.HostDao;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.dao.vms.util.VirtualManagementSystemDaoUtil;
import com.selvirio.stratusphere.model.datastore.Datastore;
import com.selvirio.stratusphere.model.globalopts.GlobalOpts;
import com.selvirio.stratusphere.model.host.Host;
import com.selvirio.stratusphere.model.node.Machine;
import com.selvirio.stratusphere.model.node.hwprofile.HardwareProfileConverterUtil;
import com.selvirio.stratusphere.model.vms.VirtualMachine;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

public class DefaultVirtualManagementSystemDaoUtilImpl extends AbstractEventBusUser implements
	VirtualManagementSystemDaoUtil {

    /**
     * Runs submitted tasks on the calling thread. It is used when a transaction is already active
     * and for future listeners that only collect results.
     */
    private static final ListeningExecutorService DIRECT_EXECUTOR = MoreExecutors.newDirectExecutorService();

    private HostDao hostDao;
    private NodeDao nodeDao;
    private DatastoreDao datastoreDao;
    private ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory;
    /**
     * The three create flags are volatile because initProperties may rewrite them from an
     * event-bus thread while verify tasks read them on executor threads. Until init runs, they
     * stay false.
     */
    private volatile boolean createMissingVms = false;
    private volatile boolean createMissingHosts = false;
    private volatile boolean createMissingDatastores = false;
    private TransactionFactory transactionFactory;
    private TemplateFactory templateFactory;
    /**
     * Holds a single entry, always keyed by Boolean.TRUE. The entry expires one minute after it is
     * loaded, so a change to the global option is seen within a minute without querying on every
     * call.
     */
    private LoadingCache<Boolean, Boolean> nonPersistentStatusCache;
    private HardwareProfileConverterUtil hardwareProfileConverterUtil;
    private String propertiesFile;
    private PropertiesUtil propertiesUtil;
    /**
     * Maps glob text to its compiled pattern and keeps at most 100 entries, so repeated
     * exclude-pattern checks do not recompile.
     */
    private LoadingCache<String, Pattern> globPatternCache;
    private GlobalOptsDao globalOptsDao;

    /**
     * Must be called before isNonPersistentTrackingOn or verifyVirtualMachine, because both caches
     * are built here. The flags are then loaded once from the properties file.
     */
    public void init() {
	nonPersistentStatusCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES)
		.build(new CacheLoader<Boolean, Boolean>() {

		    @Override
		    public Boolean load(Boolean k) throws Exception {
			// The loader runs the query inside a transaction from the factory on a read-only
			// connection. queryForObject expects exactly one row in the global options table.
			return getTransactionFactory().getTransaction(true).execute(new TransactionCallback<Boolean>() {

			    @Override
			    public Boolean doInTransaction(TransactionStatus ts) {
				return getTemplateFactory()
					.createJdbcTemplate(ConnectionType.READONLY)
					.queryForObject("select is_vm_view_non_persist from tnt_config.globaloptions", Boolean.class);
			    }
			});
		    }
		});

	globPatternCache = CacheBuilder.newBuilder().maximumSize(100).build(new CacheLoader<String, Pattern>() {

	    @Override
	    public Pattern load(String key) throws Exception {
		// Case-insensitive, so the glob "WEB*" matches "web01". The glob "vm-?" becomes the regex
		// "vm-.".
		return Pattern.compile(convertGlobToRegex(key), Pattern.CASE_INSENSITIVE);
	    }
	});

	initProperties();
    }


    public GlobalOptsDao getGlobalOptsDao() {
	return globalOptsDao;
    }

    public void setGlobalOptsDao(GlobalOptsDao globalOptsDao) {
	this.globalOptsDao = globalOptsDao;
    }

    @Subscribe
    public void onPropertiesChange(PropertiesChangeEvent propChangeEvent) {
	if (propertiesFile != null && propertiesFile.equals(propChangeEvent.getPropertiesFile().getAbsolutePath())) {
	    initProperties();
	}
    }

    /**
     * A missing key falls back to "false". Boolean.parseBoolean gives true only for "true" in any
     * letter case, so a typo such as "yes" leaves the feature off.
     */
    private void initProperties() {
	createMissingDatastores = Boolean.parseBoolean(getPropertiesUtil().getPropertiesValue(getPropertiesFile(),
		"createMissingDatastores", "false"));
	createMissingHosts = Boolean.parseBoolean(getPropertiesUtil().getPropertiesValue(getPropertiesFile(),
		"createMissingHosts", "false"));
	createMissingVms = Boolean.parseBoolean(getPropertiesUtil().getPropertiesValue(getPropertiesFile(),
		"createMissingVms", "false"));
	if (getLog().isTraceEnabled()) {
	    getLog().trace("Properties initialized, create-datastore: {}, create-hosts: {}, create-vms: {}",
		    createMissingDatastores, createMissingHosts, createMissingVms);
	}
    }

    public String getPropertiesFile() {
	return propertiesFile;
    }

    public void setPropertiesFile(String propertiesFile) {
	this.propertiesFile = propertiesFile;
    }

    public PropertiesUtil getPropertiesUtil() {
	return propertiesUtil;
    }

    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
	this.propertiesUtil = propertiesUtil;
    }

    public HardwareProfileConverterUtil getHardwareProfileConverterUtil() {
	return hardwareProfileConverterUtil;
    }

    public void setHardwareProfileConverterUtil(HardwareProfileConverterUtil hardwareProfileConverterUtil) {
	this.hardwareProfileConverterUtil = hardwareProfileConverterUtil;
    }

    /**
     * After this runs, the status cache is null, so isNonPersistentTrackingOn and the VM fallback
     * lookup must not be used afterwards.
     */
    public void destroy() {
	// let cache be garbage collected
	nonPersistentStatusCache.invalidateAll();
	nonPersistentStatusCache = null;
    }

    public TemplateFactory getTemplateFactory() {
	return templateFactory;
    }

    public void setTemplateFactory(TemplateFactory templateFactory) {
	this.templateFactory = templateFactory;
    }

    /**
     * Returns the cached value, or loads it through the query above when the entry is missing or
     * expired. A checked loader failure is rethrown as IllegalStateException.
     */
    public boolean isNonPersistentTrackingOn() {
	try {
	    return nonPersistentStatusCache.get(Boolean.TRUE);
	} catch (ExecutionException e) {
	    throw new IllegalStateException("Could not determine non-persistent tracking status", e);
	}
    }

    public TransactionFactory getTransactionFactory() {
	return transactionFactory;
    }

    public void setTransactionFactory(TransactionFactory transactionFactory) {
	this.transactionFactory = transactionFactory;
    }

    public TransactionTemplate getTransactionTemplate(boolean readOnly) {
	// PROPAGATION_REQUIRED joins a transaction already bound to the thread, or starts a new one
	// when none exists. readOnly is only a hint passed to the factory.
	DefaultTransactionDefinition dtd = new DefaultTransactionAttribute(TransactionDefinition.PROPAGATION_REQUIRED);
	dtd.setReadOnly(readOnly);
	return getTransactionFactory().getTransaction(dtd);
    }

    public ListeningScheduledExecutorServiceFactory getListeningScheduledExecutorServiceFactory() {
	return listeningScheduledExecutorServiceFactory;
    }

    public void setListeningScheduledExecutorServiceFactory(
	    ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory) {
	this.listeningScheduledExecutorServiceFactory = listeningScheduledExecutorServiceFactory;
    }

    public DatastoreDao getDatastoreDao() {
	return datastoreDao;
    }

    public void setDatastoreDao(DatastoreDao datastoreDao) {
	this.datastoreDao = datastoreDao;
    }

    public NodeDao getNodeDao() {
	return nodeDao;
    }

    public void setNodeDao(NodeDao nodeDao) {
	this.nodeDao = nodeDao;
    }

    public HostDao getHostDao() {
	return hostDao;
    }

    public void setHostDao(HostDao hostDao) {
	this.hostDao = hostDao;
    }

    /**
     * Builds a new Host from the imported one, stamps its owner and import time, and returns the
     * DAO save future without waiting on it.
     */
    private ListenableFuture<Host> createHost(final com.selvirio.stratusphere.model.vms.Host host,
	    final VirtualManagementSystem vms) {
	if (getLog().isTraceEnabled()) {
	    getLog().trace("Creating host " + host + " in VMS " + vms.getName());
	}

	Host dbHost = new Host(host);
	dbHost.setOwner(vms);
	dbHost.setImportTime(new Date());
	return getHostDao().save(dbHost);
    }

    /**
     * Converts the imported host first, so the comparison uses the same form the database holds.
     * It saves only when the name or hardware information differs, and only then is the import
     * time refreshed. Otherwise it returns an already-completed future holding the unchanged
     * record.
     */
    private ListenableFuture<Host> updateHost(final com.selvirio.stratusphere.model.vms.Host host,
	    final Host dbHost, final VirtualManagementSystem vms) {
	if (getLog().isTraceEnabled()) {
	    getLog().trace("Updating host (if needed).  Imported host: " + host + ", DB host: " + dbHost);
	}

	ListenableFuture<Host> futureHost = null;
	Host newDbHost = new Host(host);
	boolean doUpdate = !StringUtils.equals(dbHost.getName(), newDbHost.getName()) || !ObjectUtils.equals(
		dbHost.getHardwareInformation(), newDbHost.getHardwareInformation());
	if (doUpdate) {
	    if (getLog().isTraceEnabled()) {
		getLog().trace("Host information needs updating");
	    }
	    dbHost.setName(newDbHost.getName());
	    dbHost.setHardwareInformation(newDbHost.getHardwareInformation());
	    dbHost.setImportTime(new Date());
	    futureHost = getHostDao().save(dbHost);
	} else {
	    futureHost = Futures.immediateFuture(dbHost);
	}
	return futureHost;
    }

    private ListeningExecutorService getListeningExecutorService() {
	// Inside an active transaction, the task must run on this same thread so that the transaction
	// template below finds and joins the outer transaction. A task on another thread would start a
	// separate transaction.
	return TransactionSynchronizationManager.isSynchronizationActive() ? DIRECT_EXECUTOR
		: getListeningScheduledExecutorServiceFactory()
			.getListeningScheduledExecutorService();
    }

    /**
     * The callable's result becomes the future's value. A checked exception is logged and rethrown
     * as a RuntimeException, which makes TransactionTemplate roll back. Callers see the failure as
     * an ExecutionException when they get the future.
     */
    protected <T> ListenableFuture<T> executeCallableInTransaction(final Callable<T> callable, final boolean readOnly) {
	return getListeningExecutorService().submit(new Callable<T>() {

	    @Override
	    public T call() throws Exception {
		return getTransactionTemplate(readOnly).execute(new TransactionCallback<T>() {

		    @Override
		    public T doInTransaction(TransactionStatus ts) {
			try {
			    return callable.call();
			} catch (Exception e) {
			    getLog().error("Transaction action failed", e);
			    throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
			}
		    }
		});
	    }
	});
    }

    @Override
    public ListenableFuture<Host> verifyHost(final com.selvirio.stratusphere.model.vms.Host host,
	    final VirtualManagementSystem vms) throws DataAccessException {

	return executeCallableInTransaction(new Callable<Host>() {

	    @Override
	    public Host call() throws Exception {
		if (getLog().isTraceEnabled()) {
		    getLog().trace("Checking host: " + host);
		}

		ListenableFuture<Host> dbUpdateFuture = null;
		Host dbHost = null;
		// Both the DAO and the VMS id are required. If either is missing, the method only logs a
		// warning and the future completes with null.
		if (getHostDao() != null && host.getId() != null) {
		    final Collection<com.selvirio.stratusphere.model.datastore.Datastore> datastores = new ArrayList<com.selvirio.stratusphere.model.datastore.Datastore>();
		    if (host.getDatastores() != null) {
			for (final com.selvirio.stratusphere.model.vms.Datastore ds : host.getDatastores()) {
			    final ListenableFuture<com.selvirio.stratusphere.model.datastore.Datastore> lfDs = verifyDatastore(
				    ds, vms);
			    // Each datastore is verified in its own call, which runs inline when this task
			    // holds a transaction. A failed verification is logged and skipped, so one bad
			    // datastore does not fail the host.
			    lfDs.addListener(new Runnable() {

				@Override
				public void run() {
				    try {
					datastores.add(lfDs.get());
				    } catch (final InterruptedException | ExecutionException e) {
					getLog().warn("Failed to verify datastore: " + ds.getName(), e);
				    }
				}
			    }, DIRECT_EXECUTOR);
			}
		    }

		    // Blocks until the lookup is done. The lookup is by VMS id, not by name.
		    dbHost = getHostDao().getByVirtualManagementSystemId(vms, host.getId().toString()).get();
		    if (getLog().isTraceEnabled()) {
			getLog().trace("Found existing host " + dbHost + " in VMS with ID " + host.getId());
		    }
		    if (dbHost == null) {
			// A missing host with createMissingHosts off yields a null result rather than an
			// error.
			dbUpdateFuture = createMissingHosts ? createHost(host, vms) : null;
		    } else {
			dbUpdateFuture = updateHost(host, dbHost, vms);
		    }
		} else {
		    getLog().warn("Cannot find existing host.  hostDao = " + getHostDao() + ", VMSID: " + host.getId());
		}

		// Waits for any save to finish, so the caller's future completes only after the write has
		// been issued inside this transaction.
		return dbUpdateFuture != null ? dbUpdateFuture.get() : null;
	    }
	}, false);
    }

    @Override
    public ListenableFuture<com.selvirio.stratusphere.model.datastore.Datastore> verifyDatastore(final com.selvirio.stratusphere.model.vms.Datastore ds,
	    final VirtualManagementSystem vms) throws DataAccessException {
	return executeCallableInTransaction(new Callable<com.selvirio.stratusphere.model.datastore.Datastore>() {

	    @Override
	    public com.selvirio.stratusphere.model.datastore.Datastore call() throws Exception {
		if (getLog().isTraceEnabled()) {
		    getLog().trace("Checking datastore: " + ds);
		}

		ListenableFuture<com.selvirio.stratusphere.model.datastore.Datastore> dstore = null;
		// Datastores are matched by name within the VMS. The VMS id is only a stored attribute and
		// is synced in updateDatastore.
		if (getDatastoreDao() != null && ds.getName() != null) {
		    dstore = getDatastoreDao().getByName(vms, ds.getName());
		    if (getLog().isTraceEnabled()) {
			// This get only evaluates when trace logging is on. The following line awaits the same
			// future either way.
			getLog().trace("Found existing datastore " + dstore.get() + " in VMS with ID " + ds.getId());
		    }
		    if (dstore.get() == null) {
			// The result is null when creation is disabled or when createDatastore refuses because
			// the size is missing.
			dstore = createMissingDatastores ? createDatastore(ds, vms) : null;
		    } else {
			dstore = updateDatastore(ds, dstore.get(), vms);
		    }
		} else {
		    getLog().warn("Cannot find existing datastore.  datastoredao = " + getDatastoreDao() + ", name: "
			    + ds.getName());
		}
		return dstore != null ? dstore.get() : null;
	    }
	}, false);
    }

    private ListenableFuture<com.selvirio.stratusphere.model.datastore.Datastore> createDatastore(
	    final com.selvirio.stratusphere.model.vms.Datastore ds, final VirtualManagementSystem vms) {
	if (getLog().isTraceEnabled()) {
	    getLog().trace("Creating datastore " + ds + " in VMS " + vms.getName());
	}

	ListenableFuture<com.selvirio.stratusphere.model.datastore.Datastore> dbDsFuture = null;
	// A datastore without a total size is never inserted. The null future returned here makes
	// verifyDatastore complete with null.
	if (ds.getSizeKb() != null) {
	    final com.selvirio.stratusphere.model.datastore.Datastore dbDs = new com.selvirio.stratusphere.model.datastore.Datastore(ds);
	    dbDs.setOwner(vms);
	    dbDs.setImportTime(new Date());
	    dbDs.setVirtualManagementSystemId(ds.getId() != null ? ds.getId().toString() : null);
	    dbDsFuture = getDatastoreDao().save(dbDs);
	} else {
	    getLog().warn("Datastore {} has no total size, cannot create", ds);
	}
	return dbDsFuture;
    }

    /**
     * A null size or free space from the VMS leaves the stored value alone. The VMS id is compared
     * as a string, so a null incoming id clears the stored one. For example, incoming id 42
     * against stored "41" stores "42" and saves.
     */
    private ListenableFuture<com.selvirio.stratusphere.model.datastore.Datastore> updateDatastore(
	    final com.selvirio.stratusphere.model.vms.Datastore ds,
	    final com.selvirio.stratusphere.model.datastore.Datastore dbDs, final VirtualManagementSystem vms) {

	if (getLog().isTraceEnabled()) {
	    getLog().trace("Updating datastore (if needed).  ds = " + ds + ", DB ds = " + dbDs);
	}

	boolean update = false;
	if (ds.getSizeKb() != null && !ds.getSizeKb().equals(dbDs.getSizeKb())) {
	    if (getLog().isTraceEnabled()) {
		getLog().trace("Size has changed from " + dbDs.getSizeKb() + " to " + ds.getSizeKb());
	    }
	    dbDs.setSizeKb(ds.getSizeKb());
	    update = true;
	}

	if (ds.getFreeSpaceKb() != null && !ds.getFreeSpaceKb().equals(dbDs.getFreeSpaceKb())) {
	    if (getLog().isTraceEnabled()) {
		getLog().trace("Freespace has changed from " + dbDs.getFreeSpaceKb() + " to " + ds.getFreeSpaceKb());
	    }
	    dbDs.setFreeSpaceKb(ds.getFreeSpaceKb());
	    update = true;
	}

	if (!Objects.equals(dbDs.getVirtualManagementSystemId(), ds.getId() != null ? ds.getId().toString() : null)) {
	    if (getLog().isTraceEnabled()) {
		getLog().trace("VM ID has changed from {} to {}", dbDs.getVirtualManagementSystemId(), ds.getId());
	    }

	    dbDs.setVirtualManagementSystemId(ds.getId() != null ? ds.getId().toString() : null);
	    update = true;
	}

	ListenableFuture<com.selvirio.stratusphere.model.datastore.Datastore> dsUpdate = null;
	if (update) {
	    dbDs.setImportTime(new Date());
	    dsUpdate = getDatastoreDao().save(dbDs);
	} else {
	    dsUpdate = Futures.immediateFuture(dbDs);
	}

	return dsUpdate;
    }

    /**
     * The caller guarantees vm.getId() is non-null. The machine takes the first VM type of the VMS
     * type, and host may be null.
     */
    private ListenableFuture<Machine> createVm(final VirtualMachine vm,
	    final VirtualManagementSystem vms, final Host host) {
	if (getLog().isTraceEnabled()) {
	    getLog().trace("Creating VM " + vm + " in VMS " + vms.getName());
	}

	Machine machine = new Machine(vm);
	machine.setOwner(vms);
	machine.setVmType(vms.getType().getVmTypes()[0]);
	machine.setCurrentHost(host);
	machine.setImportTime(new Date());
	machine.setVirtualManagementSystemId(vm.getId().toString());

	return getNodeDao().save(machine);
    }

    /**
     * Saves only if at least one of four checks changed something: the VMS id, a missing owner,
     * the current host, or the name. The name is synced only when machine privacy is off and the
     * machine is not a station.
     */
    private ListenableFuture<Machine> updateVm(final GlobalOpts globalOpts, final VirtualMachine vm,
	    final Machine machine, final VirtualManagementSystem vms, final Host host) {

	if (getLog().isTraceEnabled()) {
	    getLog().trace("Updating VM (if needed).  VM = " + vm + ", machine = " + machine);
	}

	boolean update = false;
	if (machine.getVirtualManagementSystemId() == null
		|| !StringUtils.equals(vm.getId().toString(), machine.getVirtualManagementSystemId())) {
	    if (getLog().isTraceEnabled()) {
		getLog().trace("Machine UUID changed from {} to {}", machine.getVirtualManagementSystemId(), vm.getId());
	    }
	    machine.setVirtualManagementSystemId(vm.getId().toString());
	    update = true;
	}

	if (machine.getOwner() == null) {
	    machine.setOwner(vms);
	    update = true;
	}
	final Integer oldHostId = machine.getCurrentHost() != null ? (Integer) machine.getCurrentHost().getId() : null;
	final Integer newHostId = host != null ? (Integer) host.getId() : null;
	// Hosts are compared by id, so two different objects for the same row do not count as a
	// change. For example, an old host id 5 with a new host of null differ, and the current host
	// is cleared.
	if (!ObjectUtils.equals(oldHostId, newHostId)) {
	    if (getLog().isTraceEnabled()) {
		getLog().trace("VM host has changed from " + oldHostId + " to " + newHostId);
	    }
	    machine.setCurrentHost(host);
	    update = true;
	}

	if (!globalOpts.getMachinePrivacyEnabled() && !machine.isStation()
		&& !StringUtils.equals(vm.getName(), machine.getName())) {
	    if (getLog().isTraceEnabled()) {
		getLog().trace("VM name has changed from " + machine.getName() + " to " + vm.getName());
	    }
	    machine.setName(vm.getName());
	    update = true;
	}

	ListenableFuture<Machine> returnMachine = null;
	if (update) {
	    machine.setImportTime(new Date());
	    returnMachine = getNodeDao().save(machine);
	} else {
	    returnMachine = Futures.immediateFuture(machine);
	}
	return returnMachine;
    }

    @Override
    public ListenableFuture<Machine> verifyVirtualMachine(final VirtualMachine vm,
	    final VirtualManagementSystem vms) throws DataAccessException {
	// Passes false, so the lookup by FQHN or name stays enabled.
	return verifyVirtualMachine(vm, vms, false);
    }

    /**
     * Translates a shell-style glob into a Java regex. A '*' or '?' outside brackets becomes ".*"
     * or ".", braces become a group with commas as alternatives, and regex metacharacters are
     * escaped. For example, "web{01,02}*.corp" becomes "web(01|02).*\.corp".
     */
    private final String convertGlobToRegex(String pattern) {
	final StringBuilder sb = new StringBuilder(pattern.length());
	int inGroup = 0;
	int inClass = 0;
	int firstIndexInClass = -1;
	final char[] arr = pattern.toCharArray();
	for (int i = 0; i < arr.length; i++) {
	    final char ch = arr[i];
	    switch (ch) {
	    case '\\':
		// A trailing backslash is copied alone. "\," becomes a plain comma, which lets a comma
		// inside braces stay literal instead of becoming '|'. "\Q" and "\E" get a doubled
		// backslash so they are not read as regex quoting. Any other escaped character keeps its
		// single backslash.
		if (++i >= arr.length) {
		    sb.append('\\');
		} else {
		    final char next = arr[i];
		    switch (next) {
		    case ',':
			// escape not needed
			break;
		    case 'Q':
		    case 'E':
			// extra escape needed
			sb.append('\\');
		    default:
			sb.append('\\');
		    }
		    sb.append(next);
		}
		break;
	    case '*':
		// Inside brackets, '*' and '?' are ordinary characters in a regex class, so they are
		// copied unchanged.
		if (inClass == 0) {
		    sb.append(".*");
		} else {
		    sb.append('*');
		}
		break;
	    case '?':
		if (inClass == 0) {
		    sb.append('.');
		} else {
		    sb.append('?');
		}
		break;
	    case '[':
		inClass++;
		// Remembers the position right after '[' so a leading '!' or '^' can be recognized.
		// "[!ab]" becomes "[^ab]", while "[^ab]" becomes "[\^ab]", a class that matches a literal
		// caret.
		firstIndexInClass = i + 1;
		sb.append('[');
		break;
	    case ']':
		inClass--;
		sb.append(']');
		break;
	    case '.':
	    case '(':
	    case ')':
	    case '+':
	    case '|':
	    case '^':
	    case '$':
	    case '@':
	    case '%':
		// These characters are escaped outside brackets so they match literally. Inside brackets
		// they are copied unchanged, except for a leading caret.
		if (inClass == 0 || (firstIndexInClass == i && ch == '^')) {
		    sb.append('\\');
		}
		sb.append(ch);
		break;
	    case '!':
		if (firstIndexInClass == i) {
		    sb.append('^');
		} else {
		    sb.append('!');
		}
		break;
	    case '{':
		// inGroup counts nested braces, so a comma maps to '|' only while at least one brace is
		// open.
		inGroup++;
		sb.append('(');
		break;
	    case '}':
		inGroup--;
		sb.append(')');
		break;
	    case ',':
		if (inGroup > 0) {
		    sb.append('|');
		} else {
		    sb.append(',');
		}
		break;
	    case ' ':
		// A space matches any single whitespace character, such as a tab.
		sb.append("\\s");
		break;
	    default:
		sb.append(ch);
	    }
	}
	return sb.toString();
    }

    @Override
    public ListenableFuture<Machine> verifyVirtualMachine(final VirtualMachine vm,
	    final VirtualManagementSystem vms, final boolean overrideNameLookup) throws DataAccessException {
	// First checks the exclusion patterns, then verifies the host. Next it looks the VM up by VMS
	// id, with an optional fallback to FQHN and then name, and finally creates or updates the
	// machine, all in one transaction.
	return executeCallableInTransaction(new Callable<Machine>() {

	    @Override
	    public Machine call() throws Exception {
		if (getLog().isTraceEnabled()) {
		    getLog().trace("Checking vm: " + vm.getName());
		}

		// The patterns are comma-separated, trimmed, and blank entries are dropped. A glob that
		// fails to compile is logged and ignored. matches() must cover the whole name, so " test-*
		// , *-tmp" excludes "TEST-01" (case-insensitive) but not "mytest-01", and an excluded VM
		// returns null without touching the database.
		if (vms.getVirtualMachineExcludePatterns() != null
			&& Arrays.asList(vms.getVirtualMachineExcludePatterns().split(",")).stream()
				.map(g -> StringUtils.trimToNull(g)).filter(g -> g != null).map(g -> {
				    Pattern p = null;
				    try {
					p = globPatternCache.get(g);
				    } catch (ExecutionException | UncheckedExecutionException e) {
					getLog().warn("Failed to compile glob pattern {}", new Object[] { g }, e);
				    }
				    return p;
				}).filter(p -> p != null).anyMatch(p -> p.matcher(vm.getName()).matches())) {
		    // if this VM is excluded, go ahead and return
		    return null;
		}

		// Read once per call, because the privacy flag controls the fallback lookup, creation, and
		// name syncing below.
		GlobalOpts globalOpts = getGlobalOptsDao().get().get();

		ListenableFuture<Machine> node = null;

		ListenableFuture<Host> dbHost = null;
		if (vm.getCurrentHost() != null) {
		    // This call runs inline inside the current transaction, so the host write and the
		    // machine write commit or roll back together.
		    dbHost = verifyHost(vm.getCurrentHost(), vms);
		}

		boolean created = false;
		if (getNodeDao() != null && vm.getId() != null) {
		    node = getNodeDao().getByVirtualManagementSystemId(vms, vm.getId().toString(), true, false);
		    if (getLog().isTraceEnabled()) {
			getLog().trace("Found existing vm " + node.get() + " in VMS with ID " + vm.getId());
		    }

		    if (node.get() == null) {
			// The fallback applies only when non-persistent tracking is on, the caller did not
			// override it, and privacy is off. The FQHN lookup runs only for a non-empty hostname
			// and is used only on exactly one match. Zero or several matches fall through to the
			// lookup by name.
			if (isNonPersistentTrackingOn() && !overrideNameLookup && !globalOpts.getMachinePrivacyEnabled()) {
			    if (getLog().isTraceEnabled()) {
				getLog().trace("No machine found with UUID {}, checking by FQHN {}", vm.getId(),
					vm.getHostname());
			    }
			    @SuppressWarnings("unchecked")
			    List<Machine> namedNodes = StringUtils.isNotEmpty(vm.getHostname()) ? getNodeDao()
				    .getByFqhn(vm.getHostname()).get() : Collections.EMPTY_LIST;
			    if (namedNodes.size() == 1) {
				if (getLog().isTraceEnabled()) {
				    getLog().trace("Found one machine with FQHN {}, updating", vm.getHostname());
				}
				node = Futures.immediateFuture(namedNodes.iterator().next());
			    } else {
				if (getLog().isTraceEnabled()) {
				    getLog().trace("Found {} machines by FQHN, lastly checking by name {}",
					    namedNodes.size(), vm.getName());
				}
				namedNodes = getNodeDao().getByName(vm.getName()).get();
				switch (namedNodes.size()) {
				case 0:
				    if (getLog().isTraceEnabled()) {
					getLog().trace("No machine found with name {} or FQHN {}, will create",
						vm.getName(), vm.getHostname());
				    }
				    break;
				case 1:
				    if (getLog().isTraceEnabled()) {
					getLog().trace("Found one machine with name {}, updating", vm.getName());
				    }
				    node = Futures.immediateFuture(namedNodes.iterator().next());
				    break;
				default:
				    // Two or more machines with the same name fail the future and roll back the
				    // transaction instead of picking one.
				    throw new IllegalStateException("More than one machine found with name "
					    + vm.getName() + ", cannot determine correct machine");
				}
			    }
			}

			// After both fallbacks, a still-missing machine is created only when createMissingVms
			// is on and privacy is off. created stops the update step from re-saving the new
			// record.
			if (node.get() == null && createMissingVms && !globalOpts.getMachinePrivacyEnabled()) {
			    node = createVm(vm, vms, dbHost != null ? dbHost.get() : null);
			    created = true;
			}
		    }

		    if (node != null && node.get() != null && !created) {
			// Applies to a record found by VMS id, FQHN or name, so a machine found through a
			// fallback gets its VMS id stored here.
			node = updateVm(globalOpts, vm, node.get(), vms, dbHost != null ? dbHost.get() : null);
		    }
		} else {
		    getLog().warn("Cannot find existing vm.  nodeDao = " + getNodeDao() + ", VMSID: " + vm.getId());
		}

		// The result is null when the DAO or VM id is missing, or when no machine was found or
		// created.
		return node != null ? node.get() : null;
	    }
	}, false);
    }
}
