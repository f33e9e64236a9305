/*
 * Shows a full-screen menu of link options read from application properties. init opens /dataIGP
 * and has loadUrls fill urls, optionIds and the two item lists; begin resets navigation and takes
 * the menu sprite, background and graphics from Game. handleKey and paint are then called each
 * frame: in state 0 each handleKey call runs one loadStep, and state 1 handles browsing, while
 * paint redraws the page into the background only when needsRedraw is set. Choosing an entry
 * stores its URL in selectedUrl for destroyApp to open, and input 26 leads to state 3, where
 * release frees the sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class OptionMenu
  implements MenuConstants
{
  static BackdropImage labels;
  static BackdropImage activeLabels;
  /**
   * Byte cursor shared by readShort and loadSprite; reset to 0 before each block is parsed.
   */
  static int readPos;
  static int pressFrames;
  static boolean prevPressed;
  static boolean nextPressed;
  static String selectedUrl = null;
  static boolean active;
  /**
   * 0 while loading step by step, 1 while browsing, 3 to release and leave; no other value is
   * assigned.
   */
  static int state;
  static int currentOption;
  /**
   * Index into optionIds; layoutSelection turns it into currentOption.
   */
  static int cursor;
  /**
   * Load step counter; begin sets it to -1 so the first handleKey call runs step 0.
   */
  static int tick;
  static int delay;
  static int optionCount;
  /**
   * Ids 0 to 6 accepted by loadUrls, in ascending order; only the first optionCount entries are
   * valid.
   */
  static int[] optionIds;
  static Image background;
  static Graphics screenGraphics;
  static boolean needsRedraw;
  static BackdropImage[] optionIcons;
  static BackdropImage[] arrows;
  static BackdropImage[][] itemSprites;
  /**
   * Row 0 serves option 3 and row 1 option 4: accepted URLs and, in itemIndexes, each one's
   * position in gameProps.
   */
  static String[][] itemKeys;
  static int[][] itemIndexes;
  static int group3Count;
  static int group4Count;
  static int group;
  static int itemCount;
  static int sectionBase;
  static int visibleRows;
  static int scrollOffset;
  static int selectedIndex;
  static String[] urls;
  static boolean hasLink;
  static boolean canSelect;
  static boolean isListType;
  static int titleId;
  static int boxWidth;
  static int boxHeight;
  static int boxX;
  static int boxY;
  /**
   * True when the last name in loadUrls' property list parses to 1.
   */
  static boolean orangeMode;
  
  // Vertical gradient that runs from startColor to endColor at mid-screen, then back again.
  private static void drawGradient(Graphics gfx, int x, int y, int w, int h, int startColor, int endColor)
  {
    // Red is taken by shifting only, so colours must be 0xRRGGBB with the top byte zero.
    int startR = startColor >> 16;
    int startG = (startColor >> 8) & 0xFF;
    int startB = startColor & 0xFF;
    int endR = endColor >> 16;
    int endG = (endColor >> 8) & 0xFF;
    int endB = endColor & 0xFF;
    
    // Clamps the band so no line is drawn past the bottom or right edge.
    if (y + h > Game.screenHeight) {h = Game.screenHeight - y;}
    if (x + w > Game.screenWidth) {w = Game.screenWidth - x;}
    
    int deltaR = endR - startR;
    int deltaG = endG - startG;
    int deltaB = endB - startB;
    
    int currentR = startR;
    int currentG = startG;
    int currentB = startB;
    
    int temp = 0;
    // With screenHeight 200, row 40 gets start + delta*40/100; row 100 switches to the end colour,
    // and row 150 gets end - delta*50/100, halfway back to the start.
    for (int lineY = y; lineY < y + h; lineY++)
    {
      if (lineY < Game.screenHeight / 2)
      {
        temp = lineY;
      }
      else if (lineY == Game.screenHeight / 2) 
      {
        currentR = endR;
        currentG = endG;
        currentB = endB;
        temp = 0;
      }
      else
      {
        temp = Game.screenHeight / 2 - lineY;
      }
      
      gfx.setColor(currentR + deltaR * temp / (Game.screenHeight / 2), currentG + deltaG * temp / (Game.screenHeight / 2), currentB + deltaB * temp / (Game.screenHeight / 2));
      gfx.drawLine(x, lineY, x + w, lineY);
    }
  }
  
  /**
   * Reads an unsigned little-endian 16-bit value and advances readPos by two; bytes 0x10 0x02 give
   * 0x0210 = 528.
   */
  private static int readShort(byte[] data)
  {
    int val = (data[(readPos++)] & 0xFF) + ((data[(readPos++)] & 0xFF) << 8);
    
    return val;
  }
  
  /**
   * Reads a two-byte size and has the sprite parse the data after it, then moves readPos past size
   * bytes so the next sprite in the same block starts right after. Mode 0 loads directly; other
   * modes configure the sprite first and call applyScaling.
   */
  private static BackdropImage loadSprite(BackdropImage sprite, byte[] data, int mode, int count)
  {
    int size = readShort(data);
    if (mode != 0)
    {
      sprite.configure(mode, mode == 3, 5);
      sprite.loadFrom(data, readPos);
      sprite.applyScaling();
    }
    else
    {
      sprite.loadFrom(data, readPos);
    }
    // Mode 3 sprites are finished by applyScaling and get no entries; other modes get count entries
    // added from count-1 down to 0.
    if (mode != 3) {
      while (count-- > 0) {
        sprite.prepareFrames(count, 0, -1, -1);
      }
      sprite.clearPixelData();
    }
    readPos += size;
    return sprite;
  }
  
  public static void init()
  {
    // If /dataIGP can't be opened, active stays false, handleKey returns true and paint draws
    // nothing.
    active = Game.openResource("/dataIGP", false);
    if (active) {
      loadUrls();
    }
    // With tick starting at -1, handleKey runs loadStep for steps 0 to 10 and switches to state 1
    // on the following call.
    delay = 10;
  }
  
  private static void loadUrls()
  {
    String[] propNames = { "URL-MMN", "URL-GANG", "URL-RF07", "URL-SPORTS", "URL-OPERATOR", "URL-ORANGE" };
    String[][] gameProps = {
      { "URL-WH-SPTM", "URL-WH-AMAR", "URL-WH-LOST", "URL-WH-TO07", "URL-WH" }, 
      { "URL-BS-BBRK", "URL-BS-MDPL", "URL-BS-BRBO", "URL-BS" } 
    };
    
    optionCount = 0;
    optionIds = new int[7];
    urls = new String[7];
    
    itemKeys = new String[2][];
    itemIndexes = new int[2][];
    
    itemKeys[0] = new String[5];
    itemIndexes[0] = new int[5];
    itemKeys[1] = new String[4];
    itemIndexes[1] = new int[4];
    
    int orangeVal = 0;
    try
    {
      // On device class 1 model 14 no property is read: orangeVal stays 0 and every URL is null.
      if ((Game.deviceClass == 1) && (Game.deviceModel == 14)) {
        orangeVal = 0;
      } else {
        // A missing or non-numeric value throws, which is caught and leaves orangeVal at 0.
        orangeVal = Integer.parseInt(GloftA33D.instance.getAppProperty(propNames[(propNames.length - 1)]));
      }
    }
    catch (Exception localException1) {}
    
    orangeMode = orangeVal == 1;
    
    int propIdx = 0;
    for (int i = 0; i < 7; i++)
    {
      if (orangeMode)
      {
        // In orange mode id 5 is dropped and its property name skipped, so id 6 still reads its
        // own name; ids 3 and 4 are dropped too.
        if (i == 5)
        {
          propIdx++;
          continue;
        }
        if ((i == -1) || (i == 3) || (i == 4)) {
          continue;
        }
      }
      int subType = 0;
      // Ids 0, 1, 2, 5 and 6 each read the next name of propNames; ids 3 and 4 collect list items
      // instead.
      if ((i != -1) && (i != 3) && (i != 4))
      {
        if ((Game.deviceClass == 1) && (Game.deviceModel == 14)) {
          urls[i] = null;
        } else {
          urls[i] = GloftA33D.instance.getAppProperty(propNames[(propIdx++)]);
        }
        // A trimmed value of at least two characters is kept unless it is DEL, which leaves the
        // option out.
        if ((urls[i] != null) && (urls[i].length() >= 2))
        {
          urls[i] = urls[i].trim();
          if (urls[i].toUpperCase().compareTo("DEL") != 0)
          {
            // Only id 5 needs more than two characters and a value other than NO to be listed; ids
            // 0, 1, 2 and 6 are listed either way, and NO just gives them a null URL.
            if ((i != 6) && (i == 5))
            {
              if ((urls[i].length() > 2) && (urls[i].toUpperCase().compareTo("NO") != 0)) {
                optionIds[(optionCount++)] = i;
              } else {
                urls[i] = null;
              }
            }
            else
            {
              optionIds[(optionCount++)] = i;
              if (urls[i].toUpperCase().compareTo("NO") == 0) {
                urls[i] = null;
              }
            }
          }
        }
        else
        {
          // A missing or too short value still lists ids 0, 1, 2 and 6 with no URL; id 5 is left
          // out.
          urls[i] = null;
          if (i != 5) {
            optionIds[(optionCount++)] = i;
          }
        }
      }
      else
      {
        if (i == 4) {
          subType = 1;
        }
        int count = 0;
        String url = null;
        for (int j = 0; j < gameProps[subType].length; j++)
        {
          if ((Game.deviceClass == 1) && (Game.deviceModel == 14)) {
            url = null;
          } else {
            url = GloftA33D.instance.getAppProperty(gameProps[subType][j]);
          }
          // An item counts only if its trimmed value is longer than two characters and is neither
          // DEL nor NO.
          if ((url != null) && ((url = url.trim()).length() > 2) && (url.toUpperCase().compareTo("DEL") != 0) && (url.toUpperCase().compareTo("NO") != 0))
          {
            itemKeys[subType][count] = url;
            itemIndexes[subType][(count++)] = j;
          }
        }
        // A list option is listed only when at least one item was accepted; its item count goes to
        // group3Count or group4Count.
        if (count > 0)
        {
          optionIds[(optionCount++)] = i;
          if (i == 3) {
            group3Count = count;
          }
          if (i == 4) {
            group4Count = count;
          }
        }
      }
    }
    active = optionCount > 0;
  }
  
  /**
   * Resets navigation to the first listed option and sets tick to -1, so loading starts again at
   * step 0.
   */
  public static void begin(String url, int param)
  {
    tick = -1;
    state = 0;
    cursor = 0;
    currentOption = optionIds[0];
    scrollOffset = 0;
    selectedIndex = 0;
    labels = Game.menuSprite;
    activeLabels = labels;
    background = Game.menuBackground;
    screenGraphics = Game.menuGraphics;
  }
  
  private static boolean containsOption(int opt)
  {
    boolean found = false;
    for (int i = 0; i < optionCount; i++) {
      if (optionIds[i] == opt)
      {
        found = true;
        break;
      }
    }
    return found;
  }
  
  /**
   * Does one part of asset loading per call. Step 0 allocates the arrays, 1 reopens /dataIGP and 2
   * reads three arrows from block 0. Steps 3 to 5 read the icons of ids 0 to 2 from blocks 1 to 3,
   * 6 and 7 read the item sprites from blocks 4 and 5, 8 and 9 read icons 5 and 6, and 10 calls
   * Game.cleanup.
   */
  private static void loadStep(int step)
  {
    readPos = 0;
    int resId = step - 3;
    int strIdx = 0;
    int sprIdx = 0;
    int count = 0;
    // Steps 4 to 9 give resId 1 to 6. A step whose id is not listed returns early; a listed one
    // first gets arrows[1] as its icon. Options 3 and 4, and 6 outside orange mode, keep that
    // icon.
    if ((resId > 0) && (resId < 7))
    {
      if (!containsOption(resId)) {
        return;
      }
      optionIcons[resId] = arrows[1];
    }
    switch (step)
    {
    case 0: 
      optionIcons = new BackdropImage[7];
      arrows = new BackdropImage[3];
      
      itemSprites = new BackdropImage[2][];
      itemSprites[0] = new BackdropImage[5];
      itemSprites[1] = new BackdropImage[4];
      break;
    case 1: 
      Game.openResource("/dataIGP", true);
      break;
    case 2: 
    {
      byte[] res = Game.readBlock(0, false);
      readPos = 0;
      for (int i = 0; i < 3; i++)
      {
        arrows[i] = new BackdropImage();
        // arrows[0] is prepared with count 2 and the others with 1; paint draws sequences 0 and 1
        // of arrows[0] as the side arrows.
        arrows[i] = loadSprite(arrows[i], res, 0, i == 0 ? 2 : 1);
      }
      break;
    }
    case 3: 
    case 4: 
    case 5: 
    {
      byte[] res = Game.readBlock(1 + resId, false);
      optionIcons[resId] = new BackdropImage();
      optionIcons[resId] = loadSprite(optionIcons[resId], res, 3, 1);
      break;
    }
    // Step 6 sets the group 0 values and falls into step 7's code, which replaces them for group
    // 1.
    case 6: 
      count = 4;
      sprIdx = 4;
    case 7: 
    {
      if (step == 7)
      {
        strIdx = 1;
        count = 3;
        sprIdx = 5;
      }
      byte[] res = Game.readBlock(sprIdx, false);
      int i;
      for (i = 0; i < count; i++)
      {
        itemSprites[strIdx][i] = new BackdropImage();
        itemSprites[strIdx][i] = loadSprite(itemSprites[strIdx][i], res, 0, 1);
      }
      // The slot after the loaded sprites gets arrows[2]: index 4 in group 0 and index 3 in group
      // 1, so every gameProps position has a sprite.
      itemSprites[strIdx][i] = arrows[2];
      break;
    }
    case 8: 
    {
      byte[] res = Game.readBlock(6, false);
      optionIcons[5] = new BackdropImage();
      optionIcons[5] = loadSprite(optionIcons[5], res, 3, 1);
      break;
    }
    case 9: 
      if (orangeMode)
      {
        byte[] res = Game.readBlock(7, false);
        optionIcons[6] = new BackdropImage();
        optionIcons[6] = loadSprite(optionIcons[6], res, 3, 1);
      }
      break;
    case 10: 
      Game.cleanup();
    }
  }
  
  /**
   * Drops sprite references before System.gc. A full release also drops the arrows, the arrays
   * themselves, background and screenGraphics, and clears activeLabels when Game.exitMode is 2.
   */
  private static void release(boolean full)
  {
    if (full)
    {
      Game.cleanup();
      if (Game.exitMode == 2) {
        activeLabels = null;
      }
      for (int i = 0; i < 3; i++) {
        arrows[i] = null;
      }
      arrows = null;
    }
    for (int i = 0; i < 7; i++) {
      optionIcons[i] = null;
    }
    if (full) {
      optionIcons = null;
    }
    for (int j = 0; j < itemSprites.length; j++) {
      if (itemSprites[j] != null) {
        for (int i = 0; i < itemSprites[j].length; i++) {
          itemSprites[j][i] = null;
        }
      }
    }
    if (full) {
      itemSprites = (BackdropImage[][])null;
    }
    if (full)
    {
      background = null;
      screenGraphics = null;
    }
    System.gc();
  }
  
  /**
   * Returns true when the menu is inactive or once state 3 has released everything; otherwise it
   * returns false.
   */
  public static boolean handleKey(int input)
  {
    if (!active) {
      return true;
    }
    switch (state)
    {
    case 0: 
      // Post-increment: old tick values -1 to 9 load steps 0 to 10, and the call that sees 10 lays
      // out the first option.
      if (tick++ >= delay)
      {
        layoutSelection();
        state = 1;
        needsRedraw = true;
      }
      else
      {
        loadStep(tick);
      }
      break;
    case 1: 
      switch (input)
      {
      // The next call takes the state 3 branch, which releases everything and returns true.
      case 26: 
        state = 3;
        break;
      case 5: 
      case 23: 
        if (optionCount <= 1) {
          break;
        }
        // Moving back from 0 wraps to optionCount - 1.
        if (cursor-- == 0) {
          cursor = optionCount - 1;
        }
        // Falls into the next case; prevPressed stops the cursor from also being moved forward.
        prevPressed = true;
      case 7: 
      case 24: 
        if (optionCount <= 1) {
          break;
        }
        if (!prevPressed)
        {
          if (cursor++ == optionCount - 1) {
            cursor = 0;
          }
          nextPressed = true;
        }
        // Changing option resets the list position before layoutSelection reads the new option.
        scrollOffset = (selectedIndex = 0);
        layoutSelection();
        break;
      case 3: 
      case 21: 
        if (selectedIndex > 0)
        {
          selectedIndex -= 1;
          // Keeps the selection inside the window: with scrollOffset 2, moving from 2 to 1 scrolls
          // to 1.
          if (selectedIndex - scrollOffset < 0) {
            scrollOffset -= 1;
          }
          needsRedraw = true;
        }
        break;
      case 9: 
      case 32: 
        if (selectedIndex < itemCount - 1)
        {
          selectedIndex += 1;
          // With 4 visible rows and scrollOffset 0, moving from 3 to 4 scrolls to 1, so rows 1 to
          // 4 are shown.
          if (selectedIndex - scrollOffset >= visibleRows) {
            scrollOffset += 1;
          }
          needsRedraw = true;
        }
        break;
      case 6: 
      case 25: 
        // A list option takes the highlighted item's URL. selectedUrl changes only for values
        // longer than two characters and is not cleared otherwise.
        String url = urls[currentOption];
        if (isListType) {
          url = itemKeys[group][selectedIndex];
        }
        if ((url != null) && (url.length() > 2)) {
          selectedUrl = url;
        }
        break;
      }
      break;
    case 3: 
      release(true);
      
      return true;
    }
    return false;
  }
  
  /**
   * Works out the current option's flags and list group, and the size and position of the blinking
   * link box.
   */
  private static void layoutSelection()
  {
    needsRedraw = true;
    
    currentOption = optionIds[cursor];
    isListType = (currentOption == 3) || (currentOption == 4);
    
    hasLink = (urls[currentOption] != null) && (urls[currentOption].length() > 0);
    if (currentOption == 3)
    {
      group = 0;
      itemCount = group3Count;
      sectionBase = 499;
    }
    if (currentOption == 4)
    {
      group = 1;
      itemCount = group4Count;
      sectionBase = 504;
    }
    canSelect = hasLink || isListType;
    
    titleId = 497;
    if (currentOption < 3) {
      titleId = 498;
    }
    labels.layoutSegment(titleId);
    
    // The box wraps the text laid out from titleId with 2 pixels on each side. A 60-pixel line on
    // a 240-wide screen gives boxWidth 64 and boxX 120 - 32 = 88.
    boxWidth = (BackdropImage.maxLineWidth + 4);
    boxHeight = (BackdropImage.textHeight + 4);
    
    boxX = ((Game.screenWidth >> 1) - boxWidth / 2);
    boxY = ((Game.screenHeight >> 1) - boxHeight / 2);
    // Ids 3 and up put the box 15 pixels above the bottom edge. Id 6 in orange mode centres it
    // between y = 10 + sequence 0 height + the label heights and y = screenHeight - 15 - sequence
    // 1 height.
    if (currentOption >= 3) {
      boxY = (Game.screenHeight - boxHeight - 15);
    }
    if ((currentOption == 6) && (orangeMode))
    {
      labels.layoutSegment(495);
      boxY = ((10 + optionIcons[6].getSequenceHeight(0) + labels.getFirstFrameHeight() + BackdropImage.textHeight + Game.screenHeight - 15 - optionIcons[6].getSequenceHeight(1) - boxHeight) / 2);
    }
  }
  
  /**
   * In state 1 the page is drawn through screenGraphics only when needsRedraw is set. background
   * is then drawn to gfx every frame, with the blinking box and the side arrows on top.
   */
  public static void paint(Graphics gfx)
  {
    gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    if (!active) {
      return;
    }
    int steps;
    switch (state)
    {
    case 0: 
      Game.menuTick = tick;
      Game.waitFrames(delay, false, false);
      break;
    case 1: 
      screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      if (needsRedraw)
      {
        int topColor = 0;
        int bottomColor = 250;
        // Option 5 has its own gradient colours; option 6 in orange mode uses 0 for both, a flat
        // black fill.
        if (currentOption == 5)
        {
          topColor = 5405;
          bottomColor = 31625;
        }
        if ((currentOption == 6) && (orangeMode))
        {
          topColor = 0;
          bottomColor = 0;
        }
        drawGradient(screenGraphics, 0, 0, Game.screenWidth, Game.screenHeight, topColor, bottomColor);
        
        boolean hasIcon = false;
        
        int txtY = 0;
        int iconY = 0;
        int txtAlign = Graphics.TOP | Graphics.HCENTER;
        hasIcon = optionIcons[currentOption] != null;
        // Ids 0 to 2 put the title below mid-screen by half of the icon height plus 10. A 320-high
        // screen and a 60-pixel icon give txtY = 160 + 35 = 195.
        if ((currentOption == 0) || (currentOption == 1) || (currentOption == 2))
        {
          iconY = 10;
          txtY = (Game.screenHeight >> 1) + (10 + optionIcons[currentOption].getSequenceHeight(0)) / 2;
          txtAlign = Graphics.HCENTER | Graphics.VCENTER;
        }
        if (currentOption == 5)
        {
          iconY = 10;
          txtY = Game.screenHeight >> 1;
          txtAlign = Graphics.HCENTER | Graphics.VCENTER;
        }
        if (currentOption == 6)
        {
          if (orangeMode)
          {
            iconY = 10;
            
            optionIcons[6].drawSequence(screenGraphics, 1, Game.screenWidth - 15, Game.screenHeight - 15, 0);
            
            labels.drawGlyph(screenGraphics, 495, 30, 10 + optionIcons[6].getSequenceHeight(0) + labels.getFirstFrameHeight(), Graphics.TOP | Graphics.LEFT);
          }
          else
          {
            iconY = 2;
            txtY = 30;
            
            labels.drawGlyph(screenGraphics, 496, Game.screenWidth >> 1, Game.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
          }
        }
        // List options replace the positions set above: icon at y 2, title at y 30.
        if (isListType)
        {
          iconY = 2;
          txtY = 30;
        }
        if (hasIcon) {
          optionIcons[currentOption].drawSequence(screenGraphics, 0, Game.screenWidth >> 1, iconY, 0);
        }
        // Option 6 in orange mode shows glyph 495, drawn above, instead of its title.
        if ((currentOption != 6) || (!orangeMode)) {
          Game.menuSprite.drawGlyph(screenGraphics, MENU_BASE + currentOption, Game.screenWidth >> 1, txtY, txtAlign);
        }
        if (isListType)
        {
          // A row is as tall as two text lines or the first item's sprite, plus 4 above and 2
          // below.
          int ENTRY_H = 4 + Math.max(2 * (activeLabels.getFirstFrameHeight() + activeLabels.getLineSpacing()), itemSprites[group][itemIndexes[group][0]].getSequenceHeight(0)) + 2;
          
          // At most four rows are shown. Five items with ENTRY_H 30 on a 320-high screen give yOfs
          // = (320 - 120) / 2 = 100.
          visibleRows = Math.min(itemCount, 4);
          
          int yOfs = (Game.screenHeight - visibleRows * ENTRY_H) / 2;
          // Rows start below the centred block by half of txtY plus one line: txtY 30 and a
          // 14-pixel line give V_STEP 22.
          int V_STEP = (txtY + (activeLabels.getFirstFrameHeight() + activeLabels.getLineSpacing())) / 2;
          int itemY = yOfs + V_STEP;
          int crntY = 0;
          // Scroll arrows appear only when items are hidden, 8 pixels beyond the row block, on
          // each side the selection can still move to.
          if (visibleRows < itemCount)
          {
            if (selectedIndex > 0) {
              drawArrow(screenGraphics, Game.screenWidth >> 1, itemY - 8, 16, 65535, true, false);
            }
            if (selectedIndex < itemCount - 1) {
              drawArrow(screenGraphics, Game.screenWidth >> 1, itemY + visibleRows * ENTRY_H + 8, 16, 65535, true, true);
            }
          }
          crntY = itemY;
          for (int i = scrollOffset; i < scrollOffset + visibleRows; i++)
          {
            // lblIdx is the item's gameProps position, so the sprite and the glyph sectionBase +
            // lblIdx match that property slot.
            int lblIdx = itemIndexes[group][i];
            
            int rowY = crntY + ENTRY_H / 2;
            itemSprites[group][lblIdx].drawSequence(screenGraphics, 0, 80, rowY, 0);
            
            activeLabels.drawGlyph(screenGraphics, sectionBase + lblIdx, 80 + itemSprites[group][lblIdx].getSequenceWidth(0) + 2, rowY - 1, Graphics.VCENTER | Graphics.LEFT);
            
            crntY = rowY + ENTRY_H / 2;
          }
          // The red frame marks the selected row within the window. It is 2 pixels shorter than a
          // row and inset 75 pixels from each side.
          int offsetY = selectedIndex - scrollOffset;
          int H = ENTRY_H - 2;
          int selY = itemY + ENTRY_H * offsetY - 1;
          int selW = Game.screenWidth - 150;
          
          screenGraphics.setColor(16711680);
          screenGraphics.drawRect(75, selY, selW, H);
        }
      }
      gfx.drawImage(background, 0, 0, 0);
      needsRedraw = false;
      // The link box blinks: it shows only in the second half of each second.
      if ((hasLink) && (System.currentTimeMillis() % 1000L > 500L))
      {
        gfx.setColor(16711680);
        gfx.fillRect(boxX, boxY, boxWidth, boxHeight);
        labels.drawGlyph(gfx, titleId, Game.screenWidth >> 1, boxY + boxHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      // (ms / 50) % 14 runs 0 to 13; the abs of that minus 7 runs 7 down to 0 and back to 6, and
      // minus 3 gives -3 to 4. The side arrows therefore sway every 700 ms.
      int delta = Math.abs(Math.abs((int)System.currentTimeMillis()) / 50 % 14 - 7) - 3;
      // Game.focusIcon gets -1 when the option has neither a link nor a list.
      Game.focusIcon = (!canSelect ? -1 : 323);
      Game.defaultIcon = 322;
      Game.flushFrame();
      if (optionCount <= 1) {
        return;
      }
      // A pressed direction draws its arrow with palette 1. Each highlighted arrow adds one to
      // pressFrames per frame, and both highlights clear once it passes 4.
      steps = 0;
      if (prevPressed)
      {
        pressFrames++;steps = 1;
      }
      arrows[0].selectPalette(steps);
      arrows[0].drawSequence(gfx, 0, 2 + delta, Game.screenHeight >> 1, 0);
      
      steps = 0;
      if (nextPressed)
      {
        pressFrames++;steps = 1;
      }
      arrows[0].selectPalette(steps);
      arrows[0].drawSequence(gfx, 1, Game.screenWidth - 2 - delta, Game.screenHeight >> 1, 0);
      if (pressFrames > 4)
      {
        prevPressed = false;
        nextPressed = false;
        pressFrames = 0;
      }
      break;
    }
  }
  
  /**
   * Draws a white triangle with a smaller one in color inside it. size is made odd and halved: 16
   * gives 15, then 7, for a 14-pixel base. Without flip the base lies below the apex, so a
   * vertical arrow points up; flip turns it down.
   */
  private static void drawArrow(Graphics gfx, int x, int y, int size, int color, boolean vertical, boolean flip)
  {
    int dir = flip ? -1 : 1;
    if (size % 2 == 0) {
      size--;
    }
    size >>= 1;
    
    gfx.setColor(16777215);
    if (vertical) {
      gfx.fillTriangle(x, y, x - size, y + dir * size, x + size, y + dir * size);
    } else {
      gfx.fillTriangle(x, y, x - dir * size, y - size, x - dir * size, y + size);
    }
    gfx.setColor(color);
    if (vertical) {
      gfx.fillTriangle(x, y + dir, x - size + 2, y + dir * size - dir, x + size - 2, y + dir * size - dir);
    } else {
      gfx.fillTriangle(x - dir, y, x - dir * size + dir, y - size + 2, x - dir * size + dir, y + size - 2);
    }
  }
}
