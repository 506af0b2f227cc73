/*
 * Exposes card operations over an EidOperation channel and its CardReader, each returning a long
 * status that is TEID_SUCCESS (0) or an error constant. checkAppExists (or reset) is the setup
 * path: it loads the device ability info, picks a file-directory table from the reported file
 * system version, reads the key slot count, and caches the AppInfo. The key operations depend on
 * that table being set. signData, internalAuth, encryptData and decryptData each build a fresh
 * CryptoContext with loadKeyFiles and find a slot whose identifier matches the caller's key bytes.
 * They then take a file id and algorithm from that slot. Static helpers add and strip block type
 * 1/2 padding, compute a DES chained MAC, pad with 0x80 and zeros, and wrap javax.crypto ciphers.
 * The checkAppExists result is cached in verified and finished until close clears it.
 */
package cn.telvotec.card;

import cn.telvotec.card.op.EidOperation;
import cn.telvotec.enums.AlgorithmId;
import cn.telvotec.card.types.ContainerInfo;
import cn.telvotec.enums.FileSystemType;
import cn.telvotec.enums.KeyUsage;
import cn.telvotec.enums.PaddingType;
import cn.telvotec.enums.Role;
import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.apdu.CommandBuffer;
import cn.telvotec.apdu.DebugLog;
import cn.telvotec.apdu.digest.Command;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.ApaInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.AppStandardVer;
import cn.telvotec.defines.AsymAlgTag;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.IntResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.reader.CardReader;

import java.security.Key;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 业务操作类。封装了对EID、UKEY的各种公共业务操作，除提供操作卡的读写功能外，还提供了其它一些辅助功能。
 */
public class CardOperations {

	// ///////////////////////////常量///////////////////////////
	private static final long TEID_SUCCESS = 0L;
	/**
	 * Error codes returned by the methods; all share the 0xE011 high half except TEID_ERR_BASE,
	 * which sendApdu ORs with a status word other than 0x9000.
	 */
	private static final long TEID_ERR_APPLICATION_NOT_FOUND = 0xE0110001L;
	private static final long TEID_ERR_READER_NOT_FOUND = 0xE0110003L;
	private static final long TEID_ERR_INVALID_PARAM = 0xE0110005L;
	private static final long TEID_ERR_DATA_INVALID_LEN = 0xE0110006L;
	private static final long TEID_ERR_UNPAD_FAILED = 0xE0110008L;
	private static final long TEID_ERR_INVALID_ROLE_TYPE = 0xE011000CL;
	private static final long TEID_ERR_CONTAINER_EXIST = 0xE011000DL;
	private static final long TEID_ERR_INVALID_KEY_USAGE = 0xE0110011L;
	private static final long TEID_ERR_CONTAINER_NOT_EXIST = 0xE0110013L;
	private static final long TEID_ERR_OPEN_APPLICATION = 0xE0110023L;
	private static final long TEID_ERR_UNSUPPORT_FILESYSTEM = 0xE0110025L;
	private static final long TEID_ERR_ALG_NOT_SUPPORT = 0xE0110026L;
	private static final long TEID_ERR_INVALID_PADDING_TYPE = 0xE0110033L;
	private static final long TEID_ERR_DATA = 0xE0110034L;
	private static final long TEID_ERR_INVALID_PADDING_HEAD = 0xE0110035L;
	private static final long TEID_ERR_ALGORITHM_INIT = 0xE0110051L;
	private static final long TEID_ERR_RANDOM_LENGTH_MISMATCH = 0xE0110052L;
	private static final long TEID_ERR_BASE = 0xE0100000L;

	/**
	 * Also the upper bound checkLength applies, so identifiers and signData or internalAuth inputs
	 * of 1 to 40 bytes pass, and the width findKeySlot zero-pads shorter identifiers to.
	 */
	private static final int KEY_LENGTH = 40; // 密钥标识的最大长度
	/**
	 * loadKeyFiles reads count times this many bytes and slot i parses from offset i*60, so with 8
	 * slots it reads 480 bytes and slot 2 starts at byte 120.
	 */
	private static final int KEY_APDU_UNIT_LENGTH = 60; // 每个密钥文件参数所占字节数
	/**
	 * DES block size: computeDesMac rejects a key factor whose length is not a multiple of 8 and
	 * walks the input in 8-byte blocks.
	 */
	private static final int ALGORITHM_BLOCK_SIZE = 8;

	// ///////////////////////////成员变量///////////////////////////
	protected CardReader reader = null;	

	/**
	 * The constructor reads the reader from this channel, so it must be non-null at construction;
	 * checkChannel guards later calls against it being null.
	 */
	private EidOperation channel = null;

	/**
	 * Set by loadAbility during checkAppExists or reset, and set to null when the query fails or
	 * close succeeds. While it is null, getAbilityInfo returns TEID_ERR_OPEN_APPLICATION, and
	 * selectFileSystem must not run.
	 */
	private AbilityInfo abilityInfo = null; // 设备能力参数
	/**
	 * Filled from the select response in openApplication or by readAppInfo in checkAppExists, and
	 * set to null by close; getRandom refuses to run while it is null.
	 */
	private AppInfo appInfo = null; // 应用信息（如版本）
	/**
	 * Chosen by selectFileSystem. It supplies the file ids and slot count that loadPinConfig and
	 * loadKeyFiles read, and checkFileSystem rejects calls while it is null.
	 */
	private ApduTable fileSystem = null; // 文件目录表
	/**
	 * verified holds the last checkAppExists answer and finished says an answer is cached; close
	 * resets both so the next check goes back to the card.
	 */
	private boolean verified = false;
	private boolean finished = false;
	private boolean initialized = false;

	private ArrayList<Command> commands = new ArrayList<>();

	/**
	 * The reader is captured once here; the field is never reassigned, so a later change to the
	 * channel's reader is not seen by checkReader, openApplication, sendApdu, close, reset, lock
	 * or unlock.
	 */
	public CardOperations(EidOperation channel) {
		this.channel = channel;
		reader = channel.getReader();
	}

	// ///////////////////////////私有函数///////////////////////////
	/**
	 * 获取密钥的长度（以字节为单位）
	 * 
	 * @param alg
	 * @return
	 */
	private static int getKeyLength(AlgorithmId alg) {
		// Modulus length in bytes, rounded up: RSA1024 gives 128, RSA1280 160, RSA2048 256, SM2
		// 64, and any other algorithm 0, which never equals the input size in the padding tests.
		int keyLen = 0;
		switch (alg) 
		{
		case TEID_ALG_RSA1024:
			keyLen = (1024 + 7) / 8;
			break;
		case TEID_ALG_RSA1280:
			keyLen = (1280 + 7) / 8;
			break;
		case TEID_ALG_RSA2048:
			keyLen = (2048 + 7) / 8;
			break;
		case TEID_ALG_SM2:
			keyLen = 512 / 8;
			break;
		default:
			break;
		}
		return keyLen;
	}

