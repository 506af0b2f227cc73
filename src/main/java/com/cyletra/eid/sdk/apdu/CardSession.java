/*
 * Runs a card session over a reader and a command channel, exposing device control, PIN checks,
 * random and hash, session-key import and removal, symmetric and asymmetric operations and
 * container queries, each returning a long status. Every check helper and most steps write their
 * verdict into channel.lastStatus through setStatus, so the status a public method returns is
 * usually the last one written there. Most operations first call channel.prepare(false). Container
 * operations then rebuild the key table from three card files with loadKeyTable and find the
 * container by name with findKeyIndex. resetDevice and queryDeviceStatus load the ability info,
 * pick the file-system layout from its version and read the slot count, all of which loadKeyTable
 * needs before it can walk the key slots.
 */
package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.apdu.CommandBuffer;
import cn.telvotec.enums.AlgorithmId;
import cn.telvotec.enums.CipherMode;
import cn.telvotec.enums.PaddingType;
import cn.telvotec.enums.Role;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_CONTAINER_INFO;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_END_ORDER;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_HASH_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_KEY_TYPE;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_PUBLIC_KEY;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_SYMMERTIC_ALG;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

public class CardSession {
	public ArrayList<FileIndex.Entry> entries;
	protected CardReader cardReader = null;
	protected CardChannel channel = null;
	private FileSystem fileSystem = null;
	private boolean opened = false;
	/**
	 * Ability info read from the card; it is null until loadAbilityInfo succeeds and is cleared by
	 * closeDevice, and initFileSystem picks the file-system layout from its version field.
	 */
	private UaiInfo.ABILITY_INFO abilityInfo = null;
	/**
	 * Session-key handles registered by importSymKey and writeKeyHandle; findKeyHandle searches
	 * it, destroyKey removes entries, and closeDevice drains it.
	 */
	private ArrayList<KEY_HANDLE_STRUCT> keyHandles = new ArrayList<KEY_HANDLE_STRUCT>();
	/**
	 * Outcome of queryDeviceStatus and whether it is cached; closeDevice clears both so the next
	 * query probes the card again.
	 */
	private boolean verified = false;
	private boolean verifyCached = false;

	// big-endian
	static int bytesToInt(byte b1, byte b2, byte b3, byte b4) {
		// Masking each byte with 0xff stops sign extension from filling the upper bits, e.g.
		// 0x01,0x02,0x03,0x04 gives 0x01020304 and 0xFF,0,0,0 gives 0xFF000000.
		return (b1 & 0xff) << 24 | ((b2 & 0xff) << 16 | ((b3 & 0xff) << 8 | b4 & 0xff));
	}

	// little-endian
	static short bytesToShort(byte low, byte high) {
		// Example: low 0x34 and high 0x12 give 0x1234.
		return (short) (low & 0xff | (high & 0xff) << 8);
	}

