package unnamed;

public final class Actor {
    /** Horizontal position. */
    public int x      = 0;

    /** Vertical position. */
    public int y      = 0;

    /** Horizontal velocity. */
    public int velocityX = 0;

    /** Kind of the actor. */
    public int kind    = 0;

    /** State of the actor. */
    public int state   = 0;
    public int frame = 0;
    public int target   = -1;
    public boolean visible;

    public boolean active;
    public int counter = 0;
    public int index = 0;


    /** Group number given on creation. */
    public int group = 0;

    public long startTime = 0L;
    public long endTime = 0L;
    public long elapsed = 0L;












    /**
     * Creates a new Actor on the map.
     * @param type   Kind of the actor.
     * @param _x    Horizontal position.
     * @param _y    Vertical position.
     * @param _actor Group number of the actor.
     */
    public Actor(int type, int _x, int _y, int _actor) {
        //Initially, many actors aren't initialized as active.
        visible = false;
        active  = false;

        //Set the initial position.
        setPosition(_x, _y);

        group = _actor;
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
