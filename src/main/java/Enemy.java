/*
 * Runs one enemy of type 1, 2 or 3. Each update first tests the enemy's box against the camera
 * area and the camera, then runs that type's phase machine, which moves the enemy, spawns
 * projectiles and registers attack boxes with YuGame; draw renders the enemy according to its
 * phase. Animation progress is kept in three slots of the shared YuGame.gameData array starting at
 * 500 + 3 × index, so each live enemy needs its own index. The update methods load GameScreen's
 * static view box with the enemy's body before calling moveWithCollision or addAttackBox, so those
 * statics are scratch state that is valid only within one update call. Every phase change resets
 * stateTime, and phase 8 restores the start health and resolves to phase 0 at the home position.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy {
    /**
     * baseAnim is variant 0 and altAnim is variant 1. Only type 1 loads altAnim, so for types 2
     * and 3 selecting variant 1 would leave currentAnim null.
     */
    private Animation baseAnim, altAnim;
    public Animation currentAnim;

    /**
     * phase 0 waits at home, 1 acts, 2 follows a hit, 3 plays the explosion and 4 is left alone by
     * the archer and soldier switches; phases 5 to 7 are boss-only, and 8 is a reset that becomes
     * 0. stateTime counts dt since the last phase change.
     */
    public int type, variant, bufOffset, dropItem, phase, stateTime;
    /**
     * x is the horizontal centre and y the bottom row of the body that moveWithCollision moves,
     * because each update sets viewBottom to y.
     */
    public int x, y, vx, vy, health;
    /**
     * inView is true when the box overlaps the YuGame.cameraArea rectangle. active is set only
     * inside that case, when the box also overlaps the camera rectangle, and draw requires it.
     */
    private boolean inView;
    public boolean active;
    /**
     * The position given to the constructor. Phases 0 and 8 return here, and boss phase 6 picks
     * random spots around it.
     */
    private int homeX, homeY;
    /**
     * Accumulates dt while the player is within archer range. Above 500 it starts a firing cycle.
     */
    private int idleTimer;
    /**
     * Shots fired in the current archer firing cycle. It is reset to 0 when a cycle starts, and a
     * cycle ends after three.
     */
    private int shotCount;

    /**
     * collideFlags holds the last vertical probe and wallFlags the last horizontal probe.
     * wallFlags keeps its previous value in frames where vx is 0.
     */
    private int collideFlags, wallFlags;

    /**
     * Offsets from x/y used only by the visibility tests in update. They are wider than the
     * collision body that the update methods load into GameScreen.
     */
    private int boxLeft, boxTop, boxRight, boxBottom;

    public final void setVariant(int variant, int faceDir) {
        if (variant == 0) {
            this.currentAnim = this.baseAnim;
        } else {
            this.currentAnim = this.altAnim;
        }
        // Reset this enemy's animation state slots
        int offset = this.bufOffset;
        YuGame.gameData[offset] = 0;
        YuGame.gameData[offset + 1] = 0;
        YuGame.gameData[offset + 2] = 0;
        this.variant = variant;
        this.facing = faceDir;
    }

    public Enemy(int type, int index, int dropItem, int x, int y) {
        // Index 4 gives offset 512 and slots 512 to 514. Two enemies with the same index would
        // overwrite each other's animation state.
        this.bufOffset = 500 + index * 3;
        this.type = type;
        this.phase = 0;
        this.x = x;
        this.y = y;
        // Health starts from YuGame.getStartHealth for this type. Each phase-8 reset restores the
        // same value.
        this.health = YuGame.getStartHealth(type);
        this.dropItem = dropItem;
        this.homeX = x;
        this.homeY = y;
        switch (type) {
            case 1:
                this.baseAnim = Animation.load("earch2", YuGame.enemyArcherGfx, 1);
                this.altAnim = Animation.load("earch1", YuGame.enemyArcherGfx, 1);
                break;
            case 2:
                this.baseAnim = Animation.load("esold", YuGame.enemySoldierGfx, 0);
                break;
            case 3:
                this.baseAnim = Animation.load("eboss", YuGame.enemyBossGfx, 0);
                break;
        }
        this.setVariant(0, 0);
        this.initBox();
    }

    /**
     * The copy takes the source's phase, health, variant and facing, and holds the very same
     * Animation objects. Calling release on either enemy therefore calls Animation.release on
     * objects the other still references.
     */
    public Enemy(Enemy source, int index, int dropItem, int x, int y) {
        this.bufOffset = 500 + index * 3;
        this.type = source.type;
        this.phase = source.phase;
        this.x = x;
        this.y = y;
        this.homeX = x;
        this.homeY = y;
        this.health = source.health;
        this.dropItem = dropItem;
        this.baseAnim = source.baseAnim;
        this.altAnim = source.altAnim;
        // stateTime, idleTimer and shotCount are not copied, so they start at Java's default of 0.
        this.setVariant(source.variant, source.facing);
        this.initBox();
    }

    /**
     * After this currentAnim is null, so the enemy must not be updated or drawn in a phase that
     * uses its animation.
     */
    public final void release() {
        if (this.baseAnim != null) {
            this.baseAnim.release();
        }

        if (this.altAnim != null) {
            this.altAnim.release();
        }

        this.baseAnim = null;
        this.altAnim = null;
        this.currentAnim = null;
    }

    /**
     * Dispatches to the type's state setter; any other type is ignored.
     */
    public final void setPhase(int phase) {
        switch (this.type) {
            case 1:
                this.setArcherState(phase);
                break;
            case 2:
                this.setSoldierState(phase);
                break;
            case 3:
                this.setBossState(phase);
        }
    }

    /**
     * stateTime advances before the visibility tests, so even a frame that returns early counts
     * toward phase timers.
     */
    public final void update(int dt) {
        this.stateTime += dt;

        // For an archer at x = 200 (boxLeft -19, boxRight 19), the horizontal part holds when 181
        // ≤ cameraAreaEndX and 219 ≥ cameraAreaStartX.
        this.inView = this.x + this.boxLeft <= YuGame.cameraAreaEndX
                && this.x + this.boxRight >= YuGame.cameraAreaStartX
                && this.y + this.boxTop <= YuGame.cameraAreaEndY
                && this.y + this.boxBottom >= YuGame.cameraAreaStartY;

        if (!this.inView) {
            this.active = false;
            // Outside the area, a waiting enemy does nothing, but any other phase keeps running
            // while it is off-screen.
            if (this.phase == 0) {
                return;
            }
        } else {
            this.active = this.x + this.boxLeft <= YuGame.cameraRight
                    && this.x + this.boxRight >= YuGame.cameraLeft
                    && this.y + this.boxTop <= YuGame.cameraBottom
                    && this.y + this.boxBottom >= YuGame.cameraTop;
            // A waiting archer or soldier that is fully on camera stays frozen, so it moves to
            // phase 1 only in a frame where it is inside the area but off the camera. The boss is
            // excluded because its phase 0 starts on inView alone.
            if (this.phase == 0 && this.active && this.type != 3) {
                return;
            }
        }

        switch (this.type) {
            case 1:
                this.updateArcher(dt);
                break;
            case 2:
                this.updateSoldier(dt);
                break;
            case 3:
                this.updateBoss(dt);
        }
    }

    /**
     * The vertical offsets end at +11 for every type, matching the +11 added to the draw position
     * of archers and soldiers.
     */
    private void initBox() {
        switch (this.type) {
            case 1:
                this.boxLeft = -19;
                this.boxTop = -38;
                this.boxRight = 19;
                this.boxBottom = 11;
                break;
            case 2:
                this.boxLeft = -17;
                this.boxTop = -38;
                this.boxRight = 18;
                this.boxBottom = 11;
                break;
            case 3:
                this.boxLeft = -28;
                this.boxTop = -80;
                this.boxRight = 28;
                this.boxBottom = 11;
        }
    }

    /**
     * 18 matches the width of the view box and attack box that archers and soldiers use; an
     * unknown type gives 0.
     */
    public final int getWidth() {
        int width = 0;
        switch (this.type) {
            case 1:
            case 2:
                width = 18;
                break;
            case 3:
                width = 22;
        }

        return width;
    }

    /**
     * An archer's height follows its variant: 22 while watching and 35 while firing, the same
     * heights its view box uses.
     */
    public final int getHeight() {
        int height = 0;
        switch (this.type) {
            case 1:
                height = this.variant == 0 ? 22 : 35;
                break;
            case 2:
                height = 35;
                break;
            case 3:
                height = 84;
        }

        return height;
    }

    /**
     * This relies on the caller having loaded GameScreen's view bounds with this enemy's box. Both
     * x/y and that box are moved together, so later addAttackBox calls see the moved box. Returns
     * true only when downward motion was stopped.
     */
    private boolean moveWithCollision() {
        boolean grounded = false;

        boolean yBlocked;
        if (this.vy > 0) {
            // The downward probe covers the row the feet would reach, across the body's width.
            this.collideFlags = GameScreen.getRangeFlagsX(GameScreen.viewLeft, this.y + this.vy, GameScreen.viewRight, 255);
            yBlocked = (this.collideFlags & 1) != 0;
            // Flags 2 and 4 stop a fall only when the target row rounds down to a multiple of 22
            // that is at or below y. For y = 100 and vy = 10, 110 / 22 * 22 = 110 ≥ 100, so the
            // fall is blocked; for y = 111, 121 rounds to 110 < 111, so it passes.
            if (!yBlocked && ((this.collideFlags & 2 | this.collideFlags & 4) != 0) && (this.y + this.vy) / 22 * 22 >= this.y) {
                yBlocked = true;
            }
        } else {
            // Moving up, only flag 1 blocks, and the probed row is viewTop shifted by vy.
            this.collideFlags = GameScreen.getRangeFlagsX(GameScreen.viewLeft, GameScreen.viewTop + this.vy, GameScreen.viewRight, 255);
            yBlocked = (this.collideFlags & 1) != 0;
        }

        if (yBlocked) {
            GameScreen.snapY(this.vy);
            // After snapY, y is taken from viewBottom, so the feet end up wherever snapY
            // leaves the box bottom.
            this.y = GameScreen.viewBottom;
            // Only a blocked downward move counts as grounded; hitting a ceiling zeroes vy without
            // landing.
            if (this.vy > 0) {
                grounded = true;
            }
            this.vy = 0;
        } else {
            this.y += this.vy;
            // The view box moves with y so the horizontal probe below tests the new rows.
            GameScreen.viewTop += this.vy;
            GameScreen.viewBottom += this.vy;
        }

        if (this.vx != 0) {
            if (this.vx > 0) {
                // The wall probe runs down the column just beyond the leading edge, from viewTop
                // to the feet row y, after the vertical move.
                this.wallFlags = GameScreen.getRangeFlagsY(GameScreen.viewRight + this.vx, GameScreen.viewTop, this.y, 255);
            } else {
                this.wallFlags = GameScreen.getRangeFlagsY(GameScreen.viewLeft + this.vx, GameScreen.viewTop, this.y, 255);
            }

            if ((this.wallFlags & 256 | this.wallFlags & 1) > 0) {
                GameScreen.snapX(this.vx);
                // snapX adjusts the view box, and x is recentred from it. With viewLeft = x - 8
                // and viewRight = x + 9, the width is 18, half of it is 9, and x = viewRight - 9.
                // The boss box of 22 gives viewRight - 11.
                this.x = GameScreen.viewRight - (GameScreen.viewRight - GameScreen.viewLeft + 1 >> 1);
                this.vx = 0;
            } else {
                this.x += this.vx;
                GameScreen.viewLeft += this.vx;
                GameScreen.viewRight += this.vx;
            }
        }

        return grounded;
    }

    /**
     * Health can go to zero or below here; the phase change is left to the caller. Type 3 only
     * loses health.
     */
    public final void takeHit(int damage, int direction) {
        this.health -= damage;
        switch (this.type) {
            case 1:
                if (direction != 0) {
                    // A negative direction sets facing 1 and a positive one sets facing 0; 0 keeps
                    // the current facing.
                    this.facing = direction < 0 ? 1 : 0;
                }
                break;
            case 2:
                this.vx = 0;
                if (direction < 0) {
                    // Direction 0, as passed from updateSoldier, leaves vx at 0, so the soldier is
                    // only thrown upward.
                    this.vx = -3;
                } else if (direction > 0) {
                    this.vx = 3;
                }

                // Gravity in updateSoldier adds 3 per update up to 10, so vy runs -14, -11, -8,
                // -5, -2, 1, 4, 7, 10.
                this.vy = -14;
                if (direction != 0) {
                    this.facing = direction < 0 ? 1 : 0;
                }
        }

    }

    public final void draw() {
        if (this.active) {
            if (this.type == 3) {
                this.drawBoss();
            } else {
                int sx = this.x - YuGame.cameraLeft;
                // The +11 shifts the drawing anchor down to the box bottom.
                int sy = this.y - YuGame.cameraTop + 11;
                switch (this.phase) {
                    case 1:
                        this.currentAnim.draw(YuGame.gameData,
                                this.bufOffset, sx, sy,
                                this.facing == 1 ? 4 : 0);
                        break;
                    case 2:
                        // For the first 200 time units of phase 2 the hit icons replace the enemy
                        // sprite.
                        if (this.stateTime <= 200) {
                            this.drawHitIcons();
                        } else {
                            this.currentAnim.draw(YuGame.gameData,
                                    this.bufOffset, sx, sy,
                                    this.facing == 1 ? 4 : 0);
                        }
                        break;
                    case 3:
                        // Phases 0 and 4 draw nothing for archers and soldiers.
                        if (this.stateTime < YuGame.effectExplosion.duration) {
                            YuGame.effectExplosion.draw(YuGame.gameData,
                                    this.bufOffset, sx, sy, 0);
                        }
                }
            }
        }
    }

    /**
     * Draws two weaponGfx frames above the enemy's left edge: 19 and 20 when facing 1, otherwise
     * 21 and 22. The second frame sits 8 lower and is shifted 32 right when facing 0, or 8 left.
     */
    private void drawHitIcons() {
        int iconL = 19;
        int iconR = 20;
        if (this.facing != 1) {
            iconL = 21;
            iconR = 22;
        }

        int dx = this.x - (this.getWidth() >> 1) - YuGame.cameraLeft;
        int dy = this.y - 54 + 11 - YuGame.cameraTop;
        YuGame.weaponGfx.drawFrame(iconL, dx, dy);
        dy += 8;
        if (this.facing == 0) {
            dx += 32;
        } else {
            dx -= 8;
        }

        YuGame.weaponGfx.drawFrame(iconR, dx, dy);
    }

    private void setArcherState(int newPhase) {
        switch (newPhase) {
            case 0:
                this.x = this.homeX;
                this.y = this.homeY;
                this.setVariant(0, 0);
                this.vy = 0;
                this.vx = 0;
                break;
            case 1:
                this.idleTimer = 0;
                this.setVariant(0, 0);
                break;
            case 2:
                // Phase 2 keeps the current facing but returns to the watching animation.
                this.setVariant(0, this.facing);
                break;
            case 3:
                // The explosion effect draws from the same three slots, so they are cleared before
                // it starts.
                int offset = this.bufOffset;
                YuGame.gameData[offset] = 0;
                YuGame.gameData[offset + 1] = 0;
                YuGame.gameData[offset + 2] = 0;
                break;
            case 8:
                this.health = YuGame.getStartHealth(this.type);
                newPhase = 0;
                this.x = this.homeX;
                this.y = this.homeY;
                this.setVariant(0, 0);
                this.vy = 0;
                this.vx = 0;
        }

        // Every call resets stateTime, even when it re-enters the current phase.
        this.phase = newPhase;
        this.stateTime = 0;
    }

    private void updateArcher(int dt) {
        int transition = -1;
        GameScreen.viewLeft = this.x - 8;
        GameScreen.viewRight = this.x + 9;
        // The view box is 18 wide (x - 8 to x + 9) and its height follows the variant. The archer
        // never calls moveWithCollision, so this box only feeds its attack box.
        GameScreen.viewTop = this.y - (this.variant == 0 ? 22 : 35) + 1;
        GameScreen.viewBottom = this.y;
        switch (this.phase) {
            case 0:
                if (this.inView && !this.active) {
                    transition = 1;
                }
                break;
            case 1:
                if (!this.inView) {
                    transition = 0;
                } else {
                    // The frame is read before the animation advances, so a shot can be tied to
                    // the step from the second-last to the last frame.
                    int prevFrame = YuGame.gameData[this.bufOffset + 1];
                    this.currentAnim.update(YuGame.gameData, this.bufOffset, dt);
                    int dx = YuGame.player.posX - this.x;
                    int dy = YuGame.player.posY - this.y;
                    switch (this.variant) {
                        case 0:
                            // The player must be within 43 rows and 87 columns. For dx = -60 and
                            // dy = 10 the timer runs, and the archer turns to facing 0.
                            if (Math.abs(dy) < 44 && Math.abs(dx) < 88) {
                                this.idleTimer += dt;
                                if (this.idleTimer > 500) {
                                    this.shotCount = 0;
                                    this.setVariant(1, this.facing);
                                } else if (this.facing != (dx < 0 ? 0 : 1)) {
                                    this.setVariant(0, dx < 0 ? 0 : 1);
                                }
                            } else {
                                this.idleTimer = 0;
                            }
                            break;
                        case 1:
                            if (prevFrame == this.currentAnim.getFrameCount() - 2
                                    && YuGame.gameData[this.bufOffset + 1] == this.currentAnim.getFrameCount() - 1) {
                                ++this.shotCount;
                                // Facing 0 shoots toward negative x at speed -13 from 38 left of
                                // centre; facing 1 shoots at +13 from 10 right; both start 24
                                // above the feet.
                                int projX = this.x + (this.facing == 0 ? -38 : 10);
                                int projY = this.y - 24;
                                int spd = this.facing == 0 ? -13 : 13;
                                YuGame.addProjectile(3, this.type, projX, projY, spd, 0, -1);
                            }

                            // Before the third shot, the animation is restarted whenever the third
                            // slot's low four bits read 2. After the third, the same condition
                            // returns the archer to watching with a fresh timer.
                            if (this.shotCount < 3) {
                                if ((YuGame.gameData[this.bufOffset + 2] & 15) == 2) {
                                    YuGame.gameData[this.bufOffset] = 0;
                                    YuGame.gameData[this.bufOffset + 1] = 0;
                                    YuGame.gameData[this.bufOffset + 2] = 0;
                                }
                            } else if ((YuGame.gameData[this.bufOffset + 2] & 15) == 2) {
                                this.idleTimer = 0;
                                this.setVariant(0, this.facing);
                            }
                    }

                    YuGame.addAttackBox(GameScreen.viewLeft, GameScreen.viewTop,
                            18, GameScreen.viewBottom - GameScreen.viewTop + 1,
                            this.type, 1, this.x, 0, -1);
                }
                break;
            case 2:
                // Phase 2 lasts 1500 time units, then the archer acts again.
                if (this.stateTime > 1500) {
                    transition = 1;
                }
                break;
            case 3:
                // Phase 4 has no case, so the archer stays inert until setPhase is called
                // elsewhere.
                if (this.stateTime < YuGame.effectExplosion.duration) {
                    YuGame.effectExplosion.update(YuGame.gameData, this.bufOffset, dt);
                } else {
                    transition = 4;
                }
        }

        if (transition >= 0) {
            this.setArcherState(transition);
        }
    }

    private void setSoldierState(int newPhase) {
        switch (newPhase) {
            case 1:
                // Entering phase 1 always faces the player and starts walking at speed 6 toward
                // them.
                if(YuGame.player.posX < this.x) {
                    this.setVariant(0, 0);
                    this.vx = -6;
                } else {
                    this.setVariant(0, 1);
                    this.vx = 6;
                }
                break;
            // Unlike the archer, phase 0 keeps the current variant and facing.
            case 0:
                this.x = this.homeX;
                this.y = this.homeY;
                this.vy = 0;
                this.vx = 0;
                break;
            case 3:
                int offset = this.bufOffset;
                YuGame.gameData[offset] = 0;
                YuGame.gameData[offset + 1] = 0;
                YuGame.gameData[offset + 2] = 0;
                break;
            case 8:
                this.health = YuGame.getStartHealth(this.type);
                newPhase = 0;
                this.x = this.homeX;
                this.y = this.homeY;
                this.vy = 0;
                this.vx = 0;
        }

        this.phase = newPhase;
        this.stateTime = 0;
    }

    private void updateSoldier(int dt) {
        boolean landed = false;
        int transition = -1;
        GameScreen.viewLeft = this.x - 8;
        GameScreen.viewRight = this.x + 9;
        GameScreen.viewTop = this.y - 35 + 1;
        GameScreen.viewBottom = this.y;
        switch (this.phase) {
            case 0:
                if (this.inView && !this.active) {
                    transition = 1;
                }
                break;
            case 1:
                if (!this.inView) {
                    transition = 0;
                } else {
                    // Patrol phase: walk left/right, switch direction at walls
                    this.currentAnim.update(YuGame.gameData, this.bufOffset, dt);
                    // Gravity adds 3 per update, capped at 10 so a fall never outruns the probes.
                    this.vy += 3;
                    if (this.vy > 10) {
                        this.vy = 10;
                    }

                    landed = this.moveWithCollision();
                    // 257 combines the same flags, 256 and 1, that stop horizontal motion, so a
                    // soldier blocked by a wall turns around and walks at speed 6 the other way.
                    if ((this.wallFlags & 257) != 0) {
                        if (this.facing == 0) {
                            this.setVariant(0, 1);
                            this.vx = 6;
                        } else {
                            this.setVariant(0, 0);
                            this.vx = -6;
                        }
                    }

                    // An exact value of 16 sends the soldier to the explosion. Flag 32 costs 1
                    // health and either explodes it or starts phase 2, which does not test flag 32
                    // again.
                    if (this.collideFlags == 16) {
                        transition = 3;
                    } else if ((this.collideFlags & 32) != 0) {
                        this.takeHit(1, 0);
                        if (this.health <= 0) {
                            transition = 3;
                        } else {
                            transition = 2;
                        }
                    } else {
                        // While walking, the attack box is 18 by 35 and carries vx.
                        YuGame.addAttackBox(GameScreen.viewLeft, GameScreen.viewTop, 18, 35, this.type, 1, this.x, this.vx, -1);
                    }
                }
                break;
            case 2:
                // Hit knockback: fall, and stop sliding once landed
                if (this.stateTime > 1500) {
                    transition = 1;
                } else {
                    this.vy += 3;
                    if (this.vy > 10) {
                        this.vy = 10;
                    }

                    landed = this.moveWithCollision();
                    if (landed) {
                        // On landing, the horizontal step just taken is undone and the view box
                        // shifted back. With vx = 3, x returns to where it was before this update.
                        this.x -= this.vx;
                        GameScreen.viewLeft -= this.vx;
                        GameScreen.viewRight -= this.vx;
                        this.vx = 0;
                    }

                    if (this.collideFlags == 16) {
                        transition = 3;
                    }
                }
                break;
            case 3:
                if (this.stateTime < YuGame.effectExplosion.duration) {
                    YuGame.effectExplosion.update(YuGame.gameData, this.bufOffset, dt);
                } else {
                    transition = 4;
                }
        }

        if (transition >= 0) {
            this.setSoldierState(transition);
        }
    }

    private void setBossState(int newPhase) {
        switch (newPhase) {
            case 3:
                int offset = this.bufOffset;
                YuGame.gameData[offset] = 0;
                YuGame.gameData[offset + 1] = 0;
                YuGame.gameData[offset + 2] = 0;
            // Phase 3 falls through after clearing the slots, just as phase 2 and any unlisted
            // phase only record the phase.
            case 2:
            default:
                break;
            case 4:
                // Entering phase 4 sets YuGame.pendingGameState to 2.
                YuGame.pendingGameState = 2;
                break;
            case 6:
                // The boss reappears uniformly within 110 columns and 66 rows of home.
                this.x = GameScreen.randomInt(this.homeX - 110, this.homeX + 110);
                this.y = GameScreen.randomInt(this.homeY - 66, this.homeY + 66);
                break;
            case 8:
                this.health = YuGame.getStartHealth(3);
                // Falls into case 0, so a reset also returns home and clears active.
                newPhase = 0;
            case 0:
                this.x = this.homeX;
                this.y = this.homeY;
                this.active = false;
                break;
            case 5:
                // Faces 1 when the player is to the right (x is less than posX).
                if (this.x - YuGame.player.posX < 0) {
                    this.setVariant(0, 1);
                } else {
                    this.setVariant(0, 0);
                }

                break;
        }

        this.phase = newPhase;
        this.stateTime = 0;
    }

    /**
     * Cycle: phase 0 goes to 5 once inView, 5 goes to 1 after 1000, 1 goes to 7 after 5000, 7 goes
     * to 6 after 1000, and 6 goes to 5 after 3000. A hit phase 2 goes to 6 after 200, and phase 3
     * goes to 4 after 5000.
     */
    private void updateBoss(int dt) {
        int transition = -1;
        // prevTime lets the 2500 threshold be detected in exactly one update, however large dt is.
        int prevTime = this.stateTime - dt;
        GameScreen.viewLeft = this.x - 10;
        GameScreen.viewRight = this.x + 11;
        GameScreen.viewTop = this.y - 84 + 1;
        GameScreen.viewBottom = this.y;
        switch (this.phase) {
            case 0:
                if (this.inView) {
                    transition = 5;
                }
                break;
            case 1:
                if (this.stateTime > 5000) {
                    transition = 7;
                } else {
                    this.currentAnim.update(YuGame.gameData, this.bufOffset, dt);
                    if (prevTime < 2500 && this.stateTime >= 2500) {
                        int dx = YuGame.player.posX - this.x;
                        // The shot starts 42 rows above the feet and is aimed at the player's
                        // position.
                        int dy = YuGame.player.posY - (this.y - 42);
                        // A hero at the shot's start gives dist 0; 1 leaves the shot still there.
                        int dist = Math.max(1, GameScreen.isqrt(dx * dx + dy * dy));
                        int spd = 11;
                        // Integer division truncates. For dx = 30 and dy = 40, dist is 50, so the
                        // velocity is 330 / 50 = 6 and 440 / 50 = 8.
                        int newVx = dx * spd / dist;
                        int newVy = dy * spd / dist;
                        YuGame.addProjectile(6, 3, this.x, this.y - 42, newVx, newVy, -1);
                    }

                    int facingDir = this.x - YuGame.player.posX < 0 ? 1 : 0;
                    if (this.facing != facingDir) {
                        this.setVariant(0, facingDir);
                    }

                    // The boss attack box is 22 by 84, matching its view box.
                    YuGame.addAttackBox(GameScreen.viewLeft, GameScreen.viewTop, 22, 84, this.type, 1, this.x, 0, -1);
                }
                break;
            case 2:
                if (this.stateTime > 200) {
                    transition = 6;
                }
                break;
            case 3:
                if (this.stateTime < YuGame.effectExplosion.duration) {
                    YuGame.effectExplosion.update(YuGame.gameData, this.bufOffset, dt);
                }

                // The explosion stops updating after its duration, but the phase holds until 5000
                // before moving to 4.
                if (this.stateTime > 5000) {
                    transition = 4;
                }
                break;
            // Phase 4 is terminal here; entering it already set pendingGameState.
            case 4:
            default:
                break;
            case 5:
                this.currentAnim.update(YuGame.gameData, this.bufOffset, dt);
                if (this.stateTime > 1000) {
                    transition = 1;
                }
                break;
            case 6:
                if (this.stateTime > 3000) {
                    transition = 5;
                }
                break;
            case 7:
                this.currentAnim.update(YuGame.gameData, this.bufOffset, dt);
                if (this.stateTime > 1000) {
                    transition = 6;
                }
        }

        if (transition >= 0) {
            this.setBossState(transition);
        }
    }

    /**
     * The boss mirrors when facing 0, the opposite of archers and soldiers. It is drawn at y
     * without the +11 offset.
     */
    private void drawBoss() {
        int sx = this.x - YuGame.cameraLeft;
        int sy = this.y - YuGame.cameraTop;
        switch (this.phase) {
            case 1:
                if (this.active) {
                    this.currentAnim.draw(YuGame.gameData, this.bufOffset, sx, sy,
                            this.facing == 0 ? 4 : 0);
                }
                break;
            case 2:
                // Phase 2 covers the camera area with white (0xFFFFFF) for as long as it lasts,
                // whether or not the boss is active.
                Graphics g = DisplayHost.graphics;
                g.setColor(16777215);
                g.fillRect(0, 0, YuGame.cameraWidth, YuGame.cameraHeight);
                break;
            case 3:
                if (this.active && this.stateTime < YuGame.effectExplosion.duration) {
                    YuGame.effectExplosion.draw(YuGame.gameData, this.bufOffset, sx, sy, 0);
                }

                // Bit 7 of stateTime flashes the screen white: it is on for times 0 to 127 and off
                // for 128 to 255.
                if ((this.stateTime >> 7 & 1) == 0) {
                    DisplayHost.graphics.setColor(16777215);
                    DisplayHost.graphics.fillRect(0, 0, YuGame.cameraWidth, YuGame.cameraHeight);
                }
                break;
            case 5:
            case 7:
                if (this.active) {
                    // The sprite blinks: it is drawn when stateTime / 100 is even, so 0 to 99 is
                    // shown and 100 to 199 is hidden.
                    if (0 == this.stateTime / 100 % 2) {
                        this.currentAnim.draw(YuGame.gameData, this.bufOffset, sx, sy,
                                this.facing == 0 ? 4 : 0);
                    }
                }
        }

    }

    /**
     * 0 moves and shoots toward negative x and 1 toward positive x, as the soldier's vx and the
     * archer's shot speed show.
     */
    public int facing;
}
