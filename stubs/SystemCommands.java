import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Plain stand-in for an outside try-and-buy SDK that is not rebuilt here. It holds only the members
 * the game calls, each a no-op or a plain field; it unlocks nothing and never ends the MIDlet.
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

    public static void install(MIDlet midlet, Displayable gameScreen, Displayable returnScreen) {
    }

    public static void begin() {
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
        }

        public void release() {
        }
    }
}
