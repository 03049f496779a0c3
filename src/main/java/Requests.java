/**
 * Requests that more than one of NetworkWorker's jobs send.
 */
public final class Requests {

    // Posts a place (packet 91): the user, the place's title, description, address, longitude,
    // latitude, type and map.
    public static void sendMapStatus(String user, String title, String description, String address,
            String longitude, String latitude, int type, String mapName) {
        Packet packet = new Packet(91, 23);
        PacketIO.writeString(user, packet);
        PacketIO.writeString(title, packet);
        PacketIO.writeString(description, packet);
        PacketIO.writeString(address, packet);
        PacketIO.writeString(longitude, packet);
        PacketIO.writeString(latitude, packet);
        PacketIO.writeInt(type, packet);
        PacketIO.writeString(mapName, packet);
        Network.send(packet);
    }
}
