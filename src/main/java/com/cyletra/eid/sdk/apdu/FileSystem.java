package com.cyletra.eid.sdk.apdu;

/**
 * File layout of the key store: the 24-byte header, the 2-byte key map, the 60-byte key records
 * and the 1-byte slot count. slotCount is -1 until CardSession has read it from the card.
 */
public abstract class FileSystem {
	public static final class Tag {
		public int ulFileID;

		Tag(int fileId) {
			this.ulFileID = fileId;
		}
	}

	public Tag keyHeaderFile = new Tag(0x0FFE);
	public Tag keyMapFile = new Tag(0x0FFD);
	public Tag keyInfoFile = new Tag(0x0FFF);
	public Tag slotCountFile = new Tag(0x3001);
	public int slotCount = -1;
}
