/*
 * Exposes REST endpoints for checking, downloading, uploading and installing update images,
 * carrying out the work through configured external commands. Each job endpoint puts a new
 * UpdateStatus into a ten-minute cache keyed by its id and returns it at once. A worker on a
 * scheduled executor then changes that same object in place, so the status endpoint shows its
 * progress. A static flag lets only one download, update or install run at a time. File-change
 * events keep the current version and installed-version set up to date, and destroy/init carry the
 * status cache across restarts through JSON files in the system temp directory.
 */
package com.selvirio.stratusphere.api.update.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.Subscribe;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Monitor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.selvirio.common.executorservice.ListeningScheduledExecutorServiceFactory;
import com.selvirio.common.fam.FileEvent;
import com.selvirio.common.fam.MonitorFileEvent;
import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.stratusphere.api.update.UpdateApiService;
import com.selvirio.stratusphere.api.update.UpdateAvailabilty;
import com.selvirio.stratusphere.api.update.UpdateState;
import com.selvirio.stratusphere.api.update.UpdateStatus;
import com.selvirio.stratusphere.api.update.UpdateVersion;
import com.selvirio.stratusphere.session.AdminSessionRequired;
import com.selvirio.stratusphere.session.SessionRequired;
import com.selvirio.stratusphere.session.UiSessionRequired;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.FileSystem;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;

@Produces("application/json")
@SessionRequired
@AdminSessionRequired
@UiSessionRequired
public class DefaultUpdateApiServiceImpl extends AbstractRestServiceImpl implements UpdateApiService {
    /**
     * Accepts names made only of digits and dots: "5.8.2" matches, while "5.8.2-beta" or "latest"
     * do not; used to pick installed version directories.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("[\\.\\d]+");
    // allow only one upgrade or install at a time
    private static AtomicBoolean UPDATE_IN_PROGRESS = new AtomicBoolean(false);
    /**
     * Static guard so that at most one installed-version scan runs at a time across instances;
     * entered with tryEnter, so a second caller skips instead of waiting.
     */
    private static final Monitor INSTALLED_REFRESH_MONITOR = new Monitor();
    /**
     * command to run to install upgrade image
     */
    private String installUpgradeImageCommand;
    /**
     * Run as-is by downloadUpdate; its exit code decides COMPLETE versus ERROR.
     */
    private String downloadUpgradeImageCommand;
    /**
     * location to place uploaded file temporarily
     */
    private String temporaryDirectory;
    /**
     * status cache
     */
    private Cache<String, UpdateStatus> statusCache;
    /**
     * service by which to execute processes
     */
    private ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory;
    /**
     * Directory whose digit-and-dot named subdirectories count as installed versions; also watched
     * for changes, and compared as a plain string against a changed file's parent path.
     */
    private String installedDirectory;
    /**
     * Run as-is by updateLatest.
     */
    private String updateLatestCommand;

    /**
     * File read by isUpdateAvailable for whitespace-separated version and build of the online
     * update.
     */
    private String updateDetailsFilename;
    /**
     * File whose trimmed text decides whether an online update exists; see isUpdateAvailable.
     */
    private String updateStatusFilename;
    /**
     * MessageFormat template whose argument 0 is replaced by a package path inside a version
     * directory; it must print just the build number.
     */
    private String imageBuildNumberCommand;
    /**
     * Must print "version-build", for example "5.8.2-4321".
     */
    private String currentVersionCommand;
    /**
     * Path of the file whose modification triggers a rerun of the current-version command.
     */
    private String currentVersionMonitorFile;
    private FileSystem fileSystem;
    /**
     * Replaced whole by setCurrentVersion, so readers on request threads see either the old or the
     * new value, never a half-built one.
     */
    private AtomicReference<UpdateVersion> currentVersion = new AtomicReference<>();
    /**
     * Holds a fresh set built on each scan, never changed after publishing; stays null until the
     * first successful scan.
     */
    private AtomicReference<Set<UpdateVersion>> installedVersions = new AtomicReference<>();

    public String getCurrentVersionMonitorFile() {
        return currentVersionMonitorFile;
    }

    public void setCurrentVersionMonitorFile(String currentVersionMonitorFile) {
        this.currentVersionMonitorFile = currentVersionMonitorFile;
    }

