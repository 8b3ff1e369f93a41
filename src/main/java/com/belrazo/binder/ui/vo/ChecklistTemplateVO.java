/*
 * Value object for a checklist template that carries only the two ids inherited from EntityVO. It
 * converts to and from PlainEntity, mapping the entity's id to itemId and passing objectId through
 * unchanged.
 */
package com.belrazo.binder.ui.vo;

import app.binder.model.PlainEntity;

import org.parceler.Parcel;

@Parcel
public class ChecklistTemplateVO extends EntityVO {

    public final static String NAME = "ChecklistTemplateVO";

    public ChecklistTemplateVO() {

    }

    public void copyFrom(PlainEntity templateVO) {
        setObjectId(templateVO.getObjectId());
        setItemId(templateVO.getId());
    }

    public PlainEntity toChecklistTemplate() {
        PlainEntity templateVO = new PlainEntity();
        templateVO.setObjectId(getObjectId());
        templateVO.setId(getItemId());

        return templateVO;
    }
}
