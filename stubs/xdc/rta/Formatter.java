// Stand-in for the target-data tools' formatter: fills a target printf format string from a
// record's arguments (%d %u %x %o %c %%, %s the string at the address, %r the symbol at the address).
package xdc.rta;

import xdc.rov.ISymbolTable;

public class Formatter {

    private static ISymbolTable symTab;
    private static IOFReader ofReader;

    public static void setSymbolTable(ISymbolTable table) {
        symTab = table;
    }

    public static void setOFReader(IOFReader reader) {
        ofReader = reader;
    }

    public static String format(String fmt, long[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < fmt.length(); i++) {
            char c = fmt.charAt(i);
            if (c != '%' || i + 1 == fmt.length() || "duxocsr%".indexOf(fmt.charAt(i + 1)) == -1) {
                out.append(c);
                continue;
            }
            c = fmt.charAt(++i);
            if (c == '%') {
                out.append('%');
                continue;
            }
            long v = next < args.length ? args[next++] : 0;
            long u = v & 0xFFFFFFFFL;
            switch (c) {
                case 'd': out.append(v); break;
                case 'u': out.append(u); break;
                case 'x': out.append(Long.toHexString(u)); break;
                case 'o': out.append(Long.toOctalString(u)); break;
                case 'c': out.append((char)v); break;
                case 's': out.append(ofReader.findString(v)); break;
                default:
                    String[] names = symTab.lookupDataSymbol(v);
                    out.append(names.length > 0 ? names[0] : "0x" + Long.toHexString(u));
            }
        }
        return out.toString();
    }
}