    public String getCurrentVersionCommand() {
        return currentVersionCommand;
    }

    public void setCurrentVersionCommand(String currentVersionCommand) {
        this.currentVersionCommand = currentVersionCommand;
    }

    public String getImageBuildNumberCommand() {
        return imageBuildNumberCommand;
    }

    public void setImageBuildNumberCommand(String imageBuildNumberCommand) {
        this.imageBuildNumberCommand = imageBuildNumberCommand;
    }

    public String getUpdateDetailsFilename() {
        return updateDetailsFilename;
    }

    public void setUpdateDetailsFilename(String updateDetailsFilename) {
        this.updateDetailsFilename = updateDetailsFilename;
    }

    public String getUpdateLatestCommand() {
        return updateLatestCommand;
    }

    public void setUpdateLatestCommand(String updateLatestCommand) {
        this.updateLatestCommand = updateLatestCommand;
    }

    public String getInstalledDirectory() {
        return installedDirectory;
    }

    public void setInstalledDirectory(String installedDirectory) {
        this.installedDirectory = installedDirectory;
    }

    /**
     * Must be called after every setter has run, because it reads the monitor file path and
     * installed directory and runs the version commands. The cache is built first because
     * rebuildStatusCache fills it. The two MonitorFileEvents name this object as the target, so
     * the matching FileEvents come back through onFileChange. An invalid installed directory makes
     * the scan throw IllegalStateException out of init.
     */
    public void init() {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initializing");
        }
        // Expiry counts from the single put at job start; workers only mutate the cached object,
        // so later state changes do not extend its life.
        statusCache = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();

