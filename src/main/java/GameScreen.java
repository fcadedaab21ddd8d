/*
 * Runs the gameplay screen. It loads its assets one step per frame, then each update moves the
 * level through a small state machine: state -2 during the level-start transition, -1 while
 * playing and -3 at level end. Inside play it runs the intro walk, the tutorial steps, the regular
 * levels (mode 1) or the timed levels (mode 2). During play it spawns pillar pieces, hazards,
 * falling items and coconuts on six lanes, tests them against the player's box, and turns hits
 * into score, chains, rage and lives. Most shared state lives on the game context and in the pools
 * bound by loadNextAssetDone, which must run before any update or render beyond loading. Keys,
 * dispatcher events and the pause, quit and continue prompts set the flags that render reads to
 * layer the scene and HUD.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/****** gameplay screen state ****** */
public final class GameScreen extends BaseScreen implements Listener
{
    /************* constants and variables ************ */
    public static boolean tutorialActive = false;
    /**
     * Set when advanceStageState swaps in the timed-level images, so that the next regular level
     * knows it must call unloadLevelAssets to bring back the canopy and bark set.
     */
    public boolean levelAssetsLoaded = false;
    /**
     * Next step of loadNextAsset. Each update call made while loading runs one step and advances
     * this value. The final step sets it back to 0, so a later onEnter loads again from the top.
     */
    public int loadStep = 0;
    /**
     * True from construction and from each onEnter until loadNextAsset finishes. While it holds,
     * update only loads, render only draws the loading text, and both key handlers drop input.
     */
    public boolean loading = true;
    /**
     * Set by onShow. While the continue prompt is open, render checks it once to restart the
     * looping track, and clears it at the end of every frame.
     */
    public boolean flagFlash = false;
    /**
     * Counts rendered frames. It wraps to 0 at 29, right after a System.gc() call, and its
     * remainder by 3 picks how many dots the loading text shows.
     */
    public int frameCounter = 0;
    public int frameWidth;
    public int backgroundX;
    public int backgroundY;
    /**
     * Grows by one on each HUD draw while the rage meter is partly filled. The second yellow line
     * rises one pixel every two draws until flashStep reaches twice the filled height. addRage and
     * startStage set it back to 0.
     */
    public int flashStep;
    /**
     * Lower bound, in pixels, for random coconut heights in placeOnLanes: the screen height minus
     * the player sprite height. It must stay greater than highestCoconutY, because their
     * difference is used as a modulus.
     */
    public int lowestCoconutY;
    public int iconHalfHeight;
    public int iconHalfWidth;
    public int hitsHalfWidth;
    public int hitsHalfWidthAlt;
    public int timeHalfWidth;
    /**
     * Upper bound for random coconut heights, and the y used for lane requests with top set: the
     * canopy bottom plus one player height.
     */
    public int highestCoconutY;
    /**
     * Number of timed-level goals met, counted in finishLevel: one for reaching maxHits and one
     * for lasting until the clock ran out. Each goal is worth 10000 points. Two goals add the
     * 50000 bonus and make drawMenuText show finalBonusText.
     */
    public int goalStage;
    /**
     * False while the bouncer walks off the screen at the start of a timed level. The clock,
     * spawns and collisions only run once it is true, and in mode 2 the cheat keys also wait for
     * it.
     */
    public boolean timedLevelStarted;
    public int scrollSpeed;
    /**
     * Pieces the tutorial still throws during step 7. Step 6 and event 100 in step 7 set it to 1.
     * Step 8 and event 100 in step 9 with no pieces left set it to 2.
     */
    public int tutorialShots;
    public int textY;
    public int textSpacing;
    public int textGap;
    /**
     * Set by picking up falling item kind 1. For stunTimer milliseconds updatePlaying runs the
     * pillar pool backwards and skips stage logic, and the bouncer launches nothing.
     */
    public boolean stunned;
    public int hitsIconXAlt;
    public int hitsRowY;
    public int hitsRowBelowY;
    public int clockRowY;
    public int hitsTextX;
    public int timeTextX;
    public int chainLabelY;
    public int chainValueY;
    public int rowBelow;
    public int clockIconX;
    public int hitsIconX;
    public int halfLineHeight;
    public int iconRowStep;
    public int finalScoreLabelY;
    public int meterX;
    public int hudX;
    public int meterY;
    public int bonusTextY;
    public int timeHalfWidthAlt;
    public int clockIconXAlt;
    public int hitsRowYAlt;
    public int clockRowYAlt;
    /**
     * Vertical step between text rows on the level-end screen: one and a quarter font line
     * heights, e.g. 20 for a 16-pixel font.
     */
    public int rowStep;
    public int centerX;
    public int centerY;
    public int rowAbove;
    public int twoRowsAbove;
    public int finalScoreY;
    /**
     * Milliseconds until the next random coconut in placeOnLanes: 20000 in mode 1, shotInterval on
     * timed levels.
     */
    public int shotTimer;
    /**
     * Milliseconds until the bouncer's next throw. updateThrowTimer lets it fall below zero while
     * the bouncer is not ready.
     */
    public int throwTimer;
    /**
     * Milliseconds until the next random hazard. Only random spawns reset it, to hazardInterval.
     */
    public int hazardTimer;
    /**
     * Milliseconds until the paddle serves again, from level 12 on. After a serve it is parked at
     * a huge value until a kind 1 hazard is launched.
     */
    public int enemyTimer;
    /**
     * Milliseconds until the next falling item: 8000 normally, 4000 in tutorial step 11 and after
     * step 10.
     */
    public int bombTimer;
    /**
     * Pool of ScorePopup effects shown over hits and pickups. Every activate() result is cast to
     * ScorePopup, so the pool must only hold ScorePopup objects.
     */
    public SpriteManager effectPool;
    public Vector quitPromptLines;
    /**
     * Rage points from 0 to 30. addRage adds one, or the power-up multiple, and the collision code
     * caps the value at 30. Reaching 30 starts raging, and drawHud fills rageLevel/30 of the
     * meter's height.
     */
    public int rageLevel;
    /**
     * A third of the screen width: the distance between the three background columns. Coconuts,
     * bombs and bouncer hazards are also placed on the left or right column at centre minus or
     * plus half of it.
     */
    public int columnSpacing;
    public CoconutPool coconutPool;
    /**
     * Hits required on a timed level, from setupLevelText. hitCount counts the coconuts collected
     * there.
     */
    public int maxHits;
    public int hitCount;
    /**
     * Milliseconds left on a timed level. It is counted down only after timedLevelStarted and
     * shown in whole seconds on the HUD.
     */
    public int timeRemaining;
    public HazardList enemyPool;
    /**
     * Horizontal view scroll in fixed point, eased towards scrollTarget. render converts it to
     * pixels and shifts the world layers by it.
     */
    public int scrollOffset;
    public LizardList pillarPool;
    /**
     * Cooldown after a hazard is placed on a requested lane. spawnEnemy honours a lane request
     * only when this is at or below 0, and updateStageLogic counts it down. Random spawns ignore
     * it.
     */
    public int forcedHazardTimer;
    public Vector outroLines;
    /**
     * Milliseconds between random coconuts on a timed level: levelTimeLimit / (maxHits + 1).
     */
    public int shotInterval;
    public int levelTimeLimit;
    public int throwInterval;
    public int hazardInterval;
    /**
     * Score shown on the HUD. animateScore moves it one step per frame towards game.score, so
     * gains roll up.
     */
    public int displayedScore;
    public int enemyInterval;
    /**
     * Milliseconds left in the level intro walk; showLevelIntro sets it to 2000.
     */
    public int introDelay;
    public int messageWidth;
    public int messageX;
    /**
     * Milliseconds to wait before the next level (counted only once the bouncer is ready) or
     * before the game-over prompt.
     */
    public int levelEndDelay;
    public int stunTimer;
    /**
     * Continues left: 3 for a new game, and each resetGame spends one. With none left, a game over
     * goes straight to saveScore.
     */
    public int continues;
    public int extraLifeTimer;
    /**
     * True while the quit confirmation replaces the pause menu rows. When set at level end,
     * updateLevelEnd leaves the screen.
     */
    public boolean quitPromptVisible;
    /**
     * True while the continue prompt is shown. onKeyPressed then only takes the keys that answer
     * it.
     */
    public boolean confirmMenuActive;
    /**
     * True during the intro walk after showLevelIntro. Keys are not passed to the player, and
     * updateIntro drives the frame.
     */
    public boolean introActive;
    /**
     * Extra life flicker, cleared once extraLifeTimer runs out. While this flag or hurtFlash is
     * set, the HUD lives digit and rage panel flicker.
     */
    public boolean extraLifeFlash;
    /**
     * Set when a collision hurts the player. Cleared when the life is lost (event 105) or the rage
     * is spent (event 104).
     */
    public boolean hurtFlash;
    /**
     * True in the tutorial. Score changes are skipped, keys are filtered by step, and falling
     * items only advance the step.
     */
    public boolean trainingMode;
    /**
     * Set when the last life is lost. Play keeps running for levelEndDelay before the continue
     * prompt or the score save.
     */
    public boolean gameOver;
    public boolean shakeActive;
    public boolean bonusActive;
    /**
     * Lane of the last random hazard, so that the next random one picks a different lane.
     */
    public int lastLane;
    /**
     * The three pause menu rows. Each row's commandId is its index.
     */
    public TextLabel[] menuItems = new TextLabel[3];
    /**
     * Index into musicTracks, chosen by updateMusic.
     */
    public int musicIndex;
    /**
     * Fixed-point horizontal speed of hazards fired by the paddle. bouncerSpeed below is the
     * upward speed of hazards launched from the bouncer. startStage sets both.
     */
    public int enemySpeed;
    public int bouncerSpeed;
    public PoofPool bonusPool;
    /**
     * Milliseconds left of the picked-up icon's flight to the HUD. drawHud shows the icon while
     * this is positive.
     */
    public int powerupTimer;
    public int powerupX;
    public int powerupY;
    /**
     * Falling item kind of the icon in flight, which picks its frame in the icon strip.
     */
    public int powerupType;
    public FallingPool fallingPool;
    public Animation rageMeter;
    public ScrollList pauseMenu;
    public int shakeTimer;
    public MidiPlayer musicPlayer;
    /**
     * Tutorial step, from 0 upward, or -1 outside the tutorial. nextPhase and checkStageGoal move
     * it, and the play code also tests a few values (7, 9, 11, 15).
     */
    public int stage;
    public int scrollTarget;
    /**
     * Pause at the start of a tutorial step, during which render shows text 58 instead of the
     * popup. nextPhase sets it to 1000 for most steps.
     */
    public int introTimer;
    /**
     * Milliseconds left in the current timed tutorial step. nextPhase sets 5500, and
     * updateTutorial counts it down only after introTimer ends.
     */
    public int stageTimer;
    /**
     * Millisecond countdown for the bonus pause, set by events 103 (900) and 104 (500). While
     * positive, the meter shows the flashColor fill.
     */
    public int rageRecharging;
    public int baseEnemySpeed;
    /**
     * Half the screen height. It shifts menuTopY down by a quarter of the height. bubbleEnd, three
     * quarters of the width, is the wrap width for the quit and outro text.
     */
    public int bubbleStart = 0;
    public int bubbleEnd = 0;
    public int baseBouncerSpeed;
    /**
     * Edge length of one icon frame: the icon strip's height.
     */
    public int powerupSize;
    /**
     * Fixed-point falling speed of items and the bomb, before scaling by FIXED_SCALE.
     */
    public int bombSpeed;
    /**
     * Top y of the quit prompt box and of the continue prompt text.
     */
    public int menuTopY;
    /**
     * Amount added to or taken from the green channel of flashColor per frame.
     */
    public int colorStep;
    public int frameHeight;
    /**
     * Width of the rage meter fill inside its frame: the hudBackground width minus a 4-pixel
     * border on each side. frameHeight is reduced the same way.
     */
    public int frameSize;
    public int frameLeft;
    public int frameTop;
    /**
     * RGB fill of the meter while raging. It pulses between 0xff0000 and 0xffff00 by moving only
     * the green channel.
     */
    public int flashColor;
    /**
     * Direction of the pulse: true while green is falling towards 0.
     */
    public boolean flashFading;

    // Assets
    public String[] musicTracks = new String[6];

    /**
     * Fixed-point cap for the bouncer and enemy speeds, applied before scaling.
     */
    public int maxSpeed;
    /**
     * Midpoint between bottomY and centerY: the height the tutorial's first step tests the player
     * against.
     */
    public int tutorialMidY;
    /**
     * Texts built in finishLevel and setupLevelText for the intro and level-end screens. hitsText
     * and timeText hold the goals before a timed level and the results after it.
     */
    public String comboText;
    public String chainText;
    public String timeText;
    public String hitsText;
    public String continuesText;
    public int lineHeight;
    /**
     * Scratch buffer for the intro and bonus texts in loadNextAssetDone; releaseResources drops
     * it.
     */
    public StringBuffer textBuffer;
    public String finalBonusText;
    public String statusText;
    public String goalText;
    public String finalScoreText;
    /**
     * Width of the HUD bar image. The left and right counters are centred within it.
     */
    public int clockWidth;
    public int labelY;
    public int labelX;
    /**
     * Height of hudBackground: the y around which the bars are centred, and the base of labelY.
     */
    public int hudBottom;
    /**
     * Fixed-point increase of the paddle's hazard speed for every two levels past 12.
     */
    public static final int SPEED_STEP = FixedMath.toFixed(50);
    /**
     * Fixed-point increase of the bouncer's launch speed for each level past 8.
     */
    public static final int scrollStep = FixedMath.fixedPercent(5, 0);

    /**
     * Only stores references and constant tables. Pools, layout and speeds wait for
     * loadNextAssetDone, because the assets they measure are not loaded yet.
     */
    public GameScreen(GameContext game)
    {
        super(game);
        musicPlayer = game.music;

        // Slots 0 to 4 serve the regular levels and the tutorial, slot 5 the timed levels.
        // updateMusic picks the slot.
        musicTracks[0] = "/background_01.mid";
        musicTracks[1] = "/background_01.mid";
        musicTracks[2] = "/background_01.mid";
        musicTracks[3] = "/background_01.mid";
        musicTracks[4] = "/background_01.mid";
        musicTracks[5] = "/space_ship.mid";
        // Row spacing for prompt text, used by initSprites and the continue prompt.
        textSpacing = game.lineSpacing;
    }

    /**
     * Throws a coconut on a random side when the shot timer runs out, and
     * one on the given lane when a lane is passed.
     */
    private void placeOnLanes(int dt, int lane, boolean left, boolean top)
    {
        // Only the periodic call (lane -1) runs the clock. A call with a lane still fires a random
        // coconut if the timer had already run out.
        if (lane == -1)
        {
            shotTimer -= dt;
        }

        if (shotTimer <= 0)
        {
            Actor coconut;

            // acquire(-1) asks the pool for any free coconut. When none is free nothing is placed,
            // but the timer is still reset below.
            if ((coconut = coconutPool.acquire(-1)) != null)
            {
                // A coin flip picks the left or right column. The x is the column centre, (width ∓
                // spacing) / 2: a 240-pixel screen with spacing 80 gives 80 or 160.
                if ((game.nextRandom() & 1) == 0)
                {
                    coconut.setPosX(game.getScreenWidth() - columnSpacing >> 1);
                }
                else
                {
                    coconut.setPosX(game.getScreenWidth() + columnSpacing >> 1);
                }

                // A random height from highestCoconutY up to, but not including, lowestCoconutY,
                // for non-negative random values.
                coconut.setPosY(game.nextRandom() % (lowestCoconutY - highestCoconutY) + highestCoconutY);
            }

            // Mode 1 waits 20 seconds between random coconuts. Other modes use shotInterval, e.g.
            // 30000 / (12 + 1) = 2307 ms.
            if (game.gameMode == 1)
            {
                shotTimer = 20000;
            }
            else
            {
                shotTimer = shotInterval;
            }
        }

        Actor coconut;

        // A lane request places a coconut at once on the requested side, at the top or bottom of
        // the range.
        if (lane >= 0 && (coconut = coconutPool.acquire(lane)) != null)
        {
            if (left)
            {
                coconut.setPosX(game.getScreenWidth() - columnSpacing >> 1);
            }
            else
            {
                coconut.setPosX(game.getScreenWidth() + columnSpacing >> 1);
            }

            if (top)
            {
                coconut.setPosY(highestCoconutY);

                return;
            }

            coconut.setPosY(lowestCoconutY);
        }
    }

