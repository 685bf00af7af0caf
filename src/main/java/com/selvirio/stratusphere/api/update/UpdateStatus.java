package com.selvirio.stratusphere.api.update;

import java.io.File;
import java.util.UUID;

/**
 * The state of one update run (download, latest or upload), found again by its id.
 */
public class UpdateStatus {
    /**
     * Random and fixed at creation. Its string form is the key in the status cache and the id
     * clients poll with.
     */
    private UUID id = UUID.randomUUID();
    /**
     * Null until the first setState call. Jobs change it in place while the status sits in the
     * cache.
     */
    private UpdateState state;
    private String errorMessage;
    /**
     * Set only for uploads; stays 0 for download and latest runs.
     */
    private long size;
    private String checksum;
    /** the uploaded image; not kept in the status cache file */
    private transient File temporaryFile;

    /**
     * @return The id the status is asked for with.
     */
    public UUID getId() {
        return id;
    }

    public UpdateState getState() {
        return state;
    }

    public void setState(UpdateState state) {
        this.state = state;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @return The size of the uploaded image in bytes.
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * @return The SHA-256 of the uploaded image, hex.
     */
    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public File getTemporaryFile() {
        return temporaryFile;
    }

    public void setTemporaryFile(File temporaryFile) {
        this.temporaryFile = temporaryFile;
    }
}