        // set up monitor for current version changes
        final File currentVersionMonitorFile = new File(getCurrentVersionMonitorFile());
        // The watch is set on the parent directory with the file name as a filter, so the file's
        // parent must be a real directory.
        getEventBus().post(new MonitorFileEvent(this, currentVersionMonitorFile.getParent(), currentVersionMonitorFile.getName()));
        // setup monitor for installed version changes
        getEventBus().post(new MonitorFileEvent(this, getInstalledDirectory(), null));
        // set initial versions
        setCurrentVersion();
        setInstalledVersions();
        // check for writes of status cache
        rebuildStatusCache();
    }

    /**
     * Reloads statuses saved by destroy: any file in java.io.tmpdir whose name starts with this
     * class's simple name plus "_Status" and ends with ".cache" is parsed as a JSON map of id to
     * status and put back into the cache.
     */
    private void rebuildStatusCache() {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Determining whether to rebuild status cache");
        }
        File tmpDir = FileUtils.getTempDirectory();
        if (getLog().isTraceEnabled()) {
            getLog().trace("Looking for cache files in directory {}", tmpDir);
        }

        //get the list of status cache files in the tmp dir
        Map<String, UpdateStatus> cacheMap = null;
        UpdateStatus status = null;

        // A TypeToken is needed because the generic Map type is erased at runtime and Gson would
        // otherwise not know to build UpdateStatus values.
        Type typeOfHashMap = new TypeToken<Map<String, UpdateStatus>>() {
        }.getType();
        Gson gson = new GsonBuilder().create();

        for (File cacheFile : tmpDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String string) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Checking tmp file: {}", string);
                }
                return string.startsWith(DefaultUpdateApiServiceImpl.class.getSimpleName() + "_Status") && string.endsWith(".cache");
            }
        })) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Importing cache file: {}", cacheFile);
            }
            try {
                // Read to Map
                cacheMap = gson.fromJson(FileUtils.readFileToString(cacheFile), typeOfHashMap);
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Restoring cache file with {} entries", cacheMap.size());
                }
                // Every restored entry gets a fresh ten-minute expiry, since the put happens now.
                for (String id : cacheMap.keySet()) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Restoring ID {}, will mark state as COMPLETE", id);
                    }

                    // mark as complete here since we won't know what to reset the state too
                    status = cacheMap.get(id);
                    // Any state saved mid-job (RUNNING, INSTALLING and so on) becomes COMPLETE,
                    // because no worker survives the restart to move it on.
                    status.setState(UpdateState.COMPLETE);
                    statusCache.put(id, status);
                }
            } catch (Exception e) {
                getLog().error("Failed to reload cache file: " + cacheFile, e);
            } finally {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Deleting cache file: {}", cacheFile);
                }
                // Deleted in finally, so even a file that failed to parse is removed and not
                // retried on the next start.
                FileUtils.deleteQuietly(cacheFile);
            }
        }
    }

    /**
     * Saves the cache to a new file named like "DefaultUpdateApiServiceImpl_Status123.cache" in
     * the default temp directory, which is where rebuildStatusCache looks on the next init.
     * Nothing is written when init never ran or the cache is empty.
     */
    public void destroy() {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Destroying");
        }
        if (statusCache != null && statusCache.size() > 0) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Writing out status cache");
            }
            File statusCacheTmp = null;
            try {
                statusCacheTmp = File.createTempFile(getClass().getSimpleName() + "_Status", ".cache");
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Writing out cache to file {}", statusCacheTmp);
                }
                // asMap is a live view; Gson serializes the entries present at this moment, with
                // whatever state each worker has set so far.
                Map<String, UpdateStatus> statusCacheMap = statusCache.asMap();
                Gson gson = new GsonBuilder().create();

                FileUtils.write(statusCacheTmp, gson.toJson(statusCacheMap));
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Wrote {} bytes to temp file", statusCacheTmp.length());
                }

            } catch (IOException e) {
                getLog().error("Error writing out status cache", e);
                // Removes a partly written file so the next start does not try to read truncated
                // JSON.
                if (statusCacheTmp != null) {
                    FileUtils.deleteQuietly(statusCacheTmp);
                }
            }
        }
    }

    /**
     * Receives every FileEvent posted on the bus and ignores those aimed at other objects. A
     * MODIFIED event on the exact configured current-version path (compared as an absolute path
     * string) reruns the version command; in the installed directory, a newly created subdirectory
     * or any deletion triggers a rescan. Other changes, such as edits to files inside a version
     * directory, are ignored.
     */
    @Subscribe
    public void onFileChange(FileEvent evt) {
        if (evt.getTarget() == this) {
            if (evt.getFile().getAbsolutePath().equals(getCurrentVersionMonitorFile()) && evt.getChange() == FileEvent.Change.MODIFIED) {
                setCurrentVersion();
            } else if (evt.getFile().getParent().equals(getInstalledDirectory()) && ((evt.getChange() == FileEvent.Change.CREATED && evt.getFile().isDirectory()) || evt.getChange() == FileEvent.Change.DELETED)) {
                setInstalledVersions();
            }
        }
    }

    /**
     * Splits the trimmed command output on '-': "5.8.2-4321" gives version "5.8.2" and build 4321,
     * and any further pieces are dropped. On an IOException or interruption the previous value
     * stays in place.
     */
    private void setCurrentVersion() {
        try {
            final ProcessStatus ps = runCommand(getCurrentVersionCommand());
            String[] currentVersionBuild = StringUtils.trimToEmpty(ps.stdOut).split("\\-");
            UpdateVersion currentVersion = new UpdateVersion();
            currentVersion.setVersion(currentVersionBuild[0]);
            currentVersion.setBuild(Long.parseLong(currentVersionBuild[1]));
            this.currentVersion.set(currentVersion);
        } catch (IOException | InterruptedException e) {
            getLog().error("Failed to set current version", e);
        }
    }

    public String getDownloadUpgradeImageCommand() {
        return downloadUpgradeImageCommand;
    }

    public void setDownloadUpgradeImageCommand(String downloadUpgradeImageCommand) {
        this.downloadUpgradeImageCommand = downloadUpgradeImageCommand;
    }

    public ListeningScheduledExecutorServiceFactory getListeningScheduledExecutorServiceFactory() {
        return listeningScheduledExecutorServiceFactory;
    }

    public void setListeningScheduledExecutorServiceFactory(ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory) {
        this.listeningScheduledExecutorServiceFactory = listeningScheduledExecutorServiceFactory;
    }

    public String getTemporaryDirectory() {
        return temporaryDirectory;
    }

    public void setTemporaryDirectory(String temporaryDirectory) {
        this.temporaryDirectory = temporaryDirectory;
    }

    public String getInstallUpgradeImageCommand() {
        return installUpgradeImageCommand;
    }

    public void setInstallUpgradeImageCommand(String installUpgradeImageCommand) {
        this.installUpgradeImageCommand = installUpgradeImageCommand;
    }

    public String getUpdateStatusFilename() {
        return updateStatusFilename;
    }

    public void setUpdateStatusFilename(String updateStatusFilename) {
        this.updateStatusFilename = updateStatusFilename;
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    /**
     * An empty or missing id gives 400, an unknown or expired id gives 404, and a known id gives
     * 200 with the live status object.
     */
    @Override
    @POST
    @Path("status")
    public Response getUpdateStatus(@FormParam("id") String id) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Status call for ID: {}", id);
        }
        Response resp = null;
        if (StringUtils.isNotEmpty(id)) {
            UpdateStatus status = statusCache.getIfPresent(id);
            if (status != null) {
                resp = createResponse(status, Response.Status.OK);
            } else {
                // not found
                resp = Response.status(Response.Status.NOT_FOUND).build();
            }
        } else {
            // no id given
            resp = Response.status(Response.Status.BAD_REQUEST).build();
        }
        return resp;
    }

    /**
     * Reads the status file written elsewhere and turns it into an UpdateAvailabilty. If the file
     * is absent or unreadable, a bare object is returned with checkPerformed never set and no
     * versions. Text "e" or "s" means no online update; "0" with no details file means none; any
     * other non-empty text means one is available. Empty text leaves online availability
     * untouched.
     */
    @Override
    @GET
    @Path("available")
    public Response isUpdateAvailable() {
        Response resp = null;
        Exception error = null;
        try {
            // Thrown here so it is caught below and reported as a 500 with no body.
            if (StringUtils.isEmpty(getUpdateStatusFilename())) {
                throw new IllegalStateException("Update filename not defined");
            }
            final File updateFile = new File(getUpdateStatusFilename());

            UpdateAvailabilty ua = new UpdateAvailabilty();
            UpdateVersion version = new UpdateVersion();

            if (updateFile.exists() && updateFile.isFile() && updateFile.canRead()) {
                ua.setCheckPerformed(true);
                // we have a file!
                // get the content
                String updateStatus = StringUtils.trimToEmpty(FileUtils.readFileToString(updateFile));
                if (updateStatus.equals("e") || updateStatus.equals("s")) {
                    ua.setOnlineAvailable(false);
                } else {
                    // Empty content leaves onlineAvailable unset, while current version and the
                    // empty version object are still filled in below.
                    if (updateStatus.length() > 0) {
                        ua.setOnlineAvailable(true);
                        String[] updateDetails;
                        // check for the details file
                        final File updateDetailsFile = new File(getUpdateDetailsFilename());
                        if (updateDetailsFile.exists() && updateDetailsFile.isFile() && updateDetailsFile.canRead()) {
                            // Details are split on whitespace: "5.8.2 4321" gives version "5.8.2"
                            // and build 4321, and a lone "5.8.2" gives build 0.
                            updateDetails = StringUtils.trimToEmpty(FileUtils.readFileToString(updateDetailsFile)).split("\\s+");
                            // split accordingly
                            version.setVersion(updateDetails[0]);
                            version.setBuild(updateDetails.length > 1 ? Long.parseLong(updateDetails[1]) : 0L);
                        } else if (!updateStatus.equals("0")) {
                            // use this as version
                            version.setVersion(updateStatus);
                        } else {
                            // no update available
                            ua.setOnlineAvailable(false);
                        }
                    }
                }
                // Current and offered versions are set only when the status file could be read.
                ua.setCurrentVersion(currentVersion.get());
                ua.setVersion(version);
            }

            resp = createResponse(ua, Response.Status.OK);
        } catch (IOException | RuntimeException e) {
            error = e;
        } finally {
            if (error != null) {
                getLog().error("Failed to get overview details", error);
                resp = Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        }
        return resp;
    }

    /**
     * Rescans the installed directory and publishes a new set of versions. When another scan holds
     * the monitor, this call logs a warning and returns without scanning. A missing, unreadable or
     * non-directory path throws IllegalStateException after the monitor is released by the finally
     * block.
     */
    private void setInstalledVersions() {
        if (INSTALLED_REFRESH_MONITOR.tryEnter()) {
            try {
                if (StringUtils.isEmpty(getInstalledDirectory())) {
                    throw new IllegalStateException("Installed directory not defined");
                }
                final File installedFile = new File(getInstalledDirectory());
                if (installedFile.exists() && installedFile.canRead() && installedFile.isDirectory()) {
                    // Only entries whose names are all digits and dots are considered, so "5.8.2"
                    // is scanned and "tmp" is not.
                    final File[] versionDirs = installedFile.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String string) {
                            return VERSION_PATTERN.matcher(string).matches();
                        }
                    });
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Checking for installed versions in directory {}", installedFile);
                    }
                    // A null listing (I/O error) gives an empty set rather than keeping the old
                    // one.
                    Set<UpdateVersion> installedVersionsSet = new HashSet<UpdateVersion>(versionDirs != null ? versionDirs.length : 0);
                    if (versionDirs != null) {
                        UpdateVersion version = null;
                        for (final File versionDir : versionDirs) {
                            final String[] children = versionDir.list();
                            // lookup a build # for this layout
                            if (children != null && children.length > 0) {
                                version = new UpdateVersion();
                                version.setVersion(versionDir.getName());
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Found installed version: {}", versionDir);
                                }
                                try {
                                    // Argument 0 of the template becomes the package glob under
                                    // the version directory; the command decides how the glob is
                                    // expanded.
                                    final ProcessStatus status = runCommand(MessageFormat.format(getImageBuildNumberCommand(), versionDir.getAbsolutePath() + File.separator + "/Packages/tnt-release*.rpm"));
                                    // On a non-zero exit the version is still added, just without
                                    // a build number.
                                    if (status.returnCode == 0) {
                                        version.setBuild(Long.parseLong(StringUtils.trimToEmpty(status.stdOut)));
                                    }
                                } catch (IOException | InterruptedException e) {
                                    getLog().warn("Failed to get build # for installed image at directory " + versionDir.getAbsolutePath(), e);
                                }
                                installedVersionsSet.add(version);
                            }
                        }
                    }
                    // Publishing a brand-new set avoids changing a set that request threads may be
                    // reading.
                    installedVersions.set(installedVersionsSet);
                } else {
                    throw new IllegalStateException("Installation directory invalid");
                }
            } finally {
                INSTALLED_REFRESH_MONITOR.leave();
            }
        } else {
            getLog().warn("installed version refresh already in progress");
        }
    }

    /**
     * Returns the set from the last scan without rescanning; it is null if no scan has completed.
     */
    @Override
    @GET
    @Path("ready")
    public Response isUpdateReady() {
        Response resp = null;
        Exception error = null;
        try {
            resp = createResponse(installedVersions.get(), Response.Status.OK);
        } catch (RuntimeException e) {
            error = e;
        } finally {
            if (error != null) {
                getLog().error("Failed to get installation status", error);
                resp = Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        }
        return resp;
    }

    /**
     * Starts the update-latest command in the background and answers 202 with a RUNNING status
     * whose id the client polls through the status endpoint. A second concurrent call fails the
     * compareAndSet and gets 409; other failures before submission give 500.
     */
    @Override
    @GET
    @Path("/latest")
    public Response updateLatest() {
        Response resp = null;
        Exception error = null;
        boolean jobSubmitted = false;
        try {
            // check for another update in progress
            if (!UPDATE_IN_PROGRESS.compareAndSet(false, true)) {
                throw new IllegalStateException("Another update already in progress");
            }
            final UpdateStatus status = new UpdateStatus();
            status.setState(UpdateState.RUNNING);
            // Cached before submission so the id is valid the moment the client receives it.
            statusCache.put(status.getId().toString(), status);
            getListeningScheduledExecutorServiceFactory().getListeningScheduledExecutorService().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ProcessStatus pStatus = runCommand(getUpdateLatestCommand());
                        if (pStatus.returnCode == 0) {
                            status.setState(UpdateState.COMPLETE);
                        } else {
                            getLog().error("Upgrade failed, status: {}", pStatus);
                            status.setState(UpdateState.ERROR);
                            status.setErrorMessage(StringUtils.isNotEmpty(pStatus.stdErr) ? pStatus.stdErr : pStatus.stdOut);
                        }
                    } catch (IOException | InterruptedException e) {
                        getLog().error("Download of upgrade file failed", e);
                        status.setState(UpdateState.ERROR);
                        status.setErrorMessage(e.getLocalizedMessage());
                    } finally {
                        // Cleared in the job's finally so the flag is released on success, failure
                        // or interruption alike.
                        UPDATE_IN_PROGRESS.set(false);
                    }
                }
            });
            // From here on the job owns the flag; the finally block below must not clear it while
            // the job may still be running.
            jobSubmitted = true;
            resp = createResponse(status, Response.Status.ACCEPTED);
        } catch (Exception e) {
            error = e;
        } finally {
            if (error != null) {
                getLog().error("Failed to download update", error);
                // IllegalStateException only comes from the busy check, so it maps to 409
                // CONFLICT.
                resp = createErrorResponse(error, error instanceof IllegalStateException ? Response.Status.CONFLICT : Response.Status.INTERNAL_SERVER_ERROR);
            }
            // Releases the flag when no job was submitted, but not when the busy check itself
            // failed and another job holds it, since compareAndSet never set it here.
            if (!jobSubmitted) {
                UPDATE_IN_PROGRESS.set(false);
            }
        }
        return resp;
    }

    /**
     * Same flow as updateLatest, but it runs the download command and the status starts in
     * CHECKING rather than RUNNING.
     */
    @Override
    @GET
    @Path("/download")
    public Response downloadUpdate() {
        Response resp = null;
        Exception error = null;
        boolean jobSubmitted = false;
        try {
            // check for another update in progress
            if (!UPDATE_IN_PROGRESS.compareAndSet(false, true)) {
                throw new IllegalStateException("Another update already in progress");
            }
            final UpdateStatus status = new UpdateStatus();
            status.setState(UpdateState.CHECKING);
            statusCache.put(status.getId().toString(), status);
            getListeningScheduledExecutorServiceFactory().getListeningScheduledExecutorService().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ProcessStatus pStatus = runCommand(getDownloadUpgradeImageCommand());
                        if (pStatus.returnCode == 0) {
                            status.setState(UpdateState.COMPLETE);
                        } else {
                            getLog().error("Download of upgrade failed, status: {}", pStatus);
                            status.setState(UpdateState.ERROR);
                            status.setErrorMessage(StringUtils.isNotEmpty(pStatus.stdErr) ? pStatus.stdErr : pStatus.stdOut);
                        }
                    } catch (IOException | InterruptedException e) {
                        getLog().error("Download of upgrade file failed", e);
                        status.setState(UpdateState.ERROR);
                        status.setErrorMessage(e.getLocalizedMessage());
                    } finally {
                        UPDATE_IN_PROGRESS.set(false);
                    }
                }
            });
            jobSubmitted = true;
            resp = createResponse(status, Response.Status.ACCEPTED);
        } catch (Exception e) {
            error = e;
        } finally {
            if (error != null) {
                getLog().error("Failed to download update", error);
                resp = createErrorResponse(error, error instanceof IllegalStateException ? Response.Status.CONFLICT : Response.Status.INTERNAL_SERVER_ERROR);
            }
            if (!jobSubmitted) {
                UPDATE_IN_PROGRESS.set(false);
            }
        }
        return resp;
    }

    /**
     * Runs a command and waits for it to end. Runtime.exec(String) splits the command on
     * whitespace and starts it directly, without a shell, so shell syntax in the configured
     * commands is not interpreted. Returns exit code, stdout and stderr; throws on start failure
     * or interruption.
     */
    private ProcessStatus runCommand(String command) throws IOException, InterruptedException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Running command: {}", command);
        }
        final ProcessStatus status = new ProcessStatus();
        final Process p = Runtime.getRuntime().exec(command);
        final AtomicReference<String> stdErrRef = new AtomicReference<>();
        // Stderr is drained on its own thread while this thread reads stdout, so a child that
        // fills one pipe cannot block while the other is being read.
        final Thread stdErrReader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    stdErrRef.set(IOUtils.readStringFromStream(p.getErrorStream()));
                } catch (IOException e) {
                    getLog().warn("Failed to read error output of command", e);
                }
            }
        });
        stdErrReader.start();
        status.stdOut = IOUtils.readStringFromStream(p.getInputStream());
        // The join makes the stderr text visible before it is copied out; if reading it failed,
        // stdErr stays null.
        stdErrReader.join();
        // Called only after both streams reached end of file, so this normally returns promptly.
        status.returnCode = p.waitFor();
        status.stdErr = stdErrRef.get();
        if (getLog().isTraceEnabled()) {
            getLog().trace("Command done, result: {}", status);
        }
        return status;
    }

    /**
     * Saves the "updateFile" multipart part to a temp file, then checksums and installs it in the
     * background, answering 202 with a RECEIVED status. The state moves RECEIVED, CHECKSUMMING,
     * INSTALLING, then COMPLETE or ERROR. Busy gives 409, a missing part gives 400, anything else
     * gives 500.
     */
    @Override
    @POST
    @Path("/upload")
    @Consumes("multipart/form-data")
    public Response uploadUpdate(MultipartBody request) {
        Response resp = null;
        Exception error = null;
        File tmpFile = null;
        boolean jobSubmitted = false;
        try {
            // check for another update in progress
            if (!UPDATE_IN_PROGRESS.compareAndSet(false, true)) {
                throw new IllegalStateException("Another update already in progress");
            }
            try {

                Attachment updateFile = request.getAttachment("updateFile");

                if (updateFile != null) {
                    //move it to a tmp directory
                    tmpFile = File.createTempFile("stratusphere_update", null, new File(getTemporaryDirectory()));
                    updateFile.transferTo(tmpFile);
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Update at {}, size {}", tmpFile.getAbsolutePath(), tmpFile.length());
                    }
                    // create status here
                    final UpdateStatus status = new UpdateStatus();
                    // Size is taken after the transfer, so it reflects the bytes actually written.
                    status.setSize(tmpFile.length());
                    status.setTemporaryFile(tmpFile);
                    status.setState(UpdateState.RECEIVED);
                    statusCache.put(status.getId().toString(), status);
                    // now start the installation job
                    getListeningScheduledExecutorServiceFactory().getListeningScheduledExecutorService().submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                status.setState(UpdateState.CHECKSUMMING);
                                // The SHA-256 digest is stored as lowercase hex before installing,
                                // so a client can compare it while installation runs.
                                status.setChecksum(Files.hash(status.getTemporaryFile(), Hashing.sha256()).toString());
                                status.setState(UpdateState.INSTALLING);
                                // Argument 0 of the install template is replaced by the temp
                                // file's absolute path.
                                final ProcessStatus pStatus = runCommand(MessageFormat.format(getInstallUpgradeImageCommand(), status.getTemporaryFile().getAbsolutePath()));
                                if (pStatus.returnCode == 0) {
                                    status.setState(UpdateState.COMPLETE);
                                } else {
                                    getLog().error("Upload of upgrade failed, status: {}", pStatus);
                                    status.setState(UpdateState.ERROR);
                                    status.setErrorMessage(StringUtils.isNotEmpty(pStatus.stdErr) ? pStatus.stdErr : pStatus.stdOut);
                                }
                            } catch (IOException | InterruptedException e) {
                                getLog().error("Installation of upgrade file " + status.getTemporaryFile() + " failed", e);
                                status.setState(UpdateState.ERROR);
                                status.setErrorMessage(e.getLocalizedMessage());
                            } finally {
                                // final cleanup
                                FileUtils.deleteQuietly(status.getTemporaryFile());
                                UPDATE_IN_PROGRESS.set(false);
                            }
                        }
                    });
                    jobSubmitted = true;
                    resp = createResponse(status, Response.Status.ACCEPTED);
                } else {
                    // Mapped to 400 BAD_REQUEST in the finally block below.
                    throw new IllegalArgumentException("Update file not found");
                }
            } catch (Exception e) {
                error = e;
            }
        } catch (Exception e) {
            error = e;
        } finally {
            if (error != null) {
                getLog().error("Failed to upload update", error);
                Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
                if (error instanceof IllegalStateException) {
                    status = Response.Status.CONFLICT;
                } else if (error instanceof IllegalArgumentException) {
                    status = Response.Status.BAD_REQUEST;
                }
                resp = createErrorResponse(error, status);
            }
            if (!jobSubmitted) {
                UPDATE_IN_PROGRESS.set(false);
            }
        }
        return resp;
    }

    /**
     * Result of runCommand: the process exit code and the full text of each output stream; stdErr
     * is null when its reader failed. toString lists the fields by reflection for logging.
     */
    private class ProcessStatus {
        int returnCode;
        String stdOut;
        String stdErr;

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }
    }
}
