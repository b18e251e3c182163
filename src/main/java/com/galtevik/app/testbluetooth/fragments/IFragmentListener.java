/*
 * Contract a fragment uses to hand command codes and byte buffers to its host.
 */
package com.galtevik.app.testbluetooth.fragments;

public interface IFragmentListener {
    int CALLBACK_RUN_IN_BACKGROUND = 1;
    int CALLBACK_SEND_BUFFER = 2;
    int CALLBACK_SEND_TACHO = 3;
    int CALLBACK_SEND_RECEIPT = 4;

    void OnFragmentCallback(int nCommand, int nParam1, int nParam2, byte[] buffer, int nLength);
}
