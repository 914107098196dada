/*
 * Drives many kinds of level object through one class: the constructor turns four generic params
 * into a per-kind vars layout, for some kinds restores lift and door states saved by a checkpoint,
 * and registers the actor with GameCanvas.instance.addActor. From then on, update dispatches on
 * kind, and for kind 2 also on state. Positions are fixed point with 8 fraction bits, relative to
 * a chain of parent actors whose offsets are summed to reach screen pixels. Animation lives in
 * frame, frameStep and frameTick, read from the sprite's groups and segments tables and advanced
 * only inside paint, so isFrameDone and getFrameTag depend on earlier paints. Actors share state
 * through GameCanvas: the player and its alarmTimer, the five nearbyActors slots and the saved
 * lift and door tables.
 */
import javax.microedition.lcdui.Graphics;

public class Actor
{
    /**
     * Position in 1/256 px units, relative to the parent chain. Shifting right by 8 gives pixels,
     * by 11 gives 8 px tile indexes and by 15 gives the 128 px screen cell.
     */
    public int x;
    public int y;

    /**
     * Behavior state. The constructor starts at 31, kind 9 at 30 and kind 2 at 17 or 22. A
     * destroyed turret and a dead kind 2 end in 30, which no update switch handles.
     */
    public byte state; 
    /**
     * Bit flags as read here: 1 mirrors the hitbox horizontally and marks facing left, 2 flips the
     * hitbox vertically, 4 skips drawing, 8 stops animation and 0x10 keeps animating while paused.
     * 0x20 is set by kind 9, by moving lifts and by stunned actors.
     */
    public int flags; 
    /**
     * Actors whose positions are summed, up the chain, to turn x and y into screen pixels. The
     * constructor re-parents kind 6 to the camera actor.
     */
    public Actor parent; 
    /**
     * Linked actor: the shooter for kind 6, the actor tested by kinds 7 and 8, the last spawned
     * enemy for kind 10 and the current marker effect for kind 2. The constructor keeps its
     * argument only when spriteId is -1.
     */
    public Actor target;
    public byte kind; 
    public SpriteFrame sprite; 

    public int drift; 
    public int lift; 
    /**
     * Per-kind working values. The constructor sets the length and the meaning of each slot for
     * each kind.
     */
    public int[] vars; 

    /**
     * Index of the current animation in sprite.groups, where entry frame*2 is its step count and
     * frame*2+1 its first row in sprite.segments.
     */
    public int frame; 
    /**
     * Step within the current animation. Each step is a row of 4 segment bytes: cell index,
     * duration in ticks, tag tick and tag value.
     */
    public int frameStep; 
    /**
     * Paint calls spent on the current step.
     */
    public int frameTick; 


    /**
     * Kind 2 starts at the difficulty value and is dead once below 0. Kind 3 is 1 until destroyed
     * and 0 after. Shots ignore actors with negative health.
     */
    public int health; 
    /**
     * Kind marker: 0x1000001 for kind 5, 0x2000000 for kind 13, 0x3000003 for kind 2 and 1 for
     * kind 3. Checkpoints snapshot actors by the first two, and shots test the first and third.
     */
    public int tag; 

    /**
     * Builds a bare actor of the given kind. Unlike the other constructor, it loads no sprite and
     * does not call addActor.
     */
    public Actor(byte kind)
    {
        this.kind = kind;
        x = 0;
        y = 0;
        tag = 0;
        parent = null;
        sprite = null;
    }

    /**
     * Creates and registers an actor. Positions are given in pixels and shifted to fixed point,
     * except for kind 6, which takes fixed-point x and y as they are. The four params fill vars
     * per kind. addActor is called last, with priority for kinds 6 and 9 and for kind 0 when
     * param2 is 1.
     */
    public Actor(byte actorType, int spriteId, Actor parent, Actor target, int x, int y, int param1, int param2, int param3, int param4)
    {
        boolean priority = false;
        this.kind = actorType;
        this.parent = parent;
        this.tag = 0;
        this.target = null;
        this.state = 31;
        this.drift = 0;
        this.lift = 0;
        // A spriteId of -1 leaves sprite null and keeps target. Paint for kind 6 and isOnScreen
        // for kinds 6 to 8 avoid reading sprite, while getHitbox and the frame helpers need it.
        if(spriteId == -1)
        {
            this.target = target;
        } else
        {
            sprite = SpriteFrame.getFrame(spriteId);
            setFrame(0);
        }
        // Kind 6 layout: vars[0] is the trail length in px, starting at 24. vars[1] is the
        // direction: 1 moves left, because callers pass their facing bit. vars[2] is set to 1 by
        // every caller here and lets the shot hit the player. vars[3] is the starting screen
        // column, used for the trail color.
        if(kind == 6)
        {
            this.x = x;
            this.y = y;
            vars = new int[4];
            vars[0] = 24; 
            vars[1] = param1; 
            vars[2] = param2; 
            // The column is summed before the parent is swapped below, so it uses the parent
            // passed by the caller.
            vars[3] = x >> 8;
            for(Actor a = this.parent; a != null; a = a.parent)
                vars[3] += a.x >> 8;

            // Shots move in camera-relative coordinates, so the parent is the camera actor
            // whatever the caller passed.
            this.parent = GameCanvas.instance.cameraActor; 
            priority = true;
            GameCanvas.playClip(2); 
        } else
        {
            this.x = x << 8;
            this.y = y << 8;
            switch(kind)
            {
            default:
                break;

            // Kind 17 layout: vars[0] and vars[1] are the top and bottom y in px, vars[2] the
            // pause length, vars[3] the sighting count, vars[4] the patrol phase, vars[5] the
            // pause counter, vars[6] the volley counter, and vars[7] and vars[8] the sight span
            // columns. A param4 of 1 makes it face left.
            case 17: // '\021'
                vars = new int[9];
                vars[0] = param1;
                vars[1] = param2;
                vars[2] = param3;
                if(param4 == 1)
                    flags |= 1;
                break;

            // Kind 18 layout: vars[0] is the trigger id (-1 disables use), vars[1] the used flag
            // restored from a checkpoint, vars[2] the cooldown and vars[3] the hint state.
            case 18: // '\022'
                vars = new int[4];
                vars[0] = param1;
                vars[1] = 0;
                // First match wins, and for each slot the lift table is checked before the door
                // table. Both tables are read as 6 entries written by updateCheckpoint.
                for(int i = 0; i < 6; i++)
                    if(GameCanvas.instance.liftStates[i * 3] == param1)
                    {
                        vars[1] = GameCanvas.instance.liftStates[i * 3 + 2];
                        break;
                    }
                    else
                    if(GameCanvas.instance.doorStates[i * 2] == param1)
                    {
                        vars[1] = GameCanvas.instance.doorStates[i * 2 + 1];
                        break;
                    }
                break;

            // Kind 20 starts on animation param1 and fires trigger vars[0] when collected.
            case 20: // '\024'
                setFrame(param1);
                vars = new int[1];
                vars[0] = param2;
                break;

            // Kind 5 layout: vars[0] is the door id, and a zero vars[1] holds the animation on its
            // first step. vars[2] is a first-update flag and vars[3] the player's side. The loop
            // has no break, so the last matching saved slot wins.
            case 5: // '\005'
                vars = new int[4];
                vars[0] = param1;
                tag = 16777217;
                for(int i = 0; i < 6; i++)
                    if(GameCanvas.instance.doorStates[i * 2] == param1)
                        vars[1] = GameCanvas.instance.doorStates[i * 2 + 1];
                break;

            // Kind 9 is an effect that removes itself after its animation. It is registered with
            // priority.
            case 9: // '\t'
                state = 30;
                priority = true;
                vars = new int[1];
                vars[0] = 0;
                if(param1 == 1)
                    flags |= 1;
                flags |= 0x20;
                break;

            // Kind 14 uses vars[0] as its phase and vars[1] as a counter, both starting at 0.
            case 14: // '\016'
                vars = new int[2];
                break;

            // Kind 11 layout: vars[0] and vars[1] are the left and right track ends in px. vars[2]
            // is the phase, starting at 0, so it first moves left.
            case 11: // '\013'
                vars = new int[3];
                vars[0] = param1;
                vars[1] = param2;
                break;

            // Snaps x down to its 8 px tile and adds 3 px. For x = 100 px, 25600 is masked to
            // 24576 (96 px), and adding 768 gives 99 px.
            case 16: // '\020'
                this.x &= 0xfffff800;
                this.x += 768;
                setFrame(1);
                break;

            // Kind 3 layout: vars[0] and vars[1] are the left and right look times, 10 longer on
            // difficulty 0 (param1 20 gives 30). vars[2] is the look phase, vars[3] its counter,
            // vars[4] the shots left and vars[5] the volley step.
            case 3: // '\003'
                tag = 1;
                vars = new int[6];
                vars[0] = param1 + (GameCanvas.instance.difficulty != 0 ? 0 : 10);
                vars[1] = param2 + (GameCanvas.instance.difficulty != 0 ? 0 : 10);
                health = 1;
                break;

            // Kind 7 layout: vars[0] and vars[1] are the right and bottom edges in fixed point,
            // with x and y as the left and top. vars[2] is the trigger id and vars[3] the
            // remove-after-firing flag, forced to 0 for id 500.
            case 7: // '\007'
                vars = new int[4];
                vars[0] = param1 << 8;
                vars[1] = param2 << 8;
                vars[2] = param3;
                vars[3] = param3 != 500 ? param4 : 0;
                break;

            // Kind 13 layout: vars[0] and vars[1] are the top and bottom stops in px, vars[2] the
            // lift id, vars[3] the ride phase, and vars[4] a value saved and restored with the
            // lift. A saved slot with the same id replaces y; with no break, the last match wins.
            case 13: // '\r'
                vars = new int[5];
                vars[0] = param1;
                vars[1] = param2;
                vars[2] = param3;
                for(int i = 0; i < 6; i++)
                    if(GameCanvas.instance.liftStates[i * 3] == param3)
                    {
                        this.y = GameCanvas.instance.liftStates[i * 3 + 1] << 8;
                        vars[4] = GameCanvas.instance.liftStates[i * 3 + 2];
                    }

                // A lift restored at its bottom stop starts in phase 3, waiting there to go up.
                if((this.y >> 8) == param2)
                    vars[3] = 3;
                tag = 33554432;
                setFrame(1);
                break;

            // Kind 8 layout: vars[0] and vars[1] are the right and bottom edges in fixed point,
            // vars[2] and vars[3] the respawn point in px, and vars[4] whether the target is
            // already inside.
            case 8: // '\b'
                vars = new int[5];
                vars[0] = param1 << 8;
                vars[1] = param2 << 8;
                vars[2] = param3;
                vars[3] = param4;
                vars[4] = 0;
                break;

            // Kind 10 keeps three params to pass on to each kind 2 it spawns. Frame 1 is its
            // waiting animation.
            case 10: // '\n'
                vars = new int[3];
                vars[0] = param1;
                vars[1] = param2;
                vars[2] = param3;
                setFrame(1);
                break;

            // Snaps y to 1 px above the next 8 px tile boundary: for y = 100 px, 25600 plus 2048
            // is 27648, masked to 26624 (104 px), and minus 256 gives 103 px. Kind 2 layout:
            // vars[0] and vars[1] are the patrol ends in px, vars[2] the wait, vars[3] the patrol
            // phase (starting at 1, walking right), vars[4] a counter, vars[5] the idle counter
            // and vars[6] the stun end in seconds.
            case 2: // '\002'
                this.y = (this.y + 2048 & 0xfffff800) - 256;
                vars = new int[7];
                vars[0] = param1;
                vars[1] = param2;
                vars[2] = param3;
                vars[3] = 1;
                tag = 50331651;
                if(param4 == 1)
                {
                    setFrame(11);
                    state = 22;
                } else
                {
                    state = 17;
                }
                // Because health equals difficulty, a kind 2 dies on the first hit at difficulty 0
                // (0 becomes -1) and on the second hit at difficulty 1.
                health = GameCanvas.instance.difficulty;
                break;

            case 0: // '\0'
                priority = param2 == 1;
                break;
            }
        }
        // Registration comes after all fields are set.
        GameCanvas.instance.addActor(this, priority);
    }

