import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The player character: action transition table, input, movement, collision,
 * attacks, pickups and drawing.
 */
public final class PlayerController {

	private int stride;
	private byte[] transitions;
	public int action;
	public int animIndex;
	public int facing;
	public int actionTime;
	public Animation[] animations;
	/** Player state (see changeState) and the time spent in it. */
	public int state;
	public int stateTime;

	/** Durations of the special attack phases, in ms. */
	private static final int[] phaseDurations = { 400, 300, 100, 200, 3000, 300 };
	private Animation effectPower = Animation.load("ypow", YuGame.playerYuGfx, 0);

	/** Allocate the transition table, store the animation array, and set the initial action byte. */
	public final void setup(final int w, final int h, final Animation[] anims, final int initialAction) {
		stride = h; transitions = new byte[w * h];
		animations = anims; setAction(initialAction);
	}
	public final void setAction(final int a) {
		// The low five bits pick the animation and bits 5 and 6 the facing: 0x40 faces left, 0x60
		// right. Bit 7 occurs only in table entries.
		action = a; animIndex = a & 0x1F; facing = a & 0x60;
		actionTime = 0; YuGame.gameData[497] = YuGame.gameData[498] = YuGame.gameData[499] = 0;
	}
	/**
	 * The action (from, the row) and the input code (column) wrap to five bits. row * 17 + column
	 * must stay below 15 * 17, so rows run 0..14 and columns 0..16.
	 */
	public final void setTransition(final int from, final int input, final int to) { transitions[((from & 0x1F) * stride) + (input & 0x1F)] = (byte) to; }
	/** Look up the transition for the requested input code; bit 7 switches at once, otherwise only when the animation allows it. */
	public final void requestAction(final int input) {
		int entry, column; final int side; boolean flip = false;
		column = input & 0x1F; side = input & 0x60;
		// When facing 0x60 the table is read mirrored. A 0x40 request moves one column right, a
		// 0x60 request one column left, and the result's facing is swapped by ^0x20 (0x40 and
		// 0x60).
		if (facing == 0x60) { if (side == 0x40) column += 1; else if (side == 0x60) column -= 1; flip = true; }
		// Rows are the animation index and columns the low five bits of the input code, so
		// setTransition(64,65,...) writes row 0, column 1. The bytes are signed: a stored 193 reads
		// back as -63, yet entry & 0x7F still gives 0x41 and bit 7 still tests as set.
		if ((entry = transitions[(animIndex * stride) + (column & 0x1F)]) == 0) return; if (flip) entry ^= 0x20;
		final int newAction = entry & 0x7F; final boolean ended = (YuGame.gameData[499] & 0xF) == 2;
		// A bit-7 entry switches at once; any other waits until the low nibble of gameData[499] is
		// 2. Slots 497..499 are zeroed even when the action is unchanged, which restarts the
		// animation, but actionTime is only reset on a real change.
		if ((ended || (entry & 0x80) != 0x00)) { if (newAction != action) actionTime = 0; action = newAction; animIndex = newAction & 0x1F; facing = newAction & 0x60; YuGame.gameData[497] = YuGame.gameData[498] = YuGame.gameData[499] = 0; }
	}
	public final void advanceAnim(final int dt) { animations[animIndex].update(YuGame.gameData, 497, dt); actionTime += dt; }
	public final void drawAt(final int dx, final int dy) { animations[animIndex].draw(YuGame.gameData, 497, dx, dy, facing == 0x40 ? 4 : 0); }
	/**
	 * The low poses 4, 5 and 8 are 20 px tall, so they fit under ceilings that stop the 39 px
	 * standing box.
	 */
	public final int getHeight() { switch (animIndex) { case 0x4: case 0x5: case 0x8: return 20; default: return 39; } }
	
	public int posX, posY, velX, velY;
	private int timer, holdTime, throwKind, inputCode, jumpKind, peakY, fallDist, phaseIndex;
	// specialTime: time in the special attack; phaseIndex: its current phase; phaseTime: time in it
	private int specialTime, phaseTime;
	private boolean finished, onGround, droppingThrough, steered;
	private int prevFrame, lastCollision, prevKey, keyMask;
    
