package com.cyletra.eid.sdk.apdu;

/**
 * File system 0x0101. Its key store uses the same files as 0x0103.
 */
public final class FileSystemV1 extends FileSystem {
}