    /**
     * Runs one game update for this actor by kind. Kinds without a case, such as 0, do nothing
     * here.
     */
    public void update()
    {
        switch(kind)
        {
        default:
            return;

        case 2: // '\002'
            updateByState();
            return;

        case 9: // '\t'
            updateEffect();
            return;

        case 20: // '\024'
            updateCollect();
            return;

        case 6: // '\006'
            updateShot();
            return;

        case 11: // '\013'
            updateSlider();
            return;

        case 10: // '\n'
            updateSpawn();
            return;

        case 3: // '\003'
            updateTurret();
            return;

        case 7: // '\007'
            updateTrigger();
            return;

        case 8: // '\b'
            updateCheckpoint();
            return;

        case 13: // '\r'
            updateLift();
            return;

        case 16: // '\020'
            updateTrap();
            return;

        case 14: // '\016'
            updateVent();
            return;

        case 5: // '\005'
            updateDoor();
            return;

        case 17: // '\021'
            updateCameraGun();
            return;

        case 18: // '\022'
            updateComputer();
            return;
        }
    }

    /**
     * Kind 2 behavior by state. State 30 (dead) and any other unlisted value do nothing.
     */
    public void updateByState()
    {
        switch (this.state)
        {
        case 10: // '\n'
            updateHurt();
            break;

        case 17: // '\021'
            updateWalker();
            break;

        case 18: // '\022'
            updateSeek();
            break;

        case 19: // '\023'
            updateShooter();
            break;

        case 20: // '\024'
            updateStunned();
            break;

        case 21: // '\025'
            updateRaiseAlarm();
            break;

        case 22: // '\026'
            updateIdle();
            break;
        }
    }

    public void updateTurret()
    {
        switch(state)
        {
        default:
            return;

        // State 36 is set by applyDamage on destruction. The broken frame is set once, and the
        // turret parks in 30, which does nothing.
        case 36: // '$'
            setFrame(3);
            state = 30;
            return;

        // Volley: vars[5] counts updates, and only even counts fire, cycling heights of 5, 2, 3
        // and 1 px above y, so 10 shots take 20 updates. Each shot starts 16 px ahead in the
        // facing direction and passes this turret as target, so its trail stops at it. Each shot
        // also resets alarmTimer to 155.
        case 35: // '#'
            setFrame(1);
            int shotHeight = 0;
            vars[5]++;
            switch(vars[5] - 1 & 7)
            {
            case 0: // '\0'
                shotHeight = 1280;
                break;

            case 2: // '\002'
                shotHeight = 512;
                break;

            case 4: // '\004'
                shotHeight = 768;
                break;

            case 6: // '\006'
                shotHeight = 256;
                break;

            default:
                return;
            }
            new Actor((byte)6, -1, GameCanvas.instance.cameraActor, this, x + ((flags & 1) == 0 ? 4096 : -4096), y - shotHeight, flags & 1, 1, 0, 0);
            GameCanvas.instance.player.alarmTimer = 155; 
            GameCanvas.playerStats[3]++;
            vars[4]--;
            if(vars[4] == 0)
                state = 31;
            return;

        case 31: // '\037'
            // Looks around in four phases: 0 turns, 1 faces left for vars[0] updates, 2 turns, 3
            // faces right for vars[1] updates. An active alarmTimer halves the waits. Seeing the
            // player 3 px above y starts a 10-shot volley.
            switch(vars[2])
            {
            default:
                break;

            case 0: // '\0'
                setFrame(2); 
                if(isFrameDone())
                {
                    vars[3] = 0;
                    vars[2] = 1;
                }
                break;

            case 1: // '\001'
                int leftWait = vars[0];
                flags |= 1;
                setFrame(0);
                if(GameCanvas.instance.player.alarmTimer != 0)
                    leftWait /= 2;
                // The wait is checked before the counter rises. A wait of 20 flips the phase on
                // the 21st update, or on the 11th while alarmTimer is set. The sighting test below
                // still runs on that update.
                if(vars[3] >= leftWait)
                    vars[2] = 2;
                vars[3]++;
                if(canSeePlayer(y - 768))
                {
                    state = 35;
                    vars[4] = 10;
                    vars[3] = 0;
                }
                break;

            case 2: // '\002'
                setFrame(2); 
                if(isFrameDone())
                {
                    vars[3] = 0;
                    vars[2] = 3;
                }
                break;

            case 3: // '\003'
                int rightWait = vars[1];
                flags &= -2;
                setFrame(0);
                if(GameCanvas.instance.player.alarmTimer != 0)
                    rightWait /= 2;
                if(vars[3] >= rightWait)
                    vars[2] = 0;
                vars[3]++;
                if(canSeePlayer(y - 768))
                {
                    state = 35;
                    vars[4] = 10;
                    vars[3] = 0;
                }
                break;
            }
            return;
        }
    }

    /**
     * Tests a horizontal sight ray at height py (fixed point) in the facing direction. The
     * player's hitbox must cross py and be in range, and the tiles from this actor's own tile up
     * to the player must not block. A hidden player is never seen.
     */
    public boolean canSeePlayer(int py)
    {
        int dist;
        if(GameCanvas.instance.player.state == Player2.STATE_HIDDEN)
            return false;
        int playerBox[] = GameCanvas.instance.player.getHitbox();
        if(playerBox[1] > py || playerBox[3] < py)
            return false;
        // Turrets measure to the player's center and need at least 4 px in front. Anything nearer,
        // or behind, fails.
        if(kind == 3)
        {
            int cx = (playerBox[0] + playerBox[2]) / 2;
            if((flags & 1) != 0)
                dist = x - cx;
            else
                dist = cx - x;
            if(dist < 1024)
                return false;
        } else
        {
            // Other kinds measure the gap to the player's nearer edge. A negative gap means the
            // player is behind.
            if((flags & 1) != 0)
                dist = x - playerBox[2];
            else
                dist = playerBox[0] - x;
            if(dist < 0)
                return false;
            // Within 4 px an active player is seen even through walls.
            if(dist < 1024 && GameCanvas.instance.player.active)
                return true;
            // Range by player visibility: 0 is never seen, 1 up to 25 px, 2 up to 50 px and 3 up
            // to 75 px. The fall-through keeps the tightest limit, and other values set no limit.
            switch(GameCanvas.instance.player.visibility)
            {
            case 0: // '\0'
                return false;

            case 1: // '\001'
                if(dist > 6400)
                    return false;
                // fall through

            case 2: // '\002'
                if(dist > 12800)
                    return false;
                // fall through

            case 3: // '\003'
                if(dist > 19200)
                    return false;
                break;
            }
        }
        // Tiles to check, parsed as (7 + px) >> 3, which rounds up to 8 px tiles. A gap of 6400 is
        // 25 px and gives 32 >> 3 = 4 tiles, starting at this actor's tile.
        int tiles = 7 + (dist >> 8) >> 3;
        if((flags & 1) == 0)
        {
            for(int i = 0; i < tiles; i++)
                if(Player2.isBlocked(GameCanvas.instance.getTile((x >> 11) + i, py >> 11)))
                    return false;

            return true;
        }
        for(int i = 0; i < tiles; i++)
            if(Player2.isBlocked(GameCanvas.instance.getTile((x >> 11) - i, py >> 11)))
                return false;

        return true;
    }

