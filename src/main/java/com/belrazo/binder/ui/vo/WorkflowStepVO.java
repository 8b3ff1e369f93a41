/*
 * Holds a WorkflowStep's objectId and id, the id stored as itemId; fromWorkflowStep and copyFrom
 * fill it from a step, and toWorkflowStep builds a new WorkflowStep with both values.
 */
package com.belrazo.binder.ui.vo;

import app.binder.model.WorkflowStep;

import org.parceler.Parcel;

@Parcel
public class WorkflowStepVO extends EntityVO {

	public static final String NAME = "WorkflowStepVO";

	/**
	 * Delegating to copyFrom keeps the field mapping in one place for both ways of filling an
	 * instance.
	 */
	public static WorkflowStepVO fromWorkflowStep(WorkflowStep step) {
		WorkflowStepVO vo = new WorkflowStepVO();
		vo.copyFrom(step);
		return vo;
	}

	public WorkflowStepVO() {

	}

	/**
	 * Takes objectId first, then itemId, the reverse of the order the parcel stores them in.
	 */
	public WorkflowStepVO(String objectId, String itemId) {
		setObjectId(objectId);
		setItemId(itemId);
	}

	public void copyFrom(WorkflowStep stepVO) {
		setObjectId(stepVO.getObjectId());
		setItemId(stepVO.getId());
	}

	public WorkflowStep toWorkflowStep() {
		WorkflowStep step = new WorkflowStep();
		step.setObjectId(getObjectId());
		step.setId(getItemId());
		return step;
	}

}
