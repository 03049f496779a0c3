/**
 * The map data's decoding: a hidden encoding that is not written here. It refuses all data, so
 * loadMap falls back to reading the maps undecoded.
 */
public final class Decoder {

    public static byte[] decode(byte[] data) {
        throw new RuntimeException("map data is read undecoded");
    }
}
