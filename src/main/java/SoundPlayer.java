/*
 * Plays one sound at a time through a single MMAPI Player, loading sound N from the resource
 * /N.<ext> with its type chosen by Constants.soundFormats. loadSound stops and releases the
 * previous player before building the next one, and startPlayback and stopPlayback then drive the
 * loaded one. The volume level is kept in a field so it is applied again each time playback
 * starts. Media errors are mostly caught and ignored.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    public int currentSound = -1;

    private Player player;

    private VolumeControl volume;

    private InputStream stream;

    private String fileExtension;

    private String mimeSubtype;

    private byte volumeLevel;

    /**
     * Loads sound number sound from "/<sound>.<ext>", with the format taken from
     * Constants.soundFormats[sound - 1]. A started player is stopped first. Returns false when the
     * sound is already loaded or loading fails.
     */
    public final boolean loadSound(int channel, int sound) {
        if (sound == this.currentSound) {
            return false;
        }

        try {
            // The state checks in this class use Player's values: 100 is UNREALIZED, 200 REALIZED,
            // 300 PREFETCHED and 400 STARTED.
            if (this.player != null && this.player.getState() == 400) {
                this.player.stop();
                this.player.deallocate();
            }

            // The previous player is released whatever its state, so it keeps no audio resources.
            this.release();

            this.setFormat(Constants.soundFormats[sound - 1]);
            this.stream = this.getClass().getResourceAsStream("/" + sound + "." + this.fileExtension);
            this.player = Manager.createPlayer(this.stream, new StringBuffer("audio/").append(this.mimeSubtype).toString());
            // Realize and then prefetch run in this order, so a new player moves from UNREALIZED
            // through REALIZED to PREFETCHED, ready to start.
            if (this.player.getState() == 100) {
                this.player.realize();
            }

            if (this.player.getState() == 200) {
                this.player.prefetch();
            }

            // This is null when the device offers no volume control; setVolume then only stores
            // the level.
            this.volume = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl");
            this.currentSound = sound;
            // The player now reads the stream, so this field drops its reference.
            this.stream = null;
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void startPlayback(int loopCount) {
        if (this.player != null && this.player.getState() != 400) {
            try {
                if (this.player.getState() == 100) {
                    this.player.realize();
                }

                if (this.player.getState() == 200) {
                    this.player.prefetch();
                }

                // A count of 0 is skipped because Player.setLoopCount rejects it, and the player
                // keeps its previous count; -1 would loop without end.
                if (loopCount != 0) {
                    this.player.setLoopCount(loopCount);
                }

                this.player.start();
                // Applies the stored level again once playback has started.
                this.setVolume(this.volumeLevel);
            } catch (Exception e) {
            }
        }
    }

    public final void stopPlayback() {
        try {
            if (this.player == null) {
                return;
            }

            if (this.player.getState() == 400) {
                this.player.stop();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Maps level onto VolumeControl's 0 to 100 scale in steps of 20, so level 3 sets 60 and level
     * 5 the maximum 100. The level is stored even without a control, for the next startPlayback.
     */
    public final void setVolume(int level) {
        try {
            if (this.volume != null) {
                this.volume.setLevel(level * 20);
            }

            this.volumeLevel = (byte) level;
        } catch (Exception e) {
        }
    }

    public final void release() {
        if (this.player == null) {
            return;
        }

        // A PREFETCHED player is brought back to REALIZED first; close then frees everything the
        // player holds.
        if (this.player.getState() == 300) {
            this.player.deallocate();
        }

        if (this.player.getState() == 100) {
            this.player.deallocate();
        }

        this.player.close();
        this.player = null;
        // Nothing is loaded now, so loadSound takes the same sound again.
        this.currentSound = -1;
        this.stream = null;
        System.gc();
    }

    /**
     * time is in microseconds, as Player.setMediaTime takes it; errors, including having no loaded
     * player, are printed.
     */
    public final void seek(long time) {
        try {
            this.player.setMediaTime(time);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Format 1 is MIDI, 0 AMR and 2 WAV; any other value keeps the previous extension and type.
     */
    private void setFormat(int format) {
        switch (format) {
        case 1:
            this.fileExtension = "mid";
            this.mimeSubtype = "midi";
            return;
        case 0:
            this.fileExtension = "amr";
            this.mimeSubtype = "amr";
            return;
        case 2:
            this.fileExtension = "wav";
            this.mimeSubtype = "x-wav";
            return;
        }
    }
}
