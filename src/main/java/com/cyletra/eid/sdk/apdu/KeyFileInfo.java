package com.cyletra.eid.sdk.apdu;

/**
 * Header of the key store. CardSession checks that its 24 bytes are present but keeps none of
 * them, so it holds no fields.
 */
public final class KeyFileInfo {
}
