/*
 * Polls the vSphere event manager for events in the window since the last check, turns new VM,
 * host and datastore events into VirtualManagementSystemEvents and posts them on the event bus.
 * The polling state lives on the ConnectionInstance: the window start (last event check) and the
 * highest event key already handled. runImpl builds the time filter, queries events, and skips
 * keys at or below the stored maximum. Each new event goes to the converter that matches its type,
 * which resolves the affected object through ManagedEntityUtil. Both state values are saved only
 * after the whole batch succeeds.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.vmware;

import com.selvirio.common.eventbus.EventBus;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.stratusphere.dao.vms.connector.VirtualManagementSystemEvent;
import com.selvirio.stratusphere.dao.vms.connector.VirtualManagementSystemEventType;
import com.selvirio.stratusphere.model.vms.Host;
import com.selvirio.stratusphere.model.vms.VirtualMachine;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;
import com.vmware.vim25.DatastoreDestroyedEvent;
import com.vmware.vim25.DatastoreEvent;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByTime;
import com.vmware.vim25.HostEvent;
import com.vmware.vim25.HostRemovedEvent;
import com.vmware.vim25.VmCreatedEvent;
import com.vmware.vim25.VmEvent;
import com.vmware.vim25.VmPoweredOffEvent;
import com.vmware.vim25.VmPoweredOnEvent;
import com.vmware.vim25.VmRemovedEvent;
import com.vmware.vim25.VmRenamedEvent;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quartz.DisallowConcurrentExecution;

@DisallowConcurrentExecution
class VmwareEventMonitor extends AbstractConnectionInstanceMonitor
{
    // Matches messages like: Removed <vm name> on <host>
    private final static Pattern VM_REMOVED_PATTERN = Pattern.compile("Removed\\s+(.*)\\s+on.*");

    VmwareEventMonitor(ConnectionInstance ci, EventBus eventBus, PropertiesUtil propertiesUtil,
                              String propertiesFile)
    {
        super(ci, eventBus, propertiesUtil, propertiesFile);
    }

    /**
     * Returns the Quartz job type that is bound to this monitor.
     */
    @Override
    protected Class getJobClass()
    {
        return VmwareEventMonitorJob.class;
    }

    /**
     * The window runs from the previous check to now. Its end time is later saved as the next
     * start, so consecutive windows share a boundary and already-seen events must be filtered by
     * key.
     */
    private EventFilterSpec createEventFilterSpec(Calendar lastEventCheck)
    {
        final EventFilterSpec spec = new EventFilterSpec();

        final EventFilterSpecByTime timeSpec = new EventFilterSpecByTime();
        timeSpec.setBeginTime(lastEventCheck);
        timeSpec.setEndTime(Calendar.getInstance());
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Getting all events between " + timeSpec.getBeginTime().getTime() + " and " +
                    timeSpec.getEndTime().getTime());
        }

        spec.setTime(timeSpec);
        return spec;
    }

    @Override
    protected boolean isPreventConcurrentExecution()
    {
        return true;
    }

    /**
     * Any failure is logged, and the stored window start and max key are left unchanged. The next
     * run queries again from the old start, so events already posted before the failure are
     * processed again.
     */
    @Override
    protected void runImpl()
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Asking for events");
        }

        final ConnectionInstance ci = getConnectionInstance();
        VirtualManagementSystem vms = null;
        try
        {
            vms = ci.getVirtualManagementSystem();
            final EventFilterSpec efs = createEventFilterSpec(ci.getLastEventCheck());

            final Event[] events = ci.getServiceInstance().getEventManager().queryEvents(efs);
            // This running maximum is compared with the stored value, which stays fixed for the
            // whole batch.
            long maxKey = ci.getMaxEventKey();
            if (events != null)
            {
                for (Event event : events)
                {
                    // Only keys above the maximum from earlier runs are handled; for example, with
                    // 500 stored, key 500 is skipped and 501 is posted.
                    if (event.getKey() > ci.getMaxEventKey())
                    {
                        if (getLog().isDebugEnabled())
                        {
                            getLog().debug("Event Read.  Key = " + event.getKey() +
                                    ", type = " + event.getClass().getSimpleName() +
                                    ", time = " + event.getCreatedTime().getTime() +
                                    ", message = " + event.getFullFormattedMessage());
                        }

                        // Without an event bus, events are still counted into maxKey, so they are
                        // never handled on a later run.
                        if (getEventBus() != null)
                        {
                            final VirtualManagementSystemEvent vmsEvt = createVirtualManagementSystemEvent(vms, event);
                            if (vmsEvt != null)
                            {
                                getEventBus().post(vmsEvt);
                            }
                        }
                        maxKey = Math.max(maxKey, event.getKey());
                    } else
                    {
                        if (getLog().isTraceEnabled())
                        {
                            getLog().trace("Ignoring seen event " + event.getKey());
                        }
                    }
                }

                if (getLog().isTraceEnabled())
                {
                    getLog().trace("Setting max key to " + maxKey);
                }
                // The maximum is updated only when the query returned an array.
                ci.setMaxEventKey(maxKey);
            }

            // The window start moves to this query's end time even when no events came back.
            ci.setLastEventCheck(efs.getTime().endTime);
        } catch (RemoteException | RuntimeException | MalformedURLException | ExecutionException |
                InterruptedException e)
        {
            getLog().error("Failed to query events for: " + ((vms != null) ? vms.getName() : null), e);
        }
    }

    /**
     * A removed VM can no longer be looked up, so a stub is built instead. Its name comes from the
     * event message and its host from the cache. When the message does not match, the name stays
     * unset.
     */
    private VirtualMachine createDeletedVirtualMachine(VmRemovedEvent evt)
            throws RemoteException, MalformedURLException, ExecutionException, InterruptedException
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Handling removed VM");
        }
        final VirtualMachine vm = new VirtualMachine();
        // The greedy group keeps text up to the last " on"; for example, "Removed db on prod on
        // esx7" gives "db on prod".
        Matcher m = VM_REMOVED_PATTERN.matcher(evt.getFullFormattedMessage());
        if (m.matches())
        {
            if (getLog().isTraceEnabled())
            {
                getLog().trace("Found VM name: " + m.group(1));
            }
            vm.setName(m.group(1));
        }
        vm.setCurrentHost((Host) getManagedEntityUtil().toObject(evt.getHost().getHost()));
        return vm;
    }

    /**
     * The VM event subclass decides the event type. The object is the stub for removals and the
     * cached model otherwise, and can be null if the VM is no longer found.
     */
    private VirtualManagementSystemEvent populateVmVirtualManagementSystemEvent(VmEvent evt,
            VirtualManagementSystemEvent vmsEvt) throws RemoteException, MalformedURLException, ExecutionException,
            InterruptedException
    {
        if (evt instanceof VmPoweredOnEvent)
        {
            vmsEvt.setType(VirtualManagementSystemEventType.POWERED_ON);
        } else if (evt instanceof VmPoweredOffEvent)
        {
            vmsEvt.setType(VirtualManagementSystemEventType.POWERED_OFF);
        } else if (evt instanceof VmCreatedEvent)
        {
            vmsEvt.setType(VirtualManagementSystemEventType.CREATED);
        } else if (evt instanceof VmRemovedEvent)
        {
            vmsEvt.setType(VirtualManagementSystemEventType.DELETED);
        } else if (evt instanceof VmRenamedEvent)
        {
            vmsEvt.setType(VirtualManagementSystemEventType.RENAMED);
        } else
        {
            vmsEvt.setType(VirtualManagementSystemEventType.UNCATEGORIZED);
        }
        vmsEvt.setObject((evt instanceof VmRemovedEvent) ? createDeletedVirtualMachine((VmRemovedEvent) evt) : getManagedEntityUtil().toObject(
                evt.getVm().getVm()));
        return vmsEvt;
    }

    /**
     * HostRemovedEvent produces null, so nothing is posted. Every other host event is posted as
     * UNCATEGORIZED with the host resolved through the cache.
     */
    private VirtualManagementSystemEvent populateHostVirtualManagementSystemEvent(HostEvent evt,
            VirtualManagementSystemEvent vmsEvt) throws RemoteException, MalformedURLException, ExecutionException,
            InterruptedException
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Converting VMware Host event " + evt + " to VMS event for processing");
        }
        // Don't make a cache exist if it was just removed
        if (evt instanceof HostRemovedEvent)
        {
            return null;
        } else
        {
            vmsEvt.setType(VirtualManagementSystemEventType.UNCATEGORIZED);
            vmsEvt.setObject(getManagedEntityUtil().toObject(evt.getHost().getHost()));
        }
        return vmsEvt;
    }

    /**
     * DatastoreDestroyedEvent produces null, so nothing is posted. Every other datastore event is
     * posted as UNCATEGORIZED with its datastore resolved through the cache.
     */
    private VirtualManagementSystemEvent populateDatastoreVirtualManagementSystemEvent(DatastoreEvent evt,
            VirtualManagementSystemEvent vmsEvt) throws RemoteException, MalformedURLException, ExecutionException,
            InterruptedException
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Converting VMware datastore event " + evt + " to VMS event for processing");
        }
        // Don't make a cache exist if it was just removed
        if (evt instanceof DatastoreDestroyedEvent)
        {
            return null;
        } else
        {
            vmsEvt.setType(VirtualManagementSystemEventType.UNCATEGORIZED);
            vmsEvt.setObject(getManagedEntityUtil().toObject(evt.getDatastore().getDatastore()));
        }
        return vmsEvt;
    }

    /**
     * The common fields are filled first, and then one type-specific converter is chosen. Events
     * that are not VM, host or datastore events return null, which the caller skips.
     */
    private VirtualManagementSystemEvent createVirtualManagementSystemEvent(VirtualManagementSystem vms, Event evt)
            throws RemoteException, MalformedURLException, ExecutionException,
            InterruptedException
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Converting VMware VM event " + evt + " to VMS event for processing");
        }
        VirtualManagementSystemEvent vmsEvt = new VirtualManagementSystemEvent();
        vmsEvt.setVirtualManagementSystem(vms);
        vmsEvt.setDetailMessage(evt.getFullFormattedMessage());
        vmsEvt.setTime(evt.getCreatedTime().getTime());

        if (evt instanceof VmEvent)
        {
            vmsEvt = populateVmVirtualManagementSystemEvent((VmEvent) evt, vmsEvt);
        } else if (evt instanceof HostEvent)
        {
            vmsEvt = populateHostVirtualManagementSystemEvent((HostEvent) evt, vmsEvt);
        } else if (evt instanceof DatastoreEvent)
        {
            vmsEvt = populateDatastoreVirtualManagementSystemEvent((DatastoreEvent) evt, vmsEvt);
        } else
        {
            if (getLog().isTraceEnabled())
            {
                getLog().trace("Unhandled or unsupported event type");
            }
            vmsEvt = null;
        }

        if (getLog().isTraceEnabled())
        {
            getLog().trace("Created event: " + vmsEvt);
        }

        return vmsEvt;
    }

}
