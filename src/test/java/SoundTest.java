import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.sound.sampled.Clip;

import org.junit.After;
import org.junit.Test;

/**
 * The tune under the menu, the rolling and pin sounds of a throw, and 声音 开/关, through the real
 * SoundPlayer and MicroEmulator's players. The tests need no sound card: their HOME holds an
 * .asoundrc that points ALSA at a null device, so the players open and play into it.
 */
public class SoundTest {
    private GameCanvas canvas;
    private final List<Integer> played = new ArrayList<Integer>();
    private boolean watching;

    @After
    public void tearDown() {
        this.watching = false;
        RecordStorage.deleteStore();
        Phone.stop();
    }

    private static Player player(SoundPlayer sound) throws Exception {
        Field field = SoundPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(sound);
    }

    // Listens to each sound the game loads, and notes its number when it plays to its end.
    private void watchSounds() {
        this.watching = true;
        new Thread() {
            public void run() {
                SoundPlayer seen = null;
                while (watching) {
                    final SoundPlayer sound = canvas.soundPlayer;
                    if (sound != seen && sound != null && sound.currentSound != -1) {
                        seen = sound;
                        // Taken now: releasing the player later clears currentSound.
                        final int number = sound.currentSound;
                        try {
                            player(sound).addPlayerListener(new PlayerListener() {
                                public void playerUpdate(Player player, String event, Object data) {
                                    if (PlayerListener.END_OF_MEDIA.equals(event)) {
                                        synchronized (played) {
                                            played.add(number);
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            throw new AssertionError(e);
                        }
                    }
                    Phone.sleep(1);
                }
            }
        }.start();
    }

    private void throwBall() {
        Phone.press(this.canvas, Phone.FIRE);
        Phone.waitForState(this.canvas, 14);
        Phone.throwBall(this.canvas);
        Phone.sleep(1000);
    }

    @Test
    public void aThrowPlaysTheRollingThenThePinSound() throws Exception {
        this.canvas = Phone.start();
        // The menu's tune.
        assertEquals(Player.STARTED, player(this.canvas.soundPlayer).getState());
        watchSounds();
        throwBall();
        synchronized (this.played) {
            assertEquals("[2, 3]", this.played.toString());
        }
    }

    @Test
    public void aPlayerIsClosedWhenItsSoundIsReplacedAndLoadsAgainOnceReleased() throws Exception {
        Phone.start();
        SoundPlayer sound = new SoundPlayer();
        assertTrue(sound.loadSound(0, 2));
        Player rolling = player(sound);
        // MicroEmulator's WAV player holds a Java Sound clip until it is closed.
        Field clip = rolling.getClass().getDeclaredField("clip");
        clip.setAccessible(true);
        assertTrue(sound.loadSound(0, 3));
        assertFalse(((Clip) clip.get(rolling)).isOpen());
        sound.release();
        assertTrue(sound.loadSound(0, 3));
        sound.release();
    }

    @Test
    public void soundOffStopsTheTuneAndSilencesTheThrow() throws Exception {
        this.canvas = Phone.start();
        // 声音 is the third item with no saved game.
        Phone.press(this.canvas, Phone.DOWN);
        Phone.press(this.canvas, Phone.DOWN);
        Phone.press(this.canvas, Phone.FIRE);
        assertEquals(Player.PREFETCHED, player(this.canvas.soundPlayer).getState());
        TextRecorder menu = new TextRecorder();
        this.canvas.paint(menu);
        assertTrue(menu.texts.contains("声音 关"));
        watchSounds();
        Phone.press(this.canvas, Phone.UP);
        Phone.press(this.canvas, Phone.UP);
        throwBall();
        synchronized (this.played) {
            assertEquals("[]", this.played.toString());
        }
    }
}
