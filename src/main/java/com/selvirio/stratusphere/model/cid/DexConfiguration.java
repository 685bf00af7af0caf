/*
 * Serializable holder for a tray application title, a frequency in minutes and a list of survey
 * questions, each read and written through plain accessors.
 */
package com.selvirio.stratusphere.model.cid;

import java.io.Serializable;
import java.util.List;

public class DexConfiguration implements Serializable {
    private String trayApplicationTitle;
    /**
     * Boxed Short, so an unset frequency stays null rather than zero.
     */
    private Short frequencyMinutes;

    private List<DexConfigurationSurvey> surveryQuestions;

    /**
     * Returns the stored list itself, not a copy, so callers share it with this object.
     */
    public List<DexConfigurationSurvey> getSurveryQuestions() {
        return surveryQuestions;
    }

    public void setSurveryQuestions(List<DexConfigurationSurvey> surveryQuestions) {
        this.surveryQuestions = surveryQuestions;
    }

    public String getTrayApplicationTitle() {
        return trayApplicationTitle;
    }

    public void setTrayApplicationTitle(String trayApplicationTitle) {
        this.trayApplicationTitle = trayApplicationTitle;
    }

    public Short getFrequencyMinutes() { return frequencyMinutes; }

    public void setFrequencyMinutes(Short frequencyMinutes) {
        this.frequencyMinutes = frequencyMinutes;
    }
}
