/*
 * Drives a pillar that climbs from below the screen in its lane, updated once per frame by
 * advance, with level-dependent behaviour chosen by phase. In phase 1, it hops to the other lane
 * of its even and odd pair at intervals. In phase 2, it stops at intervals, plays an open and then
 * a closed animation, and resumes its climb. startDescent sends it up past the top and back down
 * to land on the floor line, where it reports its lane through dispatch 100 and slides left. smash
 * throws it out of play. The constructor fixes the speed range, and reset picks the speed for the
 * current level.
 */
import javax.microedition.lcdui.Graphics;

public final class PillarSprite extends Actor implements AnimationListener
{
    public int         laneIndex;
    /**
     * 1 enables the lane hopping and 2 the stop cycle; other values add no phase motion.
     */
    public int         phase;
    public boolean     toggled;       // horizontal toggle
    public int         switchTimer;   // switch timer

    public int         cycleTime;     // toggle interval
    public int         cycleTimer;    // toggle countdown

    public int         maxSpeed;
    public int         stepSize;      //   level speed step size

    /**
     * Set by smash; beginWait does nothing while it is set.
     */
    public boolean     exiting;
    public int         launchSpeed;
    public boolean     dropping;
    public boolean     bouncing;
    public boolean     landed;
    public int         riseSpeed;

    public int         stepDistance;  // lateral movement when toggled

    public int         minSpeed;

    /**
     * topEdge and bottomEdge are refreshed only when updateBounds is called.
     */
    public int         topEdge;//topside axis of pillar
    public int         bottomEdge;//bottomside axis of pillar

    public boolean     waiting;
    public int         waitTimer;
    public int         openTime;
    public boolean     returning;
    public int         closedTime;
    public int         cycleInterval;
    public int         openTimer;
    public int         closedTimer;
    public int         savedFallSpeed;
    public GameContext ctx;

    public PillarSprite(GameContext context, SpriteSheet sheet) {
        super( context, sheet);
        ctx = context;
        sprite.owner = this;

	    int stepDivisor = FixedMath.fixedPercent( 0, 20 );
	    stepDistance = FixedMath.divide( FixedMath.fixedPercent( ctx.barkTop.getWidth(), 0 ), stepDivisor );
	    int ctx_ht = FixedMath.toFixed( ctx.getScreenHeight() );
	    // Speed for both legs of startDescent: up first, then down.
	    riseSpeed = FixedMath.multiply( MAX_RANGE, GameContext.FIXED_SCALE );
	    minSpeed = FixedMath.divide( ctx_ht, FixedMath.fixedPercent( 0, 1626 ));
	    maxSpeed = FixedMath.divide( ctx_ht, FixedMath.fixedPercent( 0, 1258 ));
	    // Integer division into twelve level steps: a minSpeed of 100 and a maxSpeed of 220 give
	    // 10.
	    stepSize = ( maxSpeed - minSpeed ) / 12;
    }

    public final void draw( Graphics g, int sx, int sy ) {
        boolean draw = true;

        // don't render invisible pillars
        if ( getSpriteTop() > ctx.getScreenHeight() && velY <= 0 )
            draw = false;

        // don't render flying pillars below game floor
        int top  = getSpriteTop();
        // low is the top position at which the pillar rests on the floor line; while dropping it
        // stays hidden until it is above that.
        int low  = ctx.bottomY - getSpriteWidth();
        if ( dropping && top > low )
		    draw = false;

        // A landed pillar is drawn even when the checks above would hide it.
        if ( draw || landed )
            super.draw( g, sx, sy );
    }

