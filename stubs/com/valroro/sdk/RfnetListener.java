/*
 * Stand-in for the callback interface of the native DVR network engine (see Rfnet, also a
 * stand-in). Written from its only implementer, DvrManager. Rfnet calls it on its worker thread.
 */
package com.valroro.sdk;

public interface RfnetListener {
    /** A compressed video frame (a new DvrStream and data array for every call). */
    int onRfnetVideo(int rfHandle, Rfnet.DvrStream stream);

    /** PCM audio: 16-bit little-endian, 8 kHz, mono. */
    int onRfnetAudio(int rfHandle, Rfnet.DvrStream stream);

    /** An event id (RFNET_EVE_* as DvrManager names them) with its parameter. */
    int onRfnetEvent(int rfHandle, int rfEvent, Object param);
}
