package unnamed;

/**
 * Circular queue of key press and release events, translated into characters.
 */
public final class KeyQueue {
    /** Action type of a key press. */
    static final byte   TYPE_PRESS = 0;

    /** Action type of a key release. */
    private static final byte TYPE_RELEASE = 1;



    /** Capacity of the queue. */
    private static final int QUEUE_SIZE = 50;



    /** Queue storing the key actions' types. */
    private byte[] keys = new byte[QUEUE_SIZE];

    /** Queue storing the key actions' characters. */
    public  char[] chars = new char[QUEUE_SIZE];

    /** Position of the first action in the key queue. */
    private int    head;

    /** Position of the last action in the key queue. */
    private int    tail = 0;

    /** Action type of the last key taken from the queue. */
    public int  lastKind;

    /** Character of the last key taken from the queue. */
    private char lastChar;

    /** Indica si se tiene o no alguna tecla pendiente por currarse. */
    public  boolean available;



    /**
     * Creates a queue structure for game keys.
     */
    public KeyQueue() {
        //Start at zero.
        head = 0;

        //Assume there will be no keys.
        available = false;
    }



    /**
     * Get the next key event from the queue.
     * @return Character of the next key event, or Character.MAX_VALUE if there is none.
     *  Its action type is stored in lastKind.
     */
    public final synchronized char next() {
        if (available == false) return Character.MAX_VALUE;
        //We must return the key we are currently pushing out of the queue.
        lastKind = keys[head];
        lastChar = chars[head];

        //Now we MUST increase the head.
        head++;
        if (head == QUEUE_SIZE) head = 0;
        available = head != tail;

        return lastChar;
    }




    /**
     * Push a key action and its character into the key queue.
     * @param kind Action type to be pushed into the queue, TYPE_PRESS or TYPE_RELEASE.
     * @param _char Character this action represents.
     */
    private void push(byte kind, char _char) {
        //A full queue keeps the actions it holds.
        if (available && tail == head) return;
        chars[tail] = _char;
        keys[tail] = kind;
        tail++;
        if (tail == QUEUE_SIZE) tail = 0;
        available = true;
    }



    /**
     * The user presses the key, so we convert it and then add it on the queue. If
     * the key's code isn't supported, we ignore it.
     * @param key Code of the key to be translated into a character and added to the queue.
     */
    public final synchronized void pressKey(int key) {
        int i;
        char c;

        i = keyToDigit(key);
        if (i != -1) {
            c = "0123456789*#".charAt(i);
            push(TYPE_PRESS, c);
            return;
        }
        else {
            //Returns Character.MAX_VALUE if not found.
            c = keyToAction(key);
            if (c != Character.MAX_VALUE) push(TYPE_PRESS, c);
            return;
        }
    }



    /**
     * The user releases the key, so we convert it and then add it on the queue. If
     * the key's code isn't supported, we ignore it.
     * @param key Code of the key to be translated into a character and added to the queue.
     */
    public final synchronized void releaseKey(int key) {
        int i;
        char c;

        i = keyToDigit(key);
        if (i != -1) {
            c = "0123456789*#".charAt(i);
            push(TYPE_RELEASE, c);
            return;
        }
        else {
            //Returns Character.MAX_VALUE if not found.
            c = keyToAction(key);
            if (c != Character.MAX_VALUE) push(TYPE_RELEASE, c);
            return;
        }
    }



    /**
     * Translate a native key code into its index in "0123456789*#". If the key is not
     * one of those, a -1 value is returned.
     * @param key Native key code of the key to be translated.
     */
    private static int keyToDigit(int key) {
        //Check if the key is a digit.
        switch (key) {
            case '0': return 0;
            case '1': return 1;
            case '2': return 2;
            case '3': return 3;
            case '4': return 4;
            case '5': return 5;
            case '6': return 6;
            case '7': return 7;
            case '8': return 8;
            case '9': return 9;
            case '*': return 10;
            case '#': return 11;
        }


        return -1;
    }



    /**
     * Translate a negative native key code into a function key character. If the key
     * isn't supported, Character.MAX_VALUE is returned.
     * @param key Native key code of the key to be translated.
     */
    private static char keyToAction(int key) {
        //If the key is not handled within the digits conversion above, it must be
        //processed as one of the following keys.
        switch (key) {
            case -1:   return '\u0005';
            case -2:   return '\u0006';
            case -3:   return '\u0003';
            case -4:   return '\u0004';
            case -5:   return '\u0002';

            case -6:   return '\u0000';
            case -7:   return '\u0001';
        }


        return Character.MAX_VALUE;
    }
}
