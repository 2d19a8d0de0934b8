import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen
  extends ScreenCanvas
  implements Runnable
{
  public static boolean[] flags = new boolean[5];
  public boolean dirty;
  public static byte phase = 0;
  public static byte STATE_SELECT = 10;
  public static byte STATE_DETAIL = 20;
  public static int designWidth = 600;
  public static int designHeight = 900;
  public static int maxTime = 1200;
  public static int stage = 0;
  public static boolean inSpecialMode = false;
  public static byte mode = 0;
  public static boolean paused2 = false;
  public static boolean flagG = false;
  public static Image[] hudImages;
  public static Image[] bonusIcons;
  public static Image logoImage;
  public static Image shadowImage;
  public Image frameImage;
  public static int elapsedTime;
  public static boolean bonusActive = false;
  public static boolean buffActive = false;
  public static boolean dialogMode = false;
  public static boolean canUseAll = false;
  public int frameRate = 100;
  public String[] labels;
  public static int alpha = 133;
  public static int colorGreen = 0;
  public static int colorBlue = 0;
  public static int blue = 0;
  public int animTimer = 0;
  /**
   * X positions for the five equipment slot icons, paired by index with menuYPositions.
   */
  public static int[] menuPositions = { 100, 81, 62, 102, 86 };
  public static int[] menuYPositions = { 14, 34, 61, 50, 80 };
  public static byte[] cellFlags2;
  public static byte screenState;
  public static Image numberImage;
  public static Image arrowImage;
  public Image barImage;
  public Image arrowImage3;
  public Image[] dirIcons = new Image[4];
  public Image[][] tileImages = new Image[3][1];
  public static ResourceLoader resourceLoader;
  public static ResourceLoader imageLoader;
  public static int highlightColor = 65280;
  public byte returnState;
  public byte prevState;
  public int bannerY;
  public static Character player;
  public static BoundedSlots actorPool = new BoundedSlots(30);
  public static BoundedSlots heroList = new BoundedSlots(3);
  public int mapRows;
  public int tileHeight;
  public int cursorStep;
  public int cursorLimit;
  public boolean drawAllowed;
  public int selectedSlot;
  public static Random random = new Random();
  public boolean autoRepeat = true;
  public int ammo = 30;
  public int currentMember = 0;
  public static byte[][] cellFlags = new byte[3][5];
  public static byte[] itemSlots;
  public static int[] itemCounts;
  public byte difficulty = 1;
  public byte playerCount = 2;
  public int[] defenseStats = new int[3];
  public int[] leadMp = new int[3];
  public int[] atkValues = new int[3];
  public static int[] baseStrength = new int[3];
  public static int[] countsB = new int[3];
  public static int[] attackSpeed = new int[3];
  public static int[] countsC = new int[3];
  public static int[] countsD = new int[3];
  public static int[] armorValue = new int[3];
  public int[] attackBase = new int[3];
  public int[] cooldownValue = new int[3];
  public static int[] critFlag = new int[3];
  public ItemGrid actionMenu;
  public ItemGrid colorFader;
  public ItemGrid equipMenu;
  public ItemGrid itemEffect;
  public ItemGrid bagMenu;
  public ItemGrid confirmMenu;
  public ItemGrid exitMenu;
  public ItemGrid helpMenu;
  public ItemGrid battleMenu;
  public ItemGrid confirmMenu2;
  public ItemGrid iceEffect;
  public ItemGrid detailMenu;
  public ItemGrid spellMenu;
  public ItemGrid dialogMenu;
  public int[] attackerIndexes;
  public int selectedEnemy = -1;
  public boolean buffVisible = false;
  public byte[][] battleState = new byte[3][5];
  public byte[] formation = new byte[3];
  public String currentMessage = "";
  public int bagPage;
  public int bagSize;
  public boolean bagFull;
  public boolean equipOpen;
  public int boxX2;
  public static byte[] recordData = new byte[2];
  public int gaugeIndex = -1;
  public static Sprite cursorSprite;
  
  // Searches upward (or downward when from > until) for an item matching the slot and member
  // that the other members do not already use up, and stores it in cellFlags.
  private boolean assignSlot(int item, int member, int from, int until, int step)
  {
    // Clamps the range to -1 .. itemCounts.length, the two "no item" markers.
    if (from < -1) {
      from = -1;
    }
    if (until > itemCounts.length) {
      until = itemCounts.length;
    }
    int j = 1;
    // Searches backward when from > until. The step stays positive and is subtracted in the
    // backward loop.
    if (from > until) {
      j = -1;
    }
    if (j > 0)
    {
      for (int i = from; i < until; i += step) {
        // The item must be in stock and match the slot type. A member value of 9 lets any member
        // take it.
        if ((itemCounts[i] > 0) && (readMapCell(i, difficulty) == item) && ((readMapCell(i, playerCount) == member) || (readMapCell(i, playerCount) == 9)))
        {
          int num = 0;
          for (int i2 = 0; i2 < 3; i2++) {
            // Counts how many of the three members already hold item i in this slot type. The item
            // is only given out while that count is below its stock.
            if (cellFlags[i2][item] == i) {
              num++;
            }
          }
          if (num < itemCounts[i])
          {
            cellFlags[member][item] = ((byte)i);
            return true;
          }
        }
      }
    }
    else if (j < 0)
    {
      for (int i = from; i > until; i -= step) {
        if ((itemCounts[i] > 0) && (readMapCell(i, difficulty) == item) && ((readMapCell(i, playerCount) == member) || (readMapCell(i, playerCount) == 9)))
        {
          int num = 0;
          for (int i2 = 0; i2 < 3; i2++) {
            if (cellFlags[i2][item] == i) {
              num++;
            }
          }
          if (num < itemCounts[i])
          {
            cellFlags[member][item] = ((byte)i);
            return true;
          }
        }
      }
    }
    return false;
  }
  
  private void cycleItem(int delta)
  {
    int itemType = iceEffect.getSelectedIndex();
    byte memberId = getHero(currentMember).kind;
    byte old = cellFlags[memberId][itemType];
    // The old item's bonus is taken off before the slot changes and the new one's is added after,
    // so the member's stats never count both at once.
    applyBonus(memberId, old, itemType, -1);
    if (delta > 0)
    {
      // Slot values -1 and itemCounts.length both mean "no item" and sit at either end of the
      // range, so a forward search from the end wraps round to index 0.
      if (cellFlags[memberId][itemType] == itemCounts.length) {
        cellFlags[memberId][itemType] = -1;
      }
      assignSlot(itemType, memberId, cellFlags[memberId][itemType] + 1, itemCounts.length, 1);
    }
    else
    {
      if (cellFlags[memberId][itemType] == -1) {
        cellFlags[memberId][itemType] = ((byte)itemCounts.length);
      }
      // Walking back from slot 0 gives from == until == -1. The search then finds nothing, and the
      // slot wraps to itemCounts.length.
      assignSlot(itemType, memberId, cellFlags[memberId][itemType] - 1, -1, 1);
    }
    // If the search found nothing, the slot drops to "no item" at the end it was heading for. For
    // example, with four items, moving forward from slot 3 with no match gives -1, and the next
    // forward press searches from 0.
    if ((old == cellFlags[memberId][itemType]) && (delta > 0)) {
      cellFlags[memberId][itemType] = -1;
    } else if (old == cellFlags[memberId][itemType]) {
      cellFlags[memberId][itemType] = ((byte)itemCounts.length);
    }
    applyBonus(memberId, cellFlags[memberId][itemType], itemType, 1);
  }
  
  private ItemGrid createActionPanel()
  {
    Image[] portraits = getUnlockedImages();
    ItemGrid menu = new ItemGrid(portraits, 0, 0, 2, 4);
    menu.cellW = 25;
    menu.cellH = 25;
    // The grid holds itemCounts itself, so count changes show without rebuilding it.
    menu.optionValues = itemCounts;
    menu.framed = false;
    return menu;
  }
  
  // Rotates frames and titles of the first three actors by one place.
  private static void rotateMembersForward()
  {
    // Swaps only frames and titles, never stats. Actor keys 0 to 2 must all exist.
    Character c1 = (Character)actorPool.getByKey(0);
    Character c2 = (Character)actorPool.getByKey(1);
    Character c3 = (Character)actorPool.getByKey(2);
    Image[] tmp = c1.frames;
    String tmpTitle = c1.title;
    c1.frames = null;
    if (c1.frames == null) {
      c1.frames = c2.frames;
    }
    c1.title = c2.title;
    c2.frames = null;
    if (c2.frames == null) {
      c2.frames = c3.frames;
    }
    c2.title = c3.title;
    c3.frames = null;
    if (c3.frames == null) {
      c3.frames = tmp;
    }
    c3.title = tmpTitle;
  }
  
  // Rotates the three members together with all their stats and advances the mode.
  private void rotateMembersBackward()
  {
    // The members cannot rotate while any transformation is active.
    if ((!buffActive) && (!bonusActive) && (!dialogMode))
    {
      Character c1 = (Character)actorPool.getByKey(0);
      Character c2 = (Character)actorPool.getByKey(1);
      Character c3 = (Character)actorPool.getByKey(2);
      Image[] tmp = c1.frames;
      String tmpTitle = c1.title;
      int tmpAtkValue = defenseStats[0];
      int tmpLeadMp = leadMp[0];
      int tmpAtk = atkValues[0];
      
      int tmpB = baseStrength[0];
      int tmpCountB = countsB[0];
      int tmpAtt = attackSpeed[0];
      
      int tmpCountC = countsC[0];
      int tmpCountD = countsD[0];
      int tmpAcu = armorValue[0];
      int tmpAttB = attackBase[0];
      
      int tmpCD = cooldownValue[0];
      int tmpCrit = critFlag[0];
      
      // The battleState rows move by reference, so each member keeps its own row array.
      byte[] tmpState = battleState[0];
      byte tmpForm = formation[0];
      
      c1.frames = null;
      if (c1.frames == null) {
        c1.frames = c2.frames;
      }
      c1.title = c2.title;
      defenseStats[0] = defenseStats[1];
      leadMp[0] = leadMp[1];
      atkValues[0] = atkValues[1];
      
      baseStrength[0] = baseStrength[1];
      countsB[0] = countsB[1];
      attackSpeed[0] = attackSpeed[1];
      
      countsC[0] = countsC[1];
      countsD[0] = countsD[1];
      armorValue[0] = armorValue[1];
      attackBase[0] = attackBase[1];
      
      cooldownValue[0] = cooldownValue[1];
      critFlag[0] = critFlag[1];
      
      battleState[0] = battleState[1];
      formation[0] = formation[1];
      
      c2.frames = null;
      if (c2.frames == null) {
        c2.frames = c3.frames;
      }
      c2.title = c3.title;
      defenseStats[1] = defenseStats[2];
      leadMp[1] = leadMp[2];
      atkValues[1] = atkValues[2];
      
      baseStrength[1] = baseStrength[2];
      countsB[1] = countsB[2];
      attackSpeed[1] = attackSpeed[2];
      
      countsC[1] = countsC[2];
      countsD[1] = countsD[2];
      armorValue[1] = armorValue[2];
      attackBase[1] = attackBase[2];
      
      cooldownValue[1] = cooldownValue[2];
      critFlag[1] = critFlag[2];
      
      battleState[1] = battleState[2];
      formation[1] = formation[2];
      
      c3.frames = null;
      if (c3.frames == null) {
        c3.frames = tmp;
      }
      c3.title = tmpTitle;
      defenseStats[2] = tmpAtkValue;
      leadMp[2] = tmpLeadMp;
      atkValues[2] = tmpAtk;
      
      baseStrength[2] = tmpB;
      countsB[2] = tmpCountB;
      attackSpeed[2] = tmpAtt;
      
      countsC[2] = tmpCountC;
      countsD[2] = tmpCountD;
      armorValue[2] = tmpAcu;
      attackBase[2] = tmpAttB;
      
      cooldownValue[2] = tmpCD;
      critFlag[2] = tmpCrit;
      
      battleState[2] = tmpState;
      formation[2] = tmpForm;
      
      // mode counts rotations modulo 3 (0, 1, 2, 0, ...). The portrait tables in the item screen
      // use it to tell which portrait each slot now shows.
      mode = ((byte)(mode + 1));
      if (mode == 3) {
        mode = 0;
      }
    }
  }
  
  public final void onMenuAction(Object caller, int index)
  {
    if ((ItemGrid)caller == confirmMenu)
    {
      switch (index)
      {
      case 0: 
        confirmMenu = null;
        screenState = 11;
        
        // Refilling costs 30. If fewer than 30 remain, the menu still closes but nothing is spent.
        if (ammo - 30 < 0)
        {
          showMessage("真遗憾，钱不够！", 2000);
          return;
        }
        ammo -= 30;
        int tmp = 0;
        for (int i = 0; i < heroList.count; i++)
        {
          byte heroType = ((Character)heroList.getByKey(i)).kind;
          // Current strength is set to its maximum, countsB, for each hero kind in the party.
          baseStrength[heroType] = countsB[heroType];
          showMessage("全员生命值加满！", 2000);
        }
        return;
      case 1: 
        confirmMenu = null;
        screenState = 11;
        return;
      }
    }
    else if ((ItemGrid)caller == helpMenu)
    {
      switch (index)
      {
      case 0: 
        helpMenu = null;
        screenState = 11;
        // The bag fields are reset only when a transformation goes ahead. In mode 0 that needs
        // elapsedTime to reach designHeight (900).
        if ((mode != 0) || ((mode == 0) && (elapsedTime >= designHeight)))
        {
          bagPage = 5;
          bagSize = 0;
          bagFull = true;
        }
        if (mode == 0)
        {
          if (elapsedTime >= designHeight)
          {
            dialogMode = true;
            player.frames = null;
            if (player.frames == null)
            {
              player.frames = ScreenCanvas.splitImage(imageLoader.loadImage("/rrr0.i"), 0, 22, 37);
              
              player.speed = 8;
            }
          }
          else
          {
            showMessage("深夜才能变身！", 2000);
            return;
          }
        }
        else if (mode == 1)
        {
          if (!buffActive)
          {
            buffActive = true;
            player.frames = null;
            if (player.frames == null) {
              player.frames = ScreenCanvas.splitImage(imageLoader.loadImage("/small.i"), 0, 10, 12);
            }
            setVariable("small", 1);
          }
        }
        else if (mode == 2)
        {
          bonusActive = true;
          player.speed = 4;
        }
        return;
      case 1: 
        helpMenu = null;
        screenState = 11;
        return;
      }
    }
    else if ((ItemGrid)caller == exitMenu)
    {
      switch (index)
      {
      case 0: 
        if (mode == 0)
        {
          dialogMode = false;
          player.frames = null;
          if (player.frames == null)
          {
            player.frames = ScreenCanvas.splitImage(imageLoader.loadImage("/rr0.i"), 0, 22, 37);
            
            player.speed = 4;
          }
        }
        else if (mode == 1)
        {
          if (buffActive) {
            // While canUseAll is set, the small form cannot be undone.
            if (canUseAll)
            {
              showMessage("这里不能变回去！", 2000);
            }
            else
            {
              buffActive = false;
              player.frames = null;
              if (player.frames == null) {
                player.frames = ScreenCanvas.splitImage(imageLoader.loadImage("/r1.i"), 0, 23, 37);
              }
              setVariable("small", 0);
            }
          }
        }
        else if (mode == 2)
        {
          bonusActive = false;
          // Leaving the mode 2 form sends play to stage 30.
          inSpecialMode = true;
          stage = 30;
        }
      // Case 0 falls through here, so the menu closes whether or not the player changed back.
      case 1: 
        exitMenu = null;
        screenState = 11;
        return;
      }
    }
    else if ((ItemGrid)caller == confirmMenu2)
    {
      if (index == 0)
      {
        // screenState is restored first, so the checks below pick the menu that belongs to the
        // restored state.
        screenState = prevState;
        drawAllowed = true;
        confirmMenu2 = null;
        System.gc();
        if (buffVisible)
        {
          if (dialogMenu != null)
          {
            dialogMenu.activate();
            return;
          }
        }
        else
        {
          if ((screenState == 32) && (selectedEnemy < 0))
          {
            spellMenu.activate();
            return;
          }
          if (screenState == 22)
          {
            equipMenu.activate();
            return;
          }
          if (screenState == 23)
          {
            detailMenu.activate();
            return;
          }
          if ((screenState == 19) && (battleMenu != null) && (selectedEnemy < 0))
          {
            battleMenu.activate();
            return;
          }
        }
      }
    }
    else
    {
      if ((ItemGrid)caller == itemEffect)
      {
        switch (index)
        {
        case 0: 
          dirIcons[0] = imageLoader.loadImage("/role.i");
          tileImages[0] = ScreenCanvas.splitImage(dirIcons[0], 0, 18, 15);
          
          tileImages[1] = new Image[heroList.count];
          tileImages[2] = ScreenCanvas.splitImage(imageLoader.loadImage("/arm.i"), 0, 16, 16);
          if (mode == 0)
          {
            for (int i = 0; i < tileImages[1].length; i++) {
              tileImages[1][i] = tileImages[0][getHero(i).kind];
            }
          }
          else if (mode == 1)
          {
            // After one rotation, slot 0 holds what was member 1, so it shows portrait 1. Modes 1
            // and 2 assume exactly three heroes.
            tileImages[1][0] = tileImages[0][1];
            tileImages[1][1] = tileImages[0][2];
            tileImages[1][2] = tileImages[0][0];
          }
          else if (mode == 2)
          {
            tileImages[1][0] = tileImages[0][2];
            tileImages[1][1] = tileImages[0][0];
            tileImages[1][2] = tileImages[0][1];
          }
          dirIcons[1] = imageLoader.loadImage("/mo.i");
          dirIcons[2] = imageLoader.loadImage("/st.i");
          dirIcons[3] = imageLoader.loadImage("/p.i");
          arrowImage = imageLoader.loadImage("/ar.i");
          numberImage = imageLoader.loadImage("/num.i");
          
          Image[] slotIcons = new Image[5];
          iceEffect = new ItemGrid(slotIcons, 0, 0, 5, 1);
          iceEffect.setPositions(menuPositions, menuYPositions);
          iceEffect.activate();
          iceEffect.refresh();
          refreshEquipIcons(0);
          screenState = 20;
          return;
        case 1: 
          boolean canEquip = hasUnlockedUnit();
          int count = 0;
          if (!canEquip)
          {
            showMessage("没有任何物品", 1500);
            return;
          }
          if (tileImages[1] != null)
          {
            tileImages[1] = null;
            System.gc();
          }
          initDetailMenu();
          return;
        case 2: 
          tileImages[0] = null;
          tileImages[0] = ScreenCanvas.splitImage(imageLoader.loadImage("/role.i"), 0, 18, 15);
          tileImages[1] = new Image[heroList.count];
          if (mode == 0)
          {
            for (int i = 0; i < tileImages[1].length; i++) {
              tileImages[1][i] = tileImages[0][getHero(i).kind];
            }
          }
          else if (mode == 1)
          {
            tileImages[1][0] = tileImages[0][1];
            tileImages[1][1] = tileImages[0][2];
            tileImages[1][2] = tileImages[0][0];
          }
          else if (mode == 2)
          {
            tileImages[1][0] = tileImages[0][2];
            tileImages[1][1] = tileImages[0][0];
            tileImages[1][2] = tileImages[0][1];
          }
          openLevelMenu(0, 0);
          return;
        case 3: 
          currentMessage = questTexts[frameRate];
          showMessage(currentMessage, 3000);
          return;
        case 4: 
          // returnState is set first, so the main menu knows to come back to state 16.
          returnState = 16;
          initMainMenu();
        }
        return;
      }
      if ((ItemGrid)caller == bagMenu)
      {
        switch (index)
        {
        case 0: 
          bagMenu = null;
          screenState = 11;
          return;
        case 1: 
          // Saving is refused while any special form or the equip screen is active. The bag menu
          // closes either way.
          if ((buffActive) || (bonusActive) || (dialogMode) || (equipOpen)) {
            showMessage("特殊状态不能保存", 2000);
          } else {
            saveGame();
          }
          bagMenu = null;
          if (itemEffect != null)
          {
            itemEffect = null;
          }
          System.gc();
          return;
        case 2: 
          initTitleMenu();
          return;
        case 3: 
          screenState = -1;
          itemEffect = null;
          
          System.gc();
          leaveScreen(0);
        }
        return;
      }
      if ((ItemGrid)caller == colorFader)
      {
        switch (index)
        {
        case 4: 
          // Passes the opposite of the stored sound flag, so each press toggles music.
          setMusicEnabled(recordData[0] != 1);
          refreshSoundMenu();
          return;
        case 5: 
          // These match the field defaults, so the option returns the colours to their start.
          alpha = 133;
          colorGreen = 0;
          colorBlue = 0;
          blue = 0;
        }
      }
      else
      {
        byte nextState;
        if ((ItemGrid)caller == battleMenu)
        {
          switch (index)
          {
          case 0: 
            selectNextSprite();
            return;
          case 1: 
            openLevelMenu(attackerIndexes[0], 1);
            return;
          case 2: 
            gaugeIndex = attackerIndexes[0];
            retireFrontUnit();
            clearLayers();
            drawAllowed = true;
            return;
          case 3: 
            boolean ok = hasUnlockedUnit();
            int count = 0;
            if (!ok)
            {
              showMessage("没有任何物品", 1500);
              setState(3);
              // With no usable items, play stays in battle state 19.
              nextState = 19;
              break;
            }
            tileImages[1] = null;
            System.gc();
            initDetailMenu();
            return;
          case 4: 
            // nextInt() can be negative, so % 2 gives -1, 0 or 1. Only even values count, so a
            // retreat succeeds about half the time, and only while autoRepeat is set.
            if ((random.nextInt() % 2 == 0) && (autoRepeat))
            {
              phase = 0;
              paused2 = false;
              flagG = false;
              reviveHeroes();
              
              resetLevel();
              clearPool();
              System.gc();
              nextState = 11;
            }
            else
            {
              drawAllowed = true;
              showMessage("撤退失败！", 500);
              retireFrontUnit();
              clearLayers();
              setState(3);
              nextState = 19;
            }
            break;
          default: 
            return;
          }
          screenState = nextState;
          return;
        }
        if ((ItemGrid)caller == detailMenu)
        {
          if ((itemSlots[detailMenu.getSelectedIndex()] >= 0) && (itemCounts[itemSlots[detailMenu.getSelectedIndex()]] > 0))
          {
            // Items of kind 8 (map column 1) cannot be used from the bag.
            if (readMapCell(itemSlots[detailMenu.getSelectedIndex()], 1) == 8) {
              return;
            }
            labels = new String[heroList.count];
            for (int i = 0; i < heroList.count; i++)
            {
              Character tempPlayer = (Character)heroList.getByKey(i);
              labels[i] = tempPlayer.title;
            }
            // Opens a member picker placed relative to the scroll position, so the player can
            // choose who receives the item.
            equipMenu = new ItemGrid(null, labels, 0, 0, heroList.count, 1, 63);
            
            equipMenu.cellH = 20;
            equipMenu.cellW = 63;
            equipMenu.originX = (scrollX + 30);
            equipMenu.originY = (scrollY + 50);
            equipMenu.computeSize();
            equipMenu.placeBox();
            equipMenu.resetCursor();
            equipMenu.activate();
            screenState = 22;
            return;
          }
        }
        else if ((ItemGrid)caller == equipMenu)
        {
          byte place2 = itemSlots[detailMenu.getSelectedIndex()];
          int idx = equipMenu.getSelectedIndex();
          // Column 1 gives the effect: 5 heals, 6 raises the stat capped by countsC, and 7 does
          // both.
          if ((place2 >= 0) && (readMapCell(place2, 1) >= 5) && (readMapCell(place2, 1) <= 7))
          {
            if (readMapCell(place2, 1) == 5) {
              healMember(idx, place2);
            } else if (readMapCell(place2, 1) == 6) {
              boostDefense(idx, place2);
            } else if (readMapCell(place2, 1) == 7)
            {
              healMember(idx, place2);
              boostDefense(idx, place2);
            }
            itemCounts[place2] -= 1;
            // When the stock runs out, the bag slot and its icon are cleared, so the item cannot
            // be picked again.
            if (itemCounts[place2] <= 0)
            {
              itemCounts[place2] = 0;
              itemSlots[detailMenu.getSelectedIndex()] = -1;
              detailMenu.icons[detailMenu.getSelectedIndex()] = null;
              detailMenu.optionValues = itemCounts;
            }
          }
          if (equipMenu != null)
          {
            equipMenu = null;
            System.gc();
          }
          detailMenu.activate();
          screenState = 23;
        }
      }
    }
  }
  
  private static void healMember(int memberIndex, int itemIndex)
  {
    // Stats are indexed by hero kind, not by party slot. The heal adds map column 5 and is capped
    // at the maximum in countsB.
    byte heroType = ((Character)heroList.getByKey(memberIndex)).kind;
    baseStrength[heroType] += readMapCell(itemIndex, 5);
    if (baseStrength[heroType] > countsB[heroType]) {
      baseStrength[heroType] = countsB[heroType];
    }
  }
  
  private static void boostDefense(int memberIndex, int itemIndex)
  {
    byte heroType = ((Character)heroList.getByKey(memberIndex)).kind;
    // Adds map column 6, capped at countsC for this hero kind.
    attackSpeed[heroType] += readMapCell(itemIndex, 6);
    if (attackSpeed[heroType] > countsC[heroType]) {
      attackSpeed[heroType] = countsC[heroType];
    }
  }
}
