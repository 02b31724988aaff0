/*
 * Translates one set of integer error codes into another through a single static switch lookup,
 * keeping no state between calls.
 */
package IxriDor;

/**
 * Abstract and holding only a static method, so callers use it without creating an instance.
 */
public abstract class ErrorCodeMapper {

    // Map an asset pack error code to the error code passed to native code, 100 if unknown
    public static int mapErrorCode(int value) {
        switch (value) {
            // Zero alone maps to zero; every other listed case is negative and maps to a distinct
            // positive code.
            case 0:
                return 0;
            case -1:
                return 4;
            case -2:
                return 12;
            case -3:
                return 9;
            case -4:
                return 6;
            case -5:
                return 2;
            case -6:
                return 10;
            case -7:
                return 1;
            case -10:
                return 7;
            case -13:
                return 3;
            case -14:
                return 5;
            case -15:
                return 14;
            case -100:
                return 8;
            default:
                // Unlisted values, including gaps such as -8 or -11 and any positive input, leave
                // the switch here.
                break;
        }

        return 100;
    }
}