	public PlayerController() {
		Animation a0 = Animation.load("ystand", YuGame.playerYuGfx, 1);
		Animation a1 = Animation.load("ywalk", YuGame.playerYuGfx, 1);
		Animation a2 = Animation.load("yjump", YuGame.playerYuGfx, 1);
		Animation a3 = Animation.load("ythros", YuGame.playerYuGfx, 1);
		Animation a4 = Animation.load("yroll", YuGame.playerYuGfx, 1);
		Animation a5 = Animation.load("ycrouc", YuGame.playerYuGfx, 1);
		Animation a6 = Animation.load("yland", YuGame.playerYuGfx, 1);
		Animation a7 = Animation.load("yfall", YuGame.playerYuGfx, 1);
		Animation a8 = Animation.load("ythroc", YuGame.playerYuGfx, 1);
		Animation a9 = Animation.load("yslash", YuGame.playerYuGfx, 1);
		Animation a10 = Animation.load("ydead", YuGame.playerYuGfx, 1);
		Animation a11 = Animation.load("yslasc", YuGame.playerYuGfx, 1);
		Animation a12 = Animation.load("yjumpt", YuGame.playerYuGfx, 1);
		// Entries 10 and 12 reuse the landing animation, and entry 14 is the dying one used by
		// setAction(0xE | facing).
		setup(15, 17, new Animation[]{a0,a1,a2,a3,a4,a5,a6,a7,a8,a9,a6,a11,a6,a12,a10}, 0x60);
		// Action transition table: row = current animation, column = requested input code,
		// value = the new action byte (bit 7 = switch immediately).
		setTransition(64,0, 64); setTransition(64,65, 193); setTransition(64,98, 224);
		setTransition(64,3, 194); setTransition(64,68, 194); setTransition(64,101, 226);
		setTransition(64,9, 195); setTransition(64,71, 196); setTransition(64,104, 228);
		setTransition(64,6, 197);
		setTransition(64,12, 198);
		setTransition(64,13, 199);
		setTransition(64,14, 201);
		setTransition(64,10, 204);
		setTransition(65,0, 192); setTransition(65,65, 65); setTransition(65,98, 225);
		setTransition(65,3, 194); setTransition(65,68, 194); setTransition(65,101, 226);
		setTransition(65,11, 65);
		setTransition(65,9, 195);
		setTransition(65,6, 197);
		setTransition(65,13, 199);
		setTransition(65,14, 201);
		setTransition(65,10, 204);
		setTransition(65,71, 196); setTransition(65,104, 228);
		setTransition(66,0, 66); setTransition(66,13, 199);
		setTransition(66,16, 203);
		setTransition(66,9, 205);
		setTransition(67,0, 64); setTransition(67,9, 67);
		setTransition(67,98, 96);
		setTransition(69,0, 69); setTransition(69,71, 196); setTransition(69,104, 228);
		setTransition(69,3, 192); setTransition(69,65, 193); setTransition(69,98, 229);
		setTransition(69,12, 198);
		setTransition(69,9, 200);
		setTransition(69,13, 199);
		setTransition(69,10, 204);
		setTransition(70,0, 66); setTransition(70,13, 199);
		setTransition(71,0, 71);
		setTransition(71,11, 202); setTransition(71,9, 205);
		setTransition(72,0, 69); setTransition(72,9, 72); setTransition(72,98, 96);
		setTransition(68,0, 69); setTransition(68,71, 68); setTransition(68,13, 199);
		setTransition(68,6, 69);
		setTransition(73,0, 65); setTransition(73,13, 199);
		setTransition(74,0, 64);
		setTransition(78,0, 192);
		setTransition(75,0, 192);
		setTransition(75,13, 71);
		setTransition(76,0, 192);
		setTransition(76,10, 76);
		setTransition(76,6, 69);
		setTransition(77,0, 192);
		setTransition(77,11, 202);
		setTransition(77,13, 71);
		setTransition(77,3, 66);
	}
	
	/**
	 * After release the instance cannot be reused; any method touching transitions or animations
	 * throws NullPointerException.
	 */
	public final void release() {
		transitions = null;
		for(int a=0; a<animations.length; a++) { animations[a].release(); animations[a] = null; }
		animations = null;
		effectPower.release(); effectPower = null;
	}
	
