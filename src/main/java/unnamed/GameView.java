/*
 * Draws every screen of a 208×208 game: a field scrolled in 32-pixel tiles, animated player and
 * rival sprites, a minimap, the header bar, and the menu, text and result screens. Drawing state
 * lives in public fields: images and fonts fetched through the AssetLoader, the map held in
 * tileMap with mapColumns and mapRows, the blink flag and counter, and the wrapped-text counts.
 * The constructor loads only menu assets. loadImages must run before any field or sprite drawing,
 * loadBackground before screens that paint background, and setText before drawInstructions. Many
 * methods set their own clip first, because the previous call leaves the clip wherever it
 * finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {



    /**
     * Tile atlas four 32-pixel tiles wide. drawField picks cells by tile number and drawBorder
     * uses fixed offsets into it. It is null until loadImages runs and again after releaseImages.
     */
    public Image tiles = null;
    public Image lifeIcon = null;
    public Image logo = null;
    public Image signalIcon = null;
    /**
     * Drawn 49 times by drawMessage to cover the screen. Like tiles, it is set only by loadImages.
     */
    public Image transparentTile = null;
    /**
     * Stays null until loadBackground runs, so drawFrame, drawMainMenu and drawOptions need that
     * call first.
     */
    public Image background = null;
    public Image menuTile = null;



    /**
     * drawBlinkText shows its text only while this is true and flips it every tenth call.
     */
    public boolean blinkOn = true;
    public boolean popupShown = false;
    public boolean bonusShown = false;

    /**
     * Header bar height in pixels. It is static and not final, but headerHalf copies its value
     * once at class initialisation, so a later change here does not reach headerHalf.
     */
    public static int headerHeight = 20;

    /**
     * Tile counts of the map. They start at zero and must match tileMap before drawField,
     * drawMiniMap or drawFlagNumbers run, because each turns a flat index into a row and column
     * with them.
     */
    public int mapColumns = 0;
    public int mapRows = 0;
    /**
     * Counts drawBlinkText calls and decides when blinkOn flips.
     */
    public int blinkCounter = 0;
    /**
     * Evaluates to 10, the vertical middle of the 20-pixel header. drawScore centres its text on
     * it.
     */
    private static final int headerHalf = (headerHeight / 2);
    /**
     * Top-left pixel of the minimap, where each map cell becomes a 3×3 square.
     */
    public int boardX = 12;
    public int boardY = 138;


    /**
     * Row-major tile numbers, one byte per cell, starting at 1 for the first atlas tile. The cell
     * in row r and column c is at index r * mapColumns + c.
     */
    public byte[] tileMap;

    public BitmapFont font = null;
    public BitmapFont headerFont = null;
    public BitmapFont bodyFont = null;


    public SpriteSheet playerSprite = null;
    public SpriteSheet kickSprite = null;
    public SpriteSheet standingSprite = null;
    public SpriteSheet passSprite = null;

    /**
     * Both are set by setText. textLength holds the number of wrapped lines and textLines the
     * number that fit the 119-pixel instruction box.
     */
    public int textLength = 0;
    public int textLines = 0;
    public AssetLoader assets = new AssetLoader();


    /**
     * Loads only the images, sprite sheet and fonts that the menu screens use. The gameplay images
     * and background stay null until loadImages and loadBackground.
     */
    public GameView() {
        signalIcon = assets.loadImage("senales.png");
        logo = assets.loadImage("logo.png");
        lifeIcon = assets.loadImage("vidas.png");
        standingSprite = new SpriteSheet(assets.loadSpriteData("ronal_estatic.lqa"));
        headerFont = new BitmapFont(assets.loadFontData("header_compplete_border_roja.ssf"));
        bodyFont = new BitmapFont(assets.loadFontData("header_complete_borde.ssf"));
        menuTile = assets.loadImage("tilemenusB.png");
        new MapLoader("/mapa1.bin");
        font = new BitmapFont(assets.loadFontData("fontMenu_A.ssf"));
    }

    /**
     * x and y are the scroll offsets of the field. For x = -40, x / 32 truncates to -1, so the
     * first column is 1 and is drawn at -40 + 32 = -8. That puts world pixel 32 at screen -8,
     * eight pixels scrolled past the edge. The loops draw at most 8 columns and 8 rows (256
     * pixels), which covers the 208-pixel screen, and they stop early at the map's edge.
     */
    public final void drawField(Graphics g, int x, int y) {
        int availW = 208;
        int availH = 208;
        int startColY = 0;
        int startRowY = 0;
        // Screen y of the first visible row, built in the same way as initColX is built for
        // columns.
        int initColY = startColY + (y + (32 * Math.abs(y / 32)));
        int initRowX = Math.abs(x / 32);
        int initColX = startRowY + (x + (32 * Math.abs(x / 32)));
        g.setColor(0xffffff);
        g.fillRect(0, 0, availW, availH);
        // Each row draws across and then moves initColY down one tile. The columns restart from
        // initColX because cx is set again for every row.
        for (int i = Math.abs(y / 32); (i < mapRows) && (i <= 7 + Math.abs(y / 32)); i++) {
            for (int j = initRowX, cx = initColX; (j < mapColumns) && (j <= 7 + initRowX); j++, cx += 32) {
                // Tile numbers are 1-based and the atlas is 4 wide. Value 6 gives idx 5, which is
                // atlas column 1, row 1, so the atlas is shifted 32 pixels left and up under the
                // clip. Value 0 gives tx = -1 in Java, which places the atlas outside the clip and
                // leaves the cell white from the fillRect.
                int idx = tileMap[(i * mapColumns) + j] - 1;
                int tx = idx % 4;
                int ty = idx / 4;
                // The clip keeps just one 32×32 atlas cell visible. It stays set on the last cell
                // after the loops, so the next caller has to set its own clip.
                g.setClip(cx, initColY, 32, 32);
                g.drawImage(tiles, cx - (tx * 32), initColY - (ty * 32), (Graphics.TOP | Graphics.LEFT));
            }

            initColY += 32;
        }

    }

    /**
     * Tiles the header strip and underlines it with a one-pixel gold line at y = headerHeight. The
     * clip is set for the line alone because fillTiled left it at the header area, which ends just
     * above the line.
     */
    public final void drawTopBar(Graphics g) {
        fillTiled(g, 0, 0, 208, headerHeight,
                menuTile, 138);
        g.setColor(0xe0c300);
        g.setClip(0, headerHeight, 208, 1);
        g.fillRect(0, headerHeight, 208, 1);
    }

    /**
     * signalIcon is a strip of 19×15 frames. For iconIndex 3 the strip is drawn 57 pixels left of
     * targetX, so the clip shows strip pixels 57 to 75.
     */
    public final void drawSignal(Graphics g, int iconIndex, int targetX, int targetY) {
        g.setClip(targetX, targetY, 19, 15);
        g.drawImage(signalIcon, targetX - (iconIndex * 19),
                targetY, (Graphics.TOP | Graphics.LEFT));
    }

    /**
     * Centres the number both ways on (x, y), using the menu font and not the header or body font.
     */
    public final void drawNumber(Graphics g, int x, int y, int val) {
        font.drawText(g, String.valueOf(val).toCharArray(), x, y,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    // Repeats the image over the clipped area, starting at its top-left corner.
    private static void fillTiled(Graphics g, int sx, int sy,
            int areaWidth, int areaHeight, Image source, int elevation) {
        g.setClip(sx, sy, areaWidth, areaHeight);
        // The loops step by elevation and run to the area's far edge plus one step. With sx = sy =
        // 0, a 208×208 area and a step of 138, rowY and colX each take 0, 138 and 276, giving nine
        // draws that the clip trims. The column bound adds elevation to areaWidth only, without
        // sx.
        for (int rowY = sy; rowY <= sy
                + areaHeight + elevation; rowY += elevation) {
            for (int colX = sx; colX < areaWidth
                    + elevation; colX += elevation) {
                g.drawImage(source, colX, rowY,
                        (Graphics.TOP
                        | Graphics.LEFT));
            }
        }
    }

    /**
     * Chooses a sprite sheet and animation number from screen, then from direccion in 0 to 3. Any
     * other screen, or any other direction, draws nothing. Only screen 13 passes false as the last
     * drawAnimated argument.
     */
    public final void drawPlayerAnim(Graphics g, long gameTimer, int direccion,
            int xpos, int ypos, int screen, int ballState, boolean hasBall) {
        switch (screen) {
            case 1:
                switch (direccion) {
                    case 0:
                        playerSprite.drawAnimated(g, 0, gameTimer, xpos, ypos, true);
                        if (hasBall) {
                            playerSprite.drawAnimated(g, 4, gameTimer, xpos - 4, ypos, true);
                        }
                        break;
                    // The ball animation is drawn before the player for direction 1 only, so here
                    // the player is painted over it. The other directions paint the ball last.
                    case 1:
                        if (hasBall) {
                            playerSprite.drawAnimated(g, 7, gameTimer, xpos, ypos + 8, true);
                        }
                        playerSprite.drawAnimated(g, 1, gameTimer, xpos, ypos, true);
                        break;
                    case 2:
                        playerSprite.drawAnimated(g, 3, gameTimer, xpos, ypos, true);
                        if (hasBall) {
                            playerSprite.drawAnimated(g, 8, gameTimer, xpos, ypos - 8, true);
                        }
                        break;
                    case 3:
                        playerSprite.drawAnimated(g, 2, gameTimer, xpos, ypos, true);
                        if (hasBall) {
                            playerSprite.drawAnimated(g, 6, gameTimer, xpos + 4, ypos, true);
                        }
                        break;
                }
                break;
            // Uses the same animation whatever the direction or ball state.
            case 10:
                playerSprite.drawAnimated(g, 5, gameTimer, xpos, ypos, true);
                break;
            case 11:
                // Directions 0 and 2 share animations 0 and 2 of the standing sheet, and
                // directions 1 and 3 share 1 and 3. hasBall picks the lower number of each pair.
                switch (direccion) {
                    case 0:
                        if (hasBall) {
                            standingSprite.drawAnimated(g, 0, gameTimer, xpos, ypos, true);
                        } else {
                            standingSprite.drawAnimated(g, 2, gameTimer, xpos, ypos, true);
                        }
                        break;
                    case 1:
                        if (hasBall) {
                            standingSprite.drawAnimated(g, 1, gameTimer, xpos, ypos, true);
                        } else {
                            standingSprite.drawAnimated(g, 3, gameTimer, xpos, ypos, true);
                        }
                        break;
                    case 2:
                        if (hasBall) {
                            standingSprite.drawAnimated(g, 0, gameTimer, xpos, ypos, true);
                        } else {
                            standingSprite.drawAnimated(g, 2, gameTimer, xpos, ypos, true);
                        }
                        break;
                    case 3:
                        if (hasBall) {
                            standingSprite.drawAnimated(g, 1, gameTimer, xpos, ypos, true);
                        } else {
                            standingSprite.drawAnimated(g, 3, gameTimer, xpos, ypos, true);
                        }
                        break;
                }
                break;
            // Draws only when ballState is 0 or 1. The pass sheet maps directions 0, 1, 2 and 3 to
            // animations 0, 2, 3 and 1.
            case 13:
                switch (ballState) {
                    case 0:
                    case 1:
                        switch (direccion) {
                            case 0:
                                passSprite.drawAnimated(g, 0, gameTimer, xpos, ypos, false);
                                break;
                            case 1:
                                passSprite.drawAnimated(g, 2, gameTimer, xpos, ypos, false);
                                break;
                            case 2:
                                passSprite.drawAnimated(g, 3, gameTimer, xpos, ypos, false);
                                break;
                            case 3:
                                passSprite.drawAnimated(g, 1, gameTimer, xpos, ypos, false);
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Animation numbers come from kickSprite. Kind 4 ignores the direction, kind 5 maps directions
     * 0 to 3 onto 10, 9, 11 and 2, and any other kind maps them onto 0, 3, 4 and 1.
     */
    public final void drawRival(Graphics g, long gameTimer,
            int direccion, int xpos, int ypos, int kind) {
        // Positions at or past these bounds are skipped. Only the right and bottom sides are
        // checked, so negative positions still reach drawAnimated.
        if ((xpos >= 232) || (ypos >= 229)) {
            return;
        }

        switch (kind) {
            case 4:
                kickSprite.drawAnimated(g, 12, gameTimer, xpos, ypos, true);
                break;
            case 5:
                switch (direccion) {
                    case 0:
                        kickSprite.drawAnimated(g, 10, gameTimer, xpos, ypos,
                                true);
                        break;
                    case 1:
                        kickSprite.drawAnimated(g, 9, gameTimer, xpos, ypos,
                                true);
                        break;
                    case 2:
                        kickSprite.drawAnimated(g, 11, gameTimer, xpos, ypos,
                                true);
                        break;
                    case 3:
                        kickSprite.drawAnimated(g, 2, gameTimer, xpos, ypos,
                                true);
                        break;
                }
                break;
            default:
                switch (direccion) {
                    case 0:
                        kickSprite.drawAnimated(g, 0, gameTimer, xpos, ypos, true);
                        break;
                    case 1:
                        kickSprite.drawAnimated(g, 3, gameTimer, xpos, ypos, true);
                        break;
                    case 2:
                        kickSprite.drawAnimated(g, 4, gameTimer, xpos, ypos, true);
                        break;
                    case 3:
                        kickSprite.drawAnimated(g, 1, gameTimer, xpos, ypos, true);
                        break;
                }
                break;
        }
    }

    /**
     * Draws only when ballState is 0, using kickSprite animations 5, 7, 8 and 6 for directions 0
     * to 3. The same sheet also holds the rival animations in drawRival.
     */
    public final void drawBall(Graphics g, int xpos, int ypos,
            long gameTimer, int direccion, int ballState) {
        if (ballState != 0) {
            return;
        }
        switch (direccion) {
            case 0:
                kickSprite.drawAnimated(g, 5, gameTimer, xpos, ypos, true);
                break;
            case 1:
                kickSprite.drawAnimated(g, 7, gameTimer, xpos, ypos, true);
                break;
            case 2:
                kickSprite.drawAnimated(g, 8, gameTimer, xpos, ypos, true);
                break;
            case 3:
                kickSprite.drawAnimated(g, 6, gameTimer, xpos, ypos, true);
                break;
        }
    }

    public final void setText(String msg) {
        char[] f = msg.toCharArray();
        // The width 194 and the height 119 below are the box sizes that drawInstructions draws
        // into. That makes textLines match the lines that screen can show.
        short[][] v = bodyFont.wrap(f, 194);
        textLength = v.length;
        // The result depends only on the box height, not on msg.
        textLines = bodyFont.linesFitting(119);
    }

    /**
     * Labels are left-aligned at x = 7 and values right-aligned at x = 201, leaving seven pixels
     * on each side of the 208-pixel screen. Rows sit 20 pixels apart from y = 43. total is shown
     * exactly as given and is never computed from the rows.
     */
    public final void drawLevelResults(Graphics g, long gameTimer,
            String title, String capturesLabel, String flagsLabel, int captures,
            int flags, String totalLabel, String itemsLabel, int items, int total,
            boolean inOrder, String bonusLabel, int bonus) {
        fillTiled(g, 0, 0, 208, 208,
                menuTile, 138);

        headerFont.drawText(g, title.toCharArray(),
                104, 13, (Graphics.TOP | Graphics.HCENTER));
        bodyFont.drawText(g, capturesLabel.toCharArray(),
                7, 43, (Graphics.TOP | Graphics.LEFT));
        // Shows the count next to a fixed multiplier text. For 3 captures this prints "3 x100". No
        // product is calculated here.
        bodyFont.drawText(g, (Integer.toString(captures) + " x" + 100).toCharArray(),
                201, 43, (Graphics.RIGHT | Graphics.TOP));
        bodyFont.drawText(g, flagsLabel.toCharArray(),
                7, 63, (Graphics.TOP | Graphics.LEFT));
        bodyFont.drawText(g, (Integer.toString(flags) + " x" + 500).toCharArray(),
                201, 63, (Graphics.RIGHT | Graphics.TOP));
        bodyFont.drawText(g, itemsLabel.toCharArray(),
                7, 83, (Graphics.TOP | Graphics.LEFT));
        bodyFont.drawText(g, (Integer.toString(items) + " x" + 100).toCharArray(),
                201, 83, (Graphics.RIGHT | Graphics.TOP));
        // With inOrder the bonus row takes y = 103 and total moves down to 123. Without it, total
        // takes 103.
        if (inOrder) {
            bodyFont.drawText(g, bonusLabel.toCharArray(),
                    7, 103, (Graphics.TOP | Graphics.LEFT));
            bodyFont.drawText(g, Integer.toString(
                    bonus).toCharArray(), 201, 103,
                    (Graphics.RIGHT | Graphics.TOP));
            bodyFont.drawText(g, totalLabel.toCharArray(), 7, 123,
                    (Graphics.TOP | Graphics.LEFT));
            bodyFont.drawText(g,
                    Integer.toString(total).toCharArray(), 201, 123,
                    (Graphics.RIGHT | Graphics.TOP));
        } else {
            bodyFont.drawText(g, totalLabel.toCharArray(), 7, 103,
                    (Graphics.TOP | Graphics.LEFT));
            bodyFont.drawText(g,
                    Integer.toString(total).toCharArray(), 201, 103,
                    (Graphics.RIGHT | Graphics.TOP));
        }
        standingSprite.drawAnimated(g, 1, gameTimer, 104, 183, true);
    }

    /**
     * Each map cell becomes a 3×3 square at boardX, boardY. A 20×15 map gives a 60×45 preview. The
     * player marker comes from playerX - viewX, but drawMiniMapRival uses absolute rival
     * coordinates.
     */
    public final void drawMiniMap(Graphics g, int playerX, int playerY, int viewX,
            int viewY) {
        final int previewColor = 0xffffff;
        final int previewBackfill = 9791801;
        final int previewPitch = 3;

        g.setColor(previewColor);
        // Clears the whole preview to white, so cells skipped by the filter below stay white.
        g.setClip(boardX, boardY, mapColumns * previewPitch, mapRows
                * previewPitch);
        g.fillRect(boardX, boardY, mapColumns * previewPitch, mapRows
                * previewPitch);
        {
            // Cells whose values are not in the set 9, 11, 12, 13, 21, 22 are filled with the
            // backfill colour. Value 10 passes that filter, so it is filled and then painted green
            // over it.
            for (int f1 = 0; f1 < this.tileMap.length; f1++) {
                if ((this.tileMap[f1] != 11) && (this.tileMap[f1] != 12)
                        && (this.tileMap[f1] != 22) && (this.tileMap[f1] != 13)
                        && (this.tileMap[f1] != 21) && (this.tileMap[f1] != 9)) {
                    g.setColor(previewBackfill);
                    g.fillRect(
                            boardX + (previewPitch * (f1 % mapColumns)),
                            boardY + (previewPitch * (f1 / mapColumns)),
                            previewPitch, previewPitch);
                }
                if (((this.tileMap[f1]) == 10)) {
                    g.setColor(0x00ff00);
                    g.fillRect(
                            boardX + (previewPitch * (f1 % mapColumns)),
                            boardY + (previewPitch * (f1 / mapColumns)),
                            previewPitch, previewPitch);
                }
            }
        }
        {
            final int previewIndicatorColor = 0xffff00;
            g.setColor(previewIndicatorColor);
            // Turns the player's pixel offset into a cell. playerX = 100 and viewX = -40 give 140
            // / 32 = 4, which is 12 pixels in, at x = 24. The clip is left on this square.
            g.setClip(
                    ((playerX - viewX) / 32) * previewPitch + (boardX),
                    ((playerY - viewY) / 32) * previewPitch + (boardY),
                    previewPitch, previewPitch);
            g.fillRect(((playerX - viewX) / 32) * previewPitch
                    + (boardX),
                    ((playerY - viewY) / 32) * previewPitch
                    + (boardY),
                    previewPitch, previewPitch);

        }
    }

    /**
     * Treats each of the first flagCount entries as a row-major cell index and writes its 1-based
     * ordinal, "1º", "2º" and so on, near the middle of that tile. A flagCount larger than the
     * array throws an ArrayIndexOutOfBoundsException.
     */
    public final void drawFlagNumbers(Graphics g, short[] flags,
            int flagCount, int originX, int originY) {
        final int tileExtent = 32;
        final int tileCenter = 16;
        final int fillColor = 0xffffff;
        int pixelY = 0;
        int pixelX = 0;
        {
            g.setColor(fillColor);
            g.setClip(0, 0, 208, 208);
            for (int f2 = 0; f2 < flagCount; f2++) {
                // With 10 columns, flag 23 lies in row 2 and column 3. That gives pixel (3*32 + 16
                // + originX, 2*32 + 16 + originY).
                pixelY = (tileExtent
                        * ((flags[f2]) / mapColumns)) + tileCenter
                        + (originY);
                pixelX = (tileExtent * Math.abs((flags[f2]) % mapColumns))
                        + tileCenter + (originX);
                headerFont.drawText(g, ((String.valueOf(f2 + 1)) + "\u00BA").toCharArray(),
                        pixelX, pixelY,
                        (Graphics.TOP | Graphics.LEFT));

            }

        }

    }

    /**
     * Draws a red 3×3 minimap square for the cell under rival.x and rival.y. It is placed from
     * boardX and boardY without the view offset that drawMiniMap subtracts for the player.
     */
    public final void drawMiniMapRival(Graphics g, Actor rival) {
        final int previewScale = 3;
        g.setColor(0xff0000);
        g.setClip(boardX + ((rival.x / 32) * previewScale), boardY
                + ((rival.y / 32) * previewScale), previewScale, previewScale);
        g.fillRect(
                ((rival.x / 32) * previewScale) + (boardX),
                ((rival.y / 32) * previewScale) + (boardY),
                previewScale, previewScale);

    }

    /**
     * Icons sit 15 pixels apart from x = 106. Three lives draw at 106, 121 and 136. The 75-pixel
     * clip ends at 179, so a sixth icon at 181 is cut off, and zero or negative lives draw
     * nothing.
     */
    public final void drawLives(Graphics g, int lives) {
        g.setClip(104, 4, 75, 15);
        for (int deltaX = 1; deltaX <= lives; deltaX++) {
            g.drawImage(lifeIcon,
                    104 + ((deltaX - 1) * 15) + 2,
                    4,
                    (Graphics.TOP
                    | Graphics.LEFT));
        }
    }

    /**
     * Covers the screen with a 7×7 grid of 32-pixel transparentTile copies, 224 pixels across,
     * then centres the message on top. No clip is set here, so the grid is limited by whatever
     * clip was already in place. transparentTile must already be loaded by loadImages.
     */
    public final void drawMessage(Graphics g, String pMessage) {

        // The outer variable gives the row and the inner one the column, as the drawImage
        // arguments show.
        for (int deltaX = 0; deltaX < 7; deltaX++) {
            for (int deltaY = 0; deltaY < 7; deltaY++) {
                g.drawImage(transparentTile,
                        deltaY * 32,
                        deltaX * 32,
                        (Graphics.TOP
                        | Graphics.LEFT));
            }
        }
        headerFont.drawText(g, pMessage.toCharArray(),
                104, 104, Graphics.TOP | Graphics.HCENTER);

    }

    /**
     * The clip covers a 104×20 strip starting at (10, headerHalf). The score text is left-aligned
     * and vertically centred at that same point.
     */
    public final void drawScore(Graphics g, int score, int level,
            String levelLabel, String scoreLabel) {
        g.setClip(10, headerHalf, 104, 20);
        g.setColor(0xffffff);
        bodyFont.drawText(g, (scoreLabel
                + " : " + score).toCharArray(), 10, headerHalf, Graphics.LEFT
                | Graphics.VCENTER);
        bodyFont.drawText(g, (levelLabel
                + " : " + level).toCharArray(), 198, 208
                - headerHalf, Graphics.RIGHT | Graphics.VCENTER);

    }

    /**
     * Animation 5 of playerSprite is the one drawPlayerAnim uses for screen 10. It needs
     * loadImages, because releaseImages clears playerSprite.
     */
    public final void drawGameOver(Graphics g, String p, long gameTimer) {
        fillTiled(g, 0, 0, 208, 208,
                menuTile, 138);
        headerFont.drawText(g, p.toCharArray(), 104, 104, Graphics.TOP
                | Graphics.HCENTER);
        playerSprite.drawAnimated(g, 5, gameTimer, 104, 69, true);
    }

    /**
     * Draws the logo at the top-left under a full-screen clip. Nothing else is painted, so the
     * logo must cover 208×208 to hide the previous frame.
     */
    public final void drawLogo(Graphics g) {
        g.setColor(0xffffff);
        g.setClip(0, 0, 208, 208);
        g.drawImage(logo, 0, 0, (Graphics.TOP | Graphics.LEFT));
    }

    /**
     * Paints the background over tiled filler. The background must already be loaded by
     * loadBackground.
     */
    public final void drawFrame(Graphics g) {
        fillTiled(g, 0, 0, 208, 208,
                menuTile, 138);
        g.drawImage(background, 0, 0, (Graphics.TOP
                | Graphics.LEFT));
    }

    /**
     * Shares the button box and arrow signals with drawMainMenu, but shows body text instead of
     * the background. It adds the bottom-right signal only when option is 7.
     */
    public final void drawLanguageChoice(Graphics g, String header, String body,
            int option) {
        fillTiled(g, 0, 0, 208, 208,
                menuTile, 138);
        // Tiles only the 156×25 button box. fillTiled sets the clip to it, so the tiles do not
        // spill outside.
        fillTiled(g, 26, 156, 156, 25,
                menuTile, 138);
        g.setColor(0xe0c300);
        // In MIDP drawRect covers width + 1 by height + 1 pixels, so 155×24 outlines the 156×25
        // box exactly.
        g.drawRect(26, 156, 155, 24);
        bodyFont.drawText(g, body.toCharArray(), 104, 104,
                Graphics.TOP | Graphics.HCENTER);
        headerFont.drawText(g, header.toCharArray(), 104, 162,
                Graphics.TOP | Graphics.HCENTER);
        drawSignal(g, 3, 0, 193);
        drawSignal(g, 0, 5, 161);
        drawSignal(g, 1, 184, 161);
        if (option == 7) {
            drawSignal(g, 2, 189, 193);

        }
    }

    /**
     * Centres the body text on a tiled screen and adds the bottom-left and bottom-right signals.
     * The colour set here affects only primitives drawn after it, not the font's own glyphs, if
     * the font blits images.
     */
    public final void drawPanel(Graphics g, String p) {
        fillTiled(g, 0, 0, 208, 208,
                menuTile, 138);
        g.setColor(0x000000);
        bodyFont.drawText(g, p.toCharArray(), 104, 104, Graphics.HCENTER
                | Graphics.VCENTER);
        drawSignal(g, 3, 0, 193);
        drawSignal(g, 2, 189, 193);
    }

    /**
     * Uses the same layout as drawOptions except for signal 2 at the bottom-right, which only
     * drawOptions draws.
     */
    public final void drawMainMenu(Graphics g, String s) {
        fillTiled(g, 0, 0, 208, 208,
                menuTile, 138);
        g.drawImage(background, 0, 0, (Graphics.TOP | Graphics.LEFT));
        fillTiled(g, 26, 156, 156, 25,
                menuTile, 138);
        g.setColor(0xe0c300);
        g.drawRect(26, 156, 155, 24);
        headerFont.drawText(g, s.toCharArray(), 104, 162,
                Graphics.TOP | Graphics.HCENTER);
        drawSignal(g, 3, 0, 193);
        drawSignal(g, 0, 5, 161);
        drawSignal(g, 1, 184, 161);
    }

    public final void drawOptions(Graphics g, String msg) {
        fillTiled(g, 0, 0, 208, 208,
                menuTile, 138);
        g.drawImage(background, 0, 0, (Graphics.TOP | Graphics.LEFT));
        fillTiled(g, 26, 156, 156, 25,
                menuTile, 138);
        g.setColor(0xe0c300);
        g.drawRect(26, 156, 155, 24);
        headerFont.drawText(g, msg.toCharArray(), 104, 162,
                Graphics.TOP | Graphics.HCENTER);
        drawSignal(g, 3, 0, 193);
        drawSignal(g, 0, 5, 161);
        drawSignal(g, 1, 184, 161);
        drawSignal(g, 2, 189, 193);

    }

    /**
     * v needs at least 13 entries, because rows v[9] to v[12] are drawn 32 pixels apart from y =
     * 42. The fillRect runs under whatever clip the previous call left before fillTiled sets its
     * own.
     */
    public final void drawGameMenu(Graphics g, String[] v, int opcion,
            int soundOn, String soundOnLabel,
            String soundOffLabel) {
        g.setColor(0xffffff);
        g.fillRect(29, 29, 150, 150);
        fillTiled(g, 29, 29, 150, 150,
                menuTile, 138);
        g.setColor(0xa08c00);
        g.setClip(29, 29, 150, 150);
        g.drawRect(29, 29, 149, 149);
        g.setColor(0xffdf0f);
        g.setClip(28, 28, 152, 152);
        g.drawRect(28, 28, 151, 151);
        // r walks through the array entries and j counts screen rows, so row j holds entry 9 + j
        // and opcion selects row j.
        for (int r = 9, j = 0; r <= 12; r++) {
            // Writes into the caller's array. soundOn 1 or 2 replaces entry 10 with a label, and
            // any other value leaves the previous text.
            if (r == 10) {
                switch (soundOn) {
                    case 1:
                        v[r] = soundOnLabel;
                        break;
                    case 2:
                        v[r] = soundOffLabel;
                        break;
                }
            }
            // The selected row gets a lifeIcon marker at its left. The selected and unselected
            // branches draw the text the same way, so only the icon shows the selection.
            if (opcion == j) {
                g.setClip(38, 34 + (j * 32), 148, 150);
                g.drawImage(lifeIcon, 38,
                        34 + (j * 32), (Graphics.TOP
                        | Graphics.LEFT));
                bodyFont.drawText(g, v[r].toCharArray(), 104, 42 + (j * 32),
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                bodyFont.drawText(g, v[r].toCharArray(), 104, 42 + (j * 32),
                        Graphics.TOP | Graphics.HCENTER);
            }
            j++;
        }
        drawSignal(g, 3, 30, 163);
        drawSignal(g, 2, 159, 163);
    }

    /**
     * Uses the same framed box as drawGameMenu, with the text wrapped inside.
     */
    public final void drawTextBox(Graphics g, String pText) {
        fillTiled(g, 29, 29, 150, 150,
                menuTile, 138);
        g.setColor(0xa08c00);
        g.setClip(29, 29, 150, 150);
        g.drawRect(29, 29, 149, 149);
        g.setColor(0xffdf0f);
        g.setClip(28, 28, 152, 152);
        g.drawRect(28, 28, 151, 151);
        // The text starts at y = 69, which is 25 + 20 + 24. Here the last two arguments are fixed
        // at 0 and 10, where drawInstructions passes its y and textLines.
        bodyFont.drawWrapped(g, pText.toCharArray(), 29,
                (25 + 20) + 24, 150, 150,
                Graphics.HCENTER | Graphics.VCENTER, 0, 10);
        drawSignal(g, 3, 30, 163);
        drawSignal(g, 2, 159, 163);
    }

    /**
     * Lays out entries 13 and 14 of v in the same framed box as drawGameMenu, at y = 74 and 106,
     * with the marker icon on the row equal to opcion.
     */
    public final void drawContinueMenu(Graphics g, String[] v, int opcion) {
        fillTiled(g, 29, 29, 150, 150,
                menuTile, 138);
        g.setColor(0xa08c00);
        g.setClip(29, 29, 150, 150);
        g.drawRect(29, 29, 149, 149);
        g.setColor(0xffdf0f);
        g.setClip(28, 28, 152, 152);
        g.drawRect(28, 28, 151, 151);
        for (int i = 13, j = 0; i <= 14; i++) {
            if (opcion == j) {
                g.setClip(32, 66 + (j * 32), 148, 150);
                g.drawImage(lifeIcon, 32,
                        66 + (j * 32), (Graphics.TOP
                        | Graphics.LEFT));
                bodyFont.drawText(g, v[i].toCharArray(), 104, 74 + (j * 32),
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                bodyFont.drawText(g, v[i].toCharArray(), 104, 74 + (j * 32),
                        Graphics.TOP | Graphics.HCENTER);

            }
            j++;
        }
        drawSignal(g, 3, 30, 163);
        drawSignal(g, 2, 159, 163);
    }

    /**
     * name must hold at least three chars, drawn 20 pixels apart at x = 84, 104 and 124. position
     * is a 0-based index. Position 0 puts the dash under x = 84 and position 2 under 124.
     */
    public final void drawNameEntry(Graphics g, int score, char[] name,
            int position, String header) {
        fillTiled(g, 0, 0, 208, 208,
                menuTile, 138);
        headerFont.drawText(g, header.toCharArray(), 104, 59, Graphics.HCENTER | Graphics.VCENTER);
        headerFont.drawText(g, (" " + score
                + " ").toCharArray(), 104, 84, Graphics.TOP | Graphics.HCENTER);
        headerFont.drawText(g, ("" + name[0]).toCharArray(), 84,
                104, Graphics.TOP | Graphics.HCENTER);
        headerFont.drawText(g, ("" + name[1]).toCharArray(), 104,
                104, Graphics.TOP | Graphics.HCENTER);
        headerFont.drawText(g, ("" + name[2]).toCharArray(), 124,
                104, Graphics.TOP | Graphics.HCENTER);
        headerFont.drawText(g, "-".toCharArray(), 104 + ((position - 1) * 20),
                114, Graphics.TOP | Graphics.HCENTER);
        drawSignal(g, 3, 0, 193);
        drawSignal(g, 2, 189, 193);

    }

    /**
     * stats needs at least five rows of three strings. Row f is drawn at y = 52 + 23f, from 75 to
     * 167, with its 1-based rank right-aligned at x = 20.
     */
    public final void drawStatsTable(Graphics g, String[][] stats, String header1,
            String header2, String header3) {
        fillTiled(g, 0, 0, 208, 208,
                menuTile, 138);
        headerFont.drawText(g, header1.toCharArray(), 25, 52, Graphics.TOP
                | Graphics.HCENTER);
        headerFont.drawText(g, header2.toCharArray(), 106, 52, Graphics.TOP
                | Graphics.HCENTER);
        headerFont.drawText(g, header3.toCharArray(), 202, 52, Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xffffff);
        int f = 1;
        for (; f <= 5; f++) {
            bodyFont.drawText(g, Integer.toString(f).toCharArray(), 20, 52
                    + (f * 23), Graphics.TOP | Graphics.RIGHT);
            bodyFont.drawText(g, stats[f - 1][0].toCharArray(), 28, 52 + (f * 23),
                    Graphics.TOP | Graphics.LEFT);
            bodyFont.drawText(g, stats[f - 1][1].toCharArray(), 109,
                    52 + (f * 23), Graphics.TOP | Graphics.HCENTER);
            bodyFont.drawText(g, stats[f - 1][2].toCharArray(), 188,
                    52 + (f * 23), Graphics.TOP | Graphics.RIGHT);
        }
        drawSignal(g, 4, 189, 193);
    }

    /**
     * The box sizes match setText, so textLines must already have been set by setText for this
     * text. Until then it is 0. y is passed straight to drawWrapped with textLines, and the text
     * starts one bodyFont line below y = 14.
     */
    public final void drawInstructions(Graphics g, String instructions,
            String header, int y) {
        int xDesp = 7;
        int yDesp = 14;
        int width = 194;
        int height = 119;
        fillTiled(g, 0, 0, 208, 208,
                menuTile, 138);
        headerFont.drawText(g, header.toCharArray(), 104, 15, Graphics.HCENTER | Graphics.VCENTER);
        bodyFont.drawWrapped(g, instructions.toCharArray(),
                xDesp + 0,
                yDesp + bodyFont.height, width, height, Graphics.TOP
                | Graphics.HCENTER, y, textLines);
        drawSignal(g, 6, 85, 193);
        drawSignal(g, 5, 106, 193);
        drawSignal(g, 4, 189, 193);
    }

    /**
     * Draws the whole text from the top of the box, with fixed arguments 0 and 20 instead of a
     * scroll value and textLines. There is no header and only the bottom-left signal.
     */
    public final void drawHelp(Graphics g, String instructions) {
        int xDesp = 7;
        int yDesp = 14;
        int width = 194;
        int height = 119;
        fillTiled(g, 0, 0, 208, 208,
                menuTile, 138);
        bodyFont.drawWrapped(g, instructions.toCharArray(),
                xDesp + 0,
                yDesp + 0, width, height, Graphics.TOP | Graphics.HCENTER,
                0, 20);
        drawSignal(g, 3, 0, 193);
    }

    public final void drawBlinkText(Graphics g, String pText) {
        fillTiled(g, 0, 0, 208, 208,
                menuTile, 138);
        if (blinkOn) {
            bodyFont.drawText(g, pText.toCharArray(), 104, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The test runs before the increment. Call 1 draws and hides. Calls 2 to 11 show nothing,
        // call 11 turns the text back on, and it then stays on for calls 12 to 21. The text blinks
        // in ten-call halves.
        if (blinkCounter % 10 == 0) {
            blinkOn = (!blinkOn);
        }
        blinkCounter += 1;
        // The standing sprite is timed from the system clock, since this method takes no game
        // timer.
        standingSprite.drawAnimated(g, 3, System.currentTimeMillis(), 104, 69, true);

    }

    public final void releaseBackground() {
        background = null;
    }

    /**
     * Drops the old reference first, so this object no longer holds the previous image while the
     * new one is loaded.
     */
    public final void loadBackground() {
        releaseBackground();
        background = assets.loadImage("fondo1.png");
    }

    /**
     * Clears only the gameplay assets that loadImages loads. The constructor's menu assets, fonts
     * and standingSprite stay. Until loadImages runs again, methods that use tiles,
     * transparentTile or the three gameplay sprites fail on null.
     */
    public final void releaseImages() {
        tiles = null;
        transparentTile = null;
        playerSprite = null;
        kickSprite = null;
        passSprite = null;
        // Asks for a collection, then pauses 20 ms. An interrupt only prints its stack trace and
        // cuts the pause short.
        System.gc();
        try {
            Thread.sleep(20);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws nine 32-pixel cells down the column at x = 176 and nine across the row at y = 176.
     * Both use the atlas cell at pixel (64, 64), which is column 2, row 2. drawField would pick
     * that same cell for tile number 11.
     */
    public final void drawBorder(Graphics g) {

        for (int fy = 0; fy <= 8; fy++) {
            g.setClip(176, 32 * fy, 32, 32);
            g.drawImage(tiles, 112, (32 * fy) - 64,
                    (Graphics.TOP | Graphics.LEFT));
        }
        for (int fx = 0; fx <= 8; fx++) {
            g.setClip(32 * fx, 176, 32, 32);
            g.drawImage(tiles, (32 * fx) - 64, 112,
                    (Graphics.TOP | Graphics.LEFT));
        }

    }

    /**
     * Each load first runs releaseImages, so the garbage-collection request and the 20 ms pause
     * come before every reload.
     */
    public final void loadImages() {
        releaseImages();
        this.tiles = this.assets.loadImage("Tiles.png");
        this.transparentTile = this.assets.loadImage("trans.png");
        this.playerSprite = new SpriteSheet(this.assets.loadSpriteData("ronaldinho.lqa"));
        this.kickSprite = new SpriteSheet(this.assets.loadSpriteData("movimiento_maloso_y_pelotazo.lqa"));
        this.passSprite = new SpriteSheet(this.assets.loadSpriteData("Ronaldinho_pelotazo.lqa"));
    }
}