	/**
	 * 查找密钥所在的索引位置 <br/>
	 * 
	 * @see {@link #loadKeyFiles(CryptoContext)}
	 */
	private int findKeySlot(byte[] key, CryptoContext context) {
		// Returns the index of the first matching slot among the first context.counter slots, or
		// -1 when the key is null or its length is outside 1..40; callers turn -1 into
		// TEID_ERR_CONTAINER_NOT_EXIST.
		int index = -1;

		long errorCode = 0;

		errorCode = checkNotNull(key);
		if (errorCode != TEID_SUCCESS) {
			return index;
		}

		errorCode = checkLength(key.length);
		if (errorCode != TEID_SUCCESS) {
			return index;
		}

		byte[] tmpKey = null;
		// A shorter identifier is copied into a zero-filled 40-byte buffer, so a 3-byte key
		// becomes those 3 bytes followed by 37 zeros; a key of exactly 40 bytes leaves tmpKey null
		// and takes the second loop.
		if (key.length < KEY_LENGTH) {
			tmpKey = new byte[KEY_LENGTH];
			System.arraycopy(key, 0, tmpKey, 0, key.length);
		}

		if (tmpKey != null) {
			for (int i = 0; i < context.counter; ++i) {
				// The first test compares the zero-padded key over all 40 bytes. The second needs
				// slot data of length 40 and compares only the caller's original key.length bytes,
				// so a 3-byte key also matches a slot whose first 3 bytes agree.
				if (tmpKey.length == KEY_LENGTH&& ByteUtils.prefixEquals(tmpKey, context.slots[i].data, KEY_LENGTH)) {
					index = i;
					break;
				}

				if (tmpKey.length == context.slots[i].data.length && ByteUtils.prefixEquals(tmpKey, context.slots[i].data, key.length)) {
					index = i;
					break;
				}
			}
		} else {
			// Same two tests without the padding copy; for a 40-byte key both compare 40 bytes,
			// the second only when the slot data is also 40 bytes long.
			for (int i = 0; i < context.counter; ++i) {
				if (key.length == KEY_LENGTH && ByteUtils.prefixEquals(key, context.slots[i].data, KEY_LENGTH)) {
					index = i;
					break;
				}

				if (key.length == context.slots[i].data.length && ByteUtils.prefixEquals(key, context.slots[i].data, key.length)) {
					index = i;
					break;
				}
			}
		}

		return index;
	}

	/**
	 * 加解密数据长度检查 <br/>
	 * 
	 * @param len
	 * @return
	 */
	private static long checkLength(int len) {
		// Zero-length and over-long inputs fail alike: 40 passes, while 0 and 41 both give
		// TEID_ERR_DATA_INVALID_LEN.
		if (len == 0 || len > KEY_LENGTH) {
			return TEID_ERR_DATA_INVALID_LEN;
		}

		return TEID_SUCCESS;
	}

	/**
	 * 检查密钥索引(正确返回 TEID_SUCCESS ，错误返回 TEID_ERR_CONTAINER_NOT_EXIST ) <br/>
	 * 
	 * @param index
	 * @return
	 */
	private static long checkFoundIndex(long index) {
		if (index == -1) {
			return TEID_ERR_CONTAINER_NOT_EXIST;
		}

		return TEID_SUCCESS;
	}

	/**
	 * 检查权限的正确性 <br/>
	 * 
	 * @param alg
	 * @param usage
	 * @return
	 */
	private static long checkAlgUsage(AlgorithmId alg, KeyUsage usage) {
		// SM2 is accepted only for signing, so SM2 with TEID_KEY_EXCHANGE returns
		// TEID_ERR_ALG_NOT_SUPPORT; the RSA algorithms pass for either usage.
		if (alg == AlgorithmId.TEID_ALG_SM2 && usage != KeyUsage.TEID_SIGN) {
			return TEID_ERR_ALG_NOT_SUPPORT;
		}

		return TEID_SUCCESS;
	}

	/**
	 * 检查密钥用途的有效性 <br/>
	 * 
	 * @param usage
	 * @return
	 */
	private static long checkKeyUsage(KeyUsage usage) {
		// Null and any usage other than key exchange or signing both map to
		// TEID_ERR_INVALID_KEY_USAGE.
		if (usage == null) {
			return TEID_ERR_INVALID_KEY_USAGE;
		}

		switch (usage) {
		case TEID_KEY_EXCHANGE:
		case TEID_SIGN:
			break;

		default:
			return TEID_ERR_INVALID_KEY_USAGE;
		}

		return TEID_SUCCESS;
	}

	/**
	 * 检查角色类型的有效性 <br/>
	 * 
	 * @param role
	 * @return
	 */
	private static long checkRole(Role role) {
		// Only the ordinary user role is accepted; null or any other role gives
		// TEID_ERR_INVALID_ROLE_TYPE.
		if (role == null) {
			return TEID_ERR_INVALID_ROLE_TYPE;
		}

		switch (role) {
		case TEID_ROLE_USER: //普通用户
			break;
		default:
			return TEID_ERR_INVALID_ROLE_TYPE;
		}

		return TEID_SUCCESS;
	}

	/**
	 * 加载密钥信息 <br/>
	 * 
	 * @param context
	 * @return
	 */
	private long loadKeyFiles(CryptoContext context) {
		// Fills the context from three card files: the key header file (24 bytes), the key map
		// file (2 flag bytes) and the key info file (60 bytes per slot). It needs fileSystem and
		// its count, so checkAppExists or reset must have succeeded first.
		long errCode = 0;

		// 密钥目录信息
		ArrayList<Byte> keyApduDir = new ArrayList<Byte>();

		// 密钥文件读取选项
		ArrayList<Byte> keyOption = new ArrayList<Byte>();

		// 密钥文件参数
		ArrayList<Byte> keyContent = new ArrayList<Byte>();

		// 检测前提
		errCode = checkChannel();
		if (errCode != TEID_SUCCESS) {
			return errCode;
		}

		errCode = checkFileSystem();
		if (errCode != TEID_SUCCESS) {
			return errCode;
		}

		// 获取目录信息，状态字低字节为0x86时不指定长度重新读取
		errCode = channel.sendCommand(fileSystem.keyHeaderFile.value, 0, 24, keyApduDir);
		// When a read fails and the low byte of the error is 0x86, the read is repeated with
		// length 0. Each sendCommand read in this class uses this same retry before the error is
		// returned.
		if (errCode != TEID_SUCCESS && (byte) (errCode & 0xFFFF) == (byte) 0x86) {
			errCode = channel.sendCommand(fileSystem.keyHeaderFile.value, 0, 0, keyApduDir);
		}

		if (errCode != TEID_SUCCESS) {
			return errCode;
		}

		// 目录信息至少需要24字节
		KeyDirectory directory = context.directory;
		// Calls get on indexes 0 to 23, so a header reply shorter than 24 bytes throws
		// IndexOutOfBoundsException rather than returning an error code.
		for (int i = 0; i < 24; ++i) {
			keyApduDir.get(i).byteValue();
		}

		// 读取密钥文件读取选项
		errCode = channel.sendCommand(fileSystem.keyMapFile.value, 0, 2, keyOption);
		if (errCode != TEID_SUCCESS && (byte) (errCode & 0xFFFF) == (byte) 0x86) {
			errCode = channel.sendCommand(fileSystem.keyMapFile.value, 0, 0, keyOption);
		}
		if (errCode != TEID_SUCCESS) {
			return errCode;
		}
		
		// 小端序的两字节标志位
		context.options.flags = (short) ((keyOption.get(0) & 0xFF) | (keyOption.get(1) & 0xFF) << 8);

		//读取密钥以及密钥对文件参数	
		errCode = channel.sendCommand(fileSystem.keyInfoFile.value, 0, KEY_APDU_UNIT_LENGTH * fileSystem.count, keyContent);
		if (errCode != TEID_SUCCESS && (byte) (errCode & 0xFFFF) == (byte) 0x86) {
			errCode = channel.sendCommand(fileSystem.keyInfoFile.value, 0, 0, keyContent);
		}
		if (errCode != TEID_SUCCESS) {
			return errCode;
		}

		int counter = 0;
		for (int i = 0; i < fileSystem.count; ++i) 
		{
			byte[] options = ByteUtils.intToBytes(context.options.flags);
			byte[] addrBase = ByteUtils.intToBytes((int) Math.pow(2, i));

			// Bit i of the flags decides slot i. Set bits parse the record at i*60 and are
			// counted; clear bits reset the slot. With flags 0x0005 and count 4, slots 0 and 2 are
			// parsed and counter becomes 2.
			if ((context.options.flags & (1 << i)) != 0)
			{
				context.slots[i].parseFrom(keyContent, i * KEY_APDU_UNIT_LENGTH);
				++counter;
			} 
			else 
			{
				context.slots[i].reset();
			}
		}

		context.counter = counter;

		return errCode;
	}

