/*
 * Runs the player as a per-tick state machine. update counts the timers down, runs the handler for
 * the current state, then scrolls the view and clears the one-tick flags. Handlers read GameCanvas
 * key masks and map tiles, move x and y in fixed point, and hand over by setting state and a
 * sprite frame. Most ground states pass through handleWalk and updatePhysics, which handle
 * gravity, landing damage, ledge catching and stomping. paint picks a bright or dark image pair
 * from the surrounding tiles, draws the current cell (mirrored column by column when facing left),
 * and advances the frame timer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions are fixed point: x >> 8 is a pixel and x >> 11 a tile of 8 pixels, so 0x100 is one
 * pixel and 0x0800 one tile. Flags bit 1 set means facing left.
 */
public class Player2 extends Actor {

	public Player2() {
		super((byte) 100);
		sprite = null;
	}

	/**
	 * Takes sprite set 0 and resets every field through release, then reports true.
	 */
	public boolean initState() {
		sprite = SpriteFrame.getFrame(0);
		release();
		return true;
	}

	/**
	 * Resets to a fresh standing pose in STATE_WALK: 3 health, facing right, no timers, no motion,
	 * frame 0. Setting flags to 0x20 also clears the ladder bit.
	 */
	public void release() {
		flags = 0x20;
		health = 3;
		poseFlags = 0;
		falling = false;
		cooldown = 0;
		alarmTimer = 0;
		invulnerableTimer = 0;
		setFrame(0);
		state = 0;
		drift = 0;
		lift = 0;
	}

	/**
	 * Runs once per tick. active is cleared first and set again by any handler that moves or
	 * animates, so after the call it tells whether this tick did either.
	 */
	public void update() {
		active = false;

		// Both timers lose one per tick and rest at 0. applyDamage ignores hits while
		// invulnerableTimer is nonzero, so each hit gives 5 ticks of protection.
		if (--cooldown < 0)
			cooldown = 0;
		if (--invulnerableTimer < 0)
			invulnerableTimer = 0;
		// In game state 14 the timers still run, but no handler runs, the view is not scrolled and
		// the one-tick flags are not cleared.
		if (GameCanvas.gameState == 14)
			return;

		switch (state) {
		case STATE_WALK:
			handleWalk();
			break;
		case STATE_WALK_START:
			handleWalkStart();
			break;
		case STATE_MOVE:
			handleMove();
			break;
		case STATE_AIM:
			handleAim();
			break;
		case STATE_FIRE:
			fireProjectile();
			break;
		case STATE_REACH:
			active = true;
			// Off tag-255 frames, this looks 4 px ahead at the rows 4 and 3 tiles above the feet.
			// If only the lower row is a grab edge, the ledge sits a tile lower, so the body drops
			// a tile to meet it.
			if (getFrameTag() != 255) {
				int probeX = ((flags & 1) != 0) ? -0x0400 : 0x0400;
				int col1 = GameCanvas.instance.getTile((x + probeX) >> 11, (y >> 11) - 4);
				int col2 = GameCanvas.instance.getTile((x + probeX) >> 11, (y >> 11) - 3);
				if (!isGrabEdge(col1) && isGrabEdge(col2))
					y += 0x0800;
			}
			if (isFrameDone()) {
				state = STATE_CATCH;
			}
			break;
		case STATE_CATCH:
			handleCatch();
			break;
		case STATE_AIR_CATCH:
			active = true;
			// On the third step of the air catch, anything underneath in reach is stomped.
			if (frameStep == 2) {
				attackNearby();
			}
			if (isFrameDone()) {
				state = STATE_CATCH;
			}
			break;
		case STATE_CLIMB_UP:
			if (!isFrameDone())
				break;
			// Puts the body on top after the climb: 8 px back when facing left or 1 px forward
			// when facing right, then the tile centre, then 5 tiles up. Example, facing right at x
			// 0x2F80: 0x3080 masks to 0x3000 and becomes 0x3400. A solid tile 2 rows above the new
			// feet forces a crouch.
			x += ((flags & 1) != 0) ? -0x0800 : 0x0100;
			x &= 0xFFFF_F800;
			x += 0x0400;
			y -= 0x2800;
			if (isBlocked(GameCanvas.instance.getTile(x >> 11, (y >> 11) - 2))) {
				poseFlags |= FLAG_CROUCHED;
				setFrame(3);
			} else {
				setFrame(0);
			}
			state = STATE_WALK;
			break;
		case STATE_JUMP:
			handleJump();
			break;
		case STATE_ANIMATE:
			handleAnimate();
			break;
		case STATE_LOWER:
			handleLower();
			break;
		case STATE_HIDDEN:
			handleHidden();
			break;
		case STATE_LADDER:
			handleLadder();
			break;
		case STATE_LADDER_ENTER:
			handleLadderEnter();
			break;
		case STATE_RIDING:
			if ((poseFlags & FLAG_CROUCHED) != 0)
				setFrame(3);
			else
				setFrame(0);
			break;
		case STATE_DYING:
			handleDying();
			break;
		case STATE_HANG:
			handleHang();
			break;
		}

		updateView();

		// Both last one tick: whatever set them affects only the current tick.
		poseFlags &= ~FLAG_NO_PHYSICS;
		inputLocked = false;
	}

	// Checks for a grabbable ledge edge at or beside the given tile, snapping x to it
	public boolean checkLedge(int tileX, int py) {
		// Looks at the row 4 tiles above py. Facing right matches 680, 872 or 744, and facing left
		// matches 808, 872 or 744. If only the next tile in the facing direction matches, x shifts
		// one tile (2048) that way before returning true. A caller that may reject the ledge must
		// save and restore x itself.
		int tile = GameCanvas.instance.getTile(tileX, py - 4);
		boolean ledge = false;

		if ((flags & 1) != 0) {
			if (tile == 808 || tile == 872 || tile == 744) {
				ledge = true;
			} else {
				int tile2 = GameCanvas.instance.getTile(tileX - 1, py - 4);
				if (tile2 == 808 || tile2 == 872 || tile2 == 744) {
					x -= 2048;
					ledge = true;
				}
			}
		} else if (tile == 680 || tile == 872 || tile == 744) {
			ledge = true;
		} else {
			int tile2 = GameCanvas.instance.getTile(tileX + 1, py - 4);
			if (tile2 == 680 || tile2 == 872 || tile2 == 744) {
				x += 2048;
				ledge = true;
			}
		}
		return ledge;
	}

