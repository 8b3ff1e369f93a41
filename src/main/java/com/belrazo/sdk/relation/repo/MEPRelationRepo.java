/*
 * Extends BaseRepo for MEPRelation items with one method that reports the relation list through a
 * callback, which may be null.
 */
package com.belrazo.sdk.relation.repo;

import androidx.annotation.Nullable;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.relation.model.MEPRelation;

import java.util.List;

public interface MEPRelationRepo extends BaseRepo<MEPRelation> {
    void fetchRelations(@Nullable ApiCallback<List<MEPRelation>> callback);
}
