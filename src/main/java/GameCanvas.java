import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas. It runs the loop, draws its own screens (the main menu), hands painting and
 * keys to the scene while one plays, and keeps the players' score tables and the saved game.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int[] imageSlots;
    public static ImageCache imageCache;
    public static int backgroundImage;
    public static int powerBarImage;
    public static int barWidth;
    public static int barHeight;
    public static boolean holdOn;
    public static int holdTimer;
    public static boolean musicOn;
    public static byte musicTrack;
    public static byte soundBank;
    public static byte[] saveSlot;
    private static Random random = new Random();

    public GameScene scene;
    public SoundPlayer soundPlayer;
    public Font font;
    public boolean[] optionEnabled;
    public int playerCount;
    public int playerMode;
    public String[] playerNames;
    public byte currentPlayer;
    public int rollIndex;
    public byte[] frameNo;
    public int[] rollCount;
    public byte[][][] rollScores;
    public byte[] tenthBonus;
    public boolean[][] splitFlags;
    public byte[] strikeCount;
    public int[][] frameScores;
    public int[] totalScores;
    public boolean started;
    /**
     * Who draws and takes keys: 1 and 3 are the scene's (loading, playing); 0 is the main menu,
     * 2 help, 4 the player count and 5 the name entry.
     */
    private byte state;
    private boolean running;
    private int menuIndex;
    private TextLayout help;
    private int helpPage;
    private int nameIndex;
    private StringBuffer nameText;
    // The key that typed the last character, while a repeat cycles it; -1 when none does.
    private int nameKey;
    private int nameChar;
    private RecordStorage storage;

    public GameCanvas(Display display) {
        this.setFullScreenMode(true);
        // Constants reads Screen's sizes in its static block, so they are set before anything
        // touches Constants.
        Screen.initScreen();
        this.font = Font.getFont(64, 0, 8);
        Screen.fontHeight = this.font.getHeight();
        imageCache = new ImageCache();
        imageSlots = new int[Constants.imageNames.length];
        for (int i = imageSlots.length - 1; i >= 0; --i) {
            imageSlots[i] = -1;
        }
        // The canvas's own images are decoded at once: the menu and the loading screen need them
        // before any loading step runs.
        backgroundImage = ImageCache.load("cover");
        imageCache.loadNow(backgroundImage);
        powerBarImage = ImageCache.load("loading");
        imageCache.loadNow(powerBarImage);
        barWidth = this.font.stringWidth(UiLabels.softKeys[3][0]);
        barHeight = this.font.getHeight();
        this.storage = new RecordStorage("bowling");
        saveSlot = this.storage.loadRecord(1);
        musicOn = true;
        this.running = true;
        new Thread(this).start();
        this.openMenu();
    }

    public void setState(byte state) {
        this.state = state;
    }

    private boolean scenePlays() {
        return this.state == 1 || this.state == 3;
    }

    public void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            this.tick();
            this.repaint();
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    private synchronized void tick() {
        if (this.scene == null) {
            return;
        }
        if (!holdOn) {
            // The score screen let go: the game is over and its save goes with it.
            this.started = false;
            resetPlayer(this.currentPlayer);
            this.closeScene();
        } else if (holdTimer == 0) {
            // The left soft key in play: back to the menu, keeping the game for 继续游戏.
            this.closeScene();
        } else {
            this.scene.changeState();
            this.scene.update();
            ++holdTimer;
            // The scene loads its sounds itself and asks for the loaded one with 2; 3 means
            // loaded and waiting.
            if (musicTrack == 2) {
                this.soundPlayer.startPlayback(1);
                musicTrack = 3;
            }
        }
    }

    private void closeScene() {
        this.scene.release();
        this.scene = null;
        this.openMenu();
    }

    private void openMenu() {
        this.menuIndex = 0;
        this.state = 0;
        this.playTune();
    }

    // The tune loops under the canvas's own screens while the sound is on.
    private void playTune() {
        if (this.soundPlayer != null) {
            this.soundPlayer.release();
        }
        this.soundPlayer = new SoundPlayer();
        if (musicOn && this.soundPlayer.loadSound(0, 1)) {
            this.soundPlayer.startPlayback(-1);
        }
    }

    private void startGame() {
        holdOn = true;
        holdTimer = 1;
        // The scene marks currentPlayer active before the tables are sized, so a game that is not
        // kept in memory starts from player 0.
        if (!this.started) {
            this.currentPlayer = 0;
        }
        this.scene = new GameScene(this);
        // The scene sets its states from its own paint and update; until then it would get
        // neither.
        this.state = 1;
    }

    private void newGame(int mode, int count) {
        // A new game drops the saved one first.
        resetPlayer((byte) 0);
        this.started = false;
        this.playerMode = mode;
        this.playerCount = count;
        this.startGame();
    }

    public synchronized void release() {
        this.running = false;
        if (this.soundPlayer != null) {
            this.soundPlayer.release();
            this.soundPlayer = null;
        }
    }

    protected synchronized void paint(Graphics g) {
        if (this.scenePlays()) {
            this.scene.paint(g);
            return;
        }
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.drawImage(ImageCache.images[backgroundImage], 0, 0, 20);
        if (this.state == 0) {
            this.paintMenu(g);
        } else if (this.state == 2) {
            this.paintHelp(g);
        } else {
            this.paintPlayers(g);
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int key = Screen.mapKeyCode(keyCode);
        if (this.scenePlays()) {
            this.scene.keyPressed(key);
            return;
        }
        switch (this.state) {
        case 0:
            this.menuKey(key);
            return;
        case 2:
            this.helpKey(key);
            return;
        case 4:
            this.countKey(key);
            return;
        case 5:
            this.nameKey(key);
            return;
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        if (this.scenePlays()) {
            this.scene.keyReleased(Screen.mapKeyCode(keyCode));
        }
    }

    protected synchronized void pointerPressed(int x, int y) {
        if (this.scenePlays()) {
            this.scene.pointerPressed(x, y);
            return;
        }
        int item = (y - 110) / 28;
        if (this.state == 0 && y >= 110 && item < this.menuItems().length) {
            this.menuIndex = item;
            this.menuKey(5);
        }
    }

    protected synchronized void pointerReleased(int x, int y) {
        if (this.scenePlays()) {
            this.scene.pointerReleased(x, y);
        }
    }

    // Ids of the items the main menu shows now, indexes into UiLabels.menuItems.
    private int[] menuItems() {
        if (this.started || saveSlot != null) {
            return new int[]{0, 1, 2, 3, 4, 5};
        }
        return new int[]{1, 2, 3, 4, 5};
    }

    private void paintMenu(Graphics g) {
        int[] items = this.menuItems();
        for (int i = 0; i < items.length; ++i) {
            int color = 16777215;
            if (i == this.menuIndex) {
                g.setColor(608371);
                g.fillRect(Screen.centerX - 50, 110 + i * 28, 100, 24);
                color = 16760388;
            }
            String label = UiLabels.menuItems[items[i]];
            if (items[i] == 3) {
                label = new StringBuffer(label).append(' ').append(UiLabels.onOff[musicOn ? 0 : 1]).toString();
            }
            this.drawText(g, color, label, Screen.centerX, 110 + i * 28 + 12, 65, true, 0, false, false, (byte) 1);
        }
        this.drawMarker(g, 2, Screen.screenWidth - 2, Screen.screenHeight - 1, (byte) 0);
    }

    private void menuKey(int key) {
        int[] items = this.menuItems();
        if (key == 2 || key == 12) {
            this.menuIndex = (this.menuIndex + items.length - 1) % items.length;
        } else if (key == 8 || key == 18) {
            this.menuIndex = (this.menuIndex + 1) % items.length;
        } else if (key == 5 || key == 15 || key == 7) {
            switch (items[this.menuIndex]) {
            case 0:
                // After a restart the players come from the record store; startRound reads the
                // rest once prepareGame has sized the tables.
                if (!this.started) {
                    try {
                        this.readSave();
                    } catch (IOException e) {
                    }
                }
                this.startGame();
                return;
            case 1:
                this.newGame(0, 1);
                return;
            case 2:
                this.playerCount = 2;
                this.state = 4;
                return;
            case 3:
                musicOn = !musicOn;
                if (musicOn) {
                    this.playTune();
                } else {
                    this.soundPlayer.stopPlayback();
                }
                return;
            case 4:
                if (this.help == null) {
                    this.help = new TextLayout();
                    this.help.setSize(Screen.screenWidth - 40, Screen.screenHeight - 100);
                    // Each tip starts a page of its own.
                    StringBuffer text = new StringBuffer(UiLabels.tipTexts[0]);
                    for (int i = 1; i < UiLabels.tipTexts.length; ++i) {
                        text.append("%p%").append(UiLabels.tipTexts[i]);
                    }
                    this.help.setText(text.toString());
                }
                this.helpPage = 0;
                this.state = 2;
                return;
            case 5:
                MidMain.instance.destroyApp(true);
                return;
            }
        }
    }

    private void paintHelp(Graphics g) {
        g.setClip(10, 40, Screen.screenWidth - 20, Screen.screenHeight - 80);
        this.drawFrame(g, 4);
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        this.help.draw(g, 20, 50, this.helpPage, 20);
        this.drawMarker(g, 2, Screen.screenWidth - 2, Screen.screenHeight - 1, (byte) 1);
    }

    // Left and right or fire turn the help's pages, one a tip; the right soft key goes back.
    private void helpKey(int key) {
        int pages = UiLabels.tipTexts.length;
        if (key == 4) {
            this.helpPage = (this.helpPage + pages - 1) % pages;
        } else if (key == 6 || key == 5 || key == 15) {
            this.helpPage = (this.helpPage + 1) % pages;
        } else if (key == 3) {
            this.state = 0;
        }
    }

    private void paintPlayers(Graphics g) {
        g.setClip(20, 100, Screen.screenWidth - 40, 80);
        this.drawFrame(g, 4);
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        if (this.state == 4) {
            this.drawText(g, 16777215, UiLabels.countTitle, Screen.centerX, 112, 17, true, 0, false, false, (byte) 1);
            this.drawText(g, 16760388, String.valueOf(this.playerCount), Screen.centerX, 142, 17, true, 0, true, false, (byte) 1);
        } else {
            this.drawText(g, 16777215, new StringBuffer("玩家").append(this.nameIndex + 1).append(UiLabels.nameTitle).toString(), Screen.centerX, 112, 17, true, 0, false, false, (byte) 1);
            this.drawText(g, 16760388, new StringBuffer(this.nameText.toString()).append('_').toString(), Screen.centerX, 142, 17, true, 0, true, false, (byte) 1);
        }
        this.drawMarker(g, 2, Screen.screenWidth - 2, Screen.screenHeight - 1, (byte) 2);
    }

    // Up and down choose 2–4 players; then each types a name.
    private void countKey(int key) {
        if (key == 2 || key == 12) {
            this.playerCount = (this.playerCount - 1) % 3 + 2;
        } else if (key == 8 || key == 18) {
            this.playerCount = this.playerCount % 3 + 2;
        } else if (key == 5 || key == 15 || key == 7) {
            this.playerNames = new String[this.playerCount];
            this.nameIndex = 0;
            this.nameText = new StringBuffer();
            this.nameKey = -1;
            this.state = 5;
        }
    }

    /**
     * Types a name of up to 8 characters as a phone keypad does: 2–9 type their first letter and
     * repeats cycle through the letters to the digit, 0 and 1 type their digit, * cycles the
     * punctuation; right ends a letter, clear deletes, fire or key 7 takes a non-empty name.
     */
    private void nameKey(int key) {
        if (key == 5 || key == 7) {
            if (this.nameText.length() > 0) {
                this.playerNames[this.nameIndex++] = this.nameText.toString();
                this.nameText = new StringBuffer();
                this.nameKey = -1;
                if (this.nameIndex == this.playerCount) {
                    this.newGame(1, this.playerCount);
                }
            }
        } else if (key == 38) {
            if (this.nameText.length() > 0) {
                this.nameText.setLength(this.nameText.length() - 1);
            }
            this.nameKey = -1;
        } else if (key == 6) {
            this.nameKey = -1;
        } else if (key >= 10 && key <= 19 || key == 42) {
            char[] chars = Constants.punctuationChars;
            int start = 0;
            int last = chars.length - 1;
            if (key != 42) {
                chars = Constants.digitChars;
                start = Constants.keyLetters[key - 10][0];
                last = Constants.keyLetters[key - 10][1];
            }
            if (key == this.nameKey) {
                this.nameChar = (this.nameChar + 1) % (last + 1);
                this.nameText.setCharAt(this.nameText.length() - 1, chars[start + this.nameChar]);
            } else if (this.nameText.length() < 8) {
                this.nameText.append(chars[start]);
                this.nameChar = 0;
                this.nameKey = key;
            }
            // 0 and 1 have their digit alone, so each press types another.
            if (last == 0) {
                this.nameKey = -1;
            }
        }
    }

    public void drawText(Graphics g, int color, String text, int x, int y, int anchor, boolean outline, int outlineColor, boolean bold, boolean shadow, byte size) {
        // Size 0 is small and 1 medium, in MIDP's constants 8 and 0.
        g.setFont(Font.getFont(64, bold ? 1 : 0, size == 1 ? 0 : 8));
        if (shadow) {
            g.setColor(0);
            g.drawString(text, x + 1, y + 1, anchor);
        }
        if (outline) {
            g.setColor(outlineColor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Fills the current clip with a panel framed n px wide, light enough under the red and black
     * texts and dark enough under the white ones.
     */
    public void drawFrame(Graphics g, int n) {
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        g.setColor(14540253);
        g.fillRect(x, y, w, h);
        g.setColor(5930920);
        g.fillRect(x + n, y + n, w - (n << 1), h - (n << 1));
    }

    /**
     * Draws the soft-key pair labels: the left label at (left, bottom), where touches count as
     * key 7, and the right one ending at (right, bottom).
     */
    public void drawMarker(Graphics g, int left, int right, int bottom, byte labels) {
        this.drawText(g, 16777215, UiLabels.softKeys[labels][0], left, bottom, 36, true, 0, false, false, (byte) 0);
        this.drawText(g, 16777215, UiLabels.softKeys[labels][1], right, bottom, 40, true, 0, false, false, (byte) 0);
    }

    // Draws one frame of a strip whose frames stand side by side, width pixels of it.
    public static void drawSprite(Graphics g, Image image, int frame, int frameWidth, int frameHeight, int x, int y, int width) {
        drawClipped(g, image, x - frame * frameWidth, y, x, y, width, frameHeight);
    }

    // The same for a strip whose frames are stacked.
    public static void drawSpriteRow(Graphics g, Image image, int frame, int frameWidth, int frameHeight, int x, int y, int width) {
        drawClipped(g, image, x, y - frame * frameHeight, x, y, width, frameHeight);
    }

    // Draws the image at (imageX, imageY) through the box given, leaving the clip as it was.
    private static void drawClipped(Graphics g, Image image, int imageX, int imageY, int x, int y, int width, int height) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, width, height);
        g.drawImage(image, imageX, imageY, 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static int[] appendIndex(int[] list, int value) {
        int length = 0;
        if (list != null) {
            length = list.length;
        }
        int[] grown = new int[length + 1];
        if (list != null) {
            System.arraycopy(list, 0, grown, 0, length);
        }
        grown[length] = value;
        return grown;
    }

    // 0..n-1 when positive, else -(n-1)..n-1.
    public static int rollRandom(int n, boolean positive) {
        int value = random.nextInt() % n;
        if (positive) {
            return Math.abs(value);
        }
        return value;
    }

    public static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        return ax1 < bx2 && bx1 < ax2 && ay1 < by2 && by1 < ay2;
    }

    /**
     * Sizes the score tables for playerCount, every roll and score unplayed (-1), and starts the
     * game with player 0.
     */
    public void prepareGame() {
        this.frameNo = new byte[this.playerCount];
        this.rollCount = new int[this.playerCount];
        this.rollScores = new byte[this.playerCount][10][2];
        this.tenthBonus = new byte[this.playerCount];
        this.splitFlags = new boolean[this.playerCount][10];
        this.strikeCount = new byte[this.playerCount];
        this.frameScores = new int[this.playerCount][10];
        this.totalScores = new int[this.playerCount];
        for (int p = 0; p < this.playerCount; ++p) {
            this.tenthBonus[p] = (byte) -1;
            for (int f = 0; f < 10; ++f) {
                this.rollScores[p][f][0] = (byte) -1;
                this.rollScores[p][f][1] = (byte) -1;
                this.frameScores[p][f] = -1;
            }
        }
        this.currentPlayer = 0;
        this.rollIndex = 0;
        this.started = true;
    }

    /**
     * Scores the current player's rolls: frameScores are running totals, -1 while a frame waits
     * for its rolls or its strike or spare bonus; rollCount counts the settled frames.
     */
    public void recordRoll() {
        byte p = this.currentPlayer;
        // The rolls in order, with the place of each frame's first roll. A strike before the
        // tenth frame has no second roll.
        int[] rolls = new int[21];
        int[] first = new int[10];
        int count = 0;
        for (int f = 0; f < 10; ++f) {
            first[f] = count;
            for (int r = 0; r < 2; ++r) {
                if (this.rollScores[p][f][r] >= 0) {
                    rolls[count++] = this.rollScores[p][f][r];
                }
            }
        }
        if (this.tenthBonus[p] >= 0) {
            rolls[count++] = this.tenthBonus[p];
        }
        int total = 0;
        this.rollCount[p] = 0;
        for (int f = 0; f < 10; ++f) {
            int i = first[f];
            // A strike or a spare counts three rolls, its own and its bonus; an open frame two.
            int span = 2;
            if (i + 1 < count && (rolls[i] == 10 || rolls[i] + rolls[i + 1] == 10)) {
                span = 3;
            }
            if (i + span > count) {
                this.frameScores[p][f] = -1;
                continue;
            }
            for (int r = i; r < i + span; ++r) {
                total += rolls[r];
            }
            this.frameScores[p][f] = total;
            this.totalScores[p] = total;
            ++this.rollCount[p];
        }
    }

    /**
     * Saves the game with player p to throw next, in saveSlot and record 1 of the store.
     */
    public void initPlayer(byte p) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(this.playerMode);
            out.writeByte(this.playerCount);
            for (int i = 0; i < this.playerCount; ++i) {
                if (this.playerMode == 1) {
                    out.writeUTF(this.playerNames[i]);
                }
            }
            out.writeByte(p);
            out.writeByte(this.rollIndex);
            for (int i = 0; i < this.playerCount; ++i) {
                out.writeByte(this.frameNo[i]);
                out.writeInt(this.rollCount[i]);
                out.writeByte(this.tenthBonus[i]);
                out.writeByte(this.strikeCount[i]);
                out.writeInt(this.totalScores[i]);
                for (int f = 0; f < 10; ++f) {
                    out.writeByte(this.rollScores[i][f][0]);
                    out.writeByte(this.rollScores[i][f][1]);
                    out.writeBoolean(this.splitFlags[i][f]);
                    out.writeShort(this.frameScores[i][f]);
                }
            }
        } catch (IOException e) {
        }
        saveSlot = bytes.toByteArray();
        this.storage.saveRecord(1, saveSlot);
    }

    // Reads the players from saveSlot and returns the stream at the player who throws next.
    private DataInputStream readSave() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveSlot));
        this.playerMode = in.readByte();
        this.playerCount = in.readByte();
        this.playerNames = new String[this.playerCount];
        for (int i = 0; i < this.playerCount; ++i) {
            if (this.playerMode == 1) {
                this.playerNames[i] = in.readUTF();
            }
        }
        return in;
    }

    /**
     * Fills the tables sized by prepareGame, currentPlayer and rollIndex back from saveSlot.
     */
    public void startRound() {
        try {
            DataInputStream in = this.readSave();
            this.currentPlayer = in.readByte();
            this.rollIndex = in.readByte();
            for (int i = 0; i < this.playerCount; ++i) {
                this.frameNo[i] = in.readByte();
                this.rollCount[i] = in.readInt();
                this.tenthBonus[i] = in.readByte();
                this.strikeCount[i] = in.readByte();
                this.totalScores[i] = in.readInt();
                for (int f = 0; f < 10; ++f) {
                    this.rollScores[i][f][0] = in.readByte();
                    this.rollScores[i][f][1] = in.readByte();
                    this.splitFlags[i][f] = in.readBoolean();
                    this.frameScores[i][f] = in.readShort();
                }
            }
        } catch (IOException e) {
        }
    }

    // Drops the saved game; the store holds one game, whoever throws next.
    public static void resetPlayer(byte p) {
        RecordStorage.deleteStore();
        saveSlot = null;
    }
}
