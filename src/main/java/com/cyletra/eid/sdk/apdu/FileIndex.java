package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.ByteUtils;

import java.util.ArrayList;

/**
 * The applications a channel selects by name when file 0x4000 cannot be selected: the eID
 * application A000000003454944.
 */
public final class FileIndex {
	public static final class Entry {
		public ArrayList<Byte> data = null;
	}

	public ArrayList<Entry> entries = new ArrayList<Entry>();

	public FileIndex() {
		Entry eid = new Entry();
		eid.data = ByteUtils.toByteList(ByteUtils.hexToBytes("A000000003454944"));
		entries.add(eid);
	}
}