	/**
	 * Returns false only when standing on solid ground or when FLAG_NO_PHYSICS is set. True means
	 * physics took over this tick (a fall started, the body is airborne, or it landed), and
	 * callers then skip their own ground logic.
	 */
	public boolean updatePhysics() {
		int fall = 0;

		// Clears the ladder bit, so paint animates again once physics runs.
		flags &= ~8;
		if ((poseFlags & FLAG_NO_PHYSICS) != 0)
			return false;

		if ((poseFlags & FLAG_IN_AIR) == 0) {
			// --- On ground: apply drift then push up out of walls ---
			x += drift;

			// Tests the two pixel columns x-1 and x at the feet. A hit in either lifts the body
			// one pixel at a time until both are clear.
			int p1 = GameCanvas.instance.getTileAtPixel((x >> 8) - 1, y >> 8);
			int p2 = GameCanvas.instance.getTileAtPixel(x >> 8, y >> 8);
			if (isBlocked(p1) || isBlocked(p2)) {
				do {
					y -= 0x100;
					p1 = GameCanvas.instance.getTileAtPixel((x >> 8) - 1, y >> 8);
					p2 = GameCanvas.instance.getTileAtPixel(x >> 8, y >> 8);
				} while (isBlocked(p1) || isBlocked(p2));
			}

			// Fall damage and stomp distance are measured from this standing height.
			groundY = y;

			// Check if ground has dropped below
			p1 = GameCanvas.instance.getTileAtPixel((x >> 8) - 1, (y >> 8) + 1);
			p2 = GameCanvas.instance.getTileAtPixel(x >> 8, (y >> 8) + 1);
			if (!isBlocked(p1) && !isBlocked(p2)) {
				poseFlags |= FLAG_IN_AIR;
				setFrame(13);
				poseFlags &= ~FLAG_ARMED;
				return true;
			}
			return false;
		}

		// --- In air: apply gravity and push up out of the ground ---
		active = true;
		// Gravity adds 768 (3 px) per tick and reaches the 3840 (15 px) cap on the fifth tick.
		lift += 768;
		if (lift > 3840)
			lift = 3840;
		y += lift;

		// If falling fast, step back up when the body is already inside solid tiles
		if (lift > 2048) {
			int p1 = GameCanvas.instance.getTileAtPixel((x >> 8) - 1, (y >> 8) - 8);
			int p2 = GameCanvas.instance.getTileAtPixel(x >> 8, (y >> 8) - 8);
			if (isBlocked(p1) || isBlocked(p2)) {
				y -= 1792;
			}
		}

		int p1 = GameCanvas.instance.getTileAtPixel((x >> 8) - 1, y >> 8);
		int p2 = GameCanvas.instance.getTileAtPixel(x >> 8, y >> 8);
		// Solid ground at the feet ends the fall: lift is zeroed and the body climbs out pixel by
		// pixel. Landing always returns true.
		if (isBlocked(p1) || isBlocked(p2)) {
			lift = 0;
			do {
				fall++;
				y -= 0x100;
				p1 = GameCanvas.instance.getTileAtPixel((x >> 8) - 1, y >> 8);
				p2 = GameCanvas.instance.getTileAtPixel(x >> 8, y >> 8);
			} while (isBlocked(p1) || isBlocked(p2));

			// Landed from a fall
			if ((poseFlags & FLAG_IN_AIR) != 0) {
				poseFlags &= ~FLAG_IN_AIR;
				falling = false;
				// Counted in whole tiles. Example: groundY 0x10000 and landing y 0x15000 give
				// 0x5000 >> 11 = 10, which is over 7 and costs 1 health. 12 or more tiles kills
				// outright.
				int distance = (y - groundY) >> 11;
				// The -1 stomp mark is checked before the distances, so the landing after a stomp
				// is damage-free at any height.
				if (groundY == -1) {
					// Landed after stomping an enemy
					setFrame(14);
					state = STATE_ANIMATE;
					return true;
				}

				if (distance > 11) {
					GameCanvas.playClip(6);
					setFrame(25);
					state = STATE_DYING;
					return true;
				}

				if (distance > 7) {
					// applyDamage returns false when the hit kills, and it has already switched to
					// STATE_DYING. Only a survivor, or an invulnerable player, gets the frame 14
					// landing.
					if (applyDamage(1)) {
						setFrame(14);
						state = STATE_ANIMATE;
					}
					return true;
				}
				return true;
			}
		}

		// --- Lateral drift with wall collision ---
		if (drift != 0 && (y >> 8) < (GameCanvas.instance.mapHeight << 4)) {
			x += drift;

			// Directional wall probes
			p1 = GameCanvas.instance.getTileAtPixel(
					(x >> 8) + (((flags & 1) != 0) ? -4 : 4),
					(y >> 8) - 16);
			p2 = GameCanvas.instance.getTileAtPixel(
					(x >> 8) + (((flags & 1) != 0) ? -4 : 4),
					(y >> 8) - 8);
			// p3 probes the feet 8 px ahead only while the body is above groundY. At or below
			// groundY the first probe is reused.
			int p3 = (groundY <= y) ? p1
					: GameCanvas.instance.getTileAtPixel(
							(x >> 8) + (((flags & 1) != 0) ? -8 : 8),
							y >> 8);

			// A probe reading -1 stops the push-back here even though isSideWall counts -1.
			if (p1 != -1 && p2 != -1 && p3 != -1 && (isSideWall(p1) || isSideWall(p2) || isSideWall(p3))) {
				// Steps back one pixel against the drift until no probe reads a wall, then stops
				// the sideways motion.
				do {
					x += (drift > 0) ? -256 : 256;
					p1 = GameCanvas.instance.getTileAtPixel(
							(x >> 8) + (((flags & 1) != 0) ? -4 : 4),
							(y >> 8) - 16);
					p2 = GameCanvas.instance.getTileAtPixel(
							(x >> 8) + (((flags & 1) != 0) ? -4 : 4),
							(y >> 8) - 8);
					p3 = (groundY <= y) ? p1
							: GameCanvas.instance.getTileAtPixel(
									(x >> 8) + (((flags & 1) != 0) ? -4 : 4),
									y >> 8);
				} while (p1 != -1 && p2 != -1 && p3 != -1 && (isSideWall(p1) || isSideWall(p2) || isSideWall(p3)));
				drift = 0;
			}
		}

		// --- Ledge grab detection ---
		if (frameStep < 4) {
			// While frameStep is below 4, the body is snapped to a tile corner to probe for a
			// ledge. Facing right adds 3 px first, so a body near the right edge rounds into the
			// next column. Example: x 0x3580 becomes 0x3880 and masks to 0x3800. y becomes the
			// tile top minus one pixel.
			int savedX = x;
			int savedY = y;
			x += ((flags & 1) != 0) ? 0 : 0x0300;
			x &= 0xFFFF_F800;
			y &= 0xFFFF_F800;
			y -= 0x0100;

			// A ledge found at the py+3 row puts the body one tile lower than one found at py+2.
			if (checkLedge(x >> 11, (y >> 11) + 2) || checkLedge(x >> 11, (y >> 11) + 3)) {
				if (checkLedge(x >> 11, (y >> 11) + 3)) {
					y += 0x0800;
				}
				int p4 = GameCanvas.instance.getTile((x >> 11) - 1, (y >> 11) - 1);
				int p5 = GameCanvas.instance.getTile(x >> 11, (y >> 11) - 1);
				int p6 = GameCanvas.instance.getTile((x >> 11) + 1, (y >> 11) - 1);
				// A wall in any of the three tiles above leaves no room to swing up, so the player
				// hangs with frame 15 and falling set. Otherwise the air-catch animation plays
				// first.
				if (isSideWall(p4) || isSideWall(p5) || isSideWall(p6)) {
					setFrame(15);
					falling = true;
					state = STATE_CATCH;
				} else {
					setFrame(34);
					state = STATE_AIR_CATCH;
				}
				// Facing left, the hang point is the right edge of the snapped tile. Both facings
				// drop 2 tiles and re-base groundY there.
				x += ((flags & 1) != 0) ? 0x0800 : 0;
				y += 0x1000;
				groundY = y;
			} else {
				// Not a valid ledge, undo the probe
				x = savedX;
				y = savedY;
			}
		}

		// --- Stomp enemies below after falling far enough ---
		int fallDistance = (y - groundY) >> 11;
		// A stomp needs a fall of 3 tiles, or 1 tile when falling is set. After a hit groundY is
		// -1, so every later tick still qualifies and the landing takes the stomp branch.
		if (((fallDistance >= 3) && !falling) || (fallDistance >= 1) && falling) {
			if (attackNearby())
				groundY = -1;
		}

		return true;
	}

