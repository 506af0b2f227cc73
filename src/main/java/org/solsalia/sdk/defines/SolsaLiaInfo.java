/*
 * Holds seven public descriptive fields that callers fill in, with a completeness check and a way
 * to clear them.
 */
package org.solsalia.sdk.defines;

public class SolsaLiaInfo {
    public String issuerOrg;
    public String idcarrier;
    public COSVer cosVer;
    public String carrierType;
    public String fwVer;
    public String developer;
    public String appletVer;

    /**
     * Returns true only when all seven fields are non-null and the six string fields are also
     * non-empty; cosVer is only checked for null.
     */
    public boolean isDone() {
        boolean flag = false;
        if (issuerOrg == null || idcarrier == null || cosVer == null || carrierType == null
            || fwVer == null || developer == null || appletVer == null) {
            flag = false;
        } else {
            if (issuerOrg.equals("") || idcarrier.equals("") || carrierType.equals("")
                || fwVer.equals("") || developer.equals("") || appletVer.equals("")) {
                flag = false;
            } else {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * After this runs, isDone returns false, because cosVer is null and the strings are empty.
     */
    public void reset() {
        issuerOrg = "";
        idcarrier = "";
        cosVer = null;
        carrierType = "";
        fwVer = "";
        developer = "";
        appletVer = "";
    }
}
