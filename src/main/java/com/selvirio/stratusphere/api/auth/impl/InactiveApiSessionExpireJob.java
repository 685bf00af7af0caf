/*
 * Quartz job that looks up the DefaultAuthApiServiceImpl instance stored under that class's name
 * and calls its purgeInactiveSessions. DisallowConcurrentExecution stops runs of the same job
 * detail from overlapping.
 */
package com.selvirio.stratusphere.api.auth.impl;

import com.selvirio.objectbase.AbstractLoggingObject;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@DisallowConcurrentExecution
public class InactiveApiSessionExpireJob extends AbstractLoggingObject implements Job {

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    // The merged map joins job-detail and trigger data, with trigger entries overriding.
    JobDataMap dataMap = context.getMergedJobDataMap();
    DefaultAuthApiServiceImpl defaultAuthApiService = (DefaultAuthApiServiceImpl) dataMap
        .get(DefaultAuthApiServiceImpl.class.getName());
    if (defaultAuthApiService != null) {
      defaultAuthApiService.purgeInactiveSessions();
    } else {
      throw new IllegalArgumentException("Missing Service reference");
    }
  }
}
