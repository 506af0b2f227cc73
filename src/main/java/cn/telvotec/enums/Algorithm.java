/*
 * Names symmetric algorithm constants, each tagged with a numeric code.
 */
package cn.telvotec.enums;

public enum Algorithm
  {
    TEID_ALG_SMS4(2),

    TEID_ALG_DES(4),

    TEID_ALG_TDES(8),

    TEID_ALG_TDES_192(16),

    TEID_ALG_SSF33(240),

    TEID_ALG_0XFF(255);

    public static Algorithm[] copyValues()
    {
      return values().clone();
    }

    /**
     * The body is empty, so each code is discarded.
     */
    private Algorithm(int i)
    {
    }
  }
