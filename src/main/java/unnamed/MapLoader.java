package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a map stored as a width byte, a height byte, and then width*height tile bytes, in that
 * order. readHeader() must run before readTiles(), or the tile array has length 0.
 */
public final class MapLoader {
    /** Width of the map. */
    public byte width = 0;

    /** Height of the map. */
    public byte height = 0;

    /** Input stream for reading the map. */
    public DataInputStream input = null;

    /**
     * Opens a map resource for loading. The dimensions are read later by readHeader().
     * @param filename Name of the file that contains the saved map.
     */
    public MapLoader(String filename) {
        //Open the map using the given filename.
        input = new DataInputStream(getClass().getResourceAsStream(filename));
    }



    /**
     * Reads the map's tiles. If there is an error while reading, the tiles not read stay zero.
     * @return Array with the map's tiles.
     */
    public final byte[] readTiles() {
        byte[] tiles;
        int i;

        //Reserve space for the map.
        tiles = new byte[width * height];

        //Read the tile layer in (assume no index exceeds 255) and convert its values, as 0 must
        //be the "empty" tile, instead of -1 (max byte value).
        try {
            i = 0;
            // A read error stops the loop, and the remaining tiles stay 0, the empty tile. The
            // caller only sees the log.
            for (; i<tiles.length; i++) {
                tiles[i] = input.readByte();
                tiles[i] = (byte)((tiles[i] == 255) ? 0 : tiles[i] + 1);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            System.err.println("Error en lectura de mapa");
        }

        //Return the array of tile indices previously dimensioned.
        return tiles;
    }



    /**
     * Reads a map's header. Each map contains a byte representing the map's width and height.
     * A DataInputStream must have been opened, for this method to work properly. She should
     * be already opened in the constructor, so you needn't worry :D.
     */
    public final void readHeader() {
        //Get dimensions of the current map.
        try {
            // Each dimension is one signed byte, so values above 127 come back negative.
            width = input.readByte();
            height = input.readByte();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
