package ti.bios.rta;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import xdc.rov.ISymbolTable;
import xdc.rov.MemoryImage;
import xdc.rov.TargetDecoder;
import xdc.rov.TargetEncoder;
import xdc.rta.IOFReader;

public class Decoder {

    private TargetDecoder dec;
    private TargetEncoder enc;
    private MetaData meta;
    private ISymbolTable symTab;
    private IOFReader ofReader;

    // Record layout
    private int SEQNUM_OF = 0, ARG1_OF = 4, ARG2_OF = 8, ARG3_OF = 12, TL_OF = 24, TH_OF = 28;
    private int SEQNUM_SZ = 4, ARG_SZ = 4, TS_SZ = 4;

    // Sequence number of an empty record (0xFFFF for C55 and C28)
    private long emptyRecSeqNum = -1;

    public Decoder(MetaData meta, ISymbolTable symTab, IOFReader ofReader)
    {
        this.meta = meta;
        this.symTab = symTab;
        this.ofReader = ofReader;

        dec = meta.getTargetDecoder();
        enc = meta.getTargetEncoder();

        // C55 and C28 specific configuration
        if (meta.getISA() == 0x55 || meta.getISA() == 0x28) {
            // These targets store the sequence number in 16 bits, so an empty record shows all
            // ones in 16 bits rather than -1.
            emptyRecSeqNum = 0xFFFF;

            // C55 small memory model
            if (meta.C55smallModel) {

                // only 16 bits of space for the seqnum
                SEQNUM_SZ = 2;

                // the arguments are 16 bits
                ARG_SZ = 2;
                // Small model packs 16-bit fields: seqnum at 0, args at 2, 4 and 6, filling an
                // 8-byte record.
                ARG1_OF = 2;

                // And since everything is packed together, they are not on 4-byte boundaries
                ARG2_OF = 4;
                ARG3_OF = 6;
            }
            else {
                // Large model keeps the 32-bit arg offsets but reads the 16-bit seqnum from offset
                // 2.
                SEQNUM_OF = 2;

                // the seqnum is stored in 16 bits, but all others are 32 bits
                SEQNUM_SZ = 2;
            }
        } // End C55/C28 specific setup
    }

    public Record decode(int hostId, byte[] rec, int off)
    {
        Record decRec = new Record(hostId, meta, symTab, ofReader);

        // if we have the empty seqnum, return;
        long seqTmp = dec.decodeBytes(rec, off + SEQNUM_OF, SEQNUM_SZ, false);
        if (seqTmp == emptyRecSeqNum) {
            decRec.seqNum = -1;
            return decRec;
        }

        // The stored value is halved and decremented to get the sequence number
        decRec.seqNum = (seqTmp / 2) - 1;

        decRec.val1 = dec.decodeBytes(rec, off + ARG1_OF, ARG_SZ, true);
        decRec.val2 = dec.decodeBytes(rec, off + ARG2_OF, ARG_SZ, true);
        decRec.val3 = dec.decodeBytes(rec, off + ARG3_OF, ARG_SZ, true);

        // If we are supposed to have a timestamp
        if (meta.supportsTimestamp) {
            long tL = dec.decodeBytes(rec, off + TL_OF, TS_SZ, false);
            long tH = dec.decodeBytes(rec, off + TH_OF, TS_SZ, false);
            // The two 32-bit halves are read unsigned and combined into a 64-bit timestamp, high
            // word first.
            decRec.timestamp = (tH << 32) + tL;
        }
        return decRec;
    }

    public long decodeBytes(byte bytes[], int offset, int width, boolean sign)
    {
        return dec.decodeBytes(bytes, offset, width, sign);
    }

    public void encodeBytes (byte bytes[], int offset, long value, int width)
    {
         enc.encodeBytes(bytes, offset, value, width);
    }

    public boolean isEmptyRec(byte[] rec, int offset)
    {
        // Read signed, so an all-ones field of any width gives -1; records like this are skipped
        // before decode.
        long seqnum = dec.decodeBytes(rec, offset + SEQNUM_OF, SEQNUM_SZ, true);
        if (seqnum == -1) {
            return true;
        }
        else {
            return false;
        }
    }

    public Record[] decodeLog(MemoryImage memImage, int logId) throws Exception {
        MetaData.TargetLog log = meta.getLog(logId);
        Record retVal[];
        if ((log.bufferAddr == 0) || (log.bufferSize == 0)) {
            retVal = new Record[0];
            return retVal;
        }
        // The whole log buffer is read in one call and then cut into fixed-size records.
        byte rec[] = memImage.readBytes(log.bufferAddr, (int) log.bufferSize, true);

        int recSz = meta.getRecordSize(log.hostId);
        Vector records = new Vector();
        // Any trailing bytes shorter than one record are ignored.
        int numRecs = rec.length / recSz;

            // Records are not stored in order in the buffer, so all of them are decoded first and
            // sorted afterwards.
            for (int i = 0; i < numRecs; i++)
                {
                    if (isEmptyRec(rec, i * recSz))
                        {
                            continue;
                        }
                    records.add(decode(log.hostId, rec, i * recSz));
                }
        retVal = (Record[]) records.toArray(new Record[0]);

        // Decode everything before sorting by sequence number
        Arrays.sort(retVal, new CompareRecs());

        return retVal;
    }

    public class CompareRecs implements Comparator<Record>
    {
        public int compare(Record rec1, Record rec2) {
            // Subtracts the sequence numbers and narrows to int; this is correct as long as the
            // difference fits in an int.
            return (int)(rec1.getSequenceNum() - rec2.getSequenceNum());
        }
    }
}
