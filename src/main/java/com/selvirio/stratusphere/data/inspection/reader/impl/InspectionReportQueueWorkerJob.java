/*
 * Quartz job that pulls the queue and event bus from its merged job data and posts each queued
 * report map to the bus as an InspectionReportReadEvent, returning once the queue stays empty for
 * 30 seconds or the thread is interrupted.
 */
package com.selvirio.stratusphere.data.inspection.reader.impl;

import com.selvirio.common.eventbus.EventBus;
import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.data.inspection.reader.InspectionReportReadEvent;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class InspectionReportQueueWorkerJob extends AbstractLoggingObject implements Job {

    public void execute(JobExecutionContext context) throws JobExecutionException {
        Map<String,?> reportData = null;
        EventBus eventBus = (EventBus) context.getMergedJobDataMap().get("eventBus");
        BlockingQueue<Map<String, ?>> parsedReportQueue = (BlockingQueue<Map<String, ?>>) context.getMergedJobDataMap().get("parsedReportQueue");
        // If either entry is missing from the job data, the run returns at once.
        while (eventBus != null && parsedReportQueue != null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Processing queue, size {}", parsedReportQueue.size());
            }
            try {
                // poll waits up to 30 seconds; with 3 reports queued, a run posts 3 events and
                // ends after the next 30-second empty wait.
                if ((reportData = parsedReportQueue.poll(30000, TimeUnit.MILLISECONDS)) != null) {
                    eventBus.post(new InspectionReportReadEvent(this, reportData));
                } else {
                    // Stop once the queue stays empty until the poll times out
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Timeout on queue");
                    }
                    break;
                }
            } catch (InterruptedException e) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Interrupted waiting on queue");
                }
                break;
            }
        }
    }
}
