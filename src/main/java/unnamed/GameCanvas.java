package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas {
    
    private static final int DIR_RIGHT = 0;
    private static final int DIR_UP = 1;
    private static final int DIR_DOWN = 2;
    private static final int DIR_LEFT = 3;    
    public GameView renderer = null;
    public int captures = 0;  
    public int popupPoints = 0;
    public int bonusPoints = 0;
    public int scrollOffset = 0;
    public int mapIndex = 0;
    public long frameTime = 0;    
    public long startTime = 0;    
    public int scrollDir = 0;
    public boolean ballTaken = false;
    public boolean extraLifeGiven = false;
    public int popupMinY = 0;
    public int popupY = 0;
    public int popupX = 0;
    public int bonusMinY = 0;
    public int bonusX = 0;
    public int bonusY = 0;
    public String[] letters = new String[43]; 
    public int letterIndices[] = {0,0,0};
    public int letterIndex;
    public int flagsTaken = 0;
    public boolean inOrder = true;
    public int orderIndex = 0;
    public boolean moveQueued = false;
    
    public boolean snappedX = false;
    public boolean snappedY = false;
    private int queuedDir = 0;
    private int queuedX = 0;
    private int queuedY = 0;
    private int scrollLimit = 0;
    
    public Actor[] enemies;
    public long levelClearAt;    
    public long resumeAt;    
    public long introEndAt;    
    public long creditsEndAt;    
    public long gameOverAt;
    public long caughtAt;    
    public long transitionStart;    
    public long deathEndAt;
    public long levelEndAt;
    public long kickAt;
       
    public String languageName = ""; // "Español", "Ingles", "Francés", "Deutch"
    public String promptText = ""; //Titulo del menu para cada idioma. 
    public String menuLabel = ""; //etiqueta para cada opcion del menu principal
    public String optionLabel = ""; // "Hay sonido" "No hay sonido"
    public String textFile = null; // Cada idioma tiene el nombre de un fichero asociado
    public String [] texts = null;
    
   
    private int playerX;
    private int playerY;
    
  
    
    private int savedX;
    private int savedY;
    private int animFrame;
    private int animTick;
    private int startX;
    private int startY;
    private int homeX;
    private int homeY;
    private int baseX;
    private int baseY;
    
    private int stepSize;
    private int rivalSpeed;
    private int rivalFleeSpeed;
    private int slideStep;
    private int stunDuration;
    private int facing = DIR_LEFT;
    private int viewX;
    private int viewY;
    private int screen = -1;
    private int subScreen = 4;
    private int popupChoice = 2;
    private int returnScreen = -1;
    
    private int miniMapMode = 1; 
    private int initialFlags = 2;
    public int soundOn = 1; // 1==Sonido!!! | 2==No suena
    public int mainMusicId;
    public int transitionMusicId;
    public int flagSoundId;
    public int targetX;
    public int targetY;
    public int ballState = 1;
    
    private int moveDelta;
    private int targetRange;
    public int maxRivals = 50;
    
    public int rivalCount;
    public int level = 1;
    public int difficulty;
    public int lives;
    public int score;
    public int itemCount;
    public int menuIndex;
    public int mainIndex = 1;
    public int subIndex = 2;
    public int gameMenuIndex;
    public int popupIndex;
    public int flagCount;
    
    public int parseIndex;
    public Random random;       
    public boolean stuckY;
    public boolean stuckX;
    public KeyQueue keys = null;
    public String[][] scores;    
    public Random mapRandom = null;
    public short[] flagOrder; 
    public short[] tileIndices;
    public int floorCount;
    public short tileIndex;
    public int ballIndex;
    public MapLoader map;
    
    public String instructionsText = null;    
    public String serialText = null;
    
    public SoundPlayer sound = null;
    public int itemsTaken;
    public Display display = null;
    
    public GameCanvas(MIDlet midlet) {
       
        display = Display.getDisplay(midlet);
        this.setFullScreenMode(true);
        
        renderer = new GameView();              
        mapRandom = new Random(System.currentTimeMillis());
        sound = new SoundPlayer();
        random = new Random(System.currentTimeMillis());
        introEndAt = System.currentTimeMillis() + 3000L;
        screen = 6;
        keys = new KeyQueue();
        scores = new String[5][4];
        
        if (Storage.loadRecordStore("scores") != null) {
            scores = loadScores();
            sortScores();
            for (int x = 0; x < 5; x++) {
                System.out.println((x + 1) + "." + scores[x][0] + " "
                        + scores[x][1] + " nivel " + scores[x][2]);
            }
        } else {
            createDefaultScores();
            scores = loadScores();
        }
        
        mainMusicId = sound.load(renderer.assets.openSound("mainMusic.mid"),0);
        transitionMusicId = sound.load(renderer.assets.openSound("transicion.mid"),0);
        flagSoundId = sound.load(renderer.assets.openSound("bandera.mid"),0);
        
        texts = Storage.readStrings(Storage.openResource("/lang.dat"), 37 );
        instructionsText = texts[18];
        
        serialText = Storage.replaceAll( texts[25],"$SERIE$", "LQNS42003");    
        
        texts[25] = serialText;
        
        letters = Storage.readStrings(Storage.openResource("/letters.dat"),43);
        
        for(int x = 0 ; x < 3 ; x++){
            nameChars[x] = letters[0].charAt(0);            
        }     
    }
    
    private void placeCollectibles() {
        int mapSize = renderer.tileMap.length;

        tileIndices = null;
        tileIndices = new short[mapSize];

       
        floorCount = 0;
        int count = 0;
        while (floorCount < mapSize) {
            if (renderer.tileMap[floorCount] == 11) {
                tileIndices[count++] = (short) floorCount;
            }

            ++floorCount;
        }

       
        floorCount = count;
        count = 0;
        while (count < floorCount * 2) {
            int a = Math.abs(mapRandom.nextInt() % floorCount);
            int b = Math.abs(mapRandom.nextInt() % floorCount);
            short swap = tileIndices[a];
            tileIndices[a] = tileIndices[b];
            tileIndices[b] = swap;
            ++count;
        }

       
        flagOrder = new short[flagCount];
        tileIndex = 0;
        int flag = 0;
        while (flag < flagCount) {
            tileIndex = tileIndices[flag];
            renderer.tileMap[tileIndex] = 10;
            flagOrder[flag] = tileIndex;
            ++flag;
        }

       
        itemCount = Math.abs(mapRandom.nextInt() % 4);
        ballIndex = flag;
        while (ballIndex < flag + itemCount) {
            tileIndex = tileIndices[ballIndex];
            switch (Math.abs(mapRandom.nextInt() % 3) + 1) {
                case 1: {
                    renderer.tileMap[tileIndex] = 9;
                    break;
                }
                case 2: {
                    renderer.tileMap[tileIndex] = 13;
                    break;
                }
                case 3: {
                    renderer.tileMap[tileIndex] = 21;
                    break;
                }
            }
            ++ballIndex;
        }
        placeBall();
    }

    private void placeBall() {
        tileIndex = tileIndices[ballIndex];
        renderer.tileMap[tileIndex] = 22;
    }

    private void startGame() {
        renderer.releaseBackground();
        renderer.loadImages();        
        inOrder = true;
       
        level = 1;
        mapIndex = level;

        

        map = null;
        map = new MapLoader("/mapa" + mapIndex + ".bin");
        map.readHeader();
        renderer.mapColumns = map.width;
        renderer.mapRows = map.height;
        renderer.tileMap = map.readTiles();
        startX = 6 * 8;
        startY = 6 * 8;
        homeX = 336;
        homeY = 272;
        playerX = startX;
        playerY = startY;
        flagCount = initialFlags;
        repaintNow();
        placeCollectibles();

        rivalCount = 4;
        score = 0;
        extraLifeGiven = false;
        captures = 0;
        difficulty = 0;
        orderIndex = 0;
        stepSize = 6;
        rivalSpeed = 6;
        rivalFleeSpeed = 4;
        slideStep = 6;
        stunDuration = 6000;
        moveDelta = 2 * stepSize;
        targetRange = 100;
        targetX = baseX;
        targetY = baseY;

        enemies = new Actor[maxRivals];
        for (int i = 0; i < maxRivals; i++) {
            enemies[i] = new Actor(2, homeX, homeY, rivalSpeed);
            repaintNow();
        }
        lives = 3;
        flagsTaken = 0;
        repaintNow();
    }

    private void nextLevel() {
       
        renderer.popupShown = false;
        orderIndex = 0;
        renderer.boardX = 12;
        renderer.boardY = 138;
        
        ballTaken = false;           
        if(level % 5 == 0){
            difficulty++;
            stepSize += difficulty;
            rivalSpeed += difficulty;
            rivalFleeSpeed += difficulty;
            slideStep += difficulty;
        }
         if(level % 4 == 0){
            rivalCount++;
        }
         if(stunDuration > 1000){
          stunDuration -= 500;
         }
         
              
        level++;
        mapIndex = level;
        if (mapIndex > 10) {
            mapIndex = (level - 1) % 10 + 1;
        }               
  
        flagCount++;

        //LEE MAPA
        
        map = null;
        map = new MapLoader("/mapa" + mapIndex + ".bin");
        map.readHeader();
        renderer.mapColumns = map.width;
        renderer.mapRows = map.height;
        renderer.tileMap = map.readTiles();
       
        inOrder = true;
        placeCollectibles();
        flagsTaken = 0;
        captures = 0; 
        itemsTaken = 0;
        playerX = startX;
        playerY = startY;
        for(int x = 0 ; x < rivalCount ; x++){
            enemies[x].x = homeX;
            enemies[x].y = homeY;
            enemies[x].kind = 2;
        }
              
        viewX = 0;
        viewY = 0;
        snappedX = false;
        levelEndAt = 0;
        levelClearAt = 0L;
        deathEndAt = 0L;        
        caughtAt = 0L;
        ballTaken = false;
    }

    public final void paint(Graphics g) {
        switch (screen) {
            case 6:
                renderer.drawLogo(g);
                return;
            case 2:
                drawMenu(g);
                return;
            case 3:
                renderer.drawLevelResults(g, frameTime,texts[22],texts[19],texts[21],captures, flagsTaken,texts[20],texts[29],itemsTaken, score,inOrder,texts[32],1000);
                return;
            case 4:
                renderer.drawGameOver(g,texts[24], frameTime);
                return;
                
            case 5:
                renderer.drawMessage(g, texts[23]);
                return;

            case 1:
            case 9:
            case 10:
            case 11:
                renderer.drawBorder(g);
                renderer.drawField(g, viewX, viewY);                
                renderer.drawFlagNumbers(g, flagOrder, flagCount, viewX, viewY);
                drawRivals(g);
                drawPlayer(g, ballTaken);
                renderer.drawTopBar(g);
                if (renderer.popupShown) {
                    renderer.drawNumber(g, (popupX + viewX), (popupY + viewY), popupPoints);
                }
                if (renderer.bonusShown) {
                    renderer.drawNumber(g, (bonusX + viewX), (bonusY + viewY), bonusPoints);
                }
                if (miniMapMode == 0) {
                    drawMiniMap(g, enemies, viewX, viewY, playerX, playerY);
                }
                drawHud(g);
              
                renderer.drawSignal(g,4, 0, 193);
                return;
                
         case 8:
               renderer.drawNameEntry(g, score, nameChars, letterIndex,texts[34]);
               return;
                
        case 7:
              renderer.drawGameMenu(g,texts, gameMenuIndex,soundOn, texts[30],texts[31]);
                return;
           
            case 14:
            renderer.drawHelp(g,texts[33]);
                return;
            case 12:
             renderer.drawBlinkText(g,  texts[27]);
                break;
                
            case 13:
               
                renderer.drawBorder(g);
                renderer.drawField(g, viewX, viewY);
                renderer.drawFlagNumbers(g, flagOrder, flagCount, viewX, viewY);
                drawRivals(g);
                drawPlayer(g, ballTaken);
                
                if (miniMapMode == 0) {
                    drawMiniMap(g, enemies, viewX, viewY, playerX, playerY);
                }
                
                renderer.drawTopBar(g);                
                renderer.drawBall(g, targetX, targetY, frameTime, facing, ballState);
                drawHud(g);
                return;
            default:
                return;
        }
    }

    private void drawPlayer(Graphics g, boolean hasBall) {
        long t;
        switch(screen){
            case 1:
            case 9:
            case 11:
                
                t = frameTime;
                break;
            case 10:                
                t = frameTime - caughtAt;
                break;
            case 13:                
                t = frameTime - transitionStart;
                break;
            default:                
                return;
        }            
          renderer.drawPlayerAnim(g,t,facing,playerX,playerY,screen,ballState,hasBall);  
        
    }

    private void drawMenu(Graphics g) {
        switch (subScreen) {
            
            case 15:
                renderer.drawFrame(g);
                return;
            case 2:
                renderer.drawPanel(g, texts[0]);
                return;
                
            case 3:
                renderer.drawMainMenu(g, menuLabel);
                return;
                
            case 11:
                renderer.drawTextBox(g, texts[26]);
                return;
                
            case 6:
                renderer.drawContinueMenu(g,texts,popupIndex);
                return;
                
            case 7:
                renderer.drawOptions(g,optionLabel);
                return;
                
            case 8:
                renderer.drawInstructions(g, texts[18], texts[3], scrollOffset);
                return;
                
            case 9:
                renderer.drawInstructions(g, texts[25], texts[4], scrollOffset);
                return;
            case 10:
                renderer.drawStatsTable(g,scores,texts[15],texts[17],texts[16]);
                return;
                
            case 1:
                renderer.drawLanguageChoice(g, languageName, promptText, popupChoice);
                return;
            default:
                return;
        }
    }

    public final void gameLoop() {
        running = true;
        while (running) {
            long before = System.currentTimeMillis() - startTime;
            frameTime = before;
            updateState();
            this.repaint();
            this.serviceRepaints();
            long after = System.currentTimeMillis() - startTime;
            
            if (after - before < 80L) {
                sleep(80 - (int) (after - before));
            } else {
                sleep(5);
            }
        }
    }

    private void handleGameInput() {
        while (keys.available) {
            char key = keys.next();
            if (keys.lastKind != KeyQueue.TYPE_PRESS) {
                continue;
            }
            switch (key) {
                case '\0':
                case '\u0001':
                    returnScreen = 1;
                    screen = 7;
                    break;
                case '\u0002':
                case '5': {
                    if (ballTaken) {
                        computeTargetPos();
                        transitionStart = frameTime;
                        kickAt = frameTime + 300L;
                        screen = 13;
                    }
                    break;
                }
                case '\u0005':
                case '2':                
                    queueMove(0, -stepSize, DIR_UP);
                    break;
                case '\u0006':
                case '8':                
                    queueMove(0, stepSize, DIR_DOWN);
                    break;
                case '\u0003':
                case '4':                
                    queueMove(-stepSize, 0, DIR_LEFT);
                    break;
                case '\u0004':
                case '6':                
                    queueMove(stepSize, 0, DIR_RIGHT);
                    break;
                case '1':                
                    screen = 3;
                    break;
                case '0':
                    switch(miniMapMode){
                        case 0:
                            miniMapMode = 1;
                            break;
                        case 1:
                            miniMapMode = 0;
                            break;
                    }
                    break;

                default:
                    
                    break;
            }
        }
    }

    public final void keyPressed(int code) {
        keys.pressKey(code);
    }

    public final void keyReleased(int code) {
        if (screen == 2) {
            keys.releaseKey(code);
        }
    }

    private void computeTargetPos() {
        switch (facing) {
            case DIR_RIGHT:                
                baseX = playerX + 4 * 8;
                baseY = playerY + 4;
                break;
            case DIR_UP:                                
                baseX = playerX;
                baseY = playerY - 4 * 8;
                break;
                
            case DIR_DOWN:                
                baseX = playerX;
                baseY = playerY + 4 * 8;
                break;
                
            case DIR_LEFT:                
                baseX = playerX - 4 * 8;
                baseY = playerY + 4;
                break;

            default:
                return;
        }
        targetX = baseX;
        targetY = baseY;
    }

    private void handleMenuInput() {
        switch (subScreen) {            
            case 1:
                handleLanguageChoice();
                return;
                
            case 2:
                handleDialogInput();
                return;

            case 3:
                handleMainMenuInput();
                return;
                
            case 7:
                handleOptionsInput();
                return;
               
            case 10:
                handleScoreTableInput();
                return;
                
                
            default:
                return;
        }
    }

    private void handleScoreTableInput() {
        while (keys.available) {
            char key = keys.next();
            if (keys.lastKind != KeyQueue.TYPE_PRESS) {
                continue;
            }

            switch (key) {
                case '\u0001':
                case '\u0002':
                case '5': {
                    switch (returnScreen) {
                        case 1:
                            screen = 2;
                            subScreen = 3;
                            break;
                        case 2:
                            screen = 2;
                            subScreen = 7;
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    private void handleOptionsInput() {
        while (keys.available) {
            char key = keys.next();
            if (keys.lastKind != KeyQueue.TYPE_PRESS) {
                continue;
            }

            switch (key) {
                case '\u0001': {
                    subScreen = 3;
                    break;
                }
                case '\u0003':
                case '4': {
                    subIndex--;
                    if (subIndex < 1) {
                        subIndex = 3;
                    }
                    break;
                }
                case '\u0004':
                case '6': {
                    subIndex++;
                    if (subIndex > 3) {
                        subIndex = 1;
                    }
                    break;
                }

                case '\0':
                case '\u0002':
                case '5': {
                    switch (subIndex) {
                        case 1:
                            toggleSound();
                            subScreen = 7;
                            break;
                        case 2:
                            returnScreen = 2;
                            subScreen = 10;
                            break;

                        case 3:
                            popupChoice = 7;
                            subScreen = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    private void handleMainMenuInput() {
        while (keys.available) {
            char key = keys.next();
            if (keys.lastKind != KeyQueue.TYPE_PRESS) {
                continue;
            }
            switch (key) {
                case '\0':
                case '\u0002':
                case '5': {
                    switch (mainIndex) {
                        case 1: {
                            if (Storage.loadRecordStore("Game") == null) {
                                screen = 14;
                            } else {
                                subScreen = 6;
                            }
                            break;
                        }
                        case 2: {
                            subScreen = 7;
                            break;
                        }
                        case 3: {
                            renderer.setText(instructionsText);
                            returnScreen = 2;
                            subScreen = 8;
                            break;
                        }
                        case 4: {
                            renderer.setText(serialText);
                            returnScreen = 2;
                            subScreen = 9;
                            break;
                        }
                        case 5 : {
                            running = false;
                            
                            break;
                        }
                    }
                    break;
                }                
                case '\u0003':
                case '4': {
                    mainIndex--;
                    if (mainIndex < 1) {
                        mainIndex = 5;
                    }
                    break;
                }
                case '\u0004':
                case '6': {
                    mainIndex++;
                    if (mainIndex > 5) {
                        mainIndex = 1;
                    }
                    break;
                }
                
            }
        }
    }

    private void handleLanguageChoice() {
        while (keys.available) {
            char key = keys.next();
            if (keys.lastKind != KeyQueue.TYPE_PRESS) {
                continue;
            }
            switch (key) {
                case '\0':
                case '\u0002':
                case '5': {
                    if (popupChoice == 4) {
                        setLanguage(menuIndex);
                        renderer.loadBackground();
                        renderer.releaseImages();
                        subScreen = 2;
                      
                    } else {
                        setLanguage(menuIndex);                       
                        subScreen = 7;
                    }
                    break;
                }
                case '\u0001': {
                    if (popupChoice != 7) {
                        break;
                    }
                    subScreen = 7;
                    break;
                }
                case '\u0003':
                case '4': {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 3;
                    }
                    break;
                }
                case '\u0004':
                case '6': {
                    menuIndex++;
                    if (menuIndex > 3) {
                        menuIndex = 0;
                    }
                    break;
                }
            }
        }
    }

    private void setLanguage(int code) {
        switch (code) {
            case 0:
                textFile = "/textos_ES.txt";
                break;
            case 1:
                textFile = "/textos_EN.txt";
                break;
            case 2:
                textFile = "/textos_FR.txt";
                break;
            case 3:
                textFile = "/textos_AL.txt";
                break;
        }
        texts = null;                
        texts = Storage.readStrings(Storage.openResource(textFile),37);
        instructionsText = texts[18];
        serialText =   Storage.replaceAll(texts[25],"$SERIE$", "LQNS42003");
        texts[25] = serialText;                
        saveLanguage();
    }

   
    
    private void saveLanguage(){
      try{      
          ByteArrayOutputStream b = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(b);          
          StringBuffer data = new StringBuffer("");          
          data.append(menuIndex);
          data.append("#");          
          dos.writeUTF(data.toString());         
          Storage.saveRecordStore("Idioma", b);
      }catch (Exception e){
           e.printStackTrace();
       }
        
    }
      
    
    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

   
    
    private void drawHud(Graphics g){
        renderer.drawScore(g, score, level,texts[35],texts[36]);
        renderer.drawLives(g, lives);
    }

    
    private void vibrate(){           
            try{
                display.vibrate(1000);
            }catch(Exception e){
                 e.printStackTrace();
            }
        }
   
   
    private void updateState() {
        switch (screen) {
            case 2:
                handleMenuInput();
                updateScreen();
                return;

            case 3:

                animTick++;
                if (animTick == 2) {
                    animFrame = (animFrame + 1) % 2;
                    animTick = 0;
                }                
                updateTransitions();
                return;
               

            case 4:
                checkGameOver();
                return;
                
            case 5:
                animTick++;
                if (animTick == 2) {
                    animFrame = (animFrame + 1) % 2;
                    animTick = 0;
                }                
                updateTransitions();
                return;

            case 6:
                waitForIntro();
                return;

           case 7:
                
                handleGameMenuInput();
                return;
            
           case 8:                
                updateNameEntry();
                return;
                
            case 10:

                animTick++;

                if (animTick == 4) {
                    if (animFrame < 2) {
                        animFrame += 1;
                    }
                    animTick = 0;
                }

                updateTransitions();
                return;
                
            case 1:
            case 9:
            case 11:
                handleGameInput();
                updatePlayer();
                moveRivals();
                slideMiniMap();
                updateTransitions();
                animatePopupUp();
                animateBonusUp();
                if(sound.isPlaying(mainMusicId)){
                    sound.stop(mainMusicId);                
                }               
                return;
            case 13:
                updatePlayer();
                moveRivals();
                moveBall();
                slideMiniMap();
                updateTransitions();
                return;

            case 14: {
                handleNoSaveInput();
            }

        }
    }
    
    private void handleNoSaveInput(){
         while ( keys.available ) {
             char key = keys.next();
             if ( keys.lastKind != KeyQueue.TYPE_PRESS)
                 continue;
                 switch( key ){
                     case '\0':                         
                     case '5':                                                                                                    
                          renderer.blinkCounter = 0;
                         screen = 12;
                         Storage.clearRecordStore("Game");
                         resetLevelState();
                         startGame();                                                                                                          
                         screen = 11;
                         returnScreen = 1;
                                              
                 }
         }
    }
    
    private void animatePopupUp() {
        if (renderer.popupShown) {
            if (popupY >= popupMinY) {
                popupY -= 2;
            } else {
                renderer.popupShown = false;
            }
        }
    }

    private void animateBonusUp() {
        if (renderer.bonusShown) {
            if (bonusY >= bonusMinY) {
                bonusY -= 2;
            } else {
                renderer.bonusShown = false;
            }
        }
    }
    
    private void moveBall() {
        int ballMapX = 0;
        int ballMapY = 0;
        int tile = 0;
        switch (ballState) {
            case 0:
                switch (facing) {
                    case DIR_RIGHT:
                        targetX += moveDelta;
                        break;
                    case DIR_UP:
                        targetY -= moveDelta;
                        break;
                    case DIR_DOWN:
                        targetY += moveDelta;
                        break;
                    case DIR_LEFT:
                        targetX -= moveDelta;
                        break;
                        
                }
                if ((Math.abs(targetX - baseX) > targetRange)
                        || (Math.abs(targetY - baseY) > targetRange)) {
                    ballState = 1;
                    screen = 1;
                }
                switch (facing) {
                    case DIR_RIGHT:
                        ballMapX = targetX - viewX - 16;
                        ballMapY = targetY - viewY;
                        break;
                    case DIR_UP:
                        ballMapX = targetX - viewX;
                        ballMapY = targetY - viewY + 16;
                        break;
                    case DIR_DOWN:
                        ballMapX = targetX - viewX;
                        ballMapY = targetY - viewY - 16;
                        break;
                    case DIR_LEFT:
                        ballMapX = targetX - viewX + 16;
                        ballMapY = targetY - viewY;
                        break;
                }
                tile = renderer.tileMap[ballMapX / 32
                        + ballMapY / 32 * renderer.mapColumns];
                if (tile != 10 && tile != 12 && tile != 11 && tile != 13
                        && tile != 21 && tile != 9 && tile != 22) {
                    screen = 1;
                    ballState = 1;
                }
                break;
            case 1:
                if (frameTime >= kickAt) {
                    ballState = 0;
                }
                break;
        }
    }


    private void handleGameMenuInput() {
       
        while(keys.available){
            char key = keys.next();
            if ( keys.lastKind != KeyQueue.TYPE_PRESS)
                continue;
            switch(key){
            case '\u0005':
            case '2':
                
                gameMenuIndex--;
                
                if ( gameMenuIndex < 0 ){
                    gameMenuIndex = 3;
                }
                break;
                
            case '\u0006':
            case '8':
                
                gameMenuIndex ++;
                
                if( gameMenuIndex > 3 ){
                    gameMenuIndex = 0;
                }
                break;                  
                
            case '\0':
            case '\u0002':
            case '5':
                
                switch (gameMenuIndex){
                    case 0:                        
                        screen = 1;        
                        break;                        
                    case 1:                        
                        toggleSound();        
                        screen = 7;                   
                        break;
                    case 2:
                        renderer.setText(instructionsText);
                        returnScreen = 1;
                        screen = 2;
                        subScreen = 8;
                        
                        break;
                        
                    case 3:                        
                        saveGame();                                 
                        renderer.releaseImages();                                                
                        renderer.loadBackground();                                                
                        screen = 2;
                        subScreen = 3;
                        break;                        
                }                
                break;
                
            case '\u0001':
                screen = 1;               
                break;
                
            }
        }
        
    }


    private void handlePopupInput() {
        while(keys.available){
            char key = keys.next();
            if ( keys.lastKind != KeyQueue.TYPE_PRESS)
                continue;
            switch(key){
                case '\u0005':
                case '2':
                   popupIndex--;
                   if ( popupIndex < 0 ){
                      popupIndex = 1; 
                   }
                   break;
                case '\u0006':
                case '8':
                    popupIndex++;
                    if ( popupIndex > 1 ){
                        popupIndex = 0;
                    }
                    break;
                case '\0':
                case '\u0002':
                case '5':
                    switch(popupIndex){
                        case 0:
                             renderer.blinkCounter = 0;
                            screen = 12;
                            
                            renderer.releaseBackground();                                  
                            renderer.loadImages();                                    
                            loadGame();                                    
                            screen = 1;                                 
                            returnScreen = 1;
                            break;
                        case 1:
                            subScreen = 11;
                            break;
                        default:
                            System.out.println("Error con la opcion del popup");
                    }
                    break;
                case '\u0001':
                    screen = 2;
                    subScreen = 3;
                    break;
            }
        }
    }
        

    private void handleDialogInput() {
        while (keys.available) {
            char key = keys.next();
            if (keys.lastKind != KeyQueue.TYPE_PRESS) {
                continue;
            }
            switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    renderer.loadBackground();
                    renderer.releaseImages();
                    soundOn = 1;
                    creditsEndAt = System.currentTimeMillis() + 3000L;
                    subScreen = 15;
                    break;
                case '\u0001':
                    renderer.loadBackground();
                    renderer.releaseImages();
                    soundOn = 2;
                    creditsEndAt = System.currentTimeMillis() + 3000L;
                    subScreen = 15;
                    break;
                 default:                    
                    break;
            }
        }
    }

    private void toggleSound(){        
            if (soundOn == 1) {
                soundOn = 2;
                optionLabel = texts[31];
            } else {
                soundOn = 1;
                optionLabel = texts[30];
            }
        }
        
        
    

    private void updateScreen() {

        switch (subScreen) {

            case 1:
                updateLanguageTitle();
                return;
            case 2:
                return;
                
            case 3:
                updateMainMenu();
                return;

            case 4:
                subScreen = 2;
                return;
            case 6:
                handlePopupInput();
                return;
                
            case 7:                
                updateOptions();               
                return;
            
            case 8:
                handleScrollInput();
                return;                 
            case 9:
                 handleScrollInput();
                return;
                
            case 10:
                 handleScoreTableInput();
                return;
                
            case 11:
                
                  handleOverwriteWarningInput();
                  break; 
            case 15:
                waitForCredits();
                return;
                 
            default:
                 
            }
        }
    
    // Warning shown before a new game replaces the saved one.
    private void handleOverwriteWarningInput() {
        while (keys.available) {
            char key = keys.next();
            if (keys.lastKind != KeyQueue.TYPE_PRESS) {
                continue;
            }
            switch (key) {
                case '\0':
                    screen = 14;
                    break;
                case '\u0001':
                    subScreen = 3;
                    break;
            }
        }
    }

    private void handleScrollInput() {
        while (keys.available) {
            char key = keys.next();
            if (keys.lastKind != KeyQueue.TYPE_PRESS) {
                this.scrollDir = 0;
                continue;
            }
            switch (key) {
                case '\u0001': {
                    scrollOffset = 0;
                    if (returnScreen == 2) {
                        subScreen = 3;
                    }
                    if (returnScreen == 1 || returnScreen == 11) {
                           screen =  1;
                            this.repaint();
                            this.serviceRepaints();
                           screen = 7;      
                        
                    }
                    break;
                }
                case '\u0005':
                case '2': {
                    scrollDir = 2;
                    break;
                }
                case '\u0006':
                case '8': {
                    scrollDir = 1;
                    break;
                }
            }
        }
        switch (scrollDir) {
            case 1: {
                scrollOffset++;
                if (scrollOffset > renderer.textLength - 5) {
                    scrollOffset = renderer.textLength - 5;
                }
                break;
            }
            case 2: {
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                break;
            }
        }
    }

    private void updateOptions() {
       switch (subIndex) {
            case 1: {
               
                switch (soundOn) {
                    case 1:
                        optionLabel = texts[30];
                        break;
                    case 2:
                        optionLabel = texts[31];
                        break;
                }
                break;
            }
            case 2: {               
                optionLabel = texts[8];
                break;
            }
            case 3: {
                optionLabel = texts[7];
                break;
            }
            
        }         
        
        switch(soundOn){
            case 1:                
                 if (!sound.isPlaying(mainMusicId)) {                    
                    sound.play(mainMusicId);                           
                 }                
                break;
            case 2:                
                if(sound.isPlaying(mainMusicId)){                
                  sound.stop(mainMusicId);
                }
                 break;                           
                
            }     
       
     }

    
    private void updateLanguageTitle() {
       
        switch (menuIndex) {
            case 0:
                languageName = "ESPA\u00d1OL";
                promptText = "ELIJA UN IDIOMA";
                break;
            case 1:
                languageName = "ENGLISH";
                promptText = "CHOOSE A LANGUAGE";
                break;
            case 2:
                languageName = "FRAN\u00e7OISE";
                promptText = "CHOISIR VOTRE LANGUJE";
                break;
            case 3:
                languageName = "DEUTCH";                
                promptText = "SPRACHE W\u00c4HLEN";
                break;
            default:
                return;
        }      
      
    }
    
    private void updateMainMenu(){
        switch(soundOn){
            case 1:                
                 if (!sound.isPlaying(mainMusicId)) {                    
                    sound.play(mainMusicId);                           
                 }                
                break;
            case 2:                
                if(sound.isPlaying(mainMusicId)){                
                  sound.stop(mainMusicId);
                }
                 break;                           
       }
        
        switch (mainIndex) {
            case 1:             
                menuLabel = texts[1];
                break;
            case 2:                
                menuLabel = texts[2];        
                break;            
            case 3:  
                menuLabel = texts[3];
                break;
            case 4:  
                menuLabel = texts[4];
                break;
            case 5 :
                 menuLabel = texts[5];
                 break;
            default:                 
                return;
        }
    }
    

    private void waitForCredits() {
        if (frameTime >= creditsEndAt) {
            subScreen = 3;
        }
    }

    private void waitForIntro() {
        if (frameTime >= introEndAt) {
            screen = 2;
            subScreen = 2;
            renderer.logo = null;
            DataInputStream saved = Storage.loadRecordStore("Idioma");
            if (saved == null) {
                popupChoice = 4;
                subScreen = 1;
                return;
            }
            try {
                String data = saved.readUTF();
                parseIndex = 0;
                menuIndex = Integer.parseInt(nextToken(data));
                setLanguage(menuIndex);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void moveRivals() {
       
        for (int i = 0; i < rivalCount; ++i) {
            enemies[i].animTick++;
            if (enemies[i].animTick == 2) {
                enemies[i].animFrame = (enemies[i].animFrame + 1) % 3;
                enemies[i].animTick = 0;
            }
            if (enemies[i].kind != 4) {
                updateRival(enemies[i]);
            } else if (frameTime >= enemies[i].endTime) {
                enemies[i].kind = 2;
            }
        }
    }

    private void updateTransitions() {
        switch (screen) {
            
            case 1:
            case 11: {
                if (lives == 0) {
                    gameOverAt = frameTime + 3000L;
                    screen = 4;
                } else if (score >= 4000 && !extraLifeGiven) {
                    lives++;
                    extraLifeGiven = true;
                }
            }
            break;
               
            case 9: {
                 if (lives == 0) {
                    gameOverAt = frameTime + 3000L;
                    screen = 4;
                    return;
                }
                 if (score >= 4000 && !extraLifeGiven) {
                    lives++;
                    extraLifeGiven = true;
                }
                 if (frameTime >= levelEndAt) {
                    screen = 1;
                   
                 }    
                break;
            }

        case 10: {
                if (frameTime >= deathEndAt) {
                    resumeAt = frameTime + 3300L;
                    screen = 5;
                    animTick = 0;
                }
            }
            break;
                
        case 4:
                checkGameOver();
                break;

        case 5:

            if (frameTime >= resumeAt) {
                lives--;
                resetLevelState();
                ballTaken = false;
                placeBall();
                screen = 1;
            }
            break;

        case 3: {
            if (frameTime >= levelClearAt) {
                nextLevel();
                screen = 1;
            }
            break;
        }
        default:
                break;
        }
    }

    
    private void checkGameOver() {
        if (frameTime >= gameOverAt) {
            if (qualifiesForScore(score,scores)) {                
                screen = 8;
                renderer.releaseImages();                               
                renderer.loadBackground();
                Storage.clearRecordStore("Game");
                return;
            }
            Storage.clearRecordStore("Game");
            resetLevelState();
            screen = 2;
            renderer.releaseImages();               
            renderer.loadBackground();
            subScreen = 3;
        }
    }

    private void slideMiniMap() {
        switch (miniMapMode) {
            case 0:
                if (renderer.boardY > 138) {
                    renderer.boardY -= 12;
                }
                break;

            case 1:
                if (renderer.boardY <= scrollLimit) {
                    renderer.boardY += 12;
                }
                break;
        }
    }

    private void collect() {
        int tile = 0;
        int mapX = 0;
        int mapY = 0;
         
        switch (facing) {
            case DIR_RIGHT:                
                mapX = playerX - viewX;
                mapY = playerY - viewY;
               
                break;
            case DIR_UP:
                mapX = (playerX - viewX);
                mapY = playerY - viewY;
                break;
            case DIR_DOWN:
                mapX = (playerX - viewX);
                mapY = playerY - viewY;
                break;
            case DIR_LEFT:
                mapX = (playerX - viewX);
                mapY = playerY - viewY;
                break;
        }
        
        int index = mapX / 32 + mapY / 32 * renderer.mapColumns;
            
        tile = renderer.tileMap[index];
    
            if (tile == 13 || tile == 21 || tile == 9) {
               collectItem(tile, index);
            }
            if (tile == 22) {
               renderer.tileMap[index] = 11;
                ballTaken = true;                
            }
        
        if (tile == 10) {
            
            switch (soundOn) {
                case 1:
                    if (!sound.isPlaying(flagSoundId))                            
                            sound.play(flagSoundId);                                                     
                break;
                case 2:
                    break;
            }
            renderer.tileMap[index] = 12;
            score += 500;
            flagsTaken++;
            if (index == flagOrder[orderIndex]) {
                orderIndex++;
            } else {
                inOrder = false;
            }
            if (flagsTaken >= flagCount) {
                
                if (inOrder) {
                    score += 1000;
                }
                
                levelClearAt = frameTime + 5000L;
                
                screen = 3;
                 switch(soundOn){
                    case 1:
                
                        if(!sound.isPlaying(transitionMusicId)){
                            sound.play(transitionMusicId);                            
                        }
                        break;
                    case 2:
                        break;
                }
            }
            
        }
    }

    
    
    private void collectItem(int tile, int mapIndex) {
        itemsTaken++;
        switch (tile) {
            case 9:
                renderer.tileMap[mapIndex] = 11;
                score += 300;
                popupPoints = 300;
                break;
            case 13:
                renderer.tileMap[mapIndex] = 11;
                score += 100;
                popupPoints = 100;
                break;
            case 21:
                renderer.tileMap[mapIndex] = 11;
                score += 200;
                popupPoints = 200;
                break;
            default:
                renderer.tileMap[mapIndex] = 11;
                score += 100;
                popupPoints = 100;
                break;
        }

        popupMinY = playerY - viewY - (1 * 8 * 5);
        popupY = playerY - viewY;
        popupX = playerX - viewX;    
        renderer.popupShown = true;
    }
        
    private void movePlayer(boolean forceMove) {
        int dx = 0;
        int dy = 0;
        int dir = 0;
        
      
        if (forceMove) {
            dx = queuedX;
            dy = queuedY;
            dir = queuedDir;
            savedX = queuedX;
            savedY = queuedY;
            facing = queuedDir;
        } else {
            
            dx = savedX;
            dy = savedY;
            dir = facing;
        }        
        stuckY = false;
        stuckX = false;
       
        switch (dir) {
            case DIR_RIGHT:
                if (playerX < 104 && !stuckX) {                    
                    playerX += dx;
                } else{                    
                    stuckX = true;
                    stuckY = false;                   
                    movePlayerRight(dx);                
                    
                }
                return;
            case DIR_UP:
                if (playerY > 104 && !stuckY) {                    
                    playerY += dy;
                } else{                    
                    stuckY = true;
                    stuckX = false;                  
                    movePlayerUp(dy);
                }
                return;
                
            case DIR_DOWN:                
                if (playerY < 104 && !stuckY) {
                    playerY += dy;
                } else{                    
                    stuckY = true;
                    stuckX = false;                    
                    movePlayerDown(dy);
                }
                return;
                
            case DIR_LEFT:                
                if (playerX > 104 && !stuckX) {
                    playerX += dx;
                } else {
                    stuckX = true;
                    stuckY = false;                    
                    movePlayerLeft(dx);
                }
                return;
        }
    }

    private static void moveRival(Actor g) {
        g.x += g.dx;
        g.y += g.dy;
    }

    private static void setRivalVelocity(Actor g, int dir) {
        switch (dir) {
            case DIR_RIGHT:
                g.dx = g.speed;
                g.dy = 0;
                g.direction = DIR_RIGHT;
                break;
            case DIR_UP:
                g.dx = 0;
                g.dy = -g.speed;
                g.direction = DIR_UP;
                break;
            case DIR_DOWN:
                g.dx = 0;
                g.dy = g.speed;
                g.direction = DIR_DOWN;
                break;
            case DIR_LEFT:
                g.dx = -g.speed;
                g.dy = 0;
                g.direction = DIR_LEFT;
                break;
        }
    }

    private int directionToward(Actor g, int targetX, int targetY) {
        
        int dx = g.x - targetX + viewX;
        int dy = g.y - targetY + viewY;
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (dx > 0) {
                if (canRivalMove(g, DIR_LEFT)) {
                    return DIR_LEFT;
                } else if (dy > 0) {
                    if (canRivalMove(g, DIR_UP)) {
                        return DIR_UP;
                    }
                    if (canRivalMove(g, DIR_DOWN)) {
                        return DIR_DOWN;
                    } else {
                        return DIR_RIGHT;
                    }
                } else if (canRivalMove(g, DIR_DOWN)) {
                    return DIR_DOWN;
                } else if (canRivalMove(g, DIR_UP)) {
                    return DIR_UP;
                } else {
                    return DIR_RIGHT;
                }
            } else if (canRivalMove(g, DIR_RIGHT)) {
                return DIR_RIGHT;
            } else if (dy > 0) {
                if (canRivalMove(g, DIR_UP)) {
                    return DIR_UP;
                }
                if (canRivalMove(g, DIR_DOWN)) {
                    return DIR_DOWN;
                } else {
                    return DIR_LEFT;
                }
            } else if (canRivalMove(g, DIR_DOWN)) {
                return DIR_DOWN;
            } else if (canRivalMove(g, DIR_UP)) {
                return DIR_UP;
            } else {
                return DIR_LEFT;
            }
        } else if (dy > 0) {
            if (canRivalMove(g, DIR_UP)) {
                return DIR_UP;
            }
            if (dx > 0) {
                if (canRivalMove(g, DIR_LEFT)) {
                    return DIR_LEFT;
                } else if (canRivalMove(g, DIR_RIGHT)) {
                    return DIR_RIGHT;
                } else {
                    return DIR_DOWN;
                }
            } else if (canRivalMove(g, DIR_RIGHT)) {
                return DIR_RIGHT;
            } else if (canRivalMove(g, DIR_LEFT)) {
                return DIR_LEFT;
            } else {
                return DIR_DOWN;
            }
        } else if (canRivalMove(g, DIR_DOWN)) {
            return DIR_DOWN;
        } else if (dx > 0) {
            if (canRivalMove(g, DIR_LEFT)) {
                return DIR_LEFT;
            } else if (canRivalMove(g, DIR_RIGHT)) {
                return DIR_RIGHT;
            } else {
                return DIR_UP;
            }
        } else if (canRivalMove(g, DIR_RIGHT)) {
            return DIR_RIGHT;
        } else if (canRivalMove(g, DIR_LEFT)) {
            return DIR_LEFT;
        } else {
            return DIR_UP;
        }
    }

    
    private boolean canRivalMove(Actor g, int dir) {
        int tile = 0;
        int speed = g.kind == 3 ? rivalFleeSpeed : rivalSpeed;
       
        
        if ((tile = getTileAhead(g.x, g.y, g.dx, g.dy, dir)) != 11
                && tile != 10 && tile != 12 && tile != 13 && tile != 21
                && tile != 9 && tile != 22) {
            return false;
        }
        
        
        if (dir == DIR_UP || dir == DIR_DOWN) {
            int x = g.x;
            if (Math.abs(x % 32 - 16) < speed) {
                if (!g.snappedX) {
                    g.snappedX = true;
                    g.x -= x % 32 - 16;
                }
                return true;
            } else {
                return false;
            }
        }else{
             
            int y = g.y;
            if (Math.abs(y % 32 - 16) < speed) {
                if (!g.snappedY) {
                    g.snappedY = true;
                    g.y -= y % 32 - 16;
                }
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean canMoveTo(int vx, int vy, int dx, int dy, int dir) {
        int tile = 0;
                                
            if ((tile = getTileAtOffset(playerX,vx,playerY,vy,dx,dy,dir)) != 11
                    && tile != 10
                    && tile != 12
                    && tile != 13
                    && tile != 21
                    && tile != 9
                    && tile != 22) {
                return false;
            }
                                
            if (dir == DIR_UP || dir == DIR_DOWN) {
                int i = playerX - vx;
                if (Math.abs(i % 32 - 16) < stepSize) {
                    if (!snappedX) {
                        snappedX = true;
                        playerX -= i % 32 - 16;
                    }
                    return true;
                } else {
                    return false;
                }
            } else{                                                                                                                        
                int j = playerY - vy;
                if (Math.abs(j % 32 - 16) < stepSize) {
                    if (!snappedY) {
                        snappedY = true;
                        playerY -= j % 32 - 16;
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }
    
    

    private int getTileAtOffset(int playerX, int vx,int playerY, int vy, int dx, int dy, int dir) {
        int tile = 0;
        int px = 0;
        int py = 0;
        switch (dir) {
            case DIR_RIGHT:
                px = playerX - vx + dx + 15;
                py = playerY - vy + dy;
                break;
            case DIR_UP:
                px = playerX - vx + dx;
                py = playerY - vy + dy - 15;
                break;
            case DIR_DOWN:
                px = playerX - vx + dx;
                py = playerY - vy + dy + 15;
                break;
            case DIR_LEFT:
                px = playerX - vx + dx - 15;
                py = playerY - vy + dy;
                break;
        }
        
        tile = renderer.tileMap[(px / 32) + (py / 32) * renderer.mapColumns];
        return tile;
    }

    
    private int getTileAhead(int x, int y, int bx, int by, int dir) {
       
        int tile = 0;
        int px = 0;
        int py = 0;
        switch (dir) {
            case DIR_RIGHT:
                px = x + bx + 15;
                py = y + by;
                break;
            case DIR_UP:
                px = x + bx;
                py = y + by - 15;
                break;
            case DIR_DOWN:
                px = x + bx;
                py = y + by + 15;
                break;
            case DIR_LEFT:
                px = x + bx - 15;
                py = y + by;
                break;
        }        
        tile = renderer.tileMap[(px / 32) + (py / 32) * renderer.mapColumns];
        
        return tile;
    }

    private void updatePlayer() {
        ++animTick;
        if (animTick == 2) {
            animFrame = (animFrame + 1) % 4;
            animTick = 0;
        }
        snappedX = false;
        snappedY = false;
        if (screen == 7 || screen == 13) {
            return;
        }
        screen = returnScreen;
      if (moveQueued) {
            if (canMoveTo(viewX, viewY, queuedX, queuedY, queuedDir)) {                
                collect();
                movePlayer(true);                    
                moveQueued = false;                                  
                queuedX = queuedY = queuedDir = 0;
                return;
            }                
              
            if (canMoveTo(viewX, viewY, savedX, savedY, facing)) {                
                collect();
                movePlayer(false);                
                return;
            }
              
            screen = 11;             
            stuckX = false;
            stuckY = false;
            return;
              
        }else {
           
            if (canMoveTo(viewX, viewY, savedX, savedY, facing)) {                
                collect();
                movePlayer(false);               
                return;
            }
                
            stuckX = false;
            stuckY = false;
            screen = 11;             
               
            }

}

    private void updateRival(Actor rival) {        
        switch (rival.kind){
            case 1:
                rival.speed = rivalSpeed;
                if (!isNear(rival.x + viewX, rival.y + viewY, playerX, playerY, 0xF)) {
                    rival.kind = 2;
                }
                if(isNear(rival.x + viewX, rival.y + viewY, playerX, playerY, 0)){                        
                            caughtAt = frameTime;
                            deathEndAt = frameTime + 3300L;
                            screen = 10;  
                            vibrate();
                            return;
                }
                checkCapture(rival);
                steerRivalTowardPlayer(rival);     
                break;
            case 2:
                rival.speed = rivalSpeed;
                
                if (isNear(rival.x + viewX, rival.y + viewY, playerX, playerY, 0xF)) {                 
                    
                    rival.kind = 1;
                    break;
                }
                
                if(isNear(rival.x + viewX, rival.y + viewY, playerX, playerY, 0)){                        
                            caughtAt = frameTime;
                            deathEndAt = frameTime + 3300L;
                            vibrate();
                            screen = 10;                               
                            return;
                }              
                checkCapture(rival);
                steerRivalWandering(rival);    
                break;
            case 3:
                rival.speed = rivalFleeSpeed;
                if (frameTime >= rival.fleeEndTime) {
                    rival.kind = 2;
                } else{                    
                    checkCapture(rival);
                    steerRivalFleeing(rival);               
                }
                break;
            case 5:                
                if (frameTime >= rival.stunAt) {
                    rival.endTime = frameTime + stunDuration;
                    rival.kind = 4;
                }
                break;           
            } 
    }

    private void checkCapture(Actor g) {
        if(screen == 13){
         if(isNear(g.x + viewX,g.y + viewY,targetX,targetY,moveDelta)){                                             
                g.kind = 5;  
                g.stunAt = frameTime + 300L;
                score += 100;
                bonusPoints = 100;  
                bonusMinY = g.y - (1 * 8 * 5);
                bonusY = g.y;
                bonusX = g.x;
                renderer.bonusShown = true;
                captures++;
                screen = 1;
                
            }
        }
    }
    
    private void steerRivalFleeing(Actor g) {
        int dir = pickRandomDirection(g);
        g.snappedX = false;
        g.snappedY = false;
        setRivalVelocity(g, dir);
        if (canRivalMove(g, dir)) {
            g.lastDirection= dir;
        } else {
            g.snappedX = false;
            g.snappedY = false;
        }
        moveRival(g);
    }

    private void steerRivalTowardPlayer(Actor g) {
        int dir = directionToward(g, playerX, playerY);
        setRivalVelocity(g, dir);
        if (canRivalMove(g, dir)) {
            moveRival(g);
        }
    }

    private void steerRivalWandering(Actor g) {
        int dir = pickRandomDirection(g);
        g.snappedX = false;
        g.snappedY = false;
        if (canRivalMove(g,dir)) {
            g.lastDirection = dir;
        } else {
            g.snappedX = false;
            g.snappedY = false;
        }
        moveRival(g);
    }

    private int pickRandomDirection(Actor g) {
        int chosen = 0;
        int[] open = new int[4];
        int openCount = 0;
        int reverse = 0;

        switch (g.lastDirection) {
            case DIR_RIGHT:
                reverse = DIR_LEFT;
                break;
            case DIR_UP:
                reverse = DIR_DOWN;
                break;
            case DIR_DOWN:
                reverse = DIR_UP;
                break;
            case DIR_LEFT:
                reverse = DIR_RIGHT;
                break;
            default:
                reverse = -1;
                break;
        }
        int blockedDir = reverse;             
        for (int dir = 0; dir < 4; ++dir) {
            setRivalVelocity(g, dir);
           
            if (canRivalMove(g, dir) && dir != blockedDir) {
                open[openCount] = dir;
                ++openCount;
            }
        }

        if (openCount == 0) {
            chosen = blockedDir;
        } else {
            chosen = open[Math.abs(random.nextInt() % openCount)];
        }
        g.direction = chosen;
        setRivalVelocity(g, chosen);
        return chosen;
    }

    
    private boolean isNear(int x1, int y1, int x2, int y2, int range) {
        int dist = Math.abs(x1 - x2) + Math.abs(y1 - y2);
        int limit = 28 + range;
        if (dist < limit) {
            return true;
        }
        return false;
    }

    
    
    private void movePlayerDown(int dy) {
        if (viewY < 208 - (renderer.mapRows) * 32) {
            stuckY = false;
            playerY += dy;           
        } else{          
          viewY -= slideStep;                    
          
       }
   }
    
   private void movePlayerUp(int dy) {
        if (viewY == 0) {  
            stuckY = false;
            playerY += dy;            
        } else{           
          viewY += slideStep;                    
          
       }
   }
       
    

   private void movePlayerRight(int dx) {
        if (viewX < 208 - (renderer.mapColumns) * 32) {          
            stuckX = false;
            playerX += dx;
               
        } else {            
            viewX -= slideStep;                                                       
           }        
   }

    private void movePlayerLeft(int dx) {
        if (viewX == 0) {           
          stuckX = false;
           playerX += dx;             
           
        } else{            
           viewX += slideStep;
                       
        }
   }

    public boolean running;

    
      
    
    private void drawRivals(Graphics g) {
        for (int k = 0; k < rivalCount; ++k) {
            renderer.drawRival(g, frameTime, 
                                enemies[k].direction,
                                enemies[k].x + viewX, enemies[k].y + viewY,
                                enemies[k].kind);
                
        }
    }

    
    private void drawMiniMap(Graphics g, Actor[] rivals, int vx, int vy,
                          int px, int py) {

        renderer.drawMiniMap(g,px,py,vx, vy);
       
        for (int x = 0; x < rivalCount; ++x) {
            if (rivals[x].kind != 4) {
                renderer.drawMiniMapRival(g,rivals[x]);                
            }
        }
    }

    
    
    
    private void resetLevelState() {
        playerX = startX;
        playerY = startY;
        targetX = baseX;
        targetY = baseY;
        viewX = 0;
        viewY = 0;
        for (int i = 0; i < rivalCount; ++i) {
            enemies[i].x = homeX;
            enemies[i].y = homeY;
            enemies[i].kind = 2;
        }
        itemsTaken = 0;
        ballTaken = false;     
        renderer.popupShown = false;
        renderer.bonusShown = false;                        
       
    }

    private String nextToken(String source) {
        if (source == null) {
            return "0";
        } else if (source.compareTo("fin") == 0) {
            return "0";
        }
        String value = "";
        while (source.charAt(parseIndex) != '#') {
            value = value + source.charAt(parseIndex);
            parseIndex++;
        }
        parseIndex++;
        return value;
    }

    private void saveGame() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(b);
            StringBuffer data = new StringBuffer("");
            data.append(level);
            data.append("#");
            data.append(lives);
            data.append("#");
            data.append(difficulty);
            data.append("#");
            data.append(rivalCount);
            data.append("#");
            data.append(stepSize);
            data.append("#");
            data.append(rivalSpeed);
            data.append("#");
            data.append(rivalFleeSpeed);
            data.append("#");
            data.append(slideStep);
            data.append("#");
            data.append(stunDuration);
            data.append("#");
            data.append(playerX);
            data.append("#");
            data.append(playerY);
            data.append("#");
            data.append(score);
            data.append("#");
            data.append(viewX);
            data.append("#");
            data.append(viewY);
            data.append("#");
            data.append(renderer.mapColumns);
            data.append("#");
            data.append(renderer.mapRows);
            data.append("#");

            for (int m = 0; m < renderer.tileMap.length; m++) {
                data.append(renderer.tileMap[m]);
                data.append("#");
            }
            if (ballTaken) {
                data.append(1);
            } else {
                data.append(0);
            }
            data.append("#");
            for (int x = 0; x < rivalCount; x++) {
                data.append(enemies[x].x);
                data.append("#");
                data.append(enemies[x].y);
                data.append("#");
                data.append(enemies[x].kind);
                data.append("#");
            }
            data.append(flagCount);
            data.append("#");
            for (int o = 0; o < flagCount; o++) {
                data.append(flagOrder[o]);
                data.append("#");
            }
            data.append(flagsTaken);
            data.append("#");
            data.append(orderIndex);
            data.append("#");

            if (inOrder) {
                data.append(1);
            } else {
                data.append(0);
            }
            data.append("#");
            data.append(startX);
            data.append("#");
            data.append(startY);
            data.append("#");
            data.append(homeX);
            data.append("#");
            data.append(homeY);
            data.append("#");
            data.append(targetX);
            data.append("#");
            data.append(targetY);
            data.append("#");
            data.append(baseX);
            data.append("#");
            data.append(baseY);
            data.append("#");
            data.append(ballState);
            data.append("#");
            data.append(miniMapMode);
            data.append("#");
            data.append(moveDelta);
            data.append("#");
            data.append(targetRange);
            data.append("#");
            for (int l = 0; l < renderer.tileMap.length; l++) {
                data.append(tileIndices[l]);
                data.append("#");
            }
            data.append(ballIndex);
            data.append("#");
            dos.writeUTF(data.toString());
            Storage.saveRecordStore("Game", b);

         } catch (Exception e) {
             e.printStackTrace();
         }
    }

    private void loadGame() {
        enemies = new Actor[maxRivals];
        repaintNow();        
        try {
            String data = null;
            DataInputStream dis = new DataInputStream(Storage.loadRecordStore("Game"));
            data = dis.readUTF();
            parseIndex = 0;

            level = Integer.parseInt(nextToken(data));
            lives = Integer.parseInt(nextToken(data));
            difficulty = Integer.parseInt(nextToken(data));
            rivalCount = Integer.parseInt(nextToken(data));
            stepSize = Integer.parseInt(nextToken(data));
            rivalSpeed = Integer.parseInt(nextToken(data));
            rivalFleeSpeed = Integer.parseInt(nextToken(data));
            slideStep = Integer.parseInt(nextToken(data));
            stunDuration = Integer.parseInt(nextToken(data));
            playerX = Integer.parseInt(nextToken(data));
            playerY = Integer.parseInt(nextToken(data));
            score = Integer.parseInt(nextToken(data));

            if (score >= 4000) {
                extraLifeGiven = true;
            }

                viewX = Integer.parseInt(nextToken(data));
                viewY = Integer.parseInt(nextToken(data));

                renderer.mapColumns = Integer.parseInt(nextToken(data));
                renderer.mapRows = Integer.parseInt(nextToken(data));

                // Descargar mapa anterior de la memoria
                renderer.tileMap = null;

                // Crear tileMap con el tamaño tipo byte
                renderer.tileMap = new byte[renderer.mapColumns * renderer.mapRows];

                // Leer los tiles desde la sección guardada
                for (int m = 0; m < renderer.tileMap.length; m++) {
                    // Convertir el valor entero guardado a byte
                    renderer.tileMap[m] = (byte) Integer.parseInt(nextToken(data));
                }



            ballTaken = Integer.parseInt(nextToken(data)) == 1;
            enemies = new Actor[maxRivals];
            for (int n = 0; n < maxRivals; n++) {
                repaintNow();
                enemies[n] = new Actor(2, homeX, homeY, rivalSpeed);
            }
            for (int k = 0; k < rivalCount; k++) {
                int x = Integer.parseInt(nextToken(data));
                int y = Integer.parseInt(nextToken(data));
                int v = Integer.parseInt(nextToken(data));
                enemies[k] = new Actor(v, x, y, rivalSpeed);
            }
        
            
            flagCount = Integer.parseInt(nextToken(data));                        
            
            flagOrder = new short[flagCount];
            for (int p = 0; p < flagCount; p++) {
                flagOrder[p] = (short) Integer.parseInt(nextToken(data));
            }
            flagsTaken = Integer.parseInt(nextToken(data));
            orderIndex = Integer.parseInt(nextToken(data));            
            inOrder = Integer.parseInt(nextToken(data)) == 1;        
            
            startX = Integer.parseInt(nextToken(data));
            startY = Integer.parseInt(nextToken(data));
            homeX = Integer.parseInt(nextToken(data));
            homeY = Integer.parseInt(nextToken(data));
            targetX = Integer.parseInt(nextToken(data));
            targetY = Integer.parseInt(nextToken(data));
            baseX  = Integer.parseInt(nextToken(data));
            baseY = Integer.parseInt(nextToken(data));
            ballState = Integer.parseInt(nextToken(data));
            miniMapMode  = Integer.parseInt(nextToken(data));
            moveDelta = Integer.parseInt(nextToken(data));
            targetRange = Integer.parseInt(nextToken(data));            
            tileIndices = new short[renderer.tileMap.length];            
            for (int q = 0; q < renderer.tileMap.length; q++) {
                tileIndices[q] = (short) Integer.parseInt(nextToken(data));
            }
            ballIndex = Integer.parseInt(nextToken(data));
         
           
        } catch (IOException e) {
             e.printStackTrace();
            System.out.println("Error cargando partida");
        }
    }


    public char[] nameChars = new char[3];

    private void updateNameEntry() {      
        while (keys.available) {
            char key = keys.next();
            if (keys.lastKind != KeyQueue.TYPE_PRESS) {
                continue;
            }
            switch (key) {
                case '\0':
                case '\u0002':
                case '5': {
                    recordScore(nameChars, score, level);                    
                    saveScores();
                    screen = 2;
                    returnScreen = 1;
                    subScreen = 10;
                    break;
                }
                case '\u0001':
                    screen = 2;
                    subScreen = 3; 
                    break;
                case '\u0003':
                case '4': {
                    if(letterIndex == 0){
                        letterIndex = 2;                        
                    }else{
                        letterIndex--;
                    }
                    break;
                }
                case '\u0004':
                case '6': {
                    if(letterIndex == 2){
                        letterIndex = 0;                        
                    }else{
                        letterIndex++;
                    }
                    break;
                }
                case '\u0005':
                case '2': {
                    if(letterIndices[letterIndex] == 0){
                        letterIndices[letterIndex] = 42;
                    }else{
                        letterIndices[letterIndex]--;
                    }                    
                    nameChars[letterIndex] = letters[letterIndices[letterIndex]].charAt(0);                                                              
                    break;
                }
                case '\u0006':
                case '8': {                    
                    if(letterIndices[letterIndex] == 42){
                        letterIndices[letterIndex] = 0;
                    }else{
                        letterIndices[letterIndex]++;
                    }
                    nameChars[letterIndex] = letters[letterIndices[letterIndex]].charAt(0);
                    break;
                }                    
            }
        }
    }


    private void saveScores() {
         try {
             ByteArrayOutputStream b = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(b);
             StringBuffer data = new StringBuffer("");

            for (short x = 0; x < 5; x++) {
                data.append(scores[x][0]); // Nombre
                data.append("#");
                data.append(scores[x][1]); // Puntuación
                data.append("#");
                data.append(scores[x][2]); // Nivel
                data.append("#");
            }
            dos.writeUTF(data.toString());
            Storage.saveRecordStore("scores", b);
         } catch (Exception e) {
            e.printStackTrace();
         }
    }

    private static void createDefaultScores() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(b);
            StringBuffer data = new StringBuffer("");
            short x = 0;            
            while ( x < 5) {
                data.append("---");
                data.append("#");
                data.append("0");
                data.append("#");
                data.append("0");
                data.append("#");
                x++;
            }   
            dos.writeUTF(data.toString());       
            Storage.saveRecordStore("scores", b);
        } catch (Exception e) {
            e.printStackTrace();
            
        }
    }

    
    private void sortScores() {
        int j = 0;
        int key = 0;
        String name = "";
        String lvl = "";
        for (int i = 0; i < 4; i++) {

            key = j = i;
            int punt = Integer.parseInt(scores[i][1]);

            for (int k = j; k < 5; k++) {

                if (Integer.parseInt(scores[k][1]) >= punt) {
                    key = k;
                    punt = Integer.parseInt(scores[k][1]);
                    name = scores[k][0];
                    lvl = scores[k][2];
                }
            }
            scores[key][0] = scores[i][0];
            scores[key][1] = scores[i][1];
            scores[key][2] = scores[i][2];

            scores[i][0] = name;
            scores[i][1] = Integer.toString(punt);
            scores[i][2] = lvl;
        }
    }
    
    private String[][] loadScores() {
        String [][] scores = new String[5][4];
        try {
            String data = null;
            DataInputStream dis = new DataInputStream(Storage.loadRecordStore("scores"));
            data = dis.readUTF();
            parseIndex = 0;

            for(int r = 0 ;  r < 5 ; r++){
                scores[r][0] = nextToken(data);
                scores[r][1] = nextToken(data);
                scores[r][2] = nextToken(data);
            }
        }catch (IOException e){
                e.printStackTrace();
                System.out.println("Error cargando partida");
        }    
        return scores;
    }
    
    
   
    private void recordScore(char[] nombre,int score,int lvl) {
        scores[4][0] = "" + nombre[0] + nombre[1] + nombre[2];
        scores[4][1] = Integer.toString(score);
        scores[4][2] = Integer.toString(lvl);                
        sortScores();
    }
    
    
    
    private void repaintNow(){
        this.repaint();
        this.serviceRepaints();
    }
   
     private static boolean qualifiesForScore(int score, String[][] table) {

        for (int i = 0; i < 5; i++) {

            int current = Integer.parseInt(table[i][1]);

            if (score >= current) {
                return true;
            }
        }

        return false;
    }
    
    private void queueMove(int dx, int dy, int dir) {
        if (canMoveTo(viewX, viewY, dx, dy, dir)) {
            facing = dir;
            savedX = dx;
            savedY = dy;
            moveQueued = false;
            return;
        } else {
            queuedDir = dir;
            queuedX = dx;
            queuedY = dy;
            moveQueued = true;
        }
    }
   
}