    /**
     * Keeps the player out of a door while its animation is not finished, pushing them back to the
     * side they were on during the previous update.
     */
    public void updateDoor()
    {
        // On the first update the side is taken from the current positions, so the first push uses
        // the real side rather than the default 0.
        if(vars[2] == 0)
        {
            if(GameCanvas.instance.player.x > x)
                vars[3] = 1;
            else
                vars[3] = 0;
            vars[2] = 1;
        }
        // With vars[1] at zero the animation is held on its first step, so isFrameDone stays false
        // and the push stays on, unless the animation has a single step.
        if(vars[1] == 0)
            frameStep = 0;
        if(!isFrameDone())
        {
            int box[] = getHitbox();
            int playerBox[] = GameCanvas.instance.player.getHitbox();
            // Pushes only when the vertical spans overlap. The horizontal shift is the exact
            // overlap, so the player ends up touching the door edge.
            if(box[1] <= playerBox[3] && box[3] >= playerBox[1])
                if(vars[3] != 0)
                {
                    if(box[2] > playerBox[0])
                        GameCanvas.instance.player.x += box[2] - playerBox[0];
                } else
                if(box[0] < playerBox[2])
                    GameCanvas.instance.player.x += box[0] - playerBox[2];
        }
        // The side is refreshed after the push, so a player moved through in one update is pushed
        // back using the old side.
        if(GameCanvas.instance.player.x > x)
            vars[3] = 1;
        else
            vars[3] = 0;
    }

    /**
     * Moves a shot and resolves hits. A vars[1] of 1 means moving left. Each update checks 5
     * positions 8 px apart, starting one tile behind x, and ends 32 px further along. State 32
     * turns the shot into an impact effect on the next update.
     */
    public void updateShot()
    {
        int tipX = x >> 8;
        int tipY = y >> 8;
        int radius = vars[0];
        Actor pa = parent;
        switch(state)
        {
        // Impact: the effect is placed at the shot's own coordinates under the camera actor,
        // facing the shot's direction.
        case 32: // ' '
            GameCanvas.instance.removeActor(this);
            new Actor((byte)9, 5, GameCanvas.instance.cameraActor, null, tipX, tipY, vars[1], 0, 0, 0);
            break;
        
        case 31: // '\037'
            for(; pa != null; pa = pa.parent)
            {
                tipX += pa.x >> 8;
                tipY += pa.y >> 8;
            }

            int targetX = tipX + (vars[1] != 1 ? -radius : radius);
            // The shot is dropped, with an alert, once it is no longer in the same 128 px cell as
            // the player, comparing their own coordinates.
            int i = GameCanvas.instance.player.x >> 15;
            int j = GameCanvas.instance.player.y >> 15;
            if((i != x >> 15 || j != y >> 15))
            {
                alertNearby(null);
                GameCanvas.instance.removeActor(this);
                return;
            }
            if(vars[1] == 1)
                x += 2048;
            else
                x -= 2048;
            // radius tracks the trail: -2 here and +2 for each step not stopped, so an
            // unobstructed update grows it by 8 (24, 32, 40...).
            radius -= 2;
            int[] box = GameCanvas.instance.player.getHitbox();
            // Widens the player box to at least 8 px, one px on the left and then the right in
            // turn (5 px wide grows to 6, 7, then 8), so an 8 px step cannot skip over it.
            while(box[2] - box[0] < 2048)
            {
                box[0] -= 256;
                if(box[2] - box[0] < 2048)
                    box[2] += 256;
            }
            for(j = 0; j < 5; j++)
            {
                // Only shots with vars[2] at 1 hit the player.
                if(vars[2] == 1 && box[0] <= x && box[2] > x && box[1] <= y && box[3] > y)
                {
                    state = 32;
                    GameCanvas.instance.player.applyDamage(1);
                    alertNearby(GameCanvas.instance.player);
                    // Trims the trail by the steps not taken and drops it to 0 below 8. Starting
                    // from 22, a hit on step 0 gives 22 - 32, so 0; a hit on step 4 gives 30 - 0 =
                    // 30.
                    int v = radius - (4 - j) * 8;
                    if(v < 8)
                        v = 0;
                    vars[0] = v;
                    return;
                }
                for(int k = 0; k < 5; k++)
                    if(GameCanvas.instance.nearbyActors[k] != null)
                    {
                        Actor a = GameCanvas.instance.nearbyActors[k];
                        // Hits living actors, skipping a tag 0x1000001 door once its animation is
                        // done. With vars[2] at 1, a left-moving shot only hits actors facing
                        // right, and a right-moving one only actors facing left.
                        if(a.health >= 0 && (a.tag != 0x1000001 || !a.isFrameDone()) && (vars[2] != 1 || (vars[1] != 1 || (a.flags & 1) == 0) && (vars[1] != 0 || (a.flags & 1) != 0)))
                        {
                            int box2[] = a.getHitbox();
                            if(box2[0] <= x && box2[2] > x && box2[1] <= y && box2[3] > y)
                            {
                                // The hit actor is turned to face where the shot came from.
                                if(vars[1] == 0)
                                    a.flags |= 1;
                                else
                                    a.flags &= 0xfffffffe;
                                a.applyDamage(1);
                                // applyDamage added one to playerStats[1] for a kind 2 kill; that
                                // is taken back here when the shot had vars[2] at 1.
                                if(a.tag == 0x3000003 && a.health < 0 && vars[2] == 1)
                                    GameCanvas.playerStats[1]--;
                                alertNearby(a);
                                state = 32;
                                int v = radius - (4 - j) * 8;
                                if(v < 8)
                                    v = 0;
                                vars[0] = v;
                                return;
                            }
                        }
                    }

                // On a wall the shot snaps to the wall tile's edge facing it. A left-moving shot
                // at 101 px adds 7 px to reach 108 and masks to 104 px, the tile's right edge; a
                // right-moving one masks down to the left edge.
                if(GameCanvas.isWallTile(GameCanvas.instance.getTile(x >> 11, y >> 11)))
                {
                    if(vars[1] == 1)
                        x += 1792;
                    x &= 0xfffff800;
                    state = 32;
                    alertNearby(null);
                    int v = radius - (4 - j) * 8;
                    if(v < 8)
                        v = 0;
                    vars[0] = v;
                    return;
                }
                if(vars[1] == 1)
                    x -= 2048;
                else
                    x += 2048;
                radius += 2;
            }

            break;
        }
        // Without a hit, this stores the trail length grown this update. After an impact it writes
        // back the same value.
        vars[0] = radius;
    }

    /**
     * Fires trigger vars[2] on each update in which the target's hitbox intersects the rectangle
     * from x,y to vars[0],vars[1]; edges that only touch count. A one-shot trigger is removed
     * first but still fires on that update.
     */
    public void updateTrigger()
    {
        int box[] = new int[4];
        int targetBox[] = target.getHitbox();
        box[0] = targetBox[0] <= x ? x : targetBox[0];
        box[1] = targetBox[1] <= y ? y : targetBox[1];
        box[2] = targetBox[2] >= vars[0] ? vars[0] : targetBox[2];
        box[3] = targetBox[3] >= vars[1] ? vars[1] : targetBox[3];
        if(box[0] > box[2] || box[1] > box[3])
        {
            return;
        } else
        {
            if(vars[3] == 1)
                GameCanvas.instance.removeActor(this); 
            GameCanvas.instance.handleTrigger(vars[2]);
            return;
        }
    }

