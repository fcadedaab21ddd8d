/*
 * Plays MIDI resources through a cache of slotCount realized Players; each slot holds a resource
 * path, an age and a Player. play and playLoop act only while enabled and not busy. They find a
 * slot by path, or load the path into the least recently used slot, then start it after stopping
 * the slot marked by currentSlot. The class also listens to its own Players and records in stopped
 * whether playback is running.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {
    public boolean enabled;
    public boolean busy;
    public static byte slotCount;
    public int currentSlot;
    public int[] slotAge;
    public String[] slotSource;
    public Player[] slotPlayer;
    public boolean stopped;
    public boolean playable;

    //Constructor

    public MidiPlayer() {
        // Arrays are sized from the static slotCount at construction, so changing slotCount later
        // does not resize an existing player.
        this.busy = false;
        this.currentSlot = -1;
        this.slotAge = new int[slotCount];
        this.slotSource = new String[slotCount];
        this.slotPlayer = new Player[slotCount];
        this.playable = true;
        this.enabled = false;
        this.stopped = true;
        this.reset();
    }

    //Functions

    public final void play(String soundResourceName) {
        if (this.enabled) {
            this.playSource(soundResourceName, 1);
        }

    }

    public final void playLoop(String soundResourceName) {
        if (this.enabled) {
            this.playSource(soundResourceName, -1);
        }

    }

    public final void stop() {
        this.stopCurrent();
    }

    /**
     * Closes the Player in slot 0 and clears its path, so the next request for that path reloads
     * it.
     */
    public final void releaseFirst() {
        if (this.slotPlayer[0] == null) {
            return;
        }

        this.slotPlayer[0].close();
        this.slotPlayer[0] = null;
        this.slotSource[0] = "";
        System.gc();
    }

    /**
     * Disabling also stops the current Player; enabling starts nothing.
     */
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            this.stop();
        }

    }

    public final void playerUpdate(final Player player, final String event, final Object data) {
        if (event == "started") {
            this.stopped = false;
        } else if (event == "stopped" || event == "endOfMedia" || event == "closed" || event == "error") {
            this.stopped = true;
        }
    }

    public final void reset() {
        for (int i = 0; i < slotCount; ++i) {
            this.slotAge[i] = 1;
            this.slotSource[i] = "";
            this.slotPlayer[i] = null;
        }

        this.currentSlot = -1;
    }

    /**
     * Returns the slot already holding filePath, or else loads filePath into the oldest slot.
     * Every other slot ages by one on each call, and a reused slot restarts at 0. The oldest slot
     * is the first with the highest age, so ages 3, 5, 5 pick slot 1. Matching uses endsWith, so a
     * stored path ending in filePath counts as the same resource.
     */
    private int loadSlot(String filePath, int loopCount) {
        int found = 0;
        int slot = -1;

        for (int i = 0; i < slotCount; ++i) {
            if (this.slotSource[i].endsWith(filePath)) {
                found = 1;
                slot = i;
                break;
            }
        }

        for (int i = 0; i < slotCount; ++i) {
            if (i != slot) {
                ++this.slotAge[i];
            }
        }

        if (found == 0) {
            try {
                // Reuse the least recently used slot
                int maxAge = 0;
                slot = 0;

                for (int i = 0; i < slotCount; ++i) {
                    if (this.slotAge[i] > maxAge) {
                        maxAge = this.slotAge[i];
                        slot = i;
                    }
                }

                // The slot source is set before the player is created, so if creation fails the
                // path still looks cached but the player is null; playSource skips such a slot.
                this.slotAge[slot] = 0;
                this.slotSource[slot] = filePath;
                if (this.slotPlayer[slot] != null) {
                    this.slotPlayer[slot].close();
                    this.slotPlayer[slot] = null;
                    System.gc();
                }

                this.slotPlayer[slot] = Manager.createPlayer(this.getClass().getResourceAsStream(filePath), "audio/midi");
                this.slotPlayer[slot].realize();
                // loopCount is set only when the Player is created (1 plays once, -1 loops), so a
                // cached path replays with the loop count it was loaded with.
                this.slotPlayer[slot].setLoopCount(loopCount);
                this.slotPlayer[slot].addPlayerListener(this);
                return slot;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return slot;
    }

    private void playSource(String filePath, int loopCount) {
        if (!this.busy) {
            int slot = -1;

            for (int i = 0; i < slotCount; ++i) {
                if (this.slotSource[i].endsWith(filePath)) {
                    slot = i;
                    break;
                }
            }

            if (slot < 0) {
                slot = this.loadSlot(filePath, loopCount);
            }

            if (slot >= 0 && this.slotPlayer[slot] != null) {
                this.startSlot((byte) slot);
            }

        }
    }

    private void startSlot(byte slotIndex) {
        if (slotIndex < slotCount) {
            // A slot that is already current and STARTED keeps playing rather than restarting.
            if (slotIndex != this.currentSlot || this.slotPlayer[slotIndex] == null || this.slotPlayer[slotIndex].getState() != Player.STARTED) {
                if (this.playable) {
                    try {
                        // The previous Player stops first, and currentSlot changes only after
                        // start succeeds.
                        this.stopCurrent();
                        this.slotPlayer[slotIndex].prefetch();
                        this.slotPlayer[slotIndex].start();
                        this.currentSlot = slotIndex;
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(new StringBuffer("playing error!").append(this.slotPlayer[slotIndex].getState()).toString());
                    }

                }
            }
        }
    }

    private void stopCurrent() {
        // Only a started Player is stopped; if stopping throws, currentSlot keeps its value.
        if (this.currentSlot >= 0 && this.slotPlayer[this.currentSlot] != null) {
            try {
                if (this.slotPlayer[this.currentSlot].getState() == Player.STARTED) {
                    this.slotPlayer[this.currentSlot].stop();
                }

                this.currentSlot = -1;
            } catch (Exception e) {
                System.out.println(new StringBuffer("Stopping error").append(this.currentSlot).toString());
            }

        }
    }

    static {
        // With slotCount 1, every new path reuses the single slot, so loading a different tune
        // closes the previous Player.
        slotCount = 1;
    }
}
