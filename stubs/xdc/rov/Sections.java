// Stand-in for the target-data tools' list of readable memory sections.
package xdc.rov;

import java.util.ArrayList;
import java.util.List;

public class Sections {

    private final List<long[]> sections = new ArrayList<long[]>();

    public void addSection(long base, long length) {
        sections.add(new long[] {base, length});
    }

    // True when length MAUs from addr lie in one section.
    public boolean contains(long addr, long length) {
        for (long[] s : sections) {
            if (addr >= s[0] && addr - s[0] + length <= s[1]) {
                return true;
            }
        }
        return false;
    }
}
