import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that runs line-based scripts. Each line's first character selects a command, and
 * script variables are held in soundVolumes by name index.
 */
public final class GameScreen extends ScreenCanvas implements Runnable {

    public static boolean[] flags = new boolean[5];
    public boolean dirty;

    public static byte STATE_SELECT = 10;
    public static byte STATE_DETAIL = 20;

    public static int designWidth = 600;
    public static int maxTime = 1200;
    public static int stage = 0;
    public static boolean paused = false;
    public static byte mode = 0;
    public static boolean paused2 = false;
    public static boolean flagG = false;
    public static boolean gameOver = false;
    public static Image[] hudImages;
    public static Image[] heroFrames;
    public static Image logoImage;
    public static Image bgImage;
    public static Image backgroundImage;
    public static Image shadowImage;
    public Image backBuffer2;

    public static int elapsedTime;
    public static boolean dialogMode = false;
    public static boolean canUseAll = false;
    public static boolean gameOver2 = false;
    public boolean dirty2 = false;
    public int frameRate = 100;
    public String[] labels;
    public int offsetX;
    public int offsetY;
    public static int[] spriteY = new int[maxSprites];
    public static int[] menuPositions = {100,81,62,102,86};
    public static byte[] armData;
    public static byte[] cellFlags2;
    public static byte screenState;
    private Thread gameThread;
    public static MidiPlayer soundPlayer;
    public Image bufferImage;
    public Image armorImage;
    public Image altImage;
    public Image[][] tileImages = new Image[3][1];
    public static ResourceLoader resourceLoader;
    public static ResourceLoader imageLoader;
    public static int levelIndex;
    public int cursorX;
    public int damage;
    public int attackPower2;
    public int autoMode;
    public static Character player;
    public static BoundedSlots actorPool = new BoundedSlots(30);
    public static BoundedSlots heroList = new BoundedSlots(3);
    public static Character[] heroes;
    public static int scrollX2;
    public static int scrollY2;
    public String currentCommand;
    public int tileWidth;
    public int tileHeight;
    public int cursorLimit;
    public static boolean busy;
    public int scrollPage;
    public static int frameCounter;
    public String currentLevel = null;
    public String dialogBody;
    public int initialScrollX;
    public int initialScrollY;
    public int focusX;
    public int focusY;
    public int lastPlayerW;
    public int lastPlayerH;
    public byte lastState;
    public int itemCursor;
    public int savedH;
    public static Random random = new Random();
    public static String[] armKeys;
    public boolean battleWon;
    public boolean battleLost;
    public boolean autoRepeat = true;
    public Image[] actorFrames;
    public static int[] itemCounts;
    public int[] atkValues = new int[3];
    public static int[] baseStrength = new int[3];
    public static int[] countsB = new int[3];
    public static int[] countsC = new int[3];
    public static int[] countsD = new int[3];
    public int[] attackBase = new int[3];
    public int[] cooldownValue = new int[3];
    public boolean clearBackground;
    public int actorIndex;
    public String levelName;
    private static int lastMapId;
    private static BoundedSlots cachePool;
    public static int phase2;
    public static String currentMap;
    public int[] enemyOrder;
    /**
     * battleState[u] holds unit u's records. formation[u] is the index of the last filled slot.
     */
    public byte[][] battleState = new byte[3][5];
    public byte[] formation = new byte[3];
    public boolean autoFight = false;
    public String[] actionTexts;
    public int[] eventTimes;
    public int cloudIndex = -1;
    public boolean cloudsOn;
    public int captiveIndex;
    public int actionMode;
    public boolean captiveTimerOn;
    public String pendingLevelKey = null;
    public Image[] animFrames;
    public String[] levelNames;
    public int[] levelScores;
    public int bagCount;
    public int bagCursor;
    public int bagPage;
    public int bagSize;
    public boolean bagOpen;
    public boolean bagFull;
    public int equipCursor;
    public int bulletCount;
    public boolean equipOpen;
    public boolean equipLocked;
    public int cameraX;
    public int cameraY;
    public int saveSlots;
    public int boxX1;
    public int boxY1;
    public int boxX2;
    public int boxY2;
    public int animOffset;
    public int animCounter;
    public int configMax;
    public int configMin;
    public Image[] iconFrames;
    public boolean flagW = true;
    public int cooldownTicks;
    public int fadeEnd;
    public Image[] barFrames;
    public String[] gaugeLabels;
    public String[] gaugeTips;
    public String caption;
    public boolean flagAA;
    public int chargeTicks = 0;
    public boolean flagAD;
    public boolean flagAE;
    public byte difficulty2 = 0;

