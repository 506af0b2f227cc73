package cn.telvotec.apdu;

import java.util.ArrayList;
import java.util.Arrays;

/***
 * <p>
 * Comments: Manage a byte array to store command APDU data, each length and
 * dataObject of third, fourth and from fifth bytes can be set by byte list
 * </p>
 */

public final class CommandBuffer {
	/**
	 * Size of the array allocated in the constructor; the setters later trim the array to the
	 * command length, so this value no longer matches buffer.length.
	 */
	private long capacity;// The length of buffer
	/**
	 * Leading bytes kept before CLA: 2 for EID_TF, 0 for EID_SMART_CARD. They stay zero from the
	 * constructor fill.
	 */
	private int offset; // Smart Card : 0; TF : 2;
	private byte[] buffer;

	/**
	 * <p> Constructor. </p>
	 * @param capacity
	 */
	public CommandBuffer(long capacity) {
		// Uses the smart card layout, offset 0.
		this(capacity, CardType.EID_SMART_CARD);
	}

	/**
	 * <p> Constructor. </p>
	 * @param capacity
	 * @param cardType
	 */
	public CommandBuffer(long capacity, CardType cardType) {
		this.capacity = capacity;
		switch (cardType){
			case EID_TF:
				offset = 2; // the command header starts after two leading bytes
				break;
			case EID_SMART_CARD:
				offset = 0;
				break;
			default:
				break;
		} 
		// Must hold offset + 4 + data + Le bytes for the setters, or their writes throw
		// ArrayIndexOutOfBoundsException.
		this.buffer = new byte[(int) capacity];
		Arrays.fill(this.buffer, new Byte("0"));
	}

	/***
	 * <p>
	 * Comments: Set apdu's CLA, INS, P1, P2, data object and Le or without Le
	 * (can receive wide range length of the apdu command)
	 * </p>
	 * @param cla
	 * @param ins
	 * @param p1
	 * @param p2
	 * @param dataObjectTLV
	 * @param le
	 */
	public final void setCommandLists(byte cla, byte ins, byte p1, byte p2,
			ArrayList<Byte> dataObjectTLV, ArrayList<Byte> le) {
		// Unboxing a null element throws NullPointerException.
		byte[] byteTLVArray = new byte[dataObjectTLV.size()];
		for (int i = 0; i < dataObjectTLV.size(); i++) {
			byteTLVArray[i] = dataObjectTLV.get(i);
		}
		this.setCommandDataList(cla, ins, p1, p2, byteTLVArray, le);
	}

	/**
	 * <p>
	 * Comments: Set apdu's CLA, INS, P1, P2, dataObjectTLV and Le or without Le
	 * (can receive wide range length of the apdu command), and set the last
	 * byte of the apdu's command string
	 * </p>
	 * @param cla
	 * @param ins
	 * @param p1
	 * @param p2
	 * @param dataObjectTLV
	 * @param le
	 * @param apduLastByte
	 */
	public final void setCommandListsWithTrailer(byte cla, byte ins, byte p1,
			byte p2, ArrayList<Byte> dataObjectTLV, ArrayList<Byte> le,
			byte apduLastByte) {
		byte[] byteTLVArray = new byte[dataObjectTLV.size()];
		for (int i = 0; i < dataObjectTLV.size(); i++) {
			byteTLVArray[i] = dataObjectTLV.get(i);
		}
		this.setCommandDataListWithTrailer(cla, ins, p1, p2, byteTLVArray, le,
				apduLastByte);
	}

	/***
	 * <p>
	 * Comments: Set apdu's CLA, INS, P1, P2, and data object lists
	 * </p>
	 * @param cla
	 * @param ins
	 * @param p1
	 * @param p2
	 * @param data
	 */
	public final void setCommandData(byte cla, byte ins, byte p1, byte p2, byte[] data) {
		// Writes into the current array, which an earlier setter may already have trimmed to that
		// command's length.
		this.buffer[0 + this.offset] = cla;
		this.buffer[1 + this.offset] = ins;
		this.buffer[2 + this.offset] = p1;
		this.buffer[3 + this.offset] = p2;
		for (int i = 0; i < data.length; i++)
			this.buffer[i + 4 + this.offset] = data[i];
		// Trims the unused tail. For example, EID_TF with 3 data bytes gives 2 + 4 + 3 = 9 bytes.
		this.buffer = Arrays.copyOf(this.buffer, 4 + this.offset + data.length);
	}

	/***
	 * <p>
	 * Comments: Set apdu's CLA, INS, P1, P2, dataObjectList and Le or without
	 * Le (can receive wide range length of the apdu command)
	 * </p>
	 * @param cla
	 * @param ins
	 * @param p1
	 * @param p2
	 * @param dataObjectTLV
	 * @param le
	 */
	public final void setCommandDataList(byte cla, byte ins, byte p1, byte p2, byte[] dataObjectTLV,
			ArrayList<Byte> le) {
		// An empty le list yields a command without Le.
		byte[] byteLeArray = new byte[le.size()];
		for (int i = 0; i < le.size(); i++) {
			byteLeArray[i] = le.get(i);
		}
		this.setCommandDataAndLe(cla, ins, p1, p2, dataObjectTLV, byteLeArray);
	}