    /**
     * Saves a checkpoint once per entry: vars[4] latches while the target overlaps the area and
     * resets when it leaves, so re-entering saves again.
     */
    public void updateCheckpoint()
    {
        int box[] = new int[4];
        int targetBox[] = target.getHitbox();
        box[0] = targetBox[0] <= x ? x : targetBox[0];
        box[1] = targetBox[1] <= y ? y : targetBox[1];
        box[2] = targetBox[2] >= vars[0] ? vars[0] : targetBox[2];
        box[3] = targetBox[3] >= vars[1] ? vars[1] : targetBox[3];
        if(box[0] > box[2] || box[1] > box[3])
        {
            vars[4] = 0;
            return;
        }
        if(vars[4] == 1)
            return;
        vars[4] = 1;
        // Checkpoint: respawn at vars[2], vars[3] px with the current facing, copying 6 stats and
        // 3 objective flags. It then snapshots every tag 0x2000000 (kind 13) and tag 0x1000001 (kind
        // 5) actor among the 64 slots, cast to short. The constructors of kinds 5, 13 and 18 read
        // these tables back by id.
        GameCanvas.instance.savedX = vars[2] << 8;
        GameCanvas.instance.savedY = vars[3] << 8;
        GameCanvas.instance.savedPlayerFlags = GameCanvas.instance.player.flags & 1;
        for(int i = 0; i < 6; i++) {
            GameCanvas.instance.savedStats[i] = GameCanvas.playerStats[i];
        }
        for(int i = 0; i < 3; i++) {
            GameCanvas.instance.savedObjectiveFlags[i] = GameCanvas.instance.objectiveFlags[i];
        }
        // j and k count lift and door snapshots separately, in actor slot order.
        int j = 0;
        int k = 0;
        for(int i = 0; i < 64; i++)
            if(GameCanvas.instance.actors[i] != null)
                if(GameCanvas.instance.actors[i].tag == 0x2000000)
                {
                    Actor a = GameCanvas.instance.actors[i];
                    GameCanvas.instance.liftStates[j * 3 + 0] = (short)a.vars[2];
                    GameCanvas.instance.liftStates[j * 3 + 1] = (short)(a.y >> 8);
                    GameCanvas.instance.liftStates[j * 3 + 2] = (short)a.vars[4];
                    j++;
                } else
                {
                    if(GameCanvas.instance.actors[i].tag != 0x1000001)
                        continue;
                    Actor a = GameCanvas.instance.actors[i];
                    GameCanvas.instance.doorStates[k * 2 + 0] = (short)a.vars[0];
                    GameCanvas.instance.doorStates[k * 2 + 1] = (short)a.vars[1];
                    k++;
                }

    }

    /**
     * Removes the effect on the update after isFrameDone first reports true.
     */
    public void updateEffect()
    {
        if(vars[0] != 0)
            GameCanvas.instance.removeActor(this); 
        else
        if(isFrameDone())
            vars[0] = 1; 
    }

    /**
     * Spawner cycle: frame 1 waits, frame 0 plays the spawn animation and creates enemies, and
     * state 32 waits for the alarm to cool before returning to 31.
     */
    public void updateSpawn()
    {
        switch(state)
        {
        default:
            break;

        case 32: // ' '
            // Cooling ends when alarmTimer falls below 77, or below 38 on difficulty 0.
            if(GameCanvas.instance.player.alarmTimer < (GameCanvas.instance.difficulty != 0 ? 77 : 38))
                state = 31;
            break;

        case 31: // '\037'
            if(frame == 1)
            {
                // Restarts only on the update where alarmTimer is exactly 154 and the last spawn
                // is gone or dead. A dead spawn is first removed and cleared from nearbyActors.
                if(GameCanvas.instance.player.alarmTimer == 154 && (target == null || target.health < 0))
                {
                    if(target != null && target.health < 0)
                    {
                        GameCanvas.instance.removeActor(target);
                        for(int i = 0; i < 5; i++)
                            if(target == GameCanvas.instance.nearbyActors[i])
                                GameCanvas.instance.nearbyActors[i] = null;

                        target = null;
                    }
                    setFrame(0); 
                }
            } else
            {
                // Each update on which the spawn animation reports a tag creates one kind 2 with
                // the stored params. It is recorded as target and placed in the first free
                // nearbyActors slot; if all 5 slots are taken, it is not tracked there.
                if(getFrameTag() != 255)
                {
                    target = new Actor((byte)2, 8, parent, null, x >> 8, y >> 8, vars[0], vars[1], vars[2], 0);
                    for(int i = 0; i < 5; i++)
                        if(GameCanvas.instance.nearbyActors[i] == null)
                        {
                            GameCanvas.instance.nearbyActors[i] = target;
                            break;
                        }

                }
                if(isFrameDone())
                {
                    setFrame(1); 
                    state = 32;
                }
            }
            break;
        }
    }

    /**
     * Patrols a track and raises the alarm when the player enters its sight box. State 31 moves
     * between vars[0] and vars[1]; state 32 stays alert while the player remains anywhere on the
     * track.
     */
    public void updateSlider()
    {
        switch(state)
        {
        default:
            break;

        case 32: // ' '
        {
            setFrame(4);
            int[] box = getHitbox();
            box[0] = vars[0] << 8;
            box[2] = vars[1] << 8;
            if(GameCanvas.overlaps(box, GameCanvas.instance.player.getHitbox()))
            {
                // While the player stays within the full track span, the alert is raised again
                // only once alarmTimer has fallen to 0.
                if(GameCanvas.instance.player.alarmTimer == 0)
                {
                    GameCanvas.instance.player.alarmTimer = 155; 
                    GameCanvas.playerStats[3]++;
                }
            } else
            {
                state = 31;
            }
            break;
        }

        case 31: // '\037'
        {
            // The phase also picks the animation: phases 0 and 2 move 1 px per update, and phases
            // 1 and 3 wait for their animation to finish.
            setFrame(vars[2]);
            switch(vars[2])
            {
            case 0: // '\0'
                x -= 256;
                if(x <= vars[0] << 8)
                {
                    x = vars[0] << 8;
                    vars[2] = 1;
                }
                break;

            case 1: // '\001'
                if(isFrameDone()) {
                    vars[2] = 2;
                }
                break;
                
            case 2: // '\002'
                x += 256;
                if(x >= vars[1] << 8)
                {
                    x = vars[1] << 8;
                    vars[2] = 3;
                }
                break;
                
            case 3: // '\003'
                if(isFrameDone()) {
                    vars[2] = 0;
                }
                break;

            default:
                break;
            }

            // The sight box stretches from its own hitbox to the left end in phases 0 and 1, and
            // to the right end in phases 2 and 3.
            int[] box = getHitbox();
            if(vars[2] < 2)
                box[0] = vars[0] << 8;
            else
                box[2] = vars[1] << 8;
            if(GameCanvas.overlaps(box, GameCanvas.instance.player.getHitbox()))
            {
                // A kind 9 effect 12 px above is spawned only when no alarm was running. The alarm
                // reset and the playerStats[3] count happen on every sighting.
                if(GameCanvas.instance.player.alarmTimer == 0) {
                    new Actor((byte)9, 5, parent, null, x >> 8, (y >> 8) - 12, 0, 0, 0, 0).setFrame(5);
                }
                GameCanvas.instance.player.alarmTimer = 155; 
                GameCanvas.playerStats[3]++;
                state = 32;
            }
            break;
        }
        }
    }

    /**
     * Carries the player between two stops. The player is aboard inside a box 24 px wide from x
     * and 8 px above and below y. While aboard, player physics is off, and landing on the lift
     * from a fall is judged by the drop.
     */
    public void updateLift()
    {
        boolean aboard = false;
        if(x <= GameCanvas.instance.player.x && x + 6144 >= GameCanvas.instance.player.x && y - 2048 <= GameCanvas.instance.player.y && y + 2048 >= GameCanvas.instance.player.y)
        {
            GameCanvas.instance.player.poseFlags |= Player2.FLAG_NO_PHYSICS;
            GameCanvas.instance.player.lift = 0;
            aboard = true;
            if((GameCanvas.instance.player.poseFlags & Player2.FLAG_IN_AIR) != 0)
            {
                GameCanvas.instance.player.poseFlags &= ~Player2.FLAG_IN_AIR;
                // Drop in 8 px tiles: more than 11 (96 px or more) kills, and more than 7 (64 px
                // or more) costs 1 health, so an 80 px drop of 10 tiles only hurts. Either case
                // ends this update early.
                int dist = GameCanvas.instance.player.y - GameCanvas.instance.player.groundY >> 11;
                if(dist > 11)
                {
                    GameCanvas.playClip(6); 
                    GameCanvas.instance.player.setFrame(25); 
                    GameCanvas.instance.player.state = Player2.STATE_DYING;
                    return;
                }
                if(dist > 7)
                {
                    if(GameCanvas.instance.player.applyDamage(1))
                    {
                        GameCanvas.instance.player.setFrame(14); 
                        GameCanvas.instance.player.state = Player2.STATE_ANIMATE;
                    }
                    return;
                }
            }
        }
        switch(vars[3])
        {
        case 0: // waiting at vars[0] for the player to step on
            // Boarding needs the player walking within the middle 8 px, 12 to 20 px from x, and
            // switches them to riding.
            if(aboard && GameCanvas.instance.player.state == Player2.STATE_WALK && x + 3072 <= GameCanvas.instance.player.x && x + 5120 >= GameCanvas.instance.player.x)
            {
                GameCanvas.instance.player.state = Player2.STATE_RIDING;
                vars[3] = 1;
            }
            break;
        case 1: // moving towards vars[1]
            // Moves 4 px per update, with flag 0x20 set while moving.
            flags |= 32;
            y += 1024;
            if(y >= vars[1] << 8)
            {
                if(aboard && GameCanvas.instance.player.state != Player2.STATE_DYING)
                    GameCanvas.instance.player.state = Player2.STATE_WALK;
                y = vars[1] << 8;
                vars[3] = 2; 
            }
            break;
        case 2: // stopped at vars[1] until the player leaves
            flags &= -33;
            if(!aboard)
                vars[3] = 3; 
            break;
        case 3: // waiting at vars[1] for the player to step on
            if(aboard && GameCanvas.instance.player.state == Player2.STATE_WALK && x + 3072 <= GameCanvas.instance.player.x && x + 5120 >= GameCanvas.instance.player.x)
            {
                GameCanvas.instance.player.state = Player2.STATE_RIDING;
                vars[3] = 4;
            }
            break;
        case 4: // moving towards vars[0]
            flags |= 32;
            y -= 1024;
            if(y < vars[0] << 8)
            {
                if(aboard && GameCanvas.instance.player.state != Player2.STATE_DYING)
                    GameCanvas.instance.player.state = Player2.STATE_WALK;
                y = vars[0] << 8;
                vars[3] = 5; 
            }
            break;
        case 5: // stopped at vars[0] until the player leaves
            flags &= -33;
            if(!aboard)
                vars[3] = 0; 
            break;
        }
        if(aboard)
            GameCanvas.instance.player.y = y; // carry the player along
    }

