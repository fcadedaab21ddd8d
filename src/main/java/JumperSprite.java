/*
 * Drives the player sprite, which moves between lanes 0 to 5 and bounces vertically between the
 * ctx.bottomY line at the top and the ctx.bouncer below, and is updated once per frame by advance.
 * The key handlers only set bits in inputMask and queue lane moves in pendingActions. advance
 * turns these into state changes through isTransitionAllowed and setState, and setState runs
 * enterState to set the velocity, frame and lane for the new state. Timed effects live in the
 * parallel statuses and durations arrays; setStatus sets them and advance counts them down. A
 * status of 5 scales every speed by BOOST_STEP. applyStatus and setRaging lead to states 9, 10 and
 * 11, which have no entry in enterState or in the transition table.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class JumperSprite extends Actor implements AnimationListener {
    public Animation frontSprite;                                               //근거리 이미지
    public Animation rearSprite;                                                //원거리 이미지
    public boolean raging;                                            //유효플랙
    /**
     * One code per slot: 0 free, 1 blocks hits and makes the sprite flicker, 2 to 4 are successive
     * upgrades of one effect, 5 boosts speed, 6 is a five second effect; the same index in
     * durations holds the milliseconds left.
     */
    public int[] statuses = new int[4];                                                //상태이상종류
    public int[]   durations = new int[4];                                                //상태이상지속시간
    /**
     * Changed at the start of a lane move, so during the move it already names the target lane
     * that advance checks for arrival.
     */
    public int lane;                                                  //판래인 번호
    public int previousLane;                                          //지난 판래인 번호
    /**
     * Sideways speed for jumps, sized from the gap between lanes 1 and 2; jumps go from an odd
     * lane to an even one and back.
     */
    public int stepX;
    /**
     * Sideways speed for rolls, sized from the gap between lanes 0 and 1, the move between an even
     * lane and its odd neighbour.
     */
    public int rollSpeed;
    /**
     * 0 rest, 1 up, 2 down, 3 drop, 4 rebound, 5 and 6 jump left and right, 7 and 8 roll left and
     * right, 9 and 10 launched by applyStatus, 11 rage.
     */
    public int state;                                                 //교체상태플랙
    /**
     * Bits held while keys are down: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 the drop toggle.
     */
    public int inputMask;                                             //입력
    /**
     * Set with topY and tag in enterState from the sprite's bounds at each state change.
     */
    public int bottomY;
    public int topY;                                                  //초기세로우표값
    /**
     * Milliseconds left in an applyStatus launch; when it runs out, advance moves the sprite to
     * ctx.bottomY.
     */
    public int timer;
    public int dropSpeed;
    public int launchSpeed;
    /**
     * The saved fields hold the motion parked by swapSavedMotion.
     */
    public int savedVelX;                                             //임시보관속도
    public int savedVelY;
    public int savedAccelY;
    public int savedIndex;
    public int savedState;                                            //임시보관현재상태
    /**
     * posY when a lane move starts; it is restored on arrival, so a jump ends at the height where
     * it began.
     */
    public int savedHeight;
    public boolean timerRunning;
    public boolean descending;
    public boolean rebounding;
    /**
     * False until reset and again after an applyStatus launch; while false, keys are ignored and
     * advance skips the lane and screen edge checks.
     */
    public boolean started;
    public boolean frontVisible; //근거리화상가시성
    /**
     * Queued lane moves as Integer 2 (left) or 5 (right), at most three, consumed one per frame by
     * advance when the state allows.
     */
    public Vector pendingActions = new Vector( 5); //조작애니명령렬
    public GameContext ctx;

    public JumperSprite(GameContext context, SpriteSheet sheet) {
        super(context, sheet);
        ctx = context;

		// Both speeds use the same divisor pattern, so a jump and a roll each cover their own gap
		// in the same time.
		stepX = FixedMath.divide( FixedMath.toFixed( ( ctx.laneX[2] - ctx.laneX[1] ) ), FixedMath.toFixed( 200 ) / 1000 );            // lateral units per second
        rollSpeed = FixedMath.divide( FixedMath.toFixed( ( ctx.laneX[1] - ctx.laneX[0] ) ), FixedMath.toFixed( 200 ) / 1000 );
	    
        // vertical units per second
	    dropSpeed = FixedMath.divide( FixedMath.toFixed( ( ctx.bouncerBaseY - ctx.bottomY ) ), FixedMath.toFixed( 1400 ) / 1000 );
		
        // Launch speed is two thirds of the full-height speed, so with dropSpeed at 100 units per
        // second a plain jump moves at about 66.
        launchSpeed = ( dropSpeed * 2) / 3;
		
        sprite.setFrame(0);

        frontSprite = new Animation();
        frontSprite.sheet = ctx.powerupSheet;

        frontSprite.setFrame(0);

        rearSprite = new Animation();
        rearSprite.sheet = ctx.badStitch;
        rearSprite.setFrame(0);
        // Links the base sprite's animation back to this actor.
        sprite.owner = this;
    }

    /**
     * Clears the owner of each of the three animations that exist, skipping null ones, then
     * requests garbage collection.
     */
    public final void release() {
        if (frontSprite != null)
            frontSprite.clearOwner();

        if (rearSprite != null)
            rearSprite.clearOwner();

        if (sprite != null)
            sprite.clearOwner();

        System.gc();
    }

    /**
     * Returns false while the game is frozen, while any slot holds status 1, or in the launch
     * states 9 and 10.
     */
    public final boolean isHittable() {
        boolean cannot_move = false;

        for ( int i = 0; i < 4; i++ )
            if ( statuses[ i ] == 1 )
                cannot_move = true;

        if ( ctx.frozen )
            return( false );

        return( !( cannot_move || state == 9 || state == 10 ));
    }

    /**
     * Draws the rage or front overlay at the sprite's centre, then the sprite itself unless in
     * state 10.
     */
    public final void draw( Graphics g, int sx, int sy ) {
        int center_x = getSpriteLeft() - sx + ( getSpriteHeight() >> 1 );
        int center_y = getSpriteTop() - sy + ( getSpriteWidth() >> 1 );

        boolean  near_drawn = true;

        if ( state == 11 )
            rearSprite.draw(g, center_x, center_y );
        else if ( frontVisible )
            frontSprite.draw(g, center_x, center_y );

        if ( state != 10 ) {
            for ( int i = 0; i < 4; i++ )
                if ( statuses[ i ] == 1 )
                    near_drawn = false;

            // With status 1 active, the sprite shows only on frames where the random value mod 100
            // is below 75 (about three frames in four), and always while the menu is open.
            switch ( ( !near_drawn ) ? 1 : -1 ) {
                case 1:
                    // flicker while status 1 is active
                    if ( ( ctx.nextRandom() % 100 < 75 )  ||  ctx.menuOpen )
                        super.draw( g, sx, sy);

                    break;
                default:
                    super.draw( g, sx, sy);
                    break;
            }
        }
    }

    /**
     * Draws one icon with its seconds left for each slot holding a status above 1; status 1 gets
     * no icon.
     */
    public final void drawStatusIcons( Graphics g ) {
        int ctr = 0;

        for ( int i = 0; i < 4; i++ )
            if ( statuses[ i ] > 1 )
                ctr++;

        // Centres the row: a 176 wide screen, 16 pixel icons and two statuses give (176 - 18 * 2)
        // >> 1 = 70.
        ctx.listX = ( ctx.getScreenWidth() - ( ctx.iconImage.getHeight() + 2) * ctr ) >> 1;

        for ( int i = 0, j = 0; i < 4; i++ ) {
            if ( statuses[ i ] > 1 ) {
                j++;
                int sp_x  = 0;
                int size  = ctx.iconImage.getHeight();

                // iconImage is a strip of square frames: status 6 uses the first, 5 the second,
                // and 2 to 4 the third.
                if ( statuses[ i ] == 6 )
                    sp_x = 0;

                if ( statuses[ i ] == 5 )
                    sp_x = size;

                if ( statuses[ i ] == 2  ||  statuses[ i ] == 3  ||  statuses[ i ] == 4 )
                    sp_x = size << 1;

                // The clip shows one square, and the image is drawn shifted left by sp_x so the
                // chosen frame falls inside it.
                g.setClip(( j - 1) * ( size + 2) + ctx.listX,  ctx.statusY, size, size );
                g.drawImage( ctx.iconImage, ( j - 1) * ( size + 2) + ctx.listX - sp_x,  ctx.statusY, 0 );

                // draw time left in seconds
                ctx.smallDigits.draw(
                    g, ( durations[ i ] / 1000 ),
                    ( j - 1) * ( size + 2) + ctx.listX,
                    ( ctx.statusY + ( ctx.iconImage.getHeight() >> 1 )));
            }
        }
    }

    /**
     * Looks up a status code in the four slots.
     */
    public final int findStatus( int n  ) {
        int  result;

        // With 0, the result is 2 if any slot is in use and 0 otherwise, rather than the code
        // found; advance only tests it for being above 0.
        if ( n == 0 ) {
            result = 0;

            for ( int i = 0; i < 4; i++ )
                if ( statuses[ i ] > 0 )
                    result = 2;

            return result;
        }

        // For other codes, returns n when a slot holds it and 0 when none does.
        for ( int i = 0; i < 4; i++ )
            if ( statuses[ i ] == n )
                return n;

        return 0;
    }

    /**
     * When raging is set this leaves the rage mode and ends in state 11. Otherwise it starts a
     * launch: 1500 ms on the timer, an upward speed of 70 and sideways speed 100 away from the
     * lane side, ending in state 10 for key 3 and state 9 for any other key.
     */
    public final void applyStatus( int key, int dir ) {
        if ( raging ) {
            // Runs before the animation choice because setRaging(false) saves and clears the
            // motion, but state still holds the value the choice reads.
            setRaging(false);

            // The current state, still the one before rage, picks the landing animation: 30
            // mid-jump or mid-roll, with a roll also re-facing the sprite by lane parity.
            switch (( state == 5  ||  state == 6 ) ? 1 : ( state == 7  ||  state == 8 ) ? 2 : 0 ) {
            case 1:  setAnim( 30);  break;
            case 2:  setAnim( 30);
                    setFlipped((( lane & 1 ) == 0 ));
                    break;
            default:
                // When the sprite was not moving between lanes, dir picks the animation: 4 or 7
                // gives 22, 5 or 6 gives 25, and other values keep the current one.
                switch ( dir ) {
                case 4:
                case 7:   setAnim( 22);  break;
                case 5:
                case 6:   setAnim( 25);  break;
                default: break;
                }
            }

            // Assigned directly, so enterState does not run and the velocities are left as
            // swapSavedMotion set them.
            state = 11;
        }
        else {
            // Clearing started turns off input and the lane and edge checks, so the sprite follows
            // its gravity arc until the timer puts it back at ctx.bottomY.
            started = false;
            descending = false;
            rebounding = false;
            sprite.setFrame( 22);
            timerRunning = true;
            timer        = 1500;
            velY     = -FixedMath.toFixed( 70);
            accelY = GameContext.GRAVITY;

            // Even lanes are thrown left and odd lanes right, the same split as smash in
            // PillarSprite.
            if (( lane & 1) == 0 )
                velX = -FixedMath.toFixed( 100);
            else
                velX =  FixedMath.toFixed( 100);

            // setState still runs enterState, which has no case for 9 or 10, so the launch
            // velocity and gravity set above are kept and only event 109 is dispatched.
            if (( key == 3) )
                setState( 10);
            else
                setState( 9);
        }

        // Key 2 shows the front overlay after either branch.
        if ( key == 2 )
            frontVisible = true;
    }
    
    /**
     * Ignores keys until reset sets started. Each case pairs a MIDP Canvas game action (UP, DOWN,
     * LEFT, RIGHT, FIRE) with the keypad code for 2, 8, 4, 6 or 5.
     */
    public final void handleKeyPressed( final int gameKey )
    {
    	if (!started)
    		return;
    	
    	switch (gameKey) {
	        case 1: case 50: inputMask |= 0x1; break;
	        case 6: case 56: inputMask |= 0x2; break;
	        case 2: case 52:
	            // A move is queued only on the press that sets the bit, so holding the key queues
	            // one move; a press with three moves already waiting is dropped.
	            if ((inputMask & 0x4) == 0) {
	                inputMask |= 0x4;
	                if (pendingActions.size() < 3)
	                	pendingActions.addElement( new Integer( 2));
	            } break;
	        case 5: case 54:
	            if ((inputMask & 0x8) == 0) {
	                inputMask |= 0x8;
	                if (pendingActions.size() < 3)
	                	pendingActions.addElement( new Integer( 5));
	            } break;
	        // Each press moves a three-way cycle: descending clears it, rebounding clears both and
	        // asks for the rest state, and a press with neither set starts descending.
	        case 8: case 53:
	            inputMask |= 0x10;
	            
	            // pause current descent-based motion
	            if ( descending ) descending = false;
	            else if ( rebounding ) { rebounding = false; descending = false; if ( isTransitionAllowed(0) ) setState(0); }
	            else descending = true;  // engage descent
	            
	            // reset hits
	            if ( !descending && !rebounding )
	                ctx.chain = ctx.comboCount = 0;
	
	            break;
    	}
    }
    
    /**
     * Clears only the held bit; queued moves stay, so a move queued before release still happens.
     */
    public final void handleKeyReleased( final int gameKey )
    {
    	switch( gameKey )
    	{
 	        case 1: case 50: inputMask &= ~0x1; break;
 	        case 6: case 56: inputMask &= ~0x2; break;
 	        case 8: case 53: inputMask &= ~0x10; break;
	        case 2: case 52: inputMask &= ~0x4; break;
	        case 5: case 54: inputMask &= ~0x8; break;
    	}
    }    

    /**
     * Runs before state is updated, so old_state is the state being left. Sets the velocity, frame
     * and lane for the new state, and dispatches event 109 on every call.
     */
    private void enterState( int old_state, int new_state ) {
        // Records the sprite's bounds at the moment of change.
        topY = getSpriteTop();
        tag = getSpriteLeft();
        bottomY  = topY + getSpriteWidth();
        
        
        // Leaving a drop or rebound that the drop toggle has already cancelled ends the hit chain.
        switch ( old_state ) {
            case 3:  if ( !descending ) ctx.chain = ctx.comboCount = 0; break;
            case 4:  if ( !rebounding ) ctx.chain = ctx.comboCount = 0; break;
        }

        // Equals 5 only while a boost status is held; every speed below is then multiplied by
        // BOOST_STEP.
        int boost = findStatus( 5);

        // Saved before cases 5 to 8 change lane, so it keeps the lane being left.
        previousLane   = lane;

        switch ( new_state ) {
            case 0:                                                       // no horizontal or vertical velocity
                velX = velY = accelY = 0;
                setFlipped((( lane & 1 ) == 0 ));
                sprite.setFrame( 0);
                break;
                
            // Up and down use launchSpeed scaled by FIXED_SCALE; both cancel the drop cycle and
            // the hit chain.
            case 1:// jump upward
            	if (boost == 5)
            		velY = -FixedMath.multiply(FixedMath.multiply( launchSpeed, GameContext.FIXED_SCALE ), BOOST_STEP);
            	else
            		velY = -FixedMath.multiply( launchSpeed, GameContext.FIXED_SCALE );
            	sprite.setFrame( 4);
            	descending = false;
            	rebounding = false;
            	ctx.chain = ctx.comboCount = 0;//reset hits
            	break;
                
            case 2:// move downward
            	if (boost == 5)
            		velY =  FixedMath.multiply( FixedMath.multiply( launchSpeed, GameContext.FIXED_SCALE ), BOOST_STEP );
            	else
            		velY =  FixedMath.multiply( launchSpeed, GameContext.FIXED_SCALE );

            	sprite.setFrame( 8);
            	descending = false;
            	rebounding = false;
            	ctx.chain = ctx.comboCount = 0;//reset hits
                break;
                
            // The drop and rebound use dropSpeed with no acceleration, so they move at a constant
            // speed until advance sees the bouncer or the top line.
            case 3:// drop downward
                descending = true;
                rebounding = false;
                accelY = 0;
                sprite.setFrame( 12);

                if ( boost == 5 )
                    velY = FixedMath.multiply( FixedMath.multiply( dropSpeed, GameContext.FIXED_SCALE ), BOOST_STEP );
                else
                    velY = FixedMath.multiply( dropSpeed, GameContext.FIXED_SCALE );

                break;
                
            case 4: // rebound upward
                descending = false;
                rebounding = true;
                accelY = 0;

                sprite.setFrame( 20);

                if ( boost == 5 )
                    velY = -FixedMath.multiply( FixedMath.multiply( dropSpeed, GameContext.FIXED_SCALE ), BOOST_STEP );
                else
                    velY = -FixedMath.multiply( dropSpeed, GameContext.FIXED_SCALE );

                break;
                
            // Jumps arc under gravity from JUMP_VELOCITY, and the lane changes now so advance can
            // detect reaching the target lane.
            case 5: // jump left
                savedHeight = posY;

                if ( boost == 5 )
                    velX = -FixedMath.multiply( stepX, BOOST_STEP );
                else
                    velX = -stepX;

                velY = JUMP_VELOCITY;
                accelY = GameContext.GRAVITY;
                sprite.setFrame( 15);
                lane--;

                break;
                
            case 6: // jump right
                savedHeight = posY;

                if ( boost == 5 )
                    velX = FixedMath.multiply( stepX, BOOST_STEP );
                else
                    velX = stepX;

                velY        = JUMP_VELOCITY;
                accelY = GameContext.GRAVITY;
                sprite.setFrame( 15);
                lane++;

                break;
                
            // Rolls keep a zero vertical speed and move straight across to the neighbouring lane.
            case 7:// roll left
                savedHeight = posY;

                if ( boost == 5 )
                    velX = -FixedMath.multiply( rollSpeed, BOOST_STEP );
                else
                    velX = -rollSpeed;

                velY = 0;
                sprite.setFrame( 18);
                lane--;

                break;
                
            case 8: // roll right
                savedHeight = posY;

                if ( boost == 5 )
                    velX = FixedMath.multiply( rollSpeed, BOOST_STEP );
                else
                    velX = rollSpeed;

                velY = 0;
                sprite.setFrame( 18);
                lane++;

                break;
        }

        ctx.dispatcher.dispatch( 109 );
    }

    /**
     * True during the drop and rebound cycle.
     */
    public final boolean isRunning() {
        return( descending  ||    // bouncing down from top of screen
                rebounding );        // bouncing back up from pillar
    }

    /**
     * Moves in states 5 to 8 must finish first, and states 9, 10 and 11 accept nothing. From 0,
     * any of 1 to 8 is allowed; 1, 2, 3 and 4 each refuse to repeat themselves and refuse 4.
     * advance sets 0 on arrival and 4 on rebound directly, without this check.
     */
    private boolean isTransitionAllowed( int new_state ) {
        switch ( state ) {
            case 5:  // jumping left
            case 6:  // jumping right
            case 7:  // rolling left
            case 8:  // rolling right
                return false;
            case 0:
            	switch (new_state) {
	                case 1 : // to jump up
	                case 2 : //   fling
	                case 3 : //   drop down
	                case 4 : //   rebound
	                case 5 : //   jump left
	                case 6 : //   jump right
	                case 7 : //   roll left
	                case 8 : //   roll right
	                    return true;
                default: break;
            	}
            	break;
            case 1:
            	switch (new_state) {
	                case 0 : // to neutral
	                case 2 : //   fling down
	                case 3 : //   drop down
	                case 5 : //   jump left
	                case 6 : //   jump right
	                case 7 : //   roll left
	                case 8 : //   roll right
	                    return true;
                default: break;
            	}
            	break;
            case 2:
                switch ( new_state ) {
	                case 0 : // to neutral
	                case 1 : //   jump up
	                case 3 : //   drop down
	                case 5 : //   jump left
	                case 6 : //   jump right
	                case 7 : //   roll left
	                case 8 : //   roll right
	                    return true;
                default: break;
                }
                break;
            case 3:
            case 4:
                switch (new_state) {// rebounding or dropping down
	                case 0 : // to neutral
	                case 1 : //   jump up
	                case 2 : //   fling down
	                case 5 : //   jump left
	                case 6 : //   jump right
	                case 7 : //   roll left
	                case 8 : //   roll right
	                    return true;
                default: break;
                }
                break;
        }

        return  false;
    }

    /**
     * Puts the sprite at rest in lane 3 and restarts input and physics.
     */
    public final void reset() {
        // reset animations
        frontVisible  = false;

        // place in lane 3
        previousLane  =
        lane          = 3;

        // activate physics
        started       = true;

        // specify rest state of jumper
        sprite.setFrame( 0);
        setFlipped( false);

        // position at the current lane
        setPosX( ctx.laneX[ lane ]);

        // Clears all motion before setState(0), so enterState records the new position and the
        // rest pose.
        velX = velY = accelX = accelY = 0;

        inputMask = 0;
        descending = rebounding  = false;

        // Clearing statuses also dispatches 108 if a boost was active.
        setStatus( 0);        // clear status

        timerRunning = false;
        ctx.chain = ctx.comboCount = 0;//reset hits
        setState( 0);
    }

    /**
     * Drops held keys and queued moves without touching state or motion.
     */
    public final void clearKeys() {
        inputMask = 0;
        pendingActions.removeAllElements();
    }

    public final void setRaging( boolean on ) {

        // Assigns raging and tests the new value in one step.
        if ( ( this.raging = on ) ) {
            // Runs one more normal frame before the motion is frozen, with state still below 11.
            advance( ctx.frameTime );
            swapSavedMotion( true );
            // Picks animation 31 when rage starts mid-jump and 28 otherwise.
            switch ( ( state == 5  ||  state == 6 ) ? 1 : -1 )
            {
                case 1:  setAnim( 31);  break;
                default:   setAnim( 28);  break;
            }

            // Assigned directly, not through setState. In state 11 advance skips input and status
            // timing, and no transition is allowed.
            state = 11;
            rearSprite.setFrame( 0);
            ctx.dispatcher.dispatch( 103 );
			
        }
        else {
            // Turning rage off dispatches 104 and moves the rear overlay to frame 9; applyStatus
            // then sets the landing animation and state.
            swapSavedMotion( true );
            ctx.dispatcher.dispatch( 104 );
            rearSprite.setFrame( 9);
        }
    }

    /**
     * Ordering matters: enterState must see the old state before it is replaced.
     */
    private void setState( int n  ) {
        enterState( state, n );
        state = n;
    }

    /**
     * Clears every slot for 0; otherwise it adds an effect or upgrades one, with fixed durations
     * in milliseconds.
     */
    public final void setStatus( int result ) {
        // Clearing while a boost is active dispatches 108, the same event advance sends when a
        // boost expires.
        if (( findStatus( 5) == 5 & result == 0 ) )
            ctx.dispatcher.dispatch( 108 );

        if ( result == 0 )
            for ( int i = 0; i < 4; i++ )
                durations[ i ] = statuses[ i ] = 0;
        else {
            // slot stays -1 when all four slots are taken, and the status is then ignored.
            int slot = -1;

            // first free slot
            for ( int i = 0; i < 4; i++ ) {
                if ( statuses[ i ] == 0 ) {
                    slot = i;
                    break;
                }
            }

            // an existing status 2 is upgraded in place
            for ( int i = 0; i < 4; i++ ) {
                // For 2, an existing 2, 3 or 4 is chosen instead of a free slot, so repeats
                // upgrade one effect rather than stacking.
                if ( statuses[ i ] >= 2  &&  statuses[ i ] <= 4  &&  result == 2 ) {
                    slot = i;
                    break;
                }
            }

            if ( slot >= 0 )
            {
                switch ( result ) {
                    // A repeated 5, 6 or 1 takes another free slot rather than refreshing the
                    // first one.
                    case 5:
                        durations[ slot ] = 20000;
                        statuses[ slot ] = 5;
                        ctx.dispatcher.dispatch( 106 );

                        break;

                    case 2:
                        // Each repeat steps 2 to 3 to 4 with shorter times (10 s, 6 s, 4 s); a
                        // slot already at 4 keeps its time.
                        if ( statuses[ slot ] == 0 )
                        {
                            statuses[ slot ] = 2;
                            durations[ slot ] = 10000;
                        }
                        else if ( statuses[ slot ] == 2 )
                        {
                            statuses[ slot ] = 3;
                            durations[ slot ] = 6000;
                        }
                        else if ( statuses[ slot ] == 3 )
                        {
                            statuses[ slot ] = 4;
                            durations[ slot ] = 4000;
                        }

                        break;

                    case 6:
                        durations[ slot ] = 5000;
                        statuses[ slot ] = 6;
                        break;

                    case 1:
                        durations[ slot ] = 2000;

                        statuses[ slot ] = 1;

                        break;
                }
            }
        }
    }

    /**
     * Saves velocity, vertical acceleration, frame and state and zeroes the motion, or with save
     * false puts them back.
     */
    public final void swapSavedMotion( boolean save ) {
        if ( save ) {
            savedVelX = velX;
            velX      = 0;

            savedVelY = velY;
            velY      = 0;

            savedAccelY = accelY;
            accelY = 0;

            savedIndex = getFrame();
            savedState = state;
        }
        else {
            frontVisible = false;

            velX = savedVelX;
            velY = savedVelY;
            setAnim( savedIndex );
            state    = savedState;
            accelY = savedAccelY;
        }
    }

    /**
     * Runs per frame in this order: launch timer, status timers, one queued move, held keys and
     * the drop cycle, then the base motion, lane arrival, the top line, and the bouncer or screen
     * bottom.
     */
    public final void advance( int ms ) {
        // The launch timer runs even while started is false, which is how a launch ends.
        if ( timerRunning ) {
            timer -= ms;

            if ( timer <= 0 ) {
                setPosY( ctx.bottomY );
                ctx.dispatcher.dispatch( 105 );
                timerRunning = false;
            }
        }

        // Skipped in rage state 11 and while not started, so neither input nor status time
        // advances then.
        if ( state != 11  &&  started ) {
            // All four durations go down together; any slot reaching 0 is freed.
            if ( findStatus( 0 ) > 0 ) {
                for ( int i = 0; i < 4; i++ ) {
                    if ( statuses[ i ] >= 0 )
                        durations[ i ] -= ms;

                    if ( durations[ i ] <= 0 ) {
                        // When a boost expires during up or down, the speed drops back to the
                        // unboosted launchSpeed at once; other states keep theirs until the next
                        // change.
                        if ( statuses[ i ] == 5 ) {
                            ctx.dispatcher.dispatch( 108 );

                            if ( state == 1 )
                                velY = -FixedMath.multiply( launchSpeed, GameContext.FIXED_SCALE );
                            else if ( state == 2 )
                                velY =  FixedMath.multiply( launchSpeed, GameContext.FIXED_SCALE );
                        }

                        statuses[ i ] = 0;
                    }
                }
            }

            // Only the head of the queue is tried. If its state is refused, it waits for a later
            // frame; at lane 0 for left or lane 5 for right, it is discarded.
            if ( pendingActions.size() > 0 ) {
                switch ( ( ( Integer )pendingActions.firstElement() ).intValue() ) {
                    case 2:
                        // Left from an even lane jumps (5) and from an odd lane rolls (7).
                        if ( lane > 0 ) {
                            switch ( ( ( lane & 1 ) == 0 ) ? 5 : 7 ) {
                                case 5:
                                    if ( isTransitionAllowed( 5 ) )
                                    {
                                        setState( 5 );
                                        pendingActions.removeElementAt( 0 );
                                    }

                                    break;

                                case 7:
                                    if ( isTransitionAllowed( 7 ) )
                                    {
                                        setState( 7 );
                                        pendingActions.removeElementAt( 0 );
                                    }

                                    break;
                            }
                        }
                        else
                        {
                            pendingActions.removeElementAt( 0 );
                        }

                        break;

                    case 5:
                        if ( lane < 5 )
                        {
                            // Right from an even lane rolls (8) and from an odd lane jumps (6).
                            switch ( ( ( lane & 1 ) == 0 ) ? 8 : 6 )
                            {
                                case 8:
                                    if ( isTransitionAllowed( 8 ) )
                                    {
                                        setState( 8 );
                                        pendingActions.removeElementAt( 0 );
                                    }

                                    break;

                                case 6:
                                    if ( isTransitionAllowed( 6 ) )
                                    {
                                        setState( 6 );
                                        pendingActions.removeElementAt( 0 );
                                    }

                                    break;
                            }
                        }
                        else
                        {
                            pendingActions.removeElementAt( 0 );
                        }

                        break;
                }
            }

            // Held up beats held down, which beats the rebound, which beats the drop; with none of
            // these, the sprite returns to rest if allowed.
            if ( ( inputMask & 1 ) == 1 ) {
                if ( ( posY >= FixedMath.toFixed( ctx.bottomY )  &&  isTransitionAllowed( 1 ) ) )
                    setState( 1 );
            }
            else if ( ( inputMask & 2 ) == 2 ) {
                if ( ( getSpriteTop() + getSpriteWidth() < ctx.getScreenHeight()  &&  isTransitionAllowed( 2 ) ) )
                    setState( 2 );
            }
            else if ( rebounding ) {
                // A rebound starts only when not already rebounding and not moving between lanes.
                if ( (( state != 4 )  &&
                      ( state != 5 )  &&
                      ( state != 6 )  &&
                      ( state != 7 )  &&
                      ( state != 8 )  &&
                      ( posY >= FixedMath.toFixed( ctx.bottomY ) ) ))
                    setState( 4 );
            }
            else if ( descending ) {
                // The drop continues only while the sprite's lower edge is above the screen
                // bottom.
                if ( ( getSpriteTop() + getSpriteWidth() < ctx.getScreenHeight()  &&  isTransitionAllowed( 3 ) ) )
                    setState( 3 );
            }
            else if ( isTransitionAllowed( 0 ) )
                setState( 0 );
        }

        // The x before this frame's motion is kept for the lane crossing test.
        int oldX = posX;

        super.advance( ms );

        if ( started ) {
            int walx, cenx;

            if ( velX != 0 ) {                            // if moving horizontally, check for a pillar
                walx = FixedMath.toInt( oldX );
                cenx = FixedMath.toInt( posX );

                // The product is zero or negative once the lane's x lies between the old and new
                // positions: lane 100, old 96, new 102 gives -4 * 2 = -8, so the move stops there
                // and the start height is restored.
                if ((( walx - ctx.laneX[ this.lane ] ) * ( cenx - ctx.laneX[ this.lane ] ) ) <= 0 ) {
                    setState( 0);
                    posX = FixedMath.toFixed( ctx.laneX[ this.lane ] );
                    posY = savedHeight;
                }
            }

            // The bottomY side is the top of the screen here, and posY is clamped to it.
            if ( posY <= FixedMath.toFixed( ctx.bottomY ) ) { // if moving up, check for top of screen
                posY = FixedMath.toFixed( ctx.bottomY );

                // A rebound reaching the top dispatches 107 and turns into a new drop, so the
                // cycle continues until the bouncer is missed or the toggle stops it.
                switch (( rebounding  &&  state != 5  &&  state != 6  &&  state != 7  &&  state != 8 ) ? 1 : -1 ) {
                    case 1: // bounce off top of screen
                        ctx.dispatcher.dispatch( 107 );
                        setState( 3 );
                        break;
                }
            }

            // Below bouncerBaseY, a drop either hits the bouncer or rests on the screen bottom.
            if ( posY >= FixedMath.toFixed( ctx.bouncerBaseY ) ) { // if moving down, check for panla and bottom of screen
                int  leftLocal   = getSpriteLeft();
                int  topLocal    = getSpriteTop();
                int  width       = getSpriteHeight();
                int  height      = getSpriteWidth();

                switch ( descending ? 1 : -1 ) {
                    case 1: // in descent phase
                    {
                        int  pillarLeft   = ctx.bouncer.getLeft();
                        int  pillarTop    = ctx.bouncer.getTop();
                        int  pillarWidth  = ctx.bouncer.getWidth();
                        int  pillarHeight = ctx.bouncer.getHeight();

                        // Box overlap with inclusive edges, so touching counts as a hit; a hit
                        // starts the rebound and stuns the bouncer.
                        switch ( ( pillarLeft + pillarWidth >= leftLocal  && 
                                   leftLocal + width >= pillarLeft  && 
                                   pillarTop + pillarHeight >= topLocal  &&  
                                   topLocal + height >= pillarTop ) ? 1 : -1 ) {
                            case 1: // hit panla
                                setState( 4);
                                ctx.dispatcher.dispatch( 107 );
                                ctx.bouncer.stun();
                                break;

                            // A missed drop that goes past the screen bottom ends the hit chain
                            // and sets the ground so the sprite rests on the bottom edge.
                            default:
                                // hit bottom of screen
                                switch ( ( topLocal + height > ctx.getScreenHeight() ) ? 1 : -1 ) {
                                    case 1:
                                        ctx.chain = ctx.comboCount = 0;//reset hits
                                        setGroundY( ctx.getScreenHeight() - height );
                                        break;
                                }

                                break;
                        }

                        break;
                    }

                    // Outside a drop, the same bottom clamp applies unless a rebound is under way.
                    default: // in upward-bouncing phase
                    {
                        // hit bottom of screen
                        switch ((( !rebounding ) & ( topLocal + height > ctx.getScreenHeight() ) ) ? 1 : -1 ) {
                            case 1:
                                ctx.chain = ctx.comboCount = 0;//reset hits
                                setGroundY( ctx.getScreenHeight() - height );
                                break;
                        }
                    }
                }

                // Reaching bouncerBaseY always ends the descent, whether the paddle was hit or not.
                descending = false;
            }
        }

        // The overlays animate only while they are shown.
        if ( frontVisible )
            frontSprite.advance( ms );

        if ( state == 11 )
            rearSprite.advance( ms );
    }

    /**
     * Each time animation 17 or 18 finishes, the source is mirrored horizontally, so successive
     * cycles alternate direction.
     */
    public final void onAnimationEnd( Animation source, int anim ) {
        switch ( anim ) {
            case 17:
            case 18:
                source.setFlipX( !source.flipX );
                break;
        }
    }

    /**
     * Negative, since negative velY moves up toward the ctx.bottomY line.
     */
    public static final int  JUMP_VELOCITY = -FixedMath.fixedPercent( 50, 0 );
    
    /**
     * Factor applied to every speed in enterState while status 5 is held.
     */
    public static final int  BOOST_STEP = FixedMath.fixedPercent( 1, 25 );
}
