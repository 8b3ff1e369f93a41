package com.belrazo.sdk.chat.controller;

import com.belrazo.sdk.common.BaseController;

/**
 * Opens a file of a chat, or its signing screen.
 */
public interface FileController extends BaseController {

    void startFileActivity();

    void startSignFileActivity();
}
