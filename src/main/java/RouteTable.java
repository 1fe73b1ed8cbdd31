import java.io.DataInputStream;
import java.io.IOException;

/**
 * Patrol data for PathWalker, read from world.bin. routes[route][segment] = {offsetList,
 * repeatCount, walkAction}; offsets[list] = {dx0, dy0, dx1, dy1, ...} in pixels from the centre of
 * the walker's tile.
 */
public final class RouteTable {
    public static short[][][] routes;
    public static short[][] offsets;

    static void read(DataInputStream in) throws IOException {
        // Counts are read as signed bytes, so 128 or more reads negative and the allocation
        // throws. Routes come before offsets, and the file must follow that order.
        routes = new short[in.readByte()][][];
        for (int i = 0; i < routes.length; i++) {
            // Every segment is exactly three shorts.
            routes[i] = new short[in.readByte()][3];
            for (int j = 0; j < routes[i].length; j++) {
                for (int k = 0; k < 3; k++) {
                    routes[i][j][k] = in.readShort();
                }
            }
        }
        offsets = new short[in.readByte()][];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = new short[in.readByte()];
            for (int j = 0; j < offsets[i].length; j++) {
                offsets[i][j] = in.readShort();
            }
        }
    }
}
