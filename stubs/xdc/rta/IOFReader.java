// Stand-in for the target-data tools' object-file reader interface.
package xdc.rta;

public interface IOFReader {

    // The NUL-terminated string at addr in the program file.
    String findString(long addr);
}