	/** Enter a new player state, running its entry actions, and zero stateTime. */
	public final void changeState(int next) {
		switch (next) {
			case 1: if (fallDist > 114) applyFallDamage(); break;
			case 2: velX = velY = 0;
				setAction(0xE | facing); YuGame.isCameraLocked = true; DisplayHost.playTrack(2); break;
			// When coming from state 2, this event was already posted on entering it.
			case 3: YuGame.lifeCount--; YuGame.scoreBoardDirty = true; if (state != 2) DisplayHost.playTrack(2); break;
			case 4: velX = 0; YuGame.superPowerCount--; YuGame.scoreBoardDirty = true;
				YuGame.gameData[587] = YuGame.gameData[588] = YuGame.gameData[589] = 0; specialTime = 0; finished = false; setAction(0xC | facing); YuGame.isCameraLocked = false; break;
			case 6: // respawn at the last reached pad, then continue in state 0
				setAction(0x60); velX = 0; velY = 0;
				// The respawn point is the pad's horizontal midpoint and its bottom: left 100,
				// right 140 gives posX 120.
				if (YuGame.checkpoint >= 0) { final int b = 228 + (YuGame.checkpoint * 4); posX = YuGame.gameData[b + 0] + ((YuGame.gameData[b + 2] - YuGame.gameData[b + 0]) >> 1); posY = YuGame.gameData[b + 3]; }
				holdTime = 0; peakY = posY; fallDist = 0; onGround = true; droppingThrough = false; YuGame.scoreBoardDirty = true;
				YuGame.cameraX = posX; YuGame.cameraY = (posY - 22); YuGame.isCameraLocked = false; YuGame.cameraTargetY = -1; YuGame.cameraAnchorY = YuGame.cameraY;
				YuGame.isTransitionActive = true; YuGame.transitionAlpha = 256; YuGame.transitionSpeed = -16; YuGame.transitionUseWholeScreen = false;
				// State 6 exists only for these entry actions; the stored state is 0.
				YuGame.clearPickups(); YuGame.clearProjectiles(); next = 0; break;
			default: break;
		}
		state = next; stateTime = 0;
	}
	
