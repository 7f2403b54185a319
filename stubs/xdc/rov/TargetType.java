// Stand-in for the target-data tools' target description: the byte orders.
package xdc.rov;

public class TargetType {

    public enum Endianess { BIG, LITTLE }
}