    private void addRecord(byte unitId, byte value, boolean show) {
        byte unit = unitId;
        // formation[unit] is the last filled index, so records go into slots 1 and up. Slot 0 is
        // never written here.
        int count = formation[unit];
        count++;
        // With 5 slots per unit, at most four records fit. Further records are dropped, but the
        // message below still shows.
        if(count < battleState[unit].length){
            battleState[unit][count] = value;
            formation[unit]++;
        }
        if(show){
            showMessage("掌握："+skillNames[value],1000);
        }
    }

    private void addTrophy(int trophy, boolean show) {
        // An out-of-range trophy is ignored, with no count change and no message.
        if(trophy>=0&&trophy<itemCounts.length){
            itemCounts[trophy]++;
            if(show){
                showMessage("得到："+armKeys[trophy],1000);
            }
        }
    }

    private void applyBonus(int unit, int trophy, int kind, int amount) {
        if(trophy>=0&&trophy<itemCounts.length){
            // The bonus applies only when the unit's atkValues entry reaches the threshold read
            // from column 4. Kinds outside 0 to 4 change nothing.
            if(atkValues[unit]>=readMapCell(trophy,4)){
                switch(kind){
                    case 0:
                    case 3:
                        // amount scales the per-trophy value; amount 2 with a column-8 value of 5
                        // adds 10. A negative amount subtracts.
                        cooldownValue[unit] = cooldownValue[unit] + (amount*readMapCell(trophy,8));
                        break;
                    case 1:
                        countsB[unit] = countsB[unit] + (amount*readMapCell(trophy,5));
                        break;
                    case 2:
                        attackBase[unit] = attackBase[unit] + (amount*readMapCell(trophy,7));
                        countsC[unit] = countsC[unit] + (amount*readMapCell(trophy,6));
                        break;
                    case 4:
                        countsD[unit] = countsD[unit] + (amount*readMapCell(trophy,9));
                        break;
                }
            }
        }
    }

    private void startLevel(String name){
        screenState = (byte) 9;
        busy = false;
        if(player!=null){
            player.rank = 7;
        }
        this.levelName = name;
        frameCounter = 0;
        // The unsigned shift clears the sign bit, so index is always 0, 1 or 2, picking /r0.i to
        // /r2.i.
        int index = (random.nextInt() >>> 1) % 3;
        Image image = imageLoader.loadImage(new StringBuffer().append("/r").append(index).append(".i").toString());
        // The image is cut into frames one sixth of its width wide, giving six frames across.
        tileImages[0] = ScreenCanvas.splitImage(image, 0, image.getWidth() / 6, image.getHeight());
        cloudsOn = false;
        equipLocked = false;
        flagW = true;
    }

    private void finishLoad(){
        // Saved position, velocity and scroll are restored only once, because flagAE is cleared
        // first.
        if(flagAE){
            flagAE = false;
            GameScreen.scrollX2 = initialScrollX;
            GameScreen.scrollY2 = initialScrollY;
            GameScreen.player.posX = focusX;
            GameScreen.player.posY = focusY;
            GameScreen.player.velX = lastPlayerW;
            GameScreen.player.velY = lastPlayerH;
            GameScreen.player.action = lastState;
            offsetX = itemCursor;
            offsetY = savedH;
        }
        // Variables R1 and R2 move from 1 to 2 on load. Other values are left as they are.
        if(valueOfName("R1")==1){
            setVariable("R1",2);
        }
        if(valueOfName("R2")==1){
            setVariable("R2",2);
        }
        GameScreen.screenState = (byte) 11;
        System.out.println("loadFinish");
    }

    private void initScript() {
        cachePool = new BoundedSlots(90);
        // All script variables are zeroed before /var.s is parsed.
        for(int i = 0; i < soundVolumes.length; i++){
            soundVolumes[i] = 0;
        }
        parseScript(imageLoader, "/var.s");
        phase2 = 3;
        // This blocks until a command sets phase2 to 5; in this class only ';' and '6' do.
        while(phase2 != 5){
            updateMenuSequence();
        }
    }