	/** 两个字节按小端序组合成short <br/> */
	static short combineBytes(byte low, byte high) {
		// Masking with 0xFF stops sign extension of negative bytes: low 0x34 and high 0x12 give
		// 0x1234, and low 0xFF and high 0x00 give 0x00FF rather than -1.
		return (short) ((low & 0xFF) | (high & 0xFF) << 8);
	}

	/** 判断指针非空，为空不能计算 <br/> */
	private static long checkNotNull(Object obj) {
		if (obj == null) {
			return TEID_ERR_INVALID_PARAM;
		}

		return TEID_SUCCESS;
	}

	/** 判断字符串有效性 */
	private long checkString(String str) {
		// A PIN must be non-null, non-empty and pass ByteUtils.isDigits; each failure returns
		// TEID_ERR_INVALID_PARAM.
		long errorCode = TEID_SUCCESS;

		errorCode = checkNotNull(str);
		if (errorCode != TEID_SUCCESS) {
			return errorCode;
		}

		if (str.length() == 0) {
			errorCode = TEID_ERR_INVALID_PARAM;
			return errorCode;
		}

		if (!ByteUtils.isDigits(str)) {
			errorCode = TEID_ERR_INVALID_PARAM;
			return errorCode;
		}

		return errorCode;
	}

	/**
	 * 填充数据
	 * 
	 * @param data
	 *            待填充的数据
	 * @param blockSize
	 *            块长度
	 * @param type
	 *            填充模式
	 * @param list
	 *            填充后存放
	 * @return
	 */
	private static long padData(byte[] data, int blockSize, PaddingType type, ArrayList<Byte> list) {
		// Appends exactly blockSize bytes to list: 00, then 01 or 02, then the filler, then a 00
		// separator, then the data. list is not cleared first, so the caller should pass an empty
		// list.
		long errorCode = TEID_SUCCESS;

		do {
			byte[] preFill = new byte[blockSize];

			if (type != PaddingType.TEID_PADDING_TYPE_1 && type != PaddingType.TEID_PADDING_TYPE_2) {
				errorCode = TEID_ERR_INVALID_PADDING_TYPE;
				break;
			}

			if (data == null) {
				errorCode = TEID_ERR_DATA;
				break;
			}

			int len = data.length;
			// Reserving 11 bytes leaves at least 8 filler bytes; for a 128-byte block the data may
			// be at most 117 bytes, and 118 returns TEID_ERR_DATA.
			if (len > blockSize - 11) {
				errorCode = TEID_ERR_DATA;
				break;
			}

			Arrays.fill(preFill, (byte) 0x00);

			// 填充长度：去掉首部两个字节(00,01或00,02)和分隔字节00
			int fillLen = blockSize - len - 3;

			ArrayList<Byte> filled = new ArrayList<Byte>();
			SecureRandom random = new SecureRandom();
			for (int i = 0; i < fillLen; ++i) {
				if (type == PaddingType.TEID_PADDING_TYPE_1) {
					filled.add((byte) 0xFF);
				} else {
					byte b;
					do {
						// Type 2 filler is redrawn until non-zero, so the 00 separator is the
						// first zero after the header, which is what unpadData scans for.
						b = (byte) random.nextInt(256);
					} while (b == 0);
					filled.add(b);
				}
			}

			list.add((byte) 0x00);
			list.add((type == PaddingType.TEID_PADDING_TYPE_1) ? (byte) 0x01 : (byte) 0x02);

			list.addAll(filled);
			list.add((byte) 0x00);
			list.addAll(ByteUtils.toByteList(data));
		} while (false);

		return errorCode;
	}

	/**
	 * 解除填充
	 * 
	 * @param data
	 * @param type
	 * @param list
	 * @return
	 */
	private static long unpadData(byte[] data, PaddingType type, ArrayList<Byte> list) {
		// Checks the 00 header byte and the type byte, then appends every byte after the first
		// zero found from index 2 onwards. An array shorter than 2 bytes throws
		// ArrayIndexOutOfBoundsException instead of returning a code.
		long errorCode = TEID_SUCCESS;
		do {
			if (type != PaddingType.TEID_PADDING_TYPE_1 && type != PaddingType.TEID_PADDING_TYPE_2) {
				errorCode = TEID_ERR_INVALID_PADDING_TYPE;
				break;
			}

			if (data == null) {
				errorCode = TEID_ERR_DATA;
				break;
			}

			if (data[0] != 0x00) {
				errorCode = TEID_ERR_INVALID_PADDING_HEAD;
				break;
			}

			if (type == PaddingType.TEID_PADDING_TYPE_1 && data[1] != 0x01) {
				errorCode = TEID_ERR_INVALID_PADDING_HEAD;
				break;
			}

			if (type == PaddingType.TEID_PADDING_TYPE_2 && data[1] != 0x02) {
				errorCode = TEID_ERR_INVALID_PADDING_HEAD;
				break;
			}

			int i = 2;
			// Example: 00 02 A7 3C 00 41 42 stops at index 4 and appends 41 42; filler bytes are
			// skipped without checking their values.
			for (i = 2; i < data.length; ++i) 
			{
				if (data[i] == 0x00) {
					break;
				}
			}

			// With no zero after the header this returns the raw value 0x35, not a TEID constant.
			// encryptData maps any failure here to TEID_ERR_UNPAD_FAILED, while decryptData
			// returns the code unchanged.
			if (i == data.length) {
				errorCode = 0x35; // FailToDecrypt
				break;
			}

			for (int j = i + 1; j < data.length; ++j) {
				list.add(data[j]);
			}
		} while (false);

		return errorCode;
	}

	/** 计算MAC值 <br/> */
	public static void computeDesMac(byte[] factor1, byte[] input,
			byte[] factor2, ArrayList<Byte> output) {
		// Chained MAC: the running block starts as the first 8 bytes of factor1, and each 8-byte
		// input block is XORed into it and DES-ECB encrypted with key A (factor2 bytes 0..7). Only
		// the first 4 bytes of the final block are appended to output. Invalid lengths log a
		// message and leave output untouched.
		int i = 0, j = 0;

		int lenFactor1 = factor1.length;
		int lenInput = input.length;
		int lenFactor2 = factor2.length;

		if (lenFactor1 == 0
				|| lenInput == 0
				|| lenFactor2 == 0
				|| (lenFactor2 % ALGORITHM_BLOCK_SIZE) != 0) {
			DebugLog.log("perform - params are NOT valid!");
			return;
		}

		ArrayList<Byte> keyA = new ArrayList<>();
		ArrayList<Byte> keyB = new ArrayList<>();

		for (i = 0; i < 8; ++i) {
			keyA.add(factor2[i]);
		}

		if (lenFactor2 >= 16) {
			for (i = 8; i < 16; ++i) {
				keyB.add(factor2[i]);
			}
		}

		// Trailing input bytes beyond a multiple of 8 are ignored, so a 20-byte input is processed
		// as 2 blocks; padToBlock produces input of a whole number of blocks.
		int blockCount = lenInput / 8;
		ArrayList<Byte> block = new ArrayList<>();

		for (j = 0; j < 8; ++j) {
			block.add(factor1[j]);
		}

		// 密钥A
		byte[] key = ByteUtils.toByteArray(keyA);

		byte[] tmp = null;
		for (i = 0; i < blockCount; ++i) 
		{
			// 累计异或运算
			ArrayList<Byte> tmpList = new ArrayList<>();
			for (j = 0; j < 8; ++j) {
				tmpList.add((byte) (block.get(j) ^ input[i * 8 + j]));
			}

			tmp = ByteUtils.toByteArray(tmpList);
			// 加密
			byte[] in = encrypt(key, tmp, "DES", "/ECB/NoPadding");

			block = ByteUtils.toByteList(in);
		}

		// Only a 16-byte factor2 takes the triple-DES finish, which decrypts with key B (bytes
		// 8..15) and re-encrypts with key A; factor2 lengths of 8 or 24 use the single-DES result,
		// and bytes 16..23 of a 24-byte factor2 are not used.
		if (lenFactor2 != 16) // 单DES
		{
			for (i = 0; i < 4; ++i) {
				output.add(block.get(i));
			}
		} 
		else // 3DES
		{
			ArrayList<Byte> list = ByteUtils.toByteList(decrypt(ByteUtils.toByteArray(keyB), ByteUtils.toByteArray(block), "DES","/ECB/NoPadding"));// 解密
			list = ByteUtils.toByteList(encrypt(ByteUtils.toByteArray(keyA), ByteUtils.toByteArray(list), "DES", "/ECB/NoPadding"));// 加密
			for (i = 0; i < 4; ++i) {
				output.add(list.get(i));
			}
		}
		return;
	}

