/*
 * Adapts a binder-file interactor to the SignFileRepo contract for one chat. Signature files
 * arrive as SignatureFile entities through interactor callbacks and are wrapped as SignFile
 * objects before they reach the caller's ApiCallback or change listener. The constructor creates
 * the interactor, and both fetchSignFiles and setOnChangedListener use it. Those calls must come
 * before cleanup, which releases the interactor and nulls the field. Interactor error codes are
 * mapped to SDK codes and messages before they are passed on.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.sdk.chat.repo.SignFileRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.callback.BinderFileInteractor;
import app.callback.Callback;

import java.util.ArrayList;
import java.util.List;

public class SignFileRepoImpl implements SignFileRepo
{
    private static final String TAG = SignFileRepoImpl.class.getSimpleName();
    private final Chat chat;

    /**
     * Not final, because cleanup sets it to null after releasing it.
     */
    private BinderFileInteractor binderFileFolderInteractor;

    public SignFileRepoImpl(Chat chat)
    {
        this.chat = chat;
        binderFileFolderInteractor = InteractorFactory.getInstance().makeBinderFileFolderInteractor();
    }

    /**
     * A null input gives an empty list rather than null. Otherwise the result has one SignFileImpl
     * per entity, in the same order.
     */
    private List<SignFile> toSignFiles(final List<SignatureFile> signatureFiles)
    {
        List<SignFile> signFiles = new ArrayList<>();
        if (signatureFiles != null) {
            for (SignatureFile signatureFile : signatureFiles) {
                signFiles.add(new SignFileImpl(signatureFile));
            }
        }
        return signFiles;
    }

    @Override
    public void cleanup()
    {
        // The null check makes cleanup idempotent, so a second call does nothing.
        if (null != binderFileFolderInteractor) {
            binderFileFolderInteractor.cleanup();
            binderFileFolderInteractor = null;
        }
    }

    @Override
    public List<SignFile> getList()
    {
        // Always throws. Signature files are only delivered asynchronously, through
        // fetchSignFiles.
        throw new UnsupportedOperationException("Use API fetchSignFiles() instead.");
    }

    @Override
    public void fetchSignFiles(ApiCallback<List<SignFile>> callback)
    {
        Log.i(TAG, "getList() called with apiCallback = {}", callback);
        binderFileFolderInteractor.fetchSignedFiles(new Callback<List<SignatureFile>>() {
            @Override
            public void onCompleted(List<SignatureFile> signatureFiles)
            {
                Log.i(TAG, "getList() onCompleted with signatureFiles size = {}", signatureFiles.size());
                callback.onCompleted(toSignFiles(signatureFiles));
            }

            @Override
            public void onError(int errorCode, String errorMsg)
            {
                Log.e(TAG, "getList() onError() with errorCode={}, message={}", errorCode, errorMsg);
                // The message comes from the converted SDK code, not from errorMsg, so the
                // interactor's own text only appears in the log.
                int resultCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String resultMsg = ErrorCodeUtils.convertToSDKErrorMessage(resultCode);
                callback.onError(resultCode, resultMsg);
            }
        });
    }

    @Override
    public void setOnChangedListener(final BaseRepo.OnRepoChangedListener<SignFile> listener)
    {
        Log.i(TAG, "setOnChangedListener() called with listener = {}", listener);
        // Change events are wired up by calling signDocument with the chat's member info, so chat
        // must be a ChatImpl or the cast throws. A null listener still registers the
        // SignatureListener.
        binderFileFolderInteractor.signDocument(((ChatImpl)chat).getUserBinder().getMemberInfo(), null, new BinderFileInteractor.SignatureListener() {
            @Override
            public void onSignaturesLoaded(List<SignatureFile> signatureFiles)
            {
                Log.i(TAG, "onSignatureFilesCreated() with size = {}", signatureFiles.size());
                // With a null listener, events are logged and then dropped.
                if (null != listener) {
                    listener.onCreated(toSignFiles(signatureFiles));
                }
            }

            @Override
            public void onSignaturesDeleted(List<SignatureFile> signatureFiles)
            {
                Log.i(TAG, "onSignatureFilesDeleted() with size = {}", signatureFiles.size());
                if (null != listener) {
                    listener.onDeleted(toSignFiles(signatureFiles));
                }
            }

            @Override
            public void onSignaturesUpdated(List<SignatureFile> signatureFiles)
            {
                Log.i(TAG, "onSignatureFilesUpdated() with size = {}", signatureFiles.size());
                if (null != listener) {
                    listener.onUpdated(toSignFiles(signatureFiles));
                }
            }
        });

    }

    /**
     * Returns the chat given at construction.
     */
    public Chat getChat()
    {
        return chat;
    }
}
