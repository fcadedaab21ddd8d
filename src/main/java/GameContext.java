import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameContext
{
    /**
     * Fixed-point constants built once at class load.
     */
    public static final int TIMEOUT_FIXED = FixedMath.fixedPercent(500, 0);
    public static final int STEP_FIXED = FixedMath.fixedPercent(1, 37);

    public GameMidlet midlet = null;
    public SpriteSheet sheet1;
    public SpriteSheet sheet2;
    public SpriteSheet sheet3;
    public SpriteSheet sheet4;
    public SpriteSheet sheet5;
    public SpriteSheet sheet6;
    public SpriteSheet sheet7;
    public SpriteSheet sheet8;
    public SpriteSheet sheet9;
    public SpriteSheet sheet10;
    public SpriteSheet sheet11;
    public SpriteSheet sheet12;
    public SpriteSheet sheet13;
    public SpriteSheet sheet14;
    public SpriteSheet sheet15;
    public SpriteSheet sheet16;
    public SpriteSheet sheet17;
    public SpriteSheet sheet18;
    public SpriteSheet sheet19;
    public SpriteSheet sheet20;
    public SpriteSheet sheet21;
    public SpriteSheet sheet22;
    public SpriteSheet sheet23;
    public int xScale = 1, yScale = 1;

    public BitmapFont font;
    public int lineHeight;
    public AutoPaddle paddle;
    public Playfield playfield;

    public Image backgroundImage;

    public int bandOffset = 80;
    public Image part11;
    public Image part12;
    public Image part21;
    public Image part22;
    public Image part31;
    public Image part32;
    public Image part41;
    public Image part42;
    public String basePath = "";
    public Image image1;
    public Image image2;
    public Image image3;
    public Image image4;
    public Image image5;
    public Image focusMarker;
    public Image image6;
    public Image image7;
    public Image image8;
    public Image image9;
    public Image image10;
    public Image image11;
    public Image image12;
    public Image image13;
    public Image image14;
    public Image softKeyImage;
    public Image image15;
    public Image topArrowImage;

    public int playfieldY;
    public int playfieldHeight;

    public boolean active;
    public boolean blocked;
    public Scroller scroller;

    public int tileCount;

    public DirectionalActor directionalActor;
    public SpriteManager spriteManager;
    public Hud hud;
    public MenuScreen menu;
    public GameScreen gameScreen;
    public boolean gameStarted;
    public PopupText popup;
    public CommandDispatcher dispatcher;

    public RecordStoreLoader recordLoader;

    public boolean dirty;
    public boolean soundEnabled;
    public boolean vibrate;
    public boolean hintShown;
    public boolean levelComplete;
    public boolean firstRun;

    public Animation animation;
    public EffectManager effects;
    public ParticleFactory factory;
    private int seed;
    public MidiPlayer midi;

    public short stage;
    public int pendingState = -1;
    public boolean tutorialSeen;
    public int level;
    public byte mode;
    public int countA;
    public int countB;
    public int countC;
    public short lives;
    public NumberDisplay scoreDigits;
    public NumberDisplay bonusDigits;
    public int levelIndex;
    public int bonusCount;
    public int comboCount;
    public int score;
    public int bestScore;
    public int selection;
    public int scrollY;
    public int itemCount;
    public int[] rowHits = new int[6];
    public JumperSprite jumper;
    public int spawnCount;
    public int spawnDelay;
    public String[] texts = new String[123];
    public ScreenManager canvas;

    public final String getText(int id)
    {
        return texts[id];
    }

    public GameContext(ScreenManager sp)
    {
        canvas = sp;
        midlet = canvas.host.controller.midlet;
        backgroundImage = null;
        active = false;
        tutorialSeen = false;
        firstRun = false;
        levelComplete = false;
        dirty = false;
        soundEnabled = false;
        recordLoader = new RecordStoreLoader();
        midi = new MidiPlayer();
        dispatcher = new CommandDispatcher();

        loadSettings();
        font = new BitmapFont("/font_lilo.png", "/font_lilo.dat");
        lineHeight = font.lineHeight;
        softKeyImage = ImageLoader.load("/softkey.png");
        seed = 0;
    }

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
        basePath = path;
    }

    /**
     * Draws eight pieces around a centre point (x, y), two per quadrant; the outer piece of each
     * quadrant sits bandOffset further from the centre.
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
        backgroundImage = null;
        part11 = null;
        part12 = null;
        part21 = null;
        part22 = null;
        part31 = null;
        part32 = null;
        part41 = null;
        part42 = null;
        basePath = "";
        System.gc();
    }

    /**
     * Linear congruential step; the int multiply wraps by design. The result lies in 0 to 32767,
     * for example seed 0 becomes 12345, which gives 0.
     */
    public final int nextRandom()
    {
        seed = (1103515245 * seed + 12345);
        // Math.abs of Integer.MIN_VALUE stays negative, so the result can then be negative.
        seed = Math.abs(seed);
        return (int)(seed / 65536) % 32768;
    }

    public final int getScreenWidth()
    {
        return canvas.host.controller.view.getWidth();
    }

    public final int getScreenHeight()
    {
        return canvas.host.controller.view.getHeight();
    }

    public final void saveSettings()
    {
        PacketWriter w = new PacketWriter();
        w.writeBoolean(midi.soundEnabled);
        w.writeBoolean(tutorialSeen);
        w.writeBoolean(firstRun);

        // The field order here must match the read order in loadSettings.
        RecordStoreLoader.saveRecord("/settings.dat", w);
    }

    private void loadSettings()
    {
        DataReader reader = null;

        reader = recordLoader.loadData("/settings.dat");

        if (reader != null)
        {
            midi.setSoundEnabled(reader.readBoolean());
            tutorialSeen = reader.readBoolean();

            // The third flag is read only when the tutorial flag is set; otherwise firstRun is
            // forced to true.
            if (!tutorialSeen)
            {
                firstRun = true;
            } else
            {
                firstRun = reader.readBoolean();
            }
        } else
        {
            midi.setSoundEnabled(false);
            tutorialSeen = false;
            firstRun = true;
            soundEnabled = false;
        }
    }

    /**
     * Moves current toward target by velocity times t in fixed point, and clamps so it never
     * passes target. For example, approaching 10 from 0 with a step of 15 returns 10.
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

        int timeout = current + FixedMath.multiply(velocity, t);

        if ((current > target && timeout < target) || (current < target && timeout > target))
        {
            timeout = target;
        }

        return (timeout);
    }

    public static byte loadStep = 0;

    /**
     * Runs one loading step per call: steps 1 to 3 load assets, and step 4 returns false to signal
     * loading is done. The counter is static, so it is shared by all contexts.
     */
    public final boolean updateState()
    {
        switch (loadStep)
        {
        case 1:
            topArrowImage = ImageLoader.load("/top_arrow.png");
            break;

        case 2:
            midi.reset();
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
            // Every text except the last takes exactly one line, in file order.
            for (int i = 0; i < texts.length - 1; i++)
            {
                texts[i] = reader.readLine();
            }

            // the last entry collects the remaining lines, with the version appended to the fourth
            StringBuffer buffer = new StringBuffer("");
            String tmpString = reader.readLine();
            for (int i = 0; i < 3; i++)
            {
                buffer.append(tmpString);
                buffer.append('\n');
                tmpString = reader.readLine();
            }

            // The version string is appended to the fourth line of the tail, before the remaining
            // lines are read.
            tmpString += canvas.host.controller.midlet.getAppProperty("MIDlet-Version");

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
