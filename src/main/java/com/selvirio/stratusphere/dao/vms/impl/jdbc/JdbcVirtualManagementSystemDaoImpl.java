/*
 * Reads virtual management system records from a configuration table, joining each to its optional
 * metric-import job to derive a poll period in minutes. Every query here extends one shared select
 * that skips rows whose delete time is set, then narrows the results by type or id. The queries go
 * to the inherited getAll and getByIdQuery hooks, which return futures. A single stateless row
 * mapper turns each row into a model object.
 */
package com.selvirio.stratusphere.dao.vms.impl.jdbc;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractIntegerIdentifiableJdbcDaoImpl;
import com.selvirio.stratusphere.dao.vms.VirtualManagementSystemDao;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystemType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

/**
 * DAO implementation for storing VMS data in a relational database.
 */
public class JdbcVirtualManagementSystemDaoImpl extends AbstractIntegerIdentifiableJdbcDaoImpl<VirtualManagementSystem>
      implements VirtualManagementSystemDao
   {
   private static final String TABLE_NAME = "tnt_config.virtualmanagementsystem";
   /**
    * One stateless instance is shared by every query and thread, so the mapper must keep no
    * per-row fields.
    */
   private static final RowMapper VMS_ROW_MAPPER = new VirtualManagementSystemRowMapper();

   /**
    * The integer division turns the job schedule into whole minutes and truncates: 300000 gives 5,
    * 90000 gives 1. A VMS with no matching job still appears, with a null period.
    */
   private static final String SELECT_COMMON =
         "select vms.*, (job.schedule::int / 60000) as metric_poll_period_min " +
               "from " + TABLE_NAME + " vms " +
               // Left outer join as if metric poll is turned off (not yet started periodically
               // then the job won't be present.
               "left outer join tnt_config.job job on (vms.hoststatimportjobid = job.id) where vms.delete_time is null";

   @Override
   protected String getTableName()
      {
      return TABLE_NAME;
      }

   @Override
   protected RowMapper<VirtualManagementSystem> getRowMapper()
      {
      return VMS_ROW_MAPPER;
      }

   @Override
   public ListenableFuture<List<VirtualManagementSystem>> getAll() throws DataAccessException
      {
      // Passing null arguments and types runs the shared select unfiltered, returning every row
      // that is not soft-deleted.
      return getAll(SELECT_COMMON, null, null);
      }

   @Override
   public ListenableFuture<List<VirtualManagementSystem>> getAll(VirtualManagementSystemType ofType)
         throws DataAccessException
      {
      // The type is stored as its enum ordinal, matching the way mapRow reads it back.
      return getAll(
            SELECT_COMMON + " and vms.type = ?",
            new Object[]{ofType.ordinal()},
            new int[]{Types.INTEGER}
      );
      }

   @Override
   protected String getByIdQuery()
      {
      // Because this query reuses the shared filter, a soft-deleted row is not found by id.
      return SELECT_COMMON + " and vms.id = ?";
      }

   private static final class VirtualManagementSystemRowMapper implements RowMapper<VirtualManagementSystem>
      {
      @Override
      public VirtualManagementSystem mapRow(ResultSet resultSet, int rowNum) throws SQLException
         {
         VirtualManagementSystem vms = new VirtualManagementSystem();
         vms.setId(resultSet.getInt("id"));
         vms.setName(resultSet.getString("name"));
         vms.setIpHostname(resultSet.getString("iphostname"));
         vms.setPort(resultSet.getInt("port"));
         vms.setEncrypted(resultSet.getBoolean("encrypted"));
         vms.setAdministratorName(resultSet.getString("adminname"));
         vms.setAdministratorPassword(resultSet.getString("adminpass"));
         vms.setCreationTime(resultSet.getTimestamp("creation_time"));
         vms.setUpdateTime(resultSet.getTimestamp("update_time"));
         vms.setDeleteTime(resultSet.getTimestamp("delete_time"));
         // Reordering or removing enum constants changes the meaning of stored rows. An
         // out-of-range value throws ArrayIndexOutOfBoundsException.
         vms.setType(VirtualManagementSystemType.values()[resultSet.getInt("type")]);
         // getObject keeps the null from the left join, so the poll period stays unset instead of
         // becoming the 0 that getInt would give.
         Object metricPollPeriod = resultSet.getObject("metric_poll_period_min");
         if (metricPollPeriod != null) {
            vms.setMetricPollPeriodMin(((Number) metricPollPeriod).intValue());
         }
         vms.setVirtualMachineStatPattern(resultSet.getString("vm_stat_pattern"));
         vms.setHostStatPattern(resultSet.getString("host_stat_pattern"));
         vms.setDatastoreStatPattern(resultSet.getString("datastore_stat_pattern"));
         vms.setMetricSampleIntervalMin(resultSet.getInt("stat_interval_min"));
         vms.setVirtualMachineExcludePatterns(resultSet.getString("vmignorepatterns"));
         return vms;
         }
      }
   }
