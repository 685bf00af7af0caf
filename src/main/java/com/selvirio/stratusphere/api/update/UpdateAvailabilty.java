/*
 * Holds the result of an update check as a mutable bean with two versions and two flags, each read
 * and written through its own getter and setter.
 */
package com.selvirio.stratusphere.api.update;

public class UpdateAvailabilty {
    /**
     * Starts false, as does checkPerformed, because boolean fields default to false.
     */
    private boolean onlineAvailable;
    /**
     * Both version fields start null until set, and no setter rejects null.
     */
    private UpdateVersion currentVersion;
    private UpdateVersion version;
    private boolean checkPerformed;

    public boolean isOnlineAvailable() {
        return onlineAvailable;
    }

    public void setOnlineAvailable(boolean onlineAvailable) {
        this.onlineAvailable = onlineAvailable;
    }

    public UpdateVersion getVersion() {
        return version;
    }

    public void setVersion(UpdateVersion version) {
        this.version = version;
    }

    public boolean isCheckPerformed() {
        return checkPerformed;
    }

    public void setCheckPerformed(boolean checkPerformed) {
        this.checkPerformed = checkPerformed;
    }

    public UpdateVersion getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(UpdateVersion currentVersion) {
        this.currentVersion = currentVersion;
    }
}
