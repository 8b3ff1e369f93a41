package com.belrazo.sdk.common;

/**
 * An SDK controller of a screen; cleanup releases what it holds.
 */
public interface BaseController {

    void cleanup();
}
