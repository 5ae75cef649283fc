/*
 * Runs the game as one state machine: update advances the screen named by currentGameState, from
 * logos and menus through level loading, play and pause to game over, high scores and credits, and
 * render draws that same state. Code requests a change by writing pendingGameState; update applies
 * it on its next call, zeroes the state timers and sets stateEntered for that call, and render,
 * seeing the request, frees the leaving state's resources. During play, attack boxes, projectiles,
 * jars and pickups live in fixed slices of gameData and are consumed in the same frame.
 * writeGameData and restoreGameData share one record layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class YuGame extends GameState {
    /**
     * The running instance, stored by constructor; all other game state in the class is static.
     */
    public static YuGame _game;

    // Game states:
    private static int currentGameState;
    /**
     * Both timers restart at 0 when a new state is applied: stateElapsed sums the deltaMillis
     * given to update, stateTime sums the inherited frameMillis. Blinking effects and the
     * game-completed timeout read stateElapsed, while menu timeouts, the continue countdown and
     * logo timing read stateTime.
     */
    private static int stateElapsed;
    private static int stateTime;
    /**
     * -1 means no change is pending. Ids used here and in currentGameState: 0 loading, 1 playing,
     * 2 level fade-out, 3 continue offer, 4 game over, 5 ready, 6 game completed, 7 title, 8 main
     * menu, 9 pause, 10 name entry, 11 hall of fame, 12 credits, 13 instructions, 14 story, 15
     * level summary, 16 sponsor text, 17 logos. update switches on its next call; render, finding
     * it set, releases what the current state owns.
     */
    public static int pendingGameState;
    /**
     * True only for the first update of a state. Besides gating setup code, render case 15 uses it
     * to draw the summary and add its points only on that frame.
     */
    private static boolean stateEntered;

    // Transition effect used to fade between game screens:
    private static boolean applyTransitionEffect;
    /**
     * While true, update moves transitionAlpha each frame; applyTransitionEffect is set alongside
     * it and outlives it by one render, so the arc frame after the transition ends is still drawn
     * before render clears it.
     */
    public static boolean isTransitionActive;
    /**
     * Arc angle in 256ths of a turn; render turns it into degrees with alpha * 360 >> 8, so 64 is
     * 90 degrees.
     */
    public static int transitionAlpha;
    /**
     * Net change of transitionAlpha per update; a negative speed sweeps toward 0, where update
     * also stops the transition.
     */
    public static int transitionSpeed;
    /**
     * Picks the full viewport rather than only the level area as the region the arc covers.
     */
    public static boolean transitionUseWholeScreen;

    // Game engine data:
    private static int currentLevel;

    /**
     * Index of the next loadNextAsset step; 8 means loading is done, and render also uses it to
     * size the progress bar.
     */
    private static int levelLoadingState;
    /**
     * Enemy objects (kinds 1 to 3) counted while reading the level so entities can be allocated
     * with exactly that length in the next step.
     */
    private static int actorSpawnCount;
    private static int activeObjectCount;
    /**
     * x and y of each level object at indices 2i and 2i + 1, kept only between loading steps 1 and
     * 2.
     */
    private static short[] objectPositions;
    /**
     * Per object, the low nibble is its kind and the high nibble the item it drops.
     */
    private static byte[] objectTypes;

    // Player spawn position in the level:
    private static int playerSpawnX;
    /**
     * Taken from the object of kind 15; if the level has none the player starts at 0, 0.
     */
    private static int playerSpawnY;

    // Graphic resources:
    public static SpriteSheet enemyArcherGfx;
    public static SpriteSheet enemySoldierGfx;
    public static SpriteSheet enemyBossGfx;
    public static SpriteSheet playerYuGfx;

    /**
     * Interface sheet from loading step 5; drawSoftKey and drawScoreBoard read it, and drawSoftKey
     * falls back to text labels while it is null.
     */
    private static SpriteSheet uiGfx;
    /**
     * Title sheet loaded on entering the title or main menu and dropped by render when either is
     * left.
     */
    private static SpriteSheet introGfx;
    private static SpriteSheet objectPickupGfx;
    /**
     * Loaded in step 6 with a frame translation table; all three effect animations are built from
     * it.
     */
    public static SpriteSheet weaponGfx;

    // Logos:
    private static Image[] logos;
    /**
     * Logo currently shown in state 17; logos holds only the images that loaded.
     */
    private static int logoIndex;

    // Background panels loaded from level files:
    private static int mapPanelCount;
    /**
     * Read by render in play: the score board is repainted only on frames where this is set, after
     * which render clears it. addScore and refresh set it.
     */
    public static boolean scoreBoardDirty;

    // Display areas:
    private static int viewPortAreaPosX;
    /**
     * Viewport fields: a region of at most 176 by 211 pixels, centred on a larger display by
     * setScreenSize. Its height is then reduced by one font line, which becomes the info bar.
     */
    private static int viewPortAreaPosY;
    private static int viewPortAreaWidth;
    private static int viewPortAreaHeight;

    /**
     * Info bar: the font line under the reduced viewport where drawBackdrop writes the soft key
     * labels.
     */
    private static int hudInfobarAreaPosX;
    private static int hudInfobarAreaPosY;
    private static int hudInfobarAreaWidth;
    private static int hudInfobarAreaHeight;

    /**
     * HUD: the 35-pixel strip under the level area that holds the score board during play.
     */
    private static int hudAreaPosX;
    private static int hudAreaPosY;
    private static int hudAreaWidth;
    private static int hudAreaHeight;

    /**
     * Level area: the viewport minus the HUD strip; play, the pause menu and the play-state
     * transition arc are clipped to it.
     */
    public static int levelAreaPosX;
    public static int levelAreaPosY;
    public static int levelAreaWidth;
    public static int levelAreaHeight;

    // Camera control:
    public static int cameraAreaStartX;
    /**
     * Camera rectangle widened by 44 pixels on every side, recomputed by updateCamera each play
     * frame after the camera moves.
     */
    public static int cameraAreaStartY;
    public static int cameraAreaEndX;
    public static int cameraAreaEndY;

    /**
     * Inclusive world rectangle seen this frame: cameraRight and cameraBottom are the last visible
     * column and row. isInView tests against these.
     */
    public static int cameraLeft;
    public static int cameraTop;
    public static int cameraWidth;
    public static int cameraHeight;
    public static int cameraRight;
    public static int cameraBottom;

    /**
     * World position of the view's centre, eased toward a target by updateCamera.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * -1 means no remembered height. When isCameraLocked turns on, updateCamera saves the current
     * cameraY here and the player's reference height in cameraAnchorY, and after the lock ends it
     * steers back to it.
     */
    public static int cameraTargetY = -1;
    public static int cameraAnchorY;
    public static boolean isCameraLocked = false;

    /**
     * Records used in the player pool at gameData[100] and the enemy pool at gameData[164]; both
     * are reset to 0 each play frame before the player and enemies queue boxes, and addAttackBox
     * ignores boxes beyond 8.
     */
    private static int playerAttackCount;
    private static int enemyAttackCount;

    // Level zones:
    public static int triggerZoneCount;
    /**
     * Zones used in the 10-slot trigger pool at gameData[228] and the single-slot marker pool at
     * gameData[268].
     */
    public static int markerZoneCount;

    /**
     * Built from weaponGfx in loading step 6: projectiles of type 1 run effectBomb, type 4
     * effectExplosion and type 5 effectHit, and addProjectile takes the duration of the last two
     * as lifetime.
     */
    public static Animation effectExplosion;
    public static Animation effectBomb;
    public static Animation effectHit;

    /**
     * Live records in the projectile pool; the play frame skips the projectile passes while it is
     * 0.
     */
    private static int projectileCount;
    /**
     * jarCount is the number of jar records created for the level, at most 15; collectedJars
     * counts jars removed after their broken state timed out, and the summary scores them.
     */
    private static int jarCount;
    private static int collectedJars;
    /**
     * Live records in the five-slot pickup pool; the play frame skips the pickup passes while it
     * is 0.
     */
    private static int objectPickupCount;

    /**
     * Option ids of the menu on screen, in display order. currentMenu indexes this array,
     * handleMenuSelect acts on the id and menuLabel names it.
     */
    private static byte[] menuOptions;
    private static int currentMenu;

    /**
     * Set while the title screen renders and reused by the main menu, so the title stays at the
     * same place there.
     */
    private static int titlePosX;
    private static int titlePosY;

    /**
     * Set when level 7 starts loading and stored with the options; it lets the difficulty option
     * reach 2.
     */
    private static boolean finalLevelReached;

    // Current difficulty selected:
    private static int currentLevelDiff = 1;

    // Progression counters saved to restore the game later:
    private static int slotCurrentLevel;
    /**
     * Resume snapshot: backupProgress(0) copies the running counters into these slot fields and
     * writeGameData stores them. slotCurrentLevel 0 means no game to resume, which removes the
     * main menu's resume entry.
     */
    private static int slotCurrentLevelDiff;
    private static int slotCheckpoint;
    private static int slotScore;
    private static int slotNextScoreBonus1;
    private static int slotNextScoreBonus2;
    private static int slotLifeCount;
    private static int slotHealth;
    private static int slotBombCount;
    private static int slotSuperPowerCount;
    private static int slotCredits;

    /**
     * Row filled by the last recordHighScore, or -1 when the score did not qualify or the table
     * was opened from the menu; the hall of fame blinks this row and chooses its next state from
     * it.
     */
    private static int highScoreSlot;
    /**
     * Names parallel to the scores at gameData[590..594]. The hall of fame draws characters 0 to 2
     * of each, so every stored name must have at least three.
     */
    private static String[] highScoreNames;

    /**
     * One Enemy per enemy object of the loaded level, in file order; null between levels, as
     * releaseLevel drops it.
     */
    public static Enemy[] entities;

    /**
     * Starting health per type and difficulty, read through getStartHealth.
     */
    private static final int[] kStartHealth = {5, 3, 2, 1, 2, 3, 1, 2, 2, 6, 8, 12};

    /**
     * Created in loading step 3 and released by releaseLevel.
     */
    public static PlayerController player;

    // Player progression stats:
    public static int bombCount;
    /**
     * Drawn on the score board as single digits (frame 7 + count), which is why addScore stops
     * lifeCount and credits at 9.
     */
    public static int lifeCount;
    public static int superPowerCount;
    public static int score;
    public static int credits;

    // Bonus control:
    private static int nextScoreBonus1;
    /**
     * Score thresholds for an extra life and an extra credit; addScore doubles each one after it
     * is crossed.
     */
    private static int nextScoreBonus2;

    /**
     * checkpoint is reset to -1 by resetProgress for a new game or level and travels with the
     * saved slot; health is refilled from getStartHealth(0) by every resetProgress mode except
     * restore.
     */
    public static int checkpoint;
    public static int health;

    // Text scrolled over the screen:
    private static String[] dialogLines;
    /**
     * Top of the story or sponsor text; it starts one font line above the viewport bottom and
     * moves up one pixel per update.
     */
    private static int dialogPosY;

    // Credits data:
    private static String[] creditsTitle;
    /**
     * Lines from setCredits. scrollDirection is 0 while paused, -1 moving up and 1 moving down;
     * scrollDirectionPrev is the direction to take after the pause and scrollPosY the body offset.
     */
    private static String[] creditsBody;
    private static int scrollDirection;
    private static int scrollDirectionPrev;
    private static int scrollWaitTime;
    private static int scrollPosY;

    // Instructions to play:
    private static String[] instructionCategories;
    /**
     * instructionMessages[c] holds the pages of category c; instructionCategory and
     * instructionPage pick the page passed to setCredits.
     */
    private static String[][] instructionMessages;
    private static int instructionCategory;
    private static int instructionPage;

    /**
     * Shared int table used as fixed record pools, by offset: 0 background panels of 5 ints; 100
     * player attack boxes and 164 enemy attack boxes, 8 records of 8 ints each; 228 ten trigger
     * zones and 268 one marker zone, 4 ints each; 272 ten projectiles of 10 ints; 372 fifteen jars
     * of 6 ints; 462 five pickups of 7 ints; 575 is passed to GameScreen.updateLayers and
     * drawLayers; 590..594 the five high scores, best first. Any new pool must fit between these
     * ranges.
     */
    public static int[] gameData = new int[595];

    /**
     * Must run before the first update: stores the instance, creates the GameScreen object, loads
     * the stored record or writes a default one, and requests the logo state. The select sound is
     * queued into sound group 0 before the group is set back to 1; any exception from these sound
     * calls is swallowed.
     */
    public final void constructor() {
        _game = this;

        new GameScreen();

        // Load save slot and restore it if exists, reset to default values otherwise:
        restoreGameData();

        try {
            DisplayHost.setSoundGroup(0);
            DisplayHost.queueSound("select", 0);
            DisplayHost.setSoundGroup(1);
        } catch (Exception ig) {}

        // Start showing logos:
        pendingGameState = 17;
    }

    /**
     * Stores options, high scores and the resume slot before raising the inherited exitRequested
     * flag.
     */
    public final void destroyApp(boolean unconditional) {
        writeGameData();
        exitRequested = true;
    }

    /**
     * Marks the score board for repainting, since during play render draws it only when
     * scoreBoardDirty is set.
     */
    public final void refresh() {
        scoreBoardDirty = true;
    }

    /**
     * Runs the frame's logic. The pending state is applied first so stateEntered and the reset
     * timers refer to the state that runs below; then the transition advances and
     * GameScreen.mapKeyToAction sets navAction, which the state code reads. Exceptions from asset
     * loading in state 0 pass to the caller.
     */
    public final void update(int deltaMillis) throws Exception {
        stateEntered = false;

        // Timers are added before a pending change zeroes them, so a new state starts from 0 on
        // its first update.
        stateElapsed += deltaMillis;
        stateTime += frameMillis;

        if (pendingGameState != -1) {
            // Change game state and restore elapsed state time:
            currentGameState = pendingGameState;
            pendingGameState = -1;

            stateElapsed = 0;
            stateTime = 0;

            stateEntered = true;
        }

        // Transition animation (fading between screens):
        if (isTransitionActive) {
            // The end test sees the value before the subtraction, one step ahead of the stored
            // value. With speed 16 from 0 the test sees 32 and alpha keeps 16; from 224 the test
            // sees 256, the transition ends and alpha stays at 240, a net step of transitionSpeed
            // per frame.
            applyTransitionEffect = true;
            transitionAlpha += transitionSpeed * 2;
            if (transitionAlpha <= 0 || transitionAlpha >= 256) {
                isTransitionActive = false;
            }

            transitionAlpha -= transitionSpeed;
        }

        GameScreen.mapKeyToAction();

        switch (currentGameState) {
            case 0:
                // Level loading:
                if (stateEntered) {
                    // Entry frame only: reaching level 7 records finalLevelReached, and the
                    // counters are copied into the slot and stored, so a later resume restarts
                    // this level with the values it began with. Sound group 0 stays selected while
                    // the assets load.
                    if (currentLevel == 7) {
                        finalLevelReached = true;
                    }
                    backupProgress(0);
                    writeGameData();
                    levelLoadingState = 0;
                    DisplayHost.setSoundGroup(0);
                    return;
                }
                // Load level data incrementally in every main loop iteration:
                if (levelLoadingState < 8) {
                    // One step per update, so the loading screen with its progress bar is drawn
                    // between steps.
                    loadNextAsset();
                    return;
                }
                // All eight steps done: sound group 1 is restored, the player is put in state 6,
                // and play starts with track 5.
                DisplayHost.setSoundGroup(1);
                player.changeState(6);
                pendingGameState = 1;
                DisplayHost.playTrack(5);
                return;
            case 1:
                // Playing:
                if (stateEntered) {
                    GameScreen.setKeyActions(0, -1);
                }

                // navAction 3 opens the pause menu, but not while a transition is running.
                if (!isTransitionActive && 3 == GameScreen.navAction) {
                    pendingGameState = 9;
                }

                // Frame order: tile layers, then both attack pools are emptied before the player
                // and enemies post new boxes. The camera follows the player before the enemies
                // move, and projectile boxes are queued after the enemies, so jars and both attack
                // passes see every box of this frame.
                GameScreen.updateLayers(gameData, 575, deltaMillis);
                playerAttackCount = 0;
                enemyAttackCount = 0;

                player.update(deltaMillis);

                updateCamera();

                for (int i = 0; i < entities.length; i++) {
                    Enemy enemy = entities[i];
                    // Enemies in phase 4 are neither updated here nor drawn by render.
                    if (enemy.phase != 4) {
                        enemy.update(deltaMillis);
                    }
                }

                if (projectileCount > 0) {
                    updateProjectiles(deltaMillis);
                    queueProjectileHitboxes();
                }

                if (objectPickupCount > 0) {
                    updatePickups(deltaMillis);
                }

                updateJars(deltaMillis);

                if (playerAttackCount > 0) {
                    updatePlayerAttacks();
                }

                // Enemy boxes are tested only while the player is in state 0; otherwise they go
                // unused and are cleared next frame.
                if (enemyAttackCount > 0 && player.state == 0) {
                    updateEnemyAttacks();
                    return;
                }
                break;
            case 2:
                // Level finished, fade out before the summary:
                if (stateEntered) {
                    // Full-viewport sweep at 16 per frame; the check below moves to the summary
                    // once update has ended the transition.
                    isTransitionActive = true;
                    transitionAlpha = 0;
                    transitionSpeed = 16;
                    transitionUseWholeScreen = true;
                }

                if (!isTransitionActive) {
                    pendingGameState = 15;
                    return;
                }
                break;
            case 3:
                // Continue countdown:
                if (stateEntered) {
                    GameScreen.setKeyActions(1, -1);
                }
                // The offer lasts 10 s of stateTime while render counts down from 9. Action 0 goes
                // to the ready screen after resetProgress(2), which refills health, lives and
                // bombs and takes one credit.
                if (stateTime > 10000) {
                    pendingGameState = 4;
                    return;
                }
                if (0 == GameScreen.navAction) {
                    resetProgress(2);
                    pendingGameState = 5;
                    return;
                }
                break;
            case 4:
                // Game over:
                if (stateEntered) {
                    GameScreen.setKeyActions(1, -1);
                    // backupProgress(1) marks that no game is saved, so the main menu stops
                    // offering to resume after a game over; sound group 0 holds the death sound.
                    backupProgress(1);
                    writeGameData();

                    DisplayHost.setSoundGroup(0);
                    DisplayHost.queueSound("dead", 2);
                    DisplayHost.setSoundGroup(1);

                    DisplayHost.playTrack(2);
                }

                // Waits for action 0 or 4 s. A score below the lowest table entry at gameData[594]
                // goes straight to the title; an equal score still reaches name entry, as
                // recordHighScore accepts it.
                if (0 != GameScreen.navAction && stateTime <= 4000) {
                    break;
                }
                // Check if player reached a new high-score:
                if (score < gameData[594]) {
                    pendingGameState = 7;
                    return;
                }
                pendingGameState = 10;
                return;
            case 5:
                // Ready message:
                if (stateEntered) {
                    GameScreen.setKeyActions(1, -1);
                }
                // Leaves on action 0 or after 4 s; resetProgress(1) refills health and the super
                // power and clears the checkpoint before the same level reloads.
                if (0 != GameScreen.navAction && stateTime <= 4000) {
                    break;
                }
                resetProgress(1);
                pendingGameState = 0;
                return;
            case 6:
                // Game completed:
                if (stateEntered) {
                    // Completion also clears the resume slot and stores the record before the
                    // closing music.
                    backupProgress(1);
                    writeGameData();

                    DisplayHost.setSoundGroup(0);
                    DisplayHost.queueSound("intro", 1);
                    DisplayHost.setSoundGroup(1);

                    DisplayHost.playTrack(1);
                }
                // After 10 s of stateElapsed the same high-score test as game over picks the title
                // or name entry.
                if (stateElapsed >= 10000) {
                    if (score < gameData[594]) {
                        pendingGameState = 7;
                        return;
                    }
                    pendingGameState = 10;
                    return;
                }
                break;
            case 7:
                // Title screen:
                if (stateEntered) {
                    // The title sheet is loaded in sound group 0 and kept until the title or main
                    // menu is left, when render drops it.
                    DisplayHost.setSoundGroup(0);
                    introGfx = SpriteSheet.load(DisplayHost.openStream("bsplash.tsplash.ts", true), null, null, false, false);
                    DisplayHost.queueSound("intro", 1);
                    DisplayHost.setSoundGroup(1);
                    DisplayHost.playTrack(1);
                    return;
                }
                // Goes to the main menu as soon as the inherited inputTicks counter reads 0.
                if (inputTicks == 0) {
                    pendingGameState = 8;
                    return;
                }
                break;
            case 8:
                // Main menu:
                if (stateEntered) {
                    // Entry: key set 1, the title sheet is loaded again with two translation
                    // arrays while sound group 0 is selected, and the cursor starts on the first
                    // option.
                    GameScreen.setKeyActions(1, -1);
                    DisplayHost.setSoundGroup(0);
                    introGfx = SpriteSheet.load(DisplayHost.openStream("bsplash.tsplash.ts", true), new byte[]{0, 1, 2, 2},
                            new byte[]{0, 0, 0, 4}, false, false);
                    DisplayHost.setSoundGroup(1);
                    currentMenu = 0;
                    // The array length counts the same conditions as the filling code below
                    // (resume only with a saved game, sound and vibration only when supported), so
                    // the last index is filled by exit (7). With a save and both supported there
                    // are 9 entries, from resume (10) to exit. A new option needs both a length
                    // term and an entry.
                    menuOptions = new byte[6 + (slotCurrentLevel == 0 ? 0 : 1) + (DisplayHost.isSoundSupported() ? 1 : 0)
                            + (DisplayHost.isVibrationSupported() ? 1 : 0)];
                    int index = 0;
                    if (slotCurrentLevel > 0) {
                        menuOptions[index++] = 10;
                    }
                    menuOptions[index++] = 9;
                    menuOptions[index++] = 1;
                    menuOptions[index++] = 2;
                    menuOptions[index++] = 8;
                    if (DisplayHost.isSoundSupported()) {
                        menuOptions[index++] = 4;
                    }
                    if (DisplayHost.isVibrationSupported()) {
                        menuOptions[index++] = 5;
                    }
                    menuOptions[index++] = 3;
                    menuOptions[index] = 7;
                    DisplayHost.playTrack(0);
                }
                // Main menu navigation wraps: action 1 on the first entry goes to the last, action
                // 2 on the last comes back to 0 through the modulo. Each handled action also calls
                // playTrack(0).
                switch (GameScreen.navAction) {
                    case 0:
                        handleMenuSelect();
                        DisplayHost.playTrack(0);
                        break;
                    case 1:
                        currentMenu--;
                        if (currentMenu < 0) {
                            currentMenu = menuOptions.length - 1;
                        }
                        DisplayHost.playTrack(0);
                        break;
                    case 2:
                        currentMenu++;
                        currentMenu %= menuOptions.length;
                        DisplayHost.playTrack(0);
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                // Pause menu:
                if (stateEntered) {
                    // Pause menu: resume (6) first, back to the main menu (0) last, with sound (4)
                    // and vibration (5) between when supported.
                    GameScreen.setKeyActions(1, -1);
                    currentMenu = 0;
                    int index = 0;
                    menuOptions = new byte[2 + (DisplayHost.isSoundSupported() ? 1 : 0) + (DisplayHost.isVibrationSupported() ? 1 : 0)];
                    menuOptions[index++] = 6;
                    if (DisplayHost.isSoundSupported()) {
                        menuOptions[index++] = 4;
                    }
                    if (DisplayHost.isVibrationSupported()) {
                        menuOptions[index++] = 5;
                    }
                    menuOptions[index] = 0;
                    DisplayHost.playTrack(0);
                }
                // Unlike the main menu, the pause cursor stops at both ends instead of wrapping.
                switch (GameScreen.navAction) {
                    case 0:
                        handleMenuSelect();
                        DisplayHost.playTrack(0);
                        break;
                    case 1:
                        if (currentMenu > 0) {
                            currentMenu--;
                        }
                        DisplayHost.playTrack(0);
                        break;
                    case 2:
                        if (currentMenu < menuOptions.length - 1) {
                            currentMenu++;
                        }
                        DisplayHost.playTrack(0);
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                // Name entry for the high-score table:
                if (stateEntered) {
                    // GameScreen.resetCode clears the name being typed; the return skips input
                    // handling on the entry frame.
                    GameScreen.setKeyActions(1, -1);
                    GameScreen.resetCode();
                    return;
                }

                // updateCodeInput reports true once the name is confirmed; the score is then
                // inserted and the record stored before the hall of fame opens.
                if (GameScreen.updateCodeInput()) {
                    recordHighScore(GameScreen.getCodeString(), score);
                    writeGameData();
                    pendingGameState = 11;
                    return;
                }
                break;
            case 11:
                // Hall of fame:
                if (stateEntered) {
                    // highScoreSlot is -1 when the table was opened from the menu, which selects
                    // key set 2 here and a return to the menu below; after name entry the exit
                    // goes to the title.
                    if (highScoreSlot >= 0) {
                        GameScreen.setKeyActions(1, -1);
                    } else {
                        GameScreen.setKeyActions(2, -1);
                    }
                }

                // Leaves on action 4 or 0, or after 10 s of stateTime.
                if (4 != GameScreen.navAction && 0 != GameScreen.navAction && stateTime < 10000) {
                    break;
                }
                if (highScoreSlot >= 0) {
                    pendingGameState = 7;
                    return;
                }
                pendingGameState = 8;
                return;
            case 12:
                // Credits:
                GameScreen.setFontSize(0);
                // Font and clip are set on every update of this state, not only on entry.
                DisplayHost.setClip(viewPortAreaPosX, viewPortAreaPosY, viewPortAreaWidth, viewPortAreaHeight);
                if (stateEntered) {
                    GameScreen.setKeyActions(2, -1);
                    setCredits("Credits", "Yu\n1.1.10\n(c)2005 Example Studio\n\nURL:\nwww.\nexample-studio\n.example");
                }

                switch (GameScreen.navAction) {
                    case 4:
                        pendingGameState = 8;
                        return;
                    default:
                        scrollCredits();
                        return;
                }
            case 13:
                // Instructions:
                GameScreen.setFontSize(0);
                DisplayHost.setClip(viewPortAreaPosX, viewPortAreaPosY, viewPortAreaWidth, viewPortAreaHeight);
                if (stateEntered) {
                    // Four categories of three pages each; actions 0 and 2 step forward, 1 steps
                    // back, 4 returns to the menu and any other action lets the current page
                    // scroll.
                    GameScreen.setKeyActions(2, 1);

                    instructionCategories = new String[4];
                    instructionCategories[0] = "Controles";
                    instructionCategories[1] = "Golpes";
                    instructionCategories[2] = "Apuntes";
                    instructionCategories[3] = "Varios";

                    instructionMessages = new String[4][];
                    instructionMessages[0] = new String[3];
                    instructionMessages[0][0] = "2: Salto\n"
                            + "8: Ponerse de cuclillas\n"
                            + "4: Izquierda\n"
                            + "6: Derecha";
                    instructionMessages[0][1] = "1: Salto a la izquierda\n"
                            + "3: Salto a la derecha\n"
                            + "7: Boltereta a la izquierda\n"
                            + "9: Boltereta a la derecha";
                    instructionMessages[0][2] = "8+2: Gran salto\n"
                            + "8+8: Salto hacia bajo";

                    instructionMessages[1] = new String[3];
                    instructionMessages[1][0] = "5: Lanzamiento de pu\u00f1al\n"
                            + "0: Lanzamiento de bomba\n"
                            + "#: Super Poder";
                    instructionMessages[1][1] = "4+4: Slash a la izquierda\n"
                            + "6+6: Slash a la derecha\n"
                            + "2+2+Muro: Slash Combo";
                    instructionMessages[1][2] = "1+1+Muro: Slash Combo a la izquierda\n"
                            + "3+3+Muro: Slash Combo a la derecha";

                    instructionMessages[2] = new String[3];
                    instructionMessages[2][0] = "Los Slash permiten matar a los enemigos que los pu\u00f1ales no pueden herir";
                    instructionMessages[2][1] = "Para realizar un Slash Combo, el h\u00e9roe tiene que estar frente a un muro, una columna o una roca";
                    instructionMessages[2][2] = "Los Slash permiten al h\u00e9roe saltar m\u00e1s alto que los saltos corriente y evitar proyectiles como las flechas";

                    instructionMessages[3] = new String[3];
                    instructionMessages[3][0] = "8+Espere : c\u00e1mara hacia abajo";
                    instructionMessages[3][1] = "Los Tigres se utilizan como checkpoints";
                    instructionMessages[3][2] = "Vidas suplementarias pueden conseguirse alcanzando algunos resultados";

                    instructionCategory = 0;
                    instructionPage = 0;
                    setCredits(instructionCategories[0], instructionMessages[0][0]);
                }

                switch (GameScreen.navAction) {
                    case 0:
                    case 2:
                        // Stop at last text window:
                        if (instructionCategory == instructionCategories.length - 1
                                && instructionPage == instructionMessages[instructionCategory].length - 1) {
                            return;
                        }

                        // Select next instruction help page:
                        instructionPage++;
                        // Stepping past a category's last page opens page 0 of the next category:
                        // from category 0 page 2 the next page is category 1 page 0.
                        if (instructionPage == instructionMessages[instructionCategory].length) {
                            instructionPage = 0;
                            instructionCategory++;
                        }
                        setCredits(instructionCategories[instructionCategory], instructionMessages[instructionCategory][instructionPage]);
                        return;
                    case 1:
                        // Stop at first text window:
                        if (instructionCategory == 0 && instructionPage == 0) {
                            return;
                        }

                        // Select previous instruction help page:
                        instructionPage--;
                        // Stepping back from page 0 opens the last page of the previous category.
                        if (instructionPage < 0) {
                            instructionCategory--;
                            instructionPage = instructionMessages[instructionCategory].length - 1;
                        }
                        setCredits(instructionCategories[instructionCategory], instructionMessages[instructionCategory][instructionPage]);
                        return;
                    case 4:
                        pendingGameState = 8;
                        return;
                    default:
                        scrollCredits();
                        return;
                }
            case 14:
            case 16:
                {
                    // Scrolling story and sponsor texts:
                    GameScreen.setFontSize(0);
                    // Same clip as render uses: the top font line of the viewport is left out of
                    // the text area.
                    if (stateEntered) {
                        GameScreen.setKeyActions(1, -1);
                        DisplayHost.setClip(viewPortAreaPosX, viewPortAreaPosY + GameScreen.fontHeight, viewPortAreaWidth,
                                viewPortAreaHeight - GameScreen.fontHeight);
                        dialogLines = GameScreen.splitLines(currentGameState == 14
                                ? "En aquella \u00e9poca, cuando China esperaba a su suberano supremo, s\u00f3lo el espejo c\u00f3smico pod\u00eda otorgar a quien fuera digno, el poder de reinar y de llevar el equilibrio y la paz a todo el reino.\n\nAhora que el Gran Heredero de Hia ha nacido, tiene que ganar la batalla contra las fuerzas del Mal y cumplir su destino.\n\n-Pergamino de Zao-"
                                : "Patrocinado por el Centro Nacional franc\u00e9s de la Cinematograf\u00eda y el Ministerio de Enconm\u00eda, Hacienda e Industria");
                        // Starts the text one font line above the viewport bottom.
                        dialogPosY = viewPortAreaHeight - GameScreen.fontHeight;
                    }

                    // textPaneHeight is the whole text block; scrolling continues until its bottom
                    // edge, dialogPosY + textPaneHeight, reaches 0 or action 0 arrives.
                    int textPaneHeight = 0;
                    if (dialogLines != null) {
                        textPaneHeight = dialogLines.length * GameScreen.fontHeight;
                    }

                    // Scroll until the text leaves the screen or the player presses a key:
                    if (dialogPosY + textPaneHeight > 0 && 0 != GameScreen.navAction) {
                        dialogPosY--;
                        return;
                    }

                    // The story (14) leads into loading the first level, the sponsor text (16)
                    // into the title.
                    pendingGameState = currentGameState == 14 ? 0 : 7;
                    return;
                }
            case 15:
                // Level summary:
                if (stateEntered) {
                    GameScreen.setKeyActions(1, -1);
                }
                // Leaves on action 0 or after 3 s. Levels 1 to 6 continue at the next level with
                // health and super power refilled; after level 7 the game is completed.
                if (0 != GameScreen.navAction && stateTime < 3000) {
                    break;
                }
                if (currentLevel < 7) {
                    // Continue playing game at next level:
                    currentLevel++;
                    resetProgress(1);
                    pendingGameState = 0;
                    return;
                }
                pendingGameState = 6;
                return;
            case 17:
                {
                    // Show logos:
                    if (stateEntered) {
                        // Tries /logo0.png to /logo2.png in order and stops at the first that
                        // cannot be loaded, so logos holds the images up to the first gap,
                        // possibly none.
                        Image[] r = new Image[3];
                        int i;

                        for (i = 0; i < 3; i++) {
                            try {
                                r[i] = Image.createImage("/logo" + i + ".png");
                            } catch (Exception e) {
                                break;
                            }
                        }

                        logos = new Image[i];
                        for (int j = 0; j < i; j++) {
                            logos[j] = r[j];
                        }
                        return;
                    }

                    // Skip to next logo after 2 seconds, and start the sponsor text after showing all logos:
                    if (stateTime > 2000 * logos.length) {
                        // Each logo gets 2000 ms of stateTime. With 3 logos the index becomes 1 at
                        // 2000 ms and 2 at 4000 ms, and the sponsor text starts after 6000 ms;
                        // with no logos the state ends on the first update where stateTime exceeds
                        // 0.
                        pendingGameState = 16;
                        return;
                    }
                    if (stateTime >= (logoIndex + 1) * 2000) {
                        logoIndex++;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Draws the current state, then the transition arc over it, then, if a change was requested,
     * frees what the state being left owns. Freeing comes after drawing so the state's last frame
     * still has its resources.
     */
    public final void render() {
        switch (currentGameState) {
            case 0:
                {
                    // Loading screen:
                    drawBackdrop();

                    // Progress bar at the top of the screen:
                    int progressBarWidth = (viewPortAreaWidth - 2) / 8 * levelLoadingState;
                    // With a 176-pixel viewport each step adds 174 / 8 = 21 pixels, so the bar
                    // reaches 168 pixels after the eighth step.
                    DisplayHost.graphics.setColor(-3472128);
                    DisplayHost.graphics.fillRect(1, 1, progressBarWidth, 4);

                    int cx = viewPortAreaWidth >> 1;
                    int cy = viewPortAreaHeight >> 1;

                    DisplayHost.graphics.setColor(-8960);
                    GameScreen.setFontSize(1);
                    GameScreen.drawWrappedText("Nivel " + currentLevel, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);

                    DisplayHost.graphics.setColor(-1);
                    GameScreen.setFontSize(0);
                    String[] kLevelNames = new String[] {
                        "El Bosque brumoso",
                        "Oscuridad",
                        "El antiguo Pueblo",
                        "Los bosques oscuros",
                        "Las cataratas",
                        "La gran Ciudad",
                        "Inferno"
                    };
                    // currentLevel runs from 1 to 7 and picks the names from index 0.
                    GameScreen.drawWrappedText(kLevelNames[currentLevel - 1], cx, cy, Graphics.HCENTER | Graphics.TOP);
                    DisplayHost.graphics.setColor(-9594509);
                    GameScreen.drawWrappedText("Por favor espere", cx, viewPortAreaHeight - 2,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    break;
                }
            case 1:
                {
                    DisplayHost.setClip(levelAreaPosX, levelAreaPosY, levelAreaWidth, levelAreaHeight);

                    // The camera rectangle goes into GameScreen's view fields for the panel tests.
                    // Each panel is copied into the max/min fields, tested with
                    // GameScreen.isInView, passed through updateBounds and then filled at its
                    // world position minus the camera origin.
                    GameScreen.viewLeft = cameraLeft;
                    GameScreen.viewTop = cameraTop;
                    GameScreen.viewRight = cameraRight;
                    GameScreen.viewBottom = cameraBottom;

                    // Background panels of plain color:
                    for (int i = 0, offset = 0; i < mapPanelCount; i++, offset += 5) {
                        GameScreen.maxLeft = gameData[offset + 0];
                        GameScreen.maxTop = gameData[offset + 1];
                        GameScreen.minRight = gameData[offset + 2];
                        GameScreen.minBottom = gameData[offset + 3];

                        if (GameScreen.isInView()) {
                            GameScreen.updateBounds();
                            DisplayHost.graphics.setColor(gameData[offset + 4]);
                            DisplayHost.graphics.fillRect(GameScreen.maxLeft - cameraLeft, GameScreen.maxTop - cameraTop,
                                    GameScreen.minRight - GameScreen.maxLeft + 1, GameScreen.minBottom - GameScreen.maxTop + 1);
                        }
                    }

                    // Draw order sets the layering: colour panels, tile layers, jars, enemies,
                    // pickups, player and projectiles, with the soft keys last.
                    GameScreen.drawLayers(gameData, 575, cameraLeft, cameraTop, cameraWidth, cameraHeight, false);

                    drawJars();

                    for (int i = 0; i < entities.length; i++) {
                        Enemy enemy = entities[i];
                        // Enemies are drawn only when active and in a phase other than 0 and 4.
                        if (enemy.phase != 4 && enemy.active && enemy.phase != 0) {
                            enemy.draw();
                        }
                    }

                    if (objectPickupCount > 0) {
                        drawPickups();
                    }

                    player.render();

                    if (projectileCount > 0) {
                        drawProjectiles();
                    }

                    GameScreen.setFontSize(0);
                    DisplayHost.graphics.setColor(-1);
                    drawSoftKeys();

                    // The HUD clip and its top line are set every frame; the score board under
                    // them is repainted only while scoreBoardDirty is set.
                    DisplayHost.setClip(hudAreaPosX, hudAreaPosY, hudAreaWidth, hudAreaHeight);
                    DisplayHost.graphics.setColor(-16777216);
                    DisplayHost.graphics.drawLine(0, 0, hudAreaWidth, 0);
                    if (scoreBoardDirty) {
                        drawScoreBoard();
                        scoreBoardDirty = false;
                    }
                    break;
                }
            case 3:
            case 4:
            case 5:
                {
                    drawBackdrop();

                    int cx = viewPortAreaWidth >> 1;
                    int cy = viewPortAreaHeight >> 1;

                    if (currentGameState == 3) {
                        GameScreen.setFontSize(1);
                        GameScreen.drawWrappedText("\u00bfContinuar ?", cx, cy, Graphics.HCENTER | Graphics.BOTTOM);

                        DisplayHost.graphics.setColor(-8960);
                        int countdown;
                        // Shows whole seconds left out of 9: at 3500 ms it shows 6, and from 9000
                        // ms on it shows 0, the clamp covering the frames up to the 10 s timeout.
                        if ((countdown = 9 - stateTime / 1000) < 0) {
                            countdown = 0;
                        }
                        GameScreen.drawWrappedText(Integer.toString(countdown), cx, cy,
                                Graphics.HCENTER | Graphics.TOP);
                    } else if (currentGameState == 4) {
                        GameScreen.setFontSize(2);
                        DisplayHost.graphics.setColor(-8960);
                        GameScreen.drawWrappedText("Game Over", cx, cy, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        GameScreen.setFontSize(1);
                        DisplayHost.graphics.setColor(-8960);
                        GameScreen.drawWrappedText("Ready!", cx, cy, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    GameScreen.setFontSize(0);
                    DisplayHost.graphics.setColor(-3472128);
                    int infoMessageBaseLine = viewPortAreaHeight - 2;
                    GameScreen.drawWrappedText("Credits " + credits, cx, infoMessageBaseLine,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    break;
                }
            case 6:
                drawBackdrop();
                GameScreen.drawWrappedText("Felicidades!\nHa vencido las Fuerzas del Mal y ha logrado cumplir su destino",
                        viewPortAreaWidth >> 1, viewPortAreaHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 7:
                {
                    // Title screen:
                    drawBackdrop();
                    // The title (frame 0) sits one font line below the top and the logo (frame 1)
                    // one font line above the bottom.
                    int titleWidth = introGfx.frameWidth(0);
                    int titleHeight = introGfx.frameHeight(0);
                    titlePosX = viewPortAreaWidth - titleWidth >> 1;
                    titlePosY = GameScreen.fontHeight;
                    int titleBottom = titlePosY + titleHeight;
                    int logoWidth = introGfx.frameWidth(1);
                    int logoHeight = introGfx.frameHeight(1);
                    int logoX = viewPortAreaWidth - logoWidth >> 1;
                    int logoY = viewPortAreaHeight - GameScreen.fontHeight - logoHeight;

                    // Move the title up and the logo down when they overlap:
                    int overlap;
                    if ((overlap = titleBottom + 1 - logoY) > 0) {
                        // On overlap each image moves by half of it, but by one font line when the
                        // overlap exceeds two lines: with fontHeight 12, an overlap of 10 moves
                        // each by 5 and an overlap of 30 by 12.
                        int shift = overlap > 2 * GameScreen.fontHeight ? GameScreen.fontHeight : overlap >> 1;
                        titlePosY -= shift;
                        titleBottom -= shift;
                        logoY += shift;
                    }
                    introGfx.drawFrame(0, titlePosX, titlePosY);
                    introGfx.drawFrame(1, logoX, logoY);
                    // The prompt shows during even 200 ms periods of stateElapsed and is centred
                    // in the gap between the title and the logo.
                    if (stateElapsed / 200 % 2 == 0) {
                        GameScreen.drawWrappedText("Pulse una tecla", viewPortAreaWidth >> 1,
                                titleBottom + (logoY - titleBottom >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                }
            case 8:
                {
                    // Main menu with the selected option between two arrows:
                    drawBackdrop();
                    // Draws the title where the title screen last placed it.
                    introGfx.drawFrame(0, titlePosX, titlePosY);
                    DisplayHost.graphics.setColor(-8960);
                    String[] lines = GameScreen.splitLines(menuLabel(menuOptions[currentMenu]));
                    // The arrows (frames 3 and 2) bracket the last line of the current label with
                    // a span of that line's width plus five arrow widths; every 300 ms both step 2
                    // pixels inward.
                    int arrowsSpan = GameScreen.stringWidth(lines[lines.length - 1]) + 5 * introGfx.frameWidth(2);
                    int arrowOffset = stateElapsed / 300 % 2 == 0 ? 0 : 2;
                    int arrowY = DisplayHost.height - 1 - (GameScreen.fontHeight + introGfx.frameHeight(2) >> 1);
                    int middleX = viewPortAreaWidth >> 1;
                    introGfx.drawFrame(3, middleX - (arrowsSpan >> 1) + arrowOffset, arrowY);
                    introGfx.drawFrame(2, middleX + (arrowsSpan >> 1) - introGfx.frameWidth(2) - arrowOffset, arrowY);
                    GameScreen.drawLines(lines, middleX, viewPortAreaHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    break;
                }
            case 9:
                {
                    // Pause menu over the level:
                    DisplayHost.setClip(levelAreaPosX, levelAreaPosY, levelAreaWidth, levelAreaHeight);
                    GameScreen.setFontSize(0);
                    // The menu box is one font line per option plus 4 pixels, centred vertically
                    // in the level area; the selected option gets the highlight colour.
                    int menuHeight = menuOptions.length * GameScreen.fontHeight + 4;
                    int lineY = levelAreaHeight - menuHeight >> 1;
                    DisplayHost.graphics.setColor(-16777216);
                    DisplayHost.graphics.fillRect(0, lineY, levelAreaWidth, menuHeight);
                    int middleX = levelAreaWidth >> 1;
                    lineY += 2;
                    for (int i = 0; i < menuOptions.length; i++, lineY += GameScreen.fontHeight) {
                        if (i == currentMenu) {
                            DisplayHost.graphics.setColor(-8960);
                        } else {
                            DisplayHost.graphics.setColor(-1);
                        }
                        GameScreen.drawText(menuLabel(menuOptions[i]), middleX, lineY, Graphics.HCENTER | Graphics.TOP);
                    }
                    break;
                }
            case 10:
                {
                    drawBackdrop();
                    int cy = viewPortAreaHeight >> 1;
                    int cx = viewPortAreaWidth >> 1;
                    GameScreen.drawWrappedText("Entre su nombre:", cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
                    GameScreen.setFontSize(2);
                    GameScreen.drawCode(-1, -8960, cx, cy, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
            case 11:
                {
                    drawBackdrop();

                    DisplayHost.graphics.setColor(-8960);
                    String[] lines = GameScreen.splitLines("HALL OF FAME");

                    int labelTextHeight = 0;
                    if (lines != null) {
                        labelTextHeight = lines.length * GameScreen.fontHeight;
                        GameScreen.drawLines(lines, viewPortAreaWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
                    }
                    int textTableHeight = 5 * GameScreen.fontHeight;
                    // The five score rows are centred in the height left under the heading.
                    int startY = labelTextHeight + (viewPortAreaHeight - textTableHeight - labelTextHeight >> 1);

                    // Three name characters and seven score digits per row:
                    int rowWidth = 4 * GameScreen.getMaxCharWidth() + 7 * GameScreen.charWidth('0');

                    DisplayHost.graphics.setColor(-1);
                    for (int i = 0; i < 5; i++, startY += GameScreen.fontHeight) {
                        // The new entry blinks:
                        if (highScoreSlot != i || stateElapsed / 100 % 2 != 0) {
                            // Each row is a centred block rowWidth wide: name characters at a
                            // fixed getMaxCharWidth pitch so names line up, the score
                            // right-aligned at the block's right edge, and the fourth character
                            // width in rowWidth left as the gap between them.
                            int x = viewPortAreaWidth - rowWidth >> 1;
                            for (int c = 0; c < 3; c++) {
                                DisplayHost.graphics.drawSubstring(highScoreNames[i], c, 1, x, startY,
                                        Graphics.TOP | Graphics.LEFT);
                                x += GameScreen.getMaxCharWidth();
                            }
                            int rightTextLimit = viewPortAreaWidth - (viewPortAreaWidth - rowWidth >> 1);
                            GameScreen.drawText(String.valueOf(gameData[590 + i]), rightTextLimit, startY,
                                    Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                    break;
                }
            case 12:
            case 13:
                drawBackdrop();
                drawCredits();
                break;
            case 14:
            case 16:
                drawBackdrop();
                DisplayHost.setClip(viewPortAreaPosX, viewPortAreaPosY + GameScreen.fontHeight, viewPortAreaWidth,
                        viewPortAreaHeight - GameScreen.fontHeight);
                GameScreen.drawLines(dialogLines, viewPortAreaWidth >> 1, dialogPosY, Graphics.HCENTER | Graphics.TOP);
                break;
            case 15:
                {
                    // Level summary, drawn once when the state is entered:
                    if (!stateEntered) {
                        // Drawn only on the entry frame; later renders leave the screen unchanged,
                        // and the addScore call below runs only in renders that see stateEntered.
                        break;
                    }
                    drawBackdrop();

                    DisplayHost.graphics.setColor(-8960);
                    int middleX = viewPortAreaWidth >> 1;
                    GameScreen.drawWrappedText("Nivel " + currentLevel + " Ha acabado", middleX, 2,
                            Graphics.HCENTER | Graphics.TOP);

                    DisplayHost.graphics.setColor(-1);
                    int lineY = viewPortAreaHeight - 4 * GameScreen.fontHeight >> 1;

                    // Level number:
                    GameScreen.drawWrappedText("Nivel", 2, lineY, Graphics.TOP | Graphics.LEFT);
                    // Example on normal difficulty (currentLevelDiff 1) at level 3 with 4 jars
                    // broken: 3 * 500 * 2 = 3000, plus 100 * 4 * 2 = 800, plus 200 for an unused
                    // super power, 4000 in all, doubled to 8000 when every jar was collected and
                    // superPowerCount is exactly 1.
                    int baseScorePoints = currentLevel * 500 * (currentLevelDiff + 1);
                    int totalScoreDisplayed = baseScorePoints;
                    GameScreen.drawText(String.valueOf(baseScorePoints), viewPortAreaWidth - 2, lineY,
                            Graphics.TOP | Graphics.RIGHT);
                    lineY += GameScreen.fontHeight;

                    // Jars broken:
                    GameScreen.drawWrappedText("Jarras " + collectedJars + "/" + jarCount, 2, lineY,
                            Graphics.TOP | Graphics.LEFT);
                    int incrementScorePoints = 100 * collectedJars * (currentLevelDiff + 1);
                    totalScoreDisplayed += incrementScorePoints;
                    GameScreen.drawText(String.valueOf(incrementScorePoints), viewPortAreaWidth - 2, lineY,
                            Graphics.TOP | Graphics.RIGHT);
                    lineY += GameScreen.fontHeight;

                    // Unused super power:
                    GameScreen.drawText("Poder", 2, lineY, Graphics.TOP | Graphics.LEFT);
                    incrementScorePoints = superPowerCount > 0 ? 100 * (currentLevelDiff + 1) : 0;
                    totalScoreDisplayed += incrementScorePoints;
                    GameScreen.drawText(String.valueOf(incrementScorePoints), viewPortAreaWidth - 2, lineY,
                            Graphics.TOP | Graphics.RIGHT);
                    lineY += GameScreen.fontHeight;

                    // Perfect bonus:
                    middleX = viewPortAreaWidth >> 1;
                    DisplayHost.graphics.setColor(-8960);
                    if (jarCount == collectedJars && superPowerCount == 1) {
                        GameScreen.drawText("PERFECT", middleX, lineY, Graphics.HCENTER | Graphics.TOP);
                        totalScoreDisplayed *= 2;
                    }

                    // Total final score:
                    int totalLineY = viewPortAreaHeight - 2;
                    GameScreen.drawText("Total", 2, totalLineY, Graphics.BOTTOM | Graphics.LEFT);
                    GameScreen.drawText(String.valueOf(totalScoreDisplayed), viewPortAreaWidth - 2, totalLineY,
                            Graphics.BOTTOM | Graphics.RIGHT);

                    // The difficulty factor is already part of each line, so addScore is told not
                    // to apply it again; the total can still award extra lives and credits.
                    addScore(totalScoreDisplayed, false);
                    break;
                }
            case 17:
                // Draw current logo on a white background:
                DisplayHost.setClip(0, 0, DisplayHost.displayWidth, DisplayHost.displayHeight);
                // The logo is centred on the DisplayHost size over a cleared full display.
                DisplayHost.graphics.setColor(-1);
                DisplayHost.graphics.fillRect(0, 0, DisplayHost.displayWidth, DisplayHost.displayHeight);
                if (logos != null && logoIndex < logos.length) {
                    Image img = logos[logoIndex];
                    DisplayHost.graphics.drawImage(img, DisplayHost.width - img.getWidth() >> 1,
                            DisplayHost.height - img.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                }
                break;
            default:
                break;
        }

        // Draw transition frame:
        if (isTransitionActive || applyTransitionEffect) {
            // Clearing applyTransitionEffect here limits the extra frame after a transition to
            // this one render.
            applyTransitionEffect = isTransitionActive;

            int w;
            int h;

            if (transitionUseWholeScreen) {
                DisplayHost.setClip(viewPortAreaPosX, viewPortAreaPosY, viewPortAreaWidth, viewPortAreaHeight);
                w = viewPortAreaWidth;
                h = viewPortAreaHeight;
            } else {
                DisplayHost.setClip(levelAreaPosX, levelAreaPosY, levelAreaWidth, levelAreaHeight);
                w = levelAreaWidth;
                h = levelAreaHeight;
            }

            DisplayHost.graphics.setColor(-16777216);
            // The arc's box is twice the area's size and centred on (w/2, h/2), so the wedge
            // reaches the corners as it grows. MIDP arc angles run counter-clockwise from three
            // o'clock: transitionAlpha 128 fills a half turn, 256 the whole area.
            DisplayHost.graphics.fillArc(-w >> 1, -h >> 1, w << 1, h << 1, 0, transitionAlpha * 360 >> 8);
        }

        // Free resources of the state being left:
        if (pendingGameState != -1) {
            // Leaving play for the pause menu, or the pause menu for play, keeps the level; any
            // other exit from either releases it. Key actions are cleared and GameState.flush runs
            // on every state change.
            switch (currentGameState) {
                case 1:
                    if (pendingGameState != 9) {
                        releaseLevel();
                    }
                    break;
                case 4:
                    DisplayHost.stopTrack(2);
                    break;
                case 6:
                    DisplayHost.stopTrack(1);
                    break;
                case 7:
                    introGfx = null;
                    DisplayHost.stopTrack(1);
                    break;
                case 8:
                    introGfx = null;
                    break;
                case 9:
                    if (pendingGameState != 1) {
                        releaseLevel();
                    }
                    break;
                case 12:
                case 13:
                    instructionCategories = null;
                    instructionMessages = null;
                    clearCredits();
                    break;
                case 14:
                case 16:
                    dialogLines = null;
                    break;
                case 17:
                    logos = null;
                    break;
                default:
                    break;
            }

            GameScreen.clearKeyActions();
            GameState.flush();
        }
    }

    /**
     * Clears the whole display, writes the soft keys into the info bar, and leaves the clip on the
     * viewport with font 0 and colour -1 selected; callers draw their text relying on that setup.
     */
    private static void drawBackdrop() {
        DisplayHost.setClip(0, 0, DisplayHost.displayWidth, DisplayHost.displayHeight);
        DisplayHost.graphics.setColor(-16777216);
        DisplayHost.graphics.fillRect(0, 0, DisplayHost.displayWidth, DisplayHost.displayHeight);

        // Menu hints:
        DisplayHost.setClip(hudInfobarAreaPosX, hudInfobarAreaPosY, hudInfobarAreaWidth, hudInfobarAreaHeight);
        GameScreen.setFontSize(0);
        DisplayHost.graphics.setColor(-8960);
        drawSoftKeys();

        DisplayHost.setClip(viewPortAreaPosX, viewPortAreaPosY, viewPortAreaWidth, viewPortAreaHeight);

        GameScreen.setFontSize(0);
        DisplayHost.graphics.setColor(-1);
    }

    private static void drawSoftKeys() {
        drawSoftKey(GameScreen.leftAction);
        drawSoftKey(GameScreen.rightAction);
    }

    /**
     * A negative action leaves that side empty. menuKeyTypes value 1 places the key at the right
     * edge, any other value at the left. Action 0 is drawn as interface frame 17, bobbing one
     * pixel every 300 ms, while uiGfx is loaded; otherwise menuLabels[action] is written on the
     * bottom line.
     */
    private static void drawSoftKey(int action) {
        if (action < 0) {
            return;
        }

        int flags = GameScreen.menuKeyTypes[action];

        // The first action is drawn as a blinking arrow icon when the interface graphics are loaded:
        if (action == 0 && uiGfx != null) {
            int textPosX = 1;
            if (flags == 1) {
                textPosX = DisplayHost.width - 1 - uiGfx.frameWidth(17);
            }
            int textPosY = DisplayHost.height - 1 - uiGfx.frameHeight(17) - stateElapsed / 300 % 2;
            uiGfx.drawFrame(17, textPosX, textPosY);
            return;
        }

        int textPosX = 1;
        int textDrawFlags;
        if (flags == 1) {
            textDrawFlags = Graphics.BOTTOM | Graphics.RIGHT;
            textPosX = DisplayHost.width - 1;
        } else {
            textDrawFlags = Graphics.BOTTOM | Graphics.LEFT;
        }
        int textPosY = DisplayHost.height - 1;
        GameScreen.drawText(GameScreen.menuLabels[action], textPosX, textPosY, textDrawFlags);
    }

    /**
     * Performs one loading step per call and then increments levelLoadingState, also for step 4,
     * which does nothing; update stops calling at 8. Steps: 0 character and item sheets, 1 the
     * level file, 2 jars and enemies, 3 the player, 5 the interface sheet, 6 the weapon sheet and
     * effects, 7 the level sounds. Step 2 needs the counts read in step 1, and step 3 the spawn
     * point found in step 2.
     */
    private static void loadNextAsset() throws Exception {
        switch (levelLoadingState) {
            case 0:
                {
                    // Each stream is closed right after its sheet is loaded.
                    DataInputStream f = DisplayHost.openStream("byu.tyu.ts", true);
                    playerYuGfx = SpriteSheet.load(f, null, null, false, true);
                    f.close();
                    f = DisplayHost.openStream("barcher.tarcher.ts", true);
                    enemyArcherGfx = SpriteSheet.load(f, null, null, false, true);
                    f.close();
                    f = DisplayHost.openStream("bsoldier.tsoldier.ts", true);
                    enemySoldierGfx = SpriteSheet.load(f, null, null, false, true);
                    f.close();
                    f = DisplayHost.openStream("bitems.titems.ts", true);
                    objectPickupGfx = SpriteSheet.load(f, null, null, false, false);
                    f.close();
                    break;
                }
            case 1:
                {
                    // Level data:
                    // Two-digit level number: level 7 opens "lvl07.area".
                    DataInputStream f = DisplayHost.openStream("lvl" + currentLevel / 10 % 10 + currentLevel % 10 + ".area",
                            false);

                    // The level file is read in this order: map width and height as unsigned
                    // shorts, two bytes skipped, the data GameScreen.loadLevel reads, one byte per
                    // tile, then the colour panels, objects and zones, each list led by a one-byte
                    // count.
                    int mapWidth = f.readUnsignedShort();
                    int mapHeight = f.readUnsignedShort();
                    f.readUnsignedByte();
                    f.readUnsignedByte();

                    GameScreen.loadLevel(f);
                    GameScreen.allocateMap(mapWidth, mapHeight, GameScreen.cellWidth);

                    // tileData is filled to its full length, one unsigned byte per entry cast back
                    // to byte.
                    for (int i = 0; i < GameScreen.tileData.length; i++) {
                        GameScreen.tileData[i] = (byte) f.readUnsignedByte();
                    }

                    // Background panels of plain color:
                    mapPanelCount = f.readUnsignedByte();
                    // Each panel takes five ints from offset 0 of gameData, so a level can hold 20
                    // panels before reaching the attack boxes at offset 100.
                    if (mapPanelCount > 0) {
                        for (int i = 0, offset = 0; i < mapPanelCount; i++, offset += 5) {
                            // x, y, width and height are shorts and the colour an int; width and
                            // height become inclusive right and bottom edges, so x 10 with width
                            // 20 gives right edge 29.
                            gameData[offset + 0] = f.readShort();
                            gameData[offset + 1] = f.readShort();
                            gameData[offset + 2] = gameData[offset + 0] + f.readShort() - 1;
                            gameData[offset + 3] = gameData[offset + 1] + f.readShort() - 1;
                            gameData[offset + 4] = f.readInt();
                        }
                    }

                    // Level objects:
                    activeObjectCount = f.readUnsignedByte();
                    // Each object is x and y as shorts plus a type byte; only kinds 1 to 3 are
                    // counted as enemies.
                    objectPositions = new short[activeObjectCount << 1];
                    objectTypes = new byte[activeObjectCount];
                    actorSpawnCount = 0;
                    for (int i = 0; i < activeObjectCount; i++) {
                        objectPositions[i << 1] = f.readShort();
                        objectPositions[(i << 1) + 1] = f.readShort();
                        objectTypes[i] = (byte) f.readUnsignedByte();

                        // Count enemies to allocate the needed instances:
                        switch (objectTypes[i] & 0xf) {
                            case 1:
                            case 2:
                            case 3:
                                actorSpawnCount++;
                                break;
                            default:
                                break;
                        }
                    }

                    // Level zones:
                    int size = f.readUnsignedByte();
                    // Both zone counters restart before the zones are read, so addTriggerZone
                    // fills the pools from their start.
                    triggerZoneCount = 0;
                    markerZoneCount = 0;
                    for (int i = 0; i < size; i++) {
                        // Java evaluates arguments left to right, so the four shorts and the kind
                        // byte are read in file order: x, y, width, height, kind.
                        addTriggerZone(f.readShort(), f.readShort(), f.readShort(), f.readShort(), f.readUnsignedByte());
                    }

                    f.close();
                    break;
                }
            case 2:
                {
                    // Spawn and jar state restart for every level, since the fields are static.
                    playerSpawnX = 0;
                    playerSpawnY = 0;

                    jarCount = 0;
                    collectedJars = 0;

                    // Sized by the enemy count from step 1, so each kind 1 to 3 object fills
                    // exactly one entry.
                    entities = new Enemy[actorSpawnCount];
                    int entId = 0;

                    // The first enemy of each type serves as template for the others:
                    Enemy archerObject = null;
                    Enemy soldierObject = null;

                    for (int i = 0; i < activeObjectCount; i++) {
                        short objX = objectPositions[i << 1];
                        short objY = objectPositions[(i << 1) + 1];

                        // Item dropped by the object, 7 when none is given:
                        int dropItem;
                        // Example: type byte 0x31 is an archer (kind 1) dropping item 3; 0x01 has
                        // drop item 0, which becomes 7, the random roll in addPickup.
                        if ((dropItem = (objectTypes[i] & 0xf0) >> 4) == 0) {
                            dropItem = 7;
                        }

                        switch (objectTypes[i] & 0xf) {
                            case 0:
                                addJar(objX, objY, dropItem);
                                break;
                            case 1:
                                if (archerObject == null) {
                                    archerObject = new Enemy(1, entId, dropItem, objX, objY);
                                    entities[entId++] = archerObject;
                                    break;
                                }
                                // Later archers and soldiers are built from the first instance of
                                // their kind through the other Enemy constructor.
                                entities[entId++] = new Enemy(archerObject, entId, dropItem, objX, objY);
                                break;
                            case 2:
                                if (soldierObject == null) {
                                    soldierObject = new Enemy(2, entId, dropItem, objX, objY);
                                    entities[entId++] = soldierObject;
                                    break;
                                }
                                entities[entId++] = new Enemy(soldierObject, entId, dropItem, objX, objY);
                                break;
                            case 3:
                                {
                                    // The boss sheet is loaded only when a boss object is met.
                                    DataInputStream f = DisplayHost.openStream("bboss.tboss.ts", true);
                                    enemyBossGfx = SpriteSheet.load(f, null, null, false, true);
                                    f.close();
                                    entities[entId++] = new Enemy(3, entId, dropItem, objX, objY);
                                    break;
                                }
                            case 15:
                                playerSpawnX = objX;
                                playerSpawnY = objY;
                                break;
                            default:
                                break;
                        }
                    }

                    // The raw object lists are not needed after this step.
                    objectPositions = null;
                    objectTypes = null;
                    break;
                }
            case 3:
                // Step 3 runs after step 2 so the spawn point from a kind 15 object is known.
                player = new PlayerController();
                player.posX = playerSpawnX;
                player.posY = playerSpawnY;
                break;
            case 5:
                {
                    DataInputStream f = DisplayHost.openStream("binterface.tinterface.ts", true);
                    uiGfx = SpriteSheet.load(f, null, null, false, false);
                    f.close();
                    break;
                }
            case 6:
                {
                    // The weapon sheet gets 23 translation entries: entries 0 to 20 hold frames 0
                    // to 20 with animation 0, and entries 21 and 22 hold frames 19 and 20 with
                    // animation value 4.
                    byte[] translatorFrames = new byte[23];
                    byte[] translatorAnimations = new byte[23];

                    for (int i = 0; i < 21; i++) {
                        translatorFrames[i] = (byte) i;
                    }
                    translatorFrames[21] = 19;
                    translatorAnimations[21] = 4;
                    translatorFrames[22] = 20;
                    translatorAnimations[22] = 4;

                    DataInputStream f = DisplayHost.openStream("bweap.tweap.ts", true);
                    weaponGfx = SpriteSheet.load(f, translatorFrames, translatorAnimations, false, false);
                    f.close();

                    // The effects are built after the weapon sheet because they take it as their
                    // source.
                    effectExplosion = Animation.load("wexplo", weaponGfx, 1);
                    effectBomb = Animation.load("wbomb", weaponGfx, 0);
                    effectHit = Animation.load("whit", weaponGfx, 1);
                    break;
                }
            case 7:
                // Queued while sound group 0 is still selected from the state 0 entry frame.
                DisplayHost.queueSound("level", 5);
                DisplayHost.queueSound("dead", 2);
                DisplayHost.queueSound("impact", 3);
                DisplayHost.queueSound("bonus", 4);
                break;
            default:
                break;
        }

        levelLoadingState++;
    }

    /**
     * Expects a fully loaded level, since it calls release on every enemy, the player and the
     * three effects. It drops every level sheet, the tile layers and tile data, and stops tracks
     * 5, 2, 3 and 4; the next level is loaded again from step 0.
     */
    private static void releaseLevel() {
        for (int i = 0; i < entities.length; i++) {
            entities[i].release();
            entities[i] = null;
        }
        entities = null;
        player.release();
        player = null;

        playerYuGfx = null;
        enemyArcherGfx = null;
        enemySoldierGfx = null;
        objectPickupGfx = null;
        enemyBossGfx = null;
        uiGfx = null;
        weaponGfx = null;

        GameScreen.releaseLayers();
        GameScreen.tileData = null;

        effectExplosion.release();
        effectExplosion = null;

        effectHit.release();
        effectHit = null;

        effectBomb.release();
        effectBomb = null;

        DisplayHost.stopTrack(5);
        DisplayHost.stopTrack(2);
        DisplayHost.stopTrack(3);
        DisplayHost.stopTrack(4);
    }

    /**
     * Paints the HUD at fixed pixel positions from uiGfx: one health pip per point of the player's
     * starting health, 9 pixels apart from x 7 (frame 5 while held, 6 once lost), then the life,
     * bomb and super power counts as digit frames 7 + n, and the score. With starting health 3 and
     * health 2, two full pips and one empty pip are drawn.
     */
    private static void drawScoreBoard() {
        DisplayHost.graphics.setColor(-16777216);
        DisplayHost.graphics.fillRect(0, 0, DisplayHost.width, DisplayHost.height);

        uiGfx.drawFrame(0, 0, 3);

        // Health:
        int posX = 7;
        int maxHealth = getStartHealth(0);
        for (int i = 1; i <= maxHealth; i++, posX += 9) {
            if (health >= i) {
                uiGfx.drawFrame(5, posX, 9);
            } else {
                uiGfx.drawFrame(6, posX, 9);
            }
        }

        uiGfx.drawFrame(2, 51, 0);
        uiGfx.drawFrame(7 + lifeCount, 63, 25);

        uiGfx.drawFrame(2, 76, 0);
        uiGfx.drawFrame(3, 81, 5);
        uiGfx.drawFrame(7 + bombCount, 88, 25);

        uiGfx.drawFrame(2, 101, 0);
        uiGfx.drawFrame(4, 106, 5);
        uiGfx.drawFrame(7 + superPowerCount, 114, 25);

        uiGfx.drawFrame(1, 126, 3);

        // Score digits, from right to left:
        int number = score;
        // Seven digits are drawn right to left from x 163 in 6-pixel steps, leading zeros
        // included: 1234 shows as 0001234; addScore keeps the score within seven digits.
        posX = 163;
        for (int i = 0; i < 7; i++, posX -= 6) {
            uiGfx.drawFrame(7 + number % 10, posX, 10);
            number /= 10;
        }
    }

    /**
     * Lays out the screen regions. For a 240 by 320 display: viewport at 32, 54 sized 176 by 211;
     * level area 176 by 176; HUD from y 230, 35 high; camera 176 by 176. The viewport then loses
     * one font line, which becomes the info bar at its bottom.
     */
    public final void setScreenSize(final int x, final int y) {
        viewPortAreaPosX = x > 176 ? x - 176 >> 1 : 0;
        viewPortAreaPosY = y > 211 ? y - 211 >> 1 : 0;
        viewPortAreaWidth = x < 176 ? x : 176;
        viewPortAreaHeight = y < 211 ? y : 211;

        levelAreaPosX = viewPortAreaPosX;
        levelAreaPosY = viewPortAreaPosY;
        levelAreaWidth = viewPortAreaWidth;
        levelAreaHeight = viewPortAreaHeight - 35;

        hudAreaPosX = viewPortAreaPosX;
        hudAreaPosY = viewPortAreaPosY + levelAreaHeight;
        hudAreaWidth = viewPortAreaWidth;
        hudAreaHeight = 35;

        cameraWidth = levelAreaWidth;
        cameraHeight = levelAreaHeight;

        GameScreen.setFontSize(0);
        // The camera size was taken before this line, so only the menu and text screens lose the
        // font line; the info bar shares its rows with the bottom of the HUD strip, which is drawn
        // only during play.
        viewPortAreaHeight -= GameScreen.fontHeight;
        hudInfobarAreaPosX = viewPortAreaPosX;
        hudInfobarAreaPosY = viewPortAreaPosY + viewPortAreaHeight;
        hudInfobarAreaWidth = viewPortAreaWidth;
        hudInfobarAreaHeight = GameScreen.fontHeight;
    }

    /**
     * Does nothing while the player is in state 3. Otherwise it eases the centre toward a target
     * in x and y, clamps the view inside the map and derives the edge and active-area fields that
     * the rest of this frame reads.
     */
    private static void updateCamera() {
        if (player.state == 3) {
            return;
        }

        int playerX = player.posX;
        // The vertical reference point is 22 pixels above the player's y.
        int playerOffsetY = player.posY - 22;

        int halfWidth = cameraWidth >> 1;
        int halfHeight = cameraHeight >> 1;
        // Map size in world pixels, at 22 per cell.
        int mapRight = GameScreen.dataRowStride * 22;
        int mapBottom = GameScreen.dataSpan * 22;

        // With a 176-pixel camera, thirdWidth is 58 and halfWidth is 88. The target centre then
        // lies 30 pixels from the player: to one side for facing 64 and to the other side
        // otherwise. animIndex 12 centres the player.
        int thirdWidth = cameraWidth / 3;
        int thirdHeight = cameraHeight / 3;

        // Keep more room ahead of the player, depending on orientation:
        int targetX;
        if (player.animIndex == 12) {
            targetX = playerX;
        } else if (player.facing == 64) {
            targetX = playerX + thirdWidth - halfWidth;
        } else {
            targetX = playerX - thirdWidth + halfWidth;
        }

        int gap = targetX - cameraX;
        int rounding = 7;
        if (gap < 0) {
            rounding = -7;
        }
        // Moves an eighth of the gap per frame, rounded away from zero so the target is reached
        // exactly: a gap of 20 moves 27 >> 3 = 3, a gap of -20 moves -27 >> 3 = -4, and a gap of 1
        // still moves 1.
        cameraX += (rounding + gap) >> 3;

        // When the lock starts, the current height and the player's reference height are
        // remembered.
        if (isCameraLocked && cameraTargetY == -1) {
            cameraTargetY = cameraY;
            cameraAnchorY = playerOffsetY;
        }

        int targetY = cameraY;
        if (!isCameraLocked) {
            // After the lock ends the camera heads back to the remembered height, unless the
            // player's reference height has changed since the lock began, which drops the memory
            // and keeps the camera still this frame.
            if (cameraTargetY != -1) {
                targetY = cameraTargetY;
                if (cameraAnchorY != playerOffsetY) {
                    cameraTargetY = -1;
                    targetY = cameraY;
                }
            } else if (playerOffsetY < cameraTop + thirdHeight) {
                // Without a memory, y moves only when the reference point leaves the middle third:
                // above it the target puts the point a third of the height below the view top,
                // below it a third above the view bottom.
                targetY = playerOffsetY - thirdHeight + halfHeight;
            } else if (playerOffsetY > cameraBottom - thirdHeight) {
                targetY = playerOffsetY + thirdHeight - halfHeight;
            }
        } else {
            // While locked, the target sits a third of the height below the reference point,
            // showing more of the map under the player, or on the point itself in animIndex 12;
            // the view's bottom is kept at the map's bottom.
            targetY = playerOffsetY + thirdHeight;
            if (player.animIndex == 12) {
                targetY = playerOffsetY;
            }
            if (targetY + halfHeight >= mapBottom) {
                targetY = mapBottom - halfHeight;
            }
        }

        gap = targetY - cameraY;
        rounding = 3;
        if (gap < 0) {
            rounding = -3;
        }
        // Vertical easing moves a quarter of the gap, rounded away from zero: a gap of 10 moves 13
        // >> 2 = 3.
        cameraY += (rounding + gap) >> 2;

        // The memory is dropped once the camera has reached it.
        if (cameraY == cameraTargetY) {
            cameraTargetY = -1;
        }

        // Keep the camera inside the map:
        int oddWidth = cameraWidth & 1;
        // For an odd size the view extends one pixel further right or down than halfWidth, so the
        // extra pixel is counted in the far clamp: with width 175, halfWidth is 87 and cameraRight
        // is cameraX + 87, which the clamp keeps at the map's last column.
        int oddHeight = cameraHeight & 1;

        if (cameraX - halfWidth < 0) {
            cameraX = halfWidth;
        } else if (cameraX + halfWidth + oddWidth > mapRight) {
            cameraX = mapRight - halfWidth - oddWidth;
        }

        if (cameraY - halfHeight < 0) {
            cameraY = halfHeight;
        } else if (cameraY + halfHeight + oddHeight > mapBottom) {
            cameraY = mapBottom - halfHeight - oddHeight;
        }

        cameraLeft = cameraX - halfWidth;
        cameraTop = cameraY - halfHeight;
        cameraRight = cameraLeft + cameraWidth - 1;
        cameraBottom = cameraTop + cameraHeight - 1;

        // Area around the view where objects stay active:
        cameraAreaStartX = cameraLeft - 44;
        // Objects are kept active within 44 pixels of the visible rectangle.
        cameraAreaStartY = cameraTop - 44;
        cameraAreaEndX = cameraRight + 44;
        cameraAreaEndY = cameraBottom + 44;
    }

    /**
     * Inclusive overlap of GameScreen's view fields with the camera rectangle from updateCamera: a
     * box sharing even one pixel column and row with the view counts as visible.
     */
    public static final boolean isInView() {
        if (GameScreen.viewLeft <= cameraRight && GameScreen.viewRight >= cameraLeft
                && GameScreen.viewTop <= cameraBottom && GameScreen.viewBottom >= cameraTop) {
            return true;
        }
        return false;
    }

    /**
     * Appends a box to the player pool (owner 0) or the enemy pool (any other owner). Each 8-int
     * record holds left, top, right and bottom as inclusive edges, damage, originX, recoil and the
     * projectile slot that made it, or a negative value for none. Boxes beyond the eighth per pool
     * in a frame are dropped.
     */
    public static final void addAttackBox(int orgX, int orgY, int width, int height, int owner, int damage, int originX,
            int recoil, int projectile) {
        int recordIndex;

        if (owner == 0) {
            if (playerAttackCount >= 8) {
                return;
            }
            recordIndex = 100 + 8 * playerAttackCount++;
        } else {
            if (enemyAttackCount >= 8) {
                return;
            }
            recordIndex = 164 + 8 * enemyAttackCount++;
        }

        gameData[recordIndex + 0] = orgX;
        gameData[recordIndex + 1] = orgY;
        gameData[recordIndex + 2] = orgX + width - 1;
        gameData[recordIndex + 3] = orgY + height - 1;
        gameData[recordIndex + 4] = damage;
        gameData[recordIndex + 5] = originX;
        gameData[recordIndex + 6] = recoil;
        gameData[recordIndex + 7] = projectile;
    }

    private static void updatePlayerAttacks() {
        int points = 0;

        for (int i = 0; i < entities.length; i++) {
            Enemy enemy = entities[i];

            // Hittable enemies: phase 1, or phase 2 once 200 ms have passed, which gives a short
            // immunity after each hit; the boss (type 3) only in phase 1.
            if ((enemy.phase == 1 || enemy.phase == 2 && enemy.stateTime >= 200) && (enemy.type != 3 || enemy.phase == 1)) {
                int w = enemy.getWidth();
                // The enemy box is centred on x with its bottom at y: width 10 spans x - 4 to x +
                // 5.
                GameScreen.viewLeft = enemy.x - (w - 1) / 2;
                GameScreen.viewRight = enemy.x + w / 2;
                GameScreen.viewTop = enemy.y - enemy.getHeight() + 1;
                GameScreen.viewBottom = enemy.y;

                boolean damaged = false;

                int boxOffset = 100;
                // Each player box goes into the max/min fields while the enemy box is in the view
                // fields, and GameScreen.isInView decides the overlap.
                for (int j = 0; j < playerAttackCount; j++, boxOffset += 8) {
                    GameScreen.maxLeft = gameData[boxOffset + 0];
                    GameScreen.minRight = gameData[boxOffset + 2];
                    GameScreen.maxTop = gameData[boxOffset + 1];
                    GameScreen.minBottom = gameData[boxOffset + 3];

                    if (GameScreen.isInView()) {
                        int projectile = gameData[boxOffset + 7];
                        // The projectile record is read only when the box came from a projectile.
                        int offset = 272 + 10 * projectile;

                        boolean enemyHit = true;

                        switch (enemy.type) {
                            case 2:
                                {
                                    // On the hardest difficulty soldiers block daggers coming from the front:
                                    int recoil;
                                    if (currentLevelDiff == 2 && projectile >= 0 && gameData[offset] == 2
                                            && ((recoil = gameData[boxOffset + 6]) > 0 && enemy.facing == 0
                                                    || recoil < 0 && enemy.facing == 1)) {
                                        enemyHit = false;
                                    }
                                    break;
                                }
                            case 3:
                                // Daggers don't hurt the boss:
                                if (projectile >= 0 && gameData[offset] == 2) {
                                    enemyHit = false;
                                }
                                break;
                            default:
                                break;
                        }

                        int damage = gameData[boxOffset + 4];
                        if (enemyHit && damage > 0) {
                            int recoilDirection;
                            // With no stored recoil the push direction is the enemy's offset from
                            // the box origin: an enemy at x 100 hit from originX 80 gets 20.
                            if ((recoilDirection = gameData[boxOffset + 6]) == 0) {
                                recoilDirection = enemy.x - gameData[boxOffset + 5];
                            }
                            // damaged only records that damage was dealt. The phase change below
                            // depends on the health left.
                            enemy.takeHit(damage, recoilDirection);
                            damaged = true;
                        }

                        // A projectile box becomes its impact effect on contact, even when the hit
                        // was blocked.
                        if (projectile >= 0) {
                            spawnHitEffect(projectile, 2);
                        }
                    }
                }

                // Checked after all boxes, so several hits in one frame lead to one phase change;
                // a killed enemy other than the boss drops its item.
                if (damaged) {
                    if (enemy.health <= 0) {
                        enemy.setPhase(3);
                        if (enemy.type != 3) {
                            addPickup(enemy.dropItem, enemy.x, enemy.y);
                        }
                        // Points are scaled by difficulty in addScore: a boss on expert
                        // (currentLevelDiff 2) adds 3000.
                        switch (enemy.type) {
                            case 1:
                                points = 30;
                                break;
                            case 2:
                                points = 20;
                                break;
                            case 3:
                                points = 1000;
                                break;
                            default:
                                break;
                        }
                        addScore(points, true);
                    } else {
                        enemy.setPhase(2);
                    }
                }
            }
        }
    }

    private static void updateEnemyAttacks() {
        // The player box is 21 pixels wide around posX with its bottom at posY and goes into the
        // max/min fields; each enemy box goes into the view fields.
        GameScreen.maxLeft = player.posX - 10;
        GameScreen.minRight = player.posX + 10;
        GameScreen.maxTop = player.posY - player.getHeight() + 1;
        GameScreen.minBottom = player.posY;

        int recordIndex = 164;
        boolean hurt = false;
        for (int i = 0; i < enemyAttackCount; i++, recordIndex += 8) {
            GameScreen.viewLeft = gameData[recordIndex + 0];
            GameScreen.viewRight = gameData[recordIndex + 2];
            GameScreen.viewTop = gameData[recordIndex + 1];
            GameScreen.viewBottom = gameData[recordIndex + 3];

            if (GameScreen.isInView()) {
                int damage;
                if ((damage = gameData[recordIndex + 4]) > 0) {
                    int recoilDirection;
                    if ((recoilDirection = gameData[recordIndex + 6]) == 0) {
                        recoilDirection = player.posX - gameData[recordIndex + 5];
                    }
                    player.takeHit(damage, recoilDirection);
                    hurt = true;
                }

                int projectile;
                if ((projectile = gameData[recordIndex + 7]) >= 0) {
                    // spawnHitEffect with box 1 places the effect from the view fields, which hold
                    // this attack box.
                    spawnHitEffect(projectile, 1);
                }
            }
        }

        // However many boxes hit, the player changes to state 1 once, after takeHit has applied
        // each one.
        if (hurt) {
            player.changeState(1);
        }
    }

    /**
     * Kind 0 fills the 10-slot trigger pool at gameData[228], kind 1 the single marker slot at
     * gameData[268]; further zones of either kind are ignored. Edges are stored inclusive, as in
     * addAttackBox.
     */
    public static final void addTriggerZone(int orgX, int orgY, int width, int height, int kind) {
        int e = 0;
        switch (kind) {
            case 0:
                if (triggerZoneCount >= 10) {
                    return;
                }
                e = 228 + 4 * triggerZoneCount++;
                break;
            case 1:
                if (markerZoneCount >= 1) {
                    return;
                }
                e = 268 + 4 * markerZoneCount++;
                break;
            default:
                break;
        }
        gameData[e++] = orgX;
        gameData[e++] = orgY;
        gameData[e++] = orgX + width - 1;
        gameData[e] = orgY + height - 1;
    }

    public static final void addProjectile(int type, int owner, int x, int y, int speedX, int speedY, int slot) {
        // A slot of 0 or more overwrites that record without changing projectileCount;
        // spawnHitEffect uses this to turn a projectile into its effect in place. A negative slot
        // takes the first free record (type 0) and counts it.
        int e = 272 + slot * 10;

        // Negative slot: search a free record:
        if (slot < 0) {
            e = 272;
            int i;
            for (i = 0; i < 10; i++, e += 10) {
                if (gameData[e] == 0) {
                    projectileCount++;
                    break;
                }
            }
            // i reaching 10 means every record is in use, and the projectile is not created.
            if (i == 10) {
                return;
            }
        }

        // Life time:
        switch (type) {
            // Lifetime in milliseconds, counted down by updateProjectiles: 2000 for bombs and
            // types 2 and 3, the effect's animation duration for types 4 and 5, and 4000 for type
            // 6.
            case 1:
                gameData[e + 2] = 2000;
                break;
            case 2:
            case 3:
                gameData[e + 2] = 2000;
                break;
            case 4:
                gameData[e + 2] = effectExplosion.duration;
                break;
            case 5:
                gameData[e + 2] = effectHit.duration;
                break;
            case 6:
                gameData[e + 2] = 4000;
                break;
            default:
                break;
        }

        gameData[e + 0] = type;
        gameData[e + 1] = owner;
        gameData[e + 3] = speedX;
        gameData[e + 4] = speedY;
        gameData[e + 5] = x;
        gameData[e + 6] = y;

        // Animation state:
        gameData[e + 7] = 0;
        gameData[e + 7 + 1] = 0;
        gameData[e + 7 + 2] = 0;
    }

    /**
     * Frees all ten records by zeroing their type and resets the count.
     */
    public static final void clearProjectiles() {
        int e = 272;
        for (int i = 0; i < 10; i++, e += 10) {
            gameData[e] = 0;
        }
        projectileCount = 0;
    }

    /**
     * Replaces projectile projectileIndex with its impact effect in the same slot, keeping the
     * owner. box 1 reads the impact rectangle from GameScreen's view fields and any other value
     * from the max/min fields; every caller puts the attack or projectile box in the fields it
     * names.
     */
    private static void spawnHitEffect(int projectileIndex, int box) {
        int left;
        int right;
        int bottom;

        switch (box) {
            case 1:
                left = GameScreen.viewLeft;
                right = GameScreen.viewRight;
                bottom = GameScreen.viewBottom;
                break;
            default:
                left = GameScreen.maxLeft;
                right = GameScreen.minRight;
                bottom = GameScreen.minBottom;
                break;
        }

        int j = 272 + projectileIndex * 10;

        int effectX = 0;
        int effectY = 0;
        int effectType = 0;

        // A bomb (1) or type 6 becomes an explosion (4) near the rectangle's right and bottom;
        // types 2 and 3 become a hit effect (5) on the edge they were moving toward, the right
        // edge when speed x is positive.
        switch (gameData[j]) {
            case 1:
                effectX = right - 5;
                effectY = bottom;
                effectType = 4;
                break;
            case 2:
                if (gameData[j + 3] > 0) {
                    effectX = right;
                } else {
                    effectX = left;
                }
                effectY = bottom - 2;
                effectType = 5;
                break;
            case 3:
                if (gameData[j + 3] > 0) {
                    effectX = right;
                } else {
                    effectX = left;
                }
                effectY = bottom - 1;
                effectType = 5;
                break;
            case 6:
                effectX = right - 8;
                effectY = bottom;
                effectType = 4;
                break;
            default:
                break;
        }
        // The effect takes speed 0 and a new lifetime from addProjectile.
        addProjectile(effectType, gameData[j + 1], effectX, effectY, 0, 0, projectileIndex);
    }

    /**
     * Turns each live projectile except hit effects into an attack box for its owner's pool,
     * passing its speed x as recoil and its slot so a contact can spawn its effect. Bombs and type
     * 6 carry damage 0 and only react on contact, types 2 and 3 deal 1, and the 42 by 45 explosion
     * box deals 2; a stationary explosion has recoil 0, so targets are pushed away from its x.
     */
    private static void queueProjectileHitboxes() {
        int e = 272;
        for (int i = 0; i < 10; i++, e += 10) {
            int type;
            if ((type = gameData[e]) != 0 && type != 5) {
                int owner = gameData[e + 1];
                int x = gameData[e + 5];
                int y = gameData[e + 6];
                int speedX = gameData[e + 3];

                switch (gameData[e]) {
                    case 1:
                        addAttackBox(x - 5, y - 5, 11, 11, owner, 0, x, speedX, i);
                        break;
                    case 2:
                        addAttackBox(x, y, 15, 4, owner, 1, x, speedX, i);
                        break;
                    case 3:
                        addAttackBox(x, y, 28, 2, owner, 1, x, speedX, i);
                        break;
                    case 4:
                        addAttackBox(x - 20, y - 45 + 1, 42, 45, owner, 2, x, speedX, i);
                        break;
                    case 6:
                        addAttackBox(x - 8, y - 8, 17, 17, owner, 0, x, speedX, i);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void updateProjectiles(int deltaMillis) {
        int e = 272;
        for (int i = 0; i < 10; i++, e += 10) {
            int type;
            if ((type = gameData[e]) == 0) {
                continue;
            }

            int time;
            // A projectile is freed once its remaining time would reach 0: 2000 ms at 50 ms per
            // frame allows 39 moves, and the record is freed on the 40th update.
            if ((time = gameData[e + 2] - deltaMillis) <= 0) {
                gameData[e] = 0;
                projectileCount--;
                continue;
            }

            int x = gameData[e + 5];
            int y = gameData[e + 6];

            // Sets the projectile's box in the view fields for the off-screen test and the map
            // collision below.
            switch (type) {
                case 1:
                    GameScreen.viewLeft = x - 5;
                    GameScreen.viewRight = x + 5;
                    GameScreen.viewTop = y - 5;
                    GameScreen.viewBottom = y + 5;
                    break;
                case 2:
                    GameScreen.viewLeft = x;
                    GameScreen.viewRight = x + 15 - 1;
                    GameScreen.viewTop = y;
                    GameScreen.viewBottom = y + 4 - 1;
                    break;
                case 3:
                    GameScreen.viewLeft = x;
                    GameScreen.viewRight = x + 28 - 1;
                    GameScreen.viewTop = y;
                    GameScreen.viewBottom = y + 2 - 1;
                    break;
                case 4:
                    GameScreen.viewLeft = x - 20;
                    GameScreen.viewRight = x + 21;
                    GameScreen.viewTop = y - 45 - 1;
                    GameScreen.viewBottom = y;
                    break;
                case 5:
                    GameScreen.viewLeft = x - 6;
                    GameScreen.viewRight = x + 7;
                    GameScreen.viewTop = y - 6;
                    GameScreen.viewBottom = y + 7;
                    break;
                case 6:
                    GameScreen.viewLeft = x - 8;
                    GameScreen.viewRight = x + 8;
                    GameScreen.viewTop = y - 8;
                    GameScreen.viewBottom = y + 8;
                    break;
                default:
                    break;
            }

            // Remove projectiles that leave the screen:
            if (!isInView()) {
                gameData[e] = 0;
                projectileCount--;
                continue;
            }

            int vx = gameData[e + 3];
            int vy = gameData[e + 4];
            boolean collides;

            switch (type) {
                case 1:
                    effectBomb.update(gameData, e + 7, deltaMillis);
                    // Gravity: a bomb thrown with vy -10 moves by -7, -4, -1, 2 and so on, falling
                    // no faster than 14 per frame.
                    vy += 3;
                    if (vy > 14) {
                        vy = 14;
                    }
                    collides = true;
                    break;
                case 2:
                case 3:
                    collides = true;
                    break;
                case 4:
                    effectExplosion.update(gameData, e + 7, deltaMillis);
                    collides = false;
                    break;
                case 5:
                    effectHit.update(gameData, e + 7, deltaMillis);
                    collides = false;
                    break;
                default:
                    collides = false;
                    break;
            }

            // Only bombs and types 2 and 3 collide with the map; explosions, hit effects and type
            // 6 pass through.
            if (collides) {
                // Horizontal collision against the map:
                if (GameScreen.checkMoveX(1, vx) > 0) {
                    // A positive result from checkMoveX means the move is blocked. After snapping,
                    // the projectile becomes its impact effect, and continue skips the write-back
                    // at the end, which would otherwise overwrite the new effect record.
                    GameScreen.snapX(vx);
                    spawnHitEffect(i, 1);
                    continue;
                }
                // The box is moved by vx first so the vertical test uses the new x.
                GameScreen.viewLeft += vx;
                GameScreen.viewRight += vx;

                // Vertical collision, tiles with flags 2 or 4 only stop falling projectiles:
                boolean hit = true;
                int flags;
                if ((flags = GameScreen.checkMoveY(7, vy)) == 0) {
                    hit = false;
                } else if ((flags & 6) != 0 && vy < 0) {
                    hit = false;
                }
                if (hit) {
                    GameScreen.snapY(vy);
                    spawnHitEffect(i, 1);
                    continue;
                }
            }

            // Survivors store their new speed, remaining time and position; gravity in vy carries
            // into the next frame.
            gameData[e + 3] = vx;
            gameData[e + 4] = vy;
            gameData[e + 2] = time;
            gameData[e + 5] = x + vx;
            gameData[e + 6] = y + vy;
        }
    }

    private static void drawProjectiles() {
        int e = 272;
        for (int i = 0; i < 10; i++, e += 10) {
            int type;
            if ((type = gameData[e]) == 0) {
                continue;
            }

            // Records hold world positions; drawing subtracts the camera origin.
            int tx = gameData[e + 5] - cameraLeft;
            int ty = gameData[e + 6] - cameraTop;

            switch (type) {
                case 1:
                    effectBomb.draw(gameData, e + 7, tx, ty, 0);
                    break;
                case 2:
                    // Types 2 and 3 use their second frame (6 or 18) when moving left.
                    weaponGfx.drawFrame(gameData[e + 3] < 0 ? 6 : 5, tx, ty);
                    break;
                case 3:
                    weaponGfx.drawFrame(gameData[e + 3] < 0 ? 18 : 17, tx, ty);
                    break;
                case 4:
                    // Explosions draw 11 pixels lower; type 6 draws boss frame 7 centred on its
                    // position.
                    effectExplosion.draw(gameData, e + 7, tx, ty + 11, 0);
                    break;
                case 5:
                    effectHit.draw(gameData, e + 7, tx, ty, 0);
                    break;
                case 6:
                    enemyBossGfx.drawFrame(7, tx - 8, ty - 8);
                    break;
                default:
                    break;
            }
        }
    }

    private static void addJar(int x, int y, int dropItem) {
        // At most 15 jars per level; later ones are neither stored nor counted.
        if (jarCount >= 15) {
            return;
        }

        int e = 372 + 6 * jarCount++;

        // Record of 6 ints: state (0 gone, 1 whole, 2 cracked, 3 broken), drop item, x, y,
        // milliseconds since creation or the last hit, and the on-screen flag written by
        // updateJars for drawJars.
        gameData[e + 0] = 1;
        gameData[e + 1] = dropItem;
        gameData[e + 2] = x;
        gameData[e + 3] = y;
        gameData[e + 4] = 0;
    }

    private static void updateJars(int deltaMillis) {
        int e = 372;
        for (int i = 0; i < jarCount; i++, e += 6) {
            int jarState;
            if ((jarState = gameData[e]) == 0) {
                continue;
            }

            // The timer counts from creation or from the last hit.
            int time = gameData[e + 4] + deltaMillis;

            // Broken jars disappear after a while:
            if (jarState == 3 && time > 2000) {
                // A broken jar is removed 2000 ms after the hit that broke it and only then
                // counted as collected.
                gameData[e] = 0;
                collectedJars++;
                continue;
            }

            gameData[e + 4] = time;

            int orgX = gameData[e + 2];
            int orgY = gameData[e + 3];

            // The jar box is 19 pixels wide and 28 high, bottom at y.
            GameScreen.viewLeft = orgX - 9;
            GameScreen.viewRight = orgX + 9;
            GameScreen.viewBottom = orgY;
            GameScreen.viewTop = orgY - 28 + 1;

            boolean onScreen = isInView();
            gameData[e + 5] = onScreen ? 1 : 0;

            // Hits register only on visible, unbroken jars at least 200 ms after the previous hit,
            // so a box overlapping for several frames counts once per 200 ms.
            if (playerAttackCount != 0 && onScreen && jarState != 3 && time >= 200) {
                int attack = 100;
                for (int j = 0; j < playerAttackCount; j++, attack += 8) {
                    GameScreen.maxLeft = gameData[attack + 0];
                    GameScreen.maxTop = gameData[attack + 1];
                    GameScreen.minRight = gameData[attack + 2];
                    GameScreen.minBottom = gameData[attack + 3];

                    if (GameScreen.isInView()) {
                        gameData[e + 4] = 0;
                        // Damage adds to the state: a whole jar hit by a damage 1 box cracks to 2
                        // and breaks at 3 on the next hit, while an explosion box (damage 2)
                        // breaks it at once; breaking drops the jar's item. A damage 0 box leaves
                        // the state as it is but restarts the timer.
                        if (jarState != 3 && (jarState += gameData[attack + 4]) >= 3) {
                            jarState = 3;
                            addPickup(gameData[e + 1], orgX, orgY);
                        }
                        gameData[e + 0] = jarState;

                        int projectile;
                        // A projectile that strikes the jar becomes its impact effect.
                        if ((projectile = gameData[attack + 7]) >= 0) {
                            spawnHitEffect(projectile, 2);
                        }
                    }
                }
            }
        }
    }

    private static void drawJars() {
        int frame = 0;
        int e = 372;
        for (int i = 0; i < jarCount; i++, e += 6) {
            int jarState;
            // Skips removed jars and those updateJars found off screen.
            if ((jarState = gameData[e]) == 0 || gameData[e + 5] == 0) {
                continue;
            }

            int time = gameData[e + 4];

            // Broken jars blink before disappearing:
            if (jarState == 3 && time >= 1000 && 0 == gameData[e + 4] / 100 % 2) {
                continue;
            }

            // Whole jars use frame 0, cracked frame 1 and broken frame 2; for 200 ms after a hit a
            // cracked or broken jar shows frame 3.
            switch (jarState) {
                case 1:
                    frame = 0;
                    break;
                case 2:
                    if (time <= 200) {
                        frame = 3;
                        break;
                    }
                    frame = 1;
                    break;
                case 3:
                    if (time <= 200) {
                        frame = 3;
                        break;
                    }
                    frame = 2;
                    break;
                default:
                    break;
            }
            // Frames are centred on x with their bottom 11 pixels below y.
            objectPickupGfx.drawFrame(frame, gameData[e + 2] - (objectPickupGfx.frameWidth(frame) >> 1) - cameraLeft,
                    gameData[e + 3] - objectPickupGfx.frameHeight(frame) + 11 - cameraTop);
        }
    }

    public static final void addPickup(int itemType, int orgX, int orgY) {
        // Item type 0 means no drop.
        if (itemType == 0) {
            return;
        }

        int e = 462;
        int i;
        // Finds the first free slot (type 0); with all five in use the item is lost.
        for (i = 0; i < 5 && gameData[e] != 0; i++, e += 7) {}

        if (i == 5) {
            return;
        }

        // Random item:
        if (itemType == 7) {
            int rnd;
            // Thresholds on a roll from GameScreen.randomInt(1, 100): above 95 item 2, 91 to 95
            // item 5, 76 to 90 item 1, 51 to 75 item 4, 21 to 50 item 6, and 20 or less drops
            // nothing.
            if ((rnd = GameScreen.randomInt(1, 100)) > 95) {
                itemType = 2;
            } else if (rnd > 90) {
                itemType = 5;
            } else if (rnd > 75) {
                itemType = 1;
            } else if (rnd > 50) {
                itemType = 4;
            } else {
                if (rnd <= 20) {
                    return;
                }
                itemType = 6;
            }
        }

        // Record of 7 ints: item type, x, y, remaining lifetime of 8000 ms, on-screen flag, fall
        // speed and floor y.
        gameData[e + 0] = itemType;
        gameData[e + 1] = orgX;
        gameData[e + 2] = orgY;
        gameData[e + 3] = 8000;

        // Search the floor below the item:
        int x = orgX - 7;
        int xf = orgX + 7;
        orgY -= 22;
        int mapBottom = GameScreen.dataSpan * 22;
        // The floor search starts one 22-pixel cell above the drop point and steps down a cell at
        // a time until getRangeFlagsX reports a positive value for the 15-pixel span or the map
        // ends.
        for (; orgY < mapBottom && GameScreen.getRangeFlagsX(x, orgY, xf, 7) <= 0; orgY += 22) {}

        int row = orgY / 22;
        int floorY = row * 22;
        // The item rests on the last pixel above the found cell: if the search stops at y 100, the
        // row is 4 and the floor y is 87.
        floorY--;

        gameData[e + 6] = floorY;
        // Starting speed -11 makes the item hop before falling.
        gameData[e + 5] = -11;
        objectPickupCount++;
    }

    public static final void clearPickups() {
        int e = 462;
        for (int i = 0; i < 5; i++, e += 7) {
            gameData[e] = 0;
        }
        objectPickupCount = 0;
    }

    /**
     * Counts down each item's lifetime, moves it toward its floor and collects it on contact with
     * the player.
     */
    private static void updatePickups(int deltaMillis) {
        int e = 462;

        // Pickups can be collected only in player states 0 and 5; the player box goes into the
        // max/min fields once, before the loop.
        boolean testCollision = player.state == 0 || player.state == 5;
        if (testCollision) {
            GameScreen.maxLeft = player.posX - 10;
            GameScreen.minRight = player.posX + 10;
            GameScreen.minBottom = player.posY;
            GameScreen.maxTop = player.posY - player.getHeight() + 1;
        }

        for (int i = 0; i < 5; i++, e += 7) {
            if (gameData[e] == 0) {
                continue;
            }

            int dropTime;
            // Items disappear once their 8000 ms run out.
            if ((dropTime = gameData[e + 3] - deltaMillis) < 0) {
                gameData[e] = 0;
                objectPickupCount--;
                continue;
            }

            gameData[e + 3] = dropTime;

            // Fall down to the floor:
            int orgX = gameData[e + 1];
            int orgY = gameData[e + 2];
            int floorY = gameData[e + 6];
            // Speed grows by 3 per frame: from -11 the item moves -8, -5, -2, then 1, 4 and so on,
            // stopping at its floor y.
            int speed = gameData[e + 5] + 3;

            int newY;
            if ((newY = orgY + speed) > floorY) {
                newY = floorY;
            }
            gameData[e + 2] = newY;
            gameData[e + 5] = speed;

            GameScreen.viewLeft = orgX - 7;
            GameScreen.viewRight = orgX + 7;
            GameScreen.viewTop = newY - 14 + 1;
            GameScreen.viewBottom = newY;

            boolean onScreen = isInView();
            gameData[e + 4] = onScreen ? 1 : 0;

            // The item's box is in the view fields, so GameScreen.isInView tests it against the
            // player box; a collected item goes to player.applyPickup and its slot is freed.
            if (testCollision && onScreen && GameScreen.isInView()) {
                player.applyPickup(gameData[e]);
                gameData[e] = 0;
                objectPickupCount--;
            }
        }
    }

    private static void drawPickups() {
        int frameIdx = 0;
        int e = 462;

        for (int i = 0; i < 5; i++, e += 7) {
            // Only live items that updatePickups found on screen are drawn, each type with its own
            // frame of the item sheet, centred on x with its bottom 11 pixels below y.
            if (gameData[e] != 0 && gameData[e + 4] != 0) {
                switch (gameData[e]) {
                    case 1:
                        frameIdx = 8;
                        break;
                    case 2:
                        frameIdx = 6;
                        break;
                    case 3:
                        frameIdx = 4;
                        break;
                    case 4:
                        frameIdx = 7;
                        break;
                    case 5:
                        frameIdx = 5;
                        break;
                    case 6:
                        frameIdx = 9;
                        break;
                    default:
                        break;
                }
                objectPickupGfx.drawFrame(frameIdx, gameData[e + 1] - (objectPickupGfx.frameWidth(frameIdx) >> 1) - cameraLeft,
                        gameData[e + 2] - objectPickupGfx.frameHeight(frameIdx) + 11 - cameraTop);
            }
        }
    }

    /**
     * Acts on the id of the highlighted option, shared by both menus. Most options request a
     * state; sound, vibration and difficulty change settings in place, and their labels show the
     * new value on the next render.
     */
    private static void handleMenuSelect() {
        switch (menuOptions[currentMenu]) {
            case 0:
                // Back to the main menu, saving the progress:
                backupProgress(0);
                writeGameData();
                pendingGameState = 8;
                return;
            case 1:
                // highScoreSlot -1 tells the hall of fame that no entry blinks and that it returns
                // to the main menu.
                highScoreSlot = -1;
                pendingGameState = 11;
                return;
            case 2:
                pendingGameState = 13;
                return;
            case 3:
                pendingGameState = 12;
                return;
            case 4:
                DisplayHost.setSoundOn(!DisplayHost.isSoundOn());
                return;
            case 5:
                DisplayHost.setVibrationOn(!DisplayHost.isVibrationOn());
                return;
            case 6:
                pendingGameState = 1;
                return;
            case 7:
                exitRequested = true;
                return;
            case 8:
                // Expert difficulty is available after reaching the last level:
                currentLevelDiff++;
                // Cycles 0, 1, 0 before the last level has been reached and 0, 1, 2, 0 after.
                if (finalLevelReached) {
                    currentLevelDiff %= 3;
                    return;
                }
                currentLevelDiff %= 2;
                return;
            case 9:
                resetProgress(0);
                pendingGameState = 14;
                return;
            case 10:
                // Rereads the stored record so the slot is current; without a saved level it
                // starts a new game, otherwise resetProgress(3) restores the counters before the
                // level loads.
                restoreGameData();
                if (slotCurrentLevel == 0) {
                    resetProgress(0);
                } else {
                    resetProgress(3);
                }
                pendingGameState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Builds the text for an option id; sound, vibration and difficulty include their current
     * value, and an unknown id gives an empty string.
     */
    private static String menuLabel(int option) {
        StringBuffer s = new StringBuffer();

        switch (option) {
            case 0:
                s.append("Men\u00fa");
                break;
            case 1:
                s.append("Puntos");
                break;
            case 2:
                s.append("Instrucciones");
                break;
            case 3:
                s.append("Credits");
                break;
            case 4:
                s.append("Sonido:").append(' ');
                if (DisplayHost.isSoundOn()) {
                    s.append("ON");
                    break;
                }
                s.append("OFF");
                break;
            case 5:
                s.append("Vibraci\u00f3n:").append(' ');
                if (DisplayHost.isVibrationOn()) {
                    s.append("ON");
                    break;
                }
                s.append("OFF");
                break;
            case 6:
                s.append("Continuar");
                break;
            case 7:
                s.append("Salir");
                break;
            case 8:
                s.append("Dificultad:").append(' ');
                switch (currentLevelDiff) {
                    case 0:
                        s.append("F\u00e1cil");
                        return s.toString();
                    case 1:
                        s.append("Normal");
                        return s.toString();
                    case 2:
                        s.append("Experto");
                        return s.toString();
                    default:
                        return s.toString();
                }
            case 9:
                s.append("Nueva partida");
                break;
            case 10:
                s.append("Continuar");
                break;
            default:
                break;
        }
        return s.toString();
    }

    private static void backupProgress(int mode) {
        // Mode 0 copies the running counters into the slot; any other mode marks that no game is
        // saved and leaves the other slot fields as they are.
        if (mode == 0) {
            slotCurrentLevel = currentLevel;
            slotCurrentLevelDiff = currentLevelDiff;
            slotCheckpoint = checkpoint;
            slotScore = score;
            slotNextScoreBonus1 = nextScoreBonus1;
            slotNextScoreBonus2 = nextScoreBonus2;
            slotLifeCount = lifeCount;
            slotHealth = health;
            slotBombCount = bombCount;
            slotSuperPowerCount = superPowerCount;
            slotCredits = credits;
            return;
        }

        // No saved game:
        slotCurrentLevel = 0;
    }

    /**
     * Layout, matching writeGameData: two signature bytes, sound, vibration and finalLevelReached
     * as booleans, difficulty as an int, five UTF name and int score pairs, then the eleven slot
     * ints. A missing or foreign record installs the default table, clears the slot and stores the
     * result at once.
     */
    private static void restoreGameData() {
        byte[] s;

        // Saved data starts with the signature 'Y' 'U':
        if ((s = GameScreen.loadRecord()) != null && s[0] == 89 && s[1] == 85) {
            highScoreNames = new String[5];

            ByteArrayInputStream bais = new ByteArrayInputStream(s);
            DataInputStream dis = new DataInputStream(bais);

            try {
                // Skips the two signature bytes already checked.
                dis.readByte();
                dis.readByte();

                // Game options:
                DisplayHost.setSoundOn(dis.readBoolean());
                DisplayHost.setVibrationOn(dis.readBoolean());
                finalLevelReached = dis.readBoolean();
                currentLevelDiff = dis.readInt();

                // High scores:
                for (int i = 0; i < 5; i++) {
                    highScoreNames[i] = dis.readUTF();
                    gameData[590 + i] = dis.readInt();
                }

                // Saved game:
                slotCurrentLevel = dis.readInt();
                slotCurrentLevelDiff = dis.readInt();
                slotCheckpoint = dis.readInt();
                slotScore = dis.readInt();
                slotNextScoreBonus1 = dis.readInt();
                slotNextScoreBonus2 = dis.readInt();
                slotLifeCount = dis.readInt();
                slotHealth = dis.readInt();
                slotBombCount = dis.readInt();
                slotSuperPowerCount = dis.readInt();
                slotCredits = dis.readInt();
                return;
            } catch (Exception ig) {
                return;
            }
        }

        // Default high scores:
        gameData[590] = 50000;
        gameData[591] = 30000;
        gameData[592] = 10000;
        gameData[593] = 5000;
        gameData[594] = 1000;

        highScoreNames = new String[]{"AAA", "BBB", "CCC", "DDD", "EEE"};

        // The defaults are stored right away, so the next start finds a valid record.
        backupProgress(1);
        writeGameData();
    }

    /**
     * Serialises options, high scores and the slot in the order restoreGameData reads them; a
     * field added here must be added there at the same position. The record is saved only when
     * every write succeeded.
     */
    private static void writeGameData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // Signature 'Y' 'U':
            dos.writeByte(89);
            dos.writeByte(85);

            dos.writeBoolean(DisplayHost.isSoundOn());
            dos.writeBoolean(DisplayHost.isVibrationOn());
            dos.writeBoolean(finalLevelReached);
            dos.writeInt(currentLevelDiff);

            for (int i = 0; i < 5; i++) {
                dos.writeUTF(highScoreNames[i]);
                dos.writeInt(gameData[590 + i]);
            }

            dos.writeInt(slotCurrentLevel);
            dos.writeInt(slotCurrentLevelDiff);
            dos.writeInt(slotCheckpoint);
            dos.writeInt(slotScore);
            dos.writeInt(slotNextScoreBonus1);
            dos.writeInt(slotNextScoreBonus2);
            dos.writeInt(slotLifeCount);
            dos.writeInt(slotHealth);
            dos.writeInt(slotBombCount);
            dos.writeInt(slotSuperPowerCount);
            dos.writeInt(slotCredits);
        } catch (Exception e) {
            return;
        }

        GameScreen.saveRecord(baos.toByteArray());
    }

    /**
     * Inserts the score in the high score table, keeping it sorted.
     *
     * @param nick Name entered by the player.
     * @param score Score reached.
     */
    private static void recordHighScore(final String nick, final int score) {
        // Example with the default table 50000, 30000, 10000, 5000, 1000 and a score of 12000: the
        // scan stops at index 2, 10000 and 5000 move down to 3 and 4, and 1000 leaves the table. A
        // score equal to an entry is placed above it, and one equal to the last entry still
        // replaces it.
        highScoreSlot = -1;

        if (score < gameData[594]) {
            return;
        }

        highScoreSlot = 0;
        // highScoreSlot ends as the number of entries strictly greater than the score.
        for (int i = 0; i < 5 && score < gameData[590 + i]; i++) {
            highScoreSlot++;
        }

        // Move down the lower entries:
        int scoreMem = gameData[590 + highScoreSlot];
        // Each lower entry moves down one place, carrying the displaced entry along; the last one
        // falls off.
        String nickMem = highScoreNames[highScoreSlot];

        for (int i = highScoreSlot + 1; i < 5; i++) {
            int tmpScore = gameData[590 + i];
            gameData[590 + i] = scoreMem;
            scoreMem = tmpScore;

            String auxNick = highScoreNames[i];
            highScoreNames[i] = nickMem;
            nickMem = auxNick;
        }

        gameData[590 + highScoreSlot] = score;
        highScoreNames[highScoreSlot] = nick;
    }

    /**
     * The table holds 3 values per type, one per difficulty: type 0 is the player, 1 to 3 the
     * archer, soldier and boss. Type 0 gives 5, 3 and 2.
     */
    public static final int getStartHealth(int type) {
        // Index is type * 3 + difficulty: a boss (type 3) on expert reads index 11, health 12; a
        // soldier (type 2) on normal reads index 7, health 2.
        return kStartHealth[type * 3 + currentLevelDiff];
    }

    /**
     * Sets the running counters for a new game (0), a new level or retry (1), a continue (2) or a
     * restored save (3). Every mode except 3 takes health from getStartHealth(0) at the current
     * difficulty.
     */
    private static void resetProgress(int mode) {
        switch (mode) {
            case 0:
                // New game:
                health = getStartHealth(0);
                // New game values: level 1, three bombs and lives, one super power, 9 credits,
                // bonus thresholds 10000 and 15000.
                currentLevel = 1;
                bombCount = 3;
                lifeCount = 3;
                superPowerCount = 1;
                score = 0;
                credits = 9;
                nextScoreBonus1 = 10000;
                nextScoreBonus2 = 15000;
                checkpoint = -1;
                return;
            case 1:
                // Next level:
                health = getStartHealth(0);
                // Score, lives, bombs and credits carry over to the next level or retry.
                superPowerCount = 1;
                checkpoint = -1;
                return;
            case 2:
                // Continue:
                health = getStartHealth(0);
                bombCount = 3;
                lifeCount = 3;
                // A continue spends one credit.
                credits--;
                return;
            case 3:
                // Restore the saved game:
                currentLevel = slotCurrentLevel;
                // Difficulty is restored with the rest, so a resumed game keeps the difficulty it
                // was saved with.
                currentLevelDiff = slotCurrentLevelDiff;
                checkpoint = slotCheckpoint;
                score = slotScore;
                nextScoreBonus1 = slotNextScoreBonus1;
                nextScoreBonus2 = slotNextScoreBonus2;
                lifeCount = slotLifeCount;
                health = slotHealth;
                bombCount = slotBombCount;
                superPowerCount = slotSuperPowerCount;
                credits = slotCredits;
                break;
            default:
                break;
        }
    }

    public static final void addScore(int nScore, boolean useBonus) {
        if (useBonus) {
            // Kill points scale with difficulty: an archer's 30 give 30, 60 or 90 from easy to
            // expert.
            nScore *= currentLevelDiff + 1;
        }

        int scorePrevious = score;
        score += nScore;

        // Keep the score on 7 digits:
        if (score > 9999990) {
            // The score stops at 9999990, seven digits, the width of the score board.
            score = 9999990;
            return;
        }

        // Extra life when crossing the first threshold, which then doubles:
        if (scorePrevious < nextScoreBonus1 && score >= nextScoreBonus1) {
            // Only one threshold of each kind can pass per call: from 9000, a gain of 25000 gives
            // one life and raises the life threshold to 20000, though the new score already
            // exceeds it.
            if (lifeCount < 9) {
                lifeCount++;
            }
            nextScoreBonus1 *= 2;
        }

        // Extra credit when crossing the second threshold, which then doubles:
        if (scorePrevious < nextScoreBonus2 && score >= nextScoreBonus2) {
            if (credits < 9) {
                credits++;
            }
            nextScoreBonus2 *= 2;
        }

        // The HUD is repainted on the next play frame.
        scoreBoardDirty = true;
    }

    private static void setCredits(String title, String body) {
        // Splits the title and body into lines and resets the scroll: with scrollDirection 0 and
        // scrollDirectionPrev -1, scrollCredits first pauses 2 s and then moves the body up.
        creditsTitle = GameScreen.splitLines(title);
        creditsBody = GameScreen.splitLines(body);

        // Restore scroll starting position:
        scrollDirection = 0;
        scrollDirectionPrev = -1;
        scrollWaitTime = 0;
        scrollPosY = 0;
    }

    /**
     * Scrolls the text up and down, with a pause at each end, when it doesn't fit on the screen.
     */
    private static void scrollCredits() {
        int titlePaneHeight = creditsTitle.length * GameScreen.fontHeight;
        int bodyPaneHeight = creditsBody.length * GameScreen.fontHeight;

        // Text that fits within DisplayHost.height is left still; drawCredits centres it.
        if (titlePaneHeight + bodyPaneHeight > DisplayHost.height) {
            if (scrollDirection == 0) {
                // The pause counts the inherited frameMillis; after 2000 ms the stored direction
                // is resumed.
                scrollWaitTime += frameMillis;

                if (scrollWaitTime > 2000) {
                    scrollWaitTime = 0;
                    scrollDirection = scrollDirectionPrev;
                    return;
                }
            } else {
                scrollPosY += scrollDirection;
                int scrollAreaHeight = DisplayHost.height - titlePaneHeight;

                // Moving up stops once the body's bottom is above the area under the title, then a
                // pause and a move down follow.
                if (scrollDirection < 0 && scrollPosY + bodyPaneHeight < scrollAreaHeight) {
                    scrollDirection = 0;
                    scrollDirectionPrev = 1;
                    return;
                }
                // Moving down stops when the body is back at offset 0, followed by a pause and a
                // move up.
                if (scrollDirection > 0 && scrollPosY >= 0) {
                    scrollDirection = 0;
                    scrollDirectionPrev = -1;
                }
            }
        }
    }

    /**
     * Shows the title and the text set by setCredits.
     */
    private static void drawCredits() {
        DisplayHost.graphics.setColor(-8960);
        // Title lines are drawn from the top in the highlight colour, then the clip is narrowed to
        // the area below them for the body.
        int cx = DisplayHost.width >>> 1;
        GameScreen.drawLines(creditsTitle, cx, 0, Graphics.HCENTER | Graphics.TOP);

        DisplayHost.graphics.setColor(-1);

        int titleTextHeight = creditsTitle.length * GameScreen.fontHeight;
        int bodyTextHeight = creditsBody.length * GameScreen.fontHeight;
        DisplayHost.setClip(DisplayHost.clipX, DisplayHost.clipY + titleTextHeight, DisplayHost.width,
                DisplayHost.height - titleTextHeight);

        // A body that does not fit is drawn at scrollPosY, the offset kept by scrollCredits.
        if (titleTextHeight + bodyTextHeight > DisplayHost.height) {
            GameScreen.drawLines(creditsBody, cx, scrollPosY, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        // Text fits on the screen, center it:
        GameScreen.drawLines(creditsBody, cx, DisplayHost.height >>> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Drops the lines when credits or instructions are left.
     */
    private static void clearCredits() {
        creditsTitle = null;
        creditsBody = null;
    }
}
