package constants;

/**
 * Request codes and result extras of the access-code container screens.
 */
public class RequestCodes {
    public static final int SCAN_ACCESS_CODE = 301;
    /** The scanner screens hand their code back under "SCAN_RESULT". */
    public static final String EXTRA_ACCESS_CODE = "SCAN_RESULT";
}
