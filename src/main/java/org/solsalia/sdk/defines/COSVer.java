/*
 * Holds a version string, fixed at construction, and returns it unchanged from toString.
 */
package org.solsalia.sdk.defines;

/**
 * COS版本
 */
public class COSVer {
    private final String version;

    public COSVer(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
