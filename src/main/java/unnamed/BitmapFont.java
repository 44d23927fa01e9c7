package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font read from one byte array: the glyph table, the font parameters, a character table
 * sorted by code, and then the atlas image. Each character maps to one or more glyph indices. Each
 * glyph is a clip rectangle in the atlas plus a drawing offset.
 */
public final class BitmapFont {
    /** Height of this font in pixels. */
    public int height;

    /** Space between two letters in pixels. */
    private  int letterSpacing;

    /** Space between two lines in pixels. */
    private  int lineSpacing;

    /** Width of the whitespace character (' ') in pixels. */
    private  int spaceWidth;


    /** Total number of glyphs. One character may have more than one glyph. */
    private int glyphCount;

    /** Total number of characters defined in the font. */
    private int charCount;



    /** Bitmap font atlas. */
    private Image atlas;

    /** Atlas information for each glyph. Dimensions are glyphCount x 6ubyte. */
    private short[][] glyphs;

    /**
     * Character codes for different characters. Each character may be composed by any
     * number of glyphs.
     */
    private char[]   chars;

    /**
     * Glyphs belonging to each character. Usually there is only one glyph for each
     * character, but there can be more (diacritics, etc). Dimensions are chars.length
     * by variable number of bytes containing glyph indices for each character.
     */
    private byte[][] charGlyphs;



