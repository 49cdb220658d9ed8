/*
 * Callbacks from TransparentTransmission, run on the main thread; count always equals
 * bytes.length.
 */
package com.hf.a11.model;

/**
 * TransparentTransmission's results, delivered on the main thread.
 */
public interface TransparentTransmissionListener {
    void onReceive(byte[] bytes, int count);

    void onOpen(boolean result);
}