	/** Tick the player state machine. */
	public final void update(final int dt) {
		int next = -1;
		stateTime += dt;
		// The box is 20 px wide and centred on posX. Its bottom is posY and its height comes from
		// getHeight.
		GameScreen.viewLeft = posX - 10; GameScreen.viewRight = posX + 10; GameScreen.viewBottom = posY; GameScreen.viewTop = posY - getHeight() + 1;
		switch(state) {
			case 0: case 5: {
				// remember the respawn pad the player touches
				for (int pad = 0, i = 228; pad < YuGame.triggerZoneCount; pad++, i += 4) {
					// The stored pad is skipped, so only a different pad moves the respawn point;
					// the first overlapping pad wins.
					if (pad == YuGame.checkpoint) continue;
					GameScreen.maxLeft = YuGame.gameData[i + 0]; GameScreen.maxTop = YuGame.gameData[i + 1];
					GameScreen.minRight = YuGame.gameData[i + 2]; GameScreen.minBottom = YuGame.gameData[i + 3];
					if(GameScreen.isInView()) { YuGame.checkpoint = pad; break; }
				}
				// touching an exit area ends the level
				for(int i = 268, grab = 0; grab < YuGame.markerZoneCount; grab++) {
					GameScreen.maxLeft = YuGame.gameData[i++]; GameScreen.maxTop = YuGame.gameData[i++]; GameScreen.minRight = YuGame.gameData[i++]; GameScreen.minBottom = YuGame.gameData[i++];
					// Returning skips changeState and leaves the player's state as it is.
					if(GameScreen.isInView()) { YuGame.pendingGameState = 2; return; }
				}
				velY += 3;
				if (velY > 11) velY = 11;
				// This must be read before advanceAnim. throwProjectile compares it with the new
				// frame counter; read afterwards, both would be equal and nothing would ever be
				// thrown.
				prevFrame = YuGame.gameData[498];
				// advanceAnim runs before handleInput, so actionTime is 0 in the velocity switch
				// only on the tick the action changed. Jump and slash launch speeds rely on this
				// to apply once.
				advanceAnim(dt);
				handleInput();
				onGround = moveAndCollide();
				if (onGround) {
					velX = 0;
					if (fallDist > 114) {
						applyFallDamage();
						if (YuGame.health > 0) { setAction(0xA | facing); timer = 2000; next = 5; DisplayHost.playTrack(3); break; }
						next = 2; break;
					}
				}
				boolean crouched = false;
				switch (animIndex) {
					case 3: case 13: throwProjectile(); break;
					case 4: case 5: crouched = true; break;
					case 8: crouched = true; throwProjectile(); break;
					case 9: if (YuGame.gameData[498] == 0) YuGame.addAttackBox(facing == 0x40 ? GameScreen.viewRight - 52 : GameScreen.viewLeft, GameScreen.viewBottom - 42, 52, 42, 0, 1, posX, velX, -1); break;
					case 11: if (YuGame.gameData[498] >= 2) YuGame.addAttackBox(facing == 0x40 ? GameScreen.viewRight - 57 : GameScreen.viewLeft, GameScreen.viewTop + 17, 57, 32, 0, 1, posX, velY, -1); break;
					case 12: next = 4; break;
					default: break;
				}
				if (crouched) { holdTime += dt; if (holdTime > 1500) YuGame.isCameraLocked = true; }
				else { holdTime = 0; YuGame.isCameraLocked = false; }
				if (lastCollision == 16) { next = 3; break; }
				if (state == 0) {
					if (animIndex != 2 && (lastCollision & 0x20) != 0) { takeHit(1, 0); next = 1; }
					break;
				}
				// state 5: invulnerable until the timer runs out
				timer -= dt;
				if (timer < 0) next = 0;
				break;
			}
			case 1: // knocked back
				velY += 3;
				if (velY > 11) velY = 11;
				advanceAnim(dt);
				onGround = moveAndCollide();
				if (onGround) {
					velX = 0;
					// A knockback always ends on landing: state 5 for 2000 ms while health is above
					// 0, otherwise state 2.
					if (fallDist > 114) { applyFallDamage(); DisplayHost.playTrack(3); }
					if (YuGame.health > 0) { timer = 2000; next = 5; break; }
					next = 2; break;
				}
				if (velY < 0) setAction(2 | facing); else setAction(7 | facing);
				if (16 == GameScreen.getRangeFlagsX(GameScreen.viewLeft, GameScreen.viewBottom, GameScreen.viewRight, 16)) next = 3;
				break;
			case 2: // dying animation
				advanceAnim(dt);
				if(stateTime > animations[animIndex].duration) next = 3;
				break;
			case 3: // dead: respawn, or hand over to the game
				velY += 3; if(velY > 11) velY = 11;
				onGround = moveAndCollide();
				if (stateTime > 3000) {
					if (YuGame.lifeCount > 0) {
						for (int i = 0; i < YuGame.entities.length; i++) { final Enemy e = YuGame.entities[i]; if (e.type != 3 || (e.phase != 0x4 && e.phase != 0x3)) e.setPhase(8); }
						YuGame.health = YuGame.getStartHealth(0); next = 6; break;
					}
					// The player stays in state 3, so after 3000 ms this branch runs again every
					// tick.
					if (YuGame.credits > 0) { YuGame.pendingGameState = 3; break; }
					YuGame.pendingGameState = 4;
				}
				break;
			case 4: // special attack
				advanceAnim(dt);
				if (!finished) {
					phaseTime = specialTime; phaseIndex = 0;
					// Example: specialTime 750 gives 750-400 = 350 > 300, so phaseTime is 50 and
					// phaseIndex 2. Because of >, a time exactly on a boundary stays in the
					// earlier phase. The durations sum to 4300 ms, so phaseIndex reaches 6
					// together with the exit check below.
					while (phaseIndex < phaseDurations.length && phaseTime > phaseDurations[phaseIndex]) { phaseTime -= phaseDurations[phaseIndex]; phaseIndex++; }
					switch (phaseIndex) {
						// Phase 3 lasts from 800 to 1000 ms and adds a hitbox over the whole view,
						// plus 44 px on each side, every tick.
						case 3: // hits everything on screen
							YuGame.addAttackBox(YuGame.cameraLeft - 44, YuGame.cameraTop - 22, YuGame.cameraWidth + 88, YuGame.cameraHeight + 44, 0, 4, posX, velX, -1); break;
						case 4: effectPower.update(YuGame.gameData, 587, dt); break;
						case 6: finished = true; break;
						default: break;
					}
					specialTime += dt;
				}
				inputCode = 10;
				// The player stands (code 0) if there is room for the 39 px height, otherwise
				// crouches (code 6). Either way 2000 ms of state 5 follow.
				if(stateTime > 4300) {
					boolean headroom = 0 == GameScreen.getRangeFlagsX(GameScreen.viewLeft, GameScreen.viewBottom - 39 + 1, GameScreen.viewRight, 1);
					if (headroom) inputCode = 0; else inputCode = 6;
					timer = 2000; next = 5;
				}
				requestAction(inputCode); break;
			default: break;
		}
		if(next >= 0) changeState(next);
	}