    /**
     * Creates a new font structure. Loads the glyphs, the font parameters, the character
     * table and the bitmap font atlas stored after them.
     * @param font Data of this font, followed by the atlas image.
     */
    public BitmapFont(byte[] font) {
        // A failure while reading is swallowed, and the fields not yet read stay null or zero.
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(font);
            DataInputStream dis = new DataInputStream(bais);

            //Skip glyph header temporarily
            dis.readByte();
            // The glyph count is one unsigned byte, so a font holds at most 255 glyphs, which also
            // fits the byte-sized indices in charGlyphs.
            glyphCount = dis.readUnsignedByte();

            //Read all the glyphs
            glyphs = new short[glyphCount][6];
            for (int i=0; i<glyphCount; i++) {
                glyphs[i][0] = (short)dis.readUnsignedByte(); //x on texture.
                glyphs[i][1] = (short)dis.readUnsignedByte(); //y on texture.
                glyphs[i][2] = (short)dis.readUnsignedByte(); //width of glyph.
                glyphs[i][3] = (short)dis.readUnsignedByte(); //height of glyph.
                // The two draw offsets are signed bytes (-128 to 127), unlike the four unsigned
                // atlas values before them.
                glyphs[i][4] = (short)dis.readByte();         //x to draw glyph at.
                glyphs[i][5] = (short)dis.readByte();         //y to draw glyph at.
            }

            //Read font parameters.
            height            = dis.readUnsignedByte();
            // Letter spacing is signed, so a negative value pulls letters closer; the other
            // parameters are unsigned.
            letterSpacing     = dis.readByte();
            lineSpacing       = dis.readUnsignedByte();
            spaceWidth        = dis.readUnsignedByte();

            //Read character table.
            charCount = dis.readUnsignedByte();
            chars      = new char    [charCount];
            charGlyphs = new byte[charCount][];
            for (int i=0; i<charCount; i++) {
                // Character codes are two-byte chars and must be stored in ascending order,
                // because searchChar() does a binary search over this array.
                chars[i]  = dis.readChar();
                int size  = dis.readUnsignedByte();
                // Each character has its own number of glyph indices. They are stored as bytes,
                // and readers mask them with 0xFF to get 0-255 back.
                charGlyphs[i] = new byte[size];
                for (int j=0; j<size; j++)
                    charGlyphs[i][j] = (byte)dis.readUnsignedByte();
            }



            ByteArrayOutputStream dados = new ByteArrayOutputStream();
            byte[] temp = new byte[128];
            int tamanho;
            // Everything after the character table is the atlas image. It is copied in 128-byte
            // chunks because its length is not stored.
            while ((tamanho = dis.read(temp)) != -1) {
                    dados.write(temp, 0, tamanho);
            }
            temp = dados.toByteArray();

            // The copied bytes must form a complete image in a format the platform can decode,
            // such as PNG.
            atlas = Image.createImage(temp,0,temp.length);
            dados.close();


            bais.close();
            dis.close();

        }
        catch (Exception e) {
        }
    }



    /**
     * Splits a text into lines that fit within the given width.
     * @param text Text to be split.
     * @param maxWidth Maximum width of a line in pixels.
     * @return For each line, the indices of its first and last characters and its width.
     */
    public final short[][] wrap(char[] text, int maxWidth) {
        //Local cached variables updated through method.
        int firstWordChar = 0;
        int lineEnd       = 0;
        int firstWord     = 0;
        int curWidth      = 0;
        int lineWidth     = 0;
        // eol true means no line is open yet, so the next printable character starts one.
        boolean eol       = true;

        // lastType records what the previous character was: 'C' printable, 'S' space, 'N' line
        // end. It starts as '0', which is none of these.
        int lastType = '0';
        char c;
        Vector lines = new Vector();
        for (int i=0; i<text.length; i++) {
            switch (c = text[i]) {
                case '\n':
                    // A newline closes the line before it, and the trailing letter spacing is
                    // dropped from the width.
                    lineEnd   = i - 1;
                    lineWidth = curWidth - letterSpacing;
                    lastType  = 'N';
                    break;

                case ' ': //spaceWidth
                    // Only the first space after a word marks a line end, so a run of spaces never
                    // adds to the stored width.
                    if (lastType == 'C') {
                        lineEnd   = i - 1;
                        lineWidth = curWidth - letterSpacing;
                    }
                    // Spaces still advance the running width, so trailing spaces can push a line
                    // past maxWidth.
                    curWidth += spaceWidth + letterSpacing;
                    lastType = 'S';
                    break;

                default: //any other print character
                    //If we just drew the line's EOL, mark the beginning of the line
                    if (eol == true) {
                        firstWordChar = i;
                        eol = false;
                    }

                    //If we just found a space or the lin change, mark the word start
                    if ((lastType == 'S') | (lastType == 'N'))
                        firstWord = i;

                    //Add the character's width to the accumulator
                    curWidth += charAdvance(c) + letterSpacing;
                    lastType = 'C';
                    break;
            }


            //If this is the last character, the current line must be closed.
            if (i == text.length-1) {
                // The last character closes the open line even without a newline, so the text
                // always ends on a recorded line.
                lineEnd   = i;
                lineWidth = curWidth - letterSpacing;
                lastType  = 'N';
            }


            //If we reached the maximum width or the end of the paragraph,
            //record line details, then process the last word found.
            if ((curWidth >= maxWidth) || (lastType == 'N')) {
                //Set actual values for final array and record them in lists.
                short[] u = new short[3];
                // If no printable character opened the line, the entry stays all zeros.
                // drawLines() treats width 0 as a blank line.
                if (eol == false) {
                    // Indices and width are cast to short, so they are kept exactly only up to
                    // 32767.
                    u[0] = (short)firstWordChar;
                    u[1] = (short)lineEnd;
                    u[2] = (short)lineWidth;
                }
                lines.addElement(u);


                // firstWord <= lineEnd means the last word ends before the break, so the next
                // printable character opens a fresh line. Otherwise the unfinished word starts the
                // next line.
                if (firstWord <= lineEnd) {
                    //A new word we haven't reached the end of yet was found, mark the
                    //beginning of the next line.
                    eol = true;
                }
                else {
                    //The new word goes into the next line. Mark the beginning of that
                    //line.
                    firstWordChar = firstWord;
                    curWidth     -= (firstWord - lineEnd) * spaceWidth - 2;
                }

                //Either way, the next line must take into account the current word.
                curWidth -= lineWidth + letterSpacing;
            }
        }


        //Convert vectors to matrices.
        short[][] rLines;
        // Each entry is {first index, last index, width}, in text order. An empty text gives an
        // empty array.
        rLines = new short[lines.size()][];
        Enumeration eLines  = lines.elements();
        for (int i=0; i<rLines.length; i++) {
            rLines[i] = (short[])eLines.nextElement();
        }


        return rLines;
    }



    /**
     * Returns the width of the supplied character in pixels. A space character (' ')
     * returns the width of the whitespace character for the current font.
     * @param c Character to be measured.
     * @return Width of the supplied character in the current font or the whitespace
     *  width if ' ' is received.
     */
    private int charAdvance(char c) {
        short[] g;

        //Only the first glyph of the character is used for its width.
        g = findGlyph(c, 0);
        // A space has no glyph, so it falls back to spaceWidth. Any other missing character
        // measures 0 and is logged.
        if (g == null) {
            if (c == ' ') return spaceWidth;
            System.out.println("Character " + c + " not found");
            return 0;
        }

        // Only the first glyph's width counts here, whereas drawChar() returns the widest of all
        // glyphs.
        return g[2];
    }


    /**
     * Returns a particular glyph representing a character.
     * @param c Character to be found in the character table.
     * @param index Index of the character's glyph to be returned.
     * @return Chosen glyph. If the character's code is not found, null is returned.
     */
    private short[]  findGlyph(char c, int index) {
        // An empty table gives b = -1, so the search returns -1 at once.
        int i = searchChar(c, 0, chars.length-1);
        if (i == -1) return null;

        // The mask is needed because glyph indices above 127 are stored as negative bytes.
        return glyphs[charGlyphs[i][index] & 0xFF];
    }



    /**
     * Recursively searches for a character in the sorted character table.
     * @param _char Character to be searched for
     * @param a Low position in the character table
     * @param b High position in the character table
     * @return If the character is found, returns its position in the character table.
     * Otherwise, returns -1.
     */
    private int searchChar(char _char, int a, int b) {
        int i;

        if (b < a) return -1;

        // The range is inclusive. Recursion depth grows with log2 of the table size: at most 8
        // levels for 255 characters.
        i = (a + b) / 2;
        if (chars[i] == _char) return i;
        else if (_char < chars[i]) return searchChar(_char, a, i-1);
        else return searchChar(_char, i+1, b);
    }



    /**
     * Draws a character in a given position on a graphics object with all of its glyphs
     * and returns the character's width.
     * @param g Device were the font will be drawn
     * @param _char Character to be drawn
     * @param x Horizontal position of the character
     * @param y Vertical position of the character
     * @return The widest glyph's width in pixels, or the whitespace width for ' '
     */
    private int drawChar(Graphics g, char _char, int x, int y) {
        int i, r;
        byte[] glyphs;

        //Since space characters have no glyphs on the actual font, they aren't included
        //in the chars array. Here we catch them and return the whitespace width.
        if (_char == ' ')
            return spaceWidth;

        //Find the character in the character list and use all
        //the glyphs for that character to draw each one.
        i = searchChar(_char, 0, chars.length-1);
        if (i == -1)
            return 0;

        glyphs = charGlyphs[i];
        // All glyphs are drawn at the same origin and placed by their own offsets; the widest one
        // sets the advance. this.glyphs is the font's glyph table, while the local glyphs holds
        // this character's indices.
        r = drawGlyph(g, this.glyphs[glyphs[0] & 0xFF], x, y);
        for (i=1; i<glyphs.length; i++)
            r = Math.max(r, (drawGlyph(g, this.glyphs[glyphs[i] & 0xFF], x, y)));

        return r;
    }



    /**
     * Measures the width of a text in pixels, including letter spacing.
     * @param text Text to be measured.
     * @return Width of the text, or 0 if it is empty.
     */
    private int measure(char[] text) {
        int i, r;

        if (text.length < 1) return 0;

        // Letter spacing goes between characters only, not after the last one. For example, widths
        // 5 and 6 with spacing 1 measure 12.
        r = 0;
        r += charAdvance(text[0]);
        for (i=1; i<text.length; i++) {
            r += charAdvance(text[i]);
            r += letterSpacing;
        }

        return r;
    }



    /**
     * Draws a single glyph representing a character on a graphics object in a given position.
     * @param g Graphics device the glyph will be drawn on.
     * @param glyph Glyph information required to draw.
     * @param x Horizontal position on the graphics device. The glyph's offset is
     *  subtracted from this position.
     * @param y Vertical position on the graphics device. The glyph's offset is
     *  subtracted from this position.
     * @return Width of the glyph.
     */
    private int drawGlyph(Graphics g, short[] glyph, int x, int y) {
        // The caller's clip is saved first because setClip below narrows it to one glyph.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();

        //Calculate the upper left corner's position from the glyph's offsets.
        x -= glyph[4];
        y -= glyph[5];

        //Clip the texture and draw the glyph, then give the caller its clip back.
        g.setClip(x, y, glyph[2], glyph[3]);
        // The atlas is shifted so the glyph's source rectangle lands at (x, y); anchor 20 is
        // TOP|LEFT.
        g.drawImage(atlas, x - glyph[0], y - glyph[1], 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        return glyph[2];
    }



    /**
     * Draws a string of text on a graphics object in a given position.
     * @param g Graphics device the string will be drawn on.
     * @param text String of text to be drawn.
     * @param x Horizontal position on the graphics device. Depending on the anchor, the
     *  text will be drawn at different offsets from the supplied x position.
     * @param y Vertical position on the graphics device. Depending on the anchor, the
     *  text will be drawn at different offsets from the supplied y position.
     * @param anchorPos Orientation of the coordinates that will be used as a reference.
     *  Works like Anchor argument (combine HCENTER, RIGHT, TOP etc)
     * @return The text's width in pixels, including letter spacing
     * @see drawWrapped
     * @see drawLines
     * @see drawLine
     */
    public final int drawText(Graphics g, char[] text, int x, int y, int anchorPos) {
        int i;
        int w = 0;

        //Process vertical anchor positions first, because drawing horizontally will
        //change x.
        if ((anchorPos & Graphics.TOP) != 0) y += height;
        else if ((anchorPos & Graphics.BOTTOM) != 0) y -= lineSpacing;
        else if ((anchorPos & Graphics.VCENTER) != 0) y += height >> 1;

        //Horizontal anchor positions. Left side is used as default, so if LEFT is supplied,
        //the text is processed immediately.
        if ((anchorPos & Graphics.RIGHT) != 0) {
            // Right alignment needs the full width before drawing, so the text is measured and x
            // is moved left by that width.
            w = measure(text);
            x -= w;
        }
        else if ((anchorPos & Graphics.HCENTER) != 0) {
            w =  measure(text);
            x -= w / 2;
        }

        //If the text was not measured, the width is accumulated while drawing.
        if (w == 0) {
            // w == 0 means no measuring was done, or the text measured 0. The width is then summed
            // while drawing and includes a trailing letter spacing that the measured path leaves
            // out.
            for (i=0; i<text.length; i++) {
                w += drawChar(g, text[i], x + w, y) + letterSpacing;
            }
        }
        //If the text was measured, x is advanced instead.
        else {
            for (i=0; i<text.length; i++) {
                x += drawChar(g, text[i], x, y) + letterSpacing;
            }
        }

        //Return text's width.
        return w;
    }



    /**
     * Returns how many lines of text fit in the given height.
     * @param h Available height in pixels.
     * @return Number of lines that fit.
     */
    public final int linesFitting(int h) {
        int l;
        // Lines are counted with spacing between them. If not even one line plus spacing fits, the
        // count falls back to bare height. For example, with height 10 and spacing 2, h = 50 gives
        // 4 and h = 11 gives 1.
        l = h / (height + lineSpacing);
        if (l == 0)
            return h / height;

        return l;
    }


    /**
     * Wraps the text to maxDrawWidth and draws up to maxLines lines starting at firstLine, placed
     * vertically within canvasHeight by the anchor. Returns the wrap table so callers can page
     * through it.
     */
    public final short[][] drawWrapped(Graphics g, char[] str, int x, int y, int maxDrawWidth, int canvasHeight, int anchorPos, int firstLine, int maxLines) {
        //Format the string in lines that fit within, draw 'em.
        short[][] lines = wrap(str, maxDrawWidth);

        //Check the text's size.
        int maxLinesOnScreen;
        int textHeight;
        // One line's worth is held back from the screen's capacity. For example, canvasHeight 100
        // with height 12 allows 8 - 1 = 7 lines before maxLines caps it.
        maxLinesOnScreen = (canvasHeight / height) - 1;
        if (maxLines < maxLinesOnScreen) {
            maxLinesOnScreen = maxLines;
        }
        // A single line needs no spacing. Otherwise each line counts height plus lineSpacing,
        // including the trailing spacing.
        textHeight = (maxLinesOnScreen == 1) ? (maxLinesOnScreen * height) : (maxLinesOnScreen * (lineSpacing + height));


        //Vertical anchor.
        if ((anchorPos & Graphics.BOTTOM) != 0) y -= textHeight;
        else if ((anchorPos & Graphics.VCENTER) != 0) y += (canvasHeight - textHeight) >> 1;
        else y += height;

        drawLines(g, str, lines, x, y, maxDrawWidth, anchorPos, firstLine, maxLinesOnScreen);

        return lines;
    }


    /**
     * Draws the given range of wrapped lines of a text, one below the other.
     * @param g Graphics device that will draw the text.
     * @param text Text to be drawn.
     * @param lineIndices Lines of the text as returned by wrap().
     * @param x Horizontal position of the text block.
     * @param y Vertical position of the text block.
     * @param maxDrawWidth Width of the text block.
     * @param anchorPos Horizontal alignment of the lines.
     * @param firstLine Index of the first line to draw.
     * @param maxLines Maximum number of lines to draw.
     */
    private void drawLines(Graphics g, char[] text, short[][] lineIndices, int x, int y, int maxDrawWidth, int anchorPos, int firstLine, int maxLines) {
        int i;

        //Parameter conditioning.
        if (firstLine + maxLines > lineIndices.length) {
            // From here on maxLines is an end index, not a count. When the requested range runs
            // past the table, it stops at the last line.
            maxLines = lineIndices.length;
        }
        else {
            maxLines = firstLine + maxLines;
        }

        // y moves down one line height on top of the caller's shift, because drawLine() takes y as
        // the bottom of the characters.
        y += height;

        //Horizontal anchor.
        if ((anchorPos & Graphics.RIGHT) != 0) {
            x += maxDrawWidth;
        }
        else if ((anchorPos & Graphics.HCENTER) != 0) {
            x += maxDrawWidth / 2;
        }

        for (i=firstLine; i<maxLines; i++) {
            // Entries of width 0 are blank lines from wrap(). They are not drawn but still advance
            // y.
            if (lineIndices[i][2] != 0)
                drawLine(g, text, x, y, anchorPos, lineIndices[i]);
            y += lineSpacing + height;
        }
    }



    /**
     * Draws a single line of text on the screen at a given position using the specified
     * settings for text alignment.
     * @param g Graphics device that will draw the text.
     * @param text String representing the text to draw.
     * @param x Horizontal position to begin drawing the text. The anchor position values
     *  affect hour it should be interpreted.
     * @param y Y position to draw at, or bottom of characters for Y.
     * @param anchorPos Orientation of the x and y position values as specified by
     *  the anchor constants.
     * @param textIndices Indices of the first and last characters to print, followed by
     *  the line's width.
     */
    private void drawLine(Graphics g, char[] text, int x, int y, int anchorPos, short[] textIndices) {
        //Draw text horizontally aligned to given width.
        if ((anchorPos & Graphics.RIGHT) != 0) x = x - textIndices[2];
        else if ((anchorPos & Graphics.HCENTER) != 0) x = x - (textIndices[2] / 2);

        // The last index is inclusive, hence the +1.
        for (int i=textIndices[0]; i<textIndices[1]+1; i++) {
            x += drawChar(g, text[i], x, y) + letterSpacing;
        }
    }

}
