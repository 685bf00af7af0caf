package com.selvirio.stratusphere.model.cid;

import com.selvirio.objectbase.Identifiable;

import java.io.Serializable;

/**
 * A choice (button) of a DEX survey, which may lead on to another survey.
 */
public class DexConfigurationSurveyChoice implements Identifiable<Integer>, Serializable {

    /**
     * Boxed, so it stays null until an id is assigned.
     */
    private Integer id;
    private String choiceText;
    /**
     * Null when the choice leads to no further survey. Each linked survey can have choices of its
     * own, so the chain has no fixed depth.
     */
    private DexConfigurationSurvey selectionSurvey;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getChoiceText() {
        return choiceText;
    }

    public void setChoiceText(String choiceText) {
        this.choiceText = choiceText;
    }

    /**
     * @return The survey shown when this choice is selected, if any.
     */
    public DexConfigurationSurvey getSelectionSurvey() {
        return selectionSurvey;
    }

    public void setSelectionSurvey(DexConfigurationSurvey selectionSurvey) {
        this.selectionSurvey = selectionSurvey;
    }
}
