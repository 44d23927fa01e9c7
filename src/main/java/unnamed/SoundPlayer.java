package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through the MIDP media API. A sound that fails to play leaves
 * the game silent, never stopped.
 */
public final class SoundPlayer {
    /** Content type of each sound format. Format 0 is MIDI. */
    private static final String[] TYPES = { "audio/midi" };



    /** Data of each loaded sound, by id. */
    private Vector sounds = new Vector();

    /** Content type of each loaded sound, by id. */
    private Vector types = new Vector();

    /** Player of each loaded sound, by id, or null if it was never played or is stopped. */
    private Vector players = new Vector();



    /**
     * Loads a sound. Its data is kept, so that it can be played again after it ends.
     * @param in Stream of the sound's data. It is read to its end and closed.
     * @param format Format of the sound, an index in TYPES.
     * @return Id of the sound.
     */
    public int load(InputStream in, int format) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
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
        sounds.addElement(data.toByteArray());
        types.addElement(TYPES[format]);
        players.addElement(null);
        return sounds.size() - 1;
    }



    /**
     * Tells whether a sound is playing now.
     * @param id Id of the sound.
     * @return True while the sound plays; false once it ended or was stopped.
     */
    public boolean isPlaying(int id) {
        Player p = (Player) players.elementAt(id);
        return (p != null) && (p.getState() == Player.STARTED);
    }



    /**
     * Plays a sound from its beginning, on a new player, as the player closes itself
     * at the end of the media.
     * @param id Id of the sound.
     */
    public void play(int id) {
        stop(id);
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream((byte[]) sounds.elementAt(id)),
                    (String) types.elementAt(id));
            players.setElementAt(p, id);
            p.start();
        }
        catch (Throwable e) {
            System.out.println("Sound " + id + " not played: " + e);
        }
    }



    /**
     * Stops a sound and releases its player.
     * @param id Id of the sound.
     */
    public void stop(int id) {
        Player p = (Player) players.elementAt(id);
        players.setElementAt(null, id);
        try {
            if (p != null) p.close();
        }
        catch (Throwable e) {
            System.out.println("Sound " + id + " not stopped: " + e);
        }
    }
}
