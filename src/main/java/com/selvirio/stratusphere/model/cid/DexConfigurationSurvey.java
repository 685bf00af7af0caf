/*
 * Serializable survey question with an Integer id, question text, additional text, a question type
 * and a collection of answer choices, each read and written through plain getters and setters.
 */
package com.selvirio.stratusphere.model.cid;

import com.selvirio.objectbase.Identifiable;

import java.io.Serializable;
import java.util.Collection;

public class DexConfigurationSurvey implements Identifiable<Integer>, Serializable {

    private DexConfigurationSurveyType type;
    /**
     * Boxed Integer, so it stays null until setId is called.
     */
    private Integer id;
    private String questionText;
    private String additionalText;
    private Collection<DexConfigurationSurveyChoice> choices;

    /**
     * Hands back the stored collection reference, so changes a caller makes to it show up in this
     * object too.
     */
    public Collection<DexConfigurationSurveyChoice> getChoices() {
        return choices;
    }

    public void setChoices(Collection<DexConfigurationSurveyChoice> choices) {
        this.choices = choices;
    }

    /**
     * Implements the Identifiable contract with this question's Integer id.
     */
    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public String getAdditionalText() {
        return additionalText;
    }

    public void setAdditionalText(String additionalText) {
        this.additionalText = additionalText;
    }

    public DexConfigurationSurveyType getType() {
        return type;
    }

    public void setType(DexConfigurationSurveyType type) {
        this.type = type;
    }
}
