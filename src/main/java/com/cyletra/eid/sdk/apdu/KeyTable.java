package com.cyletra.eid.sdk.apdu;

import cn.telvotec.enums.AlgorithmId;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The key store as CardSession loads it: the key map (one bit per used slot) and up to 8 key
 * containers.
 */
public final class KeyTable {
	public static final class KeyMap {
		public short value = 0;
	}

	/**
	 * One 60-byte key record: 40-byte container name, the exchange and signing algorithm codes,
	 * then little-endian file ids for each pair (certificate, private key, public key) and a
	 * 4-byte little-endian flags word at 56.
	 */
	public static final class KeyEntry {
		public byte[] data = new byte[40];
		public AlgorithmId keyExAlg;
		public AlgorithmId signAlg;
		public short keyExFileId;
		public short keyExIndex;
		public short keyExPubIndex;
		public short signFileId;
		public short signIndex;
		public short signPubIndex;
		public int flags;

		public void reset() {
			Arrays.fill(data, (byte) 0);
			keyExAlg = null;
			signAlg = null;
			keyExFileId = 0;
			keyExIndex = 0;
			keyExPubIndex = 0;
			signFileId = 0;
			signIndex = 0;
			signPubIndex = 0;
			flags = 0;
		}

		public void loadFromList(ArrayList<Byte> list, int offset) {
			for (int i = 0; i < 40; i++) {
				data[i] = list.get(offset + i);
			}
			keyExAlg = toAlg(list.get(offset + 40));
			signAlg = toAlg(list.get(offset + 41));
			keyExFileId = CardSession.bytesToShort(list.get(offset + 42), list.get(offset + 43));
			keyExIndex = CardSession.bytesToShort(list.get(offset + 44), list.get(offset + 45));
			keyExPubIndex = CardSession.bytesToShort(list.get(offset + 46), list.get(offset + 47));
			signFileId = CardSession.bytesToShort(list.get(offset + 48), list.get(offset + 49));
			signIndex = CardSession.bytesToShort(list.get(offset + 50), list.get(offset + 51));
			signPubIndex = CardSession.bytesToShort(list.get(offset + 52), list.get(offset + 53));
			flags = CardSession.bytesToInt(list.get(offset + 59), list.get(offset + 58),
					list.get(offset + 57), list.get(offset + 56));
		}

		// card codes: 0x01 RSA1024, 0x20 RSA1280, 0x02 RSA2048, 0x04 SM2; no key otherwise
		private static AlgorithmId toAlg(byte code) {
			switch (code) {
			case 0x01:
				return AlgorithmId.TEID_ALG_RSA1024;
			case 0x20:
				return AlgorithmId.TEID_ALG_RSA1280;
			case 0x02:
				return AlgorithmId.TEID_ALG_RSA2048;
			case 0x04:
				return AlgorithmId.TEID_ALG_SM2;
			default:
				return null;
			}
		}
	}

	public KeyFileInfo keyFileInfo = new KeyFileInfo();
	public KeyMap keyInfo = new KeyMap();
	public KeyEntry[] keyEntries = new KeyEntry[8];
	public int keyCount = 0;

	public KeyTable() {
		for (int i = 0; i < keyEntries.length; i++) {
			keyEntries[i] = new KeyEntry();
		}
	}
}
