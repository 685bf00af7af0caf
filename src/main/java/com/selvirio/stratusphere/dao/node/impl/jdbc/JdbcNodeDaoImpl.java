/*
 * Persists and queries machines stored as matching rows of tnt_config.policynode and
 * tnt_config.node, with the current VM host kept in tnt_config.node_vmhost, using PostgreSQL SQL
 * through Spring JDBC and returning futures. Reads turn a NodeQueryParameters into bound arguments
 * with getQueryArgs, put the select and joins from generateFindQuery in front, and run the
 * inherited get, getAll or count. MachineRowMapper then turns each row into a Machine linked to
 * its VMS, domain and host. Writes go through save, which runs an insert or update transaction
 * callback. Inserts are serialized by a monitor and take a new system id from a generator that
 * shares this DAO's factories.
 */
package com.selvirio.stratusphere.dao.node.impl.jdbc;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Monitor;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.executorservice.ListeningScheduledExecutorServiceFactory;
import com.selvirio.stratusphere.dao.domain.DomainDao;
import com.selvirio.stratusphere.dao.host.HostDao;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractIntegerIdentifiableJdbcDaoImpl;
import com.selvirio.stratusphere.dao.impl.jdbc.JdbcQueryArguments;
import com.selvirio.stratusphere.dao.impl.jdbc.JdbcQueryParameter;
import com.selvirio.stratusphere.dao.impl.jdbc.ung.JdbcUniqueNumberGeneratorImpl;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.dao.node.NodeQueryParameters;
import com.selvirio.stratusphere.dao.vms.VirtualManagementSystemDao;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.host.Host;
import com.selvirio.stratusphere.model.node.Machine;
import com.selvirio.stratusphere.model.node.hwprofile.HardwareProfileConverter;
import com.selvirio.stratusphere.model.node.hwprofile.HardwareProfileConverterUtil;
import com.selvirio.stratusphere.model.vms.VirtualDisk;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;
import com.selvirio.stratusphere.model.vms.VmType;
import com.trustednetworktech.common.sql.SqlUtils;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class JdbcNodeDaoImpl extends AbstractIntegerIdentifiableJdbcDaoImpl<Machine> implements NodeDao {

	/**
	 * Columns shared by every full find. is_station is true exactly for policynode type 3, the
	 * type insert writes for stations. vmhost_id comes from the left-joined node_vmhost row that
	 * is still open, so it is null when the machine has no active host.
	 */
	private static final String COMMON_FIND_PREFIX_COLUMNS = "select pn.id, pn.creation_time as creation_time, pn.update_time as update_time, pn.domainid as domainid, "
			+ "pn.dn as dn, pn.delete_time as delete_time, pn.name as name, pn.vmsid as vmsid, pn.importtime as importtime, "
			+ "(pn.type = 3) as is_station, nde.sid as sid, nde.activationcode as activationcode, nde.fqmn as fqmn, nde.vmtype as vmtype, "
			+ "nvm.vmhost_id as vmhost_id, nde.ihostversion as ihostversion, nde.lastcontact as lastcontact";
	
	/**
	 * Plain last-report columns, used when no date filter is set, so the query needs no grouping.
	 */
	private static final String LAST_REPORT_DATE_NO_FILTERS = " ,nde.last_report_seen_start_date,nde.last_report_seen_end_date";
	// to get the value of the last report we are aggregating the entire view
	private static final String LAST_REPORT_DATE_FILTERS = " ,case when max(sr.start_date) is not null then max(sr.start_date) "
													+ "        else first(nde.last_report_seen_start_date) end as  last_report_seen_start_date,"
													+ "case when max(sr.end_date) is not null then max(sr.end_date) "
													+ "        else first(nde.last_report_seen_end_date) end as  last_report_seen_end_date";
	
	/**
	 * Every node needs both a policynode and a node row with the same id. node_vmhost is optional
	 * and only its non-deleted row counts.
	 */
	private static final String COMMON_FIND_PREFIX_TABLES = " from tnt_config.policynode pn join tnt_config.node nde on (nde.id = pn.id) left outer join "
			+ "tnt_config.node_vmhost nvm on (nvm.node_id = pn.id and nvm.delete_time is null)";
	
	/**
	 * Inner join on summary reports whose end_date falls between the two bound dates, so nodes
	 * with no report in that range drop out. The parenthesis opened here is closed by
	 * FIND_PREFIX_REPORT_JOIN_FILTER_SUFFIX, with the optional user clause placed in between.
	 */
	private static final String FIND_PREFIX_REPORT_JOIN_FILTER_PREFIX = "join tnt_audit.summaryreports sr on ("
																		+ "        sr.node_id = pn.id"
																		+ "        and end_date between ? and ?";
	/**
	 * Keeps only reports whose login_ids array is contained in the bound integer array (PostgreSQL
	 * <@). That array is the third bound value, after the two dates.
	 */
	private static final String FIND_PREFIX_REPORT_JOIN_USER_FILER = " and sr.login_ids <@ ARRAY[ ? ]";
	private static final String FIND_PREFIX_REPORT_JOIN_FILTER_SUFFIX = ")";
	/**
	 * Groups on every non-aggregated selected column, so the report join collapses back to one row
	 * per node and the max and first aggregates in LAST_REPORT_DATE_FILTERS are allowed. It is
	 * appended after the WHERE text and before any ORDER BY.
	 */
	private static final String FIND_DATE_FILTER_GROUP_BY = " group by pn.id, pn.creation_time, pn.update_time, pn.domainid, "
															+ "pn.dn, pn.delete_time, pn.name, pn.vmsid, pn.importtime, \n"
															+ "pn.type, nde.sid, nde.activationcode, nde.fqmn, nde.vmtype, nvm.vmhost_id, nde.ihostversion, nde.lastcontact";
	
	/**
	 * Counts distinct ids because the report join can yield one row per matching report for the
	 * same node.
	 */
	private static final String COMMON_COUNT_PREFIX = "select count(distinct pn.id)";
	private static final String COMMON_FIND_ACTIVE_DATES = " left outer ";
	
	/**
	 * Tables this DAO writes, handed to the base class through getTableNames.
	 */
	private static final Set<String> TABLE_NAMES = Sets.newHashSet("tnt_config.policynode", "tnt_config.node");
	
	/**
	 * Hands out values for the sid column of tnt_config.node. The overridden factory setters wire
	 * it with the same factories as this DAO.
	 */
	private final JdbcUniqueNumberGeneratorImpl systemIdUniqueNumberGenerator;
	/**
	 * Serializes the body of insert within this instance; insert explains why its steps must not
	 * interleave.
	 */
	private final Monitor insertMonitor = new Monitor();
	private VirtualManagementSystemDao virtualManagementSystemDao;
	private DomainDao domainDao;
	private HostDao hostDao;	
	private HardwareProfileConverterUtil hardwareProfileConverterUtil;
	
	/**
	 * Configures the system id generator here. Its executor, transaction and template factories
	 * arrive later through the setters below.
	 */
	public JdbcNodeDaoImpl() {
		this.systemIdUniqueNumberGenerator = new JdbcUniqueNumberGeneratorImpl();
		systemIdUniqueNumberGenerator.setTableName("tnt_config.node");
		systemIdUniqueNumberGenerator.setColumnName("sid");
		// system ids are limited to 2^20
		systemIdUniqueNumberGenerator.setMaxValue(1048576);
	}
	
	@Override
	protected Set<String> getTableNames() {
		return TABLE_NAMES;
	}

	public HardwareProfileConverterUtil getHardwareProfileConverterUtil() {
		return hardwareProfileConverterUtil;
	}

	public void setHardwareProfileConverterUtil(HardwareProfileConverterUtil hardwareProfileConverterUtil) {
		this.hardwareProfileConverterUtil = hardwareProfileConverterUtil;
	}		
		
	/**
	 * Also forwards the executor factory to the system id generator, so both use executors from
	 * the same factory.
	 */
	@Override
	public void setListeningScheduledExecutorServiceFactory(
			ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory) {
		super.setListeningScheduledExecutorServiceFactory(listeningScheduledExecutorServiceFactory);
		this.systemIdUniqueNumberGenerator.setListeningScheduledExecutorServiceFactory(listeningScheduledExecutorServiceFactory);
	}

	public VirtualManagementSystemDao getVirtualManagementSystemDao() {
		return virtualManagementSystemDao;
	}

	public void setVirtualManagementSystemDao(VirtualManagementSystemDao vmsDao) {
		this.virtualManagementSystemDao = vmsDao;
	}

	public DomainDao getDomainDao() {
		return domainDao;
	}

	public void setDomainDao(DomainDao domainDao) {
		this.domainDao = domainDao;
	}

	public HostDao getHostDao() {
		return hostDao;
	}

	public void setHostDao(HostDao hostDao) {
		this.hostDao = hostDao;
	}
	
	/**
	 * Translates the query parameters into a WHERE clause plus ordered bind values and types, then
	 * adds report-date bindings, grouping, ordering and paging. The result is appended to the text
	 * from generateFindQuery, so its bindings must follow the placeholder order of that combined
	 * text.
	 */
	private JdbcQueryArguments getQueryArgs(NodeQueryParameters params, String dateFilterGroupBy) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Generating query args, params {}", params);
		}
		Collection<JdbcQueryParameter> jdbcParams = new ArrayList<>();
		// Each non-null set becomes one condition via getQueryArguments. An empty set here is
		// still added, unlike the VMS id set below, which must also be non-empty.
		if (params.getIds() != null) {
			jdbcParams.add(new JdbcQueryParameter("pn.id", params.getIds(), Types.INTEGER));
		}
		if (params.getFqhns() != null) {
			jdbcParams.add(new JdbcQueryParameter("nde.fqmn", params.getFqhns(), Types.VARCHAR, false));
		}
		if (params.getNames() != null) {
			jdbcParams.add(new JdbcQueryParameter("pn.name", params.getNames(), Types.VARCHAR, false));
		}
		if (params.getNodeType() != null) {
			jdbcParams.add(new JdbcQueryParameter("pn.type", params.getNodeType(), Types.INTEGER));
		}
		if (params.getSystemIds() != null) {
			jdbcParams.add(new JdbcQueryParameter("nde.sid", params.getSystemIds(), Types.INTEGER));
		}
		// VMS-specific ids are not stored directly. Each is turned into a hardware profile by the
		// converter for the single VMS's type and matched against nde.activationcode. A null VMS
		// set, or one with more than one entry, is rejected because the conversion depends on that
		// one type.
		if (params.getVmsIds() != null && params.getVmsIds().size() > 0) {
			if (params.getVms() == null || params.getVms().size() > 1) {
				throw new IllegalArgumentException("Must have VMS specified when searching by VMS ID");
			}
			VirtualManagementSystem vms = params.getVms().iterator().next();
			jdbcParams.add(new JdbcQueryParameter("nde.activationcode", params.getVmsIds().stream().map(vmid -> {
				// The converter is looked up once per id. A missing converter util, or a type with
				// no converter, aborts the whole query with IllegalArgumentException.
				HardwareProfileConverter hwProfileConverter = this.getHardwareProfileConverterUtil() != null ? this
						.getHardwareProfileConverterUtil().getHardwareProfileConverterForVmType(vms.getType().getVmTypes())
						: null;
				if (hwProfileConverter == null) {
					throw new IllegalArgumentException("No HW profile converter found for VMS type: " + vms.getType());
				}
				return hwProfileConverter.toHardwareProfile(vmid);
			}).collect(Collectors.toSet()), Types.VARCHAR));
		}
		if (params.getVms() != null) {
			jdbcParams.add(new JdbcQueryParameter("pn.vmsid", params.getVms().stream().map(vms -> vms.getId()).collect(Collectors.toSet()), Types.INTEGER));
		}
		// Adds fixed predicates that carry no bound value. The deleted-row filter applies unless
		// deleted rows were requested.
		if (params.isHasCid()) {
			jdbcParams.add(new JdbcQueryParameter("nde.ihostversion is not null", null, null));
		}
		if (!params.isIncludeDeleted()) {
			jdbcParams.add(new JdbcQueryParameter("pn.delete_time is null", null, null));
		}
		// Substring match on the name. The match text goes through escapeLikeSpecialCharacters and
		// is then wrapped in percent signs, so a match of web is bound as %web%.
		if (StringUtils.isNotEmpty(params.getMatch())) {
			jdbcParams.add(new JdbcQueryParameter("pn.name", Sets.newHashSet(new StringBuilder().append("%").append(escapeLikeSpecialCharacters(params.getMatch())).append("%").toString()), Types.VARCHAR, false));
		}
		
		JdbcQueryArguments queryArgs = getQueryArguments(jdbcParams);
		String whereClause = StringUtils.isNotEmpty(queryArgs.getWhereClause()) ? " WHERE " + queryArgs.getWhereClause() : "";
		
		// Both lists are made non-null because the date branch inserts at index 0 and paging
		// appends to them.
		if (queryArgs.getParameters() == null) {
			queryArgs.setParameters(new ArrayList<>());
		}
		if (queryArgs.getParameterTypes() == null) {
			queryArgs.setParameterTypes(new ArrayList<>());
		}
		
		// The report join puts its placeholders before the WHERE placeholders, so these values are
		// inserted at the front in reverse order. With user ids the list goes from [w...] to
		// [users, w...], then [before, users, w...], then [after, before, users, w...]. This
		// matches "between ? and ?" followed by "ARRAY[ ? ]". getCount passes no group-by.
		if (params.getSeenBefore() != null && params.getSeenAfter() != null) {			
			if (params.getUserIds() != null && !params.getUserIds().isEmpty()) {
				queryArgs.getParameters().add(0, SqlUtils.convertArrayToSqlArray(params.getUserIds().toArray(), Types.INTEGER, "int4"));
				queryArgs.getParameterTypes().add(0, Types.ARRAY);
			}				
			queryArgs.getParameters().add(0, params.getSeenBefore());
			queryArgs.getParameterTypes().add(0, Types.TIMESTAMP);
			queryArgs.getParameters().add(0, params.getSeenAfter());
			queryArgs.getParameterTypes().add(0, Types.TIMESTAMP);
			if (dateFilterGroupBy != null) {
				whereClause += dateFilterGroupBy;
			}
		}else if (params.getSeenBefore() != null || params.getSeenAfter() != null) {			
			throw new IllegalArgumentException("For date filtering, both start and end dates must be provided");
		}
		StringBuffer queryBuf = StringUtils.isNotEmpty(whereClause) ? new StringBuffer(whereClause) : new StringBuffer();
		// Paging without an order is refused, since rows would come back in no defined order.
		if (params.getOffset() != null || params.getLimit() != null) {
			if (StringUtils.isEmpty(params.getOrderBy())) {
				throw new IllegalArgumentException("offset or limit specified without order, behavior unpredictable");
			}
		}
		// validateField only accepts names of SortField constants, so the column appended here is
		// never the caller's raw string.
		if (params.getOrderBy() != null) {
			queryBuf.append(" ORDER BY ").append(validateField(params.getOrderBy()));
		}
		// OFFSET and LIMIT bindings are appended last because their placeholders come last in the
		// query text.
		if (params.getOffset() != null) {
			queryBuf.append(" OFFSET ?");
			queryArgs.getParameters().add(params.getOffset());
			queryArgs.getParameterTypes().add(Types.INTEGER);
		}
		if (params.getLimit() != null) {
			queryBuf.append(" LIMIT ?");
			queryArgs.getParameters().add(params.getLimit());
			queryArgs.getParameterTypes().add(Types.INTEGER);
		}
		// An empty string is stored rather than null so callers can concatenate it directly onto
		// the select text.
		if (queryBuf.length() > 0) {
			queryArgs.setWhereClause(queryBuf.toString());
		}else {
			queryArgs.setWhereClause("");
		}
		if (getLog().isTraceEnabled()) {
			getLog().trace("Query args are: {}", queryArgs);
		}
		return queryArgs;		
	}
	
	/**
	 * Builds the select and join part of a find or count; the caller appends the text from
	 * getQueryArgs. Counts select no last-report columns. Full finds use the aggregated form when
	 * a date is set. The report join, with its optional user clause, is added only for date
	 * filtering.
	 */
	private String generateFindQuery(NodeQueryParameters params, boolean isCount) {		
		final boolean hasDateFilters = params.getSeenAfter() != null || params.getSeenBefore() != null;
		final boolean hasUserFilters = params.getUserIds() != null && !params.getUserIds().isEmpty();
		
		// User ids only take effect through the report join, which needs the date range.
		if (hasUserFilters && !hasDateFilters) {
			throw new IllegalArgumentException("User filtering currently requires the specification of a date filter");
		}
		
		final boolean needReportJoin = hasDateFilters || hasUserFilters;
		
		return (isCount ? COMMON_COUNT_PREFIX : COMMON_FIND_PREFIX_COLUMNS)
				+ (!isCount? hasDateFilters? LAST_REPORT_DATE_FILTERS:LAST_REPORT_DATE_NO_FILTERS:"")
				+ COMMON_FIND_PREFIX_TABLES
				+ (needReportJoin?FIND_PREFIX_REPORT_JOIN_FILTER_PREFIX+"":"")
				+ (hasUserFilters?FIND_PREFIX_REPORT_JOIN_USER_FILER:"")
				+ (needReportJoin?FIND_PREFIX_REPORT_JOIN_FILTER_SUFFIX+"":"");
		
	}
	
	

	/**
	 * Full finds pass the group-by so that a date filter returns one aggregated row per node.
	 */
	@Override
	public ListenableFuture<List<Machine>> getAll(NodeQueryParameters params) throws DataAccessException {
		JdbcQueryArguments qa = getQueryArgs(params, FIND_DATE_FILTER_GROUP_BY);
		return super.getAll(generateFindQuery(params, false) + qa.getWhereClause(), qa.getParametersArray(),
				qa.getParameterTypesArray());
	}

	@Override
	public ListenableFuture<Machine> get(NodeQueryParameters params) throws DataAccessException {
		JdbcQueryArguments qa = getQueryArgs(params, FIND_DATE_FILTER_GROUP_BY);
		return super.get(generateFindQuery(params, false) + qa.getWhereClause(), qa.getParametersArray(),
				qa.getParameterTypesArray());
	}	
	
	/**
	 * The count needs no group-by because count(distinct pn.id) already collapses repeated report
	 * rows.
	 */
	@Override
	public ListenableFuture<Integer> getCount(NodeQueryParameters params) throws DataAccessException {
		JdbcQueryArguments qa = getQueryArgs(params, null);
		return super.count(generateFindQuery(params, true) + qa.getWhereClause(), qa.getParametersArray(),
				qa.getParameterTypesArray());
	}

	/**
	 * Counts nodes of types 1 and 2 whose ihostversion is set, through the generic query path.
	 * Type 3 is not included.
	 */
	@Override
	public ListenableFuture<Integer> getActivatedNodeCount() throws DataAccessException {
		NodeQueryParameters nqp = new NodeQueryParameters();
		nqp.setNodeType(Sets.newHashSet(1,2));
		nqp.setHasCid(true);
		return this.getCount(nqp);
	}

	/**
	 * Uses a different test from the no-argument overload. A node counts if it is not deleted, has
	 * a certificate and has exactly the given type, whatever its ihostversion.
	 */
	@Override
	public ListenableFuture<Integer> getActivatedNodeCount(Integer nodeType) throws DataAccessException {
		return this.count(
				"select count(pn.id) from tnt_config.policynode pn " + "join tnt_config.node nde on (nde.id = pn.id) "
						+ "where pn.delete_time is null and nde.certificate is not null and pn.type = ?",
				new Object[] { nodeType }, new int[] { Types.INTEGER });
	}

	@Override
	protected boolean isSupportsDeepObjects() {
		return true;
	}

	/**
	 * deep controls whether the mapper also loads the linked VMS, domain and host. The no-argument
	 * form always loads them.
	 */
	@Override
	protected RowMapper<Machine> getRowMapper(boolean deep) {
		return new MachineRowMapper(deep);
	}

	@Override
	protected RowMapper<Machine> getRowMapper() {
		return this.getRowMapper(true);
	}

	/**
	 * Forwarded so system ids are allocated with the same transaction factory as the node writes.
	 */
	@Override
	public void setTransactionFactory(TransactionFactory transactionFactory) {
		super.setTransactionFactory(transactionFactory);
		this.systemIdUniqueNumberGenerator.setTransactionFatory(transactionFactory);
	}

	/**
	 * Forwarded so the generator reads sid values through templates from the same factory.
	 */
	@Override
	public void setTemplateFactory(TemplateFactory templateFactory) {
		super.setTemplateFactory(templateFactory);
		this.systemIdUniqueNumberGenerator.setTemplateFactory(templateFactory);
	}

	/**
	 * Delegates to the parameter path, which needs exactly this one VMS to convert the id into a
	 * hardware profile.
	 */
	@Override
	public ListenableFuture<Machine> getByVirtualManagementSystemId(VirtualManagementSystem vms, String id)
			throws DataAccessException {
		NodeQueryParameters qp = new NodeQueryParameters();
		qp.setVms(Sets.newHashSet(vms));
		qp.setVmsIds(Sets.newHashSet(id));
		return this.get(qp);
	}

	/**
	 * Finds a machine by its id within a VMS by converting that id to a hardware profile and
	 * matching activationcode. With checkUnassociated, a node not yet tied to any VMS also
	 * matches. Without includeDeleted, soft-deleted nodes are excluded. The bindings are the VMS
	 * id and then the profile, in placeholder order.
	 */
	@Override
	public ListenableFuture<Machine> getByVirtualManagementSystemId(VirtualManagementSystem vms, String id, boolean checkUnassociated, boolean includeDeleted)
			throws DataAccessException {
		if (vms == null) {
			throw new IllegalArgumentException("VMS cannot be null");
		}
		if (StringUtils.isEmpty(id)) {
			throw new IllegalArgumentException("ID cannot be empty");
		}
		if (this.getLog().isDebugEnabled()) {
			this.getLog().debug("Getting machine in VMS :" + vms + ", ID: " + id);
		}
		HardwareProfileConverter hwProfileConverter = this.getHardwareProfileConverterUtil() != null ? this
				.getHardwareProfileConverterUtil().getHardwareProfileConverterForVmType(vms.getType().getVmTypes())
				: null;
		if (hwProfileConverter == null) {
			throw new IllegalArgumentException("No HW profile converter found for VMS type: " + vms.getType());
		}
		String hwProfile = hwProfileConverter.toHardwareProfile(id);
		if (this.getLog().isTraceEnabled()) {
			this.getLog().trace("Converted " + id + " to hwprofile: " + hwProfile);
		}
		// Uses the no-filter last-report columns, since there is no report join and so no
		// grouping.
		return this.get(COMMON_FIND_PREFIX_COLUMNS + LAST_REPORT_DATE_NO_FILTERS + COMMON_FIND_PREFIX_TABLES + " where "
				+ (checkUnassociated ? "(pn.vmsid is null or pn.vmsid = ?)" : "pn.vmsid = ?")
				+ " and nde.activationcode = ?" + (!includeDeleted ? " and pn.delete_time is null" : ""),
				new Object[] { vms.getId(), hwProfile }, new int[] { Types.INTEGER, Types.VARCHAR });
	}

	/**
	 * A linked host must already have a non-zero id, because node_vmhost and node.vmhost_id store
	 * only that id.
	 */
	private void checkHost(Machine machine) {
		if ((machine.getCurrentHost() != null)
				&& (machine.getCurrentHost().getId() == null || (Integer) machine.getCurrentHost().getId() == 0)) {
			throw new IllegalArgumentException("Host associated with machine must be persisted before calling save()");
		}
	}

	/**
	 * Builds the update callback. Nothing touches the database until the callback runs inside a
	 * transaction.
	 */
	private TransactionCallback<Machine> update(Machine machine) throws DataAccessException {
		if (this.getLog().isTraceEnabled()) {
			this.getLog().trace("Updating: " + machine);
		}
		return new TransactionCallback<Machine>() {

			@Override
			public Machine doInTransaction(TransactionStatus status) {
				// The update time is set on the passed machine itself, and policynode.version is
				// incremented on every save.
				machine.setUpdateTime(new Date());
				JdbcNodeDaoImpl.this
						.getJdbcTemplate(false).update(
								"update tnt_config.policynode set creation_time = ?, update_time = ?, delete_time = ?, name = ?, vmsid = ?, version = version+1, importtime = ? where id = ?",
								new Object[] { machine.getCreationTime(), machine.getUpdateTime(),
										machine.getDeleteTime(), machine.getName(),
										machine.getOwner() != null ? machine.getOwner().getId() : null,
										machine.getImportTime(), machine.getId() },
								new int[] { Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR,
										Types.INTEGER, Types.TIMESTAMP, Types.INTEGER });
				// A hardware profile may belong to only one node, so it is cleared from every
				// other node before being written to this one.
				if (StringUtils.isNotEmpty(machine.getHardwareProfile())) {
					JdbcNodeDaoImpl.this.getJdbcTemplate(false).update(
							"update tnt_config.node set activationcode = null where id != ? and activationcode = ?",
							new Object[] { machine.getId(), machine.getHardwareProfile() },
							new int[] { Types.INTEGER, Types.VARCHAR });
				}
				JdbcNodeDaoImpl.this
						.getJdbcTemplate(false).update(
								"update tnt_config.node set sid = ?, fqmn = ?, activationcode = ?, vmtype = ?, last_boot_time = ?, vmhost_id = ?, lastcontact = ? where id = ?",
								new Object[] { machine.getSystemId(), machine.getFullyQualifiedName(),
										machine.getHardwareProfile(),
										machine.getVmType() != null ? machine.getVmType().ordinal() : null,
										machine.getBootTime(),
										machine.getCurrentHost() != null && machine.getCurrentHost().getId() != null
												? machine.getCurrentHost().getId() : null,
										machine.getLastContactTime(), machine.getId() },
								new int[] { Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.TIMESTAMP,
										Types.INTEGER, Types.TIMESTAMP, Types.INTEGER });

				// Host history lives in node_vmhost, where the open row (delete_time null) is the
				// current host. When the host changes, open rows are closed with now() and a new
				// row is added; on conflict do nothing keeps an existing row instead of failing.
				// An unchanged host writes nothing. singleResult yields null when no row is open
				// and throws if several are open.
				if (machine.getCurrentHost() != null && machine.getCurrentHost().getId() != null) {
					final Integer oldHostId = DataAccessUtils.singleResult(JdbcNodeDaoImpl.this
							.getJdbcTemplate(false)
							.queryForList(
									"select vmhost_id from tnt_config.node_vmhost where node_id = ? and delete_time is null",
									new Object[] { machine.getId() }, new int[] { Types.INTEGER }, Integer.class));
					if (!ObjectUtils.equals(machine.getCurrentHost().getId(), oldHostId)) {
						if (JdbcNodeDaoImpl.this.getLog().isTraceEnabled()) {
							JdbcNodeDaoImpl.this.getLog().trace("Moving VM from host {} to {}", oldHostId,
									machine.getCurrentHost().getId());
						}
						JdbcNodeDaoImpl.this.getJdbcTemplate(false)
								.update("update tnt_config.node_vmhost set delete_time = now() where delete_time is null and node_id = ?",
										new Object[] { machine.getId() }, new int[] { Types.INTEGER });
						JdbcNodeDaoImpl.this.getJdbcTemplate(false).update(
								"insert into tnt_config.node_vmhost (node_id, vmhost_id) values (?, ?) on conflict do nothing",
								new Object[] { machine.getId(), machine.getCurrentHost().getId() },
								new int[] { Types.INTEGER, Types.INTEGER });
					}
				}

				// The cached entry is dropped before reloading, so the returned machine reflects
				// the new rows. A machine with a delete time is reloaded with includeDeleted, so
				// its soft-deleted row is still found.
				JdbcNodeDaoImpl.this.invalidateCache(machine.getId());
				return JdbcNodeDaoImpl.this
						.getFutureValue(JdbcNodeDaoImpl.this.getById((Integer) machine.getId(), machine.getDeleteTime() != null));
			}
		};
	}

	/**
	 * Builds the insert callback. It creates the policynode row, reads back its id, then creates
	 * the node row and, if a host is set, the first node_vmhost row.
	 */
	private TransactionCallback<Machine> insert(Machine machine) throws DataAccessException {
		return new TransactionCallback<Machine>() {

			@Override
			public Machine doInTransaction(TransactionStatus status) {
				// enter returns false after 3 seconds without the monitor. In that case leave must
				// not be called, which is why the try starts after this check.
				if (!JdbcNodeDaoImpl.this.insertMonitor.enter(3, TimeUnit.SECONDS)) {
					throw new CannotAcquireLockException("Timeout waiting on monitor");
				}
				try {
					if (JdbcNodeDaoImpl.this.getLog().isTraceEnabled()) {
						JdbcNodeDaoImpl.this.getLog().trace("Inserting: " + machine);
					}
					// The creation time is also part of the key used below to find the generated
					// id.
					machine.setCreationTime(new Date());
					// As in update, the profile is first taken off any other node. No node is
					// excluded here because the new node has no row yet.
					if (StringUtils.isNotEmpty(machine.getHardwareProfile())) {
						if (JdbcNodeDaoImpl.this.getLog().isTraceEnabled()) {
							JdbcNodeDaoImpl.this.getLog().trace("Clearing conflicting hwprofile {}",
									machine.getHardwareProfile());
						}
						JdbcNodeDaoImpl.this.getJdbcTemplate(false).update(
								"update tnt_config.node set activationcode = null where activationcode = ?",
								new Object[] { machine.getHardwareProfile() }, new int[] { Types.VARCHAR });
					}
					// The system id is requested before the policynode insert and awaited only
					// when the node row needs it.
					final ListenableFuture<Integer> sid = JdbcNodeDaoImpl.this.systemIdUniqueNumberGenerator
							.getUniqueNumber();
					// Type 3 marks a station and 2 any other machine. Status starts at 0, and
					// driver options are copied from the global defaults.
					JdbcNodeDaoImpl.this
							.getJdbcTemplate(false)
							.update("insert into tnt_config.policynode (creation_time, name, vmsid, type, status, driver_options) "
									+ "values (?, ?, ?, ?, ?, (select default_driver_options from tnt_config.globaloptions))",
									new Object[] { machine.getCreationTime(), machine.getName(),
											machine.getOwner() != null ? machine.getOwner().getId() : null,
											machine.isStation() ? 3 : 2, 0 },
									new int[] { Types.TIMESTAMP, Types.VARCHAR, Types.INTEGER, Types.INTEGER,
											Types.INTEGER });
					// The new id is found again by creation time, name, owner and type; "is not
					// distinct from" lets a null owner match. queryForObject throws if zero or
					// several rows match. The monitor keeps inserts through this instance from
					// running between another insert and its re-select.
					final Integer id = JdbcNodeDaoImpl.this
							.getJdbcTemplate(false)
							.queryForObject(
									"select id from tnt_config.policynode where creation_time = ? and name = ? and vmsid is not distinct from ? and type = ?",
									new Object[] { machine.getCreationTime(), machine.getName(),
											machine.getOwner() != null ? machine.getOwner().getId() : null,
											machine.isStation() ? 3 : 2 },
									new int[] { Types.TIMESTAMP, Types.VARCHAR, Types.INTEGER, Types.INTEGER },
									Integer.class);
					if (JdbcNodeDaoImpl.this.getLog().isTraceEnabled()) {
						JdbcNodeDaoImpl.this.getLog().trace("New node has id of: " + id);
					}
					final Integer sidInt = JdbcNodeDaoImpl.this.getFutureValue(sid);
					if (JdbcNodeDaoImpl.this.getLog().isTraceEnabled()) {
						JdbcNodeDaoImpl.this.getLog().trace("SID for new machine will be: " + sidInt);
					}
					// When fqmn is empty, the name is stored in its place. vmtype is stored as the
					// enum ordinal, which MachineRowMapper reads back through VmType.values().
					JdbcNodeDaoImpl.this
							.getJdbcTemplate(false)
							.update("insert into tnt_config.node (id, sid, fqmn, activationcode, vmtype, last_boot_time, vmhost_id, lastcontact) values (?, ?, ?, ?, ?, ?, ?, ?)",
									new Object[] { id, sidInt,
											StringUtils.isNotEmpty(machine.getFullyQualifiedName())
													? machine.getFullyQualifiedName() : machine.getName(),
											machine.getHardwareProfile(),
											machine.getVmType() != null ? machine.getVmType().ordinal() : null,
											machine.getBootTime(),
											machine.getCurrentHost() != null ? machine.getCurrentHost().getId() : null,
											machine.getLastContactTime() },
									new int[] { Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR,
											Types.INTEGER, Types.TIMESTAMP, Types.INTEGER, Types.TIMESTAMP });
					// Only a host with an id gets a node_vmhost row. node.vmhost_id above is
					// written from getCurrentHost in either case.
					if (machine.getCurrentHost() != null && machine.getCurrentHost().getId() != null) {
						JdbcNodeDaoImpl.this.getJdbcTemplate(false).update(
								"insert into tnt_config.node_vmhost (node_id, vmhost_id) values (?, ?)",
								new Object[] { id, machine.getCurrentHost().getId() },
								new int[] { Types.INTEGER, Types.INTEGER });
					}
					// Reloaded through the query path, so the result carries the id, sid and
					// derived fields as they were stored.
					return JdbcNodeDaoImpl.this.getFutureValue(JdbcNodeDaoImpl.this.getById(id, false));
				} finally {
					JdbcNodeDaoImpl.this.insertMonitor.leave();
				}

			}
		};
	}

	/**
	 * Rejects non-numeric ids and unsaved hosts, then fills in the hardware profile when only a VM
	 * type and a VMS-specific id are known. It picks insert for a null or zero id and update
	 * otherwise. The chosen callback is handed to the inherited update(TransactionCallback).
	 */
	@Override
	public ListenableFuture<Machine> save(Machine machine) throws DataAccessException {
		if (machine.getId() != null && !(machine.getId() instanceof Number)) {
			throw new IllegalArgumentException("Invalid ID: " + machine.getId());
		}
		this.checkHost(machine);
		TransactionCallback<Machine> callback = null;
		// For example, a machine with a VM type, an empty profile and a VMS id gets the profile
		// that the converter for its type derives from that id. MachineRowMapper does the reverse
		// when reading.
		if ((machine.getVmType() != null && StringUtils.isEmpty(machine.getHardwareProfile()))
				&& StringUtils.isNotEmpty(machine.getVirtualManagementSystemId())) {
			HardwareProfileConverter hwProfileConverter = this.getHardwareProfileConverterUtil() != null ? this
					.getHardwareProfileConverterUtil()
					.getHardwareProfileConverterForVmType(new VmType[] { machine.getVmType() }) : null;
			if (hwProfileConverter == null) {
				throw new IllegalArgumentException("No HW profile converter found for VMS type: " + machine.getVmType());
			}
			machine.setHardwareProfile(hwProfileConverter.toHardwareProfile(machine.getVirtualManagementSystemId()));
		}
		if (machine.getId() == null || ((Number) machine.getId()).intValue() == 0) {
			callback = this.insert(machine);
		} else {
			callback = this.update(machine);
		}
		return this.update(callback);
	}	

	/**
	 * Accepts any Number id and narrows it with intValue before querying.
	 */
	@Override
	protected ListenableFuture<Machine> getByIdImpl(Serializable id) throws DataAccessException {
		if (id == null || !(id instanceof Number)) {
			throw new IllegalArgumentException("Invalid id: " + id);
		}
		NodeQueryParameters nqp = new NodeQueryParameters();
		nqp.setIds(Sets.newHashSet(((Number)id).intValue()));	
		return this.get(nqp);
	}
		

	@Override
	public ListenableFuture<Machine> getBySystemId(Integer systemId) throws DataAccessException {
		return getBySystemId(systemId, false);
	}
	
	/**
	 * Query text for one non-deleted node by id, without the last-report columns.
	 */
	protected String getByIdQuery() {
		return COMMON_FIND_PREFIX_COLUMNS + COMMON_FIND_PREFIX_TABLES + " where pn.id = ? and pn.delete_time is null";
	}

	@Override
	public ListenableFuture<Machine> getById(Integer id, boolean includeDeleted) throws DataAccessException {
		NodeQueryParameters queryParameters = new NodeQueryParameters();
		queryParameters.setIds(Sets.newHashSet(id));
		queryParameters.setIncludeDeleted(includeDeleted);
		return this.get(queryParameters);
	}

	@Override
	public ListenableFuture<Machine> getBySystemId(Integer systemId, boolean includeDeleted)
			throws DataAccessException {
		NodeQueryParameters queryParameters = new NodeQueryParameters();
		queryParameters.setSystemIds(Sets.newHashSet(systemId));
		queryParameters.setIncludeDeleted(includeDeleted);
		return this.get(queryParameters);
	}

	@Override
	public ListenableFuture<List<VirtualDisk>> getVirtualDisks(Integer id) throws DataAccessException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public ListenableFuture<List<Machine>> getByName(String name) throws DataAccessException {
		return this.getByName(name, null);
	}

	@Override
	public ListenableFuture<List<Machine>> getByName(String name, VirtualManagementSystem vms)
			throws DataAccessException {
		return this.getByName(name, vms, false);
	}

	@Override
	public ListenableFuture<List<Machine>> getByName(String name, VirtualManagementSystem vms, boolean hasCid)
			throws DataAccessException {
		NodeQueryParameters queryParams = new NodeQueryParameters();
		queryParams.setNames(Sets.newHashSet(name));
		queryParams.setVms(vms != null ? Sets.newHashSet(vms) : null);
		queryParams.setHasCid(hasCid);
		return this.getAll(queryParams);
	}

	@Override
	public ListenableFuture<List<Machine>> getByFqhn(String fqhn) throws DataAccessException {
		NodeQueryParameters queryParams = new NodeQueryParameters();
		queryParams.setFqhns(Sets.newHashSet(fqhn));
		return this.getAll(queryParams);
	}

	@Override
	public ListenableFuture<Integer> getCount(boolean includeDeleted) throws DataAccessException {
		NodeQueryParameters queryParams = new NodeQueryParameters();
		queryParams.setIncludeDeleted(includeDeleted);
		return this.getCount(queryParams);
	}
	
	/**
	 * Maps a sort name to its column, ignoring case, so name or NAME yields pn.name. Any other
	 * value, including an empty string, makes SortField.valueOf throw IllegalArgumentException.
	 */
	private String validateField(String field) {
		return SortField.valueOf(field.toUpperCase()).getColumn();
	}

	/**
	 * Values of zero or below for startAt and limit mean no offset and no limit. For example,
	 * startAt 0 and limit 50 adds only LIMIT ?. Any positive value requires orderBy, or
	 * getQueryArgs throws.
	 */
	@Override
	public ListenableFuture<List<Machine>> getAll(String orderBy, boolean includeDeleted, int startAt, int limit) throws DataAccessException {		
		NodeQueryParameters queryParams = new NodeQueryParameters();
		queryParams.setOrderBy(orderBy);
		queryParams.setIncludeDeleted(includeDeleted);
		if (startAt > 0) {
			queryParams.setOffset(startAt);
		}
		if (limit > 0) {
			queryParams.setLimit(limit);
		}
		return this.getAll(queryParams);
	}

	/**
	 * Allowed ORDER BY targets and their columns. Adding a constant makes a new sort name
	 * acceptable to validateField.
	 */
	private enum SortField {
		NAME("pn.name");

		String column;

		SortField(String column) {
			this.column = column;
		}

		public String getColumn() {
			return column;
		}
	}

	/**
	 * Maps one joined row to a Machine and, when deep, links its VMS, domain and host through the
	 * other DAOs. Each getRowMapper call creates a new mapper, so the lookups cached here are
	 * shared only between rows mapped by the same instance.
	 */
	private class MachineRowMapper implements RowMapper<Machine> {

		/**
		 * Caches the lookup future per id, so rows with the same vmsid share one fetch. The cache
		 * has no size bound, and the host and domain caches below work the same way.
		 */
		private final LoadingCache<Integer, ListenableFuture<VirtualManagementSystem>> vmsCache = CacheBuilder.newBuilder()
                .build(
                        new CacheLoader<Integer, ListenableFuture<VirtualManagementSystem>>() {
                          @Override
                          public ListenableFuture<VirtualManagementSystem> load(Integer id) throws Exception {
                            return JdbcNodeDaoImpl.this.getVirtualManagementSystemDao().getById(id);
                          }
                        });
		private final LoadingCache<Integer, ListenableFuture<Host>> hostCache = CacheBuilder.newBuilder()
				.build(
						new CacheLoader<Integer, ListenableFuture<Host>>() {
							@Override
							public ListenableFuture<Host> load(Integer id) throws Exception {
								return JdbcNodeDaoImpl.this.getHostDao().getById(id);
							}
						});
		private final LoadingCache<Integer, ListenableFuture<Domain>> domainCache = CacheBuilder.newBuilder()
				.build(
						new CacheLoader<Integer, ListenableFuture<Domain>>() {
							@Override
							public ListenableFuture<Domain> load(Integer id) throws Exception {
								return JdbcNodeDaoImpl.this.getDomainDao().getById(id);
							}
						});
		private final boolean deep;

		private MachineRowMapper(boolean deep) {
			this.deep = deep;
		}

		@Override
		public Machine mapRow(ResultSet rs, int rowNum) throws SQLException {
			Machine mach = new Machine();
			// Linked lookups are started before the scalar columns are read and awaited at the
			// end, so they can run while the row is copied. A failed lookup is logged and leaves
			// that link unset rather than failing the row.
			Object optionalValue = rs.getObject("vmsid");
			ListenableFuture<VirtualManagementSystem> vmsFuture = null;
			if ((optionalValue != null) && deep) {
				if (JdbcNodeDaoImpl.this.getVirtualManagementSystemDao() != null) {
					try {
						vmsFuture = vmsCache.get((Integer) optionalValue);
					} catch (ExecutionException e) {
						JdbcNodeDaoImpl.this.getLog().warn("Failed to fetch associated VMS: {}", optionalValue);
					}
				} else {
					JdbcNodeDaoImpl.this.getLog()
							.error("Cannot fetch associated VMS " + optionalValue + ", no VMS DAO defined");
				}
			}
			optionalValue = rs.getObject("domainid");
			ListenableFuture<Domain> domainFuture = null;
			if ((optionalValue != null) && deep) {
				if (JdbcNodeDaoImpl.this.getDomainDao() != null) {
					try {
						domainFuture = domainCache.get((Integer) optionalValue);
					} catch (ExecutionException e) {
						JdbcNodeDaoImpl.this.getLog().warn("Failed to fetch associated domain: {}", optionalValue);
					}
				} else {
					JdbcNodeDaoImpl.this.getLog()
							.error("Cannot fetch associated domain " + optionalValue + ", no domain DAO defined");
				}
			}
			optionalValue = rs.getObject("vmhost_id");
			ListenableFuture<Host> hostFuture = null;
			if ((optionalValue != null) && deep) {
				if (JdbcNodeDaoImpl.this.getHostDao() != null) {
					try {
						hostFuture = hostCache.get((Integer) optionalValue);
					} catch (ExecutionException e) {
						JdbcNodeDaoImpl.this.getLog().warn("Failed to fetch associated host: {}", optionalValue);
					}
				} else {
					JdbcNodeDaoImpl.this.getLog()
							.error("Cannot fetch associated host " + optionalValue + ", no host DAO defined");
				}
			}
			// getInt returns 0 when the column is NULL, so a node without a sid maps to system id
			// 0.
			mach.setId(rs.getInt("id"));
			mach.setImportTime(rs.getTimestamp("importtime"));
			mach.setCreationTime(rs.getTimestamp("creation_time"));
			mach.setUpdateTime(rs.getTimestamp("update_time"));
			mach.setDeleteTime(rs.getTimestamp("delete_time"));
			mach.setFullyQualifiedName(rs.getString("fqmn"));
			mach.setName(rs.getString("name"));
			mach.setSystemId(rs.getInt("sid"));
			mach.setHardwareProfile(rs.getString("activationcode"));
			mach.setStation(rs.getBoolean("is_station"));
			mach.setConnectorIdVersion(rs.getString("ihostversion"));
			mach.setDistinguishedName(rs.getString("dn"));
			// The stored ordinal indexes VmType.values(), so the enum's constant order must not
			// change. An out-of-range number throws.
			optionalValue = rs.getObject("vmtype");
			if (optionalValue != null && optionalValue instanceof Number) {
				mach.setVmType(VmType.values()[((Number) optionalValue).intValue()]);
			}
			if (vmsFuture != null) {
				mach.setOwner(JdbcNodeDaoImpl.this.getFutureValue(vmsFuture));
			}
			if (domainFuture != null) {
				mach.setDomain(JdbcNodeDaoImpl.this.getFutureValue(domainFuture));
			}
			if (hostFuture != null) {
				mach.setCurrentHost(JdbcNodeDaoImpl.this.getFutureValue(hostFuture));
			}
			// The VMS-specific id is derived back from the stored hardware profile by the
			// converter for the VM type. Without a converter it stays unset and a warning is
			// logged.
			if (mach.getVmType() != null && StringUtils.isNotEmpty(mach.getHardwareProfile())) {
				HardwareProfileConverter hwProfileConverter = JdbcNodeDaoImpl.this
						.getHardwareProfileConverterUtil()
						.getHardwareProfileConverterForVmType(new VmType[] { mach.getVmType() });
				if (hwProfileConverter != null) {
					mach.setVirtualManagementSystemId(hwProfileConverter.toVirtualManagementSystemId(mach.getHardwareProfile()));
				} else {
					JdbcNodeDaoImpl.this.getLog().warn("No HW profile converter found for type: {}",
							mach.getVmType());
				}						
			}
			mach.setLastContactTime(rs.getTimestamp("lastcontact"));
			return mach;
		}
	}
}
