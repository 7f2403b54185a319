// Stand-in for the target-data tools' symbol table interface.
package xdc.rov;

public interface ISymbolTable {

    int getISA();

    long getSymbolValue(String name);

    String[] lookupDataSymbol(long addr);

    String[] lookupFuncName(long addr);
}
