/*
 * Holds the reporting service settings (API endpoint, response compression and field mappings)
 * loaded from a JSON file, and keeps them current as that file changes. init loads the file and
 * registers it with the file monitor over the event bus. Later FileEvents for the same path cause
 * a reparse, and the new values are copied into this instance under a Monitor before a reload
 * event is posted. Each getter and setter takes the same Monitor, so a read waits until a reload
 * in progress finishes. Instances built as externally immutable reject setter calls, which leaves
 * reloads as the only way their values change.
 */
package com.selvirio.stratusphere.api.reporting.impl.config;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.Monitor;
import com.google.gson.Gson;
import com.selvirio.common.eventbus.AbstractEventBusUser;
import com.selvirio.common.fam.FileEvent;
import com.selvirio.common.fam.FileMonitoringRestartedEvent;
import com.selvirio.common.fam.MonitorFileEvent;
import com.selvirio.stratusphere.api.reporting.ReportingServiceConfigurationReloadedEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ServiceConfiguration extends AbstractEventBusUser {

    /**
     * Guards apiTarget, compressResponse and fieldConfiguration. It is transient so Gson skips it
     * when parsing the JSON file.
     */
    private final transient Monitor initMonitor = new Monitor();
    private String jsonConfigFile;
    /**
     * When true the public setters throw, and only initConfig can replace the values.
     */
    private boolean externallyImmutable;
    private String apiTarget;
    private boolean compressResponse;
    private Collection<FieldConfiguration> fieldConfiguration;

    public ServiceConfiguration() {
    }

    public ServiceConfiguration(String jsonConfigFile) throws FileNotFoundException {
        this.jsonConfigFile = jsonConfigFile;
    }

    public ServiceConfiguration(String jsonConfigFile, boolean externallyImmutable) throws FileNotFoundException {
        this.jsonConfigFile = jsonConfigFile;
        this.externallyImmutable = externallyImmutable;
    }

    /**
     * Parses the named file and records its path on the result. The reader is closed even when
     * parsing fails, and a missing file raises FileNotFoundException from FileReader.
     */
    public static ServiceConfiguration fromJson(String jsonConfigFile) throws FileNotFoundException {
        Reader r = null;
        ServiceConfiguration sc = null;
        try {
            r = new BufferedReader(new FileReader(jsonConfigFile));
            sc = fromJson(r);
            sc.jsonConfigFile = jsonConfigFile;
        } finally {
            if (r != null) IOUtils.closeQuietly(r);
        }

        return sc;
    }

    public static ServiceConfiguration fromJson(Reader reader) {
        // Gson fills the fields by name. Each table mapping is then given a back-reference to its
        // owning field, so code holding only a FieldTableConfiguration can reach the field.
        ServiceConfiguration sc = new Gson().fromJson(reader, ServiceConfiguration.class);
        if (sc.getFieldConfiguration() != null) {
            sc.getFieldConfiguration().stream().forEach(fc -> {
                if (fc.getTableConfiguration() != null) {
                    fc.getTableConfiguration().forEach(ftc -> {
                        ftc.setFieldConfig(fc);
                    });
                }
            });
        }
        return sc;
    }

    /**
     * Loads the file first, then calls the restart handler directly with a null event to request
     * monitoring. That handler ignores its argument, and jsonConfigFile must already be set.
     */
    public void init() throws FileNotFoundException {
        initConfig();
        onFamReloadEvent(null);
    }

    @Subscribe
    public void configFileChanged(FileEvent e) {
        // Matches against the event file's absolute path, so jsonConfigFile must be stored as an
        // absolute path for reloads to happen.
        if (StringUtils.isNotEmpty(getJsonConfigFile()) &&
                e.getFile().getAbsolutePath().equals(getJsonConfigFile())) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Config file updated, reloading");
            }
            try {
                initConfig();
            } catch (FileNotFoundException fnfe) {
                getLog().error("File not found on config file change for file {}, keeping existing config",
                        e.getFile(), fnfe);
            }
        }
    }

    @Subscribe
    public void onFamReloadEvent(FileMonitoringRestartedEvent evt) {
        if (getEventBus() != null &&
                StringUtils.isNotEmpty(getJsonConfigFile())) {

            File jsonConfigFile = new File(getJsonConfigFile());
            // Unlike a reload, a missing file here throws, since there is nothing to watch.
            if (!jsonConfigFile.exists()) {
                throw new IllegalStateException("Configuration file " + getJsonConfigFile() + " does not exist");
            }
            // Asks the file monitor to watch the file by directory and name, so that changes can
            // come back as FileEvents to configFileChanged.
            getEventBus().post(new MonitorFileEvent(this, jsonConfigFile.getParent(), jsonConfigFile.getName()));
        }
    }

    private void initConfig() throws FileNotFoundException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initializing config from file: {}", getJsonConfigFile());
        }
        initMonitor.enter();
        try {
            // Parses into a separate instance and checks it before copying anything. A new config
            // with an empty apiTarget is ignored as a whole, leaving all three fields unchanged.
            ServiceConfiguration newSc = ServiceConfiguration.fromJson(getJsonConfigFile());
            if (StringUtils.isNotEmpty(newSc.getApiTarget())) {
                this.apiTarget = newSc.getApiTarget();
                this.compressResponse = newSc.isCompressResponse();
                this.fieldConfiguration = newSc.getFieldConfiguration();
                if (getEventBus() != null) {
                    // The event is posted while the Monitor is still held. Subscribers that run on
                    // this thread and call the getters can still enter it, because Guava's Monitor
                    // is reentrant.
                    getEventBus().post(new ReportingServiceConfigurationReloadedEvent(this));
                }
            } else {
                getLog().warn("Updated config had null api target, ignoring");
            }
        } finally {
            initMonitor.leave();
        }
    }

    public String getJsonConfigFile() {
        return jsonConfigFile;
    }

    public String getApiTarget() {
        initMonitor.enter();
        try {
            return apiTarget;
        } finally {
            initMonitor.leave();
        }
    }

    public void setApiTarget(String apiTarget) {
        // Throws before taking the lock; the same check guards the other two setters.
        if (externallyImmutable) {
            throw new IllegalArgumentException("Object is externally immutable");
        }

        initMonitor.enter();
        try {
            this.apiTarget = apiTarget;
        } finally {
            initMonitor.leave();
        }
    }

    public boolean isCompressResponse() {
        initMonitor.enter();
        try {
            return compressResponse;
        } finally {
            initMonitor.leave();
        }
    }

    public void setCompressResponse(boolean compressResponse) {
        if (externallyImmutable) {
            throw new IllegalArgumentException("Object is externally immutable");
        }

        initMonitor.enter();
        try {
            this.compressResponse = compressResponse;
        } finally {
            initMonitor.leave();
        }
    }

    public Collection<FieldConfiguration> getFieldConfiguration() {
        initMonitor.enter();
        try {
            return fieldConfiguration;
        } finally {
            initMonitor.leave();
        }
    }

    public void setFieldConfiguration(Collection<FieldConfiguration> fieldConfiguration) {
        if (externallyImmutable) {
            throw new IllegalArgumentException("Object is externally immutable");
        }

        initMonitor.enter();
        try {
            this.fieldConfiguration = fieldConfiguration;
        } finally {
            initMonitor.leave();
        }
    }
}
