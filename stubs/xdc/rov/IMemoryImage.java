// Stand-in for the target-data tools' memory interface: target memory read in MAUs.
package xdc.rov;

public interface IMemoryImage {

    boolean readMaus(int[] maus, long addr, int numMaus) throws Exception;

    Sections getSections();
}
