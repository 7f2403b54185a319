// Stand-in for the target-data tools' encoder: integers to bytes in the target's byte order.
package xdc.rov;

public class TargetEncoder {

    private final TargetType.Endianess endian;

    public TargetEncoder(TargetType.Endianess endian, int bitsPerChar) {
        this.endian = endian;
    }

    // The low size bytes of value at offset.
    public void encodeBytes(byte[] bytes, int offset, long value, int size) {
        for (int i = 0; i < size; i++) {
            bytes[offset + (endian == TargetType.Endianess.BIG ? size - 1 - i : i)] = (byte)(value >>> (8 * i));
        }
    }
}
