package com.selvirio.stratusphere.api.update;

import com.selvirio.objectbase.AbstractObject;

/**
 * A version of the appliance image: version text and build number.
 */
public class UpdateVersion extends AbstractObject {
    /**
     * Taken as found: a directory name, the first word of the details file, or the text before "-"
     * in the current version output.
     */
    private String version;
    private long build;

    /**
     * @return The version, e.g. {@code 6.1.0}.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return The build number, 0 if unknown.
     */
    public long getBuild() {
        return build;
    }

    public void setBuild(long build) {
        this.build = build;
    }
}
