package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet read from one stream: frame rectangles, then poses built from frames, then
 * timelines of poses with durations, and finally the sheet image. Drawing picks a pose from a
 * timeline by time and draws each of its frames clipped from the image.
 */
public final class SpriteSheet {
    private int frameCount;
    private int animCount;
    private int timelineCount;
    private Image image;

    /** For each frame, it contains the frame's clip source, then clip size. */
    private byte[] frameBounds;

    private short[][] poses;
    private short[][] timelines;

    public SpriteSheet(DataInputStream resource) {
        try {
            DataInputStream dis = resource;

            //Read frames.
            frameCount = dis.readUnsignedByte();
            // Four bytes per frame (source x, source y, width, height), so frame i starts at i*4.
            // Each value is 0-255 and is read back with & 0xFF.
            frameBounds = new byte[(frameCount << 2)];
            byte b1, b2, b3, b4;
            for (int i=0; i<frameCount; i++) {
                b1 = (byte)dis.readUnsignedByte();
                b2 = (byte)dis.readUnsignedByte();
                b3 = (byte)dis.readUnsignedByte();
                b4 = (byte)dis.readUnsignedByte();

                frameBounds[(i<<2) + 0] = b1;
                frameBounds[(i<<2) + 1] = b2;
                frameBounds[(i<<2) + 2] = b3;
                frameBounds[(i<<2) + 3] = b4;
            }


            //Read animations.
            animCount = dis.readUnsignedByte();
            poses     = new short[animCount][];
            int count, i, j;
            short frame, dx, dy;
            for (i=0; i<animCount; i++) {
                count    = dis.readUnsignedByte();
                // Each pose part takes three shorts: the frame index, then a signed x offset and a
                // signed y offset.
                poses[i] = new short[count * 3];
                for (j=0; j<count; j++) {
                    frame    = (short)dis.readUnsignedByte();
                    dx       = dis.readShort();
                    dy       = dis.readShort();
                    poses[i][(j*3) + 0] = frame;
                    poses[i][(j*3) + 1] = dx;
                    poses[i][(j*3) + 2] = dy;
                }
            }


            //Read timelines.
            timelineCount = dis.readUnsignedByte();
            timelines     = new short[timelineCount][];
            short total;
            for (i=0; i<timelineCount; i++) {
                total    = 0;
                count    = dis.readUnsignedByte();
                // Slot 0 holds the total duration, followed by (pose, duration) pairs. A timeline
                // with 3 entries takes 7 shorts.
                timelines[i] = new short[(count << 1) + 1];
                for (j=0; j<count; j++) {
                    frame    = (short)dis.readUnsignedByte();
                    dx       = dis.readShort();
                    timelines[i][1 + (j << 1) + 0] = frame;
                    timelines[i][1 + (j << 1) + 1] = dx;
                    // The total is summed in a short, so it is exact only while it stays within
                    // 32767.
                    total   += dx;
                }
                timelines[i][0] = total;
            }




            //The rest of the stream is the sprite sheet image.
            ByteArrayOutputStream dados = new ByteArrayOutputStream();
            byte[] temp = new byte[128];
            int tamanho;
            // The rest of the stream is the image. It is copied in 128-byte chunks since its
            // length is not stored.
            while ((tamanho = dis.read(temp)) != -1) {
                    dados.write(temp, 0, tamanho);
            }
            temp = dados.toByteArray();

            image = Image.createImage(temp,0,temp.length);
            dados.close();
            // The constructor closes the caller's stream once the image is read.
            dis.close();
        }
        catch (Exception e) { e.printStackTrace(); }
    }




