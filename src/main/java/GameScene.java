/*
 * Runs one bowling-style game session as a state machine. The constructor sets nextState to 13 and
 * currentState to -5, and changeState runs the init method for nextState whenever the two differ;
 * paint, update and the key and pointer handlers then dispatch on currentState to the loading
 * (13), lane (14), score (16) and pin-contact (17) phases. In the lane phase the player moves the
 * ball sideways, fixes an aim column and then a power level, and updateFlight carries the ball up
 * the lane until it switches to state 17. In state 17 updateBounce tests ball–pin and pin–pin
 * contacts, and endTurn writes the knocked count into the GameCanvas score arrays before play
 * returns to 14, or moves to 16 after the last roll. All phases share the fields below and the
 * static GameCanvas, ImageCache, Screen and Constants data.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    private GameCanvas game;
    /**
     * currentState is what paint, update and input dispatch on; nextState is the requested phase.
     * The constructor's -5 differs from 13, so the first changeState call runs initLoading.
     */
    public byte currentState;
    public byte nextState;
    /**
     * Off-screen image the size of the screen, made once in initLoading. paintPlay draws the whole
     * lane screen into it and copies it to the canvas in one call, and paintScore reuses its last
     * contents as a backdrop.
     */
    private Graphics bufferGraphics;
    private Image buffer;
    /**
     * One Animator serves as renderer for the hero and for every pin. updateLoading loads it with
     * the distinct animation types, and release unloads it.
     */
    private Animator resources;
    private Sprite hero;
    /**
     * Ten pin sprites. Pin i pairs with pinX, pinY, pinState, pinCounter and active at index i,
     * and its id field is set to i so collidePins can find those entries.
     */
    private Sprite[] pins;
    /**
     * Number of filled entries in uniqueItems. addUnique keeps the first count entries distinct.
     */
    private int count;
    private short[] uniqueItems;
    /**
     * Layout values whose meaning depends on the state, because changeState zeroes them before
     * each init method. During loading they hold the progress bar position and width; during play,
     * the lane image origin and size; on the score screen, the first column x, the header y and
     * the row height.
     */
    private int originX;
    private int originY;
    private int width;
    /**
     * Tick counter, zeroed by changeState on each state change. Loading uses it to pick a stage,
     * play uses it to drive the ball wobble and the aim-sweep pace, and the bounce phase uses it
     * to time the ball's exit.
     */
    private int step;
    /**
     * ImageCache.loadCount captured when loading starts. It fixes the step numbers of the sprite,
     * reset and hand-off stages and the progress bar's full scale of endStep + 4.
     */
    private int endStep;
    /**
     * Per-player label and score strings that initScore builds for paintScore. changeState clears
     * scores on every state change.
     */
    private String[] scores;
    private String[] names;
    /**
     * Ball's lane column, an index into Constants.xOffsets. It starts at the centre,
     * xOffsets.length >> 1, and updateScroll clamps it to 0 .. length - 1.
     */
    private int index;
    /**
     * Sideways movement: 0 still, 1 left, 2 right. The direction keys or touch areas set it,
     * release clears it, updateScroll acts on it and paintPlay shows the pressed arrow frame from
     * it.
     */
    private byte moveDir;
    /**
     * Ticks since sideways movement began. updateScroll moves the ball only when this is a
     * multiple of 4, so a held key steps every fourth tick.
     */
    private int moveTimer;
    /**
     * Set when the ball is launched or the bounce phase starts. In play it hides the power bar. In
     * updateBounce it is cleared once the ball rises above screenHeight - 154, and a throw that
     * touched no pin ends only after that.
     */
    private boolean hintVisible;
    /**
     * Set by updateFlight when the ball meets a lane side. boostVelocity then rebuilds velocityX
     * from velocityY instead of scaling it.
     */
    private boolean bounced = false;
    /**
     * Lane width in pixels at the ball's current depth. checkBounce writes it and updateFlight
     * reads it right after to scale the vertical step.
     */
    private int rangeWidth;
    /**
     * True once the ball has left the hand. paintPlay then draws the hero sprite clipped below y
     * 224 instead of the wobbling ball-in-hand image, and further fire presses no longer relaunch.
     */
    private boolean launched;
    private int posX;
    private int posY;
    /**
     * Flight stage. It indexes Constants.stageOffsets for side snapping and doubles as the hero
     * animation index; updateFlight raises it by at most one per tick, up to 15.
     */
    private int stage;
    /**
     * Per-tick ball motion in pixels. A negative velocityY moves the ball up the screen.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Vertical step for the current flight tick, velocityY scaled by how narrow the lane is at the
     * ball's depth.
     */
    private int deltaY;
    private int targetX;
    /**
     * Pins knocked on this throw. endTurn takes it from hitIndexes.length, and resetTurn zeroes
     * it, so a throw with no hits records 0.
     */
    private byte hitCount;
    /**
     * Pins that are drawn and collision-tested in the bounce phase. initBounce turns off the pins
     * knocked earlier in the frame, and endTurn turns every pin back on when a new rack starts.
     */
    private boolean[] active;
    /**
     * Ids of pins knocked on this throw, grown by GameCanvas.appendIndex. It is null until the
     * first hit and is reset to null by resetTurn.
     */
    private int[] hitIndexes;
    /**
     * Per player, the first of the five frames the HUD shows, kept in 0..5 so the last box never
     * goes past frame 9.
     */
    private byte[] frameIndex;
    private int[] pinX;
    private int[] pinY;
    /**
     * Per-pin animation frame passed to setFrame: 0 knocked out of view, 1 standing, and runs of
     * three from 3k+2 for a falling pin.
     */
    private byte[] pinState;
    private byte[] pinCounter;
    /**
     * Last animation index handed to the hero. resetTurn sets it to -1 so the next
     * setHeroAnimation call always applies its frame.
     */
    private int heroAnim;
    /**
     * Frames for the two HUD scroll buttons: 1 while held, 0 otherwise.
     */
    private byte rightButtonState;
    private byte leftButtonState;
    /**
     * X position of each background strip tile. resetRound spaces them 80 apart and
     * scrollBackground moves them.
     */
    private int[] cloudX;
    private int cloudCount;
    /**
     * Counts play ticks and wraps back to 1 after 60000. blinkOn flips every 500 counts and sets
     * which way the strip scrolls.
     */
    private int blinkCounter;
    private boolean blinkOn;
    private int[] layerX;
    private int layerCount;
    /**
     * Set in updateBounce when the throw has finished. It triggers endTurn and resetTurn on the
     * same tick.
     */
    private boolean gameOver;
    /**
     * Marks whose turn it is: initLoading sets the current player's entry, and nextPlayer moves
     * the mark.
     */
    private boolean[] playerActive;
    /**
     * Set by checkHit when the ball overlaps any pin. It picks which end-of-throw test
     * updateBounce uses and stops side hits from setting resultType 1.
     */
    private boolean collided;
    /**
     * True while a result banner is shown after endTurn. While it is set, updatePlay only slides
     * the banner, and any fire input dismisses it instead of aiming.
     */
    private boolean inFlight;
    /**
     * When set, the next fire press runs endTurn and resetTurn before anything else.
     */
    private boolean pendingReset;
    /**
     * Which result banner to show; drawResult draws image Constants.cueFoulId + resultType, and -1
     * shows none. The code sets 1 on a side hit, 2 on two rolls summing to 10, 3 on the
     * knocked-pin pattern in endTurn, 4 on ten pins in one roll, and 5 in place of 4 when
     * strikeCount is already 2.
     */
    private byte resultType;
    /**
     * Banner y. resetTurn starts it at -38 while a banner is pending, and updatePlay adds 24 per
     * tick until it reaches Screen.centerY, which sets resultShown.
     */
    private int resultY;
    private boolean resultShown;
    /**
     * Throw sub-phase, moved forward by fire presses in the order 0 (move sideways), 2 (aim
     * sweep), 1 (power and release). resetTurn returns it to 0.
     */
    private byte aimMode;
    private byte[] scratchBytes;
    private boolean[] scratchFlags;
    /**
     * One flag per aimMode. While the flag for the current mode is false and no banner shows,
     * paintPlay draws that mode's prompt image; a press or more than 10 idle ticks sets it.
     */
    private boolean[] pressed;
    /**
     * Set by resetTurn when the pending banner is type 2, 4 or 5. While set, idle ticks are not
     * counted until the banner has finished sliding in.
     */
    private boolean scoreEarned;
    /**
     * Play ticks since the last fire press in aiming. Past 10 it hides the current prompt.
     */
    private int idleCount;
    private boolean fallSoundPlayed;
    private boolean bonusShown;
    /**
     * Power level, oscillated by updatePower between about -2 and 102. The fire press in aimMode 1
     * turns it into velocityY.
     */
    private byte power;
    /**
     * Power direction: 0 rising, 1 falling; -1 would freeze updatePower.
     */
    private byte powerPhase;
    /**
     * Aim column into Constants.xOffsets. It sweeps between minIndex and maxIndex in aimMode 2 and
     * stays fixed once the mode moves to 1.
     */
    private int aimIndex;
    /**
     * Aim sweep direction: 0 toward minIndex, 1 toward maxIndex, -1 no sweep. resetTurn sets -1,
     * and entering aimMode 2 sets 0.
     */
    private byte aimDirection;
    /**
     * Bounds of the aim sweep. resetTurn opens them to the whole xOffsets range, and updateScroll
     * shifts both by one per sideways step; updateAimIndex clamps them to valid indices before
     * use.
     */
    private byte minIndex;
    private byte maxIndex;
    private boolean aimLocked;
    /**
     * Horizontal distance between the centres of the score table's three columns, computed in
     * initScore.
     */
    private int columnGap;

    /**
     * Only stores the canvas and sets the states so the first changeState runs loading. resources
     * is null for a new object, so an Animator is always made here.
     */
    public GameScene(GameCanvas game) {
        this.game = game;
        this.currentState = -5;
        this.nextState = 13;
        if (this.resources == null) {
            this.resources = new Animator();
        }
    }

    /**
     * Frees everything loading built. Each cached image slot is released once and then set to -1,
     * so a second release skips it; the Animator is unloaded and each sprite's renderer is cleared
     * before the references are dropped.
     */
    public final void release() {
        this.scores = null;
        int i;
        if (GameCanvas.imageSlots != null) {
            for (i = GameCanvas.imageSlots.length - 1; i >= 0; i--) {
                if (GameCanvas.imageSlots[i] != -1) {
                    ImageCache.release(GameCanvas.imageSlots[i]);
                }
                GameCanvas.imageSlots[i] = -1;
            }
        }
        this.active = null;
        this.cloudX = null;
        this.pinX = null;
        this.pinY = null;
        if (this.resources != null) {
            this.resources.unload();
        }
        this.resources = null;
        System.out.println(" ... Game Released ...");
        if (this.pins != null) {
            for (i = 0; i < this.pins.length; i++) {
                if (this.pins[i] != null) {
                    this.pins[i].clearRenderer();
                }
            }
        }
        this.pins = null;
        if (this.hero != null) {
            this.hero.clearRenderer();
        }
        this.hero = null;
        this.pinState = null;
        this.pinCounter = null;
        this.hitIndexes = null;
        this.layerX = null;
        this.scratchFlags = null;
        this.scratchBytes = null;
        if (this.bufferGraphics != null) {
            this.bufferGraphics = null;
        }
        if (this.buffer != null) {
            this.buffer = null;
        }
    }

    /**
     * Applies a pending state change. Layout fields, step and scores are cleared first, so each
     * init method starts from zero. currentState is updated only after the init runs, and a value
     * with no case still becomes current, in which case paint and update do nothing.
     */
    public final void changeState() {
        if (this.nextState != this.currentState) {
            this.originX = 0;
            this.originY = 0;
            this.width = 0;
            this.step = 0;
            this.scores = null;
            switch (this.nextState) {
                case (byte) 13 :
                    initLoading();
                    break;
                case (byte) 14 :
                    initPlay();
                    break;
                case (byte) 16 :
                    initScore();
                    break;
                case (byte) 17 :
                    initBounce();
                    break;
            }
            this.currentState = this.nextState;
        }
    }

    /**
     * Draws the current state. For 13, 16 and 17 the canvas Graphics is used directly; paintPlay
     * uses its own buffer.
     */
    public final void paint(Graphics g) {
        switch (this.currentState) {
            case (byte) 13 :
                paintLoading(g);
                return;
            case (byte) 14 :
                paintPlay(g);
                return;
            case (byte) 16 :
                paintScore(g);
                return;
            case (byte) 17 :
                paintBounce(g);
                return;
            default:
                return;
        }
    }

    /**
     * Only the lane and score states take keys. Other states ignore them, including loading and
     * the bounce phase.
     */
    public final void keyPressed(int keyCode) {
        switch (this.currentState) {
            case (byte) 14 :
                handleKeyPress(keyCode);
                return;
            case (byte) 16 :
                handleScoreKey(keyCode);
                return;
            default:
                return;
        }
    }

    public final void pointerPressed(int x, int y) {
        switch (this.currentState) {
            case (byte) 14 :
                handlePlayTouch(x, y);
                return;
            case (byte) 16 :
                handleScoreTouch(x, y);
                return;
            default:
                return;
        }
    }

    public final void pointerReleased(int x, int y) {
        switch (this.currentState) {
            case (byte) 14 :
                stopMoving();
                return;
            default:
                return;
        }
    }

    public final void keyReleased(int keyCode) {
        switch (this.currentState) {
            case (byte) 14 :
                handleKeyRelease(keyCode);
                return;
            default:
                return;
        }
    }

    /**
     * One logic tick for the current state. The score state has no update, so it changes only
     * through input.
     */
    public final void update() {
        switch (this.currentState) {
            case (byte) 13 :
                updateLoading();
                return;
            case (byte) 14 :
                updatePlay();
                return;
            case (byte) 17 :
                // An exception from the bounce step is printed and the tick ends. currentState
                // stays 17, so the next tick tries again.
                try {
                    updateBounce();
                    return;
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("e.").append(e.toString()).toString());
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Starts loading. The old sound player is stopped and released before a new one is made, so
     * two players never exist together.
     */
    private final void initLoading() {
        if (GameCanvas.musicOn && this.game.soundPlayer != null) {
            this.game.soundPlayer.stopPlayback();
        }
        if (this.game.soundPlayer != null) {
            this.game.soundPlayer.release();
            this.game.soundPlayer = null;
        }
        this.game.soundPlayer = new SoundPlayer();
        GameCanvas.musicTrack = (byte) 1;
        // Progress bar three quarters of the screen wide and centred; a 240-pixel screen gives
        // width 180 and originX 30.
        this.width = (Screen.screenWidth * 3) / 4;
        this.originX = (Screen.screenWidth - this.width) >> 1;
        this.originY = Screen.centerY + 10;
        // Every option entry is enabled, one per tip text.
        this.game.optionEnabled = new boolean[UiLabels.tipTexts.length];
        for (int i = 0; i < this.game.optionEnabled.length; i++) {
            this.game.optionEnabled[i] = true;
        }
        if (this.pins == null) {
            this.pins = new Sprite[10];
        }
        // The buffer and its Graphics are made only once and survive later loads.
        if (this.buffer == null) {
            this.buffer = Image.createImage(Screen.screenWidth, Screen.screenHeight);
        }
        if (this.bufferGraphics == null) {
            this.bufferGraphics = this.buffer.getGraphics();
        }
        this.playerActive = new boolean[this.game.playerCount];
        this.playerActive[this.game.currentPlayer] = true;
        // Each image name is handed to ImageCache.load and the slot it returns is stored. endStep
        // then takes ImageCache.loadCount, and resetUniqueList prepares the list that step 0 of
        // updateLoading fills.
        for (int i = Constants.imageNames.length - 1; i >= 0; i--) {
            GameCanvas.imageSlots[i] = ImageCache.load(Constants.imageNames[i]);
        }
        this.step = 0;
        this.endStep = ImageCache.loadCount;
        resetUniqueList();
    }

    /**
     * Draws the loading screen. Anchor 36 is BOTTOM|LEFT, so the background's bottom edge sits on
     * the screen bottom, and a flat colour is used until the image exists.
     */
    private final void paintLoading(Graphics g) {
        this.game.setState((byte) 1);
        if (ImageCache.images[GameCanvas.backgroundImage] != null) {
            g.drawImage(ImageCache.images[GameCanvas.backgroundImage], 0, Screen.screenHeight, 36);
        } else {
            g.setColor(4891362);
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
        this.game.drawText(g, 608371, "加载中...", Screen.centerX, this.originY - 20, 17, false, 0, false, true, (byte) 0);
        GameCanvas.drawSpriteRow(g, ImageCache.images[GameCanvas.powerBarImage], 0, 176, 26, this.originX, this.originY, 176);
        // Fill width is width * step / (endStep + 4). With width 180 and endStep 6, step 5 gives
        // 180 * 5 / 10 = 90, and step endStep + 4, the hand-off tick, fills the whole bar.
        GameCanvas.drawSpriteRow(g, ImageCache.images[GameCanvas.powerBarImage], 1, 176, 26, this.originX, this.originY, (this.width * this.step) / (this.endStep + 4));
        if (this.scratchBytes == null) {
            this.scratchBytes = new byte[4];
        }
        if (this.scratchFlags == null) {
            this.scratchFlags = new boolean[4];
        }
    }

    /**
     * Loads over several ticks so the progress bar can repaint between them. Step 0 registers the
     * distinct animation types with the Animator; steps 1 to loadCount + 1 each load one queued
     * image; step endStep + 2 makes the sprites; step endStep + 3 prepares the game and the rack;
     * and any later step requests the lane state.
     */
    private final void updateLoading() {
        // Types are added from the last to the first. For animationTypes {3, 1, 3}, uniqueItems
        // becomes [3, 1] with count 2, and the Animator receives both.
        if (this.step == 0) {
            for (int i = Constants.animationTypes.length - 1; i >= 0; i--) {
                addUnique(Constants.animationTypes[i]);
            }
            this.resources.load(this.count, this.uniqueItems);
            this.endStep = ImageCache.loadCount;
        } else if (this.step <= ImageCache.loadCount + 1) {
            GameCanvas.imageCache.loadQueued(this.step - 1);
        } else if (this.step == this.endStep + 2) {
            // Sprites are created after the images and before resetRound, which sets knocked on
            // every pin and would fail on an empty slot.
            this.hero = new Sprite((short) 0);
            this.hero.setRenderer(this.resources);
            if (this.pins != null) {
                for (int i = this.pins.length - 1; i >= 0; i--) {
                    this.pins[i] = new Sprite((short) 1);
                    this.pins[i].id = i;
                    this.pins[i].setRenderer(this.resources);
                }
            }
        } else {
            if (this.step == this.endStep + 3) {
                // A game not started yet is prepared here. With a save slot present the round is
                // started and the current player is reset and initialised before the rack is
                // built.
                if (!this.game.started) {
                    this.game.prepareGame();
                    if (GameCanvas.saveSlot != null) {
                        this.game.startRound();
                        GameCanvas.resetPlayer(this.game.currentPlayer);
                        this.game.initPlayer(this.game.currentPlayer);
                    }
                }
                resetRound();
                resetTurn();
            } else {
                // No banner is pending when play begins, so initPlay clears the banner flags.
                this.resultType = (byte) -1;
                this.inFlight = false;
                this.nextState = (byte) 14;
            }
        }
        this.step++;
    }

    /**
     * Prepares the lane screen. Width and originY come from the first lane background image when
     * it is loaded, and originX centres that image.
     */
    private void initPlay() {
        if (ImageCache.images[GameCanvas.imageSlots[Constants.bg1Id]] != null) {
            this.width = ImageCache.images[GameCanvas.imageSlots[Constants.bg1Id]].getWidth();
            this.originY = ImageCache.images[GameCanvas.imageSlots[Constants.bg1Id]].getHeight();
        }
        this.originX = (Screen.screenWidth - this.width) >> 1;
        setHeroAnimation(1);
        this.posY = (Screen.screenHeight - 76) - 5;
        this.launched = false;
        this.hintVisible = false;
        // A throw that set no result type shows no banner, while one with a type keeps inFlight so
        // updatePlay slides its banner in.
        if (this.resultType == (byte) -1) {
            this.inFlight = false;
            this.resultShown = false;
        }
        GameCanvas.soundBank = (byte) 2;
        if (this.game.soundPlayer != null) {
            this.game.soundPlayer.release();
            this.game.soundPlayer = null;
        }
        System.gc();
        this.game.soundPlayer = new SoundPlayer();
        // The old player is released and System.gc runs before the new SoundPlayer loads, so both
        // never hold sound data at once.
        if (this.game.soundPlayer.loadSound(1, 2)) {
            GameCanvas.musicTrack = (byte) 3;
        }
        if (this.scratchBytes != null) {
            for (int i = 0; i < this.scratchBytes.length; i++) {
                this.scratchBytes[i] = (byte) 0;
            }
        }
        if (this.scratchFlags == null) {
            this.scratchFlags = new boolean[4];
        }
        if (this.scratchFlags != null) {
            for (int i = 0; i < this.scratchFlags.length; i++) {
                this.scratchFlags[i] = false;
            }
        }
        // step restarts unless a banner is showing and the current player's rollCount is over 9.
        if (!this.inFlight || this.game.rollCount[this.game.currentPlayer] <= 9) {
            this.step = 0;
        }
    }

    /**
     * Builds the lane frame in the buffer in layers. The order is: background; the ten-light pin
     * indicator; the scrolling strip; the lane light; the standing pins; the ball or hero; the
     * HUD; the banner; the current mode's prompt or gauge; and the player label. Each layer draws
     * over the ones before it.
     */
    public final void paintPlay(Graphics g) {
        if (ImageCache.images[GameCanvas.imageSlots[Constants.bg1Id]] != null) {
            this.bufferGraphics.drawImage(ImageCache.images[GameCanvas.imageSlots[Constants.bg1Id]], 0, 0, 20);
        }
        this.bufferGraphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        drawPinGrid(this.bufferGraphics, Screen.centerX - 3, (5 + Screen.phase), 10, 8);
        // scrollBackground moves the strip as it draws it, so the strip advances once per paint.
        // blinkOn picks the direction.
        scrollBackground(this.bufferGraphics, this.originX, (78 + Screen.phase), this.originX + 80, this.originX + 160, this.blinkOn);
        // The lane light shows frame 1 while a banner is up and frame 0 otherwise.
        if (this.inFlight) {
            GameCanvas.drawSprite(this.bufferGraphics, ImageCache.images[GameCanvas.imageSlots[Constants.light2Id]], 1, 134, 11, (this.originX + (this.width / 2)) - 67, 50 + Screen.phase, 134);
        } else {
            GameCanvas.drawSprite(this.bufferGraphics, ImageCache.images[GameCanvas.imageSlots[Constants.light2Id]], 0, 134, 11, (this.originX + (this.width / 2)) - 67, 50 + Screen.phase, 134);
        }
        drawPinRow(this.bufferGraphics, ImageCache.images[GameCanvas.imageSlots[Constants.bottleId]], Screen.centerX, (this.originY - 224) + 5, 12, 1, true);
        // Once launched, the clip keeps the hero below y 224, so it is cut off as it moves up past
        // that line.
        if (this.launched) {
            this.bufferGraphics.setClip(0, 224, Screen.screenWidth, Screen.screenHeight - 224);
            this.hero.draw(this.bufferGraphics, this.posX, this.posY);
        } else {
            int leftFrame = 0;
            int rightFrame = 2;
            // In aimMode 0 the arrows beside the ball show their pressed frames, 1 for left and 3
            // for right, while moving.
            if (this.aimMode == (byte) 0) {
                if (this.moveDir == (byte) 1) {
                    leftFrame = 1;
                }
                if (this.moveDir == (byte) 2) {
                    rightFrame = 3;
                }
                GameCanvas.drawSprite(this.bufferGraphics, ImageCache.images[GameCanvas.imageSlots[Constants.touch2Id]], leftFrame, 15, 34, ((Screen.centerX - 52) - 15), (Screen.screenHeight - 76) - 34, 15);
                GameCanvas.drawSprite(this.bufferGraphics, ImageCache.images[GameCanvas.imageSlots[Constants.touch2Id]], rightFrame, 15, 34, Screen.centerX + 52, (Screen.screenHeight - 76) - 34, 15);
            }
            // The ball in hand wobbles. dx cycles through Constants.spinSteps every 4 ticks and dy
            // every 8; at step 20, dx uses entry 5 and dy entry 2.
            int spinIndex = (this.step / 4) % 8;
            byte dx = Constants.spinSteps[spinIndex];
            spinIndex = ((this.step / 2) / 4) % 8;
            byte dy = Constants.spinSteps[spinIndex];
            this.bufferGraphics.drawImage(ImageCache.images[GameCanvas.imageSlots[Constants.ballHandId]], this.posX + dx, this.posY + dy, 17);
        }
        this.bufferGraphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        drawHud(this.bufferGraphics);
        this.bufferGraphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        if (this.inFlight) {
            drawResult(this.bufferGraphics, this.resultType);
        }
        if (this.aimMode == (byte) 0) {
            if (!this.inFlight && !this.pressed[this.aimMode]) {
                this.bufferGraphics.drawImage(ImageCache.images[GameCanvas.imageSlots[Constants.processPositionId]], Screen.centerX, Screen.centerY - 10, 33);
            }
        } else if (this.aimMode == (byte) 1) {
            if (!this.inFlight) {
                if (!this.pressed[this.aimMode]) {
                    this.bufferGraphics.drawImage(ImageCache.images[GameCanvas.imageSlots[Constants.processThrowId]], Screen.centerX, Screen.centerY - 10, 33);
                }
            }
            // The power gauge shows in aimMode 1 until launch sets hintVisible.
            if (!this.hintVisible) {
                this.bufferGraphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                drawPowerBar(this.bufferGraphics, Constants.powerBarX, Constants.powerBarY, this.power);
            }
        } else if (this.aimMode == (byte) 2) {
            this.bufferGraphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            // The aim stick is drawn as bent strips whose lean follows aimIndex, using 22 segments
            // over 45 pixels.
            drawTiledImage(this.bufferGraphics, ImageCache.images[GameCanvas.imageSlots[Constants.stickId]], Screen.centerX, Constants.hudOffsetY, 22, 45, 5, this.aimIndex);
            this.bufferGraphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
        // In playerMode 1 the current player's number and name are drawn at the top left.
        if (this.game.playerMode == 1) {
            this.game.drawText(this.bufferGraphics, 0, new StringBuffer().append("玩家").append(this.game.currentPlayer + 1).append("  ").append(this.game.playerNames[this.game.currentPlayer]).toString(), 3, 10, 0, false, 0, false, true, (byte) 1);
        }
        this.game.drawMarker(this.bufferGraphics, 2, Screen.screenWidth - 2, Screen.screenHeight - 1, (byte) 3);
        // The finished buffer is copied to the screen in one draw.
        g.drawImage(this.buffer, 0, 0, 0);
    }

    /**
     * Key codes 4/14 move left, 6/16 move right, 5/15 fire, 7 zeroes GameCanvas.holdTimer, and
     * 42/35 scroll the HUD frames back and forward. handlePlayTouch maps touch areas onto the same
     * codes.
     */
    private void handleKeyPress(int keyCode) {
        switch (keyCode) {
            case 4 :
            case 14 :
                // Once the current player's rollCount is over 9, sideways moves are ignored. Moves
                // also need aimMode 0, no banner, an enabled option and a ball still in hand.
                if (this.game.rollCount[this.game.currentPlayer] > 9) {
                    return;
                }
                if (!this.inFlight && this.aimMode == (byte) 0 && this.game.optionEnabled[this.aimMode] && !this.launched) {
                    this.moveDir = (byte) 1;
                    return;
                }
                return;
            case 5 :
            case 15 :
                // Fire first checks for the end of the game. In playerMode 1 only the last
                // player's rollCount over 9 leads to the score state (16); otherwise the current
                // player's does.
                if (this.game.playerMode == 1) {
                    if (this.game.currentPlayer == this.game.playerCount - 1 && this.game.rollCount[this.game.currentPlayer] > 9) {
                        this.nextState = (byte) 16;
                        return;
                    }
                } else if (this.game.rollCount[this.game.currentPlayer] > 9) {
                    this.nextState = (byte) 16;
                    return;
                }
                if (this.pendingReset) {
                    this.pendingReset = false;
                    endTurn();
                    resetTurn();
                }
                // With no banner showing, fire steps through the throw: in aimMode 0 it enters the
                // aim sweep, in 2 it fixes the aim and enters power, and in 1 it releases the
                // ball. For modes 0 and 1, a press while that mode's option is disabled only
                // enables it.
                if (!this.inFlight) {
                    if (this.aimMode == (byte) 1) {
                        if (this.game.optionEnabled[this.aimMode]) {
                            this.pressed[this.aimMode] = true;
                            if (!this.launched) {
                                this.launched = true;
                                // The ball restarts just below the screen, offset by stage 0's
                                // entry, and flies up.
                                this.posY = Screen.screenHeight + Constants.stageOffsets[0];
                                this.hintVisible = true;
                                // velocityY is fixed from power at the press and held at -10 or
                                // faster. Power 80 gives -160 / 8 = -20; power 20 gives -5, which
                                // becomes -10.
                                this.velocityY = (-this.power * 2) / 8;
                                if (this.velocityY > -10) {
                                    this.velocityY = -10;
                                }
                                if (this.velocityY == 0 || this.velocityY >= 20) {
                                    this.pendingReset = true;
                                    this.inFlight = true;
                                    this.resultType = (byte) 0;
                                }
                                if (!this.pendingReset && GameCanvas.musicOn) {
                                    GameCanvas.musicTrack = (byte) 2;
                                }
                            }
                        } else {
                            this.game.optionEnabled[this.aimMode] = true;
                            this.pressed[this.aimMode] = true;
                        }
                    } else if (this.aimMode == (byte) 0) {
                        if (!this.game.optionEnabled[this.aimMode]) {
                            this.game.optionEnabled[this.aimMode] = true;
                            this.pressed[this.aimMode] = true;
                        } else {
                            // Leaving aimMode 0 stops sideways motion and starts the aim sweep
                            // toward minIndex.
                            this.pressed[this.aimMode] = true;
                            this.aimMode = (byte) 2;
                            this.aimDirection = (byte) 0;
                            this.moveDir = (byte) 0;
                            this.aimLocked = true;
                        }
                    } else if (this.aimMode == (byte) 2) {
                        // Moving from the sweep to power leaves aimIndex where the sweep stopped,
                        // because updateAimIndex runs only in aimMode 2.
                        this.aimMode = (byte) 1;
                    }
                    this.idleCount = 0;
                    return;
                }
                // A fire press while a banner shows dismisses it. Sound bank 2 is reloaded, and
                // the banner flags are cleared so aiming resumes on the next tick.
                GameCanvas.soundBank = (byte) 2;
                if (this.game.soundPlayer.loadSound(GameCanvas.soundBank, 2)) {
                    GameCanvas.musicTrack = (byte) 1;
                }
                this.pressed[this.aimMode] = true;
                this.inFlight = false;
                this.resultType = (byte) -1;
                this.resultShown = false;
                return;
            case 6 :
            case 16 :
                if (this.game.rollCount[this.game.currentPlayer] > 9) {
                    return;
                }
                if (!this.inFlight && this.aimMode == (byte) 0 && this.game.optionEnabled[this.aimMode] && !this.launched) {
                    this.moveDir = (byte) 2;
                    return;
                }
                return;
            case 7 :
                if (!this.inFlight) {
                    GameCanvas.holdTimer = 0;
                    return;
                }
                return;
            case 10 :
                return;
            case 35 :
                if (!this.inFlight) {
                    // Raises the first HUD frame by one, capped at 5 so five boxes still end at
                    // frame 9, and shows the right button as pressed.
                    this.frameIndex[this.game.currentPlayer] = (byte) (this.frameIndex[this.game.currentPlayer] + 1);
                    if (this.frameIndex[this.game.currentPlayer] > (byte) 5) {
                        this.frameIndex[this.game.currentPlayer] = (byte) 5;
                    }
                    this.rightButtonState = (byte) 1;
                    return;
                }
                return;
            case 42 :
                if (!this.inFlight) {
                    this.frameIndex[this.game.currentPlayer] = (byte) (this.frameIndex[this.game.currentPlayer] - 1);
                    if (this.frameIndex[this.game.currentPlayer] < (byte) 0) {
                        this.frameIndex[this.game.currentPlayer] = (byte) 0;
                    }
                    this.leftButtonState = (byte) 1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Releasing any direction key stops sideways motion in aimMode 0. Releasing a HUD scroll key
     * restores that button's frame.
     */
    private final void handleKeyRelease(int keyCode) {
        switch (keyCode) {
            case 4 :
            case 6 :
            case 14 :
            case 16 :
                if (this.aimMode == (byte) 0 && !this.inFlight) {
                    this.moveDir = (byte) 0;
                    return;
                }
                return;
            case 5 :
            case 15 :
                return;
            case 7 :
                return;
            case 35 :
                if (!this.inFlight) {
                    this.rightButtonState = (byte) 0;
                    return;
                }
                return;
            case 42 :
                if (!this.inFlight) {
                    this.leftButtonState = (byte) 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Turns touches into key codes. While a banner shows, any touch counts as fire. Otherwise the
     * areas depend on aimMode: arrows 30 pixels wide beside the ball in mode 0, the ball area in
     * mode 2, and the gauge in mode 1. The bottom-left bar and the two HUD buttons work in every
     * mode.
     */
    private final void handlePlayTouch(int x, int y) {
        if (!this.inFlight) {
            if (this.aimMode == (byte) 0) {
                // The arrow band lies 34 pixels above screenHeight - 76. The left area runs from
                // 82 to 52 pixels left of centre, and the right area mirrors it.
                if (y > (Screen.screenHeight - 76) - 34 && y < Screen.screenHeight - 76) {
                    if (x > (Screen.centerX - 52) - 30 && x < Screen.centerX - 52) {
                        handleKeyPress(4);
                    } else if (x > Screen.centerX + 52 && x < (Screen.centerX + 52) + 30) {
                        handleKeyPress(6);
                    }
                }
                // In aimMode 0 the fire area is fixed: y 224 to 277, within 17 pixels of the
                // centre.
                if (y > 223 && y < 278) {
                    if (x > Screen.centerX - 17 && x < (Screen.centerX - 17) + 34) {
                        handleKeyPress(5);
                    }
                }
            } else if (this.aimMode == (byte) 2) {
                // In aimMode 2 fire is a 76-pixel-tall band starting 180 above the bottom, within
                // 38 of the centre.
                if (y > Screen.screenHeight - 180 && y < (Screen.screenHeight - 180) + 76) {
                    if (x > Screen.centerX - 38 && x < Screen.centerX + 38) {
                        handleKeyPress(5);
                    }
                }
            } else if (this.aimMode == (byte) 1 && y > Constants.powerBarY && y < Constants.powerBarY + 80 && x > Constants.powerBarX && x < Constants.powerBarX + 20) {
                handleKeyPress(5);
            }
            if (y < Screen.screenHeight && y > (Screen.screenHeight - GameCanvas.barHeight) - 6) {
                if (x > -4 && x < (GameCanvas.barWidth + 2) + 4) {
                    handleKeyPress(7);
                }
            }
            // The HUD button row: x 1 to 40 sends 42, and the last 40 pixels send 35. Either way
            // the method returns after this row.
            if (y > Constants.buttonY && y < (Constants.buttonY + 12) + 5) {
                if (x > 0 && x < 41) {
                    handleKeyPress(42);
                }
                if (x > (Screen.screenWidth - 37) - 4 && x < Screen.screenWidth) {
                    handleKeyPress(35);
                    return;
                }
                return;
            }
            return;
        }
        handleKeyPress(5);
    }

    /**
     * Pointer release stops sideways motion and restores both HUD buttons when no banner is up.
     */
    private final void stopMoving() {
        if (this.aimMode == (byte) 0 && !this.inFlight) {
            this.moveDir = (byte) 0;
        }
        if (!this.inFlight) {
            this.leftButtonState = (byte) 0;
            this.rightButtonState = (byte) 0;
        }
    }

    /**
     * One lane tick. While a banner shows, it only slides the banner down. Otherwise it moves the
     * ball sideways, advances the flight, counts idle time and runs the sweep or power gauge for
     * the current aimMode.
     */
    private final void updatePlay() {
        this.game.setState((byte) 3);
        // From resultY -38 at 24 per tick with centerY 160, the banner reaches 178 on the ninth
        // tick, is held at 160 and is marked shown.
        if (this.inFlight) {
            this.resultY += 24;
            if (this.resultY > Screen.centerY) {
                this.resultShown = true;
                this.resultY = Screen.centerY;
            }
        } else {
            updateScroll();
            updateFlight();
            // Idle ticks are counted unless a scored banner is still sliding in. After more than
            // 10, the current prompt is marked pressed and disappears.
            if ((this.scoreEarned && this.resultShown) || !this.scoreEarned) {
                if (this.idleCount > 10) {
                    this.pressed[this.aimMode] = true;
                }
                this.idleCount++;
            }
            // In aimMode 0, once the current player's rollCount is over 9 the method returns here,
            // so blink and step stop advancing.
            if (this.aimMode == (byte) 0) {
                if (this.game.rollCount[this.game.currentPlayer] > 9) {
                    return;
                }
            } else if (this.aimMode == (byte) 2) {
                updateAimIndex();
            } else if (!this.inFlight) {
                this.moveDir = (byte) 0;
                updatePower();
            }
            // blinkOn flips every 500 ticks. The counter wraps to 1 after 60000, and 60000 is a
            // multiple of 500, so the flips stay regular.
            this.blinkCounter++;
            if (this.blinkCounter > 60000) {
                this.blinkCounter = 1;
            }
            if (this.blinkCounter % 500 == 0) {
                this.blinkOn = !this.blinkOn;
            }
        }
        this.step++;
        if (this.step > 60000) {
            this.step = 1;
        }
    }

    /**
     * Sets up the pin-contact phase from where the lane flight ended. It restores or hides pins,
     * rescales the ball's speed and position to this view, and swaps the sound.
     */
    private void initBounce() {
        // Pins knocked earlier in the frame are hidden and inactive. Standing pins go
        // back to the anchor positions stored by resetRound.
        for (int i = 9; i >= 0; i--) {
            if (!this.pins[i].knocked) {
                this.pinX[i] = this.pins[i].anchorX;
                this.pinY[i] = this.pins[i].anchorY;
                this.pins[i].setFrame(1, false);
                this.pins[i].settled = false;
                this.active[i] = true;
            } else {
                this.pins[i].setFrame(0, false);
                this.pins[i].settled = true;
                this.active[i] = false;
                this.pinState[i] = (byte) 0;
            }
            this.pinCounter[i] = (byte) 0;
        }
        this.launched = true;
        this.hintVisible = true;
        // The ball's column resets to the centre, and updateScroll does not run in this phase.
        this.index = Constants.xOffsets.length >> 1;
        // Speed is multiplied by 4 here because this view covers the pins at a larger scale than
        // the lane.
        boostVelocity();
        // projectX uses the flight's posY, so it must run before posY is reset below.
        this.posX = projectX(this.posX, this.posY);
        this.posY = Screen.screenHeight + 28;
        this.stage = 2;
        setHeroAnimation(2);
        if (this.game.soundPlayer != null) {
            this.game.soundPlayer.release();
            this.game.soundPlayer = null;
        }
        System.gc();
        this.game.soundPlayer = new SoundPlayer();
        if (this.game.soundPlayer.loadSound(GameCanvas.soundBank, 3)) {
            GameCanvas.musicTrack = (byte) 3;
        }
    }

    /**
     * Draws the contact view straight to the canvas. Pins are drawn from 9 down to 0, so lower ids
     * land on top, and the overlay image drawn last covers everything.
     */
    private void paintBounce(Graphics g) {
        if (ImageCache.images[GameCanvas.imageSlots[Constants.bg2Id]] != null) {
            g.setColor(1901583);
            g.fillRect(0, 20, Screen.screenWidth, Screen.screenHeight - 20);
            g.drawImage(ImageCache.images[GameCanvas.imageSlots[Constants.bg2Id]], 0, Screen.screenHeight, 36);
        }
        for (int i = 9; i >= 0; i--) {
            if (this.active[i]) {
                this.pins[i].draw(g, this.pinX[i], this.pinY[i]);
            }
        }
        this.hero.draw(g, this.posX, this.posY);
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.drawImage(ImageCache.images[GameCanvas.imageSlots[Constants.bg3Id]], 0, 0, 0);
    }

    /**
     * One contact tick. It moves the ball, checks the side walls or, if no wall was hit, each
     * active pin. Then it advances each pin's fall animation, tests every active pin pair and
     * decides whether the throw has ended.
     */
    private void updateBounce() {
        this.game.setState((byte) 3);
        if (this.launched) {
            this.posX += this.velocityX;
            this.posY += this.velocityY;
        }
        // Above screenHeight - 154 the hint flag is cleared and the hero switches to animation 0.
        if (this.posY < Screen.screenHeight - 154) {
            this.hintVisible = false;
            setHeroAnimation(0);
        }
        byte hitWall = checkWall(this.posX, this.posY);
        if (hitWall == (byte) 1) {
            // A wall hit sends the ball back across at 0.53 of its vertical speed. With velocityY
            // -40, the left wall gives velocityX -(-21200 / 1000) = 21 and the right wall gives
            // -21.
            this.velocityX = -((this.velocityY * 530) / 1000);
            if (!this.collided) {
                this.resultType = (byte) 1;
            }
        } else {
            if (hitWall == (byte) 2) {
                this.velocityX = (this.velocityY * 530) / 1000;
                if (!this.collided) {
                    this.resultType = (byte) 1;
                }
            } else {
                // Pins are only tested on ticks without a wall hit. The ball is taken as radius 26
                // and each pin as radius 19 centred 30 above its position.
                for (int i = 0; i < 10; i++) {
                    if (this.active[i]) {
                        switch (checkHit(this.posX, this.posY, 26, this.pinX[i], this.pinY[i] - 30, 19)) {
                            case (byte) 2 :
                                // Repeated hits from one side move a pin along 44, 41, 38, and
                                // from the other side along 26, 29, 32. A head-on hit gives 35.
                                // Each of these is a 3k+2 start state, so updatePinState plays a
                                // fresh run from it.
                                if (this.pinState[i] == (byte) 1) {
                                    this.pinState[i] = (byte) 44;
                                } else if (this.pinState[i] == (byte) 44) {
                                    this.pinState[i] = (byte) 41;
                                } else if (this.pinState[i] == (byte) 41) {
                                    this.pinState[i] = (byte) 38;
                                }
                                this.pinX[i] += this.velocityX * 3;
                                this.pinY[i] = this.pinY[i] - 24;
                                break;
                            case (byte) 3 :
                                if (this.pinState[i] == (byte) 1) {
                                    this.pinState[i] = (byte) 26;
                                } else if (this.pinState[i] == (byte) 26) {
                                    this.pinState[i] = (byte) 29;
                                } else if (this.pinState[i] == (byte) 29) {
                                    this.pinState[i] = (byte) 32;
                                }
                                this.pinX[i] += this.velocityX * 3;
                                this.pinY[i] = this.pinY[i] - 24;
                                break;
                            case (byte) 4 :
                                this.pinY[i] = this.pinY[i] + this.velocityY;
                                this.pinX[i] += this.velocityX * 3;
                                this.pinState[i] = (byte) 35;
                                break;
                        }
                        // A pin is counted by marking it knocked and appending it to hitIndexes.
                        // The knocked check keeps a pin from being counted twice, and endTurn
                        // takes hitIndexes.length as the pins knocked this throw.
                        if (this.pinState[i] != (byte) 1 && !this.pins[i].knocked) {
                            this.pins[i].knocked = true;
                            this.hitIndexes = GameCanvas.appendIndex(this.hitIndexes, i);
                        }
                        // A pin pushed to y 98 or above is marked settled, so updatePinState
                        // stops advancing its run.
                        if (this.pinY[i] <= 98) {
                            this.pins[i].settled = true;
                        }
                    }
                }
            }
        }
        // Every pin's frame is refreshed each tick, including inactive ones, before pin pairs are
        // tested.
        for (int i = 0; i < 10; i++) {
            updatePinState(this.pins[i], i);
        }
        // Each unordered pair of the ten pins is tested once, 45 pairs, and only when both are
        // active.
        int i = 0;
        while (i < 9) {
            int j = i + 1;
            while (j < 10) {
                if (this.active[i] && this.active[j]) {
                    collidePins(this.pins[i], this.pinX[i], this.pinY[i], this.pins[j], this.pinX[j], this.pinY[j], 61);
                }
                j++;
            }
            i++;
        }
        // A throw that touched no pin ends as soon as the hint flag is cleared. One that touched a
        // pin plays the fall sound once and ends by time instead.
        if (!this.collided) {
            if (!this.hintVisible) {
                this.gameOver = true;
            }
        } else {
            if (!this.fallSoundPlayed) {
                if (GameCanvas.musicOn) {
                    GameCanvas.musicTrack = (byte) 2;
                }
                this.fallSoundPlayed = true;
            }
            // step counts from 0 in this state and velocityY stays fixed here, so the end comes
            // after a set distance. With velocityY -40 and screenHeight 320 the test needs step *
            // -40 < -300, first true at step 8.
            if (this.step * this.velocityY < -(Screen.screenHeight - 20)) {
                this.gameOver = true;
            }
        }
        this.step++;
        if (this.gameOver) {
            // Set before endTurn, which sets 16 after the last player's bonus ball.
            this.nextState = (byte) 14;
            endTurn();
            resetTurn();
        }
    }

    /**
     * Moves the ball one column every fourth tick while a direction is held. A left step moves x
     * by 13 and a right step by 12, and x stays within 104 of the centre.
     */
    private void updateScroll() {
        if (this.moveDir == (byte) 0) {
            this.moveTimer = 0;
            return;
        }
        // A left step raises both aim bounds by one, and a right step lowers them. With nine
        // xOffsets, two left steps take the window from 0..8 to 2..10, which updateAimIndex limits
        // to 2..8. minIndex never goes above the centre, and maxIndex never goes below it.
        if (this.moveTimer % 4 == 0) {
            if (this.moveDir == (byte) 1) {
                this.index--;
                if (this.index < 0) {
                    this.index = 0;
                }
                this.minIndex = (byte) (this.minIndex + 1);
                this.maxIndex = (byte) (this.maxIndex + 1);
                if (this.minIndex > (Constants.xOffsets.length >> 1)) {
                    this.minIndex = (byte) (Constants.xOffsets.length >> 1);
                }
                this.posX -= 13;
                if (this.posX < Screen.centerX - 104) {
                    this.posX = Screen.centerX - 104;
                }
            } else if (this.moveDir == (byte) 2) {
                this.index++;
                if (this.index > Constants.xOffsets.length - 1) {
                    this.index = Constants.xOffsets.length - 1;
                }
                this.minIndex = (byte) (this.minIndex - 1);
                this.maxIndex = (byte) (this.maxIndex - 1);
                if (this.maxIndex < (Constants.xOffsets.length >> 1)) {
                    this.maxIndex = (byte) (Constants.xOffsets.length >> 1);
                }
                this.posX += 12;
                if (this.posX > Screen.centerX + 104) {
                    this.posX = Screen.centerX + 104;
                }
            }
        }
        this.moveTimer++;
    }

    /**
     * Advances a launched ball up the lane. The lane narrows with depth, so the vertical step
     * shrinks, and the ball drifts by the difference between the aim column and its own column.
     */
    private void updateFlight() {
        if (this.launched) {
            // When the ball's top, posY - 56, passes 38 above the pin row, state 17 is requested.
            // The rest of this tick still runs.
            if (this.posY - 56 < (this.originY - 224) - 38) {
                this.targetX = this.originX + (((Screen.screenHeight - this.posY) * (Constants.xOffsets[this.aimIndex] - Constants.xOffsets[this.index])) / 1000);
                this.nextState = (byte) 17;
            }
            // stage rises when the ball passes screenHeight - 76 - 9 * (stage + 1). With
            // screenHeight 320 and stage 1 the mark is 226.
            if (this.stage >= 0 && this.posY <= (Screen.screenHeight - 76) - (9 * (this.stage + 1)) && this.stage < 15) {
                this.stage++;
            }
            setHeroAnimation(this.stage);
            // checkBounce runs first because it writes rangeWidth, which the step below uses.
            byte hitWall = checkBounce(this.posX + 2, this.posY, this.originX);
            // With velocityY -20 on a 240-pixel screen, a lane 240 wide gives a step of -20, and
            // at a depth where it is 120 wide the step is -10.
            this.deltaY = (this.velocityY * this.rangeWidth) / Screen.screenWidth;
            // Drift is half the xOffsets difference between aim and column, per thousand, times
            // the vertical step. It is zero when the two match.
            int deltaX = (-this.deltaY * ((Constants.xOffsets[this.aimIndex] - Constants.xOffsets[this.index]) >> 1)) / 1000;
            // On a side hit checkBounce has already moved posX inside the lane. The ball climbs
            // without drifting, and velocityX is set from velocityY at 0.714 for the bounce phase
            // to use.
            if (hitWall == (byte) 1) {
                this.bounced = true;
                this.resultType = (byte) 1;
                this.posY += this.deltaY;
                this.velocityX = -((this.velocityY * 714) / 1000);
                return;
            } else if (hitWall == (byte) 2) {
                this.bounced = true;
                this.resultType = (byte) 1;
                this.posY += this.deltaY;
                this.velocityX = (this.velocityY * 714) / 1000;
                return;
            } else {
                this.posY += this.deltaY;
                this.posX += deltaX;
                this.velocityX = deltaX;
                return;
            }
        }
    }

    /**
     * Lays out the final score table: one row per player, with a 1-based number label and the
     * total score. Each player is also re-initialised through initPlayer.
     */
    private final void initScore() {
        this.width = Screen.fontHeight + 6;
        this.originY = 35;
        this.scores = new String[this.game.playerCount];
        this.names = new String[this.game.playerCount];
        for (int i = 0; i < this.game.playerCount; i++) {
            this.names[i] = new StringBuffer().append("玩家").append(i + 1).toString();
            this.scores[i] = new StringBuffer().append(this.game.totalScores[i]).toString();
            this.game.initPlayer((byte) i);
        }
        this.originX = 10;
        // All three columns use the width of the widest header. With a 240 screen and width 24,
        // columnGap is (220 - 72) / 2 + 24 = 98 and originX is 22, so the column centres fall at
        // 22, 120 and 218.
        int w = this.game.font.stringWidth("玩家");
        int w2 = this.game.font.stringWidth("名字");
        int w3 = this.game.font.stringWidth("得分");
        w = Math.max(w, w2);
        w2 = Math.max(w, w3);
        this.columnGap = (((Screen.screenWidth - (this.originX << 1)) - (w2 * 3)) >> 1) + w2;
        this.originX += w2 >> 1;
    }

    /**
     * Draws the final screen over the last lane frame still in the buffer. In playerMode 1 it
     * shows a three-column table; otherwise only the first player's score, centred.
     */
    private final void paintScore(Graphics g) {
        g.drawImage(this.buffer, 0, 0, 0);
        g.setClip(6, 8, Screen.screenWidth - 12, Screen.screenHeight - 16 - 98);
        this.game.drawFrame(g, 8);
        this.game.drawText(g, 16711680, "总分", Screen.centerX, 10, 17, false, 0, false, false, (byte) 0);
        if (this.game.playerMode == 1) {
            this.game.drawText(g, 16760388, "玩家", this.originX, this.originY, 17, false, 0, false, false, (byte) 0);
            this.game.drawText(g, 16760388, "名字", this.originX + this.columnGap, this.originY, 17, false, 0, false, false, (byte) 0);
            this.game.drawText(g, 16760388, "得分", this.originX + (this.columnGap << 1), this.originY, 17, false, 0, false, false, (byte) 0);
            for (int i = 0; i < this.game.playerCount; i++) {
                this.game.drawText(g, 16777215, this.names[i], this.originX, this.originY + ((i + 1) * this.width), 17, false, 0, false, false, (byte) 0);
                this.game.drawText(g, 16777215, this.game.playerNames[i], this.originX + this.columnGap, this.originY + ((i + 1) * this.width), 17, false, 0, false, false, (byte) 0);
                this.game.drawText(g, 16777215, this.scores[i], this.originX + (this.columnGap << 1), this.originY + ((i + 1) * this.width), 17, false, 0, false, false, (byte) 0);
            }
        } else {
            this.game.drawText(g, 0, this.scores[0], Screen.centerX, Screen.centerY + 8, 17, false, 0, true, false, (byte) 0);
        }
    }

    /**
     * Keys 5, 7 and 15 clear GameCanvas.holdOn and holdTimer; the score screen does nothing else
     * with input.
     */
    private static void handleScoreKey(int keyCode) {
        switch (keyCode) {
            case 5 :
            case 7 :
            case 15 :
                GameCanvas.holdOn = false;
                GameCanvas.holdTimer = 0;
                return;
            default:
                return;
        }
    }

    /**
     * A touch on the bottom-left bar counts as key 7.
     */
    private final void handleScoreTouch(int x, int y) {
        if (y < Screen.screenHeight && y > (Screen.screenHeight - GameCanvas.barHeight) - 2) {
            if (x > 0 && x < GameCanvas.barWidth + 2) {
                handleScoreKey(7);
            }
        }
    }

    /**
     * Draws only standing pins. Anchor 33 puts each pin's bottom centre on its point, and the
     * optional shadow hangs below it with anchor 17.
     */
    private void drawPinRow(Graphics g, Image pinImage, int x, int y, int colSpacing, int rowSpacing, boolean showShadow) {
        if (pinImage != null) {
            for (int row = 0; row < 4; row++) {
                // Pins form a triangle of 4, 3, 2 and 1, each row shifted half a spacing right.
                // rowStarts[row] is the row's first pin. With spacing 10, row 0 sits at x-15,
                // x-5, x+5 and x+15.
                int startX = x - ((3 - row) * (colSpacing >> 1));
                int rowY = y + (rowSpacing * row);
                for (int col = 0; col < 4 - row; col++) {
                    if (!this.pins[Constants.rowStarts[row] + col].knocked) {
                        g.drawImage(pinImage, startX + (col * colSpacing), rowY, 33);
                        if (showShadow) {
                            g.drawImage(ImageCache.images[GameCanvas.imageSlots[Constants.shadowId]], startX + (col * colSpacing), rowY, 17);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the score strip: five frame boxes starting at the current player's frameIndex. Each
     * box shows its number, the frame score once it is not negative, roll marks, and for frame 9
     * the bonus ball.
     */
    private void drawHud(Graphics g) {
        int labelY = Constants.boxBottom - 32;
        g.drawImage(ImageCache.images[GameCanvas.imageSlots[Constants.kuang1Id]], 0, Screen.screenHeight, 36);
        drawRightButton(g, (Screen.screenWidth - 37) - 1, Constants.buttonY, this.rightButtonState);
        drawLeftButton(g, 1, Constants.buttonY, this.leftButtonState);
        // Boxes are 40 wide, 3 apart, or 1 apart when the first frame is 5 so the 52-wide frame 9
        // box fits. With frameIndex 2 the boxes sit at x 8, 51, 94, 137 and 180.
        for (int frame = this.frameIndex[this.game.currentPlayer]; frame < this.frameIndex[this.game.currentPlayer] + 5; frame++) {
            int gap = 3;
            if (this.frameIndex[this.game.currentPlayer] > 4) {
                gap = 1;
            }
            int boxX = 8 + (frame - this.frameIndex[this.game.currentPlayer]) * (40 + gap);
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            if (frame == 9) {
                g.drawImage(ImageCache.images[GameCanvas.imageSlots[Constants.kuang3Id]], boxX, Constants.boxBottom, 36);
            } else {
                g.drawImage(ImageCache.images[GameCanvas.imageSlots[Constants.kuang2Id]], boxX, Constants.boxBottom, 36);
            }
            int boxWidth = 40;
            if (frame == 9) {
                boxWidth = 52;
            }
            this.game.drawText(g, 608371, new StringBuffer(String.valueOf(frame + 1)).append("F").toString(), boxX + (boxWidth >> 1), labelY, 33, false, 0, true, false, (byte) 0);
            if (this.game.frameScores[this.game.currentPlayer][frame] >= 0) {
                this.game.drawText(g, 0, String.valueOf(this.game.frameScores[this.game.currentPlayer][frame]), boxX + boxWidth / 2, Constants.boxBottom - Constants.labelHeights[0] - 2, 17, false, 0, true, false, (byte) 0);
            }
            int ballW = 18;
            int ball2W = 18;
            if (frame >= 9) {
                ballW = 16;
                ball2W = 16;
            }
            // A first roll of 10 shows X. A non-negative first roll shows its number, over the
            // round image when the frame's split flag is set. -1 shows nothing.
            if (this.game.rollScores[this.game.currentPlayer][frame][0] == 10) {
                this.game.drawText(g, 608371, "X", boxX + ballW / 2, (Constants.boxBottom - 32) + 3, 17, false, 0, true, false, (byte) 0);
            } else if (this.game.rollScores[this.game.currentPlayer][frame][0] >= 0) {
                if (this.game.splitFlags[this.game.currentPlayer][frame]) {
                    g.drawImage(ImageCache.images[GameCanvas.imageSlots[Constants.roundId]], boxX + ballW / 2, (Constants.boxBottom - 32) + 2, 17);
                }
                this.game.drawText(g, 608371, String.valueOf(this.game.rollScores[this.game.currentPlayer][frame][0]), boxX + ballW / 2, (Constants.boxBottom - 32) + 3, 17, false, 0, true, false, (byte) 0);
            }
            // A second roll that completes 10 after a non-10 first roll shows /. Otherwise it
            // shows the number, or X for 10.
            if (this.game.rollScores[this.game.currentPlayer][frame][1] >= 0) {
                if (this.game.rollScores[this.game.currentPlayer][frame][0] != 10 && this.game.rollScores[this.game.currentPlayer][frame][0] + this.game.rollScores[this.game.currentPlayer][frame][1] == 10) {
                    this.game.drawText(g, 608371, "/", boxX + ballW + 1 + ball2W / 2, (Constants.boxBottom - 32) + 3, 17, false, 0, true, false, (byte) 0);
                } else {
                    String str = String.valueOf(this.game.rollScores[this.game.currentPlayer][frame][1]);
                    if (this.game.rollScores[this.game.currentPlayer][frame][1] == 10) {
                        str = "X";
                    }
                    this.game.drawText(g, 608371, str, boxX + ballW + 1 + ball2W / 2, (Constants.boxBottom - 32) + 3, 17, false, 0, true, false, (byte) 0);
                }
            }
            // Frame 9's third slot shows the bonus ball once tenthBonus is not -1.
            if (frame == 9 && this.game.tenthBonus[this.game.currentPlayer] != -1) {
                String str;
                if (this.game.tenthBonus[this.game.currentPlayer] == 10) {
                    str = "X";
                } else {
                    str = new StringBuffer().append(this.game.tenthBonus[this.game.currentPlayer]).toString();
                }
                this.game.drawText(g, 608371, str, boxX + ballW * 2 + 2 + ball2W / 2, (Constants.boxBottom - 32) + 3, 17, false, 0, true, false, (byte) 0);
            }
        }
    }

    /**
     * Starts a fresh rack for a new round. It makes new per-pin arrays with every pin standing,
     * active and unknocked, resets each player's HUD start to frame 0, and lays out the background
     * strips and pin anchors.
     */
    private void resetRound() {
        this.originX = 0;
        this.index = 0;
        this.moveDir = (byte) 0;
        this.posX = 0;
        this.posY = 0;
        this.active = null;
        this.active = new boolean[10];
        this.pinState = new byte[10];
        this.pinCounter = new byte[10];
        // knocked is cleared here before the position loop, which only places unknocked pins, so
        // all ten receive positions and anchors.
        for (int i = 0; i < 10; i++) {
            this.active[i] = true;
            this.pinState[i] = (byte) 1;
            this.pins[i].knocked = false;
        }
        this.frameIndex = new byte[this.game.playerCount];
        for (int i = 0; i < this.frameIndex.length; i++) {
            this.frameIndex[i] = (byte) 0;
        }
        this.stage = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.launched = false;
        this.rightButtonState = (byte) 0;
        this.leftButtonState = (byte) 0;
        // Enough strip tiles to span twice the screen plus one. A 240 screen gives 7 tiles at 0,
        // 80 … 480.
        this.cloudCount = ((Screen.screenWidth * 2) / 80) + 1;
        this.cloudX = null;
        this.cloudX = new int[this.cloudCount];
        for (int i = 0; i < this.cloudCount; i++) {
            this.cloudX[i] = i * 80;
        }
        this.layerCount = 4;
        this.layerX = null;
        this.layerX = new int[this.layerCount];
        for (int i = 0; i < this.layerCount; i++) {
            this.layerX[i] = i * ((Screen.screenWidth * 2) / this.layerCount);
        }
        this.blinkCounter = 0;
        this.blinkOn = true;
        this.pinX = new int[10];
        this.pinY = new int[10];
        this.power = (byte) 0;
        // Pin positions: x = pinRowX[row] + 22 + col * 42 and y = pinRowY[row] + 61. Each is also
        // stored as the sprite's anchor, which initBounce restores.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4 - row; col++) {
                if (!this.pins[(Constants.rowStarts[row] + col)].knocked) {
                    this.pinX[(Constants.rowStarts[row] + col)] = (Constants.pinRowX[row] + 6) + (col * 42) + 16;
                    this.pins[(Constants.rowStarts[row] + col)].anchorX = this.pinX[(Constants.rowStarts[row] + col)];
                    this.pinY[(Constants.rowStarts[row] + col)] = Constants.pinRowY[row] + 61;
                    this.pins[(Constants.rowStarts[row] + col)].anchorY = this.pinY[(Constants.rowStarts[row] + col)];
                }
            }
        }
    }

    /**
     * Resets everything for the next throw: ball centred in hand, motion, stage, hits, aim and
     * power. When a banner is pending it also starts the banner's slide and records whether the
     * banner is a scored one.
     */
    private void resetTurn() {
        this.originX = (Screen.screenWidth - this.width) >> 1;
        this.index = Constants.xOffsets.length >> 1;
        this.moveDir = (byte) 0;
        this.posX = Screen.centerX;
        this.posY = (Screen.screenHeight - 76) + 10;
        this.launched = false;
        this.hintVisible = false;
        this.blinkCounter = 0;
        this.targetX = 0;
        this.bounced = false;
        this.stage = 1;
        this.hitIndexes = null;
        this.velocityX = 0;
        this.velocityY = 0;
        this.rangeWidth = 0;
        this.heroAnim = -1;
        this.gameOver = false;
        this.collided = false;
        this.idleCount = 0;
        this.hitCount = (byte) 0;
        if (this.inFlight) {
            this.resultY = -38;
            if (this.resultType != (byte) 2 && this.resultType != (byte) 4 && this.resultType != (byte) 5) {
                this.scoreEarned = false;
            } else {
                this.scoreEarned = true;
            }
        }
        // All prompts are shown again for the new throw.
        if (this.pressed == null) {
            this.pressed = new boolean[3];
        }
        if (this.pressed != null) {
            for (int i = 0; i < this.pressed.length; i++) {
                this.pressed[i] = false;
            }
        }
        this.pendingReset = false;
        this.aimMode = (byte) 0;
        this.fallSoundPlayed = false;
        this.bonusShown = false;
        // Power restarts mid-range and rising, the sweep waits until aimMode 2, and the aim window
        // covers every column with aimIndex at the centre.
        this.power = (byte) 50;
        this.powerPhase = (byte) 0;
        this.aimDirection = (byte) -1;
        this.aimIndex = this.index;
        this.minIndex = (byte) 0;
        this.maxIndex = (byte) (Constants.xOffsets.length - 1);
        this.aimLocked = false;
    }

    /**
     * state selects the frame of a 37×12 sprite strip: 0 up, 1 held.
     */
    private void drawRightButton(Graphics g, int x, int y, int state) {
        if (ImageCache.images[GameCanvas.imageSlots[Constants.poundId]] != null) {
            GameCanvas.drawSprite(g, ImageCache.images[GameCanvas.imageSlots[Constants.poundId]], state, 37, 12, x, y, 37);
        }
    }

    private void drawLeftButton(Graphics g, int x, int y, int state) {
        if (ImageCache.images[GameCanvas.imageSlots[Constants.starId]] != null) {
            GameCanvas.drawSprite(g, ImageCache.images[GameCanvas.imageSlots[Constants.starId]], state, 37, 12, x, y, 37);
        }
    }

    // Scrolls the cloud strip by 2 pixels per call and draws it in the left and right clip areas.
    private void scrollBackground(Graphics g, int minX, int y, int leftClip, int rightClip, boolean scrollLeft) {
        // Tiles move 2 pixels per call. A tile that has passed the edge is placed 78 past its
        // neighbour's current x, wrapping around the list, so the strip repeats without a gap.
        for (int i = 0; i < this.cloudCount; i++) {
            if (scrollLeft) {
                this.cloudX[i] -= 2;
                if (this.cloudX[i] + 55 + 25 <= minX) {
                    int prev = i - 1;
                    if (prev < 0) {
                        prev = this.cloudCount - 1;
                    }
                    this.cloudX[i] = this.cloudX[prev] - 2 + 80;
                }
            } else {
                this.cloudX[i] += 2;
                if (this.cloudX[i] >= minX + Screen.screenWidth * 2) {
                    int next = i + 1;
                    if (next > this.cloudCount - 1) {
                        next = 0;
                    }
                    this.cloudX[i] = this.cloudX[next] + 2 - 80;
                }
            }
            // Each tile is drawn twice, once clipped to the left of leftClip and once to the right
            // of rightClip, which leaves the band between them uncovered.
            g.setClip(0, 0, leftClip, Screen.screenHeight);
            g.drawImage(ImageCache.images[GameCanvas.imageSlots[Constants.bowlingId]], this.cloudX[i], y, 0);
            g.setClip(rightClip, 0, Screen.screenWidth - rightClip, Screen.screenHeight);
            g.drawImage(ImageCache.images[GameCanvas.imageSlots[Constants.bowlingId]], this.cloudX[i], y, 0);
        }
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    // Circle test between the ball and a pin: 2 = hit from the left, 3 = from the right, 4 = head-on, -1 = none.
    private byte checkHit(int x, int y, int radius, int pinX, int pinY, int pinRadius) {
        int result = -1;
        // The test compares squared distance with the squared radius sum, here (26 + 19)² = 2025,
        // and only counts when the ball is the larger circle. The side result depends on whether
        // the ball's edge is fully left or right of the pin's centre.
        if ((x - pinX) * (x - pinX) + (y - pinY) * (y - pinY) <= (radius + pinRadius) * (radius + pinRadius) && radius > pinRadius) {
            if (x + radius <= pinX) {
                result = 2;
            } else if (x - radius >= pinX) {
                result = 3;
            } else {
                result = 4;
            }
            // Any overlap marks the throw as having touched a pin, even one already counted.
            this.collided = true;
        }
        return (byte) result;
    }

    // Keeps the ball inside the lane as it narrows with distance; returns 1 or 2 when a side is hit.
    private byte checkBounce(int x, int y, int baseX) {
        // Margins grow by 0.53 per pixel of depth. With screenHeight 320, width 240 and y 120, the
        // depth is 200, so minX is 85, maxX is 155 and rangeWidth is 70, before both are shifted
        // by the centre column's xOffsets slant.
        int hit = 0;
        int depth = Screen.screenHeight - y;
        int minX = -21 + (depth * 530) / 1000;
        int maxX = Screen.screenWidth + 21 - (depth * 530) / 1000;
        this.rangeWidth = maxX - minX;
        int offset = baseX + (depth * Constants.xOffsets[Constants.xOffsets.length >> 1]) / 1000;
        int left = offset + minX;
        int right = offset + maxX;
        if (x < left) {
            // On a hit the ball is moved just inside the side, moved by the current stage's
            // offset.
            this.posX = (left - Constants.stageOffsets[this.stage]) + 2;
            hit = 1;
        } else if (x > right) {
            this.posX = (right + Constants.stageOffsets[this.stage]) - 1;
            hit = 2;
        }
        return (byte) hit;
    }

    /**
     * Side test for the contact view. It uses the same 0.53 narrowing with fixed bounds: xMin =
     * -48 + c and xMax = screenWidth + 48 - c. On a hit the ball is moved back inside by the
     * current stage's offset.
     */
    private byte checkWall(int x, int y) {
        byte hit = (byte) 0;
        int x1 = (Screen.screenWidth - 34) + 82;
        int c = (530 * (Screen.screenHeight - y)) / 1000;
        int xMin = -48 + c;
        int xMax = x1 - c;
        if (x < xMin) {
            this.posX = (xMin - Constants.stageOffsets[this.stage]) + 2;
            hit = (byte) 1;
        } else if (x > xMax) {
            this.posX = (xMax + Constants.stageOffsets[this.stage]) - 1;
            hit = (byte) 2;
        }
        return hit;
    }

    /**
     * Tests two pins as boxes from each position along its fall direction, with length set by
     * diameter scaled by Constants.shadowSizes at the sprite's timer. A pin with no direction
     * (index -1) uses a 32×32 box moved 16 left. On contact, each unknocked pin takes a direction
     * derived from the other's, begins that fall run and is counted in hitIndexes.
     */
    private boolean collidePins(Sprite pin1, int pinAX, int pinAY, Sprite pin2, int pinBX, int pinBY, int diameter) {
        boolean hit = false;
        int c = (diameter * Constants.shadowSizes[pin1.timer]) / 1000;
        int d = (diameter * Constants.shadowSizes[pin2.timer]) / 1000;
        int costA = 32;
        int sinA = 32;
        int costB = 32;
        int sinB = 32;
        if (pin1.index > -1) {
            costA = (c * Constants.cosTable[pin1.index]) / 1000;
            sinA = (c * Constants.sinTable[pin1.index]) / 1000;
        } else {
            pinAX -= 16;
        }
        if (pin2.index > -1) {
            costB = (d * Constants.cosTable[pin2.index]) / 1000;
            sinB = (d * Constants.sinTable[pin2.index]) / 1000;
        } else {
            pinBX -= 16;
        }
        hit = GameCanvas.rectsOverlap(pinAX, pinAY, pinAX + costA, pinAY - sinA, pinBX, pinBY, pinBX + costB, pinBY - sinB);
        int i;
        if (hit) {
            System.out.println(new StringBuffer().append("2球相撞：").append(pin1.id).append(",").append(pin2.id).toString());
            // pin1's new direction comes from pin2's: two more after 11, two less for 8 to 10, and
            // two more for 12 to 14. A GameCanvas.rollRandom result of 0 picks the offset of one,
            // any other the offset of two. For other pin2 indices pin1 keeps its own index.
            if (!pin1.knocked) {
                if (pin2.index == 11) {
                    i = GameCanvas.rollRandom(2, true);
                    if (i == 0) {
                        pin1.index = pin2.index + 1;
                    } else {
                        pin1.index = pin2.index + 2;
                    }
                    System.out.println(new StringBuffer().append("FFFFFF||||||||||||||||||||||||").append(pin1.index).toString());
                } else {
                    if (pin2.index > 7 && pin2.index < 11) {
                        i = GameCanvas.rollRandom(2, true);
                        if (i == 0) {
                            pin1.index = pin2.index - 1;
                        } else {
                            pin1.index = pin2.index - 2;
                        }
                        System.out.println(new StringBuffer().append("GGGGGGGG||||||||||||||||||||||||").append(pin1.index).toString());
                    } else if (pin2.index > 11 && pin2.index < 15) {
                        i = GameCanvas.rollRandom(2, true);
                        if (i == 0) {
                            pin1.index = pin2.index + 1;
                        } else {
                            pin1.index = pin2.index + 2;
                        }
                        // Indices past 15 wrap by subtracting 15, so 14 + 2 gives 1.
                        if (pin1.index > 15) {
                            pin1.index = pin1.index - 15;
                        }
                    }
                }
                // Pin states come in runs of three per direction: direction k starts at 3k+2 and
                // updatePinState stops it at 3k+4. For example, index 4 gives 14, 15, 16.
                this.pinState[pin1.id] = (byte) ((pin1.index * 3) + 2);
                pin1.knocked = true;
                this.hitIndexes = GameCanvas.appendIndex(this.hitIndexes, pin1.id);
            }
            // pin2's direction is derived from pin1's, which may have just been set above. For 3
            // and 11 a three-way roll gives one more, one less or the same.
            if (!pin2.knocked) {
                if (pin1.index != -1) {
                    if (pin1.index >= 0 && pin1.index <= 2) {
                        i = GameCanvas.rollRandom(2, true);
                        if (i == 0) {
                            pin2.index = pin1.index - 1;
                        } else {
                            pin2.index = pin1.index - 2;
                        }
                        // Indices below 0 wrap by adding 15, so 0 - 2 gives 13.
                        if (pin2.index < 0) {
                            pin2.index = 15 + pin2.index;
                        }
                    } else if (pin1.index > 3 && pin1.index < 7) {
                        i = GameCanvas.rollRandom(2, true);
                        if (i == 0) {
                            pin2.index = pin1.index + 1;
                        } else {
                            pin2.index = pin1.index + 2;
                        }
                        if (pin2.index > 15) {
                            pin2.index = 7;
                        }
                    } else if (pin1.index == 3 || pin1.index == 11) {
                        i = GameCanvas.rollRandom(3, true);
                        if (i == 0) {
                            pin2.index = pin1.index + 1;
                        } else if (i == 1) {
                            pin2.index = pin1.index - 1;
                        } else {
                            pin2.index = pin1.index;
                        }
                    } else if (pin1.index > 7 && pin1.index < 11) {
                        i = GameCanvas.rollRandom(2, true);
                        if (i == 0) {
                            pin2.index = pin1.index - 1;
                        } else {
                            pin2.index = pin1.index - 2;
                        }
                    } else if (pin1.index > 11 && pin1.index < 15) {
                        i = GameCanvas.rollRandom(2, true);
                        if (i == 0) {
                            pin2.index = pin1.index + 1;
                        } else {
                            pin2.index = pin1.index + 2;
                        }
                        if (pin2.index > 15) {
                            pin2.index = pin2.index - 15;
                        }
                    }
                }
                this.pinState[pin2.id] = (byte) ((pin2.index * 3) + 2);
                pin2.knocked = true;
                this.hitIndexes = GameCanvas.appendIndex(this.hitIndexes, pin2.id);
            }
        }
        return hit;
    }

    private void updatePinState(Sprite pin, int idx) {
        // The frame is set before any check, so settled, hidden (0) and standing (1) pins still
        // show their current state each tick.
        pin.setFrame(this.pinState[idx], false);
        if (!pin.settled) {
            if (this.pinState[idx] != (byte) 0) {
                if (this.active[idx]) {
                    if (this.pinState[idx] == (byte) 1) {
                        return;
                    }
                    // A state of the form 3k+2 is the first frame of a run. The run advances one
                    // state every second call, with repeat counting the wait, and sets settled on
                    // reaching 3k+4. After that the method only refreshes the frame.
                    if ((this.pinState[idx] - 2) % 3 == 0) {
                        pin.settled = false;
                    }
                    if (pin.repeat > 0) {
                        this.pinState[idx] = (byte) (this.pinState[idx] + 1);
                        pin.repeat = 0;
                        if ((this.pinState[idx] - 2) % 3 == 2) {
                            pin.settled = true;
                            return;
                        }
                        return;
                    }
                    pin.repeat++;
                    return;
                }
            }
        }
    }

    /**
     * Records the throw and moves the game on. It stores hitCount as roll 0 or 1 of the current
     * frame, or as tenthBonus on roll 2, calls recordRoll and picks a banner type. It advances
     * rollIndex and frameNo and, when a frame is over, passes the turn and re-racks. Callers run
     * resetTurn right after.
     */
    private void endTurn() {
        this.fallSoundPlayed = false;
        if (this.hitIndexes != null) {
            this.hitCount = (byte) this.hitIndexes.length;
        }
        if (this.game.rollIndex < 2) {
            this.game.rollScores[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]][this.game.rollIndex] = this.hitCount;
        } else {
            this.game.tenthBonus[this.game.currentPlayer] = this.hitCount;
        }
        // This applies to a first roll that leaves pins standing. A particular set of knocked pins
        // sets this frame's splitFlags and resultType 3: pins 0, 1 and 2, a condition on the four
        // pins from rowStarts[0], and pin rowStarts[1] + 1.
        if (this.game.rollIndex == 0 && this.hitIndexes != null && this.hitIndexes.length != 10) {
            int split = 0;
            if (this.pins[0].knocked && this.pins[1].knocked && this.pins[2].knocked) {
                int pattern = 1;
                if (!this.pins[Constants.rowStarts[0]].knocked) {
                    if (!this.pins[Constants.rowStarts[0] + 1].knocked) {
                        if (!this.pins[Constants.rowStarts[0] + 2].knocked || this.pins[Constants.rowStarts[0] + 3].knocked) {
                            pattern = 0;
                        }
                    } else if (this.pins[Constants.rowStarts[0] + 3].knocked && this.pins[Constants.rowStarts[0] + 2].knocked) {
                        pattern = 0;
                    }
                } else if (!this.pins[Constants.rowStarts[0] + 1].knocked) {
                    if (!this.pins[Constants.rowStarts[0] + 2].knocked || this.pins[Constants.rowStarts[0] + 3].knocked) {
                        pattern = 0;
                    }
                } else {
                    pattern = 0;
                }
                if (pattern != 0 && this.pins[Constants.rowStarts[1] + 1].knocked) {
                    split = 1;
                }
            }
            if (split != 0) {
                this.game.splitFlags[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]] = true;
                this.resultType = (byte) 3;
            }
        }
        this.game.recordRoll();
        // Two rolls in a frame summing to 10, the first not a strike, with tenthBonus still -1,
        // show resultType 2. frameNo has not been advanced yet at this point.
        if (this.game.rollScores[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]][1] >= 0 && this.game.tenthBonus[this.game.currentPlayer] == -1 && this.game.rollScores[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]][0] != 10 && this.game.rollScores[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]][0] + this.game.rollScores[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]][1] == 10) {
            this.resultType = (byte) 2;
        }
        int newFrame = 0;
        int isFinal = 0;
        // In frame 9 rollIndex counts up to three balls. isFinal marks a re-rack where the same
        // player keeps throwing.
        if (this.game.frameNo[this.game.currentPlayer] == 9) {
            this.game.rollIndex++;
            // A second roll still at -1 means this was the frame's first ball. Ten pins there
            // shows 4 or 5 and keeps the same player for a fresh rack.
            if (this.game.rollScores[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]][1] == -1) {
                if (this.hitCount == (byte) 10) {
                    if (this.game.strikeCount[this.game.currentPlayer] == 2) {
                        this.resultType = (byte) 5;
                    } else {
                        this.resultType = (byte) 4;
                    }
                    isFinal = 1;
                }
            } else {
                if (this.game.rollScores[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]][0] == 10) {
                    isFinal = 1;
                }
                // A set tenthBonus means the third ball was just thrown. After the banner checks
                // the frame is over, and for the last player the score state is requested and the
                // method returns early. That skips the strikeCount update, the re-rack and setting
                // inFlight.
                if (this.game.tenthBonus[this.game.currentPlayer] != -1) {
                    if (this.game.rollScores[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]][0] + this.game.rollScores[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]][1] != 10) {
                        if (this.game.rollScores[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]][1] != 10 && this.game.rollScores[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]][1] + this.game.tenthBonus[this.game.currentPlayer] == 10) {
                            this.resultType = (byte) 2;
                            isFinal = 1;
                        }
                    }
                    if (this.game.tenthBonus[this.game.currentPlayer] == 10) {
                        if (this.game.strikeCount[this.game.currentPlayer] == 2) {
                            this.resultType = (byte) 5;
                        } else {
                            this.resultType = (byte) 4;
                        }
                        isFinal = 1;
                    }
                    newFrame = 1;
                    if (this.game.currentPlayer == this.game.playerCount - 1) {
                        this.nextState = (byte) 16;
                        return;
                    }
                } else if (this.game.rollScores[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]][0] != 10 && this.game.rollScores[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]][0] + this.game.rollScores[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]][1] == 10) {
                    this.resultType = (byte) 2;
                    newFrame = 1;
                    isFinal = 1;
                } else {
                    if (this.game.rollScores[this.game.currentPlayer][this.game.frameNo[this.game.currentPlayer]][1] == 10) {
                        if (this.game.strikeCount[this.game.currentPlayer] == 2) {
                            this.resultType = (byte) 5;
                        } else {
                            this.resultType = (byte) 4;
                        }
                        newFrame = 1;
                        isFinal = 1;
                    } else {
                        // An open frame 9 without a bonus passes the turn, except for the last
                        // player.
                        if (this.game.currentPlayer < this.game.playerCount - 1) {
                            newFrame = 1;
                        }
                    }
                }
            }
            // After a re-rack condition in frame 9, a rollIndex over 2 closes the frame and lets
            // the turn pass. Otherwise isFinal stays set and the same player throws at a fresh
            // rack. For example, a first-ball strike takes rollIndex to 1 and keeps the player.
            if (isFinal != 0) {
                if (this.game.rollIndex > 2) {
                    this.game.frameNo[this.game.currentPlayer]++;
                    isFinal = 0;
                }
                newFrame = 1;
            } else if (this.game.rollIndex > 1) {
                this.game.frameNo[this.game.currentPlayer]++;
            }
        } else {
            // In frames 0–8, a first throw that knocks 10 ends the frame at once. Otherwise the
            // frame ends after the second roll.
            if (this.game.rollIndex == 0 && this.hitCount == (byte) 10) {
                this.game.rollIndex = 0;
                this.game.frameNo[this.game.currentPlayer]++;
                if (this.game.strikeCount[this.game.currentPlayer] == 2) {
                    this.resultType = (byte) 5;
                } else {
                    this.resultType = (byte) 4;
                }
                newFrame = 1;
            } else {
                this.game.rollIndex++;
                if (this.game.rollIndex > 1) {
                    this.game.rollIndex = 0;
                    this.game.frameNo[this.game.currentPlayer]++;
                    newFrame = 1;
                }
            }
        }
        // strikeCount grows only on resultType 4. At 2, the next strike shows resultType 5
        // instead, and that resets the count. Strikes in three frames give 4, 4, 5 with counts 1,
        // 2, 0.
        // It is the thrower's count, so it is kept before nextPlayer passes the turn.
        if (this.resultType == (byte) 4) {
            this.game.strikeCount[this.game.currentPlayer]++;
        } else {
            this.game.strikeCount[this.game.currentPlayer] = (byte) 0;
        }
        // When a frame ends, the turn passes unless isFinal is set. Then all pins are made
        // standing, active and unknocked, and the HUD starts one frame before the new frameNo,
        // held to 0..5. For example, frameNo 7 gives 6, which is held to 5.
        if (newFrame != 0) {
            System.out.println("重新排***********************************");
            if (isFinal == 0) {
                byte finished = this.game.currentPlayer;
                nextPlayer();
                GameCanvas.resetPlayer(finished);
                this.game.initPlayer(this.game.currentPlayer);
            }
            for (int i = 0; i < 10; i++) {
                this.pins[i].knocked = false;
            }
            this.frameIndex[this.game.currentPlayer] = this.game.frameNo[this.game.currentPlayer];
            if (this.game.frameNo[this.game.currentPlayer] > (byte) 0) {
                this.frameIndex[this.game.currentPlayer] = (byte) (this.game.frameNo[this.game.currentPlayer] - 1);
            }
            if (this.frameIndex[this.game.currentPlayer] > (byte) 5) {
                this.frameIndex[this.game.currentPlayer] = (byte) 5;
            }
            for (int i = 0; i < 10; i++) {
                this.active[i] = true;
                this.pinState[i] = (byte) 1;
            }
        }
        // Sets the banner flag, so the next lane ticks slide in the result chosen here.
        this.inFlight = true;
    }

    /**
     * Rescales an x from the lane width at depth y to a span of -109 to screenWidth + 109. With a
     * 240×320 screen, x 120 maps to 120 at any depth; at y 120 the lane runs 70..170, so x 170
     * maps to -109 + 458 = 349.
     */
    private static int projectX(int x, int y) {
        int extraX = (714 * (Screen.screenHeight - y)) / 1000;
        int minX = (-72 + extraX);
        int maxX = ((Screen.screenWidth + 72) - extraX);
        int rangeWidth = maxX - minX;
        return (-109 + ((218 + Screen.screenWidth) * (x - minX)) / rangeWidth);
    }

    /**
     * Scales speed by 4 for the contact view. After a side bounce velocityX is rebuilt from
     * velocityY at 0.714: velocityY -20 becomes -80 and velocityX becomes -57120 / 1000 = -57.
     */
    private void boostVelocity() {
        if (this.bounced) {
            this.velocityY *= 4;
            this.velocityX = (this.velocityY * 714) / 1000;
            return;
        }
        this.velocityX *= 4;
        this.velocityY *= 4;
    }

    /**
     * Calls setFrame only when the index changes, so repeated calls with the same stage do not set
     * the frame again each tick.
     */
    private void setHeroAnimation(int animIndex) {
        if (this.heroAnim != animIndex) {
            this.hero.setFrame(animIndex, false);
            this.heroAnim = animIndex;
        }
    }

    /**
     * Draws the banner for resultType centred at resultY with anchor 3 (HCENTER|VCENTER). Types 2,
     * 4 and 5 also set bonusShown the first time they are drawn.
     */
    private void drawResult(Graphics g, int resultType) {
        if (resultType == -1) {
            return;
        }
        if ((resultType == 2 || resultType == 4 || resultType == 5) && !this.bonusShown) {
            this.bonusShown = true;
        }
        int imageId = Constants.cueFoulId + resultType;
        if (ImageCache.images[GameCanvas.imageSlots[imageId]] != null) {
            g.drawImage(ImageCache.images[GameCanvas.imageSlots[imageId]], Screen.centerX, this.resultY, 3);
        }
    }

    /**
     * 7×7 light sprite: frame 0 for a standing pin, frame 1 for a knocked one.
     */
    private void drawIndicator(Graphics g, int x, int y, boolean on) {
        int frame = 0;
        if (!on) {
            frame = 1;
        }
        GameCanvas.drawSprite(g, ImageCache.images[GameCanvas.imageSlots[Constants.lightId]], frame, 7, 7, x, y, 7);
    }

    /**
     * Draws the ten-light pin indicator in the same triangle layout as drawPinRow. Every pin gets
     * a light, lit or dim, with rows rowSpacing apart.
     */
    private void drawPinGrid(Graphics g, int x, int y, int colSpacing, int rowSpacing) {
        for (int row = 0; row < 4; row++) {
            int startX = x - ((3 - row) * (colSpacing >> 1));
            int rowY = y + (rowSpacing * row);
            for (int col = 0; col < 4 - row; col++) {
                boolean on;
                if (this.pins[Constants.rowStarts[row] + col].knocked) {
                    on = false;
                } else {
                    on = true;
                }
                drawIndicator(g, startX + (col * colSpacing), rowY, on);
            }
        }
    }

    /**
     * Ends the current player's turn. Only playerMode 1 rotates to the next player, wrapping after
     * the last one, and restarts rollIndex; in any other mode the current player just loses the
     * active mark.
     */
    private void nextPlayer() {
        this.playerActive[this.game.currentPlayer] = false;
        if (this.game.playerMode == 1) {
            byte next = (byte) (this.game.currentPlayer + 1);
            if (next > this.game.playerCount - 1) {
                next = (byte) 0;
            }
            this.game.currentPlayer = next;
            this.playerActive[next] = true;
            this.game.rollIndex = 0;
        }
    }

    private static void drawPowerBar(Graphics g, int x, int y, int power) {
        if (ImageCache.images[GameCanvas.imageSlots[Constants.energy1Id]] != null) {
            g.drawImage(ImageCache.images[GameCanvas.imageSlots[Constants.energy1Id]], x, y, 0);
        }
        if (ImageCache.images[GameCanvas.imageSlots[Constants.energy2Id]] != null) {
            // The fill height is power * 74 / 100, kept within 0..74, and the clip shows that much
            // of the fill from the bottom up. Power 50 gives 37 pixels, starting 40 below the
            // gauge top.
            int level = (power * 74) / 100;
            if (level < 0) {
                level = 0;
            }
            if (level > 74) {
                level = 74;
            }
            g.setClip(x + 3, (y + (74 - level)) + 3, 14, level);
            g.drawImage(ImageCache.images[GameCanvas.imageSlots[Constants.energy2Id]], x + 3, y + 3, 0);
        }
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    /**
     * Moves power by 4 each tick in a triangle wave. From 50 it rises to 102, the first value at
     * or over 100, then falls to -2 and rises again.
     */
    private void updatePower() {
        if (this.powerPhase != (byte) -1) {
            switch (this.powerPhase) {
                case (byte) 0 :
                    this.power = (byte) (this.power + 4);
                    if (this.power >= (byte) 100) {
                        this.powerPhase = (byte) 1;
                        return;
                    }
                    return;
                case (byte) 1 :
                    this.power = (byte) (this.power - 4);
                    if (this.power <= (byte) 0) {
                        this.powerPhase = (byte) 0;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Draws image in segmentCount strips stacked upward from the bottom of a segmentHeight area,
     * each blockHeight tall and tileWidth wide. Strip i is moved sideways by blockHeight * i *
     * xOffsets[stepIndex] / 1000, so the shape leans toward the aim. The lane call gives
     * blockHeight 45 / 22 = 2, and an offset of 500 would move strip i by i pixels.
     */
    private static void drawTiledImage(Graphics g, Image image, int baseX, int baseY, int segmentCount, int segmentHeight, int tileWidth, int stepIndex) {
        int blockHeight = segmentHeight / segmentCount;
        for (int i = 0; i < segmentCount; i++) {
            int xOffset = ((blockHeight * i) * Constants.xOffsets[stepIndex]) / 1000;
            g.setClip(baseX + xOffset, (baseY + segmentHeight) - (blockHeight * (i + 1)), tileWidth, blockHeight);
            g.drawImage(image, baseX + xOffset, baseY, 0);
        }
    }

    /**
     * Moves aimIndex one column every second tick, reversing at the clamped window ends. From the
     * centre 4 of a 0..8 window heading down, it passes 3, 2, 1 and 0, is held at 0 for one more
     * step while it reverses, then rises.
     */
    private void updateAimIndex() {
        if (this.aimDirection != (byte) -1 && this.step % 2 == 0) {
            byte minIdx = this.minIndex;
            if (this.minIndex < (byte) 0) {
                minIdx = (byte) 0;
            }
            int maxIdx = this.maxIndex;
            if (this.maxIndex > Constants.xOffsets.length - 1) {
                maxIdx = Constants.xOffsets.length - 1;
            }
            switch (this.aimDirection) {
                case (byte) 0 :
                    this.aimIndex--;
                    if (this.aimIndex < minIdx) {
                        this.aimIndex = minIdx;
                        this.aimDirection = (byte) 1;
                        return;
                    }
                    return;
                case (byte) 1 :
                    this.aimIndex++;
                    if (this.aimIndex > maxIdx) {
                        this.aimIndex = maxIdx;
                        this.aimDirection = (byte) 0;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    // Appends the item only if it is not in the list yet.
    private void addUnique(short item) {
        // A linear search over the filled entries. count must stay below the array length, which
        // resetUniqueList sizes to the number of candidates.
        int i = 0;
        if (this.count == 0) {
            this.uniqueItems[this.count] = item;
            this.count++;
            return;
        }
        while (item != this.uniqueItems[i]) {
            i++;
            if (i == this.count) {
                break;
            }
        }
        if (i == this.count) {
            this.uniqueItems[this.count] = item;
            this.count++;
        }
    }

    private void resetUniqueList() {
        this.count = 0;
        // The list is sized to animationTypes.length, the most distinct items updateLoading can
        // add, and count restarts at 0. This must run before the first addUnique.
        this.uniqueItems = new short[Constants.animationTypes.length];
    }
}
