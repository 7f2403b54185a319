// Stand-in for the target-data tools' memory reader: reads MAUs through an IMemoryImage and
// returns their bytes in the target's byte order; a read can be aborted from another thread.
package xdc.rov;

public class MemoryImage {

    private final IMemoryImage image;
    private final TargetEncoder enc;
    private final int mauBytes;
    private volatile boolean abort = false;

    public MemoryImage(IMemoryImage image, TargetType.Endianess endian, int bitsPerChar) {
        this.image = image;
        this.enc = new TargetEncoder(endian, bitsPerChar);
        this.mauBytes = bitsPerChar / 8;
    }

    public void setAbortFlag(boolean flag) {
        abort = flag;
    }

    // With addrCheck the range must lie in the image's sections.
    public byte[] readBytes(long addr, int lengthInBytes, boolean addrCheck) throws Exception {
        int numMaus = lengthInBytes / mauBytes;
        if (addrCheck && !image.getSections().contains(addr, numMaus)) {
            throw new Exception("0x" + Long.toHexString(addr) + " (" + numMaus + " MAUs) is outside the memory sections");
        }
        checkAbort();
        int[] maus = new int[numMaus];
        if (!image.readMaus(maus, addr, numMaus)) {
            throw new Exception("Failed to read memory at 0x" + Long.toHexString(addr));
        }
        checkAbort();
        byte[] bytes = new byte[numMaus * mauBytes];
        for (int i = 0; i < numMaus; i++) {
            enc.encodeBytes(bytes, i * mauBytes, maus[i], mauBytes);
        }
        return bytes;
    }

    private void checkAbort() throws AbortedException {
        if (abort) {
            throw new AbortedException();
        }
    }

    public static class AbortedException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
