/*
 * Three kinds of survey question: list, button and free-form.
 */
package com.selvirio.stratusphere.model.cid;

public enum DexConfigurationSurveyType {
    LIST,
    BUTTON,
    FREEFORM;
}