    /**
     * Drops a kind 2 hazard at the top of a lane, either on its own timer with a random lane or on
     * a given lane, the latter limited by forcedHazardTimer. The event 100 and 107 handlers call
     * it with a lane and delta 0.
     */
    private void spawnEnemy(int delta, int lane)
    {
        // The timer runs on every call, including lane requests, which pass delta 0.
        hazardTimer -= delta;

        if (hazardTimer <= 0 || lane >= 0 && forcedHazardTimer <= 0)
        {
            // Takes hazards from the pool, removing any whose kind is not 2, until a kind 2 hazard
            // or null comes back.
            Hazard alien = (Hazard) enemyPool.activate();

            while (alien != null && alien.kind != 2)
            {
                enemyPool.remove(alien);

                if ((alien = (Hazard) enemyPool.activate()) == null)
                {
                    break;
                }
            }

            if (alien != null)
            {
                // Modes 1 and 2 reskin the hazard; mode 0 keeps its current sheet.
                switch (game.gameMode)
                {
                case 1:
                    alien.setSheet(game.coconutSheet);

                    break;

                case 2:
                    alien.setSheet(game.bulbSheet);

                    break;

                default:
                    break;
                }

                int laneIndex = 0;

                if (lane < 0)
                {
                    // Pick a random lane other than the previous one
                    for (laneIndex = game.nextRandom() % 6; laneIndex == lastLane; laneIndex = game.nextRandom() % 6)
                    {
                    }

                    // Only random spawns reset hazardTimer. A lane request sets forcedHazardTimer
                    // to 4000 instead, so requests are at least four seconds apart while random
                    // spawns keep their own pace.
                    lastLane = laneIndex;
                    hazardTimer = hazardInterval;
                }
                else
                {
                    laneIndex = lane;
                    forcedHazardTimer = 4000;
                }

                // Even lanes are the left edge of a column and odd lanes the right edge (see laneX
                // in loadNextAsset), so the hazard hangs half its width outside that edge.
                if ((laneIndex & 1) == 0)
                {
                    alien.setPosX(game.laneX[laneIndex] - (alien.getSpriteWidth() >> 1));
                }
                else
                {
                    alien.setPosX(game.laneX[laneIndex] + (alien.getSpriteWidth() >> 1));
                }

                alien.lane = laneIndex;
                // Starts with its centre half a sprite below topMargin.
                alien.setPosY(game.topMargin + (alien.getSpriteHeight() >> 1));
            }
        }
    }

    /**
     * Runs the level-dependent attacks of mode 1: from level 8, a kind 0 hazard launched upward
     * from the bouncer; from level 12, a kind 1 hazard fired sideways from the paddle.
     */
    private void updateRageObjects(int delta)
    {
        if (game.level >= 8)
        {
            // leftLane and rightLane are the centres of the left and right columns; the middle
            // column never triggers a launch.
            int bouncerX = game.bouncer.getAnchorX();
            int leftLane = game.getScreenWidth() - columnSpacing >> 1;
            int rightLane = game.getScreenWidth() + columnSpacing >> 1;

            // The window excludes its ends: for a column centre at 80, bouncerX values 79, 80 and
            // 81 qualify. The bouncer must also be caught and the stun item inactive.
            if ((bouncerX > leftLane - 2 && bouncerX < leftLane + 2 || bouncerX < rightLane + 2 && bouncerX > rightLane - 2) && game.bouncer.caught && !stunned)
            {
                Hazard alien = (Hazard) enemyPool.activate();

                while (alien != null && alien.kind != 0)
                {
                    enemyPool.remove(alien);

                    if ((alien = (Hazard) enemyPool.activate()) == null)
                    {
                        break;
                    }
                }

                if (alien != null)
                {
                    // prepare() is only called when a hazard was free.
                    game.bouncer.prepare();

                    if (bouncerX < centerX)
                    {
                        alien.setPosX(leftLane);
                    }
                    else
                    {
                        alien.setPosX(rightLane);
                    }

                    // It starts at the bouncer's base and rises at bouncerSpeed (negative velY).
                    alien.setPosY(game.bouncerBaseY);
                    alien.velY = -bouncerSpeed;
                }
            }
        }

        if (game.level >= 12)
        {
            // The serve countdown only runs while playing (state -1). After a serve the timer is
            // parked until a kind 1 hazard is launched below, which restarts it at enemyInterval.
            if (state == -1)
            {
                enemyTimer -= delta;

                if (enemyTimer <= 0)
                {
                    game.autoPaddle.serve();
                    enemyTimer = 10000000;
                }
            }

            if (game.autoPaddle.mode == 2)
            {
                Hazard alien = (Hazard) enemyPool.activate();

                while (alien != null && alien.kind != 1)
                {
                    enemyPool.remove(alien);

                    if ((alien = (Hazard) enemyPool.activate()) == null)
                    {
                        break;
                    }
                }

                if (alien != null)
                {
                    game.autoPaddle.stun();
                    enemyTimer = enemyInterval;
                    alien.setPosX(game.autoPaddle.getPixelX());
                    alien.setPosY(game.autoPaddle.getPixelY());

                    // A paddle in the right half fires leftward and unflipped; otherwise it fires
                    // rightward and flipped.
                    if (game.autoPaddle.getSpriteLeft() > game.getScreenWidth() >> 1)
                    {
                        alien.setFlipped(false);
                        alien.velX = -enemySpeed;

                        return;
                    }

                    alien.setFlipped(true);
                    alien.velX = enemySpeed;
                }
            }
        }
    }

    /**
     * Drops a falling item together with the bomb sprite from the top of a column, either on the
     * bomb timer or at once.
     */
    private void spawnItemAt(int delta, int lane, boolean left)
    {
        // Only periodic calls (lane -1) run the timer. A lane request or a delta of 0, as from the
        // cheat key, drops right away.
        if (lane == -1)
        {
            bombTimer -= delta;
        }

        if (bombTimer <= 0 || lane >= 0 || delta == 0)
        {
            Actor item;

            // Nothing drops unless the bomb can change to state 1 and the falling pool has a free
            // item; the timer is reset either way.
            if (game.bomb.canChangeTo(1) && (item = fallingPool.acquire(lane)) != null)
            {
                int x;

                if (lane >= 0)
                {
                    if (left)
                    {
                        x = game.getScreenWidth() - columnSpacing >> 1;
                    }
                    else
                    {
                        x = game.getScreenWidth() + columnSpacing >> 1;
                    }
                }
                else if ((game.nextRandom() & 1) == 0)
                {
                    x = game.getScreenWidth() - columnSpacing >> 1;
                }
                else
                {
                    x = game.getScreenWidth() + columnSpacing >> 1;
                }

                // The falling item and game.bomb get the same x, the same start height (half a
                // bomb height below topMargin) and the same speed, so they fall together.
                item.setPosX(x);
                item.setPosY(game.topMargin + (game.bomb.getSpriteHeight() >> 1));
                item.velY = FixedMath.multiply(bombSpeed, GameContext.FIXED_SCALE);
                game.bomb.setPosX(x);
                game.bomb.startUp();
                game.bomb.setPosY(game.topMargin + (game.bomb.getSpriteHeight() >> 1));
                game.bomb.velY = FixedMath.multiply(bombSpeed, GameContext.FIXED_SCALE);
            }

            // Tutorial step 11 drops every 4 seconds instead of 8.
            bombTimer = 8000;

            if (stage == 11)
            {
                bombTimer = 4000;
            }
        }
    }

    /**
     * Paces the bouncer's throws. When throwTimer runs out and the bouncer is in phase 1, a piece
     * is thrown from its column. The bouncer then walks to pillarPool.targetColumn, or turns if it
     * is already there.
     */
    private void updateThrowTimer(int delta)
    {
        throwTimer -= delta;

        if (throwTimer <= 0)
        {
            if (game.bouncer.phase == 1)
            {
                // game.lizards is the same pool as pillarPool once loadNextAssetDone has run.
                game.lizards.acquire(game.bouncer.currentIndex, -1);

                // Columns come in pairs (index >> 1). When the target is in another pair and the
                // interval is short, the wait is raised to 1669 ms: current 1, target 4 and
                // throwInterval 1250 give 1669.
                if (throwInterval < 1669 && pillarPool.targetColumn >> 1 != game.bouncer.currentIndex >> 1)
                {
                    throwTimer = 1669;
                }
                else
                {
                    throwTimer = throwInterval;
                }

                if (game.bouncer.currentIndex != pillarPool.targetColumn)
                {
                    game.bouncer.setTarget(pillarPool.targetColumn);

                    return;
                }

                game.bouncer.turn();

                return;
            }

            // If the bouncer is still not ready more than one full interval past the deadline,
            // turn() is called on each call until it reaches phase 1.
            if (throwTimer < -throwInterval)
            {
                game.bouncer.turn();
            }
        }
    }

    private void addScore(int points)
    {
        // Tutorial play never changes the score or lives.
        if (!trainingMode)
        {
            // Only an amount of -200 is clamped, so the event 100 penalty cannot take the score
            // below 0.
            if (points != -200)
            {
                game.score += points;
            }
            else
            {
                game.score += points;

                if (game.score < 0)
                {
                    game.score = 0;
                }
            }

            // Extra life every 200000 points
            if (game.score >= game.nextLifeStep * 200000)
            {
                // One life per call at most, even when one award crosses two thresholds. A jump
                // from 0 to 450000 with nextLifeStep 1 gives one life and moves the threshold to
                // 400000, which the next award then grants.
                game.lives++;
                game.nextLifeStep++;

                // Lives are capped at 4. At the cap the threshold still moves on, but no flash is
                // shown.
                if (game.lives > 4)
                {
                    game.lives = 4;

                    return;
                }

                extraLifeFlash = true;
                extraLifeTimer = 1000;
            }
        }
    }

    /**
     * Advances the tutorial when the current step's goal is reached. Steps 7 and 16 advance on any
     * call, step 9 only while the player is running upward, and step 11 at once with rage set
     * three points short of full. Other steps are left alone.
     */
    private void checkStageGoal()
    {
        switch (stage)
        {
        case 7:
            nextPhase();
            showMessage(67, centerY);
            removeAllPieces();

            return;

        case 9:
            if (game.player.isRunning() && game.player.velY < 0)
            {
                nextPhase();
                removeAllPieces();
                showMessage(69, centerY);

                return;
            }

            break;

        case 11:
            nextPhase();
            showMessage(71, centerY);
            // 27 leaves the meter three addRage calls short of the 30 that starts raging.
            rageLevel = 27;

            return;

        case 16:
            nextPhase();
            removeAllPieces();
            showMessage(75, centerY);

            break;

        default:
            break;
        }
    }

    private void removeAllPieces()
    {
        // The search box covers the screen width and 5/4 of its height. The loop relies on smash()
        // taking a piece out of findAt's results; otherwise it would not end.
        for (PillarSprite piece = (PillarSprite) pillarPool.findAt(0, 0, game.getScreenWidth(), 5 * game.getScreenHeight() >> 2); piece != null; piece = (PillarSprite) pillarPool.findAt(0, 0, game.getScreenWidth(), 5 * game.getScreenHeight() >> 2))
        {
            piece.smash();
        }
    }

    /**
     * Spends a continue. It restores lives, score 0 and mode 1 but keeps game.level, then goes
     * through setupLevelText to the level intro.
     */
    private void resetGame()
    {
        game.gameMode = 1;
        game.stageOver = false;
        rageLevel = 0;
        continues--;
        scrollOffset = FixedMath.toFixed(0);
        scrollTarget = FixedMath.toFixed(0);
        game.lives = 4;
        game.nextLifeStep = 1;
        levelEndDelay = 3000;
        game.player.reset();
        game.player.setPosY(game.bottomY);
        game.score = 0;
        game.restartRequested = false;

        setupLevelText();
    }

    /**
     * Builds the pause menu rows and wraps the quit and outro texts. loadNextAssetDone calls it
     * once the font is loaded.
     */
    private void initSprites()
    {
        int containerWidth = game.getScreenWidth();
        pauseMenu = new ScrollList(game);
        pauseMenu.setX(0);

        pauseMenu.setWidth(containerWidth);

        // Rows are full-width and centred on the screen; commandId carries the row index.
        for (int i = 0; i < 3; i++)
        {
            menuItems[i] = new TextLabel(game);
            menuItems[i].font = game.font;
            menuItems[i].setWidth(containerWidth);
            menuItems[i].textX = game.getScreenWidth() >> 1;
            menuItems[i].textAlign = 1;

            menuItems[i].commandId = i;
        }

        menuItems[0].setText(game.getText(11));

        // The music row shows text 16 while music is on and text 18 while it is off; event 1 swaps
        // them.
        if (game.music.enabled)
        {
            menuItems[1].setText(game.getText(16));
        }
        else
        {
            menuItems[1].setText(game.getText(18));
        }

        menuItems[2].setText(game.getText(5));

        // The view fits exactly three rows, and scrollStep is one row.
        int viewHeight = menuItems[0].textHeight * 3;
        pauseMenu.setViewHeight(viewHeight);

        bubbleStart = game.getScreenHeight() >> 1;
        bubbleEnd = game.getScreenWidth() * 3 >> 2;
        // Centred vertically, then moved down by one text spacing.
        pauseMenu.setY((game.getScreenHeight() - viewHeight >> 1) + textSpacing);

        for (int i = 0; i < 3; i++)
        {
            pauseMenu.addItem(menuItems[i]);
        }

        pauseMenu.scrollStep = menuItems[0].textHeight;

        quitPromptLines = game.font.wrapText(game.getText(12),
                bubbleEnd);
        outroLines = game.font.wrapText(game.getText(46),
                bubbleEnd);
        // menuTopY = half height − spacing × (lines + 1) + a quarter of the height. Height 320,
        // spacing 12 and 2 lines give 160 − 36 + 80 = 204.
        menuTopY = (game.getScreenHeight() >> 1) - textSpacing * (quitPromptLines.size() + 1) + (bubbleStart >> 1);
        textY = menuTopY;
    }

    /**
     * The popup spans messageWidth, centred. The height of -1 is passed through, and start(0)
     * shows the new text.
     */
    private void showMessage(int textId, int y)
    {
        game.popup.setBounds(messageX, y, messageWidth, -1);
        game.popup.setMessage(game.getText(textId));
        game.popup.start(0);
    }

