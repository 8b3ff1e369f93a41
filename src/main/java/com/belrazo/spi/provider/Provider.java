package com.belrazo.spi.provider;

/**
 * Creates a feature module; registered as a ServiceLoader service under its provider interface.
 */
public interface Provider<T> {
    T create();
}