    /**
     * A trap arms when the player comes within 16 px to its left, 24 px to its right and 32 px
     * above or below. In state 32 it hits the player on contact and then removes itself.
     */
    public void updateTrap()
    {
        switch(state)
        {
        default:
            break;

        case 32: // ' '
            // Each time the animation ends, it restarts from step 2 rather than step 0.
            if(isFrameDone()) {
                frameStep = 2; 
            }
            int box[] = GameCanvas.instance.player.getHitbox();
            
            // A walking player's box is widened by 3 px on the left and 2 px on the right before
            // testing the trap point x,y.
            if(GameCanvas.instance.player.state == Player2.STATE_WALK) {
                box[0] -= 768;
                box[2] += 512;
            }
            if(box[0] <= x && box[2] > x && box[1] <= y && box[3] > y)
            {
                int px = x >> 8;
                int py = y >> 8;
                if(GameCanvas.instance.difficulty == 0) {
                    GameCanvas.instance.player.applyDamage(2); 
                } else {
                    GameCanvas.instance.player.applyDamage(1000); 
                }
                // A killed player gets frame 37, a drift of 3 px per update away from the trap and
                // a lift of -2048, and is turned to face the trap.
                if(GameCanvas.instance.player.health <= 0)
                {
                    GameCanvas.instance.player.setFrame(37); 
                    if(GameCanvas.instance.player.x < x)
                    {
                        GameCanvas.instance.player.drift = -768;
                        GameCanvas.instance.player.flags &= -2;
                    } else {
                        GameCanvas.instance.player.drift = 768;
                        GameCanvas.instance.player.flags |= 1;
                    }
                    GameCanvas.instance.player.lift = -2048;
                }
                GameCanvas.playClip(2);
                new Actor((byte)9, 17, GameCanvas.instance.cameraActor, null, px, py, 0, 0, 0, 0).setFrame(1);
                GameCanvas.instance.removeActor(this); 
            }
            break;

        case 31: // '\037'
            if(GameCanvas.instance.player.x < x + 6144 && GameCanvas.instance.player.x > x - 4096 && GameCanvas.instance.player.y < y + 8192 && GameCanvas.instance.player.y > y - 8192)
            {
                setFrame(0); 
                state = 32;
            }
            break;
        }
    }

    /**
     * A camera gun sweeps between two heights, shows a sight line and fires when the player stays
     * in it. State 35 fires; state 31 counts sightings, moves and refreshes the span.
     */
    public void updateCameraGun()
    {
        switch(state)
        {
        default:
            break;

        case 35: // '#'
            // Fires on odd vars[6], 10 px ahead at y plus 1 px. vars[6] is not reset here, so
            // starting from 0, the first volley fires at 1 and 3 and leaves at 5.
            if((vars[6] & 1) != 0) {
                if((flags & 1) != 0) {
                    new Actor((byte)6, -1, GameCanvas.instance.cameraActor, this, x - 2560, y + 256, 1, 1, 0, 0);
                } else {
                    new Actor((byte)6, -1, GameCanvas.instance.cameraActor, this, x + 2560, y + 256, 0, 1, 0, 0);
                }
            }
            vars[6]++;
            if(vars[6] >= 5)
                state = 31;
            break;

        case 31: // '\037'
            // Sighting needs an active player crossing y and overlapping the span
            // vars[7]..vars[8]. The player box is shifted by parent.x into the same room pixels.
            boolean isVisible = GameCanvas.instance.player.active;
            int box[] = GameCanvas.instance.player.getHitbox();
            if(isVisible)
            {
                isVisible = false;
                if(y >= box[1] && y < box[3] && (vars[7] < (box[2] + parent.x) >> 8) && (vars[8] > (box[0] + parent.x) >> 8))
                {
                    isVisible = true;
                }
            }
            if(isVisible)
            {
                // An active alarmTimer doubles the count. Reaching 2, or 4 on difficulty 0,
                // raises the alert and starts firing.
                vars[3]++;
                if(GameCanvas.instance.player.alarmTimer != 0)
                    vars[3]++;
            } else
            {
                vars[3] = 0;
            }
            
            int threshold = 2;
            if(GameCanvas.instance.difficulty == 0)
                threshold = 4;

            if((vars[3] >= threshold) && isVisible)
            {
                state = 35;
                GameCanvas.instance.player.alarmTimer = 155; 
                GameCanvas.playerStats[3]++;
            }
            
            // It moves and refreshes its span only on updates with a zero sighting count, so the
            // span stays fixed while the player is in it.
            if(vars[3] >= 1)
                break;

            // Phases: 0 moves 2 px per update toward vars[1], 1 pauses for vars[2] updates, 2
            // moves back toward vars[0], and 3 pauses again.
            switch(vars[4])
            {
            case 0: // '\0'
                y += 512;
                if(y >= vars[1] << 8)
                {
                    y = vars[1] << 8;
                    vars[4] = 1;
                }
                break;

            case 1: // '\001'
                vars[5]++;
                if(vars[5] >= vars[2])
                {
                    vars[5] = 0;
                    vars[4] = 2;
                }
                break;

            case 2: // '\002'
                y -= 512;
                if(y < vars[0] << 8)
                {
                    y = vars[0] << 8;
                    vars[4] = 3;
                }
                break;

            case 3: // '\003'
                vars[5]++;
                if(vars[5] >= vars[2])
                {
                    vars[5] = 0;
                    vars[4] = 0;
                }
                break;
            }

            computeSightSpan();
            break;
        }
    }

    /**
     * Computes the sight line's columns, in px within the current 128 px screen cell, into vars[7]
     * and vars[8]. The line runs from the gun to the first tile that blocks sight and is cut short
     * at the middle of the player when the player crosses it.
     */
    public void computeSightSpan()
    {
        int leftEdge;
        int rightEdge;
        if((flags & 1) != 0)
        {
            // Facing left, the right end is the gun's own column, and the left end starts one tile
            // left of that column rounded up to 8: column 45 gives 48 - 8 = 40. It then steps 8 px
            // left until a blocker or column 0.
            rightEdge = x >> 8 & 0x7f;
            leftEdge = ((rightEdge + 7) / 8) * 8 - 8;
            int tileX = (x & 0xffff8000) + (rightEdge << 8) - 2048;
            while(leftEdge > 0)
            {
                int tile = GameCanvas.instance.getTile(tileX >> 11, y >> 11);
                if(GameCanvas.blocksSight(tile))
                    break;
                tileX -= 2048;
                leftEdge -= 8;
            }
            // The ends are then trimmed by fixed amounts: 4 px on the left and 14 px on the right
            // when facing left, and 5 px on each side when facing right.
            leftEdge -= 4;
            rightEdge -= 14;
        } else
        {
            leftEdge = x >> 8 & 0x7f;
            rightEdge = ((leftEdge + 7) / 8) * 8;
            int tileX;
            // Facing right, the right end starts at the gun's column rounded up to 8 and grows 8
            // px per clear tile until column 128.
            for(tileX = (x & 0xffff8000) + (leftEdge << 8) + 2048; rightEdge < 128 && !GameCanvas.blocksSight(GameCanvas.instance.getTile(tileX >> 11, y >> 11)); rightEdge += 8)
                tileX += 2048;

            leftEdge += 5;
            rightEdge -= 5;
        }
        int playerBox[] = GameCanvas.instance.player.getHitbox();
        if(playerBox[1] <= y && playerBox[3] > y)
        {
            // Shifts the player box by the parent's x minus 4 px into the same columns.
            playerBox[0] += parent.x - 1024;
            playerBox[2] += parent.x - 1024;
            playerBox[0] >>= 8;
            playerBox[2] >>= 8;
            // Cuts the far end to the middle of the player's overlap with the line. Facing right
            // with a line from 20 to 100 and a player from 60 to 70, the right end becomes (60 +
            // 70) / 2 = 65. Facing left, the left end moves the same way when the player's left
            // edge lies inside the line.
            if((flags & 1) != 0)
            {
                if(playerBox[0] <= leftEdge || playerBox[0] > rightEdge)
                    ;
                else {
                    leftEdge = (playerBox[0] + (playerBox[2] < rightEdge ? playerBox[2] : rightEdge)) / 2;
                }
            } else
            if(playerBox[0] < rightEdge && playerBox[2] > leftEdge)
            {
                rightEdge = ((playerBox[0] > leftEdge ? playerBox[0] : leftEdge) + playerBox[2]) / 2;
            }
        }
        vars[7] = leftEdge;
        vars[8] = rightEdge;
    }