	/**
	 * <p>
	 * Comments: Set apdu's CLA, INS, P1, P2, dataObjectList and Le or without Le
	 * (can receive wide range length of the apdu command), and set the last
	 * byte of the apdu's command string
	 * </p>
	 * @param cla
	 * @param ins
	 * @param p1
	 * @param p2
	 * @param dataObjectTLV
	 * @param le
	 * @param apduLastByte
	 */
	public final void setCommandDataListWithTrailer(byte cla, byte ins,
			byte p1, byte p2, byte[] dataObjectTLV, ArrayList<Byte> le,
			byte apduLastByte) {
		this.buffer[0 + this.offset] = cla;
		this.buffer[1 + this.offset] = ins;
		this.buffer[2 + this.offset] = p1;
		this.buffer[3 + this.offset] = p2;

		for (int i = 0; i < dataObjectTLV.length; i++)
			this.buffer[4 + this.offset + i] = dataObjectTLV[i];

		for (int j = 0; j < le.size(); j++)
			this.buffer[4 + dataObjectTLV.length + this.offset + j] = le.get(j);

		// For example, smart card, 5 data bytes and 1 Le byte give 4 + 0 + 5 + 1 + 1 = 11, with
		// the trailer at index 10. copyOf pads with zero when it grows the array, so the trailer
		// needs no room in the existing array.
		int cmdLen = 4 + dataObjectTLV.length + this.offset + le.size() + 1;
		this.buffer = Arrays.copyOf(this.buffer, cmdLen);
		this.buffer[cmdLen - 1] = apduLastByte;
	}

	/**
	 * <p>
	 * Comments: Set apdu's CLA, INS, P1, P2, dataObjectList and Le or without
	 * Le (can receive wide range length of the apdu command)
	 * </p>
	 * @param cla
	 * @param ins
	 * @param p1
	 * @param p2
	 * @param dataObjectTLV
	 * @param le
	 */
	public final void setCommandDataAndLe(byte cla, byte ins, byte p1, byte p2, byte[] dataObjectTLV,
			byte[] le) {
		this.buffer[0 + this.offset] = cla;
		this.buffer[1 + this.offset] = ins;
		this.buffer[2 + this.offset] = p1;
		this.buffer[3 + this.offset] = p2;

		for (int i = 0; i < dataObjectTLV.length; i++)
			this.buffer[4 + this.offset + i] = dataObjectTLV[i];

		for (int j = 0; j < le.length; j++)
			this.buffer[4 + dataObjectTLV.length + this.offset + j] = le[j];

		this.buffer = Arrays.copyOf(this.buffer, 4 + this.offset + dataObjectTLV.length + le.length);
	}

	/***
	 * <p>
	 * Comments: Set a byte array list to store apdu command string.
	 * </p>
	 * @param bufferList
	 */
	public final void setBufferFromList(ArrayList<Byte> bufferList) {
		byte[] buffer = new byte[bufferList.size()];
		for (int i = 0; i < bufferList.size(); i++) {
			buffer[i] = bufferList.get(i);
		}
		this.setBuffer(buffer);
	}

	/***
	 * <p>
	 * Comments: Set a byte array to store single APDU command string.
	 * </p>
	 * @param buffer
	 */
	public final void setBuffer(byte[] buffer) {
		// Stores a copy, and the bytes are kept as given; no offset bytes are inserted before
		// them.
		this.buffer = Arrays.copyOf(buffer, buffer.length);
	}

	/***
	 * <p>
	 * Comments: Set apdu's CLA, INS, P1, P2 by command header and data
	 * object list of third, fourth and from fifth byte.
	 * </p>
	 * @param header
	 * @param dataObjectTLV
	 * @param le
	 */
	public final void setCommandFromHeader(byte[] header,
			ArrayList<Byte> dataObjectTLV, ArrayList<Byte> le) {
		// Only header[0..3] are read, so header must have at least 4 bytes.
		this.setCommandLists(header[0], header[1], header[2], header[3], dataObjectTLV, le);
	}

	/***
	 * <p>
	 * Comments: Set apdu's CLA, INS, P1, P2 by command header and data
	 * object list of third, fourth and from fifth byte, and append a last
	 * byte of 0x00 to the apdu's command string (apduLastByte is not used).
	 * </p>
	 * 
	 * @param header
	 * @param dataObjectTLV
	 * @param le
	 * @param apduLastByte
	 */
	public final void setCommandFromHeaderWithTrailer(byte[] header,
			ArrayList<Byte> dataObjectTLV, ArrayList<Byte> le,
			byte apduLastByte) {
		this.setCommandListsWithTrailer(header[0], header[1], header[2],
				header[3], dataObjectTLV, le, (byte) 0x00);
	}

	/***
	 * <p>
	 * Comments: Get a byte array which stores APDU command string.
	 * </p>
	 * @return
	 */
	public final byte[] getBuffer() {
		// Returns the internal array, so changes by the caller alter the stored command.
		return this.buffer;
	}

	public enum CardType {
		/** tf card. */
		EID_TF,
		/** smart card. */
		EID_SMART_CARD;

		/**
		 * Get values.
		 * @return
		 */
		public static CardType[] copyValues(){
			return CardType.values().clone();
		}
		
	}
}