	/** 填充至块大小 <br/> */
	public static byte[] padToBlock(byte[] in, int blockSize,
			boolean paddingOnEmpty) {
		// Appends 0x80 and then zeros up to a block boundary. With 13 bytes and block 8, three
		// bytes 80 00 00 are added to reach 16. With 16 bytes, paddingOnEmpty true adds a whole
		// block 80 and seven zeros to reach 24, and false returns the same array unchanged. A
		// blockSize of 0 throws ArithmeticException.
		int totalLen = in.length;
		boolean shouldPad = true; // 是否进行填充
		int remain = -1; // 需要补齐的字节数

		// 未对齐时总是填充，已对齐时由paddingOnEmpty决定是否再填充一整块
		if ((remain = (totalLen % blockSize)) != 0) {
			remain = blockSize - remain;
		} else {
			if (!paddingOnEmpty) {
				shouldPad = false;
			}
		}

		if (shouldPad) {
			ArrayList<Byte> tmpArray = new ArrayList<>();
			for (int i = 0; i < totalLen; ++i) {
				tmpArray.add(in[i]);
			}

			// len is the gap to the next boundary, or a full blockSize when the input is already
			// aligned and padding was requested; it is then at least 1, so the 0x80 marker is
			// written.
			int len = blockSize;
			if (remain != 0) {
				len = remain;
			}

			if (len != 0) {
				tmpArray.add((byte) 0x80);
			}

			for (int i = 0; i < len - 1; ++i) {
				tmpArray.add((byte) 0x00);
			}

			in = ByteUtils.toByteArray(tmpArray);
		}

		return in;
	}

	/**
	 * 四个字节长度数组的异或计算
	 * 
	 * @param input1
	 * @param input2
	 * @return
	 */
	public static byte[] xorFourBytes(byte[] input1, byte[] input2) {
		// Both inputs must hold at least 4 bytes; only the first 4 of each are used and longer
		// inputs are truncated in the result.
		byte[] output = new byte[4];

		for (int i = 0; i < 4; ++i) {
			output[i] = (byte) (input1[i] ^ input2[i]);
		}

		return output;
	}

	/** 加密 <br/> */
	public static byte[] encrypt(byte[] key, byte[] data, String algorithmName,
			String transformTail) {
		// The transformation is the algorithm name plus the tail, e.g. "DES" + "/ECB/NoPadding"
		// gives "DES/ECB/NoPadding". Any exception, such as data that is not a multiple of 8 under
		// NoPadding, is logged and null is returned.
		byte[] result = null;
		try {
			Cipher cipher = Cipher.getInstance(algorithmName + transformTail);

			Key desKey = new SecretKeySpec(key, algorithmName);
			cipher.init(Cipher.ENCRYPT_MODE, desKey);

			result = cipher.doFinal(data);
		} catch (Exception e) {
			DebugLog.log(e.getMessage());
		}

		return result;
	}

	/** 解密 <br/> */
	public static byte[] decrypt(byte[] key, byte[] data, String algorithmName, String transformTail) 
	{
		// Mirrors encrypt in DECRYPT_MODE: same transformation building, and null returned after
		// logging on any exception.
		byte[] result = null;
		try {
			Cipher cipher = Cipher.getInstance(algorithmName + transformTail);

			Key desKey = new SecretKeySpec(key, algorithmName);
			cipher.init(Cipher.DECRYPT_MODE, desKey);

			result = cipher.doFinal(data);
		} catch (Exception e) {
			DebugLog.log(e.getMessage());
		}

		return result;
	}

	/** 文件系统选择 */
	private long selectFileSystem() {
		// Needs abilityInfo from loadAbility. Version 101 selects SecurityTableV1 and 103 selects
		// SecurityTableV2; any other version returns TEID_ERR_UNSUPPORT_FILESYSTEM and leaves
		// fileSystem unchanged. Each call creates a new table, which discards a slot count read
		// earlier.
		long errorCode = TEID_SUCCESS;

		// 按文件系统版本选择文件目录表
		do {
			if (abilityInfo.shFileSystemVer == FileSystemType.TEID_FS_101.getCode()) {
				fileSystem = new SecurityTableV1();						
			} else if (abilityInfo.shFileSystemVer == FileSystemType.TEID_FS_103.getCode()) {
				fileSystem = new SecurityTableV2();
			} else {
				errorCode = TEID_ERR_UNSUPPORT_FILESYSTEM;
				break;
			}
		} while (false);

		return errorCode;
	}

	/** 读取产品信息参数 */
	private long loadAbility() {
		// The card is queried into a fresh AbilityInfo, and the cache is replaced only on success;
		// a failed query sets it to null, so getAbilityInfo then reports
		// TEID_ERR_OPEN_APPLICATION.
		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = channel.setPinProtected(false);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			AbilityInfo info = new AbilityInfo();
			errorCode = channel.queryAbility(info);
			if (TEID_SUCCESS != errorCode) {
				abilityInfo = null;
				break;
			}
			abilityInfo = info;
			errorCode = TEID_SUCCESS;
		} while (false); 