    /**
     * A usable terminal: with the player 1 to 16 px to its right and within 8 px vertically, it
     * shows a hint until first used, fires trigger vars[0] on a key press, and then waits 20
     * updates.
     */
    public void updateComputer()
    {
        if(vars[2] != 0)
        {
            // During the cooldown only flag bit 4 is kept and the hint is off.
            vars[2]--;
            flags &= 0x4;
            vars[3] = 0;
            return;
        }
        if(vars[0] == -1 || x + 256 > GameCanvas.instance.player.x || x + 4096 < GameCanvas.instance.player.x || y - 2048 > GameCanvas.instance.player.y || y + 2048 < GameCanvas.instance.player.y)
        {
            vars[3] = 0;
            return;
        }
        // A vars[3] of 1 asks paint to show the hint. It is set only while vars[1] shows no
        // earlier use.
        if(vars[3] == 0 && vars[1] == 0)
            vars[3] = 1;
        // Any bit of 0x10020 in pressedKeys counts as a press and ends the hint. The trigger fires
        // only when the player is walking, starting to walk or moving.
        if((GameCanvas.pressedKeys & 0x10020) != 0)
        {
            vars[3] = 2;
            if(GameCanvas.instance.player.state == Player2.STATE_WALK || GameCanvas.instance.player.state == Player2.STATE_WALK_START || GameCanvas.instance.player.state == Player2.STATE_MOVE)
            {
                GameCanvas.instance.player.setFrame(23); 
                GameCanvas.instance.player.state = Player2.STATE_ANIMATE;
                GameCanvas.instance.handleTrigger(vars[0]);
                vars[1] = 1;
                vars[2] = 20;
            }
        }
    }

    /**
     * Picks up on the first overlap with the player: plays a clip, fires trigger vars[0] and
     * removes itself, so it fires once.
     */
    public void updateCollect()
    {
        int box[] = getHitbox();
        if(!GameCanvas.overlaps(box, GameCanvas.instance.player.getHitbox()))
            return;
        GameCanvas.playClip(4);
        GameCanvas.instance.handleTrigger(vars[0]);
        GameCanvas.instance.removeActor(this);
    }

    /**
     * Draws the actor at its parent-chain screen position and advances its animation by one tick
     * per call. It then draws extra lines for kinds 17, 3 and 6.
     */
    public void paint(Graphics g)
    {
        int absX = x >> 8;
        int absY = y >> 8;
        switch(kind)
        {
        default:
            break;

        case 20: // '\024'
        case 18: // '\022'
        case 17: // '\021'
        case 16: // '\020'
        case 14: // '\016'
        case 9: // '\t'
        case 5: // '\005'
        case 3: // '\003'
        case 2: // '\002'
        case 0: // '\0'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
            if((flags & 4) == 0)
            {
                for(Actor a = parent; a != null; a = a.parent)
                {
                    absX += a.x >> 8;
                    absY += a.y >> 8;
                }

                // The cell index is segment byte 0 read unsigned, times the 6 entries per cell in
                // sprite.cells.
                int idx = (sprite.segments[(sprite.groups[frame * 2 + 1] + frameStep) * 4] & 0xff) * 6 & 0xfff;
                sprite.drawAt(g, idx, absX, absY, flags);
            }
            // Animates even when flag 4 hides the actor, but not while paused (unless flag 0x10 is
            // set), with flag 8, or when the step's duration is 0, which holds it on that step.
            // With duration 3, a step shows for 3 calls: frameTick reaches 3, resets and the step
            // advances, wrapping after the group's step count.
            if((!GameCanvas.paused || (flags & 0x10) != 0) && (flags & 8) == 0 && sprite.segments[(sprite.groups[frame * 2 + 1] + frameStep) * 4 + 1] != 0)
            {
                frameTick++;
                if((sprite.segments[(sprite.groups[frame * 2 + 1] + frameStep) * 4 + 1] & 0xff) <= frameTick)
                {
                    frameTick = 0;
                    frameStep++;
                    if(sprite.groups[frame * 2] <= frameStep) {
                        frameStep = 0;
                    }
                }
            }
            // Paint sets the shared hint flag for a terminal in hint state.
            if(kind == 18)
            {
                if(vars[3] == 1)
                    GameCanvas.showHint = true;
            } else
            if(kind == 17)
            {
                // The camera gun's sight line runs from vars[7] to vars[8] on a 1 px clip 2 px
                // below its row in the cell. It is green by default, orange while sighting or with
                // the alarm running, and red once the count passes 2, or 4 on difficulty 0.
                if(state != 35)
                {
                    int endX = vars[8];
                    int startX = vars[7];
                    int lineY = y >> 8 & 0x7f;
                    g.setColor(65280);
                    if(!(vars[3] <= 0 && GameCanvas.instance.player.alarmTimer == 0))
                        g.setColor(0xff8000);
                    if(vars[3] > (GameCanvas.instance.difficulty != 0 ? 2 : 4))
                        g.setColor(0xff0000);
                    g.setClip(0, lineY + 2, 120, 1);
                    g.drawLine(startX, lineY + 2, endX, lineY + 2);
                }
            } else
            if(kind == 3 && state == 31 && sprite.groups[frame * 2] == 1)
            {
                absX = x >> 8;
                absY = y >> 8;
                for(Actor a1 = parent; a1 != null; a1 = a1.parent)
                {
                    absX += a1.x >> 8;
                    absY += a1.y >> 8;
                }

                int endX;
                int startX;
                // Sight line from 16 px ahead to the first wall tile, 3 px above y, kept
                // within the 128 px view. It is drawn only on single-step frames.
                if((flags & 1) != 0)
                {
                    startX = absX - 16;
                    endX = (startX / 8) * 8;
                    for(
                        int tx = (x & 0xfffff800) - 6144; 
                        endX > 0 && !GameCanvas.isWallTile(GameCanvas.instance.getTile(tx >> 11, y - 768 >> 11));
                        tx -= 2048
                    )
                        endX -= 8;

                } else
                {
                    endX = 16 + absX;
                    startX = ((endX + 7) / 8) * 8;
                    for(int tx = (x & 0xfffff800) + 6144 - 2048; 
                        startX < 128 && !GameCanvas.isWallTile(GameCanvas.instance.getTile(tx >> 11, y - 768 >> 11)); 
                        tx += 2048
                    )
                        startX += 8;

                }
                // Drawn 4 px left of the computed columns, like the shot trail, on a 1 px clip 2
                // px above y.
                g.setClip(0, (absY - 3) + 1, 120, 1);
                g.setColor(65280);
                g.drawLine(endX - 4, (absY - 3) + 1, startX - 4, (absY - 3) + 1);
            }
            break;

        // Shot trail: a 1 px line from the shot back vars[0] px, cut off at the screen and at the
        // shooter's hitbox widened by 2 px on each side, so it stops at the shooter.
        case 6: // '\006'
            for(Actor a2 = parent; a2 != null; a2 = a2.parent)
            {
                absX += a2.x >> 8;
                absY += a2.y >> 8;
            }

            int box2[] = target.getHitbox();
            box2[0] >>= 8;
            box2[2] >>= 8;
            for(Actor a3 = target.parent; a3 != null; a3 = a3.parent)
            {
                box2[0] += a3.x >> 8;
                box2[2] += a3.x >> 8;
            }

            box2[0] -= 2;
            box2[2] += 2;
            // The color goes from red toward yellow: green is 2 per px travelled from the start
            // column vars[3], capped at 255, so 40 px gives 80.
            int green = 2 * (vars[3] - absX);
            if(green < 0)
                green = -green;
            if(green > 255)
                green = 255;
            g.setClip(0, 0, 120, 120);
            g.setColor(255, green, 0);
            // A left-moving shot trails to its right, up to column 127 and the shooter's left
            // edge. A right-moving one trails to its left, down to column 0 and the shooter's
            // right edge.
            if(vars[1] == 1)
            {
                int endX = absX + vars[0];
                if(endX > 127)
                    endX = 127;
                if(absX < 0)
                    absX = 0;
                if(endX > box2[0])
                    endX = box2[0];
                g.drawLine(absX - 4, absY, endX - 4, absY);
            } else
            {
                int startX = absX - vars[0];
                if(absX > 127)
                    absX = 127;
                if(startX < 0)
                    startX = 0;
                if(startX < box2[2])
                    startX = box2[2];
                g.drawLine(startX - 4, absY, absX - 4, absY);
            }
            break;
        }
    }

    /**
     * Clears the references. Update, paint and the frame helpers all read them, so a released
     * actor is not to be used again.
     */
    public void release()
    {
        vars = null;
        sprite = null;
        target = null;
        parent = null;
    }

    public boolean isOnScreen()
    {
        // Shots, triggers and checkpoints always count as on screen. Other kinds first get a coarse
        // -50..178 px test against the parent offset, then their hitbox must overlap the 128 px
        // view.
        if(kind == 6 || kind == 7 || kind == 8)
            return true;
        int ox = 0;
        int oy = 0;
        for(Actor a = parent; a != null; a = a.parent)
        {
            ox += a.x >> 8;
            oy += a.y >> 8;
        }

        if(x >> 8 > 178 - ox)
            return false;
        if(x >> 8 < -50 - ox)
            return false;
        if(y >> 8 > 178 - oy)
            return false;
        if(y >> 8 < -50 - oy)
            return false;
        // The box is shifted so that the test is an overlap with the 0 to 128 px view. A hitbox
        // from 120 to 135 px gives -8 and 135, which passes.
        int box[] = getHitbox();
        box[0] = (box[0] >> 8) + ox - 128;
        box[1] = (box[1] >> 8) + oy - 128;
        box[2] = (box[2] >> 8) + ox;
        box[3] = (box[3] >> 8) + oy;
        return box[0] <= 0 && box[1] <= 0 && box[2] >= 0 && box[3] >= 0;
    }

