/*
 * Runs the game's front-end screens on one object: startup splash and loading, two timed
 * full-screen images, a sound prompt, asset loading with a progress bar, the main menu, options,
 * high scores, name entry, an item list and an about page. The static screenState picks the active
 * screen, and the inherited state and offset fields drive each screen's enter and leave
 * transition. update first polls the midlet splash, then steps loadNextResource, and after that
 * hands work to the active screen. Key and event handlers set state to -3 and sometimes nextState.
 * update then waits for offset to reach FixedMath.toFixed(100) before calling changeState, which
 * releases the old screen and builds the next one, usually as a ScrollList in layout. The item
 * list reads sprites that loadAssetStep puts into ctx, so it needs loading screen 11 to have
 * finished first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainScreen extends BaseScreen implements Listener
{
  /**
   * Static, so every instance shares it. It holds -1 until the first changeState, and it picks the
   * branch in every handler, update and render.
   */
  public static int screenState = -1;
  /**
   * Number of cheat keys matched so far, from 0 to 6; 6 means the sequence is complete.
   */
  public int cheatStep;
  /**
   * Time added up by update while a cheat sequence is part-way; each accepted key sets it back to
   * 0.
   */
  public int cheatTimer;
  /**
   * Screen that changeState opens once the leave transition ends; only screens 6 and 8 read it.
   */
  public int nextState = -1;
  /**
   * Holds the accepted cheat key codes; only indexes 0 to 4 are written.
   */
  public int[] keyBuffer = new int[6];
  /**
   * True from construction or onEnter until loadNextResource reaches its last step; while true,
   * key presses are ignored and render shows only the loading text.
   */
  public boolean loading = true;
  /**
   * Cycles 1, 2, 0 in render to choose how many dots follow the loading text.
   */
  public int loadingDots = 0;
  public int elapsedTime;
  /**
   * Progress-bar rectangle for screen 11, computed once from the screen size in the constructor.
   */
  public int level_metter_x;
  public int level_metter_y;
  public int level_metter_width;
  public int level_metter_height;
  /**
   * Time limit in the units of delta; screens 9 and 2 leave once elapsedTime passes it.
   */
  public int timeLimit;
  /**
   * Next loadAssetStep case to run; 0x37 (55) means all assets are done, and the progress bar and
   * the continue keys of screen 11 check for that value.
   */
  public int assetIndex = 0;
  public String titleText;
  public String namePrompt;
  public String statusLine;
  public String scoreLine;
  public String promptText = null;
  public String promptSubText = null;
  /**
   * On screen 7: 0 is the name-entry view, 1 is the popup shown after an invalid name.
   */
  public int subState;
  public TextListView emptyLabel;
  public TextField nameInput;
  public Vector messageLines;
  public Vector popupLines;
  /**
   * Static and true until the midlet's update returns false, so the splash runs only once per
   * process, even if the screen is built again.
   */
  public static boolean splashPending = true;
  /**
   * Sized 41 to hold the 34 base entries and the 7 extras built by buildItemPanel.
   */
  public TextLabel[] iconItems = new TextLabel[41];
  /**
   * Up to three toggles; the third exists only when the extras are unlocked.
   */
  public TextLabel[] optionButtons = new TextLabel[3];
  public TextListView aboutLabel;
  public TextListView[] labelItems = new TextListView[41];
  /**
   * One row per stored score; buildScoresScreen fills one for each entry up to ctx.scores.count,
   * so the table must never hold more than 10.
   */
  public ScoreRow[] scoreRows = new ScoreRow[10];
  public Vector textLines;
  public boolean paused = false;
  public static int maxNameLength = 10;
  public boolean messageActive;
  public boolean nameSubmitted = false;
  public int loadStep = 0;
  /**
   * Key held on screens 1 and 3; update keeps scrolling while it is a scroll key, and
   * onKeyReleased sets it to 999, which matches none.
   */
  public int lastKey;
  public ScrollList layout;
  public TextLabel[] mainMenuButtons = null;
  /**
   * Button positions in mainMenuButtons; buildMainMenu assigns them, and onEvent's screen 6 cases
   * must stay in step with them.
   */
  public int musicButtonIndex;
  public int soundButtonIndex;
  public int playButtonIndex;
  public int exitButtonIndex;
  public int aboutButtonIndex;
  public int helpButtonIndex;
  public int scoresButtonIndex;
  public int optionsButtonIndex;
  public int menuCount;
  private GameContext ctx;

  /**
   * Stores the context and sets screen 9 as the first screen to open after loading. It also lays
   * out the progress bar: on a 176x208 display the bar is height 208>>4 = 13, y = 208 - 26 = 182,
   * x = 176>>4 = 11 and width 176 - 22 = 154.
   */
  public MainScreen(GameContext rootContext)
  {
    super(rootContext);
    ctx = rootContext;
    ctx.nextScreenId = 9;
    level_metter_height = ctx.getScreenHeight() >> 4;
    level_metter_y = ctx.getScreenHeight() - (ctx.getScreenHeight() >> 3);
    level_metter_x = ctx.getScreenWidth() >> 4;
    level_metter_width = ctx.getScreenWidth() - (this.level_metter_x << 1);
  }

  // follows the key sequence 3-4-7-6-3-9, each key soon after the previous one, to unlock the extras
  private int handleCheatKey(int code)
  {
    switch (code)
    {
      case '0':
      case '1':
      case '2':
      case '5':
      case '8':
        cheatStep = 0;
        break;
      case '3':
        // '3' counts at two steps: at 0 it starts the sequence, and at 4 it is the fifth key.
        if (cheatStep == 0)
        {
          keyBuffer[cheatStep] = code;
          cheatStep++;
          cheatTimer = 0;
        }
        else if (cheatStep == 4)
        {
          if (cheatTimer < 3000)
          {
            keyBuffer[cheatStep] = code;
            cheatStep++;
            cheatTimer = 0;
          }
          else
          {
            cheatStep = 0;
          }
        }
        else
        {
          cheatStep = 0;
        }
        break;
      case '9':
        if (cheatStep == 5)
        {
          if (cheatTimer < 3000)
          {
            cheatStep++;

            // unlock and enable the extras
            ctx.extrasUnlocked = true;
            ctx.extrasEnabled = true;
            ctx.saveSettings();
          }
          else
          {
            cheatStep = 0;
          }
        }
        else
        {
          cheatStep = 0;
        }
        break;
      case '4':
        if (cheatStep == 1)
        {
          if (cheatTimer < 3000)
          {
            keyBuffer[cheatStep] = code;
            cheatStep++;
            cheatTimer = 0;
          }
          else
          {
            cheatStep = 0;
          }
        }
        else
        {
          cheatStep = 0;
        }
        break;
      case '6':
        if (cheatStep == 3)
        {
          if (cheatTimer < 3000)
          {
            keyBuffer[cheatStep] = code;
            cheatStep++;
            cheatTimer = 0;
          }
          else
          {
            cheatStep = 0;
          }
        }
        else
        {
          cheatStep = 0;
        }
        break;
      case '7':
        if (cheatStep == 2)
        {
          if (cheatTimer < 3000)
          {
            keyBuffer[cheatStep] = code;
            cheatStep++;
            cheatTimer = 0;
          }
          else
          {
            cheatStep = 0;
          }
        }
        else
        {
          cheatStep = 0;
        }
        break;
      default:
        cheatStep = 0;
        break;
    }
    return this.cheatStep;
  }

  /**
   * Builds a one-item scroll list holding the about text, placed three lines below the top so the
   * title above has room.
   */
  private void buildAboutScreen()
  {
    layout = new ScrollList(ctx);
    layout.setX(1);
    layout.setWidth(ctx.getScreenWidth() - 2);
    int item_height = ctx.lineSpacing;
    titleText = ctx.getText(0x79);
    int header_height = item_height * 3;
    layout.setY(header_height);
    // Whole lines that fit between the header and the arrow area. Multiplying back to pixels keeps
    // the view to full lines: with a height of 208, line spacing 12 and arrowSize 8, (208 - 36 -
    // 8) / 12 = 13 lines, so the view is 156 - 1 = 155 pixels.
    int visible_items = ((ctx.getScreenHeight() - header_height) - arrowSize) / item_height;
    visible_items *= item_height;
    layout.setViewHeight(visible_items - 1);
    layout.scrollStep = 1;
    aboutLabel = new TextListView(ctx);
    aboutLabel.setWidth(layout.getInnerWidth());
    aboutLabel.setFont(ctx.font);
    aboutLabel.setText(ctx.getText(0x7a));
    // Equal to Graphics.TOP | Graphics.LEFT (16 | 4 = 20), the same value the item panel gives as
    // a plain 20.
    aboutLabel.anchor = Graphics.TOP | Graphics.LEFT;
    layout.addItem(aboutLabel);
  }

  /**
   * Builds the item list as pairs of entries: an icon label with a sprite or blank, then a wrapped
   * text. The text ids run from 0x4e up to 0x70, giving indexes 0 to 33, and seven more follow
   * when the extras are unlocked. The sprites come from ctx fields filled by loadAssetStep, so
   * this must not run before loading screen 11 has finished.
   */
  private void buildItemPanel()
  {
    layout = new ScrollList(ctx);
    layout.setX(1);
    layout.setWidth(ctx.getScreenWidth() - 2);
    int item_height = ctx.lineSpacing;
    titleText = ctx.getText(3);
    int header_height = item_height * 3;
    int visible_items = (ctx.getScreenHeight() - header_height - arrowSize) / item_height;
    for (int i = 0x4e; i < 0x70; i++)
    {
      int index = i - 0x4e;
      labelItems[index] = new TextListView(ctx);
      labelItems[index].setWidth(layout.getInnerWidth());
      // Both branches give the same font, so every text here uses ctx.font.
      switch (i)
      {
        case 0x57:
        case 0x63:
        case 0x6a:
          labelItems[index].setFont(ctx.font);
          break;
        default:
          labelItems[index].setFont(ctx.font);
          break;
      }
      labelItems[index].setText(ctx.getText(i));
      labelItems[index].anchor = 20;
      iconItems[index] = new TextLabel(ctx);
      iconItems[index].font = ctx.font;
      iconItems[index].setText(" ");
      int sprite_width = 0;
      int sprite_height = 0;
      // Only text ids 100 to 105 and 107 to 111 get an image. Other entries keep a 0x0 icon and
      // are spaced by text height alone.
      switch (i)
      {
        case 100:
        case 101:
        case 102:
          int sprite_index = i - 100;
          // Ids 100 to 102 take pillar sheets 0 to 2 from ctx.lizards, in that order.
          iconItems[index].setImage(ctx.lizards.pillarSheets[sprite_index].image);
          sprite_width = ctx.lizards.pillarSheets[sprite_index].getFrameWidth(0);
          sprite_height = ctx.lizards.pillarSheets[sprite_index].getFrameHeight(0);

          break;
        case 103:
          iconItems[index].setImage(ctx.coconutSheet.image);
          sprite_width = ctx.coconutSheet.getFrameWidth(0);
          sprite_height = ctx.coconutSheet.getFrameHeight(0);
          break;
        case 104:
          iconItems[index].setImage(ctx.jumbaImage);
          sprite_width = ctx.jumbaImage.getWidth();
          sprite_height = ctx.jumbaImage.getHeight();
          break;
        case 105:
          iconItems[index].setImage(ctx.gantuSheet.flippedImage);
          sprite_width = ctx.gantuSheet.getFrameWidth(0);
          sprite_height = ctx.gantuSheet.getFrameHeight(0);
          break;
        case 107:
          iconItems[index].setImage(ctx.sandwichSheet.image);
          sprite_width = ctx.sandwichSheet.getFrameWidth(0);
          sprite_height = ctx.sandwichSheet.getFrameHeight(0);
          break;
        case 108:
          iconItems[index].setImage(ctx.recordSheet.image);
          sprite_width = ctx.recordSheet.getFrameWidth(0);
          sprite_height = ctx.recordSheet.getFrameHeight(0);
          break;
        case 109:
          iconItems[index].setImage(ctx.cameraSheet.image);
          sprite_width = ctx.cameraSheet.getFrameWidth(0);
          sprite_height = ctx.cameraSheet.getFrameHeight(0);
          break;
        case 110:
          iconItems[index].setImage(ctx.scrumpSheet.image);
          sprite_width = ctx.scrumpSheet.getFrameWidth(0);
          sprite_height = ctx.scrumpSheet.getFrameHeight(0);
          break;
        case 111:
          iconItems[index].setImage(ctx.bonusIconImage);
          sprite_width = ctx.bonusIconImage.getWidth();
          sprite_height = ctx.bonusIconImage.getHeight();
          break;
      }
      iconItems[index].width = sprite_width;
      // Centres the sprite across the screen: a 32-pixel sprite on a 176-pixel screen gets offset
      // (176 - 32) >> 1 = 72.
      iconItems[index].offsetX = (ctx.getScreenWidth() - sprite_width) >> 1;
      iconItems[index].height = sprite_height;
      iconItems[index].offsetY = sprite_height;
      // The row is twice the taller of the sprite and one text line: a 20-pixel sprite with
      // 12-pixel spacing gives 40, and a 0-pixel icon gives 24.
      if (sprite_height > item_height)
      {
        iconItems[index].textHeight = sprite_height << 1;
      }
      else
      {
        iconItems[index].textHeight = item_height << 1;
      }
      layout.addItem(iconItems[index]);
      layout.addItem(labelItems[index]);
    }
    if (ctx.extrasUnlocked)
    {
      // The extra entries, ids 0x70 to 0x76, fill indexes 34 to 40, the last slots of the 41-entry
      // arrays, and have no images.
      for (int i = 0x70; i < 0x77; i++)
      {
        int index = i - 0x4e;
        labelItems[index] = new TextListView(ctx);
        labelItems[index].setWidth(layout.getInnerWidth());
        switch (i)
        {
          case 0x70:
            labelItems[index].setFont(ctx.font);
            break;
          default:
            labelItems[index].setFont(ctx.font);
            break;
        }
        labelItems[index].setText(ctx.getText(i));
        labelItems[index].anchor = 20;
        iconItems[index] = new TextLabel(ctx);
        iconItems[index].font = ctx.font;
        iconItems[index].setText(" ");
        iconItems[index].width = 0;
        iconItems[index].height = 0;
        iconItems[index].offsetY = 0;
        // With a line spacing of zero or more this takes the else branch, so each extra row is two
        // text lines high.
        if (0 > item_height)
        {
          iconItems[index].textHeight = 0;
        }
        else
        {
          iconItems[index].textHeight = item_height << 1;
        }
        layout.addItem(iconItems[index]);
        layout.addItem(labelItems[index]);
      }
    }
    // The view height comes from the same whole-line count, so the view ends on a line boundary.
    layout.setViewHeight(visible_items * item_height);
    layout.setY(header_height);
    layout.scrollStep = 1;
  }

  /**
   * Loads the stored high scores and lists them as ScoreRow entries, or shows one label when the
   * table is empty.
   */
  private void buildScoresScreen()
  {
    titleText = ctx.getText(2);
    // load the saved scores, or pass null when none are stored
    DataReader reader;
    // If the record is missing, the table's load method gets null; that method decides what an
    // empty table looks like.
    if ((reader = ctx.recordLoader.loadData("/scores.dat")) != null)
    {
      ctx.scores.load(reader);
    }
    else
    {
      ctx.scores.load(null);
    }
    emptyLabel = new TextListView(ctx);
    emptyLabel.setFont(ctx.font);
    emptyLabel.setWidth(ctx.getScreenWidth() - 10);
    emptyLabel.setText(ctx.getText(0x78));
    layout = new ScrollList(ctx);
    layout.setX(5);
    // The left margin read back from layout.viewX is used again on the right so the list is
    // centred.
    layout.setWidth(ctx.getScreenWidth() - 2 * layout.viewX);
    layout.setY(ctx.lineSpacing * 2 + 2);
    // Leaves three font lines below the list.
    layout.setViewHeight(ctx.getScreenHeight() - this.layout.viewY - ctx.font.lineHeight * 3);
    layout.scrollStep = ctx.font.lineHeight + 1;
    if (ctx.scores.count == 0)
    {
      layout.addItem(emptyLabel);
    }
    else
    {
      // Writes scoreRows[i] for each stored score, so a count above 10 would overrun the array.
      for (int i = 0; i < ctx.scores.count; i++)
      {
        scoreRows[i] = new ScoreRow(ctx);
        scoreRows[i].font = ctx.font;
        scoreRows[i].setWidth(layout.getInnerWidth());
        scoreRows[i].setName(ctx.scores.getName(i));
        scoreRows[i].setScore(ctx.scores.getScore(i));
        layout.addItem(scoreRows[i]);
      }

    }
  }

  /**
   * Builds the centred main menu. With Settings.enabled there are eight buttons, with a music
   * toggle at index 1; otherwise there are seven. Each button's commandId is its index, and the
   * event ids that onEvent handles for screen 6 follow the same numbering. messageLines is wrapped
   * here for the exit confirmation that render draws when messageActive is set.
   */
  private void buildMainMenu()
  {
    layout = new ScrollList(ctx);
    layout.setWidth(ctx.getScreenWidth());
    layout.setX(0);
    if (Settings.enabled)
    {
      menuCount = 8;
      mainMenuButtons = new TextLabel[menuCount];
      playButtonIndex = 0;
      musicButtonIndex = 1;
      optionsButtonIndex = 2;
      scoresButtonIndex = 3;
      helpButtonIndex = 4;
      aboutButtonIndex = 5;
      soundButtonIndex = 6;
      exitButtonIndex = 7;
      for (int i = 0; i < menuCount; i++)
      {
        mainMenuButtons[i] = new TextLabel(ctx);
        mainMenuButtons[i].font = ctx.font;
        mainMenuButtons[i].setWidth(layout.getInnerWidth());
        mainMenuButtons[i].commandId = i;
        // Two extra pixels per button; this textHeight is also the view's per-row height and
        // scroll step below.
        mainMenuButtons[i].textHeight += 2;
      }
      mainMenuButtons[playButtonIndex].setText(ctx.getText(1));
      mainMenuButtons[optionsButtonIndex].setText(ctx.getText(0));
      mainMenuButtons[scoresButtonIndex].setText(ctx.getText(2));
      mainMenuButtons[helpButtonIndex].setText(ctx.getText(3));
      mainMenuButtons[aboutButtonIndex].setText(ctx.getText(0x79));
      mainMenuButtons[exitButtonIndex].setText(ctx.getText(5));
      mainMenuButtons[musicButtonIndex].setText(ctx.getText(6));
      mainMenuButtons[soundButtonIndex].setText(ctx.getText(7));
      for (int i = 0; i < menuCount; i++)
      {
        mainMenuButtons[i].textX = ctx.getScreenWidth() >> 1;
        mainMenuButtons[i].textAlign = 1;
        layout.addItem(mainMenuButtons[i]);
      }
      layout.setViewHeight(menuCount * mainMenuButtons[0].textHeight);
      // Centres the list vertically: eight 14-pixel buttons on a 208-pixel screen give a 112-pixel
      // view starting at y = 48.
      layout.setY((ctx.getScreenHeight() - this.layout.viewHeight) / 2);
      layout.scrollStep = mainMenuButtons[0].textHeight;
      int msgWidth = ctx.getScreenWidth();
      messageLines = ctx.font.wrapText(ctx.getText(12), msgWidth);
    }
    else
    {
      menuCount = 7;
      mainMenuButtons = new TextLabel[menuCount];
      playButtonIndex = 0;
      optionsButtonIndex = 1;
      scoresButtonIndex = 2;
      helpButtonIndex = 3;
      aboutButtonIndex = 4;
      soundButtonIndex = 5;
      exitButtonIndex = 6;
      for (int i = 0; i < menuCount; i++)
      {
        mainMenuButtons[i] = new TextLabel(ctx);
        mainMenuButtons[i].font = ctx.font;
        mainMenuButtons[i].setWidth(layout.getInnerWidth());
        mainMenuButtons[i].commandId = i;
        mainMenuButtons[i].textHeight += 2;
      }
      mainMenuButtons[playButtonIndex].setText(ctx.getText(1));
      mainMenuButtons[optionsButtonIndex].setText(ctx.getText(0));
      mainMenuButtons[scoresButtonIndex].setText(ctx.getText(2));
      mainMenuButtons[helpButtonIndex].setText(ctx.getText(3));
      mainMenuButtons[aboutButtonIndex].setText(ctx.getText(0x79));
      mainMenuButtons[exitButtonIndex].setText(ctx.getText(5));
      mainMenuButtons[soundButtonIndex].setText(ctx.getText(7));
      for (int i = 0; i < menuCount; i++)
      {
        mainMenuButtons[i].textX = ctx.getScreenWidth() >> 1;
        mainMenuButtons[i].textAlign = 1;
        layout.addItem(mainMenuButtons[i]);
      }
      layout.setViewHeight(menuCount * mainMenuButtons[0].textHeight);
      layout.setY((ctx.getScreenHeight() - this.layout.viewHeight) / 2);
      layout.scrollStep = mainMenuButtons[0].textHeight;
      int msgWidth = ctx.getScreenWidth();
      messageLines = ctx.font.wrapText(ctx.getText(12), msgWidth);
    }
  }

  /**
   * Builds the options toggles. Each label shows the current on or off state of music, sound
   * effects and, when unlocked, the extras. onEvent for screen 8 swaps the same text ids when a
   * toggle is used.
   */
  private void buildOptionsMenu()
  {
    layout = new ScrollList(ctx);
    layout.setWidth(ctx.getScreenWidth() - 2);
    layout.setX(1);
    layout.scrollStep = ctx.lineSpacing;
    titleText = ctx.getText(0);
    // Only the first count slots of optionButtons are filled; the rest keep any older entries.
    int count = ctx.extrasUnlocked ? 3 : 2;
    for (int i = 0; i < count; i++)
    {
      optionButtons[i] = new TextLabel(ctx);
      optionButtons[i].font = ctx.font;
      optionButtons[i].setWidth(layout.getInnerWidth());
      optionButtons[i].offsetX = 0;
      optionButtons[i].commandId = i;
    }
    if (ctx.music.enabled)
    {
      optionButtons[0].setText(ctx.getText(0x10));
    }
    else
    {
      optionButtons[0].setText(ctx.getText(0x12));
    }
    if (ctx.sfxOn)
    {
      optionButtons[1].setText(ctx.getText(0x13));
    }
    else
    {
      optionButtons[1].setText(ctx.getText(0x14));
    }
    if (ctx.extrasUnlocked)
    {
      if (ctx.extrasEnabled)
      {
        optionButtons[2].setText(ctx.getText(0x15));
      }
      else
      {
        optionButtons[2].setText(ctx.getText(0x16));
      }
    }
    for (int i = 0; i < count; i++)
    {
      optionButtons[i].textX = ctx.getScreenWidth() >> 1;
      optionButtons[i].textAlign = 1;
      layout.addItem(optionButtons[i]);
    }
    int total_height = optionButtons[0].textHeight * count;
    // Subtraction binds tighter than the shift, so this is (height - total) / 2, which centres the
    // toggles vertically.
    layout.setY(ctx.getScreenHeight() - total_height >> 1);
    layout.setViewHeight(total_height);
  }

  /**
   * Runs from changeState before screenState changes, so it tidies up the screen being left. List
   * screens exit their layout, and the loading screen stops its music if it is still playing.
   */
  private void releaseResources()
  {
    // free resources before changing state
    switch (screenState)
    {
      case 3:
        layout.onExit();
        layout.update();
        break;

      case 1:
        layout.onExit();
        layout.update();
        break;

      case 4:
        layout.onExit();
        layout.update();
        break;

      case 11:
        if (!ctx.music.stopped)
        {
          ctx.music.stop();
        }
        break;
      default:
        break;
    }
    System.gc();
  }

  /**
   * Accepts 2 to maxNameLength characters, so with the limit of 10 a one-letter name or an
   * 11-letter name is refused. The length is read as stored, so submitScore trims the text first.
   */
  private boolean isNameValid()
  {
    int nameLen = nameInput.text.length();
    if (nameLen < 2 || nameLen > maxNameLength)
    {
      return false;
    }
    return true;
  }

  // loads one asset per call while the splash screen fills its progress bar
  private void loadAssetStep(int delta)
  {
    elapsedTime += delta;
    // Asks the view to refresh on every step so the progress bar is redrawn while loading.
    ctx.screenManager.host.controller.view.refresh();
    switch (assetIndex)
    {
      case 0:
        ctx.bark = ImageLoader.loadImage("/bark.png");
        break;
      case 1:
        ctx.hudBackground = ImageLoader.load("/level_metter.png");
        break;
      case 2:
        ctx.climberMeter = ImageLoader.load("/climber_metter.png");
        break;
      case 3:
        ctx.barkTop = ImageLoader.loadImage("/bark_top.png");
        break;
      case 4:
        ctx.scoreDigits = new NumberDisplay("/score.png");
        break;
      case 5:
        ctx.smallDigits = new NumberDisplay("/timer.png");
        break;
      case 6:
        ctx.hudBar = ImageLoader.load("/timer_circle.png");
        break;
      case 7:
        assetIndex++;
        return;
      case 8:
        assetIndex++;
        return;
      case 9:
        ctx.timeIcon = ImageLoader.load("/coconut_item.png");
        break;
      case 10:
        assetIndex++;
        return;
      case 11:
        ctx.jumbaHurtSheet = new SpriteSheet(ctx, "/jumba_hurt.png", "/jumba_hurt.dat", true);
        break;
      case 12:
        assetIndex++;
        return;
      case 13:
        assetIndex++;
        return;
      case 14:
        ctx.scores = new HighScoreTable();
        break;
      case 15:
        ctx.popup = new PopupText();
        break;
      case 16:
        assetIndex++;
        return;
      case 17:
        assetIndex++;
        return;
      case 18:
        ctx.liloSheet = new SpriteSheet(ctx, "/lilo.png", "/lilo.dat", true);
        break;
      case 19:
        assetIndex++;
        return;
      case 20:
        ctx.gantuSheet = new SpriteSheet(ctx, "/gantu.png", "/gantu.dat", true);
        ctx.gantuSheet.loadFlipped("/gantu.png", true);
        break;
      case 21:
        ctx.cameraSheet = new SpriteSheet(ctx, "/camera.png", "/camera.dat", true);
        break;
      case 22:
        ctx.plasmaSheet = new SpriteSheet(ctx, "/plasma.png", "/plasma.dat", true);
        break;
      case 23:
        ctx.haloSheet = new SpriteSheet(ctx, "/halo.png", "/halo.dat", true);
        break;
      case 24:
        ctx.recordSheet = new SpriteSheet(ctx, "/record.png", "/record.dat", true);
        break;
      case 25:
        ctx.scrumpSheet = new SpriteSheet(ctx, "/scrump.png", "/scrump.dat", true);
        break;
      case 26:
        ctx.sandwichSheet = new SpriteSheet(ctx, "/sandwich.png", "/sandwich.dat", true);
        break;
      case 27:
        ctx.bangSheet = new SpriteSheet(ctx, "/bang.png", "/bang.dat", true);
        break;
      case 28:
        ctx.powerupSheet = new SpriteSheet(ctx, "/powerup.png", "/powerup.dat", true);
        break;
      case 29:
        ctx.coconutSheet = new SpriteSheet(ctx, "/coconut.png", "/coconut.dat", true);
        break;
      case 30:
        assetIndex++;
        return;
      case 31:
        // Uses liloSheet from case 18, so the order of the cases must stay the same.
        ctx.bomb = new DirectionalActor(ctx, ctx.liloSheet);
        break;
      case 32:
        assetIndex++;
        return;
      case 33:
        // Uses gantuSheet from case 20.
        ctx.autoPaddle = new AutoPaddle(ctx, ctx.gantuSheet);
        break;
      case 34:
        assetIndex++;
        return;
      case 35:
        assetIndex++;
        return;
      case 36:
        ctx.coffeeSheet = new SpriteSheet(ctx, "/coffee.png", "/coffee.dat", true);
        break;
      case 37:
        ctx.guitarSheet = new SpriteSheet(ctx, "/guitar.png", "/guitar.dat", true);
        break;
      case 38:
        ctx.gunSheet = new SpriteSheet(ctx, "/gun.png", "/gun.dat", true);
        break;
      case 39:
        ctx.lizards = new LizardList(ctx);
        break;
      case 40:
        ctx.fallingItems = new FallingPool(ctx);
        break;
      case 41:
        ctx.netSheet = new SpriteSheet(ctx, "/net.png", "/net.dat", true);
        ctx.netSheet.loadFlipped("/net.png", true);
        break;
      case 42:
        ctx.poofPool = new PoofPool(ctx);
        break;
      case 43:
        ctx.sprites = new SpriteManager(ctx, 20);
        // Fills the 20 slots the sprite manager was created with.
        for (int i = 0; i < 20; i++)
        {
          ctx.sprites.add(new ScorePopup(ctx, ctx.sprites));
        }
        break;
      case 44:
        ctx.coconuts = new CoconutPool(ctx);
        break;
      case 45:
        assetIndex++;
        return;
      case 46:
        assetIndex++;
        return;
      case 47:
        ctx.bonusIconImage = ImageLoader.load("/bonus_items_icon.png");
        break;
      case 48:
        assetIndex++;
        return;
      case 49:
        assetIndex++;
        return;
      case 50:
        assetIndex++;
        return;
      case 51:
        assetIndex++;
        return;
      case 52:
        assetIndex++;
        return;
      case 53:
        ctx.jumbaImage = ImageLoader.load("/jumba.png");
        break;
      case 54:
        assetIndex++;
        return;
      default:
        return;
    }
    assetIndex++;
  }

  /**
   * Sets the load sequence back, so each time this screen is entered update runs loadNextResource
   * again before any menu screen opens.
   */
  public final void onEnter()
  {
    elapsedTime = 0;
    loadStep = 0;
    loading = true;
    loadingDots = 0;
  }

  /**
   * Leaving the main menu stops its music and removes the event listener, then falls through to
   * the list cleanup shared with the scores screen. The background overlay is cleared and music
   * stopped for every screen.
   */
  public final void onDeactivate()
  {
    switch (screenState)
    {
      case 6:
        ctx.music.stop();
        ctx.dispatcher.removeListener(this);
        // falls through
      case 4:
        layout.onExit();
        layout.update();
        break;
    }
    ctx.overlayImage = null;
    if (ctx.music != null)
    {
      ctx.music.stop();
    }
    System.gc();
  }

  /**
   * Handles button events. For screen 6 the event id is the button index from buildMainMenu, so
   * the two branches map the same ids differently depending on Settings.enabled. Screen changes
   * only set state -3 and nextState, and update carries out the switch when the leave transition
   * ends. For screen 8 each id flips one setting and rewrites its label.
   */
  public final void onEvent(int eventId, int itemIndex, Object src)
  {
    switch (screenState)
    {

      case 6:
        if (Settings.enabled)
        {
          switch (eventId)
          {
            case 0: // play game
              ctx.newGame = true;
              ctx.level = 1;
              this.state = -3;
              // Screen 12 makes changeState navigate to screen manager id 0.
              nextState = 12;
              break;
            case 2: // options
              this.state = -3;
              nextState = 8;
              break;
            case 7:
              // Exit does not quit at once; it opens the confirmation message, and onKeyPressed
              // does the quitting.
              messageActive = true;
              break;
            case 3: // scores
              this.state = -3;
              nextState = 4;
              break;
            case 4:
              this.state = -3;
              nextState = 3;
              break;
            case 5:
              this.state = -3;
              nextState = 1;
              break;
            case 6: // sound
              SystemCommands.toggleSound();
              break;
            case 1: // music
              SystemCommands.toggleMusic();
              break;
          }
        }
        else
        {
          switch (eventId)
          {
            case 0: // play game
              ctx.newGame = true;
              ctx.level = 1;
              this.state = -3;
              nextState = 12;
              break;
            case 1: // options
              this.state = -3;
              nextState = 8;
              break;
            case 2: // scores
              this.state = -3;
              nextState = 4;
              break;
            case 3:
              this.state = -3;
              nextState = 3;
              break;
            case 4:
              this.state = -3;
              nextState = 1;
              break;
            case 5: // sound
              SystemCommands.toggleSound();
              break;
            case 6:
              messageActive = true;
              break;
          }
        }
        break;
      case 8:
        switch (eventId)
        {
          case 0: // music
            if (ctx.music.enabled)
            {
              ctx.music.setEnabled(false);
              optionButtons[0].setText(ctx.getText(0x12));
            }
            else
            {
              ctx.music.setEnabled(true);
              optionButtons[0].setText(ctx.getText(0x10));
            }
            break;
          case 1: // sound
            ctx.sfxOn = !ctx.sfxOn;
            if (ctx.sfxOn)
            {
              optionButtons[1].setText(ctx.getText(0x13));
            }
            else
            {
              optionButtons[1].setText(ctx.getText(0x14));
            }
            break;
          case 2: // extras
            // Only the extras toggle saves at once; music and sound changes are saved when options
            // is left with -7.
            ctx.extrasEnabled = !ctx.extrasEnabled;
            if (ctx.extrasEnabled)
            {
              optionButtons[2].setText(ctx.getText(0x15));
            }
            else
            {
              optionButtons[2].setText(ctx.getText(0x16));
            }
            ctx.saveSettings();
            break;
        }
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
      case 9:
      case 10:
      case 11:
      case 13:
        break;
      default:
        break;
    }
  }

  /**
   * Ignored while loading. When paused, only codes 8 and 53 resume, and onShow then refreshes the
   * lists. Otherwise keys go by screen, and screens leave by setting state to -3 so update can run
   * the transition and changeState. Many screens ignore keys during a transition (state -2 or -3)
   * so one press can't start a second change.
   */
  public final void onKeyPressed(int keyCode)
  {
    if (loading)
    {
      return;
    }
    else if (paused)
    {
      switch (keyCode)
      {
        case 8:
        case 53: // '5'
          paused = false;
          ctx.music.busy = paused;
          onShow();
          break;
      }
      return;
    }
    ctx.screenManager.host.controller.view.refresh();
    switch (screenState)
    {
      case 11:
        switch (keyCode)
        {
          case 8:
          case 53:
            // Intro and loading screens accept a key only when the screen is idle and
            // loadAssetStep has reached 0x37. For screens 9 and 2 assetIndex is still the value a
            // finished screen 11 left, or its initial 0.
            if (state == -1 && assetIndex == 0x37)
            {
              state = -3;
              return;
            }
        }
        return;
      case 2:
        switch (keyCode)
        {
          case 8:
          case 53:
            if (state == -1 && assetIndex == 0x37)
            {
              state = -3;
              return;
            }
        }
        return;
      case 10:
        // The sound prompt answers only once the enter transition has finished (offset 0). Either
        // answer saves the music setting, and update then opens loading screen 11.
        if (state == -1 && offset == 0)
        {
          switch (keyCode)
          {
            case -7:
              setSoundEnabled(false);
              state = -3;
              return;
            case -6:
            case 8:
            case 53:
              setSoundEnabled(true);
              state = -3;
              return;
          }
        }
        break;
      case 3:
        if (state == -3 || state == -2)
        {
          return;
        }
        else
        {
          // Stores the held key so update keeps scrolling until the key is released.
          if (lastKey != keyCode)
          {
            lastKey = keyCode;
          }
          switch (keyCode)
          {
            case -6:
              state = -3;
              return;
          }
          return;
        }
      case 7:
        switch (subState)
        {
          case 0:
            // Name entry is used only when the extras are neither unlocked nor enabled; otherwise
            // the screen shows a notice that -6 closes.
            if (ctx.extrasUnlocked == false && ctx.extrasEnabled == false)
            {
              switch (keyCode)
              {
                case 8:
                case -6:
                  if (!nameSubmitted)
                  {
                    // nameSubmitted stops a second save if the submit key is pressed again before
                    // the screen leaves.
                    submitScore();
                  }
                  break;
                case -7:
                  state = -3;
                  break;

              }
              // Every key also reaches the text field, including the ones handled above.
              if (nameInput.handleKey(keyCode))
              {
                return;
              }
            }
            else if (keyCode == -6)
            {
              state = -3;
              return;
            }
            break;
          case 1:
            switch (keyCode)
            {
              case -6:
                // Closes the invalid-name popup and brings back the entry arrows.
                subState = 0;
                setArrows(3, 1);
                return;
            }
            break;
          default:
            break;
        }
        return;
      case 1:
        if (state == -3 || state == -2)
        {
          return;
        }
        else
        {
          if (lastKey != keyCode)
          {
            lastKey = keyCode;
          }
          switch (keyCode)
          {
            case -6:
              state = -3;
              return;
          }
          return;
        }
      case 4:
        // The list gets first use of each key, so -6 leaves only if the layout does not take it.
        if (layout.handleKey(keyCode))
        {
          return;
        }
        switch (keyCode)
        {
          case -6:
            state = -3;
            return;
        }
        return;
      case 9:
        switch (keyCode)
        {
          case 8:
          case 53:
            if (state == -1 && assetIndex == 0x37)
            {
              state = -3;
              return;
            }
        }
        return;
      case 8:
        if (state == -3 || state == -2)
        {
          return;
        }
        if (layout.handleKey(keyCode))
        {
          return;
        }
        switch (keyCode)
        {
          // Saves any music and sound changes made in this screen before going back to the main
          // menu.
          case -7:
            state = -3;
            ctx.saveSettings();
            nextState = 6;
            return;
        }
        return;
      case 6:
        if (state == -3 || state == -2)
        {
          return;
        }
        if (messageActive)
        {
          switch (keyCode)
          {
            case -7:
              messageActive = false;
              setArrows(3, 0);
              return;

            case -6:
            case 8:
            case 53:
              ctx.music.stop();
              // Stops the music before asking the controller to quit.
              ctx.screenManager.host.controller.quit();
              return;
          }
          return;
        }
        else
        {
          // The cheat tracker sees keys first, and while a sequence is part-way (step above 0) the
          // key does not reach the menu. After unlocking it is no longer called.
          if (!ctx.extrasUnlocked)
          {
            if (handleCheatKey(keyCode) > 0)
            {
              return;
            }
          }
          if (layout.handleKey(keyCode))
          {
            return;
          }
          switch (keyCode)
          {
            case -6:
              return;
            case -7:
              messageActive = true;
              break;
          }
          return;
        }
    }
  }

  public final void onKeyReleased(int keyCode)
  {
    if (paused)
    {
      return;
    }
    ctx.screenManager.host.controller.view.refresh();
    switch (screenState)
    {
      case 9:
        break;
      case 10:
        break;
      case 2:
        break;
      case 3:
        // 999 matches none of the scroll codes in update, so releasing any key stops the repeat
        // scroll.
        lastKey = 999;
        layout.handleRelease(keyCode);
        break;
      case 1:
        lastKey = 999;
        layout.handleRelease(keyCode);
        break;
      case 4:
        break;
      case 8:
        layout.handleRelease(keyCode);
        break;
      case 6:
        break;
    }
  }

  /**
   * Makes the current list repaint after a resume; does nothing while still paused.
   */
  public final void onShow()
  {
    if (paused)
    {
      return;
    }
    switch (screenState)
    {
      case 3:
        layout.invalidate();
        break;
      case 1:
        layout.invalidate();
        break;
      case 4:
        layout.invalidate();
        break;
      case 8:
        layout.invalidate();
        break;
      case 6:
        layout.invalidate();
        break;
    }
  }

  /**
   * Pauses the screen and marks the music busy. It lays out the current list again, then stops the
   * music and calls releaseFirst. Screens that have no list only pause and stop the music.
   */
  public final void onHide()
  {
    paused = true;
    ctx.music.busy = paused;
    switch (screenState)
    {
      case 3:
        layout.layout();
        break;
      case 1:
        layout.layout();
        break;
      case 4:
        layout.layout();
        break;
      case 8:
        layout.layout();
        break;
      case 6:
        layout.layout();
        break;
    }
    if (ctx.music != null)
    {
      ctx.music.stop();
      ctx.music.releaseFirst();
    }
  }

  /**
   * Runs one step per update call after the splash. Only steps 0 and 7 to 11 do work; the others
   * only count on. Step 12 opens ctx.nextScreenId, clears loading so menus and keys start working,
   * and sets the counter back for the next onEnter.
   */
  private void loadNextResource()
  {
    switch (loadStep)
    {
      case 0:
        if (ctx.jumbaHead != null)
        {
          ctx.jumbaHead.release();
        }
        loadStep++;
        return;
      case 1:
        loadStep++;
        return;
      case 2:
        loadStep++;
        return;
      case 3:
        loadStep++;
        return;
      case 4:
        loadStep++;
        return;
      case 5:
        loadStep++;
        return;
      case 6:
        loadStep++;
        return;
      case 7:
        System.gc();
        loadStep++;
        return;
      case 8:
        System.gc();
        loadStep++;
        return;
      case 9:
        System.gc();
        loadStep++;
        return;
      case 10:
        loadStep++;
        return;
      case 11:
        System.gc();
        loadStep++;
        return;
      case 12:
        changeState(ctx.nextScreenId);
        loading = false;
        loadStep = 0;
        return;
    }
  }

  /**
   * Each tick does one of three jobs in turn: polls the splash until the midlet reports done,
   * steps the resource loader, or runs the active screen. List screens move their layout and wait
   * for offset to reach FixedMath.toFixed(100) while state is -3 before calling changeState.
   */
  public final void update(int delta)
  {
    super.update(delta);
    if (splashPending)
    {
      ctx.screenManager.host.controller.view.repaint();
      // The midlet's update returns whether the splash is still pending; once it returns false,
      // loading starts on the next tick.
      splashPending = ctx.midlet.update();
    }
    else if (loading)
    {
      loadNextResource();
    }
    else
    {
      switch (screenState)
      {
        default:
          break;
        case 2:
          updateState(delta);
          break;

        case 3:
          // 1 and 6 are the values of Canvas.UP and Canvas.DOWN, and 50 and 56 are the character
          // codes of '2' and '8'. While one of them is held the list scrolls each tick at line
          // spacing.
          if (lastKey == 1 || lastKey == 50 || lastKey == 6 || lastKey == 56)
          {
            layout.handleKey(lastKey);
            layout.scrollStep = ctx.lineSpacing;
          }
          layout.advance(delta);
          if (state == -3 && offset == FixedMath.toFixed(100))
          {
            changeState(6);
          }
          break;

        case 1:
          if (lastKey == 1 || lastKey == 50 || lastKey == 6 || lastKey == 56)
          {
            layout.handleKey(lastKey);
            layout.scrollStep = ctx.lineSpacing;
          }
          layout.advance(delta);
          if (state == -3 && offset == FixedMath.toFixed(100))
          {
            changeState(6);
          }
          break;
        case 9:
          updateState(delta);
          break;
        case 4:
          layout.advance(delta);
          if (state == -3 && offset == FixedMath.toFixed(100))
          {
            // After scores, the main menu opens only if ctx.restartRequested is false. Otherwise
            // control goes to screen 0.
            if (!ctx.restartRequested)
            {
              changeState(6);
              break;
            }
            else
            {
              ctx.screenManager.navigate(0);
            }
          }
          break;
        case 7:
          if (!ctx.extrasUnlocked && !ctx.extrasEnabled)
          {
            // The text field is advanced only in name-entry mode, matching the check in
            // onKeyPressed.
            nameInput.advance(delta);
          }
          if (state == -3 && offset == FixedMath.toFixed(100))
          {
            changeState(4);
          }
          break;
        case 8:
          if (state == -3 && offset == FixedMath.toFixed(100))
          {
            changeState(nextState);
          }
          layout.advance(delta);
          break;
        case 6:
          layout.advance(delta);
          // The cheat window timer runs only while a sequence is part-way; at 0 or 6 it stays
          // still.
          if (cheatStep > 0 && cheatStep < 6)
          {
            cheatTimer += delta;
          }
          if (state == -3 && offset == FixedMath.toFixed(100))
          {
            changeState(nextState);
          }
          break;
        case 10:
          if (state == -3 && offset == FixedMath.toFixed(100))
          {
            changeState(11);
            return;
          }
          break;
        case 11:
          updateState(delta);
          break;
      }
      // Every screen except the intro, sound prompt and loading screens restarts the menu tune if
      // music is enabled but has stopped, for example after a pause.
      switch (screenState)
      {
        case 2:
          break;
        case 9:
          break;
        case 11:
          break;
        case 10:
          break;
        default:
          if (!paused)
          {
            if (ctx.music.enabled && ctx.music.stopped)
            {
              ctx.music.play("/stitch_menu.mid");
            }
          }
          break;
      }
    }
  }

  private void playThemeMusic()
  {
    ctx.music.play("/stitch_theme.mid");
  }

  /**
   * While loading, draws only a black screen with the loading text. Otherwise it draws the
   * background, either the single overlay image or the context images, then the active screen, and
   * finally the arrows. When paused it draws a centred pause box instead, but the two intro
   * screens clear the pause at once.
   */
  public final void render(ClipHelper g, boolean paintedBelow)
  {
    Graphics graphics = g.graphics;
    if (loading || splashPending)
    {
      // Pre-increment then modulo gives the sequence 1, 2, 0, 1, and so on, so the text changes
      // every frame.
      loadingDots = ++loadingDots % 3;
      graphics.setColor(0);
      graphics.setClip(0, 0, ctx.getScreenWidth(), ctx.getScreenHeight());
      graphics.fillRect(0, 0, ctx.getScreenWidth(), ctx.getScreenHeight());
      if (loadingDots % 3 == 2)
      {
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, centring the text on the screen.
        ctx.font.drawAligned(graphics, "  Loading...", ctx.getScreenWidth() / 2, ctx.getScreenHeight() / 2, 3);
      }
      else if (loadingDots % 3 == 1)
      {
        ctx.font.drawAligned(graphics, " Loading..", ctx.getScreenWidth() / 2, ctx.getScreenHeight() / 2, 3);
      }
      else
      {
        ctx.font.drawAligned(graphics, "Loading.", ctx.getScreenWidth() / 2, ctx.getScreenHeight() / 2, 3);
      }
      return;
    }
    else
    {
      graphics.setClip(0, 0, ctx.getScreenWidth(), ctx.getScreenHeight());
      switch (screenState)
      {
        case 9:
        case 2:
          graphics.setColor(0);
          graphics.fillRect(0, 0, ctx.getScreenWidth(), ctx.getScreenHeight());
          break;
        default:
          break;
      }
      if (ctx.overlayImage != null)
      {
        graphics.drawImage(ctx.overlayImage, ctx.getScreenWidth() >> 1, ctx.getScreenHeight() >> 1, 3);
      }
      else
      {
        ctx.drawImages(graphics, ctx.getScreenWidth() >> 1, ctx.getScreenHeight() >> 1);
      }
      if (!paused)
      {
        switch (screenState)
        {
          case 3:
          case 1:
          case 4:
          case 8:
            // Anchor 17 is TOP | HCENTER: the title sits on the first pixel row, centred.
            ctx.font.drawAligned(graphics, titleText, ctx.getScreenWidth() >> 1, 1, 17);
            layout.paint(graphics, true);
            break;
          case 7:
          {
            int center_x = ctx.getScreenWidth() >> 1;
            int top = 0;
            ctx.font.drawAligned(graphics, titleText, center_x, 1, 17);
            switch (subState)
            {
              case 0:
              {
                if (ctx.extrasUnlocked || ctx.extrasEnabled)
                {
                  // Text starts two lines below the title; each later line adds one or two line
                  // spacings, and the text field is placed under the prompt on every frame.
                  top = 1 + (ctx.lineSpacing << 1);
                  ctx.font.drawAligned(graphics, promptText, center_x, top, 17);
                  top += ctx.lineSpacing;
                  ctx.font.drawAligned(graphics, promptSubText, center_x, top, 17);
                }
                else
                {
                  top = 1 + (ctx.lineSpacing << 1);
                  ctx.font.drawAligned(graphics, statusLine, center_x, top, 17);
                  top += ctx.lineSpacing;
                  ctx.font.drawAligned(graphics, scoreLine, center_x, top, 17);
                  top += (ctx.lineSpacing << 1);
                  ctx.font.drawAligned(graphics, namePrompt, center_x, top, 17);
                  top += (ctx.lineSpacing << 1);
                  nameInput.setY(top);
                  nameInput.paint(graphics, paintedBelow);
                }
                break;
              }
              case 1:
              {
                // The popup box is 10 pixels narrower than the screen and centred. Its height is
                // the wrapped lines plus 8 pixels of padding: 3 lines at spacing 12 give 44
                // pixels, and the text starts 4 pixels inside.
                int box_width = ctx.getScreenWidth() - 10;
                int box_height = popupLines.size() * ctx.lineSpacing + 8;
                int box_x = (ctx.getScreenWidth() - box_width) >> 1;
                int box_y = (ctx.getScreenHeight() - box_height) >> 1;
                BaseScreen.drawFrame(graphics, box_x, box_y, box_width, box_height);
                int ly = box_y + 4;
                for (int i = 0; i < popupLines.size(); i++)
                {
                  ctx.font.drawAligned(graphics, (String) popupLines.elementAt(i), box_x + 5, ly, 20);
                  ly += ctx.lineSpacing;
                }
                break;
              }
            }
            break;
          }
          case 11:
            if (state == -1)
            {
              if (assetIndex < 0x37)
              {
                graphics.setColor(0);
                graphics.setClip(level_metter_x, level_metter_y, level_metter_width, level_metter_height);
                graphics.fillRect(level_metter_x, level_metter_y, level_metter_width, level_metter_height);
                graphics.setColor(0x7584);
                // Fill width is proportional to progress over 55 steps: with a 154-pixel bar, step
                // 11 fills (152 * 11) / 55 = 30 pixels, inside a one-pixel border.
                int fill_width = ((level_metter_width - 2) * assetIndex) / 0x37;
                graphics.fillRect(level_metter_x + 1, level_metter_y + 1, fill_width, level_metter_height - 1);
                graphics.setColor(0xffffff);
                graphics.drawRect(level_metter_x, level_metter_y, level_metter_width - 1, level_metter_height - 1);
              }
              else
              {
                graphics.setClip(0, 0, ctx.getScreenWidth(), ctx.getScreenHeight());
                // Once loading is complete, shows a prompt near the bottom with anchor 33, BOTTOM
                // | HCENTER.
                ctx.font.drawAligned(graphics, ctx.getText(0xa), ctx.getScreenWidth() / 2, ctx.getScreenHeight() - 20, 33);
              }
            }
            break;
          case 10:
            int number_of_lines = textLines.size();
            int cx = ctx.getScreenWidth() >> 1;
            int cy = ctx.getScreenHeight() >> 1;
            // Centres the wrapped block vertically: 4 lines at spacing 12 start 24 pixels above
            // the middle.
            int my = cy - ((number_of_lines * ctx.lineSpacing) >> 1);
            for (int i = 0; i < number_of_lines; i++)
            {
              String line = (String) textLines.elementAt(i);
              ctx.font.drawAligned(graphics, line, cx, my, 5);
              my += ctx.lineSpacing;
            }
            break;
          case 6:
            if (!messageActive)
            {
              layout.paint(graphics, true);
            }
            else
            {
              graphics.setClip(0, 0, ctx.getScreenWidth(), ctx.getScreenHeight());
              int center_x = ctx.getScreenWidth() >> 1;
              int tempLineCount;
              tempLineCount = messageLines.size();
              // The exit message start is computed and then quartered: on a 208-pixel screen with
              // 3 lines at spacing 12, ((208 - 36) >> 1) - 12 = 74, plus 134 is 208, and >> 2
              // gives 52.
              int tempStartY = ((ctx.getScreenHeight() - tempLineCount * ctx.lineSpacing) >> 1) - ctx.lineSpacing;

              tempStartY += ctx.lineSpacing + 122;
              tempStartY = tempStartY >> 2;
              for (int i = 0; i < tempLineCount; i++)
              {
                ctx.font.drawAligned(graphics, (String) messageLines.elementAt(i), center_x, tempStartY, 3);
                tempStartY += ctx.lineSpacing;
              }
              // Sets the arrows on every frame the message is shown, so the confirmation soft-key
              // labels stay up.
              setArrows(3, 1);
            }
            break;
        }
        drawArrows(graphics);
      }
      else if (screenState != 9 && screenState != 2)
      {
        int center_x = ctx.getScreenWidth() >> 1;
        int center_y = ctx.getScreenHeight() >> 1;
        graphics.setClip(0, 0, ctx.getScreenWidth(), ctx.getScreenHeight());
        // The box is as wide as the pause text plus two spaces and two lines high, centred on the
        // screen.
        int width = ctx.font.stringWidth(ctx.getText(10) + "  ");
        int height = ctx.lineSpacing << 1;
        BaseScreen.drawFrame(graphics, center_x - (width >> 1), center_y - (height >> 1), width, height);
        ctx.font.drawAligned(graphics, ctx.getText(10), center_x, center_y, 3);
      }
      else
      {
        paused = false;
        ctx.music.busy = paused;
      }
      g.setClip(0, 0, ctx.getScreenWidth(), ctx.getScreenHeight());
      return;
    }
  }

  /**
   * Releases the old screen while screenState still names it, clears the arrows, then switches.
   * The new screen starts in enter state -2 with offset at FixedMath.toFixed(100), and updateState
   * waits for offset to reach 0. Each case builds its content; list screens then call reset and
   * onEnter on the new layout. System.gc runs at the end to reclaim what the old screen dropped.
   */
  private void changeState(int newState)
  {
    releaseResources();
    setArrows(-1, -1);
    screenState = newState;
    state = -2;
    offset = FixedMath.toFixed(100);
    switch (newState)
    {

      default:
        break;
      case 12:
        ctx.screenManager.navigate(0);
        break;
      case 11:
        ctx.unloadImages();
        ctx.overlayImage = ImageLoader.loadImage("/splash.png");
        // Restarting at 0 makes the loader reload every asset and the progress bar start empty.
        assetIndex = 0;
        timeLimit = 10000;
        playThemeMusic();
        break;
      case 2:
        ctx.unloadImages();
        ctx.overlayImage = ImageLoader.loadImage("/punch_logo.png");
        break;
      case 9:
        ctx.unloadImages();
        ctx.overlayImage = ImageLoader.loadImage("/disney.png");
        break;
      case 1:
        setArrows(0, -1);
        buildAboutScreen();
        layout.reset();
        layout.onEnter();
        break;
      case 3:
        setArrows(0, -1);
        buildItemPanel();
        layout.reset();
        layout.onEnter();
        break;
      case 4:
        nameSubmitted = false;
        buildScoresScreen();
        // This compares references, so the background is kept only when ctx.currentBackground
        // holds the same "/beach" string object.
        if (ctx.currentBackground != "/beach")
        {
          ctx.unloadImages();
          ctx.loadImages("/beach");
        }
        layout.reset();
        layout.onEnter();
        setArrows(0, -1);
        if (ctx.music.stopped)
        {
          ctx.music.play("/stitch_menu.mid");
        }
        break;
      case 7:
        ctx.unloadImages();
        ctx.loadImages("/beach");
        titleText = ctx.getText(0x30);
        subState = 0;
        if (ctx.extrasUnlocked == false && ctx.extrasEnabled == false)
        {
          setArrows(3, 1);
          namePrompt = ctx.getText(0x31);
          statusLine = ctx.getText(0x2d);
          scoreLine = String.valueOf(ctx.score);
          nameInput = new TextField(ctx);
          nameInput.font = ctx.font;
          // Allows one character more than the limit at the width of 'W': with an 8-pixel 'W' the
          // field is 11 * 8 = 88 pixels, centred.
          int name_field_width = (maxNameLength + 1) * ctx.font.charWidth('W');
          nameInput.setWidth(name_field_width);
          nameInput.setX((ctx.getScreenWidth() - name_field_width) / 2);
          nameInput.maxLength = maxNameLength;
          nameInput.onEnter();
          // Wrapped now so render can size the invalid-name popup later without wrapping on every
          // frame.
          popupLines = ctx.font.wrapText(ctx.getText(0x34), ctx.getScreenWidth() - 20);
        }
        else
        {
          setArrows(1, -1);
          promptText = ctx.getText(0x35);
          promptSubText = ctx.getText(0x36);
        }
        break;
      case 6:
        buildMainMenu();
        layout.reset();
        layout.onEnter();
        // Registers for button events; onDeactivate removes the listener again when leaving from
        // screen 6.
        ctx.dispatcher.addListener(this);
        if (ctx.currentBackground != "/beach")
        {
          ctx.unloadImages();
          ctx.loadImages("/beach");
        }
        if (ctx.music.stopped)
        {
          ctx.music.play("/stitch_menu.mid");
        }
        setArrows(3, 0);
        break;
      case 8:
        buildOptionsMenu();
        ctx.dispatcher.addListener(this);
        layout.reset();
        layout.onEnter();
        setArrows(3, 0);
        break;
      case 10:
        ctx.unloadImages();
        ctx.loadImages("/beach");
        String text = ctx.getText(0x17);
        textLines = ctx.font.wrapText(text, ctx.getScreenWidth() - 2);
        setArrows(3, 0);
        break;
    }
    System.gc();
  }

  /**
   * Sets and saves the music choice from the sound prompt in one step.
   */
  private void setSoundEnabled(boolean enabled)
  {
    ctx.music.setEnabled(enabled);
    ctx.saveSettings();
  }

  private void submitScore()
  {
    // Trims spaces and writes the trimmed text back, so the length check and the stored name both
    // use the trimmed name.
    String playerName = nameInput.text.trim();
    nameInput.setText(playerName);
    if (isNameValid())
    {
      if (nameSubmitted)
      {
        return;
      }
      nameSubmitted = true;
      // Reloads the table from the store before adding, so the new entry goes into the saved list
      // rather than an older copy in memory.
      DataReader scoreReader = ctx.recordLoader.loadData("/scores.dat");
      if (scoreReader != null)
      {
        ctx.scores.load(scoreReader);
      }
      else
      {
        ctx.scores.load(null);
      }
      // Finds a slot for the score, then add inserts it with the name; the whole table is then
      // written back under the same record name.
      ctx.scores.findSlot(ctx.score);
      ctx.scores.add(ctx.score, nameInput.text);
      PacketWriter scoreWriter = new PacketWriter();
      ctx.scores.save(scoreWriter);
      ctx.recordLoader.saveRecord("/scores.dat", scoreWriter);
      state = -3;
    }
    else
    {
      // An invalid name opens the popup and keeps the player on this screen.
      subState = 1;
      setArrows(0, -1);
      ctx.screenManager.host.controller.view.refresh();
      return;
    }
  }

  /**
   * Runs the enter, idle and leave phases for the timed screens 9, 2 and 11. On entry (-2) it
   * waits for offset to reach 0, then goes idle. Idle (-1) either loads one asset (screen 11) or
   * counts elapsedTime until timeLimit passes. On leaving (-3) it waits for offset to reach
   * FixedMath.toFixed(100), then moves along the chain 9, 2, 10 or 11, 6.
   */
  private void updateState(int delta)
  {
    switch (state)
    {
      case -1:
        if (screenState == 11)
        {
          loadAssetStep(delta);
          return;
        }
        else
        {
          elapsedTime += delta;
          // With the limit of 1000 set on entry, screens 9 and 2 leave once more than 1000 units
          // of delta have passed since they went idle.
          if (elapsedTime > timeLimit)
          {
            state = -3;
            elapsedTime = 0;
            return;
          }
        }
        return;
      case -2:
        if (offset == 0)
        {
          state = -1;
          elapsedTime = 0;
          if (screenState == 9)
          {
            // Both intro screens get the same limit; screen 11 keeps the 10000 set in changeState,
            // but its idle branch loads assets instead of counting.
            timeLimit = 1000;
          }
          else if (screenState == 2)
          {
            timeLimit = 1000;
          }
        }
        return;
      case -3:
        if (offset == FixedMath.toFixed(100))
        {
          switch (screenState)
          {
            case 9:
              changeState(2);
              return;

            case 2:
              // The second intro screen opens the sound prompt, which waits for a key instead of a
              // timer.
              changeState(10);
              return;
            case 11:
              changeState(6);
              return;
          }
        }
        return;
    }
  }

}