    // Loads a script into cachePool, one entry per non-empty line.
    private boolean parseScript(ResourceLoader loader, String name) {
        saveSlots = 0;
        // A name missing from the given loader is read from imageLoader instead.
        if(loader.indexOfEntry(name)<0){
            loader = imageLoader;
        }
        phase2 = 4;
        // A null or blank name returns before cachePool is cleared, so the previous script stays
        // loaded, but phase2 is left at 4 instead of 3.
        if(name==null) return false;
        if(name.trim().length()<=0) return false;
        currentMap = name;
        // The appended '\r' makes the loop flush the last line even when the text has no trailing
        // line break.
        String text = new StringBuffer().append(loader.readText(name)).append('\r').toString();
        int lineStart = 0;
        lastMapId = 0;
        cachePool.clear();
        for(int pos = 0; pos < text.length(); pos++){
            if(text.charAt(pos)=='\r'){
                String line = new String(text.substring(lineStart, pos).trim());
                // The next line starts on this '\r'. trim() strips it, along with any '\n' from
                // CRLF text, so neither reaches the stored line.
                lineStart = pos;
                // Blank lines are dropped, so script line indices count only non-empty lines.
                if(line.trim().length()>0){
                    if((line.charAt(0)=='4'||line.charAt(0)=='I')&&saveSlots==0){
                        saveSlots = cachePool.count;
                    }
                    cachePool.add(line);
                }
            }
        }
        if(saveSlots==0){
            saveSlots = cachePool.count;
        }
        phase2 = 3;
        return true;
    }

    private void setVariable(String name, int value){
        soundVolumes[indexOfName(name)] = value;
    }