	/** Take damage and get knocked back; direction &lt; 0 pushes left, &gt; 0 right, 0 straight up. */
	public final void takeHit(final int damage, final int direction) {
		YuGame.health -= damage;
		int face = facing;
		velX = 0;
		if (direction < 0) { velX = -6; face = 0x60; }
		else if (direction > 0) { velX = 6; face = 0x40; }
		// With direction 0 the facing is kept and there is no sideways speed.
		velY = -14;
		setAction(2 | face);
		DisplayHost.vibrate(200);
		DisplayHost.playTrack(3);
		YuGame.scoreBoardDirty = true;
	}
	
	/** Apply a collected pickup to the player. */
	public final void applyPickup(final int kind) {
		switch (kind) {
			case 6: YuGame.addScore(250, true); break;
			case 1: YuGame.bombCount++; if(YuGame.bombCount > 9) YuGame.bombCount = 9; break;
			case 3: YuGame.lifeCount++; if(YuGame.lifeCount > 9) YuGame.lifeCount = 9; break;
			case 2: YuGame.health = YuGame.getStartHealth(0); break;
			case 4: YuGame.health++; final int maxHealth = YuGame.getStartHealth(0); if (YuGame.health > maxHealth) YuGame.health = maxHealth; break;
			// The timer is set first, and changeState has no entry action for state 5, so 8000 ms
			// of invulnerability follow.
			case 5: timer = 8000; changeState(5); break; // temporary invulnerability
			default: break;
		}
		YuGame.scoreBoardDirty = true;
		DisplayHost.playTrack(4);
	}
	
	/** Draw the player and, during the special attack, its light effects. */
	public final void render() {
		final int px = posX - YuGame.cameraLeft, py = posY - YuGame.cameraTop + 11;
		switch (state) {
			case 4:
				final Graphics g = DisplayHost.graphics; g.setColor(0xFFFFFF);
				switch (phaseIndex) {
					case 0: final int s = GameScreen.interpolate(2, 14, phaseTime, phaseDurations[0]), d = GameScreen.interpolate(2,  4, phaseTime, phaseDurations[0]); g.fillArc(px - (s >> 1), py - (d >> 1), s, d, 0, 360); drawAt(px, py); break;
					case 1: final int w1 = GameScreen.interpolate(14, 56, phaseTime, phaseDurations[1]), h1 = GameScreen.interpolate( 3, 14, phaseTime, phaseDurations[1]); g.fillArc(px - (w1 >> 1), py - (h1 >> 1), w1, h1, 0, 360);
						g.fillRect(px - (w1 >> 1), 0, w1, GameScreen.interpolate(0, py, phaseTime, phaseDurations[1])); drawAt(px, py); break;
					case 2: final int w2 = GameScreen.interpolate(56, 70, phaseTime, phaseDurations[2]); g.fillArc(px - (w2 >> 1), py - 7, w2, 14, 0, 360); g.fillRect(px - 28, 0, 56, py); drawAt(px, py); break;
					case 3: // full-screen flash
						g.fillRect(0, 0, YuGame.cameraWidth, YuGame.cameraHeight); break;
					case 4: // colored light column with the effect sprite drawn both ways
						// Four layers shade from the base colour toward white, widest first;
						// phaseTime % 3 adds 0 to 2 px of flicker.
						for(int i=0; i <= 3; i++) { g.setColor(GameScreen.interpolate(0, 255, i, 3), GameScreen.interpolate(153, 255, i, 3), GameScreen.interpolate(221, 255, i, 3)); final int bw = 54+(3-i)*4+(phaseTime%3); g.fillArc(px - (bw >> 1), py - 7, bw, 14, 0, 360); g.fillRect(px - (bw >> 1), 0, bw, py); }
						effectPower.draw(YuGame.gameData, 587, px, py, 0); effectPower.draw(YuGame.gameData, 587, px, py, 4); break;
					case 5:
						final int w5 = GameScreen.interpolate(56,14,phaseTime,phaseDurations[5]), d5 = GameScreen.interpolate(14, 3,phaseTime, phaseDurations[5]); g.fillArc(px - (w5 >> 1), py - (d5 >> 1), w5, d5, 0, 360);
						g.fillRect(px - (w5 >> 1), 0, w5, GameScreen.interpolate(py,0,phaseTime,phaseDurations[5])); drawAt(px, py); break;
					default: break;
				}
				break;
			case 5: // blink while invulnerable
				// Visible for 100 ms, hidden for 100 ms.
				if (0 == stateTime / 100 % 2) drawAt(px, py);
				break;
			case 1:
				// The first 200 ms of a knockback show the hit sprites instead of the player.
				if(stateTime <= 200) { drawHitIcons(); } else drawAt(px, py);
				break;
			default: drawAt(px, py); break;
		}
	}
	