	/**
	 * Stomps the first of the 5 nearby actors that has tag bit 2, is not in state 20, has health 0
	 * or more, lies lower than the player and overlaps the player's hitbox. Only that first hit
	 * counts. Actors tagged 0x03000003 also raise playerStats[2].
	 */
	public boolean attackNearby() {
		int[] bb = this.getHitbox();
		for (int i = 0; i < 5; i++) {
			if (GameCanvas.instance.nearbyActors[i] == null || (GameCanvas.instance.nearbyActors[i].tag & 0b0000_0010) == 0
					|| GameCanvas.instance.nearbyActors[i].state == 20
			)
				continue;

			int[] bb2 = GameCanvas.instance.nearbyActors[i].getHitbox();
			// Hitbox index 3 is the bottom edge, so a target whose bottom is level with or above
			// the player's is skipped.
			if (GameCanvas.instance.nearbyActors[i].health < 0 || bb[3] >= bb2[3])
				continue;

			if (GameCanvas.overlaps(bb, bb2)) {
				GameCanvas.instance.nearbyActors[i].applyDamage(-1);
				if (GameCanvas.instance.nearbyActors[i].tag == 0x03000003) {
					GameCanvas.playerStats[2]++;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether the player is still alive, and returns true while invulnerable without
	 * taking the hit. Otherwise it starts 5 invulnerable ticks, subtracts amount from health and
	 * stops motion. It then starts either the dying fall (health 0 or below) or the frame 24 hurt
	 * animation. The hurt frame is skipped during climb and hang frames.
	 */
	public boolean applyDamage(int amount) {
		if (invulnerableTimer != 0)
			return true;

		int[] bb = getHitbox();
		invulnerableTimer = 5;
		health -= amount;

		int[] bb2 = getHitbox();
		// A y more than 4 px below the hitbox bottom is pulled back to 4 px, except in the climb
		// frames of isClimbing.
		if (y > bb2[3] + 1024 && !isClimbing()) {
			y = bb2[3] + 1024;
			drift = 0;
			lift = 0;
		}

		boolean alive;
		if (health <= 0) {
			GameCanvas.playClip(6);
			setFrame(25);
			state = STATE_DYING;
			alive = false;
		} else {
			if (!isClimbing()) {
				setFrame(24);
				state = STATE_ANIMATE;
			}
			drift = 0;
			lift = 0;
			alive = true;

		}

		// A frame change can move the hitbox. If entry 1 ends lower than before, y rises by the
		// difference: 0x4000 before and 0x4300 after give y -= 0x300.
		int[] bb3 = getHitbox();
		if (bb[1] < bb3[1])
			y += bb[1] - bb3[1];
		return alive;
	}

	/**
	 * Handles the player at rest: standing, crouching or on a ledge. Physics runs first except on
	 * a ledge, and if it takes over nothing else happens. Otherwise the body is centred in its
	 * column and keys choose the next state. Several branches call the next handler directly, so
	 * the change acts in the same tick.
	 */
	public void handleWalk() {
		int p1;
		int p2;

		if ((poseFlags & FLAG_ON_LEDGE) == 0) {
			if (updatePhysics())
				return;
			falling = false;
		}

		// --- Grid alignment ---
		drift = 0;
		// Example: x 0x2A37 masks to 0x2800 and becomes 0x2C00, the tile centre. drift is zeroed
		// because motion only happens in the move states.
		x &= 0xFFFF_F800;
		x += 1024;

		// No standing room when the tile 2 rows up is solid.
		p1 = GameCanvas.instance.getTile(x >> 11, (y >> 11) - 2);
		if (isBlocked(p1))
			poseFlags |= FLAG_CROUCHED;

		// --- Crouched ---
		if ((poseFlags & FLAG_CROUCHED) != 0) {
			if ((GameCanvas.lastKeys & 0x1004) != 0) {
				poseFlags &= ~(FLAG_CROUCHED | FLAG_ARMED);
				setFrame(28);
				return;
			}
			if ((GameCanvas.pressedKeys & 0x8100) != 0) {
				p1 = GameCanvas.instance.getTile((x >> 11) - 1, (y >> 11) + 1);
				p2 = GameCanvas.instance.getTile(x >> 11, (y >> 11) + 1);
				int p3 = GameCanvas.instance.getTile((x >> 11) + 1, (y >> 11) + 1);

				// Down above an edge tile lowers the player over it. 680 faces them right and is
				// refused when the left tile is a wall. 808 faces them left and is refused when
				// the right tile is a wall. 872 keeps the facing.
				if (p2 == 680 || p2 == 872 || p2 == 808) {
					// Ledge edge below - lower down onto it
					if (p2 == 680 && isSideWall(p1))
						return;
					if (p2 == 808 && isSideWall(p3))
						return;
					poseFlags &= ~(FLAG_CROUCHED | FLAG_ARMED);
					if (p2 != 872) {
						if (p2 == 680) {
							flags &= ~1;
						} else {
							flags |= 1;
						}
					}
					setFrame(18);
					// Moves 4 px right (facing left) or 5 px left (facing right) and 5 tiles down,
					// where handleLower starts.
					x += (flags & 1) != 0 ? 1024 : -1280;
					y += 10240;
					state = STATE_LOWER;
					return;
				}

				if (p1 == 1000 || p2 == 1000 || p3 == 1000 || p1 == 296 || p2 == 296 || p3 == 296) {
					// Ladder top below - climb down onto it
					poseFlags &= ~(FLAG_CROUCHED | FLAG_ARMED);
					setFrame(27);
					if (p1 == 1000 || p1 == 296) {
						x -= 2048;
					} else if (p2 == 1000 || p2 == 296) {
						x += 0;
					} else {
						x += 2048;
					}
					// Puts x 3 px into its tile for positive x: 0x2C00 has remainder 1024, so it
					// moves back 256 to 0x2B00.
					x -= x % 2048 - 768;
					state = STATE_LADDER_ENTER;
					return;
				}
			}
		} else {
			// --- Standing ---
			if ((GameCanvas.pressedKeys & 0x1004) != 0) {
				if ((poseFlags & FLAG_ON_LEDGE) != 0) {
					// On a ledge, up climbs only when 616 is 4 rows above the feet and the row
					// above that reads 0; otherwise up does nothing.
					int climbTile = GameCanvas.instance.getTile(x >> 11, (y >> 11) - 4);
					int gateTile = GameCanvas.instance.getTile(x >> 11, (y >> 11) - 5);
					if (climbTile == 616 && gateTile == 0) {
						poseFlags &= ~FLAG_ON_LEDGE;
						setFrame(10);
						state = STATE_CLIMB_UP;
					}
					return;
				}

				// Multi-probe ledge detection: 4 rows of wall checks
				boolean h1 = checkLedge(x >> 11, y >> 11);
				boolean h2 = checkLedge(x >> 11, (y >> 11) + 1);
				boolean h3 = checkLedge(x >> 11, (y >> 11) + 2);
				// Probes run from py+0 to py+3 in turn, and each one uses x as the earlier matches
				// left it.
				boolean hit = checkLedge(x >> 11, (y >> 11) + 3) || h3 || h2 || h1;

				// Ladder tiles beside and under the player
				int climbLeft = GameCanvas.instance.getTile((x >> 11) - 1, y >> 11);
				int climbMid = GameCanvas.instance.getTile(x >> 11, y >> 11);
				int climbRight = GameCanvas.instance.getTile((x >> 11) + 1, y >> 11);

				// Ladder tiles 936 or 360 in any of the three columns take priority over ledges
				// and jumps. Flags bit 8 marks the ladder.
				if (climbLeft == 936 || climbMid == 936 || climbRight == 936
						|| climbLeft == 360 || climbMid == 360 || climbRight == 360) {
					// Climbable ladder, start climbing
					setFrame(29);
					flags |= 8;
					if (climbLeft == 936 || climbLeft == 360) {
						x -= 2048;
					} else if (climbMid == 936 || climbMid == 360) {
						x += 0;
					} else {
						x += 2048;
					}
					x -= x % 2048 - 768;
					state = STATE_LADDER;
					return;
				}

				if (hit) {
					// Ledge detected by wall probe
					if (h2 || h1) {
						setFrame(9);
					} else if (h3) {
						// Lower ledges move the body down (2 tiles for h3, 3 for the last probe),
						// so the fixed 5-tile rise of STATE_CLIMB_UP ends on top. h3, for example,
						// nets a 3-tile climb.
						y += 4096;
						setFrame(10);
					} else {
						y += 0x1800;
						setFrame(11);
					}

					// A low ledge is climbed in one move, a high one is reached for first
					if (!h2 && !h1) {
						if ((flags & 1) != 0)
							x -= 0x0200;
						state = STATE_CLIMB_UP;
					} else {
						state = STATE_REACH;
					}
					// Both facings step back from the ledge side: 6 px right when facing left, 5
					// px left when facing right.
					x += ((flags & 1) != 0) ? 1536 : -1280;
					return;
				}

				// Otherwise jump if there is room
				if (!(climbLeft == 424 || climbMid == 424 || climbRight == 424)) {
					// A wall 3 rows up blocks the jump; tile 424 at the feet row leads to hiding
					// instead.
					int ceilTile = GameCanvas.instance.getTile(x >> 11, (y >> 11) - 3);
					if (isSideWall(ceilTile))
						return;
					// The state is set before the wall checks, so a blocked jump leaves frame 1 in
					// STATE_ANIMATE.
					setFrame(1);
					state = STATE_ANIMATE;

					if ((flags & 1) != 0) {
						if (isSideWall(climbLeft))
							return;
						if (isSideWall(GameCanvas.instance.getTile((x >> 11) - 1, (y >> 11) - 1))) {
							return;
						}
						if (isSideWall(GameCanvas.instance.getTile((x >> 11) - 1, (y >> 11) - 2)))
							return;
					} else {
						if (isSideWall(climbRight))
							return;
						if (isSideWall(GameCanvas.instance.getTile((x >> 11) + 1, (y >> 11) - 1))) {
							return;
						}
						if (isSideWall(GameCanvas.instance.getTile((x >> 11) + 1, (y >> 11) - 2)))
							return;
					}
					state = STATE_JUMP;
					setFrame(12);
					// A nonzero cooldown starts the arc at step 2.
					if (cooldown != 0)
						frameStep = 2;
					return;
				}

				// Align with the 424 tile
				if (climbLeft == 424) {
					x = ((x >> 11) - 1) << 11;
				} else if (climbRight == 424) {
					x = ((x >> 11) + 1) << 11;
				} else {
					x = (x >> 11) << 11;
				}
				// The hiding spot is the tile origin plus 6 px facing left or 8 px facing right.
				x += ((flags & 1) != 0) ? 1536 : 2048;
				state = STATE_HIDDEN;
				return;
			}

			// Down: leave the ledge, or crouch
			if ((GameCanvas.lastKeys & 0x8100) != 0) {
				if ((poseFlags & FLAG_ON_LEDGE) != 0) {
					poseFlags &= ~FLAG_ON_LEDGE;
					// Lifts the body a tile off the ledge; normal physics resumes next tick.
					y -= 0x0800;
					return;
				}
				setFrame(28);
				poseFlags |= FLAG_CROUCHED;
				poseFlags &= ~FLAG_ARMED;
				return;
			}
		}

		// --- Directional input (shared crouched/standing) ---

		// Action key
		if ((GameCanvas.lastKeys & 0x10020) != 0 && (poseFlags & FLAG_ON_LEDGE) == 0) {
			// Set elsewhere for one tick; update clears it.
			if (inputLocked)
				return;
			// Already armed from aiming, so this fires at once, restarting at step 0 tick 0 so
			// fireProjectile spawns.
			if ((poseFlags & FLAG_ARMED) != 0) {
				state = STATE_FIRE;
				frameStep = 0;
				frameTick = 0;
				fireProjectile();
				return;
			}

			// Catch a matching nearby actor standing in front of the player
			for (int i = 0; i < 5; i++) {
				if (GameCanvas.instance.nearbyActors[i] == null || GameCanvas.instance.nearbyActors[i].tag != 0x03000003
						|| GameCanvas.instance.nearbyActors[i].state == 20
						|| GameCanvas.instance.nearbyActors[i].health < 0)
					continue;
				Actor o = GameCanvas.instance.nearbyActors[i];
				if (o.state == 17
						|| o.state == 18
						|| o.state == 22
				) {
					// Check alignment
					if (o.y == y && ((flags & 1) != 0 ? o.x <= x + 1024 && o.x >= x - 4096 : o.x >= x - 1024 && o.x <= x + 4096)) {
						// The target must share y and lie between 16 px ahead and 4 px behind. It
						// is placed 6 px in front, turned to match, and set to state 20, which
						// both catch and stomp skip. vars[6] gets the current time in seconds plus
						// 30.
						if ((flags & 1) != 0) {
							o.x = x - 1536;
							o.flags |= 1;
						} else {
							o.x = x + 1536;
							o.flags &= ~1;
						}
						GameCanvas.playerStats[2]++;
						GameCanvas.playClip(3);
						setFrame(36);
						o.setFrame(9);
						o.vars[6] = (int) (System.currentTimeMillis() / 1000) + 30;
						state = STATE_ANIMATE;
						o.state = 20;
						return;
					}
				}
			}

			// Without a catch, a fresh action press starts aiming this tick. The direction checks
			// below still run afterwards.
			if ((GameCanvas.pressedKeys & 0x10020) != 0) {
				state = STATE_AIM;
				handleAim();
			}
		}

		// Left / right
		if ((GameCanvas.lastKeys & 0x2010) != 0
				&& (GameCanvas.lastKeys & 0x4040) == 0) {
			if ((flags & 1) == 0) {
				// Start turning
				flags |= 1;
				// Turning costs the tick. On a ledge the body shifts a tile instead of playing the
				// turn animation.
				if ((poseFlags & FLAG_ON_LEDGE) != 0) {
					x += 2048;
				} else {
					setFrame((poseFlags & FLAG_CROUCHED) != 0 ? 22 : 21);
					state = STATE_ANIMATE;
				}
				return;
			}
			// Check wall ahead before approaching
			int wall1 = GameCanvas.instance.getTileAtPixel(
					(x >> 8) - 5,
					(y >> 8) + (((poseFlags & FLAG_CROUCHED) != 0) ? -4 : -8));
			int wall2 = GameCanvas.instance.getTileAtPixel(
					(x >> 8) - 5,
					(y >> 8) + (((poseFlags & FLAG_CROUCHED) != 0) ? -4 : -16));
			// Probes sit 5 px to the left (4 px right in the other branch), at 8 and 16 px above
			// the feet, or both at 4 px when crouched.
			if (isSideWall(wall1) || isSideWall(wall2)) {
				setFrame((poseFlags & FLAG_CROUCHED) != 0 ? 3 : 0);
			} else {
				poseFlags &= ~FLAG_ARMED;
				// movingLeft records the direction for handleMove.
				movingLeft = true;
				if ((poseFlags & FLAG_CROUCHED) != 0) {
					// Drift per tick: crouched 512 (2 px), on a ledge 256, standing 512 through
					// handleWalkStart.
					drift = -512;
					state = STATE_MOVE;
					handleMove();
				} else if ((poseFlags & FLAG_ON_LEDGE) != 0) {
					drift = -256;
					state = STATE_MOVE;
					handleMove();
				} else {
					drift = -512;
					state = STATE_WALK_START;
					handleWalkStart();
				}
			}
		} else if ((GameCanvas.lastKeys & 0x4040) != 0
				&& (GameCanvas.lastKeys & 0x2010) == 0) {
			if ((flags & 1) != 0) {
				// Start turning
				flags &= ~1;
				if ((poseFlags & FLAG_ON_LEDGE) != 0) {
					x -= 2048;
				} else {
					setFrame((poseFlags & FLAG_CROUCHED) != 0 ? 22 : 21);
					state = STATE_ANIMATE;
				}
				return;
			}
			// Check wall ahead before approaching
			int wall1 = GameCanvas.instance.getTileAtPixel(
					(x >> 8) + 4,
					(y >> 8) + (((poseFlags & FLAG_CROUCHED) != 0) ? -4 : -8));
			int wall2 = GameCanvas.instance.getTileAtPixel(
					(x >> 8) + 4,
					(y >> 8) + (((poseFlags & FLAG_CROUCHED) != 0) ? -4 : -16));
			if (isSideWall(wall1) || isSideWall(wall2)) {
				setFrame((poseFlags & FLAG_CROUCHED) != 0 ? 3 : 0);
			} else {
				poseFlags &= ~FLAG_ARMED;
				movingLeft = false;
				if ((poseFlags & FLAG_CROUCHED) != 0) {
					drift = 512;
					state = STATE_MOVE;
					handleMove();
				} else if ((poseFlags & FLAG_ON_LEDGE) != 0) {
					drift = 256;
					state = STATE_MOVE;
					handleMove();
				} else {
					drift = 512;
					state = STATE_WALK_START;
					handleWalkStart();
				}
			}
		} else {
			// No directional input - reset to idle frame
			if ((poseFlags & FLAG_ARMED) == 0) {
				if ((poseFlags & FLAG_CROUCHED) != 0) {
					setFrame(3);
				} else if ((poseFlags & FLAG_ON_LEDGE) != 0) {
					setFrame(31);
				} else {
					setFrame(0);
				}
			} else {
				if ((poseFlags & FLAG_CROUCHED) != 0) {
					setFrame(8);
				} else {
					setFrame(6);
				}
				// An armed idle player holds the last step of the aim frame.
				frameStep = sprite.groups[(frame << 1)] - 1;
			}
		}
	}

	/**
	 * Runs the first walking step. drift is applied here and zeroed during updatePhysics, whose
	 * ground branch would add it again, then restored. With no wall 4 px ahead, frame 35 plays. On
	 * its tag-1 step with the facing key held, speed becomes 1024 (4 px) per tick in STATE_MOVE;
	 * if the frame ends first, the player stops.
	 */
	public void handleWalkStart() {
		active = true;
		int savedDrift = drift;
		x += drift;
		drift = 0;
		if (updatePhysics()) {
			state = STATE_WALK;
			return;
		}

		drift = savedDrift;
		int p1 = GameCanvas.instance.getTileAtPixel(
				(x >> 8) + (((flags & 1) != 0) ? -4 : 4),
				(y >> 8) + (((poseFlags & FLAG_CROUCHED) != 0) ? -4 : -8));
		int p2 = GameCanvas.instance.getTileAtPixel(
				(x >> 8) + (((flags & 1) != 0) ? -4 : 4),
				(y >> 8) + (((poseFlags & FLAG_CROUCHED) != 0) ? -4 : -16));
		if (!isSideWall(p1) && !isSideWall(p2)) {
			setFrame(35);
			// Keys for the current facing direction
			int keys = (flags & 1) != 0 ? 0x2010 : 0x4040;
			if (getFrameTag() == 1 && (GameCanvas.lastKeys & keys) != 0) {
				drift = (flags & 1) != 0 ? -1024 : 1024;
				state = STATE_MOVE;
			}
			if (isFrameDone()) {
				drift = 0;
				state = STATE_WALK;
			}
			return;
		}

		drift = 0;
		state = STATE_WALK;
		setFrame((poseFlags & FLAG_CROUCHED) != 0 ? 3 : 0);
	}

	/**
	 * Moves by drift each tick, along a ledge or on the ground. It leaves for STATE_WALK on the
	 * opposite key, a wall, the end of ledge tiles or a fall. At a ledge end tile it turns round
	 * into STATE_CATCH. The last block stops on a non-255 tag once no direction is held, and may
	 * turn the stop into a jump.
	 */
	public void handleMove() {
		// Releasing the direction or pressing the opposite one returns to idle
		if (movingLeft) {
			if ((GameCanvas.lastKeys & 0x4040) != 0) {
				x -= drift;
				drift = 0;
				state = STATE_WALK;
				handleWalk();
				return;
			}
		} else if ((GameCanvas.lastKeys & 0x2010) != 0) {
			drift = 0;
			state = STATE_WALK;
			handleWalk();
			return;
		}

		active = true;
		if ((poseFlags & FLAG_ON_LEDGE) != 0) {
			// --- Ledge crawl ---
			x += drift;
			// The ledge continues only while the tile 5 rows up is 616, 680, 744 or 808. Otherwise
			// FLAG_ON_LEDGE is dropped and physics decides.
			int ledgeTile = GameCanvas.instance.getTile(x >> 11, (y >> 11) - 5);
			if (!(ledgeTile == 616 || ledgeTile == 680 || ledgeTile == 744 || ledgeTile == 808)) {
				poseFlags &= ~FLAG_ON_LEDGE;
				state = STATE_WALK;
				return;
			}

			// Check for hazard ahead while crawling
			int aheadTile = GameCanvas.instance.getTile(
					(x >> 11) + (((flags & 1) != 0) ? -1 : 1),
					(y >> 11) - 2);
			if (isSideWall(aheadTile)) {
				state = STATE_WALK;
				setFrame(31);
				return;
			}

			// End tile of the ledge in the facing direction
			ledgeTile = GameCanvas.instance.getTile(x >> 11, (y >> 11) - 5);

			if ((flags & 1) != 0) {
				// Reaching 680 going left or 808 going right is the ledge end. The player turns,
				// shifts 6 px left or 5 px right and 1 px up, and swings down with frame 33.
				if (ledgeTile == 680) {
					x -= 0x0400 + 0x0200;
					y -= 0x0100;
					drift = 0;
					flags &= ~1;
					poseFlags &= ~FLAG_ON_LEDGE;
					setFrame(33);
					state = STATE_CATCH;
					return;
				}
			} else {
				if (ledgeTile == 808) {
					x += 0x0400 + 0x0100;
					y -= 0x0100;
					drift = 0;
					flags |= 1;
					poseFlags &= ~FLAG_ON_LEDGE;
					setFrame(33);
					state = STATE_CATCH;
					return;
				}
			}

			setFrame(32);
		} else {
			// --- Ground crawl ---
			int savedDrift = drift;
			// Zeroed during updatePhysics for the same reason as in handleWalkStart.
			x += drift;
			drift = 0;
			if (updatePhysics()) {
				state = STATE_WALK;
				return;
			}

			drift = savedDrift;
			int p8 = GameCanvas.instance.getTileAtPixel(
					(x >> 8) + (((flags & 1) != 0) ? -4 : 4),
					(y >> 8) + (((poseFlags & FLAG_CROUCHED) != 0) ? -4 : -8));
			int p9 = GameCanvas.instance.getTileAtPixel(
					(x >> 8) + (((flags & 1) != 0) ? -4 : 4),
					(y >> 8) + (((poseFlags & FLAG_CROUCHED) != 0) ? -4 : -16));

			if (isSideWall(p8) || isSideWall(p9)) {
				drift = 0;
				state = STATE_WALK;
				setFrame((poseFlags & FLAG_CROUCHED) != 0 ? 3 : 0);
				return;
			}

			// Crouched or upright movement animation
			if ((poseFlags & FLAG_CROUCHED) != 0) {
				setFrame(4);
			} else {
				setFrame(2);
			}
		}

		// --- Shared exit detection for both ledge and ground crawl ---
		if (getFrameTag() != 255) {
			// 0x6050 is the left and right masks combined. With neither held, the last step is
			// undone and the player stops.
			if ((GameCanvas.lastKeys & 0x0000_6050) == 0) {
				x -= drift;
				drift = 0;
				state = STATE_WALK;
				// Jump if there is room
				if ((GameCanvas.lastKeys & 0x1004) != 0
						&& poseFlags == 0) {
					// poseFlags must be exactly 0, so a crouched, armed or ledge-bound player
					// never jumps here. The room checks match handleWalk's.
					int climbTile;
					if ((flags & 1) != 0) {
						climbTile = GameCanvas.instance.getTile(x >> 11, (y >> 11) - 3);
						if (isSideWall(climbTile))
							return;
						int wallTile = GameCanvas.instance.getTile((x >> 11) - 1, (y >> 11) - 1);
						if (isSideWall(wallTile)) {
							return;
						}
						int highTile = GameCanvas.instance.getTile((x >> 11) - 1, (y >> 11) - 2);
						if (isSideWall(highTile))
							return;
					} else {
						climbTile = GameCanvas.instance.getTile(x >> 11, (y >> 11) - 3);
						if (isSideWall(climbTile))
							return;
						int wallTile = GameCanvas.instance.getTile((x >> 11) + 1, (y >> 11) - 1);
						if (isSideWall(wallTile)) {
							return;
						}
						int highTile = GameCanvas.instance.getTile((x >> 11) + 1, (y >> 11) - 2);
						if (isSideWall(highTile))
							return;
					}
					state = STATE_JUMP;
					setFrame(12);
					frameStep = 2;
				}
			}
		}
	}

	/**
	 * Plays the aim frame for the pose. From step 1 the player is armed, so a later action key in
	 * handleWalk fires directly. STATE_FIRE follows when the frame ends.
	 */
	public void handleAim() {
		active = true;
		if ((poseFlags & FLAG_CROUCHED) != 0) {
			setFrame(7);
			if (frameStep == 1)
				poseFlags |= FLAG_ARMED;
		} else {
			setFrame(5);
			if (frameStep == 1)
				poseFlags |= FLAG_ARMED;
		}
		if (!isFrameDone())
			return;
		state = STATE_FIRE;
	}

	/**
	 * Spawns two actors once, at step 0 tick 0, and then holds until the frame ends. The spawn
	 * point is 8 px ahead and 12 px up when crouched, or 10 px ahead and 19 px up when standing,
	 * mirrored when facing left. The first actor goes under parent in pixels; the second goes
	 * under the camera actor in fixed point, with this player passed. playerStats[0] counts each
	 * shot.
	 */
	public void fireProjectile() {
		int dx;
		int dy;
		active = true;
		if ((poseFlags & FLAG_CROUCHED) != 0) {
			setFrame(8);
			dx = 0x0800;
			dy = 0x0C00;
		} else {
			setFrame(6);
			dx = 0xA00;
			dy = 0x1300;
		}
		if ((flags & 1) != 0) {
			dx = -dx;
		}
		if (frameStep == 0 && frameTick == 0) {
			new Actor((byte) 9, 6, parent, null, (x + dx) >> 8, (y - dy) >> 8, flags & 1, 0, 0, 0);
			new Actor((byte) 6, -1, GameCanvas.instance.cameraActor, this, (x + dx), (y - dy), flags & 1, 0, 0, 0);
			GameCanvas.playerStats[0]++;
		}
		if (!isFrameDone())
			return;
		state = STATE_WALK;
	}

	public void handleCatch() {
		active = true;
		drift = 0;
		// Frame 15 is decided at once; other catch frames wait until they finish.
		if (!isFrameDone() && frame != 15)
			return;
		// Climbs when the tile one row up in the held column is a wall and the tile 5 rows up is
		// not; otherwise the player hangs.
		int ledgeTile = GameCanvas.instance.getTile((x >> 11) + (((flags & 1) != 0) ? 1 : 0), (y >> 11) - 1);
		int climbTile = GameCanvas.instance.getTile(x >> 11, (y >> 11) - 5);
		if (GameCanvas.isWallTile(ledgeTile) && !GameCanvas.isWallTile(climbTile)) {
			lift = 0;
			setFrame(10);
			state = STATE_CLIMB_UP;
		} else {
			state = STATE_HANG;
		}
	}

	/**
	 * Holds the hang frame each tick. Down lets go, and up climbs if the space above is clear. A
	 * facing key, or a 744 bar behind, shuffles sideways onto a ledge. falling stays set, so a
	 * drop stomps after a single tile.
	 */
	public void handleHang() {
		setFrame(15);
		falling = true;
		boolean barBehind = GameCanvas.instance.getTile(x >> 11, (y >> 11) - 4) == 744;
		if ((GameCanvas.lastKeys & 0x8100) != 0) {
			if ((flags & 1) != 0) {
				x += 0x0400;
			}
			// Letting go moves the body up a tile (and 4 px right when facing left) and hands it
			// to handleWalk with the fall frame.
			y -= 0x0800;
			lift = 0;
			state = STATE_WALK;
			setFrame(13);
		} else if ((GameCanvas.lastKeys & 0x1004) != 0) {
			int barTile = (flags & 1) == 0
					? GameCanvas.instance.getTile((x >> 11) + 1, (y >> 11) - 4)
					: GameCanvas.instance.getTile((x >> 11) - 2, (y >> 11) - 4);
			if (barTile == 744) {
				return;
			}
			// targetX is in pixels, 4 px ahead facing left or 2 px ahead facing right; >> 3 makes
			// it a tile column.
			int targetX = (x >> 8) + ((flags & 1) != 0 ? -4 : 2);
			if (isBlocked(GameCanvas.instance.getTile(targetX >> 3, (y >> 11) - 5))) {
				return;
			}
			lift = 0;
			setFrame(10);
			state = STATE_CLIMB_UP;
		} else if (((GameCanvas.lastKeys & 0x2010) != 0 || barBehind) && (flags & 1) != 0) {
			int nextTile = GameCanvas.instance.getTile((x >> 11) - 2, (y >> 11) - 4);
			if (nextTile != 616 && nextTile != 744 && nextTile != 680)
				return;
			x -= 1280;
			y += 0x0100;
			poseFlags &= ~FLAG_CROUCHED;
			poseFlags |= FLAG_ON_LEDGE;
			setFrame(30);
			state = STATE_ANIMATE;
		} else if (((GameCanvas.lastKeys & 0x4040) != 0 || barBehind) && (flags & 1) == 0) {
			int nextTile = GameCanvas.instance.getTile((x >> 11) + 1, (y >> 11) - 4);
			if (nextTile != 616 && nextTile != 744)
				return;
			x += 1280;
			y += 0x0100;
			poseFlags &= ~FLAG_CROUCHED;
			poseFlags |= FLAG_ON_LEDGE;
			setFrame(30);
			state = STATE_ANIMATE;
		}
		// Every path re-bases groundY 4 px above y, so a later drop is measured from the hang.
		groundY = y - 1024;
	}

	/**
	 * Runs the jump arc, one frame step per tick, with the tags steering it. Tags other than 255
	 * and 10 try a ledge catch, move 8 px forward and rise or fall; tag 10 is the landing. A wall
	 * ahead pushes the body back and ends the jump in handleWalk.
	 */
	public void handleJump() {
		active = true;
		// Each moving step tries a ledge catch first, as updatePhysics does, but only at the py+2
		// row.
		if (getFrameTag() != 255 && getFrameTag() != 10) {
			x += drift;
			int savedX = x;
			int savedY = y;
			x += (flags & 1) != 0 ? 0 : 768;
			x &= 0xFFFF_F800;
			y &= 0xFFFF_F800;
			y -= 0x100;
			if (checkLedge(x >> 11, (y >> 11) + 2)) {
				int p3 = GameCanvas.instance.getTile((x >> 11) - 1, (y >> 11) - 1);
				int p4 = GameCanvas.instance.getTile(x >> 11, (y >> 11) - 1);
				int p5 = GameCanvas.instance.getTile((x >> 11) + 1, (y >> 11) - 1);
				boolean blockedAbove = isSideWall(p3) || isSideWall(p4) || isSideWall(p5);

				if (!blockedAbove) {
					setFrame(34);
					state = STATE_AIR_CATCH;
				} else {
					setFrame(15);
					falling = true;
					state = STATE_CATCH;
				}
				x += (flags & 1) != 0 ? 2048 : 0;
				y += 4096;
			} else {
				x = savedX;
				y = savedY;
			}
		}

		int p1 = GameCanvas.instance.getTileAtPixel((x >> 8) + ((flags & 1) != 0 ? -4 : 4), (y >> 8) - 16);
		int p2 = GameCanvas.instance.getTileAtPixel((x >> 8) + ((flags & 1) != 0 ? -4 : 4), (y >> 8) - 8);
		int centerTile = this.groundY <= this.y ? p1
				: GameCanvas.instance.getTileAtPixel((x >> 8) + ((flags & 1) != 0 ? -8 : 8), y >> 8);
		if (isSideWall(p1) || isSideWall(p2) || isSideWall(centerTile)) {
			do {
				x += (drift > 0) ? -256 : 256;
				p1 = GameCanvas.instance.getTileAtPixel((x >> 8) + ((flags & 1) != 0 ? -4 : 4), (y >> 8) - 16);
				p2 = GameCanvas.instance.getTileAtPixel((x >> 8) + ((flags & 1) != 0 ? -4 : 4), (y >> 8) - 8);
				centerTile = groundY <= y ? p1
						: GameCanvas.instance.getTileAtPixel((x >> 8) + ((flags & 1) != 0 ? -4 : 4), y >> 8);
			} while (isSideWall(p1) || isSideWall(p2) || isSideWall(centerTile));
			drift = 0;
			state = STATE_WALK;
			handleWalk();
		} else {
			// On the landing step the jump holds while ground is underfoot, and drift stops if the
			// ground 8 px ahead is missing. With nothing underneath, half the drift carries into a
			// fall from step 2.
			if (getFrameTag() == 10) {
				int footTile = GameCanvas.instance.getTileAtPixel(x >> 8, (y >> 8) + 1);
				if (isBlocked(footTile)) {
					int aheadFootTile = GameCanvas.instance.getTileAtPixel(
							(x >> 8) + ((flags & 1) != 0 ? -8 : 8),
							(y >> 8) + 1);
					if (!isBlocked(aheadFootTile)) {
						drift = 0;
					}
					return;
				} else {
					drift /= 2;
				}
				state = STATE_WALK;
				setFrame(13);
				frameStep = 2;
				if ((flags & 1) != 0) {
					x -= 1280;
				}
			} else if (getFrameTag() != 255) {
				// A 744 bar 3 rows up puts the player onto a ledge 2 tiles lower.
				drift = (flags & 1) != 0 ? -2048 : 2048;
				if (GameCanvas.instance.getTile(x >> 11, (y >> 11) - 3) == 744) {
					y += 4096;
					poseFlags |= FLAG_ON_LEDGE;
					state = STATE_WALK;
					return;
				}
				// The frame tag selects the vertical step of the jump arc
				switch (getFrameTag() + 1) {
				case 1:
					y -= 512;
					y -= 768;
					break;
				case 2:
					y -= 768;
					break;
				// Case 4 falls into case 3. Tag 0 rises 5 px, tag 1 rises 3 px, tag 2 drops 3 px
				// and tag 3 drops 5 px. A drop into solid ground is pushed back out and lands in
				// handleWalk.
				case 4:
					y += 512;
				case 3:
					y += 768;
					int p8 = GameCanvas.instance.getTileAtPixel(x >> 8, y >> 8);
					if (isBlocked(p8)) {
						while (isBlocked(p8)) {
							y -= 256;
							p8 = GameCanvas.instance.getTileAtPixel(x >> 8, y >> 8);
						}
						drift = 0;
						state = STATE_WALK;
						handleWalk();
						return;
					}
					break;
				}
			}

			if (isFrameDone())
				state = STATE_WALK;
			// From step 9 on, a held direction ends the jump early.
			if (frameStep < 9 || (GameCanvas.lastKeys & 0x6050) == 0)
				return;

			state = STATE_WALK;
		}
	}

	/**
	 * Returns to STATE_WALK when the one-shot frame ends, or at once on frame 0.
	 */
	public void handleAnimate() {
		active = true;
		if (!isFrameDone()) {
			if (frame != 0)
				return;
		}
		state = STATE_WALK;
	}

	/**
	 * Lowers the player over an edge, starting 5 tiles below the old position. On steps 4 and 5 a
	 * wall in the way cancels it, lifting the body 3 or 2 tiles back into handleWalk. At the end,
	 * a solid tile beside the body lands the player; an open side leaves them hanging with frame
	 * 19.
	 */
	public void handleLower() {
		if (frameStep == 4) {
			int aheadTile = GameCanvas.instance.getTile((x >> 11) + (((flags & 1) != 0) ? 1 : 0), (y >> 11) - 2);
			if (isSideWall(aheadTile)) {
				if ((flags & 1) != 0) {
					x += 1024;
				}
				state = STATE_WALK;
				y -= 6144;
				handleWalk();
				return;
			}
		}
		if (frameStep == 5) {
			int aheadTile = GameCanvas.instance.getTile((x >> 11) + (((flags & 1) != 0) ? 1 : 0), (y >> 11) - 1);
			if (isSideWall(aheadTile)) {
				if ((flags & 1) != 0) {
					x += 1024;
				}
				state = STATE_WALK;
				y -= 4096;
				handleWalk();
				return;
			}
		}
		active = true;
		if (!isFrameDone())
			return;
		int upperTile = GameCanvas.instance.getTile((x >> 11) + (((flags & 1) != 0) ? 1 : 0), (y >> 11) - 1);
		int lowerTile = GameCanvas.instance.getTile((x >> 11) + (((flags & 1) != 0) ? 1 : 0), y >> 11);

		if (isBlocked(upperTile) || isBlocked(lowerTile)) {
			if ((flags & 1) != 0) {
				x += 1024;
			}
			state = STATE_WALK;
			handleWalk();
		} else {
			setFrame(19);
			state = STATE_CATCH;
		}
	}

	public void handleHidden() {
		setFrame(20);
		// 0xF154 is the up, down, left and right masks combined; a left or right key also sets the
		// facing.
		if ((GameCanvas.pressedKeys & 0x0000_F154) != 0) {
			if ((GameCanvas.pressedKeys & 0x2010) != 0) {
				flags |= 1;
			} else if ((GameCanvas.pressedKeys & 0x4040) != 0) {
				flags &= ~1;
			}
			state = STATE_WALK;
		}
	}

	/**
	 * Moves 2 px per tick while up or down is held and steps frameStep by hand: forward going up,
	 * backward going down. At the top, tile 1000 or 296 two rows above the feet ends the climb 3
	 * tiles higher with frame 26. Going down, a solid tile at the feet steps off. Both exits clear
	 * the ladder bit and move 4 px left.
	 */
	public void handleLadder() {
		if ((GameCanvas.lastKeys & 0x1004) != 0) {
			int ty = (y >> 11) - 3;
			// No climbing once the feet are at tile row 3 or above.
			if (ty <= 0)
				return;
			if (isBlocked(GameCanvas.instance.getTile(x - 1792, (y >> 11) - 3))) {
				return;
			}
			active = true;
			frameStep++;
			if (frameStep >= sprite.groups[(frame << 1)]) {
				frameStep = 0;
			}
			y -= 512;
			int p1 = GameCanvas.instance.getTile(x >> 11, (y >> 11) - 2);
			if (p1 == 1000 || p1 == 296) {
				flags &= ~8;
				x -= 1024;
				y -= 6144;
				setFrame(26);
				state = STATE_ANIMATE;
			}
		} else if ((GameCanvas.lastKeys & 0x8100) != 0) {
			active = true;
			if (--frameStep < 0)
				frameStep = sprite.groups[(frame << 1)] - 1;
			y += 512;
			int t = GameCanvas.instance.getTile(x >> 11, (y >> 11));
			if (isBlocked(t)) {
				flags &= ~8;
				x -= 1024;
				state = STATE_WALK;
			}
		}
	}

	/**
	 * After the entry frame, the body moves 28 px down onto the ladder and climbing starts.
	 */
	public void handleLadderEnter() {
		if (!isFrameDone())
			return;
		y += 3584 * 2;
		setFrame(29);
		flags |= 8;
		state = STATE_LADDER;
	}

	/**
	 * Falls with 3 px per tick of gravity, capped at 16 px, drifting until a wall and landing as
	 * updatePhysics does. When the death frame ends, it counts a death in playerStats[4] and sets
	 * game state 11 with timer -1, the same steps updateView uses for leaving the map.
	 */
	public void handleDying() {
		boolean wallAbove = false;
		flags &= ~8;
		lift += 0x0300;
		if (lift > 4096)
			lift = 4096;
		x += drift;
		y += lift;

		int p1 = GameCanvas.instance.getTileAtPixel((x >> 8) - 1, (y >> 8) - 8);
		int p2 = GameCanvas.instance.getTileAtPixel(x >> 8, (y >> 8) - 8);

		if (isSideWall(p1) || isSideWall(p2)) {
			x -= drift;
			drift = 0;
		}

		// Above 8 px per tick, a solid tile 8 px above the feet means the body sank too far. It is
		// lifted 8 px and the landing loop runs regardless.
		if (lift > 0x0800) {
			p1 = GameCanvas.instance.getTileAtPixel((x >> 8) - 1, (y >> 8) - 8);
			p2 = GameCanvas.instance.getTileAtPixel(x >> 8, (y >> 8) - 8);
			if (isBlocked(p1) || isBlocked(p2)) {
				wallAbove = true;
				y -= 0x0800;
			}
		}

		p1 = GameCanvas.instance.getTileAtPixel((x >> 8) - 1, y >> 8);
		p2 = GameCanvas.instance.getTileAtPixel(x >> 8, y >> 8);

		if (isBlocked(p1) || isBlocked(p2) || wallAbove) {
			lift = 0;
			do {
				y -= 0x0100;
				p1 = GameCanvas.instance.getTileAtPixel((x >> 8) - 1, y >> 8);
				p2 = GameCanvas.instance.getTileAtPixel(x >> 8, y >> 8);
			} while (isBlocked(p1) || isBlocked(p2));
			drift = 0;
		}
		if (!isFrameDone())
			return;
		GameCanvas.playerStats[4]++;
		GameCanvas.gameState = 11;
		GameCanvas.instance.stateTimer = -1;
		drift = 0;
		lift = 0;
	}

	// Scrolls the map with the player; leaving the map counts as a death
	public void updateView() {
		// Dropping 3 tiles below the last map row, or entering a 128 px page that starts at or
		// past mapWidth, counts as a death.
		if (GameCanvas.instance.mapHeight <= (y >> 11) - 3 || GameCanvas.instance.mapWidth <= (x + 512 & 0xFFFF_8000) >> 11) {
			GameCanvas.playClip(6);
			GameCanvas.playerStats[4]++;
			GameCanvas.gameState = 11;
			GameCanvas.instance.stateTimer = -1;
			drift = 0;
			lift = 0;
			return;
		}
		// Pixel column within the current 128 px page; the 4 px margins at both sides never change
		// the view.
		int currentCol = (x & 0x0000_7F00) >> 8;
		if (currentCol < 4 || currentCol > 124)
			return;
		// Page origins containing the player: x 2 px ahead, y 16 px above the feet. The parent
		// position, rounded to a tile, is compared with the negated origins to detect a page
		// change.
		int cX = x + 512 & 0xFFFF8000;
		int cY = y - 4096 & 0xFFFF8000;
		int pX = parent.x + 1024 & 0xFFFF_F800;
		int pY = parent.y + 1024 & 0xFFFF_F800;
		// scrollDelay: -1 is idle. In STATE_JUMP a vertical page change counts 5 ticks, then -2
		// forces the redraw and returns it to -1.
		if (this.scrollDelay == -1) {
			if (this.state == STATE_JUMP && pY != -cY) {
				this.scrollDelay++;
			}
		}
		// While the count runs, no redraw happens at all, horizontal page changes included.
		if (this.scrollDelay < 0) {
			if (pX != -cX || pY != -cY) {
				GameCanvas.instance.renderMap(-cX, -cY);
			}
			this.scrollDelay = -1;
		} else if (++this.scrollDelay >= 5) {
			this.scrollDelay = -2;
		}
	}

	/**
	 * Draws the current cell at the screen position, which adds the x and y of every parent up the
	 * chain, then advances the animation. Light starts at 8 and drops for certain tiles at the
	 * body and the row above. Half of it, or 0 when hidden, goes into visibility and picks the
	 * bright or dark images.
	 */
	public void paint(Graphics g) {
		int light = 8;

		int t = GameCanvas.instance.getTile(x >> 11, y >> 11);
		// The cases fall through: tile 40 takes 4 off, 104 takes 3, 168 takes 2, 232 takes 1, and
		// 296 or 360 take 2. Example: 104 at the body and 232 above leave 4, which is level 2.
		switch (t) {
		case 40:
			light--;
		case 104:
			light--;
		case 168:
			light--;
		case 232:
			light--;
			break;
		case 296:
		case 360:
			light -= 2;
			break;
		}

		int t2 = GameCanvas.instance.getTile(x >> 11, (y >> 11) - 1);
		switch (t2) {
		case 40:
			light--;
		case 104:
			light--;
		case 168:
			light--;
		case 232:
			light--;
			break;
		case 296:
		case 360:
			light -= 2;
			break;
		}

		int level = light >> 1;
		if (state == STATE_HIDDEN)
			level = 0;
		visibility = level;
		int p = 0;
		int cx = x >> 8;
		int cy = y >> 8;

		Actor o = this.parent;
		while (o != null) {
			cx += o.x >> 8;
			cy += o.y >> 8;
			o = o.parent;
		}

		// groups holds (step count, first segment) per frame. A segment is 4 values: the first
		// byte picks a 6-byte cell, and the second gives the step's duration. A cell holds width,
		// height, x and y offsets and a 16-bit image offset.
		int spriteCell = (sprite.segments[4 * (sprite.groups[(frame << 1) + 1] + frameStep)] & 0xFF) * 6 & 0xFFF;
		short tX = (short) (sprite.cells[spriteCell + 4] << 8 & 0xFF00 | sprite.cells[spriteCell + 5] & 0xFF);
		int rowY = 0;
		// The image offset encodes which row of the sheet the cell is on
		if (tX > 1354) {
			tX -= 1355;
			rowY = 99;
		} else if (tX > 907) {
			tX -= 908;
			rowY = 66;
		} else if (tX > 443) {
			tX -= 444;
			rowY = 33;
		}

		int sheet;

		// Rows 66 and 99 sit in image 1 at rows 0 and 33. Example: offset 1000 becomes x 92 at row
		// 66, which is image 1 row 0.
		if (rowY >= 66) {
			sheet = 1;
			rowY -= 66;
		} else {
			sheet = 0;
		}

		// visibility below 2 switches to the other pair of images (sheet+2). Example: tile 40 at both
		// rows gives light 0 and level 0.
		if (visibility < 2)
			sheet += 2;

		// The ledge frames 30 to 33 are drawn 3 px lower.
		if ((frame >= 30 && frame <= 33)) {
			p += 3;
		}
		
		g.translate(0, -GameCanvas.instance.scrollY);
		if ((flags & 1) != 0) {
			// Mirrored: draw column by column
			int drawX = cx - (sprite.cells[spriteCell] - sprite.cells[spriteCell + 2] - 2);
			int drawY = cy - (sprite.cells[spriteCell + 3] - p);
			// Column i is drawn from source column tX + width - 1 - i, which reverses the cell;
			// columns outside the 120 px width are skipped.
			for (int i = 0; i < sprite.cells[spriteCell]; i++) {
				if (drawX - 4 + i < 0 || (drawX - 4 + i >= 120))
					continue;

				g.setClip(0, 1, 120, 128);
				g.clipRect(drawX - 4 + i, drawY + 1,
						1, sprite.cells[spriteCell + 1]);
				g.drawImage(frames[sheet], drawX - tX - sprite.cells[spriteCell] + 1 + 2 * i - 4,
						drawY + 1 - rowY, 0);
			}
		} else {
			int drawX = cx - sprite.cells[spriteCell + 2];
			int drawY = cy - (sprite.cells[spriteCell + 3] - p);
			g.setClip(0, 1, 120, 128);
			// A cell starting left of the screen gets a clip narrowed by the overhang.
			if (drawX - 4 >= 0) {
				g.clipRect(drawX - 4, drawY + 1,
						sprite.cells[spriteCell], sprite.cells[spriteCell + 1]);
			} else {
				g.clipRect(0, drawY + 1,
						sprite.cells[spriteCell] + drawX - 4, sprite.cells[spriteCell + 1]);
			}
			g.drawImage(frames[sheet], drawX - tX - 4, drawY + 1 - rowY, 0);
		}

		g.translate(0, GameCanvas.instance.scrollY);

		// While paused, animation stops unless flags bit 0x10 is set.
		if (GameCanvas.paused && (flags & 0x10) == 0) return;
		// Flags bit 8 is set while on a ladder, so the animation does not advance here;
		// handleLadder steps frameStep by hand only while the player climbs.
		if ((flags & 8) != 0) return;
		// A zero duration holds the step. Otherwise frameTick counts up to the duration, then the
		// step advances and wraps to 0 after the last.
		if (sprite.segments[4 * (sprite.groups[(frame << 1) + 1] + frameStep) + 1] == 0)
			return;
		this.frameTick++;
		if ((sprite.segments[4 * (sprite.groups[(frame << 1) + 1] + frameStep) + 1] & 0xFF) > frameTick)
			return;
		frameTick = 0;
		++frameStep;
		if (sprite.groups[(frame << 1)] > frameStep)
			return;
		frameStep = 0;
	}

	/**
	 * Grab edges 680, 808 and 744; checkLedge also accepts 872.
	 */
	private boolean isGrabEdge(int tile) {
		if (tile == 680)
			return true;
		if (tile == 808)
			return true;
		if (tile == 744)
			return true;
		return false;
	}

	/**
	 * Solid for standing and falling. Unlike isSideWall, it includes the ladder tops 1000 and 296
	 * and tile 616, and excludes -1 and -2.
	 */
	public static boolean isBlocked(int tile) {
		if (tile == 552) return true;
		if (tile == 680) return true;
		if (tile == 808) return true;
		if (tile == 1000) return true;
		if (tile == 296) return true;
		if (tile == 616) return true;
		return false;
	}

	private boolean isSideWall(int tile) {
		if (tile == 552) return true;
		if (tile == 680) return true;
		if (tile == 808) return true;
		if (tile == -2) return true;
		if (tile == -1) return true;
		return false;
	}
	
	/**
	 * The hang, air-catch and climb frames, in which applyDamage keeps the pose.
	 */
	private boolean isClimbing() {
		return frame == 15 || frame == 34 || frame == 10 || frame == 11;
	}

	/**
	 * Images 0 and 1 are the bright halves of the strip, and 2 and 3 the ones used when visibility
	 * is below 2.
	 */
	public static Image[] frames = new Image[4];

	public boolean active;
	/**
	 * Set while hanging or catching; a fall then stomps after 1 tile. Cleared on landing.
	 */
	public boolean falling;
	/**
	 * Last standing or catch height; -1 marks a stomp, so the landing is damage-free.
	 */
	public int groundY;
	/**
	 * While nonzero, a jump from handleWalk starts at step 2; update counts it down.
	 */
	public int cooldown;
	public int alarmTimer;
	public int invulnerableTimer;
	/**
	 * Bits from the FLAG_ constants below.
	 */
	public int poseFlags;
	/**
	 * Light level 0 to 4 from the last paint.
	 */
	public int visibility;
	/**
	 * Direction of the current move; handleMove uses it to spot the opposite key.
	 */
	public boolean movingLeft = false;
	/**
	 * -1 idle, 0 to 4 while a vertical scroll is delayed, -2 when a redraw is due.
	 */
	public int scrollDelay = -1;
	public boolean inputLocked;

	/**
	 * State numbers dispatched by update.
	 */
	public static final int STATE_WALK = 0;
	public static final int STATE_WALK_START = 1;
	public static final int STATE_MOVE = 2;
	public static final int STATE_AIM = 3;
	public static final int STATE_FIRE = 4;
	public static final int STATE_REACH = 5;
	public static final int STATE_CATCH = 6;
	public static final int STATE_AIR_CATCH = 7;
	public static final int STATE_CLIMB_UP = 8;
	public static final int STATE_JUMP = 9;
	public static final int STATE_ANIMATE = 10;
	public static final int STATE_LOWER = 11;
	public static final int STATE_HIDDEN = 12;
	public static final int STATE_LADDER = 13;
	public static final int STATE_LADDER_ENTER = 14;
	public static final int STATE_RIDING = 15;
	public static final int STATE_DYING = 16;
	public static final int STATE_HANG = 71;

	public static final byte FLAG_CROUCHED = 1; // crouched
	public static final byte FLAG_ARMED = 2; // next action key fires
	public static final byte FLAG_ON_LEDGE = 4; // on ledge
	public static final byte FLAG_NO_PHYSICS = 8; // skip ground and air physics
	public static final byte FLAG_IN_AIR = 16; // in air
}
