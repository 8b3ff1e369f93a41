package com.belrazo.spi.module;

/**
 * A feature module, created by its Provider (found through ServiceLoader) and kept by
 * ModuleManager.
 */
public interface Module {
}