	/** Draw the two hit sprites shown at the start of a knockback. */
	private void drawHitIcons() {
		final int hi, lo; if(facing == 0x60) { hi = 19; lo = 20; } else { hi = 21; lo = 22; }
		int x = posX - 10 - YuGame.cameraLeft; final int y = posY - 54 + 11 - YuGame.cameraTop;
		YuGame.weaponGfx.drawFrame(hi, x, y);
		if(facing == 0x40) x += 32; else x -= 8;
		YuGame.weaponGfx.drawFrame(lo, x, y + 8);
	}

	/** Move by the current velocity against the map; returns true when landing on the ground. */
	private boolean moveAndCollide() {
		// Falling probes at the new feet position; rising probes above the head.
		int dy = ((velY > 0) ? (posY + velY) : (GameScreen.viewTop + velY));
		lastCollision = GameScreen.getRangeFlagsX(GameScreen.viewLeft, dy, GameScreen.viewRight, 255);
		boolean blocked = false;
		switch(lastCollision&0x7) {
			case 0: droppingThrough = false; break;
			// droppingThrough is set by the drop-through input and cleared once the probed rows
			// have no flags, so only one platform is passed. Otherwise this falls into case 4.
			case 2: if (velY > 0 && droppingThrough) break;
			// Flags 4 and 6, and flag 2 unless dropping through, stop only a downward move that
			// reaches a 22 px row boundary. posY 40 with velY 5 gives 44 >= 40 and blocks; posY 45
			// gives 44 < 45 and passes.
			case 4: case 6: if ((velY > 0) && (((posY + velY) / 22) * 22) >= posY) blocked = true; break;
			default: blocked = true; break;
		}
		boolean landed = false;
		if (blocked) {
			// Only a blocked downward move counts as landing; hitting a ceiling just stops
			// vertical speed.
			GameScreen.snapY(velY); posY = GameScreen.viewBottom; if(velY > 0) landed = true; velY = 0;
		} else { posY += velY; GameScreen.viewTop += velY; GameScreen.viewBottom += velY; }
		
		if (velX != 0) {
			final int dx = (velX > 0) ? (GameScreen.viewRight + velX) : (GameScreen.viewLeft + velX);
			// Bits 0x001 and 0x100 block sideways movement. posX is then reset to viewRight - 10,
			// the centre of the 20 px box.
			if ((GameScreen.getRangeFlagsY(dx, GameScreen.viewTop, posY, 255) & 0x101) > 0) {
				GameScreen.snapX(velX); posX = GameScreen.viewRight - 10; velX = 0;
			} else { posX += velX; GameScreen.viewLeft += velX; GameScreen.viewRight += velX; }
		}
		// track the highest point since the last landing to measure the fall
		if(posY < peakY) { peakY = posY; fallDist = 0; } else { fallDist = posY - peakY; }
		if(landed) peakY = posY;
		return landed;
	}

	/** Fall damage: the longer the fall, the more health is lost. */
	private void applyFallDamage() {
		// Falls of 115 to 136 px cost 1 and 137 to 202 cost 2. Longer falls subtract 1000, wiping
		// out any remaining value. Clearing fallDist keeps a fall from being charged twice.
		if (fallDist <= 136) YuGame.health--; else if (fallDist <= 202) YuGame.health -= 2; else YuGame.health -= 1000;
		YuGame.scoreBoardDirty = true; fallDist = 0; peakY = posY;
	}

	/** Release a projectile on the second-to-last frame of a throwing animation. */
	private void throwProjectile() {
		final int frames = animations[animIndex].getFrameCount();
		// A projectile is released once per throw, on the tick the frame counter moves from the
		// second-to-last to the last frame. In low poses it starts 13 px above the feet, otherwise
		// 25 px. throwKind 2 flies flat at 10; others arc at 7 sideways and -13 up.
		if (prevFrame == frames - 2 && YuGame.gameData[498] == frames - 1) {
			if (throwKind == 1) { YuGame.bombCount--; YuGame.scoreBoardDirty = true; }
			int speedX, speedY, lowX, highX;
			if (throwKind == 2) {
				speedX = 10; speedY = 0;
				if (facing == 0x40) { lowX = -29; highX = -30; } else { lowX = 14; highX = 15; }
			} else {
				speedX = 7; speedY = -13;
				if (facing == 0x40) { lowX = -14; highX = -15; } else { lowX = 14; highX = 15; }
			}
			switch (animIndex) {
				case 4: case 5: case 8:
					YuGame.addProjectile(throwKind, 0, posX + lowX, posY - 13, facing == 0x60 ? speedX : -speedX, speedY, -1); break;
				default:
					YuGame.addProjectile(throwKind, 0, posX + highX, posY - 25, facing == 0x60 ? speedX : -speedX, speedY, -1); break;
			}
		}
	}
	
