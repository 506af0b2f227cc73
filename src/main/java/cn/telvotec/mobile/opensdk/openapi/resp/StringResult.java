package cn.telvotec.mobile.opensdk.openapi.resp;

/**
 * 字符串结果，即cn.telvotec.defines.StringResult
 */
public class StringResult extends cn.telvotec.defines.StringResult {
}