    /**
     * Applies damage by kind and returns true in every case. Negative damage to kind 2 stuns
     * instead of hurting.
     */
    public boolean applyDamage(int damage)
    {
        switch(kind)
        {
        default:
            break;

        case 2: // '\002'
            if(damage < 0)
            {
                GameCanvas.playClip(2); 
                setFrame(6);
                // The stun ends 30 wall-clock seconds later, checked in updateStunned.
                vars[6] = (int)(System.currentTimeMillis() / 1000L) + 30;
                state = 20;
            } else
            {
                health -= damage;
                // Below 0 the enemy dies: the kill count playerStats[1] rises, its marker is
                // removed, the top 8 flag bits are cleared and it parks in state 30.
                if(health < 0)
                {
                    GameCanvas.instance.playerStats[1]++;
                    setFrame(6); 
                    GameCanvas.instance.removeActor(target); 
                    
                    flags &= 0xffffff;
                    state = 30;
                } else {
                    // Otherwise it plays a hurt frame (5 after frames 3 or 8, and 4 after any
                    // other) and enters state 10.
                    if(frame == 3 || frame == 8) {
                        setFrame(5); 
                    } else {
                        setFrame(4); 
                    }
                    state = 10;
                }
            }
            break;

        case 3: // '\003'
            // A turret is destroyed by its first positive hit only; later hits change nothing.
            // Destruction raises the alarm and spawns an effect.
            if(damage > 0 && health > 0)
            {
                health = 0;
                GameCanvas.instance.player.alarmTimer = 155; 
                GameCanvas.playerStats[3]++;
                GameCanvas.playClip(2);
                new Actor((byte)9, 17, parent, null, x >> 8, y >> 8, 0, 0, 0, 0).setFrame(1);
                state = 36;
            }
            return true;

        case 5: // '\005'
            // A door hit clears all its flags, including the facing and hidden bits.
            flags = 0;
            break;
        }
        return true;
    }

    /**
     * Switches animation, restarting at step 0 (step 1 for frame 36) with a fresh tick. Repeating
     * the current frame changes nothing, so it can be called every update without restarting.
     * Indexes above half the group table are ignored.
     */
    public void setFrame(int newFrame)
    {
        if(newFrame > sprite.groups.length / 2)
            return;
        if(newFrame == frame)
            return;
        frame = newFrame;
        if(newFrame == 36)
            frameStep = 1;
        else
            frameStep = 0;
        frameTick = 0;
    }

    /**
     * True on the last tick of the last step. A last step with duration 0 is held by paint and
     * counts as done at once. For example, 3 steps with duration 4 are done at frameStep 2 with
     * frameTick 3, and the next paint wraps to step 0.
     */
    public boolean isFrameDone()
    {
        if(frameStep != sprite.groups[frame * 2] - 1)
            return false;
        if(sprite.segments[(sprite.groups[frame * 2 + 1] + frameStep) * 4 + 1] == 0)
            return true;
        // The duration byte is read unsigned by masking after the subtraction.
        return frameTick == (sprite.segments[(sprite.groups[frame * 2 + 1] + frameStep) * 4 + 1] - 1 & 0xff);
    }

    /**
     * Returns the step's event value only on the tick given by segment byte 2, and 255 otherwise.
     * A 255 in byte 2 means the step has no event. Callers use it to time shots, spawns, markers
     * and damage.
     */
    public short getFrameTag()
    {
        if(sprite.segments[(sprite.groups[frame * 2 + 1] + frameStep) * 4 + 2] == 255)
            return 255;
        if(sprite.segments[(sprite.groups[frame * 2 + 1] + frameStep) * 4 + 2] != frameTick)
            return 255;
        else
            return (short)(sprite.segments[(sprite.groups[frame * 2 + 1] + frameStep) * 4 + 3] & 0xff);
    }

    /**
     * Returns a new fixed-point box {left, top, right, bottom} from the current cell's width,
     * height and origin, mirrored by flags 1 and 2; callers may change the array freely. For
     * example, width 10, origin x 4 and x at 50 px give 46 to 56 px, or 44 to 54 px mirrored.
     */
    public int[] getHitbox() {
        int[] box = new int[4];
        int idx = (sprite.segments[(sprite.groups[frame * 2 + 1] + frameStep) * 4] & 0xff) * 6 & 0xfff;
        int w = sprite.cells[idx + 0] << 8;
        int h = sprite.cells[idx + 1] << 8;
        int ox = sprite.cells[idx + 2] << 8;
        int oy = sprite.cells[idx + 3] << 8;
        if((flags & 1) != 0)
        {
            box[0] = x + ox - w;
            box[2] = x + ox;
        } else
        {
            box[0] = x - ox;
            box[2] = x - ox + w;
        }
        if((flags & 2) != 0)
        {
            box[1] = y + oy - h;
            box[3] = y + oy;
        } else
        {
            box[1] = y - oy;
            box[3] = y - oy + h;
        }
        return box;
    }

    /**
     * Alerts again the nearby actors in state 17 or 22, except this actor's own target and source.
     * With alarmTimer at 116 or more, walkers are only counted, not marked again. Any counted
     * actor resets alarmTimer to 155.
     */
    public void alertNearby(Actor source) {
        boolean changed = false;

        for(int i = 0; i < 5; i++) {
            if(GameCanvas.instance.nearbyActors[i] != null && GameCanvas.instance.nearbyActors[i] != target && GameCanvas.instance.nearbyActors[i] != source && (GameCanvas.instance.nearbyActors[i].state == 17 || GameCanvas.instance.nearbyActors[i].state == 22)) {
                if(GameCanvas.instance.player.alarmTimer >= 116 && GameCanvas.instance.nearbyActors[i].state != 22) {
                    changed = true;
                    continue;
                }
                // Each re-alerted actor gets a kind 9 marker 1 px left of it and 25 px above, and
                // resumes patrolling in state 17.
                new Actor((byte)9, 7, parent, null, (GameCanvas.instance.nearbyActors[i].x >> 8) - 1, (GameCanvas.instance.nearbyActors[i].y >> 8) - 25, 0, 0, 0, 0).setFrame(1);
                GameCanvas.instance.nearbyActors[i].state = 17;
                changed = true;
            }
        }

        if(changed) {
            GameCanvas.instance.player.alarmTimer = 155;
            GameCanvas.playerStats[3]++;
        }
    }

    /**
     * Patrols between vars[0] and vars[1] px. While in the camera's screen cell, it looks for the
     * player with two rays 20 px and 8 px above y. A sighting during an alarm goes straight to
     * shooting; otherwise it starts seeking.
     */
    public void updateWalker()
    {
        // screen cells of this actor and of the camera
        int roomX = x & 0xffff8000;
        int roomY = y & 0xffff8000;
        int camRoomX = -(GameCanvas.instance.cameraActor.x - 1024) & 0xffff8000;
        int camRoomY = -(GameCanvas.instance.cameraActor.y - 1024) & 0xffff8000;
        switch(vars[3])
        {
        // Waits at the left end for vars[2] updates, turning right after two thirds of that time:
        // with vars[2] at 30 it turns at 20 and walks at 30. With an alarm running, it waits only
        // 5 updates.
        case 0: // '\0'
            setFrame(0);
            vars[4]++;
            if(GameCanvas.instance.player.alarmTimer != 0)
            {
                if(vars[4] >= 5)
                {
                    flags &= -2;
                    vars[3] = 1;
                }
                break;
            }
            if(vars[4] >= (vars[2] * 2) / 3)
            {
                if((flags & 1) != 0)
                    setFrame(10);
                flags &= -2;
            }
            if(vars[4] >= vars[2])
                vars[3] = 1;
            break;

        // Walks right 1 px per update until vars[1]. Phases 2 and 3 mirror this toward the left
        // end.
        case 1: // '\001'
            vars[4] = 0;
            setFrame(1);
            x += 256;
            if(x >= vars[1] << 8)
            {
                x = vars[1] << 8;
                vars[3] = 2;
            }
            break;

        case 2: // '\002'
            setFrame(0);
            vars[4]++;
            if(GameCanvas.instance.player.alarmTimer != 0)
            {
                if(vars[4] >= 5)
                {
                    flags |= 1;
                    vars[3] = 3;
                }
                break;
            }
            if(vars[4] >= (vars[2] * 2) / 3)
            {
                if((flags & 1) == 0)
                    setFrame(10);
                flags |= 1;
            }
            if(vars[4] >= vars[2])
                vars[3] = 3;
            break;

        case 3: // '\003'
            vars[4] = 0;
            setFrame(1);
            x -= 256;
            if(x <= vars[0] << 8)
            {
                x = (short)vars[0] << 8;
                vars[3] = 0;
            }
            break;

        default:
            break;
        }
        // Sight is tested only while this actor shares the camera's 128 px cell.
        if(roomX == camRoomX && roomY == camRoomY)
        {
            if(!canSeePlayer(y - 5120) && !canSeePlayer(y - 2048))
                return;
            if(GameCanvas.instance.player.alarmTimer != 0)
            {
                // Each new marker replaces the previous one, so one is shown at a time.
                if(target != null)
                {
                    GameCanvas.instance.removeActor(target);
                    target = null;
                }
                target = new Actor((byte)9, 7, parent, null, (x >> 8) - 1, (y >> 8) - 25, 0, 0, 0, 0);
                target.setFrame(1);
                GameCanvas.playClip(9);
                if(x > GameCanvas.instance.player.x)
                    flags |= 1;
                else
                    flags &= -2;
                state = 19;
                return;
            }
            state = 18;
            vars[4] = 0;
            setFrame(7);
            GameCanvas.playClip(8);
            if(target != null)
            {
                GameCanvas.instance.removeActor(target);
                target = null;
            }
            target = new Actor((byte)9, 7, parent, null, (x >> 8) - 1, (y >> 8) - 27, 0, 0, 0, 0);
            target.setFrame(0);
            GameCanvas.playClip(10);
        }
    }