    public final void reset() {
        posX = posY = velX = velY = accelX = accelY = 0;

        // Speed grows by one stepSize per level above 1 and is capped at maxSpeed.
        launchSpeed  = FixedMath.add( minSpeed, ( ctx.level - 1) * stepSize );

        // With min 100, step 10 and max 220, level 5 gives 140 and level 14 would give 230, so it
        // is capped at 220.
        if ( launchSpeed > maxSpeed )
            launchSpeed = maxSpeed;

        launchSpeed = FixedMath.multiply( launchSpeed, GameContext.FIXED_SCALE );

	    // The start position is lowered in proportion to the speed, by a fraction set by the
	    // bouncer's jump time.
	    int dropOffset = FixedMath.toInt( FixedMath.multiply( launchSpeed, FixedMath.fixedPercent( 0, ctx.bouncer.duration / 10 ) ) );
        // Starts half hidden below the screen bottom, pushed further down by dropOffset.
        setPosY( ctx.getScreenHeight() - ( getSpriteWidth() >> 1 ) + dropOffset );

        velY = -launchSpeed;//moving up

        active = true;

        sprite.setFrame( 0);
        
        setFlipped( false);
        sprite.setFlipY( false);

        switch ( phase ) {// setup phase-specific parameters
            case 1:
                // Hop interval: level 6 gives 4000 ms, level 10 gives 3200, and level 19 and above
                // hit the 1400 floor.
                cycleTime = 4000 - ( ctx.level - 6) * 200;

                if ( cycleTime < 1400 ) cycleTime = 1400;

                cycleTimer = cycleTime;
                toggled    = false;
                break;

            case 2:
                cycleInterval = 3000 - ( ctx.level - 10) * 100;
                if ( cycleInterval < 1500 ) cycleInterval = 1500;

                // The random start spreads out the first stop across pillars.
                waitTimer = ctx.nextRandom() % cycleInterval;

                // This local cycleTime is separate from the field used in phase 1. Level 10 gives
                // 2000 ms, split into 666 open and 1334 closed.
                int cycleTime = 2000 - ( ctx.level - 10) * 65;
                if ( cycleTime < 1000 ) cycleTime = 1000;

                openTime   = ( cycleTime * 2) / 6;
                closedTime = cycleTime - openTime;

                openTimer   = openTime;
                closedTimer = closedTime;
                waiting = returning = false;
                break;
        }

        // Clears the startDescent and smash flags so a reused pillar starts climbing.
        dropping = bouncing = landed = exiting = false;
    }

    public final void updateBounds() {
        topEdge    = getSpriteTop();
        bottomEdge = topEdge + getSpriteWidth();
    }

    /**
     * Snaps x to the lane and faces by parity, ending any sideways drift.
     */
    public final void setLane( int n  ) {
        laneIndex = n;
        posX   = FixedMath.toFixed( ctx.laneX[ this.laneIndex ] );//from int to fixed

        setFlipped((( this.laneIndex & 1) == 0 ));
    }

    /**
     * The flipY check lets this start only once per reset, since reset clears flipY.
     */
    public final void startDescent() {
        if ( !sprite.flipY )
        {
            sprite.setFlipY( true);
            dropping = true;
            // Moves up first; advance turns it round once it is mostly above the top.
            velY     = -riseSpeed;
        }
    }

    /**
     * Even lanes hop right and odd lanes hop left, so the pillar moves between lanes 0 and 1, 2
     * and 3, or 4 and 5 for 200 ms.
     */
    private void flipDirection() {
        toggled = true;
        switchTimer = 200;

        setAnim( 9);   // orients

        switch ((( this.laneIndex % 2 ) == 0 ) ? 1 : -1 ) {// move based on lane index (even or odd)
            case 1:  // even lane: move right
                velX = stepDistance;
                laneIndex++;
                break;

            default: // odd lane: move left
                velX = -stepDistance;
                laneIndex--;
                break;
        }
    }

    /**
     * In phase 1, the end of the turn animation 9 re-faces the pillar for its new lane.
     */
    public final void onAnimationEnd( Animation source, int anim ) {
        switch ( phase ) {
            case 1:
                switch ( anim ) {
                    case 9:// current anim == 9, finished toggling
                        setFlipped((( laneIndex & 1 ) == 0 ));
                        break;
                }

                break;
        }
    }

