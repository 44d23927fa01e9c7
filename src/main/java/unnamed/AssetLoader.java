package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's assets from the root of the JAR: images, sprite sheets, fonts and sounds.
 * Names are given without the leading slash.
 */
public final class AssetLoader {
    /**
     * Loads an image.
     * @param name Name of the PNG file.
     * @return The image, or null if it could not be loaded.
     */
    public Image loadImage(String name) {
        // Any failure to open or decode prints its trace and returns null, so callers must check
        // for null before drawing.
        try {
            InputStream in = Storage.openResource("/" + name);
            Image image = Image.createImage(in);
            in.close();
            return image;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }



    /**
     * Opens a sprite sheet for reading by SpriteSheet.
     * @param name Name of the sprite sheet file.
     * @return Stream of the sprite sheet's data.
     */
    public DataInputStream loadSpriteData(String name) {
        // The stream is handed over unread; reading and closing it are left to SpriteSheet.
        return Storage.openResource("/" + name);
    }



    /**
     * Reads a font's whole data, for BitmapFont.
     * @param name Name of the font file.
     * @return The font's data, empty if it could not be read.
     */
    public byte[] loadFontData(String name) {
        // A failure partway keeps whatever was read before it, so the result may be partial or
        // empty but is never null.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            InputStream in = Storage.openResource("/" + name);
            // Reads in 128-byte chunks until read gives -1; each write copies only the bytes
            // actually read.
            byte[] temp = new byte[128];
            int size;
            while ((size = in.read(temp)) != -1) {
                data.write(temp, 0, size);
            }
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return data.toByteArray();
    }



    /**
     * Opens a sound for reading by SoundPlayer.
     * @param name Name of the sound file.
     * @return Stream of the sound's data.
     */
    public DataInputStream openSound(String name) {
        // The stream is handed over unread; reading and closing it are left to SoundPlayer.
        return Storage.openResource("/" + name);
    }
}
