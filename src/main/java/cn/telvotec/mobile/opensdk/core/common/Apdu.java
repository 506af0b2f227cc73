/*
 * Builds a card command as a byte array. A zeroed buffer of the constructor's length is allocated
 * first. A four-byte header (class, instruction, two parameters) is written after a card-type
 * offset, and data, extra and trailer bytes follow. The array is then cut or grown to exactly what
 * was written. The list-based overloads only unbox into byte arrays and forward to the array-based
 * ones, while setData replaces the whole buffer. The length must cover the offset, the header and
 * the payload, or the writes throw ArrayIndexOutOfBoundsException.
 */
package cn.telvotec.mobile.opensdk.core.common;

import java.util.ArrayList;
import java.util.Arrays;

public class Apdu {
    private static final byte[] LOWER_HEX_DIGITS;
    private static final byte[] UPPER_HEX_DIGITS;
    protected byte[] data;
    /**
     * Index where the header starts: 2 for EID_TF, which leaves two leading zero bytes in front of
     * the command, and 0 for EID_SMART_CARD.
     */
    protected int offset;
    protected long length;

    public Apdu(long length) {
        // Defaults to EID_SMART_CARD, so the header starts at index 0.
        this(length, CardType.EID_SMART_CARD);
    }

    public Apdu(long length, CardType cardType) {
        this.length = length;
        switch (cardType) {
            case EID_TF:
                this.offset = 2;
                break;
            case EID_SMART_CARD:
                this.offset = 0;
                break;
        }
        // Sized from length before any command is known; the setCommand methods trim it
        // afterwards.
        this.data = new byte[(int)this.length];
        Arrays.fill(this.data, (byte)0);
    }

    public void setCommand(byte cla, byte ins, byte p1, byte p2, ArrayList<Byte> dataList, ArrayList<Byte> extraList) {
        byte[] dataBytes = new byte[dataList.size()];
        for (int i = 0; i < dataList.size(); i++)
            dataBytes[i] = dataList.get(i).byteValue();
        setCommand(cla, ins, p1, p2, dataBytes, extraList);
    }

    public void setCommandWithTrailer(byte cla, byte ins, byte p1, byte p2, ArrayList<Byte> dataList, ArrayList<Byte> extraList, byte trailer) {
        byte[] dataBytes = new byte[dataList.size()];
        for (int i = 0; i < dataList.size(); i++)
            dataBytes[i] = dataList.get(i).byteValue();
        setCommandWithTrailer(cla, ins, p1, p2, dataBytes, extraList, trailer);
    }

    public void setCommand(byte cla, byte ins, byte p1, byte p2, byte[] dataBytes) {
        this.data[this.offset + 0] = cla;
        this.data[this.offset + 1] = ins;
        this.data[this.offset + 2] = p1;
        this.data[this.offset + 3] = p2;
        for (int i = 0; i < dataBytes.length; i++)
            this.data[this.offset + 4 + i] = dataBytes[i];
        // Truncates to offset + 4 + data length. For example, EID_TF with 3 data bytes keeps 2 + 4
        // + 3 = 9 bytes, and the first two stay zero. Because data is replaced, a second
        // setCommand call writes into this shorter array.
        this.data = Arrays.copyOf(this.data, dataBytes.length + this.offset + 4);
    }

    public void setCommand(byte cla, byte ins, byte p1, byte p2, byte[] dataBytes, ArrayList<Byte> extraList) {
        byte[] extraBytes = new byte[extraList.size()];
        for (int i = 0; i < extraList.size(); i++)
            extraBytes[i] = extraList.get(i).byteValue();
        setCommand(cla, ins, p1, p2, dataBytes, extraBytes);
    }

    public void setCommandWithTrailer(byte cla, byte ins, byte p1, byte p2, byte[] dataBytes, ArrayList<Byte> extraList, byte trailer) {
        this.data[this.offset + 0] = cla;
        this.data[this.offset + 1] = ins;
        this.data[this.offset + 2] = p1;
        this.data[this.offset + 3] = p2;
        int i;
        for (i = 0; i < dataBytes.length; i++)
            this.data[this.offset + 4 + i] = dataBytes[i];
        for (i = 0; i < extraList.size(); i++)
            this.data[this.offset + 4 + dataBytes.length + i] = extraList.get(i).byteValue();
        // One byte beyond the extra bytes is reserved for the trailer, which is written last. With
        // offset 0, 2 data bytes and 1 extra byte, size is 0 + 4 + 2 + 1 + 1 = 8 and the trailer
        // lands at index 7.
        int size = this.offset + 4 + dataBytes.length + extraList.size() + 1;
        this.data = Arrays.copyOf(this.data, size);
        this.data[size - 1] = trailer;
    }

    public void setCommand(byte cla, byte ins, byte p1, byte p2, byte[] dataBytes, byte[] extraBytes) {
        this.data[this.offset + 0] = cla;
        this.data[this.offset + 1] = ins;
        this.data[this.offset + 2] = p1;
        this.data[this.offset + 3] = p2;
        for (int i = 0; i < dataBytes.length; i++)
            this.data[this.offset + 4 + i] = dataBytes[i];
        for (int i = 0; i < extraBytes.length; i++)
            this.data[this.offset + 4 + dataBytes.length + i] = extraBytes[i];
        // Same trimming as the data-only overload, with the extra bytes counted in the final
        // length.
        this.data = Arrays.copyOf(this.data, this.offset + 4 + dataBytes.length + extraBytes.length);
    }

    public void setData(ArrayList<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++)
            bytes[i] = list.get(i).byteValue();
        setData(bytes);
    }

    public void setData(byte[] bytes) {
        // Copies the bytes, so later changes to the caller's array do not reach this command;
        // offset is not applied here.
        this.data = Arrays.copyOf(bytes, bytes.length);
    }

    public void setCommandFromHeader(byte[] header, ArrayList<Byte> dataList, ArrayList<Byte> extraList) {
        // header must hold at least four bytes, and only the first four are used.
        setCommand(header[0], header[1], header[2], header[3], dataList, extraList);
    }

    public void setCommandFromHeaderWithTrailer(byte[] header, ArrayList<Byte> dataList, ArrayList<Byte> extraList, byte trailer) {
        setCommandWithTrailer(header[0], header[1], header[2], header[3], dataList, extraList, trailer);
    }

    public byte[] getData() {
        // Returns the internal array itself, so a caller that modifies it changes this command.
        return this.data;
    }

    public enum CardType {
        EID_TF,
        EID_SMART_CARD
    }

    static {
        LOWER_HEX_DIGITS = new byte[] {
                //0~9  a~f
                48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102 };
        UPPER_HEX_DIGITS = new byte[] {
                //0~9  A~F
                48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70 };
    }
}