	/**
	 * Reports whether the shorter array occurs as a contiguous run inside the longer one,
	 * whichever argument it is; null or empty input gives false, and equal lengths reduce to a
	 * plain equality test.
	 */
	public static boolean containsSequence(byte[] sequence,byte[] subsequence){
		if(sequence==null||subsequence==null||sequence.length==0||subsequence.length==0)
			return false;
		// Swaps so that sequence is always the shorter array and subsequence the one being
		// searched.
		if(sequence.length>subsequence.length){
			byte[] a = sequence;
			sequence=subsequence;
			subsequence=a;
		}

		int seqlen = sequence.length;
		int subseqlen = subsequence.length;
		byte[] subseq = new byte[seqlen];

		// Slides a window of the shorter length over the longer array, subseqlen-seqlen+1
		// positions; e.g. {2,3} in {1,2,3,4} matches at i=1.
		for(int i =0;i<=subseqlen-seqlen;i++){
			System.arraycopy(subsequence,i,subseq,0,seqlen);
			if(Arrays.equals(sequence,subseq)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Byte length of the key for each algorithm: 1024/8=128, 1280/8=160, 2048/8=256, and SM2 gives
	 * 64; any other algorithm gives 0, which the asymmetric methods only use in their RSA-only
	 * padding tests.
	 */
	private static int keyByteLength(AlgorithmId alg){
		switch (alg){
		case TEID_ALG_RSA1024:
			return 128;
		case TEID_ALG_RSA1280:
			return 160;
		case TEID_ALG_RSA2048:
			return 256;
		case TEID_ALG_SM2:
			return 64;
		default:
			return 0;
		}
	}

	/**
	 * Returns the slot index whose entry data matches the container name, or -1; a null name, or
	 * one of length 0 or over 40, also returns -1 after checkNotNull or checkIndex has set the
	 * status.
	 */
	private int findKeyIndex(byte[] enKeyContainerName, KeyTable keyTable) {
		if(checkNotNull(enKeyContainerName)!=0L)
			return -1;
		if(checkIndex(enKeyContainerName.length)!=0L)
			return -1;
		byte[] Expandedname = null;

		// Names shorter than 40 bytes are copied into a zero-filled 40-byte buffer, so a 10-byte
		// name is compared as those 10 bytes followed by 30 zeros.
		if(enKeyContainerName.length<40){
			Expandedname = new byte[40];
			System.arraycopy(enKeyContainerName,0,Expandedname,0,enKeyContainerName.length);
		}

		if(Expandedname==null){
			// Exactly-40-byte names are compared as given, over 40 bytes with
			// ByteUtils.prefixEquals.
			for (int i=0;i<keyTable.keyCount;i++) {
				if(enKeyContainerName.length==40&&ByteUtils.prefixEquals(enKeyContainerName, keyTable.keyEntries[i].data,40)){
					return i;
				}
				if(enKeyContainerName.length==keyTable.keyEntries[i].data.length&&ByteUtils.prefixEquals(enKeyContainerName, keyTable.keyEntries[i].data,enKeyContainerName.length)){
					return i;
				}

			}
		}else {
			// Here Expandedname is always 40 bytes long, so the first test compares the
			// zero-filled name against 40 bytes of each entry.
			for (int i=0;i<keyTable.keyCount;i++) {
				if(Expandedname.length==40&&ByteUtils.prefixEquals(Expandedname, keyTable.keyEntries[i].data,40)){
					return i;
				}
				if(Expandedname.length==keyTable.keyEntries[i].data.length&&ByteUtils.prefixEquals(Expandedname, keyTable.keyEntries[i].data,enKeyContainerName.length)){
					return i;
				}
			}
		}
		return -1;		
	}

	private long checkIndex(int index) {
		// Container-name lengths must lie in 1..40; 0 or anything above 40 gives 0xE0110006.
		setStatus((index == 0 || index > 40) ? 0xE0110006L : 0L);
		return channel.lastStatus;
	}

	/**
	 * Rebuilds keyTable from three card files in order: a 24-byte key header, a 2-byte key map and
	 * slotCount records of 60 bytes each. Requires the channel, a file system chosen by
	 * initFileSystem and a slot count already read by loadKeyCount. Each read stops the chain on
	 * failure, and the method returns whatever lastStatus then holds; status 0 is set only after
	 * all three reads succeed.
	 */
	private long loadKeyTable(KeyTable keyTable){
		ArrayList<Byte> filepath = new ArrayList<Byte>();
		ArrayList<Byte> keymap = new ArrayList<Byte>();
		ArrayList<Byte> keyinfo = new ArrayList<Byte>();

		if (checkChannelReady() == 0L && checkFileSystemReady() == 0L) {
			long temp = channel.readFile(fileSystem.keyHeaderFile.ulFileID, 0, 24,
					filepath);
			// a 0x86 status is retried with length 0
			if (temp != 0L
					&& (byte) (0xFFFFL & temp) == (byte) 0x86) {
				temp = channel.readFile(fileSystem.keyHeaderFile.ulFileID, 0, 0, filepath);
			}

			if (temp == 0L) {
				KeyFileInfo keyfileinfo = keyTable.keyFileInfo;
				// the 24 header bytes must be present; their values are not kept
				for (int i = 0; i < 24; i++) {
					filepath.get(i).byteValue();
				}

				temp = channel.readFile(fileSystem.keyMapFile.ulFileID, 0, 2, keymap);
				if (temp != 0L
						&& (byte) (0xFFFFL & temp) == (byte) 0x86) {
					temp = channel.readFile(fileSystem.keyMapFile.ulFileID, 0, 0, keymap);
				}

				if (temp == 0L) {
					// The two map bytes are joined low byte first, e.g. bytes 0x05,0x00 give the
					// value 0x0005.
					keyTable.keyInfo.value = (short) ((keymap.get(0) & 0xFF) | (keymap
							.get(1) & 0xFF) << 8);

					// With 6 slots this reads 6*60=360 bytes.
					temp = channel.readFile(fileSystem.keyInfoFile.ulFileID, 0, fileSystem.slotCount * 60,
							keyinfo);
					if (temp != 0L
							&& (byte) (0xFFFFL & temp) == (byte) 0x86) {
						temp = channel.readFile(fileSystem.keyInfoFile.ulFileID, 0, 0, keyinfo);
					}

					if (temp == 0L) {
						// keyCount is recounted from zero so it reflects only slots marked in this
						// map.
						keyTable.keyCount = 0;
						// each bit of the key map marks a used 60-byte slot
						for (int i = 0; i < fileSystem.slotCount; i++) {
							byte[] temp1 = ByteUtils
									.intToBytes(keyTable.keyInfo.value);
							// Slot i's bit is tested by ANDing the first byte of
							// ByteUtils.intToBytes of the map with that of 2^i, e.g. 8 for slot 3.
							byte[] temp2 = ByteUtils.intToBytes((int) Math.pow(2, i));
							if ((byte) (temp1[0] & temp2[0]) != 0) {
								// Slot i's 60-byte record starts at offset i*60, so slot 2 is read
								// from byte 120.
								keyTable.keyEntries[i].loadFromList(keyinfo, i*60);
								keyTable.keyCount++;
							} else {
								keyTable.keyEntries[i].reset();
							}
						}
						setStatus(0L);
					}
				}
			}
		}
		return channel.lastStatus;
	}

	private long getStatusForAlg(AlgorithmId Alg, TEID_KEY_TYPE usage) {
		// SM2 keys are accepted only for signing; SM2 with any other key type gives 0xE0110026.
		setStatus((Alg == AlgorithmId.TEID_ALG_SM2&& usage != TEID_KEY_TYPE.TEID_SIGN) ? 0xE0110026L
				: 0L);
		return channel.lastStatus;
	}

	private long checkKeyType(TEID_KEY_TYPE keyType) {
		// Only TEID_SIGN and TEID_KEYEX pass; null or any other type gives 0xE0110011.
		long ret = 0xE0110011L;
		if(keyType != null)
			switch (keyType) {
			case TEID_SIGN:
			case TEID_KEYEX:
				ret = 0L;
				break;
			default:
				break;
			}
		setStatus(ret);
		return channel.lastStatus;
	}

	private long checkRole(Role role) {
		// Only TEID_ROLE_USER is accepted; null or any other role gives 0xE011000C.
		long ret = 0xE011000CL;
		if(role != null)
			switch (role) {
			case TEID_ROLE_USER:
				ret = 0L;
				break;

			default:
				break;
			}
		setStatus(ret);
		return channel.lastStatus;
	}

	private long checkNotNull(Object p) {
		setStatus((p == null) ? 0xE0110005L : 0L);
		return channel.lastStatus;
	}

	private long checkNotEmpty(String p) {
		// Null and empty PINs share the null-argument code 0xE0110005.
		setStatus((p == null || p.length() == 0) ? 0xE0110005L
				: 0L);
		return channel.lastStatus;
	}

	/**
	 * Appends to out a block of the form 00, type, padding, 00, data, where the padding is k-len-3
	 * bytes of 0xFF for type 1 or non-zero random bytes for type 2. Data longer than k-11 bytes,
	 * or null, gives 0xE0110034, which keeps at least 8 padding bytes; any other padding type
	 * gives 0xE0110033. Example: k=128 with 20 data bytes gives 105 padding bytes and
	 * 1+1+105+1+20=128 bytes in all. out is appended to, not cleared.
	 */
	private long padData(byte[] in, int k, PaddingType paddingType, ArrayList<Byte> out){
		byte[] block = new byte[k];
		if(paddingType==PaddingType.TEID_PADDING_TYPE_1||paddingType==PaddingType.TEID_PADDING_TYPE_2){
			if(in==null){
				setStatus(0xE0110034L);
				return channel.lastStatus;
			}
			int dataLength = in.length;
			if (dataLength > k - 11){
				setStatus(0xE0110034L);
				return channel.lastStatus;
			}else{
				Arrays.fill(block, (byte) 0);
				int nalWithout00 = k-dataLength-3;
				ArrayList<Byte> padding = new ArrayList<Byte>();
				SecureRandom random = paddingType == PaddingType.TEID_PADDING_TYPE_2 ? new SecureRandom() : null;
				for(int nIndex=0; nIndex<nalWithout00; nIndex++){
					if(random == null){
						padding.add((byte) 0xFF);
					}else{
						byte b;
						// Zero is redrawn because a zero byte inside the padding would be read by
						// unpadData as the separator.
						do {
							b = (byte) random.nextInt(256);
						} while (b == 0);
						padding.add(b);
					}
				}
				out.add((byte) 0);
				out.add(paddingType == PaddingType.TEID_PADDING_TYPE_1 ? (byte) 1 : (byte) 2);
				out.addAll(padding);
				out.add((byte) 0);
				out.addAll(ByteUtils.toByteList(in));
				return 0L;
			}
		}else {
			setStatus(0xE0110033L);
			return channel.lastStatus;
		}
	}

	/**
	 * Checks that the block starts with 00 followed by the type byte (01 or 02), finds the first
	 * zero byte from index 2 and appends everything after it to out; e.g. 00 02 A1 B2 00 DE AD
	 * yields DE AD. A wrong header or no separator gives 0xE0110035, null input 0xE0110034, and
	 * other padding types 0xE0110033.
	 */
	private long unpadData(byte[] k, PaddingType paddingType, ArrayList<Byte> out){
		if(paddingType==PaddingType.TEID_PADDING_TYPE_1||paddingType==PaddingType.TEID_PADDING_TYPE_2){
			if(k!=null){
				if(k[0]!=0x00||(paddingType==PaddingType.TEID_PADDING_TYPE_1&&k[1]!=0x01)){
					setStatus(0xE0110035L);
					return channel.lastStatus;
				}else if(paddingType==PaddingType.TEID_PADDING_TYPE_2&&k[1]!=0x02){
					setStatus(0xE0110035L);
					return channel.lastStatus;
				}
				int i;
				for(i=2;i<k.length;i++){
					if(k[i]==0)break;
				}
				if(i==k.length){
					setStatus(0xE0110035L);
					return channel.lastStatus;
				}
				// Starting at the separator, each step copies the byte after it, so the last
				// copied byte is k[k.length-1].
				for(;i<k.length-1;i++){
					out.add(k[i+1]);
				}
				return 0L;
			}else {
				setStatus(0xE0110034L);
				return channel.lastStatus;
			}
		}else {
			setStatus(0xE0110033L);
			return channel.lastStatus;
		}
	}

	private void setStatus(long l) {
		// All status lives in the channel's lastStatus field, so every helper and caller reads and
		// overwrites the same value.
		channel.lastStatus=l;
	}


	private long checkFirstIndex(int index) {
		// Only rejects zero, with 0xE0110006; it guards lengths such as the key value length and
		// the computed TLV size.
		if (index == 0) {
			setStatus(0xE0110006L);
			return channel.lastStatus;
		}
		return 0L;
	}

	private long checkResult(long l) {
		// Turns the -1 "not found" result of findKeyIndex into 0xE0110013.
		setStatus((l == -1) ? 0xE0110013L : 0L);
		return channel.lastStatus;
	}

	/**
	 * Looks up a registered handle that is either equal to cs or has the same algorithm and index,
	 * and returns the registered instance, which destroyKey then removes; a null algorithm or no
	 * match gives 0xE011000A and null.
	 */
	private KEY_HANDLE_STRUCT findKeyHandle(KEY_HANDLE_STRUCT cs) {
		if(cs.ulKeyAlg==null){
			setStatus(0xE011000AL);
			return null;
		}
		for(int i=0;i<keyHandles.size();i++){
			if(cs.equals(keyHandles.get(i))||(cs.ulKeyAlg==keyHandles.get(i).ulKeyAlg&&cs.ulKeyIndex==keyHandles.get(i).ulKeyIndex)){
				setStatus(0L);
				return keyHandles.get(i);
			}
		}
		setStatus(0xE011000AL);
		return null;
	}

	private boolean initFileSystem() {
		// Version 0x0101 selects FileSystemV1 and 0x0103 FileSystemV2; any other version returns
		// false and leaves fileSystem as it was.
		switch (abilityInfo.shFileSystemVer) {
		case 0x0101:
			fileSystem = new FileSystemV1();
			break;
		case 0x0103:
			fileSystem = new FileSystemV2();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Reads the ability info into a fresh buffer. On failure abilityInfo is cleared and the
	 * channel's status is returned. On success the buffer is kept only if nothing is cached, so a
	 * later successful read does not replace the cached copy until closeDevice clears it.
	 */
	private long loadAbilityInfo() {
		UaiInfo.ABILITY_INFO buf = new UaiInfo.ABILITY_INFO();

		if (checkChannelReady() == 0L&& channel.prepare(false) == 0L) {			
			if(0 != channel.getAbilityInfo(buf)) {
				abilityInfo = null;
			} else {
				if (abilityInfo == null) {
					abilityInfo = buf;
				}
				setStatus(0L);
			}
		}
		return channel.lastStatus;
	}

	private long loadKeyCount() {
		ArrayList<Byte> filecontent = new ArrayList<Byte>();
		if (checkChannelReady() == 0L&& channel.prepare(false) == 0L&& checkFileSystemReady() == 0L) {			
			// A slot count of -1 means not yet read; once read, later calls succeed without
			// touching the card.
			if(fileSystem.slotCount == -1) {
				long temp = channel.readFile(fileSystem.slotCountFile.ulFileID, 0, 1, filecontent);
				if (temp != 0L
						&& (byte) (0xFFFFL & temp) == (byte) 0x86) {
					temp = channel.readFile(fileSystem.slotCountFile.ulFileID, 0, 0, filecontent);
				}
				if (temp == 0L) {
					// A successful read that returns no byte gives 0xE0110001.
					if (filecontent.size() <= 0) {
						setStatus(0xE0110001L);
					} else {
						fileSystem.slotCount = filecontent.get(0);
						setStatus(0L);
					}
				}
			} else {
				setStatus(0L);
			}
		}
		return channel.lastStatus;
	}


	private long checkReaderReady(){
		setStatus((null == cardReader)?0xE0110003L:0L);
		return channel.lastStatus;
	}

	private long checkChannelReady(){
		setStatus((null == channel)?0xE0110003L:0L);
		return channel.lastStatus;
	}

	private long checkFileSystemReady(){
		setStatus((null == fileSystem)?0xE0110025L:0L);
		return channel.lastStatus;
	}

	public final long openDevice(){
		// The device is opened only when GetDeviceState reports non-zero. Any exception becomes
		// 0xE011001A, and success returns 0 without writing lastStatus.
		if (checkReaderReady() == 0L) {
			try {
				long temp = cardReader.GetDeviceState();
				if (temp != 0L) {
					temp = cardReader.OpenDevice();
				}
				if(temp!=0L){
					setStatus(temp);
					return channel.lastStatus;
				}
				return 0L;
			} catch (Exception e) {
				e.printStackTrace();
				setStatus(0xE011001AL);
				return channel.lastStatus;
			}
		}
		return channel.lastStatus;
	}

	public final long closeDevice() {
		long ret = 0L;
		// The verification cache is cleared first, so it is reset even if closing fails below.
		verified = false;
		verifyCached = false;
		if(checkReaderReady()==0L){
			// Session keys left in keyHandles are removed on the card first, which needs the
			// device open; each successful destroyKey removes entry 0.
			if(keyHandles.size()!=0){
				ret = cardReader.GetDeviceState();
				if (ret != 0L) {
					ret = cardReader.OpenDevice();
				}
				if(ret==0){
					// At most five destroy attempts are made; a handle whose destroy fails stays
					// at index 0 and is tried again on the next pass.
					for(int i=0;i<5;i++){
						if(keyHandles.size()==0){
							break;
						}
						destroyKey(keyHandles.get(0));
					}
				}
			}

			try {
				// An exception from CloseDevice is printed and the teardown continues, while a
				// non-zero result returns before the cached state is cleared.
				ret = cardReader.CloseDevice();
				if(ret!=0L){
					setStatus(ret);
					return channel.lastStatus;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			fileSystem = null;
			abilityInfo = null;
			opened = false;
			setStatus(0L);
		}
		return channel.lastStatus;
	}

	/**
	 * After the reader reset, repeats the startup chain in order: prepare the channel, load the
	 * ability info, choose the file system and read the slot count; each step runs only if the one
	 * before succeeded.
	 */
	public final long resetDevice(){
		if(checkReaderReady()==0L){
			setStatus(cardReader.Reset());
			if(channel.prepare(false)==0L&&loadAbilityInfo()==0L&&initFileSystem()){
				loadKeyCount();
			}
		}
		return channel.lastStatus;
	}

	public final long lockDevice(){
		// Lock and Unlock return the reader's result directly and do not write it into lastStatus.
		long ret;
		if(checkReaderReady()!=0){
			ret = channel.lastStatus;
		}else{
			ret = cardReader.Lock();
		}
		return ret;
	}

	public final long unlockDevice(){
		long ret;
		if(checkReaderReady()!=0){
			ret = channel.lastStatus;
		}else{
			ret = cardReader.Unlock();
		}
		return ret;
	}

	/**
	 * Reports through bResult whether the card completes the startup chain. The answer is cached
	 * after the first probe until closeDevice. A status whose low 16 bits are 1 or 34, or whose
	 * upper bits are 0xE015, is returned as an error and not cached. For example, 0xE0110001 from
	 * an empty slot-count read matches the first case. Any other failure caches false.
	 */
	public final long queryDeviceStatus(BoolResult bResult){
		if(checkReaderReady()!=0){
			return channel.lastStatus;
		}
		if(checkNotNull(bResult)!=0){
			return channel.lastStatus;
		}
		if(verifyCached){
			bResult.data=verified;
			return 0L;
		}

		long ret;
		setStatus(0L);

		if(channel.prepare(false)==0L&&loadAbilityInfo()==0L&&abilityInfo!=null&&initFileSystem()){
			loadKeyCount();
		}

		ret = channel.lastStatus;
		if(0L==ret){
			bResult.data=true;
			verified=true;
		}else if(1L==(ret & 0xFFFF)||34L==(ret &0xFFFF)||0xE0150000L==(ret & ~0xFFFFL)){
			return ret;
		}else{
			bResult.data=false;
			verified=false;
		}
		verifyCached=true;
		// the outcome is reported through bResult
		setStatus(0L);
		return channel.lastStatus;
	}

	public final long testLink(){
		long ret;
		if(checkChannelReady()!=0){
			ret = channel.lastStatus;
		}else{
			if(channel.ping()==0){
				ret=0L;
			}else{
				ret = channel.lastStatus;
			}
		}
		setStatus(ret);
		return channel.lastStatus;
	}

	/**
	 * Collects random bytes from the card in 8-byte requests, ceil(iLen/8) of them, then keeps the
	 * first iLen; iLen=20 makes 3 requests for 24 bytes and appends 20. iLen 0 appends nothing,
	 * and a null pData gives 0xE0110005.
	 */
	public final long generateRandom(ArrayList<Byte> pData,int iLen){
		long ret = 0L;
		if(checkChannelReady()!=0 || channel.prepare(false) != 0L){
			ret = channel.lastStatus;
		}else{
			if(null!=pData){
				int times = iLen % 8 == 0 ? iLen/8 : iLen/8+1;
				ArrayList<Byte> tmp = new ArrayList<Byte>();
				for(int i=0;i<times ;i++){
					ret = channel.getRandom(8, tmp);
					if(ret!=0){
						return channel.lastStatus;
					}
				}
				for(int j=0;j<iLen;j++){
					pData.add(tmp.get(j));
				}
			}else{
				ret=0xE0110005L;
			}
			setStatus(ret);
		}
		return channel.lastStatus;
	}

	/**
	 * Checks only the channel and hashResult; pData, the algorithm and the length go to
	 * channel.hash unchanged, and its non-zero result becomes the status.
	 */
	public final long hash(TEID_HASH_ALG hashAlg,ArrayList<Byte> pData,ByteResult hashResult,int hashResultLen){
		long ret;
		if(checkChannelReady()!=0){
			ret = channel.lastStatus;
		}else if(channel.prepare(false)!=0){
			ret = channel.lastStatus;
		}else if(checkNotNull(hashResult)!=0){
			ret = channel.lastStatus;
		}else{
			ret = channel.hash(hashAlg, hashResultLen, pData, hashResult);
			if(ret!=0){
				setStatus(ret);
				ret=channel.lastStatus;
			}
			else{
				ret = 0L;
				setStatus(ret);
			}

		}
		return channel.lastStatus;
	}

	/**
	 * Selects the application instead of calling prepare, and clears thePinResult before
	 * validating, so thePinResult must be non-null. On a failed check it copies either the lock
	 * flag or the retry count, never both.
	 */
	public final long verifyPin(Role ulUserRole, String enUserPIN,UaiInfo.PinResult thePinResult){
		long ret;
		UaiInfo.PinResult buf = new UaiInfo.PinResult();
		ArrayList<Byte> filecontent = new ArrayList<Byte>();

		if(checkChannelReady()!=0){
			ret = channel.lastStatus;
		}else if(channel.selectApp(false)!=0){
			ret = channel.lastStatus;
		}else{
			thePinResult.iRetryNum=0;
			thePinResult.bIsLock=false;

			if((ret=checkNotEmpty(enUserPIN))!=0){
				return ret;
			}else if((ret=checkRole(ulUserRole))!=0){
				return ret;
			}
			if((ret=channel.verifyPin(enUserPIN,buf))!=0){
				if(buf.bIsLock){
					thePinResult.bIsLock=buf.bIsLock;
				}else{
					thePinResult.iRetryNum=buf.iRetryNum;
				}
			} else {
				// 16 random bytes are requested into a local list; the setStatus below then
				// replaces the status generateRandom wrote with the PIN result.
				generateRandom(filecontent,16);
			}
			setStatus(ret);
		}
		return channel.lastStatus;
	}

	/**
	 * Validates in order: channel, prepare, old PIN, new PIN, result holder and role, and clears
	 * the retry count and lock flag before asking the card.
	 */
	public final long changePin(Role ulUserRole, String enOldPin,String enNewPin, UaiInfo.PinResult thePinResult){
		long ret;
		ArrayList<Byte> filecontent = new ArrayList<Byte>();

		if (checkChannelReady() != 0L) {
			return channel.lastStatus;
		} else if (channel.prepare(false) != 0L) {
			ret = channel.lastStatus;
			return ret;
		} else if ((ret = checkNotEmpty(enOldPin)) != 0L) {
			return ret;
		} else if ((ret = checkNotEmpty(enNewPin)) != 0L) {
			return ret;
		} else if ((ret = checkNotNull(thePinResult)) != 0L) {
			return ret;
		} else if ((ret = checkRole(ulUserRole)) != 0L) {
			return ret;
		} else {
			thePinResult.iRetryNum = 0;
			thePinResult.bIsLock = false;
		}
		ret = channel.changePin(enOldPin, enNewPin,thePinResult);
		if (ret != 0L) {			
			// The failure status is saved before generateRandom, which overwrites lastStatus, and
			// is restored afterwards.
			ret = channel.lastStatus;		

			generateRandom(filecontent, 16);


			setStatus(ret);
			ret = channel.lastStatus;
			return ret;
		} else {

			generateRandom(filecontent, 16);
		}
		setStatus(0L);
		return ret;
	}

	/**
	 * Loads a session key on the card and registers Handle with the card-assigned index. With no
	 * container name the key goes to file index 0. With a name, the container's key-exchange or
	 * signing index and algorithm are used. A key type that is neither leaves the algorithm null
	 * and gives 0xE0110007, and a zero index gives 0xE011000D. An empty key value is rejected with
	 * 0xE0110006.
	 */
	public final long importSymKey(TEID_SYMMERTIC_ALG ulKeyAlg,
			byte[] enKeyValue,
			byte[] enKeyContainerName,
			TEID_KEY_TYPE ulKeyType,
			TEID_END_ORDER endian,
			KEY_HANDLE_STRUCT Handle){
		long ret;
		KeyTable keyTable = new KeyTable();
		ArrayList<Byte> filecontent = new ArrayList<Byte>();
		UaiInfo.IntResult fileStatus = new UaiInfo.IntResult();
		short fileIndex = -1;
		AlgorithmId alg = null;

		if(checkChannelReady()!=0L){
			return channel.lastStatus;
		}else if(channel.prepare(false) != 0L){
			return channel.lastStatus;
		}else if((ret=checkNotNull(Handle))!=0L){
			return ret;
		}else if((ret=checkNotNull(enKeyValue))!=0L){
			return ret;
		}else if((ret=checkNotNull(ulKeyAlg))!=0L){
			return ret;
		}else if((ret=checkFirstIndex(enKeyValue.length))!=0L){
			return ret;
		}else{
			int i;
			for(i=0;i<enKeyValue.length;i++){
				filecontent.add(enKeyValue[i]);
			}

			if(null==enKeyContainerName){
				if(ulKeyAlg==TEID_SYMMERTIC_ALG.TEID_ALG_SM1){
					for(i=0;i<16;i++)	// SM1 keys are followed by 16 zero bytes
						filecontent.add((byte)0x00);
				}
				ret = channel.keyOp(filecontent,ulKeyAlg,(short)0,endian,fileStatus,AlgorithmId.TEID_ALG_RSA1024);
				if(ret!=0L){
					setStatus(ret);
					ret=channel.lastStatus;
					return ret;
				}
			}else{
				if((ret=checkIndex(enKeyContainerName.length))!=0L){
					return ret;
				} else if(channel.prepare(false)!=0L){
					return channel.lastStatus;
				}else if((ret = loadKeyTable(keyTable))!=0L){
					return channel.lastStatus;
				}
				int keyNum = findKeyIndex(enKeyContainerName,keyTable);
				if((ret=checkResult(keyNum))!=0L){
					return ret;
				}

				if(ulKeyType==TEID_KEY_TYPE.TEID_KEYEX){
					fileIndex = keyTable.keyEntries[keyNum].keyExIndex;
					alg = keyTable.keyEntries[keyNum].keyExAlg;
				}else if(ulKeyType==TEID_KEY_TYPE.TEID_SIGN){
					fileIndex = keyTable.keyEntries[keyNum].signIndex;
					alg = keyTable.keyEntries[keyNum].signAlg;
				}


				if(alg==null){
					ret=0xE0110007L;
					setStatus(ret);
					return ret;
				}
				if(fileIndex==0){
					ret = 0xE011000DL;
					setStatus(ret);
					return ret;
				}

				ret = channel.keyOp(filecontent,ulKeyAlg,fileIndex,endian,fileStatus,alg);

				if(ret!=0L){
					return channel.lastStatus;
				}
			}

			Handle.ulKeyAlg = ulKeyAlg;
			// The index comes from fileStatus, filled by keyOp, and the caller's object itself is
			// stored, so later changes to its fields affect lookups.
			Handle.ulKeyIndex = fileStatus.iResult;

			keyHandles.add(Handle);

			setStatus(0L);
			return channel.lastStatus;
		}
	}

	/**
	 * Removes a registered session key: the registered index is passed back through fileStatus
	 * with TEID_ALG_0XFF, and the handle leaves keyHandles only if the card call succeeds. An
	 * unregistered handle gives 0xE011000A.
	 */
	public final long destroyKey(KEY_HANDLE_STRUCT Handle){
		long ret;
		UaiInfo.IntResult fileStatus = new UaiInfo.IntResult();

		if(checkChannelReady()!=0L){
			return channel.lastStatus;
		}else if(channel.prepare(false)!=0){
			return channel.lastStatus;
		}else{
			KEY_HANDLE_STRUCT key = findKeyHandle(Handle);
			if(key == null) {
				return channel.lastStatus;
			} else {
				fileStatus.iResult = (int) key.ulKeyIndex;
			}
			ArrayList<Byte> filecontent = new ArrayList<Byte>();
			ret = channel.keyOp(filecontent,TEID_SYMMERTIC_ALG.TEID_ALG_0XFF,(short)(0x0000),TEID_END_ORDER.TEID_SMALL_ORDER,fileStatus,AlgorithmId.TEID_ALG_RSA1024);

			if(ret!=0L){
				return channel.lastStatus;
			}else{
				keyHandles.remove(key);
			}


			setStatus(0L);
			ret=channel.lastStatus;
			return ret;
		}
	}

	/**
	 * Encrypts with a registered session key. The IV length follows the handle's algorithm: 8 for
	 * the DES family, 16 for SM1, AES and SSF33, and 32 for SMS4. ECB requires a null IV and CBC
	 * an IV of exactly that length, otherwise the result is 0xE0110009. For example, AES in CBC
	 * with an 8-byte IV is rejected. Other modes give 0xE011000B and unlisted algorithms give
	 * 0xE0110007.
	 */
	public final long symmEncrypt(KEY_HANDLE_STRUCT Handle,CipherMode ulMode,byte[] enIV,byte[] pData,ArrayList<Byte> pEncData){
		long ret;
		int iv_len = 0;


		if(checkChannelReady()!=0L){
			ret = channel.lastStatus;
		}else if( channel.prepare(false) != 0L){
			ret = channel.lastStatus;
		}else if((null==pData)||(null==pEncData)||(pData.length == 0)){
			ret = 0xE0110005L;
			setStatus(ret);
			ret=channel.lastStatus;
		}else if(null==findKeyHandle(Handle)){
			ret = 0xE011000AL;
			setStatus(ret);
			ret=channel.lastStatus;
		}else{
			switch(Handle.ulKeyAlg){
			case TEID_ALG_DES:
			case TEID_ALG_TDES:
			case TEID_ALG_TDES_192:
				iv_len = 8;
				break;
			case TEID_ALG_SM1:
			case TEID_ALG_SM1_16:
			case TEID_ALG_AES:
			case TEID_ALG_SSF33:
				iv_len = 16;
				break;
			case TEID_ALG_SMS4:
				iv_len = 32;
				break;
			default:
				ret = 0xE0110007L;
				setStatus(ret);
				ret=channel.lastStatus;
				return ret;
			}
			switch(ulMode){
			case TEID_MODE_ECB:
				if(enIV!=null){
					ret = 0xE0110009L;
					setStatus(ret);
					ret = channel.lastStatus;
					return ret;
				}
				break;
			case TEID_MODE_CBC:
				if((enIV==null)||(enIV.length!=iv_len)){
					ret = 0xE0110009L;
					setStatus(ret);
					ret = channel.lastStatus;
					return ret;
				}
				break;
			default:
				ret = 0xE011000BL;
				setStatus(ret);
				ret=channel.lastStatus;
				return ret;
			}

			ArrayList<Byte> iv = ByteUtils.toByteList(enIV);
			ArrayList<Byte> data = ByteUtils.toByteList(pData);
			// the card addresses session keys with the top bit of the index flipped
			long Index = Handle.ulKeyIndex + 0x80000000L;			
			// For index 5 this sends 0x80000005, which the int cast keeps as the same bit pattern.
			ret = channel.encrypt((int)Index, ulMode, iv, Handle.ulKeyAlg, data, pEncData);
			if(ret!=0L){

				setStatus(ret);
				ret=channel.lastStatus;
				return ret;
			}else{
				setStatus(0L);
				ret=channel.lastStatus;
				return ret;
			}
		}
		setStatus(ret);
		ret=channel.lastStatus;
		return ret;
	}

	/**
	 * Mirrors symmEncrypt with the same argument, IV and mode rules, sending the ciphertext to
	 * channel.decrypt under the same shifted index.
	 */
	public final long symmDecrypt(KEY_HANDLE_STRUCT Handle,CipherMode ulMode,byte[] enIV,byte[] pEncData,ArrayList<Byte> pData){
		long ret;
		int iv_len = 0;


		if(checkChannelReady()!=0L){
			ret = channel.lastStatus;
		}else if(channel.prepare(false)!=0L){
			ret = channel.lastStatus;
		}else if((null==pEncData)||(null==pData)||(pEncData.length == 0)){
			ret = 0xE0110005L;
			setStatus(ret);
			ret=channel.lastStatus;
		}else if(null==findKeyHandle(Handle)){
			ret = 0xE011000AL;
			setStatus(ret);
			ret=channel.lastStatus;
		}else{
			switch(Handle.ulKeyAlg){
			case TEID_ALG_DES:
			case TEID_ALG_TDES:
			case TEID_ALG_TDES_192:
				iv_len = 8;
				break;
			case TEID_ALG_SM1:
			case TEID_ALG_SM1_16:
			case TEID_ALG_AES:
			case TEID_ALG_SSF33:
				iv_len = 16;
				break;
			case TEID_ALG_SMS4:
				iv_len = 32;
				break;
			default:
				ret = 0xE0110007L;
				setStatus(ret);
				ret=channel.lastStatus;
				return ret;
			}

			switch(ulMode){
			case TEID_MODE_ECB:
				if(enIV!=null){
					ret = 0xE0110009L;
					setStatus(ret);
					ret = channel.lastStatus;
					return ret;
				}
				break;
			case TEID_MODE_CBC:
				if((enIV==null)||(enIV.length!=iv_len)){
					ret = 0xE0110009L;
					setStatus(ret);
					ret = channel.lastStatus;
					return ret;
				}
				break;
			default:
				ret = 0xE011000BL;
				setStatus(ret);
				ret=channel.lastStatus;
				return ret;
			}
			ArrayList<Byte> iv = ByteUtils.toByteList(enIV);
			ArrayList<Byte> enData = ByteUtils.toByteList(pEncData);
			// the card addresses session keys with the top bit of the index flipped
			long Index = Handle.ulKeyIndex + 0x80000000L;
			ret = channel.decrypt((int)Index, ulMode, iv, Handle.ulKeyAlg, enData, pData);
			if(ret!=0L){
				setStatus(ret);
				ret=channel.lastStatus;
				return ret;
			}else{
				setStatus(0L);
				ret=channel.lastStatus;
				return ret;
			}
		}
		setStatus(ret);
		ret=channel.lastStatus;
		return ret;
	}

	/**
	 * Runs Data through channel.asymmetricSign with a public-key file. Without a container name
	 * the defaults RSA1024 and file index 0 are used. With one, the name, key type and SM2 rule
	 * are checked, then the container's public index and algorithm are taken. For RSA, flagged
	 * input shorter than k gets type-2 padding first. Unflagged input of exactly k bytes has
	 * type-1 padding stripped from the card's output, with 0xE0110008 if that fails. Example:
	 * RSA2048 with 100 flagged bytes sends 256 bytes with 153 random padding bytes.
	 */
	public final long asymEncrypt(byte[] enKeyContainerData,boolean paddingFlag,TEID_KEY_TYPE ulKeyType,
			ArrayList<Byte> Data, ArrayList<Byte> EncData){
		long ret;
		KeyTable keyTable = new KeyTable();
		ArrayList<Byte> data = new ArrayList<Byte>();
		ArrayList<Byte> padded = new ArrayList<Byte>();
		ArrayList<Byte> EncPadded = new ArrayList<Byte>();
		ArrayList<Byte> EncDataUnPadded = new ArrayList<Byte>();
		AlgorithmId alg = AlgorithmId.TEID_ALG_RSA1024;

		short fileIndex=0;
		if(checkChannelReady()!=0L){
			return channel.lastStatus;
		}else if(channel.prepare(false)!=0L){
			return channel.lastStatus;
		}else if((ret=checkNotNull(Data))!=0L){
			return ret;
		}else if((ret=checkNotNull(EncData))!=0L){
			return ret;
		}
		ret=loadKeyTable(keyTable);
		if(ret!=0L){
			return ret;
		}else if(enKeyContainerData!=null){
			ret=checkIndex(enKeyContainerData.length);
			if(ret!=0L){
				return ret;
			}

			int keyNum=findKeyIndex(enKeyContainerData,keyTable);
			ret=checkResult(keyNum);
			if(ret!=0L){
				return ret;
			}
			ret=checkKeyType(ulKeyType);
			if(ret != 0L) {
				return ret;
			}
			ret=getStatusForAlg(ulKeyType==TEID_KEY_TYPE.TEID_KEYEX?keyTable.keyEntries[keyNum].keyExAlg:keyTable.keyEntries[keyNum].signAlg,ulKeyType);
			if(ret != 0L) {
				return ret;
			}

			if(ulKeyType==TEID_KEY_TYPE.TEID_KEYEX){
				fileIndex = keyTable.keyEntries[keyNum].keyExPubIndex;
				alg=keyTable.keyEntries[keyNum].keyExAlg;
			}else if(ulKeyType==TEID_KEY_TYPE.TEID_SIGN){
				fileIndex = keyTable.keyEntries[keyNum].signPubIndex;
				alg=keyTable.keyEntries[keyNum].signAlg;
			}else{
				fileIndex = -1;
			}
		}
		if(alg!=null){
			int k;
			data.addAll(Data);
			k=keyByteLength(alg);

			byte[] temp;
			if(((alg==AlgorithmId.TEID_ALG_RSA1024)||(alg==AlgorithmId.TEID_ALG_RSA1280)||(alg==AlgorithmId.TEID_ALG_RSA2048))&&paddingFlag&&Data.size()<k){
				ret = padData(ByteUtils.toByteArray(Data),k,PaddingType.TEID_PADDING_TYPE_2,padded);
				if(ret!=0L){
					setStatus(ret);
					return channel.lastStatus;
				}else{
					temp = ByteUtils.toByteArray(padded);
				}
			} else {
				temp = ByteUtils.toByteArray(Data);
			}

			ret = channel.asymmetricSign(alg, fileIndex, ByteUtils.toByteList(temp), EncPadded);

			if(ret!=0L){
				return channel.lastStatus;
			}else{
				if(((alg==AlgorithmId.TEID_ALG_RSA1024)||(alg==AlgorithmId.TEID_ALG_RSA1280)||(alg==AlgorithmId.TEID_ALG_RSA2048))&&!paddingFlag&&Data.size()==k){
					ret=unpadData(ByteUtils.toByteArray(EncPadded),PaddingType.TEID_PADDING_TYPE_1,EncDataUnPadded);
					if(ret!=0L){
						ret=0xE0110008L;
						setStatus(ret);
						return channel.lastStatus;
					}else{
						temp = ByteUtils.toByteArray(EncDataUnPadded);
					}
				} else {
					temp = ByteUtils.toByteArray(EncPadded);
				}

				int p;
				for(p=0;p<temp.length;p++){
					EncData.add(temp[p]);
				}

				setStatus(0L);
				return channel.lastStatus;
			}
		}else{
			// Reached when the container's entry for the chosen key type has no algorithm.
			ret=0xE0110011L;
		}
		setStatus(ret);
		return channel.lastStatus;
	}

	/**
	 * Copies the first 40 bytes of each of the first eight key entries into names, whether or not
	 * their slots are in use. The caller must supply at least eight rows of at least 40 bytes. Any
	 * shorter row, entry or array ends with 0xE011001C, and rows already copied stay written.
	 */
	public final long getContainerNames(byte[][] names){
		KeyTable keyTable = new KeyTable();
		if(checkChannelReady()==0L&&channel.prepare(false)==0L&&checkNotNull(names)==0L&&loadKeyTable(keyTable)==0L){
			for(int i=0;i<8;i++){
				for(int j=0;j<40;j++){
					try{
						names[i][j]=keyTable.keyEntries[i].data[j];
					}catch(ArrayIndexOutOfBoundsException e){
						setStatus(0xE011001CL);
						return channel.lastStatus;
					}
				}
			}
			setStatus(0L);
		}
		return channel.lastStatus;
	}

	public final long writeKeyHandle(KEY_HANDLE_STRUCT cs,ArrayList<Byte> data,int flag){
		long ret;

		if(checkChannelReady()!=0L){
			return channel.lastStatus;
		}else if(channel.prepare(false)!=0L){
			return channel.lastStatus;
		}else if((ret=checkNotNull(cs))!=0L){
			return ret;
		}else if((ret=checkNotNull(data))!=0L){
			return ret;
		}else{
			// flag 0 expects a registered handle; bit 0 registers a copy of it
			if(flag==0){
				if(null==findKeyHandle(cs)){
					setStatus(0xE011000AL);
					return channel.lastStatus;
				}
			}else if((flag & 1)>0){
				KEY_HANDLE_STRUCT key = new KEY_HANDLE_STRUCT();
				key.ulKeyAlg = cs.ulKeyAlg;
				key.ulKeyIndex = cs.ulKeyIndex;
				keyHandles.add(key);
			}

			// The copy made above stays registered even when the algorithm is missing or the write
			// fails; a successful write returns 0 without writing lastStatus.
			if(cs.ulKeyAlg==null){
				ret=0xE0110007L;
			}else{
				ret = channel.writeKey((int)cs.ulKeyIndex,cs.ulKeyAlg,data);
				if(ret==0L){
					return 0L;
				}
			}
			setStatus(ret);
			return channel.lastStatus;
		}
	}

	/**
	 * Copies the cached ability info into info field by field without touching the card; its
	 * arrays must be at least as long as the cached ones. 0xE0110023 means nothing has been loaded
	 * since the last close.
	 */
	public final long getAbilityInfo(UaiInfo.ABILITY_INFO info){
		if(checkReaderReady()==0L&&checkNotNull(info)==0L){
			if(abilityInfo==null){
				setStatus(0xE0110023L);
			}else{
				setStatus(0L);
			}
			if(channel.lastStatus==0L){
				UaiInfo.ABILITY_INFO source = abilityInfo;
				info.asymmetricItems = source.asymmetricItems;
				info.hashItems = source.hashItems;
				System.arraycopy(source.idCarrier, 0, info.idCarrier, 0, source.idCarrier.length);
				System.arraycopy(source.issuerOrg, 0, info.issuerOrg, 0, source.issuerOrg.length);
				System.arraycopy(source.reserved, 0, info.reserved, 0, source.reserved.length);
				info.shChipVer = source.shChipVer;
				info.shCosVer = source.shCosVer;
				info.shDllVer = source.shDllVer;
				info.shFileSystemVer = source.shFileSystemVer;
				info.shJavaVer = source.shJavaVer;
				info.symmetricItems = source.symmetricItems;
				info.shOfflineFlag = source.shOfflineFlag;
				info.shUserAsymAlgType = source.shUserAsymAlgType;
				return 0L;
			}
		}
		return channel.lastStatus;
	}

	public final long setPinLength(UaiInfo.PinMinMaxLen len){
		// The bounds are boxed before the null checks, so those checks pass; len goes to
		// channel.setPinLength and the status is then set to 0.
		if(checkChannelReady()==0L&&checkNotNull(Long.valueOf(len.ulMin))==0L&&checkNotNull(Long.valueOf(len.ulMax))==0L){
			channel.setPinLength(len);
			setStatus(0L);
		}
		return channel.lastStatus;
	}

	/**
	 * Reads the first 8 bytes of the container's key file, works out the full size of the leading
	 * TLV from its length field, then reads that many bytes into TlvLength. Each read is retried
	 * once with the same length when the low byte of its status is 0x86.
	 */
	public final long readTlvLength(byte[] containerName,TEID_KEY_TYPE keyType,ArrayList<Byte> TlvLength){
		KeyTable keyTable = new KeyTable();
		ArrayList<Byte> filecontent = new ArrayList<Byte>();
		long ret;
		int filePos2,signBitLength;
		int count;
		short fileId=-1;

		if(checkChannelReady()!=0L){
			return channel.lastStatus;
		}else if(channel.prepare(false)!=0L){
			return channel.lastStatus;
		}else if((ret=checkNotNull(containerName))!=0L){
			return ret;
		}else if((ret=checkIndex(containerName.length))!=0L){
			return ret;
		}else if((ret=checkKeyType(keyType))!=0L){
			return ret;
		}else if((ret = loadKeyTable(keyTable))!=0L){
			return channel.lastStatus;
		}else{
			int keyNum = findKeyIndex(containerName,keyTable);
			if((ret=checkResult(keyNum))!=0L){
				return ret;
			}

			if(keyType==TEID_KEY_TYPE.TEID_KEYEX){
				fileId = keyTable.keyEntries[keyNum].keyExFileId;
			}else if(keyType==TEID_KEY_TYPE.TEID_SIGN){
				fileId = keyTable.keyEntries[keyNum].signFileId;
			}


			if(fileId==0){
				ret = 0xE011000DL;
				setStatus(ret);
				return ret;
			}

			long tempFileContent = channel.readFile(fileId,0,8,filecontent);
			if(tempFileContent!=0L&&((byte)(tempFileContent&0xFFFF))==(byte)0x86){
				tempFileContent = channel.readFile(fileId,0,8,filecontent);
			}
			if(tempFileContent!=0L){
				return channel.lastStatus;
			}

			// total TLV size from a long-form length: header bytes plus the encoded length
			int data;
			// Example: header 30 82 01 0A gives 2 length bytes, so data = 2+2+0x010A = 270. A
			// short-form length, or more than 8 length bytes, leaves data at 0 and checkFirstIndex
			// rejects it.
			if((filecontent.get(1)&0x80)!=0){
				signBitLength = filecontent.get(1)&0x7f;
				if(signBitLength<0){
					signBitLength+=256;
				}
				if(signBitLength<=8){
					data = signBitLength+2;
					for(count=0;count<signBitLength;count++){
						filePos2 = count+2;
						data += (filecontent.get(filePos2)<0 ? filecontent.get(filePos2)+256
								: (int)filecontent.get(filePos2)) << (signBitLength-count-1)*8;
					}
				}else{
					data = 0;
				}
			}else{
				data = 0;
			}
			if((ret=checkFirstIndex(data))!=0L){
				return ret;
			}

			tempFileContent = channel.readFile(fileId,0,data,TlvLength);
			if(tempFileContent!=0L&&((byte)(tempFileContent&0xFFFF))==(byte)0x86){
				tempFileContent = channel.readFile(fileId,0,data,TlvLength);
			}
			if(tempFileContent!=0L){
				return channel.lastStatus;
			}

			setStatus(0L);
			return channel.lastStatus;

		}
	}

	/**
	 * Copies the matched container's key-exchange algorithm, signing algorithm and flags into
	 * containerInfo; the table is read fresh from the card on each call.
	 */
	public final long getContainerInfo(byte[] enKeyContainerName,TEID_CONTAINER_INFO containerInfo){
		KeyTable keyTable = new KeyTable();
		long ret;

		if(checkChannelReady()!=0L){
			return channel.lastStatus;
		}else if(channel.prepare(false)!=0){
			return channel.lastStatus;
		}else if((ret=checkNotNull(enKeyContainerName))!=0){
			return ret;
		}else if((ret=checkNotNull(containerInfo))!=0){
			return ret;
		}else if((ret=checkIndex(enKeyContainerName.length))!=0){
			return ret;
		}else if((ret = loadKeyTable(keyTable))!=0){
			return channel.lastStatus;
		}else{
			long keyNum = findKeyIndex(enKeyContainerName,keyTable);
			if((ret=checkResult(keyNum))!=0){
				return ret;
			}

			containerInfo.ulKeyExAlg = keyTable.keyEntries[(int) keyNum].keyExAlg;
			containerInfo.ulSignAlg = keyTable.keyEntries[(int) keyNum].signAlg;
			containerInfo.ulFlags = keyTable.keyEntries[(int) keyNum].flags;
			ret = 0L;
			setStatus(ret);
			return ret;			
		}
	}

	/**
	 * Clears publickey before the remaining checks, so a failed call leaves it reset. It then
	 * exports the public key from the container's public-key file for the chosen type, and sets
	 * ulAlg only after the export succeeds.
	 */
	public final long getPublicKey(byte[] enKeyContainerName,
			TEID_KEY_TYPE keyType,TEID_PUBLIC_KEY publickey){
		long ret;
		KeyTable keyTable = new KeyTable();

		AlgorithmId alg = null;											

		if(checkChannelReady()!=0){
			return channel.lastStatus;
		}else if(channel.prepare(false)!=0){
			return channel.lastStatus;
		}else if((ret=checkNotNull(enKeyContainerName))!=0){
			return ret;
		}else if((ret=checkNotNull(publickey))!=0){
			return ret;
		}else{
			publickey.reset();
		}
		if((ret=checkIndex(enKeyContainerName.length))!=0){
			return ret;
		}else if((ret=checkKeyType(keyType))!=0){
			return ret;
		}else if((ret=loadKeyTable(keyTable))!=0){
			return channel.lastStatus;
		}

		long keyNum = findKeyIndex(enKeyContainerName,keyTable);

		if((ret=checkResult(keyNum))!=0){
			return ret;
		}

		short fileID=-1;
		if(keyType==TEID_KEY_TYPE.TEID_KEYEX){
			fileID = keyTable.keyEntries[(int)keyNum].keyExPubIndex;
			alg = keyTable.keyEntries[(int)keyNum].keyExAlg;
		}else if(keyType==TEID_KEY_TYPE.TEID_SIGN){
			fileID = keyTable.keyEntries[(int)keyNum].signPubIndex;
			alg = keyTable.keyEntries[(int)keyNum].signAlg;
		}

		if(fileID==0){
			ret = 0xE011000DL;
			setStatus(ret);
			return ret;
		}

		int minusError=0;

		ArrayList<Byte> fileContent = new ArrayList<Byte>();												
		ret = channel.exportKey(alg, fileID,publickey, minusError, null,null,null,fileContent);
		if(ret!=0L){
			return channel.lastStatus;
		}else{
			publickey.ulAlg=alg;
			setStatus(0L);
			return channel.lastStatus;
		}
	}

	/**
	 * Sends a raw command through the reader with no channel preparation. The two status bytes are
	 * read big-endian: 0x9000 maps to 0, and any other value is ORed into 0xE0100000, so 6A82
	 * becomes 0xE0106A82. A transport failure returns the reader's own code.
	 */
	public final long sendApdu(byte[] pbSender,ByteResult pbReply,ByteResult pbStatus){
		long ret;
		int temp;
		if((ret=checkNotNull(pbSender))!=0){
			return ret;
		}else if(pbSender.length==0){
			setStatus(0xE0110006L);
			return channel.lastStatus;
		}else if(checkReaderReady()!=0){
			return channel.lastStatus;
		}

		CommandBuffer cb = new CommandBuffer(pbSender.length, CommandBuffer.CardType.EID_SMART_CARD);
		cb.setBuffer(pbSender);
		ret = cardReader.SendApdu(cb.getBuffer(), pbReply, pbStatus);		
		if(ret==0L){
			temp = ByteUtils.bytesToIntBig(pbStatus.arrData);	

			// status word 9000 means success; any other is reported as 0xE010xxxx
			if(temp==0x9000){
				setStatus(0L);
			}else{
				setStatus(temp | 0xE0100000L);
			}
		}else{
			setStatus(ret);
			return channel.lastStatus;
		}
		ret = channel.lastStatus;
		return ret;
	}

	/**
	 * Returns the reader's state directly and does not write lastStatus.
	 */
	public final long getDeviceState(){
		return cardReader.GetDeviceState();
	}

	/**
	 * Sends EncData to channel.asymmetricEncrypt with the container's private-key file index.
	 * Unlike asymEncrypt, a container name is required. For RSA, flagged input shorter than k gets
	 * type-1 padding first. Unflagged input of exactly k bytes, e.g. 128 bytes for RSA1024, has
	 * type-2 padding stripped from the result. A padding failure returns its own status unchanged.
	 */
	public final long asymDecrypt(byte[] enKeyContainerName,boolean paddingFlag,TEID_KEY_TYPE ulKeyType,
			ArrayList<Byte> EncData, ArrayList<Byte> Data){
		long ret;
		AlgorithmId alg=AlgorithmId.TEID_ALG_RSA1024;
		KeyTable keyTable = new KeyTable();			

		if(checkChannelReady()!=0){
			return channel.lastStatus;
		}else if(channel.prepare(false)!=0){
			return channel.lastStatus;
		}else if((ret=checkNotNull(EncData))!=0){
			return ret;
		}else if((ret=checkNotNull(Data))!=0){
			return ret;
		}else if((ret=checkIndex(enKeyContainerName.length))!=0){
			return ret;
		}

		ret=checkKeyType(ulKeyType);
		if(ret!=0){
			return ret;
		}else if((ret=loadKeyTable(keyTable))!=0){
			return channel.lastStatus;
		}else{

			long keyNum=findKeyIndex(enKeyContainerName,keyTable);
			ret=checkResult(keyNum);
			if(ret!=0){
				return ret;
			}

			short fileID=0;
			if(ulKeyType==TEID_KEY_TYPE.TEID_KEYEX){
				fileID = keyTable.keyEntries[(int)keyNum].keyExIndex;
				alg = keyTable.keyEntries[(int)keyNum].keyExAlg;
			}else if(ulKeyType==TEID_KEY_TYPE.TEID_SIGN){
				fileID = keyTable.keyEntries[(int)keyNum].signIndex;
				alg = keyTable.keyEntries[(int)keyNum].signAlg;
			}

			if(alg!=null){
				ret=getStatusForAlg(alg,ulKeyType);
				if(ret!=0){
					return ret;
				}else{
					int k;
					ArrayList<Byte> encPadded = new ArrayList<Byte>();
					ArrayList<Byte> DataPadded = new ArrayList<Byte>();
					ArrayList<Byte> DataUnpadded = new ArrayList<Byte>();

					k = keyByteLength(alg);

					byte[] temp;
					if(((alg==AlgorithmId.TEID_ALG_RSA1024)||(alg==AlgorithmId.TEID_ALG_RSA1280)||(alg==AlgorithmId.TEID_ALG_RSA2048))&&paddingFlag&&EncData.size()<k){
						ret = padData(ByteUtils.toByteArray(EncData),k,PaddingType.TEID_PADDING_TYPE_1,encPadded);
						if(ret!=0L){
							setStatus(ret);
							return channel.lastStatus;
						}else{
							temp = ByteUtils.toByteArray(encPadded);
						}
					} else {
						temp = ByteUtils.toByteArray(EncData);
					}
					ret = channel.asymmetricEncrypt(alg, fileID, ByteUtils.toByteList(temp), DataPadded);
					if(ret!=0L){
						return channel.lastStatus;
					}else{
						if(((alg==AlgorithmId.TEID_ALG_RSA1024)||(alg==AlgorithmId.TEID_ALG_RSA1280)||(alg==AlgorithmId.TEID_ALG_RSA2048))&&!paddingFlag&&EncData.size()==k){
							ret=unpadData(ByteUtils.toByteArray(DataPadded),PaddingType.TEID_PADDING_TYPE_2,DataUnpadded);
							if(ret!=0L){
								setStatus(ret);
								return channel.lastStatus;
							}else{
								temp = ByteUtils.toByteArray(DataUnpadded);
							}
						} else {
							temp = ByteUtils.toByteArray(DataPadded);
						}

						int p;
						for(p=0;p<temp.length;p++){
							Data.add(temp[p]);
						}

						setStatus(0L);
						return channel.lastStatus;
					}
				}
			}
			// Reached when the container's entry has no algorithm for the chosen key type.
			ret=0xE0110011L;
			setStatus(ret);
			return ret;
		}
	}

}
