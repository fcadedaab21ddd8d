/*
 * Holds the shared game state: the constructor restores saved settings, loads the font and softkey
 * images and seeds the random generator, and updateState is then called repeatedly to finish
 * loading in steps until it returns false. It also loads, draws and releases an eight-piece
 * background, reads localised strings for getText, and offers a repeatable linear congruential
 * generator and a step that approaches a target without passing it. Settings are saved and
 * restored as three booleans in a fixed order, and the screen size is read from the view reached
 * through the screen manager's host.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameContext
{
    public static final int GRAVITY = FixedMath.fixedPercent(500, 0);
    public static final int FIXED_SCALE = FixedMath.fixedPercent(1, 37);

    public GameMidlet midlet = null;
    public SpriteSheet jumbaHurtSheet;
    public SpriteSheet liloSheet;
    public SpriteSheet gantuSheet;
    public SpriteSheet cameraSheet;
    public SpriteSheet recordSheet;
    public SpriteSheet scrumpSheet;
    public SpriteSheet sandwichSheet;
    public SpriteSheet plasmaSheet;
    public SpriteSheet haloSheet;
    public SpriteSheet bangSheet;
    public SpriteSheet powerupSheet;
    public SpriteSheet coconutSheet;
    public SpriteSheet coffeeSheet;
    public SpriteSheet guitarSheet;
    public SpriteSheet gunSheet;
    public SpriteSheet netSheet;
    public SpriteSheet stitchSheet;
    public SpriteSheet badStitch;
    public SpriteSheet rageSheet;
    public SpriteSheet jumbaHead;
    public SpriteSheet jumbaBody;
    public SpriteSheet jumbaGun;
    public SpriteSheet bulbSheet;
    public int xScale = 1, yScale = 1;

    public BitmapFont font;
    public int lineSpacing;
    public AutoPaddle autoPaddle;
    public BounceSprite bouncer;

    public Image overlayImage;

    /**
     * Vertical gap in pixels between the inner and outer background pieces in drawImages.
     */
    public int bandOffset = 80;
    public Image part11;
    public Image part12;
    public Image part21;
    public Image part22;
    public Image part31;
    public Image part32;
    public Image part41;
    public Image part42;
    /**
     * Path prefix of the loaded background, or empty when none is loaded.
     */
    public String currentBackground = "";
    public Image bark;
    public Image barkTop;
    public Image climberMeter;
    public Image hudBackground;
    public Image hudBar;
    public Image focusMarker;
    public Image clockHud;
    public Image timeIcon;
    public Image bonusIconImage;
    public Image jumbaImage;
    public Image canopiesBack;
    public Image canopiesBack2;
    public Image iconImage;
    public Image pipes;
    public Image pipes2;
    public Image pipeBase;
    public Image arrowImage;
    public Image pipeTop;
    public Image listArrowImage;

    public int topMargin;
    public int bottomY;
    public int bouncerBaseY;
    public int laneSpacing;
    public int pipeHalfWidth;
    public int statusY;
    public int listX;
    public int playfieldHeight;

    public boolean active;
    public boolean frozen;

    public int tileCount;

    public DirectionalActor bomb;
    public SpriteManager sprites;
    public PoofPool poofPool;
    public LizardList lizards;
    public HazardList enemies;
    public HighScoreTable scores;
    public FallingPool fallingItems;
    public CoconutPool coconuts;
    public GameScreen gameScreen;
    public boolean gameStarted;
    public PopupText popup;
    public EventDispatcher dispatcher;

    public RecordStoreLoader recordLoader;

    public boolean dirty;
    public boolean sfxOn;
    public boolean vibrate;
    public boolean hintShown;
    public boolean stageOver;
    public boolean firstRun;
    public boolean extrasEnabled;
    public boolean extrasUnlocked;
    public boolean restartRequested;
    public boolean menuOpen;
    public boolean newGame;

    public Animation rageMeter;
    /**
     * Set to 0 in the constructor, so nextRandom yields the same sequence on every run.
     */
    private int seed;
    public MidiPlayer music;

    public short stage;
    public int nextScreenId = -1;
    public boolean tutorialSeen;
    public int level;
    public int gameMode;
    public int countA;
    public int countB;
    public int countC;
    public short lives;
    public NumberDisplay scoreDigits;
    public NumberDisplay smallDigits;
    public int levelIndex;
    public int bonusCount;
    public int comboCount;
    public int chain;
    public int chainScore;
    public int bestChain;
    public int bestCombo;
    public int nextLifeStep;
    public int shotsLeft;
    public int speedLimit;
    public int frameTime;
    public int score;
    public int bestScore;
    public int selection;
    public int scrollY;
    public int itemCount;
    public int[] laneX = new int[6];
    public JumperSprite player;
    public int spawnCount;
    public int spawnDelay;
    /**
     * 123 entries; loadText fills indexes 0 to 121 with one line each and puts all remaining lines
     * into the last one.
     */
    public String[] texts = new String[123];
    public ScreenManager screenManager;

    public final String getText(int id)
    {
        return texts[id];
    }

    /**
     * The midlet is reached through sp.host.controller, so the host must already be attached, as
     * GameMidlet.startApp does; recordLoader and music are created before loadSettings because it
     * uses both.
     */
    public GameContext(ScreenManager sp)
    {
        screenManager = sp;
        midlet = screenManager.host.controller.midlet;
        overlayImage = null;
        active = false;
        tutorialSeen = false;
        firstRun = false;
        stageOver = false;
        dirty = false;
        sfxOn = false;
        recordLoader = new RecordStoreLoader();
        music = new MidiPlayer();
        dispatcher = new EventDispatcher();

        loadSettings();
        font = new BitmapFont("/font_lilo.png", "/font_lilo.dat");
        lineSpacing = font.lineHeight;
        arrowImage = ImageLoader.load("/softkey.png");
        focusMarker = ImageLoader.load("/triangle.png");
        seed = 0;
    }

    /**
     * Loads eight pieces named path plus 11.png through 42.png and remembers path as the current
     * background.
     */
    public final void loadImages(String path)
    {
        part11 = ImageLoader.loadImage(path + "11.png");
        part12 = ImageLoader.loadImage(path + "12.png");
        part21 = ImageLoader.loadImage(path + "21.png");
        part22 = ImageLoader.loadImage(path + "22.png");
        part31 = ImageLoader.loadImage(path + "31.png");
        part32 = ImageLoader.loadImage(path + "32.png");
        part41 = ImageLoader.loadImage(path + "41.png");
        part42 = ImageLoader.loadImage(path + "42.png");
        currentBackground = path;
    }

    /**
     * Places the pieces around (x, y): groups 1 and 2 sit above the point, anchored by their
     * bottom edge, and groups 3 and 4 sit below it, anchored by their top; 1 and 3 extend left and
     * 2 and 4 extend right. The first piece of each upper pair and the second of each lower pair
     * sit bandOffset further out, so with 80 the bottom of part11 is 80 pixels above y.
     */
    public final void drawImages(Graphics g, int x, int y)
    {
        g.drawImage(part11, x, y - bandOffset, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(part12, x, y, Graphics.BOTTOM | Graphics.RIGHT);

        g.drawImage(part21, x, y - bandOffset, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(part22, x, y, Graphics.BOTTOM | Graphics.LEFT);

        g.drawImage(part31, x, y, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(part32, x, y + bandOffset, Graphics.TOP | Graphics.RIGHT);

        g.drawImage(part41, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(part42, x, y + bandOffset, Graphics.TOP | Graphics.LEFT);
    }

    public final void unloadImages()
    {
        overlayImage = null;
        part11 = null;
        part12 = null;
        part21 = null;
        part22 = null;
        part31 = null;
        part32 = null;
        part41 = null;
        part42 = null;
        currentBackground = "";
        System.gc();
    }

    /**
     * Takes a linear congruential step on the int seed, letting it wrap on overflow; the absolute
     * value is divided by 65536 and reduced mod 32768, so results lie in 0 to 32767. From seed 0,
     * the first call sets the seed to 12345 and returns 0.
     */
    public final int nextRandom()
    {
        seed = (1103515245 * seed + 12345);
        seed = Math.abs(seed);
        return (seed / 65536) % 32768;
    }

    public final int getScreenWidth()
    {
        return screenManager.host.controller.view.getWidth();
    }

    public final int getScreenHeight()
    {
        return screenManager.host.controller.view.getHeight();
    }

    /**
     * Writes three booleans in the order loadSettings reads them: music enabled, tutorialSeen,
     * firstRun.
     */
    public final void saveSettings()
    {
        PacketWriter w = new PacketWriter();
        w.writeBoolean(music.enabled);
        w.writeBoolean(tutorialSeen);
        w.writeBoolean(firstRun);

        RecordStoreLoader.saveRecord("/settings.dat", w);
    }

    /**
     * When the record is missing, every flag takes its first-launch default; when tutorialSeen is
     * false, the stored third flag is not read and firstRun is forced true.
     */
    private void loadSettings()
    {
        DataReader reader = null;

        reader = recordLoader.loadData("/settings.dat");

        if (reader != null)
        {
            music.setEnabled(reader.readBoolean());
            tutorialSeen = reader.readBoolean();

            if (!tutorialSeen)
            {
                firstRun = true;
            } else
            {
                firstRun = reader.readBoolean();
            }
        } else
        {
            music.setEnabled(false);
            tutorialSeen = false;
            firstRun = true;
            sfxOn = false;
        }
    }

    /**
     * Moves current toward target by velocity scaled by t; velocity is negated when current is
     * above target, and the result is clamped at target instead of passing it. From 10 toward 4
     * with a scaled step of 8, next would be 2 and is clamped to 4.
     */
    public static int approach(int current, int target, int velocity, int t)
    {
        if (current == target)
        {
            return target;
        }

        if (velocity == 0)
        {
            return current;
        }

        if (current > target)
        {
            velocity = -velocity;
        }

        int next = current + FixedMath.multiply(velocity, t);

        if ((current > target && next < target) || (current < target && next > target))
        {
            next = target;
        }

        return next;
    }

    /**
     * Static, so the loading progress is shared by all instances and is not reset by the
     * constructor.
     */
    public static byte loadStep = 0;

    /**
     * Each call runs one loading step and advances loadStep: step 0 does nothing, and steps 1 to 3
     * load the list arrow, reset the music and load the text. Starting from 0, the first four
     * calls return true and the fifth and every later call return false.
     */
    public final boolean updateState()
    {
        switch (loadStep)
        {
        case 1:
            listArrowImage = ImageLoader.load("/top_arrow.png");
            break;

        case 2:
            music.reset();
            break;

        case 3:
            loadText();
            break;

        default:
            break;
        }

        if (loadStep == 4)
        {
            return false;
        }

        loadStep++;
        return true;
    }

    /**
     * A RuntimeException while opening the file is printed, and every text entry is left unset.
     */
    private void loadText()
    {
        DataReader reader = null;
        try
        {
            reader = recordLoader.loadData("/lilo_text_en.txt");
        } catch (RuntimeException e)
        {
            e.printStackTrace();
        }

        if (reader != null)
        {
            for (int i = 0; i < texts.length - 1; i++)
            {
                texts[i] = reader.readLine();
            }

            // the last entry collects the remaining lines, with the version appended to the fourth
            StringBuffer buffer = new StringBuffer("");
            String tmpString = reader.readLine();
            // Each appended line is followed by a newline, so the last entry is a
            // newline-separated block that ends in a newline.
            for (int i = 0; i < 3; i++)
            {
                buffer.append(tmpString);
                buffer.append('\n');
                tmpString = reader.readLine();
            }

            tmpString += screenManager.host.controller.midlet.getAppProperty("MIDlet-Version");

            while (tmpString != null)
            {
                buffer.append(tmpString);
                buffer.append('\n');
                tmpString = reader.readLine();
            }

            texts[texts.length - 1] = buffer.toString();

            System.gc();
        }
    }
}
