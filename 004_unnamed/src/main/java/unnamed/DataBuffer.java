/*
 * Wraps a fixed-size byte array with little-endian integer access at explicit offsets, plus
 * string, address and raw-copy helpers. No read position is kept, so every call names its offset.
 * The int and short accessors throw ArrayIndexOutOfBoundsException when offset plus width passes
 * the end of the array.
 */
package unnamed;

public final class DataBuffer {
    
    public byte[] bytes;

    public DataBuffer(int size) {
        this.bytes = new byte[size];
        this.clear();
    }

    /**
     * Zeroes the whole array so the buffer can be reused.
     */
    public final void clear() {
        int i = 0;
        while (i < this.bytes.length) {
            this.bytes[i] = 0;
            i++;
        }
    }
    
    //=======================================================

    public final void writeInt(int pos, int value) {
        // Low byte first: writeInt(0, 0x01020304) stores 04 03 02 01 at offsets 0 to 3.
        this.bytes[pos + 3] = (byte) (0xff & (value >> 24));
        this.bytes[pos + 2] = (byte) (0xff & (value >> 16));
        this.bytes[pos + 1] = (byte) (0xff & (value >> 8));
        this.bytes[pos] = (byte) (0xff & value);
    }
    
    public final void writeShort(int pos, short value) {
        this.bytes[pos + 1] = (byte) (0xff & (value >> 8));
        this.bytes[pos] = (byte) (0xff & value);
    }

    public final void writeByte(int pos, byte value) {
        this.bytes[pos] = value;
    }
    
    //=======================================================
    
    public final int readInt(int pos) {
        byte b0 = (this.bytes[pos]);
        byte b1 = (this.bytes[pos + 1]);
        byte b2 = (this.bytes[pos + 2]);
        byte b3 = (this.bytes[pos + 3]);

        // Each byte is masked with 0xff so sign extension cannot set upper bits; bytes FF 00 00 00
        // read back as 255, not -1.
        return ((((b3 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b1 & 0xff) << 8) | ((b0 & 0xff))));
    }
    
    public final short readShort(int pos) {        
        short b0 = (this.bytes[pos]);
        short b1 = (this.bytes[pos + 1]);

        // Bytes 0x34 0x12 read back as 0x1234.
        return (short) (((b1 & 0xFF) << 8) | (b0 & 0xFF));
    }
    
    public final byte readByte(int pos) {
        return this.bytes[pos];
    }
        
    //=======================================================
    
    public final String readString(int startPos, int maxSize) {
        return UiUtils.fromUtf16Bytes(this.bytes, startPos, maxSize);
    }

    //=======================================================
    
    public final int stringLength(int pos) {
        // Returns -1 when pos is past the end. Otherwise it counts bytes up to and including the
        // zero terminator, and a byte with its high bit set also skips the byte after it. Example:
        // 41 C3 A9 00 from pos 0 gives 4. Without a terminator it stops at the array end and
        // returns length minus pos.
        if (pos >= this.bytes.length) {
            return -1;
        }

        int i = pos ;
        int c;

        while (((c = this.bytes[i++]) & 0xFF) != 0) {
            if ((c & 0x80) == 0x80) {
                i++;
            }
            if (i >= this.bytes.length) {
                i = this.bytes.length;
                break;
            }
        }

        return (i - pos);
    }
    
    //=======================================================
    
    public final void writeBytes(int pos, byte[] srcBytes, int length) {
        System.arraycopy(srcBytes, 0, this.bytes, pos, length);
    }
    
    public final void readBytes(int pos, byte[] dstbytes, int length) {
        System.arraycopy(this.bytes, pos, dstbytes, 0, length);
    }
    
    //=======================================================
    
    public final int readTotalSize() {
        // Adds a header size to the length stored at offset 4: 12 when the top bit of the int at
        // offset 0 is set, else 8. Example: length 100 with the bit set gives 112.
        return (this.readInt(4) +
                ((readInt(0) & 0x80000000) == 0x80000000 ?
                12 : 8));
    }
    
    //=======================================================
    
    public final String readAddress(int pos) {
        StringBuffer sb = new StringBuffer();
        sb.append(this.bytes[pos] & 0xFF)
        .append(".")
        .append(this.bytes[pos+1] & 0xFF)
        .append(".")
        .append(this.bytes[pos+2] & 0xFF)
        .append(".")
        .append(this.bytes[pos+3] & 0xFF);
        
        return new String(sb.toString());
    }
    
    /**
     * The new buffer gets its own array, so later writes to either buffer do not affect the other.
     */
    public final DataBuffer copy() {
        DataBuffer newBuffer = new DataBuffer(this.bytes.length);
        
        System.arraycopy(this.bytes, 0, newBuffer.bytes, 0, this.bytes.length);
        
        return newBuffer;
    }
    
    public final String readUtf(int pos) {
        String string = UiUtils.decodeStringAt(this.bytes, pos);
        return string;
    }
    
    //=======================================================
    
    public final String readStringBounded(int startIndex, int maxSize) {

        char buf[] = null;
        int nChars = 0;

        // Counts bytes until a zero byte, maxSize bytes or the array end; "abc" followed by 0 with
        // maxSize 8 yields "abc". The bytes are decoded with the platform default charset.
        for (int i = startIndex; ((i < this.bytes.length) && (i < (startIndex + maxSize)) && ((this.bytes[i] & 0xFF) != 0)); i++) {
            nChars++;
        }

        return new String(this.bytes, startIndex, nChars);
    }

    //=======================================================
}