    /**
     * Draws the canopy or pipe images at the three column centres, shifted left by the view
     * offset.
     */
    private void drawBackground(Graphics canvas, int offset_)
    {
        Image upperLayer = null;
        Image lowerLayer = null;

        // Modes 0 and 1 share the canopy images. The chosen images must be the loaded set, since
        // loadLevelAssets clears the canopy fields for mode 2.
        switch (game.gameMode)
        {
        case 0:
        case 1:
            upperLayer = game.canopiesBack;
            lowerLayer = game.canopiesBack2;

            break;

        case 2:
            upperLayer = game.pipes;
            lowerLayer = game.pipes2;

            break;

        default:
            break;
        }

        // startX is the middle column's centre: centerX minus the scroll offset, plus 2 pixels.
        int startX = centerX - offset_ + 2;
        int baseY = game.topMargin;

        canvas.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
        // Each column gets the upper image 14 pixels above topMargin and the lower image 14 pixels
        // below it, both centred.
        canvas.drawImage(upperLayer, startX - columnSpacing, baseY - 14,
                Graphics.VCENTER | Graphics.HCENTER);
        canvas.drawImage(lowerLayer, startX - columnSpacing, baseY + 14,
                Graphics.VCENTER | Graphics.HCENTER);

        canvas.drawImage(upperLayer, startX, baseY - 14,
                Graphics.VCENTER | Graphics.HCENTER);
        canvas.drawImage(lowerLayer, startX, baseY + 14,
                Graphics.VCENTER | Graphics.HCENTER);

        canvas.drawImage(upperLayer, startX + columnSpacing, baseY - 14,
                Graphics.VCENTER | Graphics.HCENTER);
        canvas.drawImage(lowerLayer, startX + columnSpacing, baseY + 14,
                Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Lists the wrapped outro text, then text 47 and the number of continues, all centred.
     */
    private void drawContinuePrompt(Graphics g)
    {
        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());

        Vector paging = outroLines;
        int lineCount = paging.size();
        int textY_ = textY;
        int cx_ = centerX;

        for (int i = 0; i < lineCount; i++)
        {
            // Each line moves down before it is drawn, so the first line sits one spacing below
            // textY.
            textY_ += textSpacing;
            game.font.drawAligned(g, (String) paging.elementAt(i),
                    cx_,
                    textY_,
                    Graphics.VCENTER | Graphics.HCENTER);
        }

        // Two spacings separate the question from the last text line; the count comes one spacing
        // lower.
        int promptY = textY_ + (textSpacing << 1);
        game.font.drawAligned(g, game.getText(47),
                cx_,
                promptY,
                Graphics.VCENTER | Graphics.HCENTER);

        int valueY = promptY + textSpacing;
        game.font.drawAligned(g, continuesText,
                cx_,
                valueY,
                Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Draws the HUD in order: left panel with the shots or seconds counter, the rage meter panel,
     * the lives counter on the right, the score or goal text, and the icon in flight. Any
     * exception is printed, and the rest of the HUD is skipped for that frame.
     */
    private void drawHud(Graphics g)
    {
        try
        {
            g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
            g.setColor(0xffffff);

            // A white square sits under the panel image, inset by 4 pixels.
            g.fillRect(hudX + 4, 4, frameSize, frameSize);
            g.drawImage(game.hudBackground, hudX, 0,
                    Graphics.TOP | Graphics.LEFT);
            g.drawImage(game.hudBar, 0, hudBottom,
                    Graphics.VCENTER | Graphics.LEFT);

            if (game.gameMode != 2)
            {
                g.drawImage(game.climberMeter, meterX, meterY,
                        Graphics.VCENTER | Graphics.HCENTER);

                // Digits are centred in the bar at (clockWidth − digit width) / 2: a 40-pixel bar
                // and a 14-pixel number give 13.
                labelX = clockWidth -
                        game.smallDigits.width(game.shotsLeft) >> 1;
                game.smallDigits.draw(g, game.shotsLeft, labelX, labelY);

                // Status icons are drawn only when findStatus(0) returns more than 1.
                if (game.player.findStatus(0) > 1)
                {
                    game.player.drawStatusIcons(g);
                }
            }
            else
            {
                g.drawImage(game.clockHud, meterX, meterY,
                        Graphics.VCENTER | Graphics.HCENTER);

                // Timed levels show whole seconds left: 12345 ms shows 12.
                labelX = clockWidth -
                        game.smallDigits.width(timeRemaining / 1000) >> 1;
                game.smallDigits.draw(g, timeRemaining / 1000, labelX,
                        labelY);
            }

            // Meter drawing is clipped to the frame inside the right panel.
            g.setClip(frameLeft, frameTop, frameSize, frameHeight);

            if (rageRecharging <= 0)
            {
                // scale is the empty height, frameHeight × (1 − rageLevel/30). frameHeight 40 and
                // rageLevel 15 give 20 white rows over 20 red ones.
                int scale = frameHeight - rageLevel * frameHeight / 30;
                g.setColor(0xffffff);
                g.fillRect(frameLeft, frameTop, frameSize, scale);
                g.setColor(0xff0000);
                g.fillRect(frameLeft, frameTop + scale, frameSize,
                    frameHeight - scale);

                // While any rage is stored, a yellow line marks the fill edge. A second yellow
                // line climbs from the bottom, one pixel every two frames, while flashStep is
                // below twice the filled height.
                if (scale < frameHeight)
                {
                    g.setColor(0xffff00);
                    g.drawLine(frameLeft, frameTop + scale,
                            frameLeft + frameSize - 1, frameTop + scale);
                    flashStep++;

                    if (flashStep < frameHeight - scale << 1)
                    {
                        g.drawLine(frameLeft,
                                frameTop + frameHeight -
                                (flashStep >> 1) - 1,
                                frameLeft + frameSize - 1,
                                frameTop + frameHeight -
                                (flashStep >> 1) - 1);
                    }
                }
            }

            // Raging or recharging covers the whole meter with the pulsing flashColor.
            if (game.player.raging || rageRecharging > 0)
            {
                g.setColor(flashColor);
                g.fillRect(frameLeft, frameTop, frameSize, frameHeight);
            }

            g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
            g.drawImage(game.hudBackground, backgroundX, backgroundY,
                    Graphics.TOP | Graphics.LEFT);

            boolean condition = false;

            // During a hurt or extra-life flash, the panel animation is drawn only when
            // nextRandom() % 100 is below 85, so it flickers. With the menu open it is always
            // drawn.
            if (!hurtFlash && !extraLifeFlash)
            {
                condition = true;
            }
            else if (game.nextRandom() % 100 < 85 || game.menuOpen)
            {
                condition = true;
            }

            if (condition)
            {
                rageMeter.draw(g, backgroundX, backgroundY);
            }

            g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
            g.drawImage(game.hudBar, game.getScreenWidth(), hudBottom,
                    Graphics.VCENTER | Graphics.RIGHT);

            // Normally the right counter shows lives − 1 in small digits. During a flash it shows
            // lives − 2 in score digits, centred in the bar and raised by half the height
            // difference. It shows nothing when only one life is left.
            if (!hurtFlash && !extraLifeFlash)
            {
                labelX = clockWidth -
                        game.smallDigits.width(game.lives - 1) >> 1;

                int xpos_ = game.getScreenWidth() -
                        clockWidth + labelX;
                game.smallDigits.draw(g, game.lives - 1, xpos_,
                        labelY);
            }
            else if (game.lives > 1)
            {
                labelX = game.scoreDigits.width(game.lives - 2) >> 1;

                int xpos = game.getScreenWidth() - (clockWidth >> 1) -
                    labelX;
                int value = game.lives - 2;
                int ypos = labelY -
                    (game.scoreDigits.digitHeight -
                        game.smallDigits.digitHeight >> 1);
                game.scoreDigits.draw(g, value, xpos, ypos);
            }

            g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());

            // The tutorial shows its goal text where the score would be.
            if (!trainingMode)
            {
                int sy = game.statusY;
                int sx = game.getScreenWidth() -
                        game.scoreDigits.width(displayedScore) >> 1;
                game.scoreDigits.draw(g, displayedScore, sx, sy);
            }
            else
            {
                game.font.drawAligned(g, goalText,
                    centerX,
                    game.statusY,
                    Graphics.TOP | Graphics.HCENTER);
            }

            // The icon strip holds frames side by side. Clipping to one square and shifting the
            // strip left by iw shows a single frame: type 0 the third, type 3 the second, any
            // other type the first.
            if (powerupTimer > 0)
            {
                int iw = 0;
                int ih = powerupSize;

                // Pick the icon's frame in the strip
                switch (powerupType)
                {
                case 0:
                    iw = ih << 1;

                    break;

                case 3:
                    iw = ih;

                    break;

                default:
                    break;
                }

                g.setClip(powerupX, powerupY, ih, ih);
                g.drawImage(game.iconImage, powerupX - iw, powerupY,
                    Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws the level-end or game-over texts, shown while state is -3 or the game is over.
     */
    private void drawMenuText(Graphics g)
    {
        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());

        BitmapFont font = game.font;
        int center = Graphics.TOP | Graphics.HCENTER;

        if (!gameOver)
        {
            // From level 2 on, the header moves up two rows to make room for the best combo and
            // chain values below the centre.
            if (game.level > 1)
            {
                font.drawAligned(g, goalText,
                        centerX, twoRowsAbove, center);

                font.drawAligned(g, game.getText(40),
                        centerX, rowAbove, center);
            }
            else
            {
                font.drawAligned(g, goalText,
                        centerX, centerY, center);

                font.drawAligned(g, game.getText(40),
                        centerX, rowBelow, center);
            }

            if (game.gameMode != 2)
            {
                if (game.level > 1)
                {
                    font.drawAligned(g, game.getText(41),
                        centerX,
                        centerY,
                        center);

                    game.font.drawAligned(g, comboText,
                        centerX,
                        rowBelow,
                        center);

                    font.drawAligned(g, game.getText(42),
                        centerX,
                        chainLabelY,
                        center);

                    game.font.drawAligned(g, chainText,
                        centerX,
                        chainValueY,
                        center);
                }
            }
            else
            {
                // Timed levels list the time and hits results with their icons to the left, plus
                // the 50000 bonus line when both goals were met.
                game.font.drawAligned(g, timeText,
                    timeTextX,
                    centerY,
                    center);

                g.drawImage(game.clockHud, clockIconX,
                    clockRowY,
                    Graphics.VCENTER | Graphics.RIGHT);

                game.font.drawAligned(g, hitsText, hitsTextX,
                    hitsRowY,
                    Graphics.VCENTER | Graphics.HCENTER);

                g.drawImage(game.timeIcon, hitsIconX,
                    hitsRowY,
                    Graphics.VCENTER | Graphics.RIGHT);

                if (goalStage == 2)
                {
                    game.font.drawAligned(g, finalBonusText,
                        centerX,
                        bonusTextY,
                        Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
        else
        {
            // Game over shows text 44, the label text 43 and the final score.
            font.drawAligned(g, game.getText(44),
                centerX, rowAbove,
                center);

            font.drawAligned(g, game.getText(43),
                centerX, finalScoreLabelY,
                center);

            game.font.drawAligned(g, finalScoreText,
                centerX, finalScoreY,
                center);
        }
    }

    /**
     * Draws the intro text at the centre. Timed levels add the goal time and hit count, each with
     * its icon to the left.
     */
    private void drawLevelIntro(Graphics g)
    {
        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());

        game.font.drawAligned(g, statusText,
            centerX,
            centerY,
            Graphics.VCENTER | Graphics.HCENTER);

        if (game.gameMode == 2)
        {
            game.font.drawAligned(g, timeText,
                timeTextX, clockRowYAlt,
                Graphics.VCENTER | Graphics.HCENTER);

            g.drawImage(game.clockHud, clockIconXAlt, clockRowYAlt,
                Graphics.VCENTER | Graphics.LEFT);

            game.font.drawAligned(g, hitsText,
                hitsTextX, hitsRowYAlt,
                Graphics.VCENTER | Graphics.HCENTER);

            g.drawImage(game.timeIcon, hitsIconXAlt,
                hitsRowYAlt,
                Graphics.VCENTER | Graphics.LEFT);
        }
    }

    /**
     * Draws the pause overlay: either the framed quit prompt or the framed menu with its title.
     */
    private void drawLineList(Graphics g)
    {
        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());

        if (quitPromptVisible)
        {
            Vector paging = quitPromptLines;
            int lineCount = paging.size();
            int startY = menuTopY;
            // The frame is as wide as the first wrapped line plus two spaces, and one line taller
            // than the text, because the lines start one line below startY.
            int innerWidth = game.font.stringWidth((String) paging.elementAt(
                        0)) + game.font.stringWidth("  ");
            BaseScreen.drawFrame(g, game.getScreenWidth() - innerWidth >> 1, startY, innerWidth, (lineCount + 1) * game.font.lineHeight);

            int cx_ = centerX;

            for (int i = 0; i < lineCount; i++)
            {
                startY += game.font.lineHeight;
                game.font.drawAligned(g, (String) paging.elementAt(i),
                        cx_,
                        startY,
                        Graphics.VCENTER | Graphics.HCENTER);
            }

            return;
        }

        // The frame starts three spacings above the menu and is four spacings taller than its
        // view, leaving the title one spacing below the frame's top.
        int promptY = pauseMenu.getY() -
            textSpacing * 3;
        int boxWidth = pauseMenu.getInnerWidth();
        int boxHeight_ = pauseMenu.viewHeight + (textSpacing << 2);
        BaseScreen.drawFrame(g, game.getScreenWidth() - boxWidth >> 1,
                promptY, boxWidth, boxHeight_);
        int cx_ = game.getScreenWidth() >> 1;
        game.font.drawAligned(g, game.getText(9),
                cx_,
                promptY + textSpacing,
                Graphics.VCENTER | Graphics.HCENTER);
        pauseMenu.paint(g, true);
    }

    /**
     * Draws the three columns: a top tile at topMargin, then base tiles stacked from one base-tile
     * height below topMargin down past the screen bottom.
     */
    private void drawLoopingBackground(Graphics g, int dxOffset)
    {
        Image topTile = null;
        Image bottomTile = null;

        switch (game.gameMode)
        {
        case 0:
        case 1:
            topTile = game.barkTop;
            bottomTile = game.bark;

            break;

        case 2:
            topTile = game.pipeTop;
            bottomTile = game.pipeBase;

            break;

        default:
            break;
        }

        // startX is the left edge of the middle tile, centred and shifted by the scroll offset;
        // the side columns are columnSpacing away.
        int startX = (game.getScreenWidth() -
                topTile.getWidth() >> 1) - dxOffset;
        int startY = game.topMargin;
        g.drawImage(topTile, startX - columnSpacing, startY,
                Graphics.TOP | Graphics.LEFT);

        g.drawImage(topTile, startX, startY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(topTile, startX + columnSpacing, startY,
            Graphics.TOP | Graphics.LEFT);

        for (int y = game.topMargin + bottomTile.getHeight(); y < game.getScreenHeight(); y += bottomTile.getHeight())
        {
            g.drawImage(bottomTile, startX - columnSpacing, y,
                Graphics.TOP | Graphics.LEFT);

            g.drawImage(bottomTile, startX, y,
                Graphics.TOP | Graphics.LEFT);

            g.drawImage(bottomTile, startX + columnSpacing, y,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Leaves the tutorial and starts the game from level zero. */
    private void startLevel()
    {
        // Leaves the tutorial. With level 0 and mode 0, finishLevel's increment makes the first
        // real level 1. The stageOver set here is cleared when advanceStageState runs.
        stage = -1;
        rageLevel = 0;
        trainingMode = false;
        game.level = 0;
        game.stageOver = true;
        game.tutorialSeen = true;
        game.firstRun = false;
        setArrows(2, -1);
        // Persists the settings after clearing firstRun, which loadNextAssetDone reads to choose
        // between the tutorial and the level intro.
        game.saveSettings();
        finishLevel();
    }

    private void finishLevel()
    {
        // Enters the level-end state: stops the music, clears the player's status and sends the
        // bouncer to column 3.
        state = -3;
        scrollTarget = 0;
        musicPlayer.stop();
        game.player.setStatus(0);
        game.bouncer.setTarget(3);
        shakeTimer = 0;
        shakeActive = false;

        // Best combo and chain are turned into text once, for drawMenuText.
        comboText = new String("");
        comboText += game.bestCombo;
        chainText = new String("");
        chainText += game.bestChain;

        if (game.gameMode == 2)
        {
            // Timed levels build "hits/maxHits" and "seconds used/limit", each followed by text 28
            // and 10000 when its goal was met.
            String hits = new String(" ");
            hits += hitCount;
            hits += "/";
            hits += maxHits;

            // Each goal met adds one to goalStage.
            if (hitCount >= maxHits)
            {
                hits += game.getText(28);
                hits += 10000;
                goalStage++;
            }

            hitsText = hits.toUpperCase();
            hitsHalfWidth = game.font.stringWidth(hitsText) >> 1;
            // The icon x positions are recomputed because the text width changed.
            hitsIconX = centerX - hitsHalfWidth + iconHalfWidth;

            String time = new String(" ");
            // Seconds used = (limit − remaining) / 1000: 30000 − 4500 gives 25.
            time += (levelTimeLimit - timeRemaining) / 1000;
            time += "/";
            time += levelTimeLimit / 1000;

            if (timeRemaining <= 0)
            {
                time += game.getText(28);
                time += 10000;
                goalStage++;
            }

            timeText = time.toUpperCase();
            timeHalfWidth = game.font.stringWidth(timeText) >> 1;
            clockIconX = timeTextX - timeHalfWidth;

            // With both goals met, goalStage 2 gives 20000 and then 50000 more.
            addScore(goalStage * 10000);

            if (goalStage == 2)
            {
                addScore(50000);
            }
        }
        else if (!gameOver)
        {
            // Regular levels move on to the next number here. Timed levels keep theirs, so the
            // same number is played again in mode 1 afterwards (see advanceStageState).
            game.level++;
        }

        if (!gameOver)
        {
            // From level 5, a paddle in mode 1 or 2 is stunned before the end screen.
            if (game.level >= 5 &&
                    (game.autoPaddle.mode == 1 ||
                    game.autoPaddle.mode == 2))
            {
                game.autoPaddle.stun();
            }

            removeAllPieces();
            // level_up.mid plays once; the next level's start brings back the looping track.
            musicPlayer.play("/level_up.mid");
        }
        else
        {
            // Game over keeps the score as text for drawMenuText.
            finalScoreText = new String("");
            finalScoreText += game.score;
        }

        // offset restarts from 0. updateLevelEnd acts only once it equals toFixed(100).
        offset = 0;
    }

    private void setupLevelText()
    {
        // Enters state -2 with offset at toFixed(100). updateLevelStart waits for offset to reach
        // 0 before starting the intro.
        state = -2;
        offset = FixedMath.toFixed(100);

        if (game.gameMode == 2)
        {
            // The time limit evaluates to 30000 ms at every level. maxHits grows by 2 every five
            // levels from 10 and is capped at 20: level 11 gives (2 − 1) × 2 + 10 = 12, and level
            // 31 gives 20.
            levelTimeLimit = 30000 + (game.level / 5 - 1) * 0;
            maxHits = (game.level / 5 - 1) * 2 + 10;

            if (maxHits > 20)
            {
                maxHits = 20;
            }

            hitCount = 0;
            hitsText = new String("");
            hitsText += maxHits;
            hitsText += game.getText(33);
            hitsText = hitsText.toUpperCase();

            // hitsIconX puts the icon to the left of the centred text. The Alt values are the same
            // widths, used for the intro's layout.
            hitsHalfWidth = game.font.stringWidth(hitsText) >> 1;
            hitsIconX = centerX - hitsHalfWidth + iconHalfWidth;

            hitsHalfWidthAlt = game.font.stringWidth(hitsText) >> 1;
            hitsIconXAlt = centerX - iconHalfWidth - hitsHalfWidthAlt;

            // Random coconuts come maxHits + 1 times per limit: 30000 / 13 = 2307 ms for 12 hits.
            shotInterval = levelTimeLimit / (maxHits + 1);

            timeText = new String("");
            timeText += levelTimeLimit / 1000;
            timeText += game.getText(31);
            timeText = timeText.toUpperCase();

            timeHalfWidth = game.font.stringWidth(timeText) >> 1;
            clockIconX = timeTextX - timeHalfWidth;

            timeHalfWidthAlt = game.font.stringWidth(timeText) >> 1;
            clockIconXAlt = centerX - textGap -
                timeHalfWidthAlt;
        }

        statusText = new String("");

        // Timed levels show text 29 alone; other levels show text 27 followed by the level number.
        if (game.gameMode == 2)
        {
            statusText += game.getText(29);

            return;
        }

        statusText += game.getText(27);
        statusText += game.level;
    }

    /**
     * Multiplies points by the active multiplier power-up: two, four or six times.
     */
    private int scoreMultiplier(int amount)
    {
        // Status 2 is tested first, so it wins when several are active. 300 with only status 3
        // gives 1200.
        if (game.player.findStatus(2) > 0)
        {
            return amount * 2;
        }

        if (game.player.findStatus(3) > 0)
        {
            return amount * 4;
        }

        if (game.player.findStatus(4) > 0)
        {
            return amount * 6;
        }

        return amount;
    }

    /**
     * Sets up the timers, speeds and goal text of a stage in the given mode.
     */
    private void startStage(short newMode)
    {
        // A new game restarts the spawn timers and the extra-life threshold.
        if (game.newGame)
        {
            game.nextLifeStep = 1;
            bombTimer = 8000;
            shotTimer = 20000;
            enemyTimer = 8000;
            hazardTimer = 12000;
        }

        setArrows(2, -1);

        flashStep = 0;
        game.bestCombo = 0;
        game.bestChain = 0;
        game.chain = 0;
        game.comboCount = 0;
        // The HUD starts at the real score, with no roll-up.
        displayedScore = game.score;
        bouncerSpeed = baseBouncerSpeed;
        enemySpeed = baseEnemySpeed;

        if (game.level >= 8)
        {
            bouncerSpeed = baseBouncerSpeed;
            // The bouncer speed grows by scrollStep for each level past 8 and is capped at
            // maxSpeed before being converted with FIXED_SCALE.
            bouncerSpeed += (game.level - 8) * scrollStep;

            if (bouncerSpeed > maxSpeed)
            {
                bouncerSpeed = maxSpeed;
            }

            bouncerSpeed = FixedMath.multiply(bouncerSpeed,
                    GameContext.FIXED_SCALE);
        }

        if (game.level >= 12)
        {
            // Paddle shots come 200 ms sooner for each level from 12, down to 3000: level 20 gives
            // 6400, and level 37 on gives 3000.
            enemyInterval = 8000 - (game.level - 12) * 200;

            if (enemyInterval < 3000)
            {
                enemyInterval = 3000;
            }

            enemyTimer = enemyInterval;
            enemySpeed = baseEnemySpeed;
            // The enemy speed grows by SPEED_STEP every two levels past 12, so levels 12 and 13
            // share the base speed.
            enemySpeed += (game.level - 12 >> 1) *
                SPEED_STEP;

            if (enemySpeed > maxSpeed)
            {
                enemySpeed = maxSpeed;
            }

            // The cap is applied in fixed point before scaling by FIXED_SCALE.
            enemySpeed = FixedMath.multiply(enemySpeed,
                    GameContext.FIXED_SCALE);
        }

        // Throws get 83 ms faster per level, down to 1250: level 1 gives 2250, level 10 gives
        // 1503, level 13 gives 1254, and level 14 on gives 1250.
        throwInterval = 2250 - (game.level - 1) * 83;

        if (throwInterval < 1250)
        {
            throwInterval = 1250;
        }

        throwTimer = 0;
        game.gameMode = newMode;

        // Only mode 1 clears newGame, so the tutorial (mode 0) keeps the new game pending for the
        // real start.
        if (newMode == 1)
        {
            game.newGame = false;
            game.bouncer.setTarget(pillarPool.targetColumn);
        }

        // goalText is appended to, so resetLevelState must have cleared it before this call.
        if (newMode == 2)
        {
            goalText += game.getText(29);
        }

        if (newMode == 1)
        {
            goalText += game.getText(26);
            goalText += game.level;
            // Random hazards come 500 ms sooner for every two levels past 4, down to 4000. The
            // shift rounds down, so level 1 gives 12000 + 2 × 500 = 13000, level 5 gives 12000 and
            // level 10 gives 10500.
            hazardInterval = 12000 -
                (game.level - 4 >> 1) * 500;

            if (hazardInterval < 4000)
            {
                hazardInterval = 4000;
            }

            hazardTimer = hazardInterval;
        }

        if (newMode == 0)
        {
            goalText += game.getText(57);
        }

        // Starts the current track unless the level-end state is active.
        selectMusicTrack();
    }

    /**
     * Swaps in the timed-level images. The canopy, bark, meter, score digits and coconut sheet are
     * dropped and collected before the pipe set, the new score digits and the bulb sheet are
     * loaded.
     */
    private void loadLevelAssets()
    {
        game.canopiesBack = null;
        game.canopiesBack2 = null;
        game.bark = null;
        game.barkTop = null;
        game.climberMeter = null;
        game.scoreDigits.release();
        game.coconutSheet.release();
        System.gc();
        game.unloadImages();
        game.loadImages("/alien_ship_background");

        game.pipes = ImageLoader.load("/pipes.png");
        game.pipes2 = ImageLoader.load("/pipes2.png");
        game.scoreDigits = new NumberDisplay("/score.png");
        game.pipeBase = ImageLoader.load("/pipe_base.png");
        game.pipeTop = ImageLoader.load("/pipe_top.png");
        game.bulbSheet = new SpriteSheet(game, "/bulb.png",
                "/bulb.dat",
                true);
        game.clockHud = ImageLoader.load("/clock_hud.png");
    }

    /**
     * Reverse of loadLevelAssets, run when a regular level follows a timed one. A failure is
     * printed, and the remaining loads are skipped.
     */
    private void unloadLevelAssets()
    {
        try
        {
            game.pipes = null;
            game.pipes2 = null;
            game.pipeBase = null;
            game.pipeTop = null;
            game.clockHud = null;
            game.bulbSheet.release();
            System.gc();
            game.unloadImages();
            game.loadImages("/lilo_house_background");
            game.canopiesBack = ImageLoader.load(
                    "/canopies_back.png");
            game.canopiesBack2 = ImageLoader.load(
                    "/canopies_back2.png");
            game.barkTop = ImageLoader.loadImage("/bark_top.png");
            game.bark = ImageLoader.loadImage("/bark.png");
            game.climberMeter = ImageLoader.load("/climber_metter.png");
            game.coconutSheet = new SpriteSheet(game, "/coconut.png",
                    "/coconut.dat", true);
            System.gc();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the next level's mode after the end screen or a continue. finishLevel has already
     * raised game.level. A level with level % 5 == 1 above 5 that is reached in mode 1 (6, 11, 16,
     * …) is first played as a timed level. Timed levels do not raise the level, so the next call
     * finds mode 2, falls to the last branch, and plays the same number in mode 1.
     */
    private void advanceStageState()
    {
        // Every fifth level after the fifth is a timed level on the alien ship
        if (game.level % 5 == 1 && game.gameMode == 1 && game.level > 5)
        {
            loadLevelAssets();
            levelAssetsLoaded = true;
            game.gameMode = 2;
        }
        else if (game.level == 2)
        {
            // Level 2 keeps the current mode and sets tutorialActive. With Settings.enabled it
            // calls SystemCommands.exit, navigates away and skips the rest of the setup.
            tutorialActive = true;

            if (Settings.enabled)
            {
                SystemCommands.exit();

                game.nextScreenId = 6;
                quitPromptVisible = false;
                game.screenManager.navigate(1);

                return;
            }
        }
        else
        {
            tutorialActive = false;

            // The timed images are swapped back only if they were loaded.
            if (levelAssetsLoaded)
            {
                unloadLevelAssets();
                levelAssetsLoaded = false;
            }

            game.gameMode = 1;
        }

        updateMusic();

        System.gc();
        // The usual next-level path follows: a fresh level-end delay and the intro text (state
        // -2).
        levelEndDelay = 3000;
        game.stageOver = false;
        setupLevelText();
    }

    /**
     * Starts the tutorial at its first step.
     */
    private void startTutorial()
    {
        // Clears the level, sets up mode 0 and starts at step 0 with six shots. countDownPieces
        // only counts them in steps 15 and 19.
        resetLevelState();
        startStage((short) 0);

        stage = 0;
        stageTimer = 5500;
        introTimer = 0;
        trainingMode = true;
        game.shotsLeft = 6;

        game.popup.font = game.font;
        game.popup.start(5);
        showMessage(59, centerY);

        setArrows(2, 4);

        // Clears busy so that the looping track can start right away when music is on.
        musicPlayer.busy = false;

        if (musicPlayer.enabled)
        {
            musicPlayer.playLoop(musicTracks[musicIndex]);

            return;
        }

        musicPlayer.stop();
    }

    /**
     * Collects the coconuts that overlap the given box.
     */
    private void collectBonuses(int x, int y, int width, int height)
    {
        for (TimedSprite coconut = (TimedSprite) coconutPool.findAt(x, y, width, height); coconut != null; coconut = (TimedSprite) coconutPool.findAt(x, y, width, height))
        {
            // The coconut is activated, then marked inactive. The loop relies on the cleared flag
            // to keep findAt from returning it again.
            coconut.activate();
            coconut.active = false;

            int bonusPoints = 0;
            Actor bonus;

            if ((bonus = bonusPool.acquire(1)) != null)
            {
                bonus.setPosX(coconut.getPixelX());
                bonus.setPosY(coconut.getPixelY());
            }

            // Kinds 4, 5 and 6 are worth 2000, 3000 and 4000 times the multiplier. Other kinds
            // give 0, which awardPoints treats as a non-positive award. Coconuts never add rage.
            switch (coconut.kind)
            {
            case 4:
                bonusPoints = scoreMultiplier(2000);

                break;

            case 5:
                bonusPoints = scoreMultiplier(3000);

                break;

            case 6:
                bonusPoints = scoreMultiplier(4000);

                break;

            default:
                break;
            }

            awardPoints(coconut, bonusPoints, false);

            // Each coconut counts as one hit towards maxHits on a timed level.
            if (game.gameMode == 2)
            {
                hitCount++;
            }
        }
    }

    /**
     * Handles collisions between the player's box and the hazards.
     *
     * @return true if the player was hit
     */
    private boolean hitEnemies(int x, int y, int width, int height)
    {
        // Resolves every hazard overlapping the box. Each hazard is deactivated at the end of its
        // pass, which lets the next findAt move on.
        boolean collision = false;

        for (Hazard alien = (Hazard) enemyPool.findAt(x, y, width, height); alien != null; alien = (Hazard) enemyPool.findAt(x, y, width, height))
        {
            boolean defeatEnemy = false;
            // The player strikes a kind 2 hazard when running and either falling with its top at
            // or above the hazard's middle, or rising with its bottom at or below it. The strike
            // also needs the player's previous lane to match the hazard's lane.
            boolean intersectingFromTop = game.player.velY > 0 &&
                    game.player.topY <= alien.getSpriteTop() +
                    (alien.getSpriteHeight() >> 1);
            boolean intersectingFromBottom = game.player.velY < 0 &&
                    game.player.bottomY >= alien.getSpriteTop() +
                    (alien.getSpriteHeight() >> 1);
            boolean intersectingFromAbove = game.player.isRunning() &&
                (intersectingFromBottom || intersectingFromTop);

            // A strike launches the hazard, scores 1000 times the multiplier with rage, and may
            // advance the tutorial.
            if (alien.kind == 2 && intersectingFromAbove && game.player.previousLane == alien.lane)
            {
                alien.launch();
                awardPoints(alien, scoreMultiplier(1000), true);
                checkStageGoal();
            }
            else if (game.player.isHittable())
            {
                // Any other overlap counts only if the player is hittable.
                defeatEnemy = true;
            }

            if (defeatEnemy)
            {
                // Without rage, the player is hurt and given a status that depends on the hazard
                // kind.
                if (!game.player.raging)
                {
                    collision = true;

                    if (alien.kind == 2)
                    {
                        // Odd lanes throw the hazard right and even lanes left, with an upward
                        // speed of 100 and gravity.
                        if ((game.player.lane & 1) == 1)
                        {
                            alien.velX = FixedMath.toFixed(100);
                        }
                        else
                        {
                            alien.velX = -FixedMath.toFixed(100);
                        }

                        game.player.applyStatus(1, 4);
                        alien.velY = -FixedMath.toFixed(100);
                        alien.accelY = GameContext.GRAVITY;
                    }

                    if (alien.kind == 0)
                    {
                        game.player.applyStatus(2, 6);
                        alien.velY = 0;
                        alien.launch();
                    }

                    // Kind 1 picks status value 7 or 5 from its direction and the lane parity:
                    // moving right into an odd lane, or left into an even lane, gives 7.
                    if (alien.kind == 1)
                    {
                        if (alien.velX > 0)
                        {
                            if ((game.player.lane & 1) != 0)
                            {
                                game.player.applyStatus(3, 7);
                            }
                            else
                            {
                                game.player.applyStatus(3, 5);
                            }
                        }
                        else if ((game.player.lane & 1) == 0)
                        {
                            game.player.applyStatus(3, 7);
                        }
                        else
                        {
                            game.player.applyStatus(3, 5);
                        }

                        alien.velY = -FixedMath.toFixed(70);
                        alien.accelY = GameContext.GRAVITY;
                        alien.launch();
                    }
                }
                else
                {
                    // While raging the player is not hurt. A kind 2 hazard still scores and, on a
                    // timed level, ends the level at once. The status changes still apply, and the
                    // hazard stops.
                    if (alien.kind == 2)
                    {
                        awardPoints(alien, scoreMultiplier(1000), true);

                        if (game.gameMode == 2)
                        {
                            game.stageOver = true;
                            finishLevel();
                        }

                        game.player.applyStatus(1, 4);
                    }

                    if (alien.kind == 0)
                    {
                        game.player.applyStatus(2, 6);
                    }

                    if (alien.kind == 1)
                    {
                        if (alien.velX > 0)
                        {
                            if ((game.player.lane & 1) != 0)
                            {
                                game.player.applyStatus(3, 7);
                            }
                            else
                            {
                                game.player.applyStatus(3, 5);
                            }
                        }
                        else if ((game.player.lane & 1) == 0)
                        {
                            game.player.applyStatus(3, 7);
                        }
                        else
                        {
                            game.player.applyStatus(3, 5);
                        }
                    }

                    alien.stop();
                }
            }
            else if (game.player.findStatus(1) > 0)
            {
                // A player with a status 1 shield just stops the hazard.
                alien.stop();
            }

            alien.active = false;
        }

        return collision;
    }

    /**
     * Runs the spawners for the current level. They unlock by level: bombs from level 3 (mode 1
     * only), random hazards above level 4 and random coconuts above level 5.
     */
    private void updateStageLogic(int delta)
    {
        if (game.gameMode == 1)
        {
            updateRageObjects(delta);

            if (game.level >= 3 && state == -1)
            {
                spawnItemAt(delta, -1, false);
            }

            // In mode 1, with no shots left, nothing more spawns until the level ends.
            if (game.shotsLeft == 0)
            {
                return;
            }

            if (state == -1)
            {
                updateThrowTimer(delta);
            }
        }

        // The forced-hazard cooldown stops counting once it goes below zero.
        if (forcedHazardTimer >= 0)
        {
            forcedHazardTimer -= delta;
        }

        if (game.level > 4)
        {
            spawnEnemy(delta, -1);
        }

        if (game.level > 5)
        {
            placeOnLanes(delta, -1, false, false);
        }
    }

    /**
     * Handles collisions between the player's box and the pillar pieces.
     *
     * @return true if the player was hit
     */
    private boolean hitPieces(int x, int y, int width, int height)
    {
        // Resolves the pieces overlapping the box. The first piece that hurts stops the scan.
        // Pieces the player breaks through are smashed and scored, and the scan may go on.
        boolean collision = false;
        PillarSprite piece = (PillarSprite) pillarPool.findAt(x, y, width,
                height);

        while (piece != null)
        {
            // A piece is met from above when velY ≥ 0 and the player's top is at or above the
            // piece's top edge. It is met from below when velY ≤ 0 and the player's bottom is at
            // or below its bottom edge.
            boolean intersectingFromTop = game.player.velY >= 0 && game.player.topY <= piece.topEdge;
            boolean intersectingFromBottom = game.player.velY <= 0 &&
                    game.player.bottomY >= piece.bottomEdge;
            boolean intersectingWhileAttracting = piece.toggled &&
                game.player.isRunning();
            boolean playerMoving = game.player.isRunning() &&
                (intersectingFromTop || intersectingFromBottom);

            // A piece hurts unless one of these spares the player: a toggled piece met while
            // running, raging, a status 1 shield, or state 9 against a piece whose
            // isNotReturning() is true. It also needs the player not to be running through it, or
            // to run through a piece whose isNotReturning() is false while not stunned.
            if ((!piece.isNotReturning() && !stunned || !playerMoving) && !intersectingWhileAttracting &&
                    !game.player.raging && game.player.findStatus(1) <= 0 &&
                    (game.player.state != 9 || !piece.isNotReturning()))
            {
                // Only a hittable player is hurt: the piece is smashed, any rage recharge ends and
                // the player is knocked back. Otherwise the scan stops with the piece left in
                // place.
                if (game.player.isHittable())
                {
                    piece.smash();

                    if (rageRecharging > 0)
                    {
                        rageRecharging = 0;
                    }

                    collision = true;

                    // In tutorial steps 7 and 9, event 100 with no piece makes the tutorial throw
                    // again (see onEvent).
                    if (stage == 9 || stage == 7)
                    {
                        game.dispatcher.dispatch(100, 0, null);
                    }

                    // Knockback uses status 0 with 4 when the player is lower than the piece,
                    // otherwise with 6.
                    if (game.player.getSpriteTop() > piece.getSpriteTop())
                    {
                        game.player.applyStatus(0, 4);
                    }
                    else
                    {
                        game.player.applyStatus(0, 6);
                    }
                }

                break;
            }

            // When breaking through, the piece is smashed in every case. In state 9 it gives no
            // score and no count.
            piece.smash();

            if (game.player.state != 9)
            {
                int points = 0;

                // Phases 0, 1 and 2 are worth 100, 300 and 500 times the multiplier.
                switch (piece.phase)
                {
                case 0:
                    points = scoreMultiplier(100);

                    break;

                case 1:
                    points = scoreMultiplier(300);

                    break;

                case 2:
                    points = scoreMultiplier(500);

                    break;

                default:
                    break;
                }

                awardPoints(piece, points, true);
                countDownPieces();

                if (trainingMode)
                {
                    checkStageGoal();
                }
            }

            // notLastShield is false exactly when findStatus(1) returns 1.
            boolean notLastShield = game.player.findStatus(1) != 1;

            // The scan goes on while the player is not raging or is running through, and either
            // the piece's isNotReturning() is true or the shield count is exactly 1. Otherwise the
            // player is knocked back and the scan stops.
            if ((!game.player.raging || playerMoving) && (piece.isNotReturning() || !notLastShield))
            {
                piece = (PillarSprite) pillarPool.findAt(x, y, width,
                        height);

                continue;
            }

            if (game.player.getSpriteTop() > piece.getSpriteTop())
            {
                game.player.applyStatus(0, 4);
            }
            else
            {
                game.player.applyStatus(0, 6);
            }

            break;
        }

        // Awards above may push rage past 30; it is clamped back to the maximum.
        if (rageLevel >= 30)
        {
            rageLevel = 30;
        }

        return collision;
    }

    /**
     * Counts down the pieces left on the level and ends the level or the tutorial when none are left.
     */
    private void countDownPieces()
    {
        // Every scored piece uses one shot, except in tutorial steps other than 15 and 19.
        if (!trainingMode || stage == 15 || stage == 19)
        {
            game.shotsLeft--;
        }

        // At zero the tutorial ends through startLevel. A regular level clears hazards, restores
        // the paddle interval and sets stageOver, which updatePlaying turns into finishLevel on
        // the next frame.
        if (game.shotsLeft == 0)
        {
            if (trainingMode)
            {
                startLevel();

                return;
            }

            enemyPool.clear();
            enemyInterval = 8000;
            game.stageOver = true;
        }
    }

    /**
     * Tests the player against everything once per frame of play, then starts or stops raging to
     * match rageLevel.
     */
    private void updateCollisions()
    {
        int dx = game.player.getSpriteWidth();
        int height = game.player.getSpriteHeight();
        int x = game.player.getSpriteLeft();
        int y = game.player.getSpriteTop();

        // Pickups use the middle half of the sprite's width, e.g. x + 8 to x + 24 for a 32-pixel
        // sprite. State 9 collects nothing.
        if (game.player.state != 9)
        {
            collectFallingItems(x + (dx >> 2), y, dx >> 1, height);
            collectBonuses(x + (dx >> 2), y, dx >> 1, height);
        }

        int hitWidth;

        // Hits use three quarters of the width, dropping the left quarter on odd lanes and the
        // right quarter on even ones. States 5 and 6 use the centred half in both directions.
        if (game.player.state != 5 && game.player.state != 6)
        {
            if ((game.player.lane & 1) == 1)
            {
                x += dx >> 2;
            }

            hitWidth = dx - (dx >> 2);
        }
        else
        {
            x += dx >> 2;
            y += height >> 2;
            hitWidth = dx >> 1;
            height >>= 1;
        }

        // Both checks run, so a non-short-circuit or is used
        if (hitEnemies(x, y, hitWidth, height) | hitPieces(x, y, hitWidth, height))
        {
            hurtFlash = true;
        }

        // Reaching 30 starts raging. In tutorial step 15 it also moves to step 16 and, through
        // checkStageGoal, on to step 17 with message 75.
        if (rageLevel >= 30 && !game.player.raging)
        {
            game.player.setRaging(true);

            if (stage == 15)
            {
                nextPhase();
                checkStageGoal();
            }
        }

        if (rageLevel < 30 && game.player.raging)
        {
            game.player.setRaging(false);
        }
    }

    /**
     * Ends a game over: a save value of true uses a continue, false leaves the game. When extras
     * are off and the score is positive, the stored table is loaded. A score that earns a slot
     * goes to screen 7 first, even when continuing. Otherwise a continue calls resetGame, and
     * leaving goes to screen 4 through state -3.
     */
    private void saveScore(boolean save)
    {
        // restartRequested records the choice; loadNextAssetDone reads it and calls resetGame when
        // it is set.
        game.restartRequested = save;

        if (!game.extrasEnabled && game.score > 0)
        {
            DataReader in;

            if ((in = game.recordLoader.loadData("/scores.dat")) != null)
            {
                game.scores.load(in);
            }

            int slot = game.scores.findSlot(game.score);

            System.gc();

            if (slot >= 0)
            {
                game.nextScreenId = 7;
                state = -3;

                return;
            }

            if (save)
            {
                resetGame();

                return;
            }

            game.nextScreenId = 4;
            state = -3;

            return;
        }

        if (save)
        {
            resetGame();

            return;
        }

        game.nextScreenId = 4;
        state = -3;
    }

    /**
     * Picks up the falling items touching the player's box.
     */
    private void collectFallingItems(int x, int y, int width, int height)
    {
        // Collects the falling items overlapping the given box. Each item is deactivated at the
        // end of its pass, so findAt moves on.
        for (TimedSprite item = (TimedSprite) fallingPool.findAt(x, y, width, height); item != null; item = (TimedSprite) fallingPool.findAt(x, y, width, height))
        {
            // Kinds 0, 1 and 3 are shown as an icon that flies to the HUD for 500 ms (see
            // updatePlaying), with a poof.
            if (item.kind == 0 || item.kind == 3 ||
                    item.kind == 1)
            {
                // Keep track of active powerup icon
                powerupTimer = 500;
                powerupX = item.getSpriteLeft();
                powerupY = item.getSpriteTop();
                powerupType = item.kind;

                Actor n;

                if ((n = bonusPool.acquire(1)) != null)
                {
                    n.setPosX(item.getPixelX());
                    n.setPosY(item.getPixelY());
                }
            }

            if (!trainingMode)
            {
                // Kinds 0 and 3 set a player status. Kind 1 stuns the pillars for 5000 ms. Kind 2
                // shakes the screen for 1000 ms and smashes everything. Kinds 4 to 6 give a flat
                // 2000, 3000 or 4000 points with no rage and no multiplier.
                switch (item.kind)
                {
                case 0:
                    game.player.setStatus(2);

                    break;

                case 1:
                    stunned = true;
                    game.player.setStatus(6);
                    stunTimer = 5000;

                    break;

                case 2:
                    shakeActive = true;
                    shakeTimer = 1000;
                    smashAll();

                    break;

                case 3:
                    game.player.setStatus(5);

                    break;

                case 4:
                    awardPoints(item, 2000, false);

                    break;

                case 5:
                    awardPoints(item, 3000, false);

                    break;

                case 6:
                    awardPoints(item, 4000, false);

                    break;

                default:
                    break;
                }
            }
            else
            {
                // In the tutorial an item only moves the step on, e.g. from step 11 to 12.
                checkStageGoal();
            }

            ScorePopup l;

            // Kinds below 4 get a ScorePopup set to the item kind. Point items rely on the popup
            // from awardPoints.
            if (item.kind < 4 && (l = (ScorePopup) effectPool.activate()) != null)
            {
                l.setKind(item.kind);
                l.setPosX(item.getPixelX());
                l.setPosY(item.getSpriteTop());
                l.setDirection((game.player.lane & 1) == 0);
            }

            item.activate();
            item.active = false;
        }

        if (rageLevel >= 30)
        {
            rageLevel = 30;
        }
    }

    /**
     * Collision pass used by event 107, with the normal hit box from updateCollisions. Pieces
     * whose isNotReturning() is true are smashed and scored. The first other piece hurts if the
     * player is hittable. Hazards are cleared without harm, and kind 2 hazards are launched.
     */
    private void updateCollisionsAlt()
    {
        int dx = game.player.getSpriteWidth();
        int height = game.player.getSpriteHeight();
        int x = game.player.getSpriteLeft();
        int y = game.player.getSpriteTop();
        boolean collision = false;

        if ((game.player.lane & 1) == 1)
        {
            x += dx >> 2;
        }

        int hitWidth = dx - (dx >> 2);

        PillarSprite pillar = (PillarSprite) pillarPool.findAt(x, y, hitWidth,
                height);

        while (pillar != null)
        {
            if (pillar.isNotReturning())
            {
                pillar.smash();

                int points = 0;

                switch (pillar.phase)
                {
                case 0:
                    points = scoreMultiplier(100);

                    break;

                case 1:
                    points = scoreMultiplier(300);

                    break;

                case 2:
                    points = scoreMultiplier(500);

                    break;

                default:
                    break;
                }

                awardPoints(pillar, points, true);
                countDownPieces();

                if (trainingMode)
                {
                    checkStageGoal();
                }

                pillar = (PillarSprite) pillarPool.findAt(x, y, hitWidth,
                        height);

                continue;
            }

            if (game.player.isHittable())
            {
                if (rageRecharging > 0)
                {
                    rageRecharging = 0;
                }

                // Unlike in hitPieces, the piece that hurts is left unsmashed.
                collision = true;

                if (game.player.getSpriteTop() > pillar.getSpriteTop())
                {
                    game.player.applyStatus(0, 4);
                }
                else
                {
                    game.player.applyStatus(0, 6);
                }
            }

            break;
        }

        for (Hazard alien = (Hazard) enemyPool.findAt(x, y, hitWidth, height); alien != null; alien = (Hazard) enemyPool.findAt(x, y, hitWidth, height))
        {
            if (alien.kind == 2)
            {
                alien.launch();
            }

            alien.active = false;
        }

        if (collision)
        {
            hurtFlash = true;
        }
    }

    /**
     * Passes a key to the player; during the tutorial only the key that the current step asks for.
     */
    private void handleKey(int key)
    {
        // Outside the tutorial every key goes to the player.
        if (trainingMode)
        {
            // In the tutorial nothing passes until the popup reaches state 3. Each step then lets
            // through only its two key codes, under a position test: step 2, for example, needs
            // the player in lane 3.
            if (game.popup.state == 3)
            {
                switch (stage)
                {
                case 0:
                    if (game.player.getSpriteTop() <= tutorialMidY && (key == 6 || key == 56))
                    {
                        game.player.handleKeyPressed(key);

                        return;
                    }

                    break;

                case 1:
                    if (game.player.getPixelY() >= game.bottomY && (key == 1 || key == 50))
                    {
                        game.player.handleKeyPressed(key);

                        return;
                    }

                    break;

                case 2:
                    if (game.player.lane == 3 && (key == 2 || key == 52))
                    {
                        game.player.handleKeyPressed(key);

                        return;
                    }

                    break;

                case 3:
                    if (game.player.lane == 2 && (key == 2 || key == 52))
                    {
                        game.player.handleKeyPressed(key);

                        return;
                    }

                    break;

                case 4:
                    if (game.player.lane == 1 && (key == 5 || key == 54))
                    {
                        game.player.handleKeyPressed(key);

                        return;
                    }

                    break;

                case 5:
                    if (game.player.lane == 2 && (key == 5 || key == 54))
                    {
                        game.player.handleKeyPressed(key);

                        return;
                    }

                    break;

                case 6:
                    if (game.player.getPixelY() <= centerY && (key == 8 || key == 53))
                    {
                        game.player.handleKeyPressed(key);

                        return;
                    }

                    break;

                // Steps that walk the player automatically take no keys at all.
                case 8:
                case 10:
                case 12:
                case 13:
                case 14:
                case 17:
                case 18:
                    return;

                // Any other step, such as 7, 9, 11, 15, 16 or 19, passes every key.
                default:
                    game.player.handleKeyPressed(key);

                    return;
                }
            }
        }
        else
        {
            game.player.handleKeyPressed(key);
        }
    }

    /**
     * Adds one point per call, or 2, 4 or 6 under a multiplier. flashStep restarts the climbing
     * line in the meter.
     */
    private void addRage()
    {
        rageLevel += scoreMultiplier(1);
        flashStep = 0;

        // Reaching 30 starts the flash at yellow, fading first.
        if (rageLevel >= 30)
        {
            flashColor = 0xffff00;
            flashFading = true;
        }
    }

    /**
     * A new game also resets the level to 1, the score, lives, continues and the player's sheet.
     * Every call empties all pools, resets the sprites, and clears the screen's flags and
     * goalText.
     */
    private void resetLevelState()
    {
        if (game.newGame)
        {
            rageLevel = 0;
            continues = 3;
            scrollOffset = FixedMath.toFixed(0);
            scrollTarget = FixedMath.toFixed(0);
            game.lives = 4;
            levelEndDelay = 3000;
            game.level = 1;
            game.score = 0;
            game.player.raging = false;
            game.player.setSheet(game.stitchSheet);
            game.player.setPosY(game.bottomY);
            rageMeter.setFrame(0);
        }

        game.bomb.stop();
        game.player.clearKeys();
        game.autoPaddle.resetForLevel();
        pillarPool.clear();
        pillarPool.reset();
        fallingPool.clear();
        coconutPool.clear();
        enemyPool.clear();
        bonusPool.clear();
        effectPool.clear();
        game.player.reset();
        game.bouncer.resetForLevel();
        game.bouncer.turn();
        game.stageOver = false;
        shakeActive = false;
        game.menuOpen = false;
        quitPromptVisible = false;
        gameOver = false;
        hurtFlash = false;
        extraLifeFlash = false;
        stunned = false;
        bonusActive = false;
        goalText = new String("");
    }

    /**
     * Smashes every pillar piece and hazard on the screen and scores them.
     */
    private void smashAll()
    {
        // Used by falling item kind 2. Each piece is scored, counted and smashed. awardPoints
        // already adds rage for it and addRage adds one more, so each piece gives two rage points
        // when not raging: five pieces give 10.
        for (PillarSprite piece = (PillarSprite) pillarPool.findAt(0, 0, game.getScreenWidth(), game.getScreenHeight()); piece != null; piece = (PillarSprite) pillarPool.findAt(0, 0, game.getScreenWidth(), game.getScreenHeight()))
        {
            int points = 0;

            switch (piece.phase)
            {
            case 0:
                points = scoreMultiplier(100);

                break;

            case 1:
                points = scoreMultiplier(300);

                break;

            case 2:
                points = scoreMultiplier(500);

                break;

            default:
                break;
            }

            awardPoints(piece, points, true);
            piece.smash();
            countDownPieces();

            if (!game.player.raging)
            {
                addRage();
            }
        }

        for (Hazard alien = (Hazard) enemyPool.findAt(0, 0, game.getScreenWidth(), game.getScreenHeight()); alien != null; alien = (Hazard) enemyPool.findAt(0, 0, game.getScreenWidth(), game.getScreenHeight()))
        {
            // Kind 2 hazards also add rage twice and score 1000 times the multiplier before being
            // launched. Kind 1 hazards stop. All are deactivated, which ends the loop.
            if (alien.kind == 2)
            {
                if (!game.player.raging)
                {
                    addRage();
                }

                awardPoints(alien, scoreMultiplier(1000), true);
                alien.launch();
            }

            if (alien.kind == 1)
            {
                alien.stop();
            }

            alien.active = false;
        }
    }

    /**
     * Walks the player back to the middle lane on the ground.
     */
    private void updatePlayerState()
    {
        // Sends one simulated key per call, first towards lane 3 and then vertically towards
        // bottomY. Repeated calls walk the player to lane 3 on the ground.
        game.player.clearKeys();

        if (game.player.lane < 3)
        {
            game.player.handleKeyPressed(5);

            return;
        }

        if (game.player.lane > 3)
        {
            game.player.handleKeyPressed(2);

            return;
        }

        // The vertical tests run only once the lane is 3.
        if (game.player.getPixelY() > game.bottomY)
        {
            game.player.handleKeyPressed(1);
        }

        if (game.player.getPixelY() < game.bottomY)
        {
            game.player.handleKeyPressed(6);
        }
    }

    /**
     * Leaving steps 8, 10, 12 to 15, 17 or 18 starts the next step at once. Other steps first show
     * text 58 for 1000 ms.
     */
    private void nextPhase()
    {
        if (stage != 17 && stage != 18 && stage != 10 &&
                stage != 12 && stage != 13 && stage != 14 &&
                stage != 15 && stage != 8)
        {
            introTimer = 1000;
        }

        stage++;
        stageTimer = 5500;
    }

    /**
     * Loads one part of the game's assets per call.
     */
    private void loadNextAsset()
    {
        // Steps 1 and 2 break out to the shared tail that loads the player's sheet; step 1 also
        // loads the background set first. Every other step returns on its own.
        switch (loadStep)
        {
        // Step 0 frees images before anything is loaded.
        case 0:
            game.unloadImages();
            System.gc();
            loadStep++;

            return;

        case 1:
            game.loadImages("/lilo_house_background");

            break;

        case 2:
            break;

        case 3:
            game.badStitch = new SpriteSheet(game, "/bad_stitch.png",
                    "/bad_stitch.dat", true);
            game.badStitch.loadFlipped("/bad_stitch.png", true);
            loadStep++;

            return;

        case 4:
            game.canopiesBack = ImageLoader.load(
                    "/canopies_back.png");

            game.canopiesBack2 = ImageLoader.load(
                    "/canopies_back2.png");
            loadStep++;

            return;

        case 5:
            {
                game.iconImage = ImageLoader.load(
                        "/powerup_icon.png");
                game.getScreenWidth();
                // Layout from the screen size: topMargin is a seventh of the height, bottomY sits
                // below the canopy image, and laneSpacing is a 24th of the width.
                game.topMargin = game.getScreenHeight() / 7;
                game.bottomY = game.topMargin +
                    game.canopiesBack.getHeight();
                game.laneSpacing = game.getScreenWidth() / 24;
                game.pipeHalfWidth = game.barkTop.getWidth() >> 1;
                game.statusY = game.getScreenHeight() / 100;

                // Lanes are the left and right edges of three columns a third of the width apart.
                // Width 240 and pipeHalfWidth 10 give 29, 50, 109, 130, 189 and 210.
                int cx = game.getScreenWidth() / 2;
                int third = game.getScreenWidth() / 3;

                game.laneX[0] = cx - third - game.pipeHalfWidth - 1;
                game.laneX[1] = cx - third + game.pipeHalfWidth;
                game.laneX[2] = cx - game.pipeHalfWidth - 1;
                game.laneX[3] = cx + game.pipeHalfWidth;
                game.laneX[4] = cx + third - game.pipeHalfWidth - 1;
                game.laneX[5] = cx + third + game.pipeHalfWidth;
                loadStep++;

                return;
            }

        case 6:
            game.rageSheet = new SpriteSheet(game, "/rage_metter.png",
                    "/rage_metter.dat", true);

            game.rageMeter = new Animation();
            game.rageMeter.sheet = game.rageSheet;
            game.rageMeter.setFrame(0);
            loadStep++;

            return;

        case 7:
            game.jumbaHead = new SpriteSheet(game, "/jumba_head.png",
                    "/jumba_head.dat", true);

            game.jumbaBody = new SpriteSheet(game, "/jumba_body.png",
                    "/jumba_body.dat", true);

            game.jumbaGun = new SpriteSheet(game, "/jumba_gun.png",
                    "/jumba_gun.dat", true);
            loadStep++;

            return;

        case 8:
            game.bouncer = new BounceSprite(game, game.jumbaBody);
            // The bouncer stands on the screen bottom.
            game.bouncerBaseY = game.getScreenHeight() -
                game.bouncer.getSpriteHeight();
            loadStep++;

            return;

        case 9:
            game.player = new JumperSprite(game, game.stitchSheet);
            loadStep++;

            return;

        case 10:
            game.enemies = new HazardList(game);
            loadStep++;

            return;

        case 11:
            // The last step binds the pools and starts play. loadStep returns to 0 for the next
            // onEnter.
            loadNextAssetDone();

            loadStep = 0;
            loading = false;

            return;

        default:
            return;
        }

        game.stitchSheet = new SpriteSheet(game, "/stitch.png",
                "/stitch.dat", true);
        game.stitchSheet.loadFlipped("/stitch.png", true);
        loadStep++;
    }

    public final void onEnter()
    {
        // Restarts loading. loadStep is 0 after a completed load, so every step runs again.
        loading = true;
    }

    /**
     * Called once the main gameplay assets have loaded.
     */
    private void loadNextAssetDone()
    {
        // Local aliases of the game's shared pools; later code uses these names.
        rageMeter = game.rageMeter;
        pillarPool = game.lizards;
        bonusPool = game.poofPool;
        fallingPool = game.fallingItems;
        enemyPool = game.enemies;
        effectPool = game.sprites;
        coconutPool = game.coconuts;

        if (game.newGame)
        {
            // Screen layout
            columnSpacing = game.getScreenWidth() / 3;
            // Layout is computed once per new game from the font and HUD images. A 16-pixel font
            // gives rowStep 20, which puts the centred text rows at centerY − 40, − 20, + 16 and +
            // 40.
            centerX = game.getScreenWidth() >> 1;
            rowStep = game.font.lineHeight * 5 >> 2;
            lineHeight = game.font.lineHeight;
            centerY = game.getScreenHeight() >> 1;
            twoRowsAbove = centerY - (rowStep << 1);
            rowAbove = centerY - rowStep;
            rowBelow = centerY + lineHeight;
            chainLabelY = centerY + (rowStep << 1);
            chainValueY = chainLabelY + lineHeight;
            textGap = 10;
            timeTextX = centerX + textGap;
            halfLineHeight = game.font.lineHeight >> 1;
            clockRowY = centerY + halfLineHeight;
            iconRowStep = halfLineHeight + (game.timeIcon.getHeight() >> 1);
            hitsRowY = rowBelow + iconRowStep;
            iconHalfWidth = game.timeIcon.getWidth() >> 1;
            hitsTextX = centerX + iconHalfWidth;
            hitsRowBelowY = hitsRowY + iconRowStep;
            bonusTextY = hitsRowBelowY + iconRowStep;
            finalScoreLabelY = centerY + rowStep;
            finalScoreY = rowBelow + rowStep;
            clockRowYAlt = centerY + (game.font.lineHeight << 1);
            iconHalfHeight = game.timeIcon.getHeight() >> 1;
            hitsRowYAlt = clockRowYAlt + game.font.lineHeight + iconHalfHeight;
            // HUD panel sizes come from hudBackground: the meter frame sits inside the right panel
            // with a 4-pixel border, and the left panel starts half a bar width in.
            hudBottom = game.hudBackground.getHeight();
            labelY = hudBottom - (game.smallDigits.digitHeight >> 1);
            clockWidth = game.hudBar.getWidth();
            frameWidth = game.hudBackground.getWidth();
            frameHeight = game.hudBackground.getHeight() - 8;
            backgroundX = game.getScreenWidth() - frameWidth - (clockWidth >> 1);
            backgroundY = 0;
            frameSize = frameWidth - 8;
            frameLeft = backgroundX + 4;
            frameTop = backgroundY + 4;
            hudX = clockWidth >> 1;
            meterY = game.hudBackground.getHeight() >> 1;
            meterX = hudX + (game.hudBackground.getWidth() >> 1);
            powerupSize = game.iconImage.getHeight();
            // Random coconuts span from one player height below the canopy to one player height
            // above the screen bottom.
            highestCoconutY = game.topMargin + game.canopiesBack.getHeight() + game.player.getSpriteHeight();
            lowestCoconutY = game.getScreenHeight() - game.player.getSpriteHeight();
            // Messages use 7/8 of the width, centred: a 240-pixel screen gives a width of 210 at x
            // 15.
            messageWidth = 7 * game.getScreenWidth() >> 3;
            messageX = game.getScreenWidth() - messageWidth >> 1;
            tutorialMidY = (centerY - game.bottomY >> 1) + game.bottomY;
            colorStep = 7;
            flashColor = 0xffff00;

            // Speeds scale with the screen size
            int width = FixedMath.toFixed(game.getScreenWidth());
            // Each speed is the screen width, or the playfield height for the bouncer, divided by
            // a fixed-point constant (about 17.6, 11.7, 3.9 and 1.17), so speeds scale with the
            // screen size.
            scrollSpeed = FixedMath.divide(width, FixedMath.toFixed(17597) / 1000);
            bombSpeed = FixedMath.divide(width, FixedMath.toFixed(11730) / 1000);
            baseEnemySpeed = FixedMath.divide(width, FixedMath.toFixed(3910) / 1000);
            maxSpeed = FixedMath.divide(width, FixedMath.toFixed(1171) / 1000);
            baseBouncerSpeed = FixedMath.divide(FixedMath.toFixed(game.getScreenHeight() - game.topMargin), FixedMath.toFixed(3910) / 1000);
            game.gameMode = 1;
        }

        // The code from here runs on every entry, whether or not the game is new.
        game.bouncer.setPosX(0);
        game.bouncer.setTarget(0);
        stage = -1;
        gameOver = false;
        shakeActive = false;
        stunned = false;
        hurtFlash = false;
        quitPromptVisible = false;
        bonusActive = false;
        extraLifeFlash = false;
        state = -1;
        introActive = false;
        confirmMenuActive = false;
        trainingMode = false;
        timedLevelStarted = false;
        flashFading = false;
        displayedScore = 0;
        updateMusic();
        System.gc();
        initSprites();
        // Registers for dispatcher events; onDeactivate removes the listener.
        game.dispatcher.addListener(this);
        textBuffer = new StringBuffer("");
        textBuffer.append(game.getText(27));
        textBuffer.append(game.level);
        statusText = textBuffer.toString();
        textBuffer = new StringBuffer("");
        textBuffer.append(game.getText(30));
        textBuffer.append(50000);
        finalBonusText = textBuffer.toString();

        if (musicPlayer.enabled)
        {
            musicPlayer.stop();
        }

        // Starts the level-start transition; updateLevelStart waits for offset to reach 0.
        state = -2;
        offset = FixedMath.toFixed(100);
        setArrows(2, -1);

        // A pending continue restarts through resetGame. Otherwise the tutorial runs when firstRun
        // is set, and the level intro when it is not.
        if (!game.restartRequested)
        {
            if (!game.firstRun)
            {
                showLevelIntro();

                return;
            }

            startTutorial();

            return;
        }

        resetGame();
    }

    /**
     * Frees the images and the pause menu. initSprites must run again before the menu is drawn.
     */
    private void releaseResources()
    {
        game.unloadImages();
        pauseMenu.update();
        pauseMenu.dispose();

        for (int i = 0; i < 3; i++)
        {
            menuItems[i] = null;
        }

        textBuffer = null;
        System.gc();
    }

    public final void onDeactivate()
    {
        game.dispatcher.removeListener(this);
        musicPlayer.stop();
        releaseResources();
    }

    /**
     * Handles an event posted to this screen.
     */
    public final void onEvent(int type, int action, Object data)
    {
        // Types 0, 1 and 2 resume play, toggle music and show the quit prompt. Types 100 to 110
        // come from gameplay.
        switch (type)
        {
        case 0:
            // Resuming closes the menu, drops held keys and restores the arrows for play or the
            // tutorial before restarting the music.
            pauseMenu.onExit();
            pauseMenu.update();
            quitPromptVisible = false;
            game.menuOpen = false;
            game.player.clearKeys();

            if (!trainingMode)
            {
                setArrows(2, -1);
            }
            else
            {
                setArrows(2, 4);
            }

            selectMusicTrack();

            return;

        case 1:
            // Toggles music, updates the row text and saves the setting.
            if (game.music.enabled)
            {
                game.music.setEnabled(false);
                menuItems[1].setText(game.getText(18));
            }
            else
            {
                game.music.setEnabled(true);
                menuItems[1].setText(game.getText(16));
            }

            game.saveSettings();

            return;

        case 2:
            setArrows(3, 1);
            quitPromptVisible = true;

            return;

        // Outside game over and tutorial steps 7 and 9, a hazard is forced onto lane action, and a
        // piece passed as data costs 200 points. In step 7 the tutorial throws one more piece. In
        // step 9 it throws two more once no pieces remain.
        case 100:
            if (!gameOver && stage != 9 && stage != 7)
            {
                spawnEnemy(0, action);

                if (data != null)
                {
                    awardPoints((PillarSprite) data, -200, false);

                    return;
                }

                break;
            }

            if (stage == 7)
            {
                tutorialShots = 1;

                return;
            }

            if (pillarPool.activeCount == 0)
            {
                tutorialShots = 2;

                return;
            }

            break;

        case 101:
            // Restarts the falling item timer at 8 seconds.
            bombTimer = 8000;

            return;

        case 102:
            shakeActive = true;
            shakeTimer = 1000;

            return;

        // Starts the bonus pause, during which only updateRage runs, for 900 ms.
        case 103:
            bonusActive = true;
            rageRecharging = 900;
            rageMeter.setFrame(1);

            return;

        // The rage has been spent: the meter is emptied, a 500 ms pause starts, and the hurt flash
        // is cleared.
        case 104:
            bonusActive = true;
            rageLevel = 0;
            hurtFlash = false;
            rageRecharging = 500;
            rageMeter.setFrame(10);

            return;

        // A life is lost (not in the tutorial). At 0 lives the game is over, and updatePlaying
        // waits levelEndDelay before the continue prompt. Otherwise the player respawns with
        // status 1.
        case 105:
            if (!trainingMode)
            {
                game.lives--;
            }

            if (game.lives == 0)
            {
                gameOver = true;
                levelEndDelay = 3000;
                finalScoreText = new String("");
                finalScoreText += game.score;

                return;
            }

            if (!game.player.raging)
            {
                rageMeter.setFrame(0);
            }

            hurtFlash = false;
            game.player.reset();
            game.player.clearKeys();
            game.player.setStatus(1);

            return;

        case 106:
            return;

        // Step 9 forces a hazard onto the player's lane before the special collision pass.
        case 107:
            if (stage == 9)
            {
                spawnEnemy(0, game.player.lane);
            }

            updateCollisionsAlt();

            return;

        case 108:
            musicPlayer.playLoop(musicTracks[musicIndex]);

            return;

        case 109:
            pillarPool.tickAll();

            break;

        // Quit confirmed: goes to the level-end state with screen 6 as the next screen.
        case 110:
            game.nextScreenId = 6;
            game.menuOpen = false;
            state = -3;

            return;

        default:
            break;
        }
    }

    /************* key and input handling ************ */
    public final void onKeyPressed(int key)
    {
        // Keys are ignored while loading.
        if (loading)
        {
            return;
        }

        // With the pause menu open, the menu gets the key first, and key -7 then resumes through
        // event 0. The quit prompt takes -7 to cancel and -6, 8 or 53 to confirm through event
        // 110.
        if (game.menuOpen)
        {
            if (!quitPromptVisible)
            {
                if (pauseMenu.handleKey(key))
                {
                    return;
                }

                switch (key)
                {
                case -7:
                    game.dispatcher.dispatch(0);

                    break;

                default:
                    break;
                }

                return;
            }

            switch (key)
            {
            case -7:
                quitPromptVisible = false;

                return;

            case -6:
            case 8:
            case 53:
                game.dispatcher.dispatch(110);

                break;

            default:
                break;
            }

            return;
        }

        // During play, keys go to the player unless it is in state 9 or the intro is running. A
        // bonus pause first drops held keys.
        if (state == -1 && (game.gameMode == 1 || game.gameMode == 2 ||
                game.gameMode == 0))
        {
            if (game.player.state != 9)
            {
                if (bonusActive)
                {
                    game.player.clearKeys();
                }

                if (!introActive)
                {
                    handleKey(key);
                }
            }

            // Cheat keys
            if (game.extrasEnabled && !trainingMode && !introActive &&
                    game.player.state != 9 &&
                    (game.gameMode != 2 || timedLevelStarted))
            {
                // Keys 35 and 48 raise the level before ending the stage, and finishLevel adds one
                // more in mode 1, so 48 moves two levels ahead and 35 five. Key 42 just ends the
                // stage, 51 adds a life up to 4, 55 drops an item at once (delta 0) and 57 fills
                // the rage meter.
                switch (key)
                {
                case 35:
                    game.stageOver = true;
                    game.level += 4;

                    break;

                case 42:
                    game.stageOver = true;

                    break;

                case 48:
                    game.stageOver = true;
                    game.level++;

                    break;

                case 49:
                    break;

                case 51:
                    game.lives++;

                    if (game.lives > 4)
                    {
                        game.lives = 4;
                    }

                    break;

                case 55:
                    if (game.level > 1)
                    {
                        spawnItemAt(0, -1, false);
                    }

                    break;

                case 57:
                    if (!bonusActive && !game.player.raging)
                    {
                        rageLevel = 30;
                        game.player.setRaging(true);
                    }

                    break;

                default:
                    break;
                }
            }
        }

        // Continue prompt
        if (confirmMenuActive)
        {
            // The continue prompt takes only -7 (leave) or -6, 8 and 53 (continue), and swallows
            // other keys.
            switch (key)
            {
            case -7:
                saveScore(false);
                confirmMenuActive = false;

                return;

            case -6:
            case 8:
            case 53:
                saveScore(true);
                confirmMenuActive = false;

                break;

            default:
                break;
            }

            return;
        }

        switch (key)
        {
        case -7:
        case 8:
        case 53:
            // In the tutorial, -7 skips straight to level 1; 8 and 53 do nothing here.
            if (trainingMode)
            {
                if (key == -7)
                {
                    startLevel();

                    return;
                }

                break;
            }

            // At level end, once the transition has finished, these keys skip the wait: they start
            // the next level, open the continue prompt, or leave when no continues remain.
            if (state == -3 && offset == FixedMath.toFixed(100))
            {
                state = -1;

                if (!gameOver)
                {
                    advanceStageState();

                    return;
                }

                if (continues > 0)
                {
                    openContinuePrompt();

                    return;
                }

                saveScore(false);
            }

            break;

        case -6:
            // Open the pause menu
            game.menuOpen = true;
            // Stops the music and shows a fresh menu. Key -6 opens it from play, the intro or the
            // level end alike.
            quitPromptVisible = false;
            musicPlayer.stop();
            pauseMenu.reset();
            pauseMenu.onEnter();
            setArrows(3, 1);

            return;

        default:
            break;
        }
    }

    public final void onKeyReleased(int key)
    {
        if (loading)
        {
            return;
        }

        // Releases go to the menu while it is open, and otherwise to the player in modes 0 to 2
        // unless it is in state 9.
        if (game.menuOpen)
        {
            pauseMenu.handleRelease(key);

            return;
        }

        if ((game.gameMode == 1 || game.gameMode == 2 ||
                game.gameMode == 0) && game.player.state != 9)
        {
            game.player.handleKeyReleased(key);
        }
    }

    public final void onHide()
    {
        if (!gameOver)
        {
            pauseMenu.invalidate();
        }

        game.player.clearKeys();
    }

    public final void onShow()
    {
        // Coming back opens the pause menu by faking key -6, unless the menu or continue prompt is
        // already up. With the continue prompt, the music is stopped here, and render restarts the
        // loop through flagFlash.
        flagFlash = true;
        game.music.busy = true;

        if (!game.menuOpen && !confirmMenuActive)
        {
            onKeyPressed(-6);
        }
        else if (confirmMenuActive)
        {
            musicPlayer.stop();
        }

        if (!gameOver && pauseMenu != null)
        {
            pauseMenu.layout();
        }

        game.music.releaseFirst();
    }

    /************* update cycle ************ */
    public final void update(int delta)
    {
        // Loading takes one step per frame, and nothing else runs.
        if (loading)
        {
            loadNextAsset();

            return;
        }

        // Frame time is capped at 100 ms, so a stall moves objects at most that far: 250 becomes
        // 100.
        if (delta > 100)
        {
            delta = 100;
        }

        // The pause menu freezes the game.
        if (game.menuOpen)
        {
            pauseMenu.advance(delta);

            return;
        }

        super.update(delta);

        if (extraLifeFlash)
        {
            extraLifeTimer -= delta;

            if (extraLifeTimer <= 0)
            {
                extraLifeFlash = false;
            }
        }

        // The score roll-up and the view scroll run in every state except loading and the menu.
        animateScore();
        updateScrollTarget();

        // These handlers are exclusive and checked in priority order: bonus pause, level start,
        // level end, intro, tutorial, then the mode's play loop. Mode 0 outside the tutorial runs
        // none of them.
        if (bonusActive)
        {
            updateRage(delta);
        }
        else if (state == -2)
        {
            updateLevelStart(delta);
        }
        else if (state == -3)
        {
            updateLevelEnd(delta);
        }
        else if (introActive)
        {
            updateIntro(delta);
        }
        else if (trainingMode)
        {
            updateTutorial(delta);
        }
        else
        {
            switch (game.gameMode)
            {
            case 1:
                updatePlaying(delta);

                break;

            case 2:
                updateTimedLevel(delta);

                break;

            default:
                break;
            }
        }

        // The rage colour pulse runs on every frame that gets this far.
        updateFlash();
    }

    private void selectMusicTrack()
    {
        // Status 5 plays a one-shot track instead of the loop. Nothing starts during the level
        // end.
        if ((game.gameMode == 1 || game.gameMode == 2 ||
                game.gameMode == 0) && state != -3)
        {
            if (game.player.findStatus(5) > 0)
            {
                musicPlayer.play("/hounddog.mid");

                return;
            }

            musicPlayer.playLoop(musicTracks[musicIndex]);
        }
    }

    private void drawScene(Graphics g, int vX, int vY)
    {
        game.drawImages(g, vX, vY);
    }

    public final void render(ClipHelper clip, boolean flag)
    {
        frameCounter++;

        // Forces a collection every 29 frames.
        if (frameCounter == 29)
        {
            System.gc();
            frameCounter = 0;
        }

        Graphics g = clip.graphics;

        if (loading)
        {
            g.setColor(0x000000);
            g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
            g.fillRect(0, 0, game.getScreenWidth(), game.getScreenHeight());

            // The remainder by 3 cycles through three, two and one dots.
            if (frameCounter % 3 == 2)
            {
                game.font.drawAligned(g, "  Loading...",
                    game.getScreenWidth() / 2,
                    game.getScreenHeight() / 2,
                    Graphics.VCENTER | Graphics.HCENTER);

                return;
            }

            if (frameCounter % 3 == 1)
            {
                game.font.drawAligned(g, " Loading..",
                    game.getScreenWidth() / 2,
                    game.getScreenHeight() / 2,
                    Graphics.VCENTER | Graphics.HCENTER);

                return;
            }

            game.font.drawAligned(g, "Loading.",
                game.getScreenWidth() / 2,
                game.getScreenHeight() / 2,
                Graphics.VCENTER | Graphics.HCENTER);

            return;
        }

        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());

        // Every world layer is shifted by the scroll offset in pixels. A shake adds a random
        // offset within about half a laneSpacing each way, on both axes.
        int vX = FixedMath.toInt(scrollOffset);
        int vY = 0;

        if (shakeActive && !game.menuOpen)
        {
            vX += game.nextRandom() % game.laneSpacing -
                (game.laneSpacing >> 1);

            vY = 0 + (game.nextRandom() % game.laneSpacing -
                (game.laneSpacing >> 1));
        }

        // Layer order matters, because later layers cover earlier ones: background scene, bouncer
        // and bomb, column tiles, falling items, canopies, pieces, paddle, player, then hazards,
        // coconuts and poofs.
        drawScene(g, centerX + vX, game.getScreenHeight() / 2);
        game.bouncer.draw(g, vX, 0);
        game.bomb.draw(g, vX, vY);

        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
        drawLoopingBackground(g, vX);

        if (state == -1 && !introActive)
        {
            fallingPool.draw(g, vX, vY);
        }

        drawBackground(g, vX);
        pillarPool.draw(g, vX, vY);

        if (state == -1)
        {
            game.autoPaddle.draw(g, 0, 0);
        }

        if (!gameOver)
        {
            game.player.draw(g, vX, vY);
        }

        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());

        if (state == -1 && !gameOver && !introActive)
        {
            enemyPool.draw(g, vX, vY);
            coconutPool.draw(g, vX, vY);
            bonusPool.draw(g, vX, vY);
        }

        // White flash right after the stun item is picked up
        if (stunned && stunTimer > 4850)
        {
            // A full white frame for the first 150 ms of a stun, while stunTimer is above 4850.
            g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
            g.setColor(0xffffff);
            g.fillRect(0, 0, game.getScreenWidth(), game.getScreenHeight());
        }

        if (!gameOver)
        {
            drawHud(g);
        }

        if (state == -1 && !introActive)
        {
            effectPool.draw(g, vX, vY);
        }

        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());

        // The tutorial shows text 58 during the pause between steps, and the current step's popup
        // otherwise.
        if (trainingMode)
        {
            if (introTimer > 0)
            {
                game.font.drawAligned(g, game.getText(58),
                    centerX,
                    centerY,
                    Graphics.VCENTER | Graphics.HCENTER);
            }
            else
            {
                game.popup.draw(g);
            }
        }

        // Level-end and game-over text, hidden while the continue or quit prompt is shown.
        if (!confirmMenuActive && (state == -3 || gameOver) &&
                !quitPromptVisible)
        {
            drawMenuText(g);
        }

        if (game.menuOpen)
        {
            drawLineList(g);
        }

        if (confirmMenuActive)
        {
            // After onShow, the continue prompt restarts the loop once.
            if (flagFlash)
            {
                flagFlash = false;
                game.music.busy = false;
                musicPlayer.playLoop(musicTracks[musicIndex]);
            }

            drawContinuePrompt(g);
        }

        if (!game.menuOpen && introActive)
        {
            drawLevelIntro(g);
        }

        drawArrows(g);

        // Both flags are cleared at the end of every frame.
        flagFlash = false;
        game.music.busy = false;
        clip.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
    }

    /**
     * Adds points for a hit, counting chains while the player is in the air,
     * and shows them as a popup at the target.
     */
    private void awardPoints(Actor target, int points, boolean addsRage)
    {
        // Positive awards may add rage, extend a chain and leave a poof. Zero or negative awards,
        // such as the -200 penalty, only change the score and show a popup.
        if (points > 0)
        {
            if (!game.player.raging && addsRage)
            {
                addRage();
            }

            // A chain of 0 marks a new chain, so its running total starts again.
            if (game.chain == 0)
            {
                game.chainScore = 0;
            }

            // While running, each award is added to the chain and the whole chain is scored. Three
            // 100-point hits give chain values 100, 200 and 300, scoring 600 in all, with
            // chainScore 600 and comboCount 3.
            if (game.player.isRunning())
            {
                game.chain += points;
                game.chainScore += game.chain;
                game.comboCount++;

                addScore(game.chain);

                if (game.chainScore > game.bestChain)
                {
                    game.bestChain = game.chainScore;
                }

                if (game.comboCount > game.bestCombo)
                {
                    game.bestCombo = game.comboCount;
                }
            }
            else
            {
                addScore(points);
            }

            Actor n;

            if ((n = bonusPool.acquire(0)) != null)
            {
                n.setPosX(target.getPixelX());
                n.setPosY(target.getSpriteTop());
            }

            ScorePopup l;

            if ((l = (ScorePopup) effectPool.activate()) != null)
            {
                // The popup shows the chain while running, and the points otherwise.
                if (game.player.isRunning())
                {
                    l.setKind(game.chain);
                }
                else
                {
                    l.setKind(points);
                }

                l.setPosX(target.getPixelX());
                l.setPosY(target.getSpriteTop());
                l.setDirection((game.player.lane & 1) == 0);
            }
        }
        else
        {
            addScore(points);

            ScorePopup l;

            if ((l = (ScorePopup) effectPool.activate()) != null)
            {
                l.setKind(points);
                l.setPosX(target.getPixelX());
                l.setPosY(target.getSpriteTop());
                l.setDirection((game.player.lane & 1) == 0);
            }
        }
    }

    /**
     * Picks the music track for the current mode and level.
     */
    private void updateMusic()
    {
        // Mode 0 uses slot 0, mode 1 slot level % 5 (level 7 gives 2), and mode 2 slot 5.
        switch (game.gameMode)
        {
        case 0:
            musicIndex = 0;

            break;

        case 1:
            musicIndex = game.level % 5;

            switch (musicIndex)
            {
            case 1:
                return;

            case 2:
                return;

            case 3:
                return;

            case 4:
                return;

            default:
                return;
            }

        case 2:
            musicIndex = 5;

            return;

        default:
            break;
        }
    }

    /**
     * Starts a timed level with a full rage meter.
     */
    private void startTimedLevel()
    {
        // The player starts raging with a full meter. The clock and coconut timer start from the
        // limits set in setupLevelText.
        timedLevelStarted = false;
        goalStage = 0;
        rageLevel = 30;
        game.player.setRaging(true);
        game.player.reset();

        timeRemaining = levelTimeLimit;
        shotTimer = shotInterval;
        // Hazards come every 1500 ms, 5 ms less per five levels above 5, never below 500: level 6
        // gives 1500 and level 11 gives 1495.
        hazardInterval = 1500 -
            (game.level / 5 - 1) * 5;

        if (hazardInterval < 500)
        {
            hazardInterval = 500;
        }

        hazardTimer = hazardInterval;
        // startStage sets mode 2 and adds the goal text. It changes hazardTimer only on a new
        // game.
        startStage((short) 2);
    }

    /**
     * Shows the prompt asking whether to use a continue.
     */
    private void openContinuePrompt()
    {
        // The prompt text shows the continues left before one is spent.
        confirmMenuActive = true;
        continuesText = new String("");
        continuesText += continues;
        setArrows(3, 1);
    }

    /**
     * Shows the level intro before play starts.
     */
    private void showLevelIntro()
    {
        // Clears the level and starts the intro walk with the current track.
        resetLevelState();
        introActive = true;

        if (musicPlayer.enabled)
        {
            musicPlayer.playLoop(musicTracks[musicIndex]);
        }

        // The intro walk lasts 2 seconds.
        introDelay = 2000;

        // Rage is dropped unless the meter is full.
        if (rageLevel < 30 && game.player.raging)
        {
            game.player.setRaging(false);
        }
    }

    /**
     * Scrolls the view towards the player's lane.
     */
    private void updateScrollTarget()
    {
        // Lanes 0–1 scroll left, 2–3 centre and 4–5 right, by a twelfth of the width: 20 pixels on
        // a 240-pixel screen.
        switch (game.player.lane)
        {
        case 0:
        case 1:
            scrollTarget = -FixedMath.toFixed(
                    game.getScreenWidth() / 12);

            break;

        case 2:
        case 3:
            scrollTarget = 0;

            break;

        case 4:
        case 5:
            scrollTarget = FixedMath.toFixed(
                    game.getScreenWidth() / 12);

            break;

        default:
            break;
        }

        // The scroll is frozen during the bonus pause; speed comes from the base screen.
        if (scrollOffset != scrollTarget && !bonusActive)
        {
            scrollOffset = GameContext.approach(scrollOffset,
                    scrollTarget, scrollSpeed, speed);
        }
    }

    /**
     * Moves the displayed score towards the real score.
     */
    private void animateScore()
    {
        // Steps grow with the gap: under 1000 the display moves by 10, under 10000 by 100, and so
        // on. Rising steps can overshoot, and the falling path then corrects one point at a time
        // within 200: a score of 1005 from 1000 shows 1010, then counts down to 1005 over five
        // frames.
        if (displayedScore < game.score)
        {
            if (game.score - displayedScore < 1000)
            {
                displayedScore += 10;

                return;
            }

            if (game.score - displayedScore < 10000)
            {
                displayedScore += 100;

                return;
            }

            if (game.score - displayedScore < 100000)
            {
                displayedScore += 1000;

                return;
            }

            displayedScore += 10000;

            return;
        }

        if (displayedScore > game.score)
        {
            if (displayedScore - game.score <= 200)
            {
                displayedScore--;

                return;
            }

            if (displayedScore - game.score < 1000)
            {
                displayedScore -= 100;

                return;
            }

            if (displayedScore - game.score < 10000)
            {
                displayedScore -= 1000;

                return;
            }

            if (displayedScore - game.score < 100000)
            {
                displayedScore -= 10000;

                return;
            }

            displayedScore -= 100000;
        }
    }

    private void updateTimedLevel(int delta)
    {
        if (!timedLevelStarted)
        {
            // Before the clock starts, the bouncer walks away. At column 3 it is aimed at -1,
            // off-screen.
            game.bouncer.advance(delta);

            if (game.bouncer.currentIndex == 3 && game.bouncer.targetIndex != -1)
            {
                game.bouncer.setTarget(-1);
            }

            // The level starts once the bouncer has left the screen
            if (game.bouncer.getSpriteLeft() +
                    game.bouncer.getSpriteWidth() < 0)
            {
                timedLevelStarted = true;

                return;
            }
        }
        else
        {
            // The level ends when the clock goes below zero or stageOver is set.
            timeRemaining -= delta;

            if (timeRemaining < 0 || game.stageOver)
            {
                finishLevel();

                return;
            }

            if (shakeActive)
            {
                shakeTimer -= delta;

                if (shakeTimer <= 0)
                {
                    shakeActive = false;
                }
            }

            enemyPool.advance(delta);
            fallingPool.advance(delta);
            bonusPool.advance(delta);
            coconutPool.advance(delta);
            game.player.advance(delta);
            game.bomb.advance(delta);

            // The bouncer is only updated while it still has a column.
            if (game.bouncer.currentIndex != -1)
            {
                game.bouncer.advance(delta);
            }

            updateStageLogic(delta);
            rageMeter.advance(delta);
            updateCollisions();
            effectPool.advance(delta);
        }
    }

    private void updateIntro(int delta)
    {
        // Everything keeps moving while the player is walked to lane 3 on the ground. After 2
        // seconds play starts in mode 2 or mode 1.
        game.autoPaddle.advance(delta);
        game.bomb.advance(delta);
        game.bouncer.advance(delta);
        pillarPool.advance(delta);
        enemyPool.advance(delta);
        fallingPool.advance(delta);
        bonusPool.advance(delta);
        effectPool.advance(delta);
        coconutPool.advance(delta);
        rageMeter.advance(delta);

        if (!gameOver)
        {
            updatePlayerState();
        }

        game.player.advance(delta);
        introDelay -= delta;

        if (introDelay < 0)
        {
            introActive = false;

            if (game.gameMode == 2)
            {
                startTimedLevel();

                return;
            }

            startStage((short) 1);
        }
    }

    private void updateLevelEnd(int delta)
    {
        // super.update runs here in addition to the call in update.
        super.update(delta);

        // Finishes a rage recharge that was running when the level ended.
        if (rageRecharging > 0)
        {
            rageRecharging -= delta;

            if (rageRecharging <= 0)
            {
                if (!game.player.raging)
                {
                    game.player.setSheet(game.stitchSheet);
                    rageMeter.setFrame(0);
                }

                game.player.swapSavedMotion(false);
            }
        }

        game.autoPaddle.advance(delta);
        pillarPool.advance(delta);
        game.bomb.advance(delta);
        game.bouncer.advance(delta);
        rageMeter.advance(delta);

        if (!gameOver)
        {
            updatePlayerState();
        }

        game.player.advance(delta);

        // Waits for the transition to finish. Regular ends then wait for the bouncer to reach
        // phase 1 and for levelEndDelay to pass; a quit or game over leaves through navigate(1).
        if (offset == FixedMath.toFixed(100))
        {
            if (!quitPromptVisible && !gameOver)
            {
                if (game.bouncer.phase == 1)
                {
                    levelEndDelay -= delta;

                    if (levelEndDelay <= 0)
                    {
                        state = -1;
                        advanceStageState();

                        return;
                    }
                }
            }
            else
            {
                quitPromptVisible = false;
                game.screenManager.navigate(1);
            }
        }
    }

    private void updateLevelStart(int delta)
    {
        // When offset reaches 0 play begins. Regular play goes through the intro, while the
        // tutorial, already set up, starts at once.
        super.update(delta);

        if (offset == 0)
        {
            state = -1;

            if (!trainingMode)
            {
                showLevelIntro();

                return;
            }
        }
        else
        {
            game.autoPaddle.advance(delta);
            game.bouncer.advance(delta);
        }
    }

    private void updatePlaying(int delta)
    {
        if (shakeActive)
        {
            shakeTimer -= delta;

            if (shakeTimer <= 0)
            {
                shakeActive = false;
            }
        }

        // stageOver is acted on at the start of the frame after countDownPieces sets it.
        if (game.stageOver)
        {
            finishLevel();

            return;
        }

        if (!stunned)
        {
            pillarPool.advance(delta);
            game.autoPaddle.advance(delta);

            if (!gameOver)
            {
                updateStageLogic(delta);
            }
        }
        else
        {
            // The pillar runs backwards while the stun item is active
            pillarPool.advance(-delta);
            stunTimer -= delta;

            if (stunTimer <= 0)
            {
                stunned = false;
            }
        }

        game.bouncer.advance(delta);
        enemyPool.advance(delta);
        bonusPool.advance(delta);
        fallingPool.advance(delta);
        coconutPool.advance(delta);
        game.player.advance(delta);
        rageMeter.advance(delta);
        game.bomb.advance(delta);
        updateCollisions();

        if (powerupTimer > 0)
        {
            // Fly the picked up icon towards its place on the HUD
            powerupTimer -= delta;
            // Each frame keeps the fraction timer/(timer + delta) of the distance to (listX,
            // statusY): a timer of 450 after a delta of 50 keeps 450/500 = 90%.
            powerupX = (powerupX - game.listX) * powerupTimer / (powerupTimer + delta) + game.listX;
            powerupY = (powerupY - game.statusY) * powerupTimer / (powerupTimer + delta) + game.statusY;
        }

        // After a game over, play continues for levelEndDelay ms before the continue prompt or the
        // score save.
        if (gameOver)
        {
            levelEndDelay -= delta;

            if (levelEndDelay <= 0)
            {
                if (continues > 0)
                {
                    openContinuePrompt();
                }
                else
                {
                    saveScore(false);
                }
            }
        }

        effectPool.advance(delta);
    }

    private void updateTutorial(int delta)
    {
        // The tutorial is regular play plus step checks. The step pause (introTimer) runs first,
        // then stageTimer.
        updatePlaying(delta);
        game.popup.advance(delta);

        if (introTimer > 0)
        {
            introTimer -= delta;
        }
        else
        {
            stageTimer -= delta;
        }

        switch (stage)
        {
        case 0:
            // Steps 0 to 6 wait for the popup to reach state 3 and for the player to do what
            // handleKey allowed, then show the next message (60 onward).
            if (game.popup.state == 3 &&
                    game.player.getSpriteTop() > tutorialMidY)
            {
                nextPhase();
                game.player.clearKeys();
                showMessage(60, centerY);

                return;
            }

            break;

        case 1:
            if (game.popup.state == 3 &&
                    game.player.getPixelY() <= game.bottomY)
            {
                nextPhase();
                showMessage(61, centerY);

                return;
            }

            break;

        case 2:
            if (game.popup.state == 3 && game.player.lane == 2)
            {
                nextPhase();
                showMessage(62, centerY);

                return;
            }

            break;

        case 3:
            if (game.popup.state == 3 && game.player.lane == 1)
            {
                nextPhase();
                showMessage(63, centerY);

                return;
            }

            break;

        case 4:
            if (game.popup.state == 3 && game.player.lane == 2)
            {
                nextPhase();
                showMessage(64, centerY);

                return;
            }

            break;

        case 5:
            if (game.popup.state == 3 && game.player.lane == 3)
            {
                nextPhase();
                showMessage(65, centerY);

                return;
            }

            break;

        case 6:
            // Step 6 also releases key 8 and sends the bouncer to column 3 for the throwing steps.
            if (game.popup.state == 3 &&
                    game.player.getPixelY() > centerY)
            {
                game.player.handleKeyReleased(8);
                game.bouncer.setTarget(3);
                tutorialShots = 1;
                nextPhase();
                showMessage(66, centerY);

                return;
            }

            break;

        case 7:
            if (game.popup.state != 3)
            {
                updatePlayerState();

                return;
            }

            // Step 7 throws the remaining tutorialShots from column 3, 2250 ms apart, once the
            // bouncer is in phase 1.
            if (tutorialShots > 0)
            {
                throwTimer -= delta;

                if (throwTimer <= 0 && game.bouncer.phase == 1)
                {
                    tutorialShots--;
                    game.lizards.acquire(3, 0);
                    throwTimer = 2250;

                    return;
                }
            }

            break;

        case 8:
            updatePlayerState();

            if (stageTimer <= 0)
            {
                tutorialShots = 2;
                nextPhase();
                showMessage(68, centerY);

                return;
            }

            break;

        // Step 9 waits for checkStageGoal, which the collision code calls.
        case 9:
            return;

        case 10:
            updatePlayerState();

            if (stageTimer <= 0)
            {
                nextPhase();
                showMessage(70, centerY);
                bombTimer = 4000;

                return;
            }

            break;

        // Step 11 keeps dropping items until one is picked up and checkStageGoal moves on.
        case 11:
            spawnItemAt(delta, -1, false);

            return;

        case 12:
            updatePlayerState();

            if (stageTimer <= 0)
            {
                nextPhase();
                showMessage(72, centerY);

                return;
            }

            break;

        case 13:
            updatePlayerState();

            if (stageTimer <= 0)
            {
                nextPhase();
                showMessage(73, centerY);

                return;
            }

            break;

        case 14:
            updatePlayerState();

            if (stageTimer <= 0)
            {
                nextPhase();
                showMessage(74, centerY);

                return;
            }

            break;

        // Steps 15 and 19 throw on the regular throw timer.
        case 15:
            updateThrowTimer(delta);

            return;

        case 17:
            updatePlayerState();

            if (stageTimer <= 0)
            {
                nextPhase();
                showMessage(76, centerY);

                return;
            }

            break;

        case 18:
            updatePlayerState();

            if (stageTimer <= 0)
            {
                nextPhase();
                showMessage(77, centerY);

                return;
            }

            break;

        case 19:
            updateThrowTimer(delta);

            break;

        default:
            break;
        }
    }

    private void updateRage(int delta)
    {
        // During the bonus pause only the player, poofs, effects and the meter animate. When the
        // time is up, the normal sheet and motion come back and held keys are dropped.
        rageRecharging -= delta;

        if (rageRecharging <= 0)
        {
            bonusActive = false;

            if (!game.player.raging)
            {
                game.player.setSheet(game.stitchSheet);
                rageMeter.setFrame(0);
            }

            game.player.swapSavedMotion(false);
            game.player.advance(delta);
            game.player.clearKeys();
        }
        else
        {
            game.player.advance(delta);
        }

        bonusPool.advance(delta);
        effectPool.advance(delta);
        rageMeter.advance(delta);
    }

    /**
     * Pulses the green part of the rage meter colour while raging.
     */
    private void updateFlash()
    {
        // Only while raging, green moves by colorStep (7) between 0 and 255 with red fixed at
        // 0xff, so the comparisons with 0xff0000 and 0xffff00 detect the two ends. Each direction
        // takes 37 steps: 255 − 36 × 7 = 3, then the next step clamps to 0.
        if (game.player.raging)
        {
            if (flashFading)
            {
                int green = (flashColor & 0xff00) >> 8;
                int next;

                if ((next = green - colorStep) > 255)
                {
                    next = 255;
                }

                if (next < 0)
                {
                    next = 0;
                }

                flashColor &= 0xff00ff;
                flashColor |= next << 8;

                if (flashColor <= 0xff0000)
                {
                    flashFading = false;
                }
            }
            else
            {
                int green = (flashColor & 0xff00) >> 8;
                int next;

                if ((next = green + colorStep) > 255)
                {
                    next = 255;
                }

                if (next < 0)
                {
                    next = 0;
                }

                flashColor &= 0xff00ff;
                flashColor |= next << 8;

                if (flashColor >= 0xffff00)
                {
                    flashFading = true;
                }
            }
        }
    }
}