    /**
     * Freezes the climb and saves its speed for the closed stage to restore.
     */
    private void beginWait() {
        if ( exiting ) return;

        setAnim( 9);
        waitTimer  = 3000;
        waiting    = true;
        openTimer  = openTime;
        savedFallSpeed = velY;
        velY = 0;
    }

    public final void advance( int ms ) {
        // A descending pillar whose top passes the floor line lands: it reports its lane, is
        // placed on the floor and slides left at launchSpeed.
        switch ((( bouncing ) && ( isActive() ) && ( getSpriteTop() > ctx.bottomY - getSpriteWidth() ) ) ? 1 : -1 ) {
            case 1:
                bouncing    = false;
                landed      = true;
                ctx.dispatcher.dispatch( 100, laneIndex, this);
                setPosY( ctx.bottomY - getSpriteWidth() );

                velX = -launchSpeed;
                velY = accelY = 0;
                break;
        }

        // Once more than half of it is above the top, the rise turns into the fall.
        switch ( dropping  && ( getSpriteTop() < -( getSpriteWidth() >> 1 ) ) ? 1 : -1 ) {
            case 1:
                velY     = riseSpeed;
                dropping = false;
                bouncing = true;
                break;
        }

        super.advance( ms );

        switch ( phase ) {// update phase motion
            case 1:
                cycleTimer -= ms;

                // A hop starts only after the interval, while climbing and not already moving
                // sideways; the timer keeps running below zero until those hold.
                switch ((( cycleTimer  < 0 ) & ( velY < 0 ) & ( velX == 0 ) ) ? 1 : -1 ) {
                    case 1:
                        flipDirection();
                        cycleTimer = cycleTime;
                        break;
                }

                // After 200 ms, setLane snaps to the new lane and stops sideways motion.
                switch ( toggled ? 1 : -1 ) {
                    case 1:
                        switchTimer -= ms;
                        if ( switchTimer < 0 ) {
                            toggled = false;
                            setLane( laneIndex );
                            velX = 0;
                        }
                        break;
                }
                break;

            case 2:
                // The countdown to the next stop runs only while the pillar is idle.
                switch ((( waiting | returning | dropping | bouncing | landed ) ) ? -1 : 1 ) {
                    case 1:
                        waitTimer -= ms;
                }

                switch (( waitTimer < 0 )  &&  (!dropping )  &&  (!bouncing )  &&  (!landed )  &&  (!waiting )  && (!returning) ? 1 : -1 )
                {
                    case 1:
                        beginWait();
                        break;
                }

                // Open stage: after openTime, animation 10 plays and the closed stage starts.
                switch ( waiting ? 1 : -1 ) {
                    case 1:
                        openTimer -= ms;
                        switch (( openTimer < 0)? 1:-1 ) {
                            case 1:
                                setAnim( 10);
                                waiting = false;
                                returning = true;
                                closedTimer = closedTime;
                            default: break;
                        }
                        break;
                }

                // Closed stage: after closedTime, the climb resumes at the saved speed and the
                // next stop is cycleInterval away.
                switch ( returning ? 1 : -1 ) {
                    case 1:
                        closedTimer -= ms;
                        switch ( closedTimer < 0 ? 1 : -1 ) {
                            case 1:
                                returning = false;
                                setAnim( 0);
                                waitTimer = cycleInterval;
                                velY = savedFallSpeed;
                                break;
                        }
                        break;
                }

                break;
        }
    }

    public final boolean isNotReturning() {
        return( !returning );
    }

    /**
     * Takes the pillar out of play and throws it sideways, right from odd lanes and left from even
     * ones, under gravity.
     */
    public final void smash() {
        active = false;
        exiting = true;

        if (( laneIndex & 1) == 1 )
            velX = FixedMath.toFixed( 100);
        else
            velX = -FixedMath.toFixed( 100);

       	velY = -FixedMath.toFixed(70);//launch
		
        accelY = GameContext.GRAVITY;                                     // down at (default) gravity
        setAnim( 5);
    }
    
    /**
     * Scale for riseSpeed.
     */
    public static final int  MAX_RANGE      = FixedMath.fixedPercent( 100, 0 );
}
