package com.belrazo.sdk.chat.repo;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;
import app.callback.BinderFileInteractor;
import app.callback.Callback;
import java.util.ArrayList;
import java.util.List;

/**
 * The files to sign of a chat.
 */
public interface SignFileRepo extends BaseRepo<SignFile> {

    void fetchSignFiles(ApiCallback<List<SignFile>> callback);
}