    /**
     * Draws an animated sprite on a graphics context at a given time, using the supplied data.
     * @param g Graphics context to be used for drawing the frame.
     * @param thisAnim Current animation number to be rendered.
     * @param time Time since the beginning of the animation. Its absolute value is used.
     * @param x X position to draw the animation on.
     * @param y Y position to draw the animation on.
     * @param loop If set to TRUE, the animation will loop when the time is greater than the maximum
     *  animation time, otherwise its last frame is drawn.
     */
    public final void drawAnimated(Graphics g, int thisAnim, long time, int x, int y, boolean loop) {
        // Any failure while drawing is caught and only the time is printed, so a bad index draws
        // nothing instead of propagating.
        try {
            int f;
            // Negative times are folded to positive ones by Math.abs before the lookup.
            f = frameAt(thisAnim, Math.abs(time), loop);
            drawPose(g, f, x, y);
        }
        catch (Exception e) { System.out.println("Time = " + time); }
    }




    /**
     * Draws a pose on a given graphics context at a supplied position, using the data at
     * the given pose index. Poses are composed of different parts of a texture
     * drawn at several locations. Each part has its own offset from the pose's position.
     * @param g Graphics context on where the tile will be drawn on. It can be any
     *  image or the current screen's buffered graphics.
     * @param index Index of the pose on the poseData array to be drawn. Fails if the
     *  index is not valid.
     * @param x Horizontal offset to add to all part's positions.
     * @param y Vertical offset to add to all part's positions.
     */
    private void drawPose(Graphics g, int index, int x, int y) {
        int i;
        short[] pose;

        //Draw all the parts of the given pose beginning from part 0.
        pose = poses[index];
        // Parts are drawn in order, so later parts cover earlier ones.
        for (i=0; i < pose.length / 3; i++) {
            drawPart(g, pose[(i * 3) + 0], x + pose[(i * 3) + 1], y + pose[(i * 3) + 2]);
        }
    }



    /**
     * Draws a part in a graphics context at the given position. Note that the
     * part is not centered, but it is rather clipped around x and y coordinates.
     * @param g Graphics context where the part will be drawn. The current
     *  Device is used for accessing different draw primitives.
     * @param part Part of the texture to be drawn.
     * @param x Position on the screen to draw the clipped part at, depending
     *  on the texture's size.
     * @param y Vertical position on the screen to draw at, again depending on
     *  the texture's size.
     */
    private void drawPart(Graphics g, int part, int x, int y) {
        int x0, y0, w, h;
        x0 = frameBounds[(part << 2) + 0] & 0xFF;
        y0 = frameBounds[(part << 2) + 1] & 0xFF;
        w  = frameBounds[(part << 2) + 2] & 0xFF;
        h  = frameBounds[(part << 2) + 3] & 0xFF;

        // The clip is left set to this part afterwards. Callers that draw more must set their own
        // clip again.
        g.setClip(x, y, w, h);
        // The sheet is shifted so the frame's source rectangle lands at (x, y); anchor 20 is
        // TOP|LEFT.
        g.drawImage(image, x - x0, y - y0, 20);
    }



    /**
     * Retrieves a frame from an animation's timeline, according to a given time
     * and an animation index.
     * @param animation Index of the animation in the list of timelines.
     * @param time Time of the frame to be retrieved.
     * @param loop If set to TRUE, the animation will loop when the time is greater than the maximum
     *  animation time. Otherwise, the last frame is returned for later times.
     * @return Index of the frame on the requested time.
     */
    private int frameAt(int animation, long time, boolean loop) {
        //Escala el tiempo del sprite entre 0 y su tiempo máximo.
        long   dur  = 0;
        int      i  = 0;

        //If the animation loops, the time would be longer than the total duration and
        //always return the last frame, unless we take it modulo the total duration.
        if (loop == true) time %= timelines[animation][0];

        i    = 0;
        // Durations are summed until they pass the time, which leaves i one past the entry that
        // holds it. For example, with durations 100 and 50 and time 120: 0 and 100 are both <=
        // 120, so i ends at 2 and entry 1's pose is returned. A time past the end gives the last
        // entry.
        for (int l=(timelines[animation].length -1) >> 1; (dur <= time) && (i < l); i++)
            dur += (timelines[animation])[1 + (i << 1) + 1];

        //The loop stops one entry after the one containing the requested time, so the
        //previous entry's frame is returned.
        return timelines[animation][1 + ((i - 1) << 1)];
    }
}
