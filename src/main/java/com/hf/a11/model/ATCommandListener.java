/*
 * Callbacks that ATCommand posts through its main-looper handler, one per operation;
 * onResponseOfSendFile fires once per file line, then onSendFile fires once.
 */
package com.hf.a11.model;

/**
 * ATCommand's results, delivered on the main thread.
 */
public interface ATCommandListener {
    void onResponse(String response);

    void onEnterCMDMode(boolean result);

    void onExitCMDMode(boolean result, NetworkProtocol protocol);

    void onReload(boolean result);

    void onReset(boolean result);

    void onSendFile(boolean result);

    void onResponseOfSendFile(String response);
}