    // Executes one script line; its first character selects the command.
    private void runCommand(String cmd) {
        // Lines ending with ':' are labels and are never executed.
        if(cmd.charAt(cmd.length() - 1)==':'){
            return;
        }
        System.out.println(new StringBuffer().append("CID:").append((int) cmd.charAt(0)).append("[").append(cmd).append("]").toString());
        switch(cmd.charAt(0)){
            case 'a':
                return;
            case 'b':
                int count;
                // A count of 0 or less keeps the previous actionTexts and eventTimes. Arguments
                // come in pairs: with count 2, texts are at 2 and 4 and times at 3 and 5.
                if((count = getIntArg(cmd, 1)) > 0){
                    actionTexts = new String[count];
                    eventTimes = new int[count];
                    int index = 0;
                    for (int i = 0; i < actionTexts.length; i++){
                        actionTexts[i] = getArgument(cmd,index+2);
                        eventTimes[i] = getIntArg(cmd,index+3);
                        index += 2;
                    }
                    return;
                }
                return;
            case 'c':
                int count2 = getIntArg(cmd,1);
                boolean flag = getBooleanArg(cmd,3);
                int index2 = 0;
                if(!flag){
                    // When the flag is false, the id is relative to the hero list: with 3 heroes,
                    // id 1 becomes 3. Commands '@', 'A', 'B', 'C', 'K', 'L', 't' and 'k' use the
                    // same offset.
                    count2 = (heroList.count-1)+count2;
                }
                getRoleById(count2).speed = getIntArg(cmd,2);
                return;
            case 'd':
                setUnitActive(getIntArg(cmd,1),getBooleanArg(cmd,2));
                return;
            case 'e':
                int count3 = getIntArg(cmd,1);
                enemyOrder = new int[count3];
                for (int index3 = 0; index3 < count3; index3++){
                    enemyOrder[index3] = getIntArg(cmd,index3+2);
                }
                return;
            case 'f':
                boolean flag2 = getBooleanArg(cmd,1);
                cooldownTicks = getIntArg(cmd,2);
                fadeEnd = getIntArg(cmd,3);
                if(flag2){
                    autoFight = true;
                    return;
                }
                autoFight = false;
                return;
            case 'g':
                addNamedRole(getIntArg(cmd,1),parseDirection(getArgument(cmd,2).toLowerCase()),getIntArg(cmd,3),getIntArg(cmd,4),getIntArg(cmd,5),getIntArg(cmd,6),getArgument(cmd,7));
                return;
            case 'h':
                setUnitFlag(getIntArg(cmd,1),getBooleanArg(cmd,2));
                return;
            case 'i':
                initRing(getIntArg(cmd,1), getIntArg(cmd,2), getIntArg(cmd,3), getIntArg(cmd,4), getArgument(cmd,5), getArgument(cmd,6));
                return;
            case 'j':
                spawnWave(getIntArg(cmd,1),getIntArg(cmd,1),getIntArg(cmd,1),getIntArg(cmd,1),0,0,false);
                return;
            case 'k':
                // cloudIndex cycles downward through 6..0. Its initial -1 wraps to 6 on the first
                // use.
                cloudIndex--;
                if(cloudIndex<0){
                    cloudIndex = 6;
                }
                captiveIndex = getIntArg(cmd,1);
                getRoleById(heroList.count-1+captiveIndex).action = (byte) 6;
                captiveTimerOn = true;
                actionMode = 2;
                return;
            case 'l':
                incrementDigit(cloudIndex, getIntArg(cmd,1));
                return;
            case 'm':
                reinitSlots();
                return;
            case 'n':
                bagCount = getIntArg(cmd,1);
                bagCursor = 0;
                bagOpen = true;
                return;
            case 'o':
                cameraX = getIntArg(cmd,1);
                cameraY = getIntArg(cmd,2);
                equipLocked = getBooleanArg(cmd, 3);
                return;
            case 'p':
                animOffset = getIntArg(cmd,1);
                animCounter = getIntArg(cmd,2);
                flagAA = getBooleanArg(cmd, 3);
                armorImage = resourceLoader.loadImage("/moon.i");
                return;
            case 'q':
                configMax = getIntArg(cmd,1);
                configMin = getIntArg(cmd,2);
                // configMax 1 loads rain frames and any larger value loads snow frames. Zero or
                // less leaves iconFrames unchanged.
                if(configMax>0){
                    if(configMax==1){
                        iconFrames = new Image[2];
                        iconFrames[0] = imageLoader.loadImage("/rain1.i");
                        iconFrames[1] = imageLoader.loadImage("/rain2.i");
                        return;
                    }
                    iconFrames = new Image[2];
                    iconFrames[0] = imageLoader.loadImage("/snow1.i");
                    iconFrames[1] = imageLoader.loadImage("/snow2.i");
                    return;
                }
                return;
            case 'r':
                frameRate = getIntArg(cmd,1);
                return;
            case 's':
                battleLost = true;
                return;
            case 't':
                int index4 = getIntArg(cmd,1);
                int slot = heroList.count-1+index4;
                ((Character)actorPool.getByKey(slot)).action = (byte) parseDirection(getArgument(cmd,2).toLowerCase());
                ((Character)actorPool.getByKey(slot)).tickA = getIntArg(cmd,3);
                return;
            case 'u':
                barFrames = ScreenCanvas.splitImage(resourceLoader.loadImage("/key.i"), 0, 26, 14);
                animFrames = ScreenCanvas.splitImage(resourceLoader.loadImage("/x.i"), 0, 16, 16);
                pendingLevelKey = getArgument(cmd,1);
                return;
            case 'v':
                gaugeLabels = new String[getIntArg(cmd,1)];
                for (int i = 0; i < gaugeLabels.length; i++){
                    gaugeLabels[i] = getArgument(cmd,i+2);
                }
                return;
            case 'w':
                gaugeTips = new String[getIntArg(cmd,1)];
                for (int i = 0; i < gaugeTips.length; i++){
                    gaugeTips[i] = getArgument(cmd,i+2);
                }
                return;
            case 'x':
                difficulty2 = 1;
                caption = getArgument(cmd,1);
                // Trophy 29 is granted silently and only counts if it is within itemCounts.
                addTrophy(29,false);
                return;
            case 'y':
                // The tile frames are released so the collector can reclaim them.
                tileImages[0] = (Image[]) null;
                System.gc();
                return;
            case 'z':
                chargeTicks = getIntArg(cmd,1);
                return;
            case '0':
                enterMap(getIntArg(cmd, 1), getIntArg(cmd, 2));
                return;
            case '1':
                String first = getArgument(cmd,1);
                String second = getArgument(cmd,2);
                getIntArg(cmd, 3);
                showTextScreen(first,second);
                return;
            case '2':
                leaveScreen(getIntArg(cmd, 1));
                return;
            case '3':
                loadMap(getArgument(cmd,1), getArgument(cmd,2));
                return;
            case '4':
                int value = getIntArg(cmd,2);
                showMessage(getArgument(cmd, 1),value);
                clearBackground = getBooleanArg(cmd, 3);
                return;
            case '5':
                int index5 = getIntArg(cmd,1);
                flags[index5] = getBooleanArg(cmd,2);
                // Turning flag 3 on also sets elapsedTime to designWidth (600) and reloads actor
                // images. Turning it off only stores the flag.
                if(index5==3&&flags[3]){
                    elapsedTime = designWidth;
                    refreshActorImages();
                    return;
                }
                return;
            case '6':
                // currentLevel is kept in dialogBody before the current script is replaced.
                dialogBody = currentLevel;
                phase2 = 5;
                // parseScript resets lastMapId to 0 and phase2 to 3 on success. lastMapId is set
                // to -1 afterwards, so the cursor sits one before the new script's first line.
                parseScript(resourceLoader, getArgument(cmd, 1));
                lastMapId = -1;
                return;
            case '7':
                gameOver2 = true;
                return;
            case '8':
                // Assignment: name = operand, or name = operand <op> operand
                int leftValue;
                int rightValue;
                String[] operators = {"+", "-", "*", "/", "%"};
                String expr;
                // substring(1) drops the command character. The target is the text before '='.
                int targetIndex = indexOfName(getToken(expr = cmd.substring(1, cmd.length()), 1, "=").trim());
                int eqPos2 = expr.indexOf(61);
                int opPos = 0;
                int opIndex = -1;
                // Operators are tried in the order + - * / %, and only the first one found is
                // applied, so an expression holds at most one binary operation.
                for (int opScan = 0; opScan < operators.length; opScan++){
                    if((opPos = expr.indexOf(operators[opScan]))>=0){
                        opIndex = opScan;
                        break;
                    }
                }
                if(opIndex>=0){
                    String leftText = expr.substring(eqPos2+1, opPos).trim();
                    String rightText = expr.substring(opPos+1, expr.length()).trim();
                    int opA = 0;
                    int opB = 0;
                    // An operand is first looked up as a variable name. When that yields 0
                    // (unknown name or a variable holding 0), the text is parsed as an integer
                    // instead. For "8a=b*3" with b holding 4, a becomes 12.
                    if((leftValue=valueOfName(leftText))==0){
                        leftValue = parseIntSafe(leftText);
                    }
                    if((rightValue=valueOfName(rightText))==0){
                        rightValue = parseIntSafe(rightText);
                    }
                    int result = 0;
                    switch(opIndex){
                        case 0:
                            result = leftValue+rightValue;
                            break;
                        case 1:
                            result = leftValue-rightValue;
                            break;
                        case 2:
                            result = leftValue*rightValue;
                            break;
                        case 3:
                            if(rightValue!=0){
                                result = leftValue/rightValue;
                                break;
                            } else {
                                // On division by zero the result stays 0, and 0 is still stored in
                                // the target.
                                System.out.println("cmd error!");
                                break;
                            }
                        case 4:
                            result = leftValue%rightValue;
                            break;
                    }
                    setVariable(soundNames[targetIndex],result);
                    return;
                } else {
                    String rhsText;
                    // With no operator, a right-hand side that names a variable copies its value.
                    // Anything else is parsed as an integer.
                    if(indexOfName(rhsText=expr.substring(eqPos2+1,expr.length()).trim())>=0){
                        setVariable(soundNames[targetIndex],valueOfName(rhsText));
                        return;
                    }
                    setVariable(soundNames[targetIndex],parseIntSafe(rhsText));
                    return;
                }
            case '9':
                if(evaluateExpression(getArgument(cmd,1))){
                    findMenuIndex(getArgument(cmd,2));
                    return;
                }
                if(getArgument(cmd,2).length() > 0){
                    return;
                }
                // When the condition is false and no second argument is given, the cursor skips
                // forward to the next line that is exactly "a" and stops on it. 'a' itself is a
                // no-op that only ends the skipped block.
                for (int lineIndex = lastMapId; lineIndex < cachePool.count; lineIndex++){
                    if(((String)(String)cachePool.getByKey(lineIndex)).compareTo("a")==0){
                        return;
                    }
                    lastMapId++;
                }
                return;
            case ':':
                equipCursor = getIntArg(cmd,1);
                boolean flag3 = getBooleanArg(cmd,2);
                bulletCount = 0;
                if(flag3){
                    equipOpen = true;
                    return;
                } else {
                    equipOpen = false;
                    return;
                }
            case ';':
                // Setting phase2 to 5 and moving the cursor past the last line ends the running
                // script.
                phase2 = 5;
                lastMapId = cachePool.count;
                return;
            case '<':
                createRole(getIntArg(cmd,1),parseDirection(getArgument(cmd,2).toLowerCase()),getIntArg(cmd,3),getIntArg(cmd,4),getBooleanArg(cmd,5),getBooleanArg(cmd,6),getArgument(cmd,7),getArgument(cmd,8));
                return;
            case '=':
                selectItem(getIntArg(cmd,1),getIntArg(cmd,2),getIntArg(cmd,3));
                return;
            case '>':
                player.setAction(parseDirection(getArgument(cmd,1).toLowerCase()));
                return;
            case '?':
                setMapCell(getIntArg(cmd,1),getIntArg(cmd,2),getIntArg(cmd,3),getIntArg(cmd,4));
                refreshLayout();
                return;
            case '@':
                int index6 = getIntArg(cmd,1);
                if(!getBooleanArg(cmd,2)){
                    index6 = (heroList.count-1)+index6;
                }
                removeRole(index6);
                return;
            case 'A':
                int index7 = getIntArg(cmd,1);
                if(!getBooleanArg(cmd,3)){
                    index7 = (heroList.count-1)+index7;
                }
                getRoleById(index7).action = (byte) parseDirection(getArgument(cmd,2).toLowerCase());
                return;
            case 'B':
                actorIndex = getIntArg(cmd,1);
                if(!getBooleanArg(cmd,4)){
                    actorIndex = (heroList.count-1)+actorIndex;
                }
                startRoleMove(parseDirection(getArgument(cmd,2).toLowerCase()),getIntArg(cmd,3));
                return;
            case 'C':
                int index8 = getIntArg(cmd,1);
                if(!getBooleanArg(cmd,3)){
                    index8 = (heroList.count-1)+index8;
                }
                getRoleById(index8).canMove = getBooleanArg(cmd,2);
                return;
            case 'D':
                autoRepeat = false;
                getArgument(cmd,1);
                startFight();
                return;
            case 'E':
                openSelectedUnit();
                return;
            case 'F':
                // The current autoFight setting is saved in flagAD and autoFight is switched off
                // for this move of actor 0.
                flagAD = autoFight;
                if(flagAD){
                    autoFight = false;
                }
                actorIndex = 0;
                startRoleMove(parseDirection(getArgument(cmd,1).toLowerCase()),getIntArg(cmd,2));
                return;
            case 'H':
                // The player's frames and title are reset only when mode is non-zero. In
                // dialogMode the alternate sheet is used with speed 8.
                if(mode!=0){
                    player.frames = (Image[]) null;
                    if(player.frames==null){
                        if(dialogMode){
                            player.frames = ScreenCanvas.splitImage(imageLoader.loadImage("/rrr0.i"), 0, 22, 37);
                            player.speed = 8;
                        } else {
                            player.frames = ScreenCanvas.splitImage(imageLoader.loadImage("/r0.i"), 0, 22, 37);
                        }
                    }
                    player.kind = (byte) 0;
                    player.title = "亚奇";
                }
                startLevel(getArgument(cmd,1));
                return;
            case 'I':
                finishLoad();
                return;
            case 'K':
                int index9 = getIntArg(cmd,1);
                if(!getBooleanArg(cmd,3)){
                    index9 = (heroList.count-1)+index9;
                }
                getRoleById(index9).label = getArgument(cmd,2);
                return;
            case 'L':
                int index10 = getIntArg(cmd,1);
                if(!getBooleanArg(cmd,3)){
                    index10 = (heroList.count-1)+index10;
                }
                getRoleById(index10).subtitle = getArgument(cmd,2).trim();
                return;
            case 'M':
                switchLevel(getArgument(cmd,1));
                return;
            case 'N':
                addRecord((byte) getIntArg(cmd,1), (byte) getIntArg(cmd, 2), getBooleanArg(cmd,3));
                return;
            case 'O':
                addTrophy((byte) getIntArg(cmd,1),getBooleanArg(cmd,2));
                return;
            case 'P':
                battleWon = getBooleanArg(cmd,1);
                bufferImage = imageLoader.loadImage("/mk.i");
                return;
            case 'S':
                clearMapLabel(getIntArg(cmd,1),getIntArg(cmd,2));
                return;
            case 'T':
                // Any open player is closed and released before the new track is created, so only
                // one MidiPlayer is held at a time.
                if(soundPlayer!=null){
                    soundPlayer.close();
                    soundPlayer = null;
                    System.gc();
                }
                String name = getArgument(cmd,1);
                if(soundPlayer==null){
                    soundPlayer = new MidiPlayer(name,0);
                }
                soundPlayer.play();
                dirty = true;
                return;
            case 'U':
                canUseAll = true;
                return;
            case 'V':
                int index11 = 0;
                for (int i2 = 0; i2 < heroList.count; i2++){
                    byte kind = ((Character) heroList.getByKey(i2)).kind;
                    // Each hero's kind indexes the three-entry per-kind arrays. Its countsB value
                    // becomes its baseStrength.
                    baseStrength[kind] = countsB[kind];
                }
                return;
            case 'W':
                int delay;
                // A delay of 0 or less falls back to 1000.
                if((delay = getIntArg(cmd,1))<=0){
                    delay = 1000;
                }
                showMessage("",delay);
                return;
            case 'X':
                removeRole(findRoleIdByName(getArgument(cmd, 1)));
                return;
            case 'Y':
                actorIndex = findRoleIdByName(getArgument(cmd,1));
                startRoleMove(parseDirection(getArgument(cmd,2).toLowerCase()),getIntArg(cmd,3));
                return;
            case '[':
                String name2;
                // Unknown variable names are ignored.
                if(indexOfName(name2=getArgument(cmd,1))==-1){
                    return;
                }
                // The remainder lies strictly between -n and n, so the stored value is in 0..n-1.
                // With n 6 the result is 0 to 5.
                soundVolumes[indexOfName(name2)] = Math.abs(random.nextInt()%getIntArg(cmd,2));
                return;
            case '\\':
                // Box corners are given in tiles and stored in pixels: tile 3 with tileWidth 16
                // gives 48.
                boxX1 = getIntArg(cmd,1)*tileWidth;
                boxY1 = getIntArg(cmd,2)*tileHeight;
                boxX2 = getIntArg(cmd,3)*tileWidth;
                boxY2 = getIntArg(cmd,4)*tileHeight;
                pendingLevelKey = getArgument(cmd,5);
                // The bomb frames are loaded once and reused by later commands.
                if(actorFrames==null){
                    actorFrames = ScreenCanvas.splitImage(resourceLoader.loadImage("/bomb.i"), 0, 25, 25);
                    return;
                }
                return;
            case '^':
                int imageSlot = getIntArg(cmd,1);
                String name3 = getArgument(cmd,2);
                int slotA = getIntArg(cmd, 3);
                int slotB = getIntArg(cmd, 4);
                getIntArg(cmd, 5);
                setPendingImage(imageSlot,name3,slotA,slotB,getIntArg(cmd, 6),getIntArg(cmd, 7));
                return;
            case '_':
                soundPlayer.rewind();
                return;
            case '`':
                int count4 = getIntArg(cmd,1);
                levelNames = new String[count4];
                // levelScores starts as a new all-zero array sized like levelNames.
                levelScores = new int[count4];
                for (int i3 = 0; i3 < count4; i3++){
                    levelNames[i3] = getArgument(cmd,i3+2);
                }
                return;
            case '{':
                bagPage = getIntArg(cmd,1);
                bagSize = 0;
                bagFull = true;
                return;
            case '|':
                initConfirmMenu();
                return;
            case '}':
                addLoadedImage(getArgument(cmd,1), getIntArg(cmd,2), getIntArg(cmd,3));
                return;
            default:
                System.out.println("CER");
                return;
        }
    }

}
