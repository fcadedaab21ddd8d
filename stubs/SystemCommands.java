import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Plain stand-in for an outside try-and-buy SDK that is not rebuilt here. It holds only the members
 * the game calls, each a no-op or a plain field; it unlocks nothing and never ends the MIDlet.
 * Where the SDK would leave its page (begin, an activated session), it shows the screen handed
 * to install.
 */
public final class SystemCommands {

    public static String leftLabel = "Start";
    public static String rightLabel = "OK";
    public static String altLeftLabel = "Start";
    public static String altRightLabel = "Back";

    public static boolean finished;

    public static final Session session = new Session();

    private SystemCommands() {
    }

    private static MIDlet midlet;
    private static Displayable screen;

    public static void install(MIDlet m, Displayable gameScreen, Displayable returnScreen) {
        midlet = m;
        screen = returnScreen;
    }

    public static void begin() {
        if (midlet != null) {
            Display.getDisplay(midlet).setCurrent(screen);
        }
    }

    public static void exit() {
    }

    public static void toggleSound() {
    }

    public static void toggleMusic() {
    }

    /**
     * Stand-in for the SDK's session object.
     */
    public static final class Session {

        public void setActive(boolean active) {
            begin();
        }

        public void release() {
        }
    }
}