		return errorCode;
	}

	/** 读取密钥容器数量 */
	private long loadPinConfig() {
		// Reads the slot count only when the table's count is -1; a table whose count is already
		// set keeps it. The count is the first byte of the slot count file, and an empty reply
		// gives TEID_ERR_APPLICATION_NOT_FOUND.
		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkFileSystem();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = channel.setPinProtected(false);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			ArrayList<Byte> list = new ArrayList<>();
			if (fileSystem.count == -1) {
				errorCode = channel.sendCommand(fileSystem.slotCountFile.value, 0, 1, list);
				if (errorCode != TEID_SUCCESS && (byte) (errorCode & 0xFFFF) == (byte) 0x86) {
					errorCode = channel.sendCommand(fileSystem.slotCountFile.value, 0, 0, list);
				}

				if (errorCode != TEID_SUCCESS) {
					break;
				}

				if (list.size() <= 0) {
					errorCode = TEID_ERR_APPLICATION_NOT_FOUND;
					break;
				}

				fileSystem.count = (int) list.get(0);
			}
		} while (false);

		return errorCode;
	}

	private long checkReader() {
		if (reader == null) {
			return TEID_ERR_READER_NOT_FOUND;
		}

		return TEID_SUCCESS;
	}

	private long checkChannel() {
		if (channel == null) {
			return TEID_ERR_READER_NOT_FOUND;
		}

		return TEID_SUCCESS;
	}

	/**
	 * Non-null only after selectFileSystem has run, through checkAppExists or reset, and until a
	 * successful close.
	 */
	private long checkFileSystem() {
		if (fileSystem == null) {
			return TEID_ERR_UNSUPPORT_FILESYSTEM;
		}

		return TEID_SUCCESS;
	}

	// ///////////////////////////公有函数///////////////////////////

	/**
	 * 打开应用 <br/>
	 * 
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 * @see #close()
	 */
	public final long openApplication() {
		// Opens the reader device and parses its select response into appInfo, creating the object
		// if needed. A null select response leaves appInfo as it was.
		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkReader();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// A device state equal to TEID_SUCCESS ends the call early with success, skipping
			// openDevice and the select-response parsing.
			if (reader.getDeviceState() == TEID_SUCCESS) {
				break;
			}

			errorCode = reader.openDevice();
			if (errorCode != TEID_SUCCESS) {
				break;
			}
			
			byte[] data = reader.getSelectResponse();
			if (data != null) {
				if (appInfo == null) {
					appInfo = new AppInfo();
				}
				errorCode = EidOperation.parseAppInfo(data, appInfo);
				if (errorCode != TEID_SUCCESS)
					break;
			}

		} while (false);

		return errorCode;
	}

	/**
	 * 验证PIN码 <br/>
	 * 
	 * @param role
	 *            角色类型。可选值为 普通用户-{@link Role#TEID_ROLE_USER} <br/>
	 * @param PIN
	 *            待验证的PIN码 <br/>
	 * @param ret
	 *            验证口令后的返回值 <br/>
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 */
	public final long verifyPin(Role role, String PIN, PinResult ret) {
		// ret is optional. The channel, PIN and role are all checked before ret is reset, so a
		// rejected argument leaves ret untouched.
		long errorCode = TEID_SUCCESS;
		do {
			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkString(PIN);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkRole(role);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			if (ret != null) {
				ret.retryNum = 0;
				ret.isLock = false;
			}

			// Secure mode is switched off on the channel before the PIN is sent.
			errorCode = channel.setSecureMode(false);
			if (errorCode != TEID_SUCCESS) {
				break;
			}			

			PinResult tmp = new PinResult();
			errorCode = channel.verifyPin(role, PIN, tmp);

			// On failure a locked PIN only sets isLock and leaves retryNum at 0; otherwise the
			// remaining retry count from the card is copied.
			if (errorCode != TEID_SUCCESS) {
				if (ret != null) {
					if (tmp.isLock) {
						ret.isLock = true;
					} else {
						//具体剩余次数
						ret.retryNum = tmp.retryNum;
					}
				}

				// 无论验证结果如何都读取一次随机数
				ArrayList<Byte> array = new ArrayList<>();
				// The getRandom status is ignored, so verifyPin returns the verification result
				// even when the random read fails, for example while appInfo is null.
				getRandom(RandomLen.TEID_LENGTH_8, array);
				break;
			}

			ArrayList<Byte> array = new ArrayList<>();
			getRandom(RandomLen.TEID_LENGTH_8, array);
		} while (false);
		return errorCode;
	}

	/**
	 * 修改PIN码 <br/>
	 * 
	 * @param role
	 *            角色 <br/>
	 * @param oldPin
	 *            原始PIN码。 <br/>
	 * @param newPin
	 *            修改后的PIN码 <br/>
	 * @param ret
	 *            口令修改的返回值 <br/>
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 * @see #getPinLenRange
	 */
	public final long changePin(Role role, String oldPin, String newPin,
			PinResult ret) {
		// Unlike verifyPin, ret is required here and the channel writes the retry count and lock
		// flag into it directly.
		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkString(oldPin);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkString(newPin);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(ret);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkRole(role);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = channel.setSecureMode(false);
			if (errorCode != TEID_SUCCESS) {
				break;
			}
			
			// ret is cleared only after every argument check and the secure-mode switch succeed,
			// so earlier failures leave the caller's values in place.
			ret.retryNum = 0;
			ret.isLock = false;

			ArrayList<Byte> array = new ArrayList<>();
			errorCode = channel.changePin(role, oldPin, newPin, ret);
			// 与verifyPin一样，无论结果如何都读取一次随机数
			if (errorCode != TEID_SUCCESS) {
				getRandom(RandomLen.TEID_LENGTH_8, array);
				break;
			}
			getRandom(RandomLen.TEID_LENGTH_8, array);
		} while (false);

		return errorCode;
	}

	/**
	 * 查询设备能力参数
	 * 
	 * @param ability
	 *            设备能力参数信息
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 */
	public final long getAbilityInfo(AbilityInfo ability) {

		// Copies the cached abilityInfo and does not query the card. The two byte arrays are
		// copied into the caller's arrays over the cached length, so after ability.reset() they
		// must be at least that long or System.arraycopy throws.
		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkReader();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(ability);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			if (abilityInfo == null) {
				errorCode = TEID_ERR_OPEN_APPLICATION;
				break;
			}

			ability.reset();

			ability.symmetricItems = abilityInfo.symmetricItems;
			ability.asymmetricItems = abilityInfo.asymmetricItems;
			ability.hashItems = abilityInfo.hashItems;
			System.arraycopy(abilityInfo.issuerOrg, 0, ability.issuerOrg, 0, abilityInfo.issuerOrg.length);
			System.arraycopy(abilityInfo.idCarrier, 0, ability.idCarrier, 0, abilityInfo.idCarrier.length);
			ability.shDllVer = abilityInfo.shDllVer;
			ability.shCosVer = abilityInfo.shCosVer;
			ability.shChipVer = abilityInfo.shChipVer;
			ability.shJavaVer = abilityInfo.shJavaVer;
			ability.shOfflineFlag = abilityInfo.shOfflineFlag;
			ability.shFileSystemVer = abilityInfo.shFileSystemVer;
			ability.shUserAsymAlgType = abilityInfo.shUserAsymAlgType;
			ability.shState = abilityInfo.shState;
		} while (false);

		return errorCode;
	}

	/**
	 * 获取产品信息
	 * 
	 * @param info
	 *            产品信息
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 */
	public final long getAppInfo(AppInfo info) {
		// With no cached appInfo the card is read straight into info and nothing is cached. With a
		// cached object, fields are copied only for version 2.0; other versions return success
		// with info left as the caller passed it.
		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(info);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			if (appInfo == null) {
				// 尚未缓存应用信息时，从卡中读取
				errorCode = channel.readAppInfo(info);
				break;
			}
			
			if (appInfo.version.isVer2_0()) {
				// version, apa and asymAlg are rebuilt from their string values as new objects;
				// the other three fields are assigned directly.
				info.version = new AppStandardVer(appInfo.version.toString());
				info.apa = new ApaInfo(appInfo.apa.getValue());
				info.asymAlg = new AsymAlgTag(appInfo.asymAlg.getValue());
				info.appletVer = appInfo.appletVer;
				info.cosVer = appInfo.cosVer;
				info.developer = appInfo.developer;
			}
		} while (false);

		return errorCode;
	}

	/**
	 * 检查应用是否存在，并加载设备能力参数、文件目录和应用信息<br/>
	 * 
	 * @param result
	 *            应用是否存在
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 */
	public final long checkAppExists(BoolResult result) {
		// Runs the setup sequence setPinProtected, loadAbility, selectFileSystem, loadPinConfig,
		// then readAppInfo. Each step needs the previous one: the table choice reads abilityInfo
		// and the count read needs the table.
		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkReader();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(result);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// 如果此前已经完成检查，直接返回上次的结果
			if (finished) {
				result.result = verified;
				break;
			}

			// 检测之前，首先将其初始化为false
			result.result = false;
			verified = false;

			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = channel.setPinProtected(false);
			if (errorCode != TEID_SUCCESS) {
				// 状态低位为1或34，或错误码属于0xE015xxxx段时直接返回错误，其余错误视为应用不存在
				if ((errorCode & 0xFFFF) == 1L || (errorCode & 0xFFFF) == 34L) {
					break;
				}
				if ((errorCode & ~0xFFFFL) == 0xE0150000L) {
					break;
				}

				errorCode = TEID_SUCCESS;
				result.result = false;
				verified = false;
				finished = true;
				break;
			}

			errorCode = loadAbility();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// 1> 选择文件目录
			errorCode = selectFileSystem();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// 2> 读取密钥容器数量
			errorCode = loadPinConfig();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// 判断是否有加载应用信息
			errorCode = checkChannel();

			// An appInfo already filled by openApplication is reused and not read again.
			if (errorCode == TEID_SUCCESS) {
				// 3> 读取应用信息
				if (appInfo == null) {
					appInfo = new AppInfo();
					errorCode = channel.readAppInfo(appInfo);
					if (errorCode == TEID_SUCCESS) {
						errorCode = 0;
					}
				}
			}
			
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// The channel receives the AppInfo before success is recorded, so it is passed on only
			// when every step has succeeded.
			channel.setAppInfo(appInfo);
			result.result = true;
			verified = true;
			finished = true;
		} while (false);
		return errorCode;
	}

	// ======================哈希计算相关===========================//
	/**
	 * 哈希初始化函数 <br/>
	 * 
	 * @param algo
	 *            哈希算法标识
	 * @param userId
	 *            用户ID
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 * @see #finalHash
	 */
	public final long initHash(HashAlg algo, int userId) {
		// Starts a hash sequence that continues with updateHash calls and ends with finalHash,
		// each taking the same algorithm. Only this step clears PIN protection and selects the
		// algorithm with the user id on the card.
		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(algo);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = channel.setPinProtected(false);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = channel.selectHashAlg(algo, userId);
			if (errorCode != TEID_SUCCESS) {
				break;
			}
		} while (false);

		return errorCode;
	}

	/**
	 * 哈希过程计算 <br/>
	 * 
	 * @param algo
	 *            哈希算法标识
	 * @param input
	 *            待计算哈希的数据
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 * @see #finalHash
	 */
	public final long updateHash(HashAlg algo, byte[] input) {

		// Sends one chunk to the card hash; an empty array is accepted because only null is
		// rejected.
		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkNotNull(algo);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(input);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = channel.hashData(algo, input);
			if (errorCode != TEID_SUCCESS) {
				break;
			}
		} while (false);

		return errorCode;
	}

	/**
	 * 哈希摘要计算 <br/>
	 * 
	 * @param algo
	 *            哈希算法标识
	 * @param input
	 *            待计算哈希的最后一段数据
	 * @param output
	 *            返回的哈希摘要
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 * @see #updateHash
	 */
	public final long finalHash(HashAlg algo, byte[] input, ByteResult output) {
		// Sends the last chunk and lets the channel write the digest into output; all three
		// arguments must be non-null.
		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkNotNull(algo);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(input);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(output);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = channel.hashDataWithResult(algo, input, output);
			if (errorCode != TEID_SUCCESS) {
				break;
			}
		} while (false);

		return errorCode;
	}

	/**
	 * 读取口令的长度范围 <br/>
	 * 
	 * @param info
	 *            口令长度取值信息 <br/>
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 */
	public final long getPinLenRange(PinLenRange info) {
		// info is reset and then filled by the channel. The channel's return value is not checked,
		// so this returns success once the channel and info checks pass.
		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkChannel();

			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(info);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			info.reset();

			channel.setPinLenRange(info);
		} while (false);

		return errorCode;
	}

	/**
	 * 获取随机数 <br/>
	 * 
	 * @param len
	 *            随机数长度类型 <br/>
	 * @param output
	 *            返回的随机数 <br/>
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 */
	public final long getRandom(RandomLen len, ArrayList<Byte> output) {
		// Needs appInfo, which openApplication or checkAppExists set; without it the call returns
		// TEID_ERR_ALGORITHM_INIT before len or output is checked.
		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			if (appInfo == null) {
				errorCode = TEID_ERR_ALGORITHM_INIT;
				break;
			}

			errorCode = checkNotNull(len);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(output);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = channel.setPinProtected(false);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// 读取长度，2.0版本应用的长度由APA决定
			int byLen = RandomLen.TEID_LENGTH_8.getValue();
			if (appInfo.version.isVer2_0()) {
				if (appInfo.apa.getValue().equals("00")) {
					if (len != RandomLen.TEID_LENGTH_8) {
						errorCode = TEID_ERR_RANDOM_LENGTH_MISMATCH;
						break;
					}
					len = RandomLen.TEID_LENGTH_8;
					byLen = len.getValue();
				} else if (appInfo.apa.getValue().equals("01")) {
					if (len != RandomLen.TEID_LENGTH_16) {
						errorCode = TEID_ERR_RANDOM_LENGTH_MISMATCH;
						break;
					}
					len = RandomLen.TEID_LENGTH_16;
					byLen = len.getValue();
				}
			} else {
				byLen = len.getValue();
			}

			errorCode = channel.readRecord(byLen, output);
			if (errorCode != TEID_SUCCESS) {
				break;
			}
		} while (false);

		return errorCode;
	}

	/**
	 * 生成用户密钥对 <br/>
	 * 
	 * @param input
	 *            密钥标识 <br/>
	 * @param usage
	 *            密钥用途。可选值为 <br/>
	 *            签名用途-{@link KeyUsage#TEID_SIGN}
	 *            密钥交换用途-{@link KeyUsage#TEID_KEY_EXCHANGE} <br/>
	 * @param info
	 *            密钥容器信息 <br/>
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 */
	public final long signData(byte[] input, KeyUsage usage, ContainerInfo info) {

		// Finds the slot named by the identifier bytes in input and asks the channel to generate a
		// key pair into that slot's public-key file for the given usage, using the slot's
		// algorithm and filling info.
		CryptoContext context = new CryptoContext();
		ArrayList<Byte> list = new ArrayList<>();

		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = channel.setPinProtected(false);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(input);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(info);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// info is cleared before the length and usage checks, so the caller sees an empty
			// ContainerInfo after any later failure.
			info.reset();

			errorCode = checkLength(input.length);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkKeyUsage(usage);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// 读取密钥目录/密钥选项文件/密钥文件
			errorCode = loadKeyFiles(context);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			int keyIndex = findKeySlot(input, context);
			errorCode = checkFoundIndex(keyIndex);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			int fileId = -1;
			AlgorithmId algId = null;

			if (usage == KeyUsage.TEID_KEY_EXCHANGE) {
				fileId = context.slots[keyIndex].keyExPubIndex;
				algId = context.slots[keyIndex].keyExAlg;
			} else if (usage == KeyUsage.TEID_SIGN) {
				fileId = context.slots[keyIndex].signPubIndex;
				algId = context.slots[keyIndex].signAlg;
			}

			// A file id of 0 for the chosen usage is reported as TEID_ERR_CONTAINER_EXIST and no
			// generation is attempted.
			if (fileId == 0) {
				errorCode = TEID_ERR_CONTAINER_EXIST;
				break;
			}

			errorCode = channel.generateKeyPair(algId, (short) fileId, info,
					0, null, null, null, list);
			if (errorCode != TEID_SUCCESS) {
				break;
			}
		} while (false);

		return errorCode;
	}

	/**
	 * 内部认证 <br/>
	 * 根据密钥标识查找相应的密钥，读取该密钥文件的内容。
	 * 
	 * @param input
	 *            密钥标识 <br/>
	 * @param usage
	 *            密钥用途。可选值为 <br/>
	 *            签名用途-{@link KeyUsage#TEID_SIGN}
	 *            密钥交换用途-{@link KeyUsage#TEID_KEY_EXCHANGE} <br/>
	 * @param out
	 *            读取的结果 <br/>
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 */
	public final long internalAuth(byte[] input, KeyUsage usage,
			ArrayList<Byte> out) {

		// Finds the slot named by input, picks its key file for the usage, reads an 8-byte header
		// to learn the encoded length, then reads that many bytes into out. out is appended to,
		// not cleared.
		long errorCode = TEID_SUCCESS;
		CryptoContext context = new CryptoContext();

		ArrayList<Byte> list = new ArrayList<>();
		do {
			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = channel.setPinProtected(false);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(input);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkLength(input.length);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkKeyUsage(usage);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// 读取密钥目录/密钥选项文件/密钥文件
			errorCode = loadKeyFiles(context);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			int keyIndex = findKeySlot(input, context);
			errorCode = checkFoundIndex(keyIndex);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			int fileId = -1;

			if (usage == KeyUsage.TEID_KEY_EXCHANGE) {
				fileId = context.slots[keyIndex].keyExFileId;
			} else if (usage == KeyUsage.TEID_SIGN) {
				fileId = context.slots[keyIndex].signFileId;
			}

			// 确定有密钥
			if (fileId == 0) {
				errorCode = TEID_ERR_CONTAINER_EXIST;
				break;
			}

			// 读取头部以计算密钥的实际长度
			errorCode = channel.sendCommand((short) fileId, 0, 8, list);
			if (errorCode != TEID_SUCCESS && (byte) (errorCode & 0xFFFF) == (byte) 0x86) {
				errorCode = channel.sendCommand((short) fileId, 0, 0, list);
			}

			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// 长度为长格式编码：第二字节的低7位是长度字段的字节数
			int keyLen = 0;
			// Long-form length: bit 7 of the second byte is set and its low 7 bits give the number
			// of length bytes, taken big-endian. Example: header 30 82 01 0A gives 2 length bytes
			// and keyLen = 2 + 2 + 0x010A = 270.
			if ((list.get(1) & 0x80) != 0) {
				int lenOfLen = (int) (list.get(1) & 0x7F); // 密钥长度的长度
				if (lenOfLen < 0) {
					lenOfLen += 256;
				}

				if (lenOfLen <= 8) {
					keyLen = 2 + lenOfLen;
					for (int i = 0; i < lenOfLen; ++i) {
						byte by = list.get(2 + i);
						int anByte = by < 0 ? by + 256 : by;
						int shiftLen = 8 * (lenOfLen - i - 1);
						keyLen += (anByte) << shiftLen;
					}
				}
			}

			// A short-form length byte (bit 7 clear) or more than 8 length bytes leaves keyLen at
			// 0 and returns TEID_ERR_DATA_INVALID_LEN; a bare 0x80 yields keyLen 2.
			if (keyLen == 0) {
				errorCode = TEID_ERR_DATA_INVALID_LEN;
				break;
			}

			errorCode = channel.sendCommand((short) fileId, 0, keyLen, out);
			if (errorCode != TEID_SUCCESS && (byte) (errorCode & 0xFFFF) == (byte) 0x86) {
				errorCode = channel.sendCommand((short) fileId, 0, 0, out);
			}

			if (errorCode != TEID_SUCCESS) {
				break;
			}
		} while (false);

		return errorCode;
	}

	/**
	 * 直接发送APDU指令接口 <br/>
	 * 该函数功能为直接发送APDU指令,并获得返回 <br/>
	 * 
	 * @param input
	 *            待执行命令 <br/>
	 * @param output
	 *            返回的数据 <br/>
	 * @param stateCode
	 *            返回状态字 <br/>
	 * 
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 */
	public final long sendApdu(byte[] input, ByteResult output,
			ByteResult stateCode) {
		// Sends raw APDU bytes straight through the reader and needs neither the channel nor
		// checkAppExists. stateCode must be non-null, since its data is read after the call.
		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkReader();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			if (input == null || input.length == 0) {
				errorCode = TEID_ERR_INVALID_PARAM;
				break;
			}

			CommandBuffer cmd = new CommandBuffer(input.length);
			cmd.setBuffer(input);

			errorCode = reader.sendApdu(cmd.getBuffer(), output, stateCode);
			if (errorCode != TEID_SUCCESS) {
				break;
			}
			
			// 状态字不为9000时返回带状态字的错误码
			int ret = ByteUtils.bytesToIntBig(stateCode.data);
			if(ret != 0x9000)
				errorCode = TEID_ERR_BASE | ret;
		} while (false);

		return errorCode;
	}

	/**
	 * 加密 <br/>
	 * 该接口实现对数据的加密操作 <br/>
	 * 
	 * @param key
	 *            密钥标识，可为null
	 * @param usePadding
	 *            是否填充
	 * @param usage
	 *            密钥用途
	 * @param in
	 *            待加密数据 <br/>
	 * @param cipherText
	 *            加密后的数据 <br/>
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 * @see #unpadData
	 */
	public final long encryptData(byte[] key, boolean usePadding, KeyUsage usage, ArrayList<Byte> in, ArrayList<Byte> cipherText) {

		// Without a key identifier the call uses RSA1024, file id 0 and no usage check. With one,
		// the slot's public-key file and algorithm for the usage are used. Padding applies only to
		// RSA, and results are appended to cipherText.
		long errorCode = TEID_SUCCESS;
		AlgorithmId algId = AlgorithmId.TEID_ALG_RSA1024;
		CryptoContext context = new CryptoContext();

		ArrayList<Byte> preData = new ArrayList<>();
		ArrayList<Byte> left = new ArrayList<>();
		ArrayList<Byte> paddingData = new ArrayList<>();
		ArrayList<Byte> unpaddingData = new ArrayList<>();

		do {
			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = channel.setPinProtected(false);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(in);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(cipherText);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// 读取密钥目录/密钥选项文件/密钥文件
			errorCode = loadKeyFiles(context);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			int keyIndex = 0;
			short fileId = 0;
			if (key != null) {
				errorCode = checkLength(key.length);
				if (errorCode != TEID_SUCCESS) {
					break;
				}

				// 根据密钥找到索引值
				keyIndex = findKeySlot(key, context);
				errorCode = checkFoundIndex(keyIndex);
				if (errorCode != TEID_SUCCESS) {
					break;
				}

				errorCode = checkKeyUsage(usage);
				if (errorCode != TEID_SUCCESS) {
					break;
				}

				if (usage == KeyUsage.TEID_KEY_EXCHANGE) {
					fileId = context.slots[keyIndex].keyExPubIndex;
					algId = context.slots[keyIndex].keyExAlg;
				} else if (usage == KeyUsage.TEID_SIGN) {
					fileId = context.slots[keyIndex].signPubIndex;
					algId = context.slots[keyIndex].signAlg;
				}

				errorCode = checkAlgUsage(algId, usage);
				if (errorCode != TEID_SUCCESS) {
					break;
				}
			}

			if (algId == null) {
				errorCode = TEID_ERR_INVALID_KEY_USAGE;
				break;
			}

			// 原文
			preData.addAll(in);

			int keyLen = getKeyLength(algId);

			// Type 2 padding is added only for RSA with usePadding and input shorter than the
			// modulus. Example: RSA2048 with 32 bytes pads to 256 bytes (2 + 221 random + 1 + 32);
			// RSA1024 with 120 bytes exceeds 117 and returns TEID_ERR_DATA.
			if ((algId == AlgorithmId.TEID_ALG_RSA1024
					|| algId == AlgorithmId.TEID_ALG_RSA1280 || algId == AlgorithmId.TEID_ALG_RSA2048)
					&& usePadding && in.size() < keyLen) {
				errorCode = padData(ByteUtils.toByteArray(in), keyLen,
						PaddingType.TEID_PADDING_TYPE_2, paddingData);
				if (errorCode != TEID_SUCCESS) 
				{
					break;
				}
				in = paddingData;
			}

			byte[] data = ByteUtils.toByteArray(in);

			// 进行运算
			errorCode = channel.signData(algId, fileId, ByteUtils.toByteList(data),
					left);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// Type 1 padding is stripped only for RSA without usePadding and input exactly the
			// modulus length, e.g. 128 bytes for RSA1024; any unpad failure becomes
			// TEID_ERR_UNPAD_FAILED.
			if ((algId == AlgorithmId.TEID_ALG_RSA1024
					|| algId == AlgorithmId.TEID_ALG_RSA1280 || algId == AlgorithmId.TEID_ALG_RSA2048)
					&& !usePadding && in.size() == keyLen) {
				data = ByteUtils.toByteArray(left);
				errorCode = unpadData(data, PaddingType.TEID_PADDING_TYPE_1,
						unpaddingData);
				if (errorCode != TEID_SUCCESS) {
					errorCode = TEID_ERR_UNPAD_FAILED;
					break;
				}
				data = ByteUtils.toByteArray(unpaddingData);
			} else {
				data = ByteUtils.toByteArray(left);
			}

			for (int i = 0; i < data.length; i++) {
				cipherText.add(data[i]);
			}

		} while (false);

		return errorCode;
	}

	/**
	 * 解密 <br/>
	 * 该接口实现对数据的解密操作 <br/>
	 * 
	 * @param key
	 *            密钥标识
	 * @param usePadding
	 *            是否填充
	 * @param usage
	 *            密钥用途
	 * @param in
	 *            待解密数据 <br/>
	 * @param plainText
	 *            解密后的数据 <br/>
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 * @see #padData
	 */
	public final long decryptData(byte[] key, boolean usePadding, KeyUsage usage, ArrayList<Byte> in, ArrayList<Byte> plainText) {

		// Mirrors encryptData with the slot's private index files. It pads with type 1 before the
		// card call and strips type 2 afterwards. Unlike encryptData, the key identifier is
		// required, and a null key throws NullPointerException at key.length.
		AlgorithmId algId = AlgorithmId.TEID_ALG_RSA1024;
		CryptoContext context = new CryptoContext();
		ArrayList<Byte> list = new ArrayList<>();
		ArrayList<Byte> paddingData = new ArrayList<>();
		ArrayList<Byte> unpaddingData = new ArrayList<>();

		long errorCode = TEID_SUCCESS;

		do {

			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = channel.setPinProtected(false);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(in);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkNotNull(plainText);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkLength(key.length);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkKeyUsage(usage);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// 读取密钥目录/密钥选项文件/密钥文件
			errorCode = loadKeyFiles(context);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			int keyIndex = findKeySlot(key, context);
			errorCode = checkFoundIndex(keyIndex);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			short fileId = 0;
			if (usage == KeyUsage.TEID_KEY_EXCHANGE) {
				fileId = context.slots[keyIndex].keyExIndex;
				algId = context.slots[keyIndex].keyExAlg;
			} else if (usage == KeyUsage.TEID_SIGN) {
				fileId = context.slots[keyIndex].signIndex;
				algId = context.slots[keyIndex].signAlg;
			}

			if (algId == null) {
				errorCode = TEID_ERR_INVALID_KEY_USAGE;
				break;
			}

			// 密钥用途检查
			errorCode = checkAlgUsage(algId, usage);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			int keyLen = getKeyLength(algId);
			byte[] data;
			// Same padding condition as encryptData but with block type 1: RSA, usePadding, and
			// input shorter than getKeyLength.
			if ((algId == AlgorithmId.TEID_ALG_RSA1024
					|| algId == AlgorithmId.TEID_ALG_RSA1280 || algId == AlgorithmId.TEID_ALG_RSA2048)
					&& usePadding && in.size() < keyLen) {
				errorCode = padData(ByteUtils.toByteArray(in), keyLen, PaddingType.TEID_PADDING_TYPE_1, paddingData);
				if (errorCode != TEID_SUCCESS) {
					break;
				}
				data = ByteUtils.toByteArray(paddingData);
			} else {
				data = ByteUtils.toByteArray(in);
			}

			// The card operation runs through channel.writeFile on the slot's private index file;
			// results collect in list.
			errorCode = channel.writeFile(algId, fileId, ByteUtils.toByteList(data), list);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			if ((algId == AlgorithmId.TEID_ALG_RSA1024
					|| algId == AlgorithmId.TEID_ALG_RSA1280 || algId == AlgorithmId.TEID_ALG_RSA2048)
					&& !usePadding && in.size() == keyLen) {
				errorCode = unpadData(ByteUtils.toByteArray(list), PaddingType.TEID_PADDING_TYPE_2, unpaddingData);
				if (errorCode != TEID_SUCCESS) {
					break;
				}
				data = ByteUtils.toByteArray(unpaddingData);
			} else {
				data = ByteUtils.toByteArray(list);
			}

			for (int i = 0; i < data.length; i++) {
				plainText.add(data[i]);
			}

		} while (false);

		return errorCode;
	}

	/**
	 * 关闭应用 <br/>
	 * 
	 * @return {@link #TEID_SUCCESS} 成功，否则为错误码定义 <br/>
	 */
	public final long close() {

		long errorCode = TEID_SUCCESS;

		do {
			// The cached check result and appInfo are cleared even when the reader is missing or
			// closeDevice fails, so the next checkAppExists goes back to the card.
			verified = false;
			finished = false;
			appInfo = null;

			errorCode = checkReader();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			if (commands.size() > 0 && reader.openDevice() == TEID_SUCCESS) {
				for (int i = 0; i < 5; ++i) 
				{
					Command command = commands.get(0);

					IntResult Res = new IntResult();

					if (checkChannel() == TEID_SUCCESS)
					{
						channel.setPinProtected(false);
					}
				}
			}

			// 关闭设备
			errorCode = reader.closeDevice();
			// Only a successful closeDevice drops the table and ability info; after a failed
			// close, fileSystem and abilityInfo stay usable by key operations.
			if (errorCode == TEID_SUCCESS) {
				fileSystem = null;
				abilityInfo = null;
				initialized = false;
			}
		} while (false);

		return errorCode;
	}

	/**
	 * 复位函数 <br/>
	 * 
	 * 该函数重新读取设备参数、文件系统后复位读卡器 <br/>
	 * 
	 * @return
	 */
	public final long reset() {

		// Repeats the setup steps of checkAppExists without reading AppInfo and then resets the
		// reader. The order matters: selectFileSystem reads abilityInfo and loadPinConfig reads
		// the new table. The cached check result and appInfo are not touched.
		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkReader();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = channel.setPinProtected(false);
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = loadAbility();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// 1> 选择文件目录
			errorCode = selectFileSystem();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// 2> 读取密钥容器数量
			errorCode = loadPinConfig();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			// 3> 复位
			errorCode = reader.reset();
			if (errorCode != TEID_SUCCESS) {
				break;
			}
		} while (false);

		return errorCode;
	}

	/**
	 * 禁用/锁定函数 <br/>
	 * 
	 * @return
	 */
	public final long lock() {
		// Delegates to the reader and needs only a non-null reader, not the channel or a prior
		// checkAppExists.
		long errorCode = TEID_SUCCESS;

		do {
			errorCode = checkReader();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = reader.lock();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

		} while (false);

		return errorCode;
	}

	/**
	 * 启用/解锁函数 <br/>
	 * 
	 * @return
	 */
	public final long unlock() {
		// Like lock, this depends only on a non-null reader and returns the reader's status
		// unchanged.
		long errorCode = TEID_SUCCESS;

		do {
			// 解锁设备
			errorCode = checkReader();
			if (errorCode != TEID_SUCCESS) {
				break;
			}

			errorCode = reader.unlock();
			if (errorCode != TEID_SUCCESS) {
				break;
			}
		} while (false);

		return errorCode;
	}

	public final long endSession() {
		// Asks the channel to reset the card; none of the cached fields (appInfo, fileSystem,
		// abilityInfo, verified, finished) are cleared here.
		long errorCode = TEID_SUCCESS;
		do {
			
			errorCode = checkChannel();
			if (errorCode != TEID_SUCCESS) {
				break;
			}
						
			errorCode = channel.resetCard();
			if (errorCode != TEID_SUCCESS) {
				break;
			}
		} while (false);
		
		return errorCode;
	}
	
}
