// Stand-in for the target-data tools' decoder: integers from bytes in the target's byte order.
package xdc.rov;

public class TargetDecoder {

    private final TargetType.Endianess endian;

    public TargetDecoder(TargetType.Endianess endian, int bitsPerChar) {
        this.endian = endian;
    }

    // A size-byte integer at offset, sign-extended when signed.
    public long decodeBytes(byte[] bytes, int offset, int size, boolean signed) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            int b = bytes[offset + (endian == TargetType.Endianess.BIG ? i : size - 1 - i)] & 0xFF;
            value = (value << 8) | b;
        }
        if (signed && size < 8) {
            value = value << (64 - 8 * size) >> (64 - 8 * size);
        }
        return value;
    }
}
