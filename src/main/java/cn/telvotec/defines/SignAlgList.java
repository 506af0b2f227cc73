/*
 * Holds the supported signature algorithms; the list is null until a caller assigns one.
 */
package cn.telvotec.defines;

import java.util.ArrayList;

/**
 * 签名算法列表
 */
public class SignAlgList {
	public ArrayList<SignAlg> algList;		//支持的签名算法
}