	/** Translate input into the next input code for the transition table, then set the velocity for the resulting animation. */
	private void handleInput() {
		int keys = getKeyMask();
		if (GameState.inputTicks == 0) {
			prevKey = keyMask; keyMask = keys;
		} else if (!GameState.keyHeld || keys != 1 && keys != 2) {
			keys = 0;
		}
		switch (animIndex) {
		case 0:
			if (!onGround) { inputCode = 13; break; }
			chooseAction(keys, true);
			break;
		case 1: {
			if (!onGround) { inputCode = 13; break; }
			final boolean sameKey = keyMask == prevKey;
			final boolean forward = keyMask == (facing == 0x40 ? 1:2);
			final boolean quick = GameState.pressInterval <= 400 && GameState.inputTicks <= 200;
			// quick double tap toward the facing direction
			if (GameState.inputTicks <= 200 && quick && sameKey && forward) { inputCode = 14; break; }
			chooseAction(keys, true);
			break;
		}
		case 2: {
			if (velY > 0) { inputCode = 13; break; }
			final boolean upward = (keyMask == 4) || (keyMask == 8) || (keyMask == 16);
			final boolean wall = 8 == GameScreen.getRangeFlagsX(GameScreen.viewLeft, GameScreen.viewBottom, GameScreen.viewRight, 8);
			final boolean held = actionTime > 100;
			if (held && GameState.inputTicks <= 100 && upward && wall) { inputCode = 16; break; }
			chooseAction(keys, true);
			break;
		}
		case 3: inputCode = 0; break;
		case 4:
			if (!onGround) { inputCode = 13; break; }
			inputCode = 0;
			break;
		case 5: {
			final boolean same = prevKey == keyMask;
			final boolean down = keyMask == 32;
			// Pressing down twice quickly over a one-way platform (probe result exactly 2) drops
			// through. droppingThrough keeps moveAndCollide from landing on it.
			if (GameState.pressInterval <= 400 && GameState.inputTicks <= 200 && same && down && GameScreen.getRangeFlagsX(GameScreen.viewLeft, GameScreen.viewBottom + 1, GameScreen.viewRight, 7) == 2) {
				// drop through the platform
				inputCode = 13;
				droppingThrough = true;
				break;
			}
			// Standing needs no flag 1 over the full 39 px height.
			chooseAction(keys, GameScreen.getRangeFlagsX(GameScreen.viewLeft, GameScreen.viewBottom - 39 + 1, GameScreen.viewRight, 1) == 0);
			break;
		}
		case 6: inputCode = 0; break;
		case 7:
			if (onGround) { setAction(0 | facing); inputCode = 0; break; }
			chooseAction(keys, true);
			break;
		case 8: inputCode = 0; break;
		case 9: inputCode = 0; break;
		case 10: inputCode = 0; break;
		case 11:
			inputCode = 0;
			if (!onGround) inputCode = 13;
			break;
		case 13:
			if (onGround) { inputCode = 0; break; }
			inputCode = 13;
			if (velY < 0) { inputCode = 3; jumpKind = 3; }
			break;
		default: break;
		}
		requestAction(inputCode);
		switch (animIndex) {
		case 0: velX = 0; break;
		case 1: velX = -4; if(action == 0x61) velX = 4; break;
		case 2: switch(jumpKind) {
			// jumpKind picks the launch: 0 straight up at -17, 1 diagonal at -17 with 4 px
			// sideways, 2 a high jump at -22 without air steering.
			case 0: if (actionTime == 0) { velY = -17; velX = 0; } break;
			case 1: if (actionTime == 0) { steered = false; velY = -17; }
				 if(!steered) { if(facing == 0x60) velX = 4; else velX = -4; } break;
			case 2: if (actionTime == 0) { velY = -22; velX = 0; }
			default: break; }
			if(jumpKind != 2) steerInAir(keys); break;
		case 3: velX = 0; break;
		case 4: if(YuGame.gameData[498] == animations[animIndex].getFrameCount() - 1) {
					velX = 0; break; }
			velX = 6; if(action == 0x44) velX = -6; break;
		case 5: velX = 0; break;
		case 6: jumpKind = 2; break;
		case 7: steerInAir(keys); break;
		case 8: velX = 0; break;
		case 9: velX = 0; if (YuGame.gameData[498] == 0) { velX = 14; if(facing == 0x40) velX = -14; } break;
		case 10: velX = 0; break;
		case 11: if(actionTime == 0) velY = -13; velX = 4; if(facing == 0x40) velX = -4; break;
		default: break;
		}
	}

