/*
 * Holds the supported hash algorithms; the list is null until a caller assigns one.
 */
package cn.telvotec.defines;

import java.util.ArrayList;

/**
 * 哈希算法列表
 */
public class HashAlgList {
	public ArrayList<HashAlg> algList;		//支持的哈希算法
}
