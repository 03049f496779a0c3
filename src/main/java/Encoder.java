/**
 * The protocol's encoding of user names and passwords: each character XOR 0x5A. It is its own
 * inverse, so the server decodes with the same step.
 */
public final class Encoder {

    public static String encode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= 0x5A;
        }
        return new String(chars);
    }
}
