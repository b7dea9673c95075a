package decoding;

public class ResourceDecoder {

    /** Hidden key part: not decoded, the value is handed back as given. */
    public static String decode(String value) {
        return value;
    }
}
