package unnamed;

/**
 * Plain data holder for a moving object. All fields are public and read or written directly by the
 * game code, and the constructor sets only position, kind and speed.
 */
public final class Actor {
    /** Horizontal position. */
    public int x      = 0;

    /** Vertical position. */
    public int y      = 0;

    /** Direction of movement, one of GameCanvas's DIR_ values. */
    public int direction = 0;

    /** Kind of the actor. */
    public int kind    = 0;

    /** Horizontal velocity. */
    public int dx   = 0;
    public int dy = 0;
    public int lastDirection   = -1;
    public boolean snappedX;

    public boolean snappedY;
    public int animFrame = 0;
    public int animTick = 0;


    /** Speed given on creation. */
    public int speed = 0;

    public long fleeEndTime = 0L;
    public long endTime = 0L;
    public long stunAt = 0L;












    /**
     * Creates a new Actor on the map.
     * @param type   Kind of the actor.
     * @param _x    Horizontal position.
     * @param _y    Vertical position.
     * @param _speed Speed of the actor.
     */
    public Actor(int type, int _x, int _y, int _speed) {
        //Initially, the actor is not snapped to a corridor's middle.
        snappedX = false;
        // Both snap flags start false, so a new actor counts as snapped on neither axis until the
        // game code sets them.
        snappedY = false;

        //Set the initial position.
        setPosition(_x, _y);

        speed = _speed;
        kind    = type;
    }




    /**
     * Sets a pixel position on the screen. Since each actor is positioned on
     * the screen, it must have those values assigned.
     * @param _x New x position in pixels.
     * @param _y New y position in pixels.
     */
    private void setPosition(int _x, int _y) {
        x = _x;
        y = _y;
    }
}