    /**
     * Counts updates with the player in sight, not necessarily in a row. A count of 6, or 11 on
     * difficulty 0, starts shooting. If the seek animation ends first, it returns to patrol with a
     * new marker.
     */
    public void updateSeek()
    {
        if(canSeePlayer(y - 5120) || canSeePlayer(y - 2048))
            vars[4]++;
        if(vars[4] >= (GameCanvas.instance.difficulty != 0 ? 6 : 11))
        {
            target = new Actor((byte)9, 7, parent, null, (x >> 8) - 1, (y >> 8) - 25, 0, 0, 0, 0);
            target.setFrame(1);
            GameCanvas.playClip(9);
            if(x > GameCanvas.instance.player.x)
                flags |= 1;
            else
                flags &= -2;
            state = 19;
            return;
        }
        if(isFrameDone())
        {
            target = new Actor((byte)9, 7, parent, null, (x >> 8) - 1, (y >> 8) - 26, 0, 0, 0, 0);
            target.setFrame(2);
            state = 17;
        }
    }

    /**
     * Fires on the animation's tag-0 tick, 10 px ahead: 12 px above y on frame 3 and 19 px above y
     * otherwise. Frame 3 is used when the player's top edge is lower than 20 px above y.
     */
    public void updateShooter()
    {
        if(getFrameTag() == 0)
        {
            if(frame != 3)
                new Actor((byte)6, -1, GameCanvas.instance.cameraActor, this, x + ((flags & 1) == 0 ? 2560 : -2560), y - 4864, flags & 1, 1, 0, 0);
            else
                new Actor((byte)6, -1, GameCanvas.instance.cameraActor, this, x + ((flags & 1) == 0 ? 2560 : -2560), y - 3072, flags & 1, 1, 0, 0);
        }
        if(frame != 3)
            setFrame(2);
        if(GameCanvas.instance.difficulty != 0 && getFrameTag() == 1)
            frameStep += 30;
        if(!isFrameDone())
            return;
        // With no sight after the shot animation, it tries the other facing. If that also fails,
        // it turns back and either raises the alarm when none is running or seeks, walking in its
        // facing direction.
        if(!canSeePlayer(y - 5120) && !canSeePlayer(y - 2048))
        {
            // try the other direction before giving up
            flags ^= 1;
            if(!canSeePlayer(y - 5120) && !canSeePlayer(y - 2048))
            {
                flags ^= 1;
                if(GameCanvas.instance.player.alarmTimer == 0)
                {
                    state = 21;
                } else
                {
                    vars[4] = 0;
                    state = 18;
                    setFrame(0);
                    GameCanvas.playClip(8);
                    if((flags & 1) != 0)
                        vars[3] = 3;
                    else
                        vars[3] = 1;
                }
                return;
            }
            if(GameCanvas.instance.player.getHitbox()[1] > y - 5120)
                setFrame(3);
            else
                setFrame(2);
            return;
        }
        if(GameCanvas.instance.player.getHitbox()[1] > y - 5120)
            setFrame(3);
        else
            setFrame(2);
    }

    /**
     * Waits for the hurt animation started by applyDamage to finish before choosing a reaction.
     */
    public void updateHurt()
    {
        if(!isFrameDone())
            return;
        // On an odd frameCounter it turns and shoots. On an even one it raises the alarm if none is
        // running, otherwise it raises the alert and shoots.
        if((GameCanvas.instance.frameCounter & 1) != 0)
        {
            if(x > GameCanvas.instance.player.x)
                flags |= 1;
            else
                flags &= -2;
            state = 19;
        } else
        if(GameCanvas.instance.player.alarmTimer == 0)
        {
            state = 21;
        } else
        {
            GameCanvas.instance.player.alarmTimer = 155;
            GameCanvas.playerStats[3]++;
            if(x > GameCanvas.instance.player.x)
                flags |= 1;
            else
                flags &= -2;
            state = 19;
        }
    }

    /**
     * Stays stunned, refreshing a marker 8 px ahead on each tag-0 tick, until it is off screen and
     * the expiry second set by applyDamage has passed; stunned at second 1000, it waits until at
     * least 1030. Flag 0x20 is held while stunned.
     */
    public void updateStunned()
    {
        flags |= 0x20;
        if(getFrameTag() == 0)
        {
            if(target != null)
            {
                GameCanvas.instance.removeActor(target);
                target = null;
            }
            target = new Actor((byte)9, 7, parent, null, (x >> 8) + ((flags & 1) == 0 ? 8 : -8), (y >> 8) - 8, 0, 0, 0, 0);
            target.setFrame(3);
        }
        if(isOnScreen())
            return;
        if((int)(System.currentTimeMillis() / 1000L) < vars[6])
            return;
        flags &= -33;
        state = 17;
    }

    /**
     * Plays the alarm animation. When it ends, it sets alarmTimer to 155 and patrols, walking in
     * its facing direction.
     */
    public void updateRaiseAlarm()
    {
        // The marker is replaced on every update until the alarm animation ends.
        setFrame(8);
        if(target != null)
        {
            GameCanvas.instance.removeActor(target);
            target = null;
        }
        target = new Actor((byte)9, 7, parent, null, (x >> 8) - 1, (y >> 8) - 27, 0, 0, 0, 0);
        target.setFrame(5);
        if(!isFrameDone())
            return;
        GameCanvas.instance.player.alarmTimer = 155;
        GameCanvas.playerStats[3]++;
        state = 17;
        if((flags & 1) != 0)
            vars[3] = 3;
        else
            vars[3] = 1;
    }

    /**
     * An idle enemy wakes into patrol once any alarm runs. Otherwise it refreshes its marker every
     * 6 updates, starting with its first idle update.
     */
    public void updateIdle()
    {
        if(GameCanvas.instance.player.alarmTimer != 0)
        {
            state = 17;
            return;
        }
        if(vars[5] % 6 == 0)
        {
            if(target != null)
            {
                GameCanvas.instance.removeActor(target);
                target = null;
            }
            target = new Actor((byte)9, 7, parent, null, (x >> 8) - 1, (y >> 8) - 27, 0, 0, 0, 0);
            target.setFrame(4);
        }
        vars[5]++;
    }

    /**
     * Cycles a hazard. Phase 0 plays the active animation and can hurt the player, and phase 1
     * hides it for 12 updates (18 on difficulty 0). Phases 2 and 3 flicker screenEffect before it
     * returns to phase 0. vars[1] keeps counting through phases 1 to 3, so phases 2 and 3 last 6
     * updates each.
     */
    public void updateVent()
    {
        switch(vars[0])
        {
        case 0: // '\0'
        {
            // During the first 6 steps, screenEffect alternates between 1 and 0 by the parity of
            // vars[1].
            if(frameStep < 6)
            {
                if((vars[1] & 1) != 0)
                    GameCanvas.instance.screenEffect = 1;
                else
                    GameCanvas.instance.screenEffect = 0;
            }
            vars[1]++;
            flags = 0;
            // Snaps the camera's y to its 128 px cell on every active update.
            GameCanvas.instance.cameraActor.y &= 0xffff8000;
            int[] box = getHitbox();
            // The damage box's top edge moves 22 px down, and damage lands only on the animation's
            // tag-0 tick: 2 on difficulty 0, otherwise 500.
            box[1] += 5632;
            if(GameCanvas.overlaps(box, GameCanvas.instance.player.getHitbox()) && getFrameTag() == 0)
            {
                if(GameCanvas.instance.difficulty == 0)
                    GameCanvas.instance.player.applyDamage(2);
                else
                    GameCanvas.instance.player.applyDamage(500);
            }
            if(!isFrameDone())
                break;
            vars[0] = 1;
            vars[1] = 0;
            break;
        }

        case 1: // '\001'
            // Flags 12 set bits 4 and 8, so the actor is neither drawn nor animated while in this
            // phase.
            flags = 12;
            vars[1]++;
            if(vars[1] >= (GameCanvas.instance.difficulty != 0 ? 12 : 18))
                vars[0] = 2;
            break;

        case 2: // '\002'
            if((vars[1] & 1) != 0)
                GameCanvas.instance.screenEffect = 1;
            else
                GameCanvas.instance.screenEffect = 0;
            vars[1]++;
            if(vars[1] == (GameCanvas.instance.difficulty != 0 ? 18 : 24))
                vars[0] = 3;
            break;

        case 3: // '\003'
            if((vars[1] & 1) != 0)
                GameCanvas.instance.screenEffect = 2;
            else
                GameCanvas.instance.screenEffect = 0;
            vars[1]++;
            if(vars[1] == (GameCanvas.instance.difficulty != 0 ? 24 : 30))
                vars[0] = 0;
            break;

        default:
            break;
        }
    }

}