	/** Pick the input code for a key mask; canStand is false when there is no room to stand up. */
	private void chooseAction(final int keys, final boolean canStand) {
		inputCode = 0;
		switch (keys) {
		case 1:
			if (canStand) { inputCode = 65; return; }
			// With no room to stand, left or right requests the crouch column; if already
			// crouched, the crawl action is set directly.
			requestAction(6);
			if (animIndex == 5) { setAction(69); return; }
			break;
		case 2:
			if (canStand) { inputCode = 98; return; }
			requestAction(6);
			if (animIndex == 5) { setAction(101); return; }
			break;
		case 4:
			if (canStand) {
				inputCode = 3; jumpKind = 0;
				// Jumping within 500 ms of a crouch requests the high jump.
				if (animIndex == 5 && actionTime <= 500) { inputCode = 12; jumpKind = 2; return; }
			}
			break;
		case 8:
			if (onGround) {
				if (canStand) {
					inputCode = 68; jumpKind = 1;
					if (animIndex == 5) { setAction(64); inputCode = 0; return; }
					break;
				}
				setAction(69); inputCode = 0; return;
			}
			break;
		case 16:
			if (onGround) {
				if (canStand) {
					inputCode = 101; jumpKind = 1;
					if (animIndex == 5) { setAction(96); inputCode = 0; return; }
					break;
				}
				setAction(101); inputCode = 0; return;
			}
			break;
		case 32: inputCode = 6; return;
		case 64: inputCode = 71; return;
		case 128: inputCode = 104; return;
		case 256: throwKind = 2; inputCode = 9; return;
		case 512: if(YuGame.superPowerCount > 0) { inputCode = 10; return; } break;
		case 1024: if(YuGame.bombCount > 0) { throwKind = 1; inputCode = 9; } break;
		default: break;
		}
	}
	
	/** Steer horizontally while airborne: faster toward the facing direction, slower against it. */
	private void steerInAir(final int keys) {
		int dir;
		if(keys == 1) dir = -1; else if(keys == 2) dir = 1;
		else return;
		steered = true;
		int facingDir = 1; if (facing == 0x40) facingDir = -1;
		// Air steering is 4 px per tick toward the facing and 2 against it. For example, key 1
		// while facing 0x40 gives -4.
		if (facingDir * dir == 1) velX = 4; else velX = 2;
		velX *= dir;
	}
	
	/** Map the current key code to the player's key mask. */
	private int getKeyMask() {
		// Keys 4 and 6 move, 2 jumps, 1 and 3 jump diagonally, 8 crouches, and 7 and 9 roll. Keys
		// 5 and 0 both request code 9, with throwKind 2 and 1. # spends a super power on the
		// special attack.
		int mask = 0; final int key = GameState.keyCode;
		switch(key) {
		case Canvas.KEY_POUND: mask = 512; break;
		case Canvas.KEY_NUM0: mask = 1024; break;
		case Canvas.KEY_NUM1: mask = 8; break;
		case Canvas.KEY_NUM2: mask = 4; break;
		case Canvas.KEY_NUM3: mask = 16; break;
		case Canvas.KEY_NUM4: mask = 1; break;
		case Canvas.KEY_NUM5: mask = 256; break;
		case Canvas.KEY_NUM6: mask = 2; break;
		case Canvas.KEY_NUM7: mask = 64; break;
		case Canvas.KEY_NUM8: mask = 32; break;
		case Canvas.KEY_NUM9: mask = 128; break;
		default: {
			// An exception from getGameAction leaves mask 0.
			int act = 0; try { act = DisplayHost.canvas.getGameAction(key); } catch (Exception e) { }
			switch(act) { case Canvas.UP: mask = 4; break; case Canvas.LEFT: mask = 1; break; case Canvas.RIGHT: mask = 2; break; case Canvas.DOWN: mask = 32; break; case Canvas.FIRE: mask = 256; break; default: break; }
			break;
		}
		}
		return mask;
	}
}
