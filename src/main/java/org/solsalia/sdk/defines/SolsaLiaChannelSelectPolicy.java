package org.solsalia.sdk.defines;

/**
 * 本地（SIM卡）通道选择策略
 */
public enum SolsaLiaChannelSelectPolicy {
    CH_AUTO,    //OMA优先，其次UICC
    CH_OMA,     //OMA通道
    CH_UICC     //UICC通道
}
