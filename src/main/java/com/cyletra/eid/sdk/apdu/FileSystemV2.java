package com.cyletra.eid.sdk.apdu;

/**
 * File system 0x0103. Its key store uses the same files as 0x0101.
 */
public final class FileSystemV2 extends FileSystem {
}
