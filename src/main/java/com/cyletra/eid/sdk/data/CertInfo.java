/*
 * Mutable holder for the text fields read from a certificate, filled through setters and read back
 * through getters; it does no parsing or validation of its own.
 */
package com.cyletra.eid.sdk.data;

/*
证书信息
 */
public class CertInfo
{

    /**
     * Every field starts as an empty string, but the setters store whatever they are given,
     * including null, so a getter returns an empty string only until its setter is called.
     */
    private String version = "";
    private String sn = "";
    private String sigAlgName = "";
    private String sigAlgOID = "";
    private String sigAlgParams = "";
    private String issuer = "";
    private String issuerSN = "";
    /**
     * The validity dates are kept as plain strings; no date format is checked or converted here.
     */
    private String beginDate = "";
    private String endDate = "";
    private String subject = "";

    public CertInfo()
    {
        // Calling reset here produces the same all-empty state that the field initializers already
        // give.
        reset();
    }


    public String getBeginDate()
    {
        return beginDate;
    }

    public String getEndDate()
    {
        return endDate;
    }

    public String getIssuer()
    {
        return issuer;
    }

    public String getIssuerSN()
    {
        return issuerSN;
    }

    public String getSN()
    {
        return sn;
    }

    public String getSigAlgName()
    {
        return sigAlgName;
    }

    public String getSigAlgOID()
    {
        return sigAlgOID;
    }

    public String getSigAlgParams()
    {
        return sigAlgParams;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getVersion()
    {
        return version;
    }

    /**
     * Clears every field back to an empty string so that one instance can be reused for another
     * certificate; any field not set again afterwards reads as empty rather than keeping the
     * earlier certificate's value.
     */
    public void reset()
    {
        issuer = "";
        issuerSN = "";
        subject = "";
        sn = "";
        version = "";
        beginDate = "";
        endDate = "";
        sigAlgName = "";
        sigAlgOID = "";
        sigAlgParams = "";
    }

    /**
     * Like every setter here, this stores the argument as given with no trimming or null check.
     */
    public void setBeginDate(String beginDate)
    {
        this.beginDate = beginDate;
    }

    public void setEndDate(String endDate)
    {
        this.endDate = endDate;
    }

    public void setIssuer(String issuer)
    {
        this.issuer = issuer;
    }

    public void setIssuerSN(String issuerSN)
    {
        this.issuerSN = issuerSN;
    }

    public void setSN(String sn)
    {
        this.sn = sn;
    }

    public void setSigAlgName(String sigAlgName)
    {
        this.sigAlgName = sigAlgName;
    }

    public void setSigAlgOID(String sigAlgOID)
    {
        this.sigAlgOID = sigAlgOID;
    }

    public void setSigAlgParams(String sigAlgParams)
    {
        this.sigAlgParams = sigAlgParams;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }
}
