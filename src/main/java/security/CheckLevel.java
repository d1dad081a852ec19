/*
 * Integer check levels, where 0 is the lowest and 2 the highest.
 */
package security;

public class CheckLevel {

    public static final int LEVEL_LOW = 0;

    public static final int LEVEL_MEDIUM = 1;

    public static final int LEVEL_HIGH = 1 << 1;

}
