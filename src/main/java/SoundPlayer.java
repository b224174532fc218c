/*
 * Stores sound clips as byte arrays and creates a media player for each one lazily, the first time
 * it is played. storeSound grows the sounds and players arrays together, so one id indexes both;
 * mediaTypes maps each stored array to its type code, which play reads to pick a content type.
 * play caps the number of open players at maxPlayers, closing the least recently used one, and
 * recentIds keeps the ids ordered newest first. looping and currentIndex mark an endless loop so
 * that stop and device events can act on it.
 */
import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * This class is an implementation of SoundPlayer2 interface.
 */
public final class SoundPlayer implements SoundPlayer2, PlayerListener {

    private Canvas2 owner;

    /**
     * Parallel arrays indexed by sound id; a null player slot means no player has been created yet
     * or it was released.
     */
    private byte[][] sounds;
    private Player[] players;

    // store types of media
    private Hashtable mediaTypes;

    /**
     * Applied to every player's VolumeControl; at 0 or below, play does nothing.
     */
    private int volume;

    // is looping playing now
    private boolean looping;
    /**
     * Id of the sound that is looping endlessly, or -1 when there is none.
     */
    private int currentIndex;

    // keep last player alive or close them to free up resources
    private boolean keepPlayers;
    /**
     * Upper bound on the number of players open at once, enforced in play.
     */
    private int maxPlayers;

    // recent ids of players
    private Vector recentIds;

    /**
     * Creates a SoundPlayer object.
     * @param owner the canvas that owns this player
     */
    public SoundPlayer(Canvas2 owner) {
        // by default
        sounds = new byte[0][];
        players = new Player[0];
        maxPlayers = 2;
        volume = 100;
        currentIndex = -1;
        recentIds = new Vector();
        mediaTypes = new Hashtable();
        this.owner = owner;
        this.keepPlayers = false;
    }

    /**
     * Stores a sound as MIDI.
     * @param sound the sound data
     * @param type not used, the data is always stored as MIDI
     * @return the id of the stored sound, or a negative value on failure
     */
    public final int addSound(byte[] sound, int type) {
        try {
            // Every sound is stored with type 1, so it is later played as audio/midi.
            return storeSound(sound, 0, sound.length, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * @param sound
     * @param offset
     * @param len
     * @param type 1=midi 4=wav 6=AMR
     * @return the id of the stored sound, or a negative value on failure
     */
    private int storeSound(byte[] sound, int offset, int len, int type) {
        byte[] realSound = null;

        // Types 1, 4 and 6 get a private copy of the slice from offset to offset+len, and a bad
        // slice returns -2; types 3 and 5 are refused with -1.
        switch (type) {
            case 1:
            case 4:
            case 6:
                try {
                    realSound = new byte[len];
                    System.arraycopy(sound, offset, realSound, 0, len);
                } catch (Exception e) {
                    e.printStackTrace();
                    return -2;
                }
                break;
            case 3:
                return -1;
            case 5:
                return -1;
        }

        try {
            // Both arrays grow by one. For example, with 2 stored sounds the arrays become length
            // 3, the new id is 2 and its player slot starts as null.
            byte[][] grownSounds = new byte[this.sounds.length + 1][];
            System.arraycopy(this.sounds, 0, grownSounds, 0, this.sounds.length);
            grownSounds[this.sounds.length] = realSound;
            this.sounds = grownSounds;
            Player[] grown = new Player[this.sounds.length];
            System.arraycopy(this.players, 0, grown, 0, this.players.length);
            this.players = grown;

            // store type of player
            mediaTypes.put(realSound, new Integer(type));

            return this.sounds.length - 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    /** 
     * Plays the stored sound loopCount times; loopCount 0 loops it until stopped.
     */
    public final void play(int id, int loopCount) {
        Integer newId = new Integer(id);
        // This check runs before any loop state changes, so an ignored call leaves the current
        // loop tracking intact.
        if (!Canvas2.soundEnabled || id < 0 || volume <= 0) {
            return;
        }

        // A loop count of -1 makes the media player repeat until stopped. Any other count clears
        // the loop tracking.
        if (loopCount == 0) {
            loopCount = -1;
            looping = true;
            currentIndex = id;
        } else {
            looping = false;
            currentIndex = -1;
        }
        try {
            Player player = players[id];
            if (player == null) {
                // Eviction happens only when a new player is needed, the list is full, and this id
                // is not already in it. For example, with maxPlayers 2 and recentIds [5,3],
                // playing 7 closes player 3 and the list becomes [7,5].
                if (recentIds.size() >= maxPlayers && recentIds.indexOf(newId) == -1) {
                    int releaseId = ((Integer) recentIds.lastElement()).intValue();
                    Player toRelease = players[releaseId];
                    // With keepPlayers set, a player that is still running is not evicted, and
                    // this call returns without playing the requested sound.
                    if (!keepPlayers) {
                        toRelease.close();
                    } else {
                        // leave a player that is still playing
                        if (toRelease.getState() == Player.STARTED) {
                            return;
                        }
                        // begin releasing
                        toRelease.close();
                    }
                    players[releaseId] = null;
                    recentIds.removeElementAt(recentIds.size() - 1);
                }

                ByteArrayInputStream is = new ByteArrayInputStream(sounds[id]);

                // The type is looked up by the stored array itself, which is the same key
                // storeSound used.
                int type = ((Integer) mediaTypes.get(sounds[id])).intValue();
                if (type == 1) {
                    player = Manager.createPlayer(is, "audio/midi");
                } else if (type == 6) {
                    player = Manager.createPlayer(is, "audio/amr");
                } else if (type == 4) {
                    player = Manager.createPlayer(is, "audio/x-wav");
                } else {
                    // unsupported type
                    return;
                }

                // prepare it before playing
                player.realize();

                // set volume just after player is created
                VolumeControl volumeControl = null;
                if (volume >= 0) {
                    if ((volumeControl = (VolumeControl) player.getControl("VolumeControl")) != null) {
                        volumeControl.setLevel(volume);
                    }
                }

                player.addPlayerListener(this);
                players[id] = player;
            }
            // Moving the id to the front keeps the least recently used id at the end, where
            // eviction takes it.
            recentIds.removeElement(newId);
            recentIds.insertElementAt(newId, 0);

            // Unless keepPlayers is set, a player that is already running is stopped so the sound
            // restarts from the new call.
            if (player.getState() == Player.STARTED && !keepPlayers) {
                player.stop();
            }
            player.setLoopCount(loopCount);
            player.start();

            // The volume is applied again after start.
            VolumeControl volumeControl = null;
            if (volume >= 0) {
                if ((volumeControl = (VolumeControl) player.getControl("VolumeControl")) != null) {
                    volumeControl.setLevel(volume);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop errors are ignored. Loop tracking is cleared whenever the id matches the loop, even if
     * no player exists for it.
     */
    public final void stop(int id) {
        if (id >= 0 && players[id] != null) {
            try {
                players[id].stop();
            } catch (Exception e) {
            }
        }
        if (id == currentIndex) {
            looping = false;
            currentIndex = -1;
        }
    }

    /**
     * Closes all players and clears the usage list, so the next play of any id builds a fresh
     * player.
     */
    public final void release() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                stop(i);
                players[i].close();
                players[i] = null;
            }
        }
        recentIds.removeAllElements();
        looping = false;
        currentIndex = -1;
    }

    public final void setFullScreen(Canvas canvas) {
        canvas.setFullScreenMode(true);
    }


    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            // do nothing
            return;
        } else if (event.equals(PlayerListener.STOPPED)) {
            // do nothing
            return;
        } else if (event.equals(PlayerListener.CLOSED)) {
            // do nothing
            return;
        } else if (event.equals(PlayerListener.STARTED)) {
            // do nothing
            return;
        } else if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
            // currentIndex is kept, so DEVICE_AVAILABLE can restart that id as an endless loop
            // when keepPlayers is set.
            looping = false;
            return;
        } else if (event.equals(PlayerListener.DEVICE_AVAILABLE)) {
            // restart the interrupted loop
            if (keepPlayers && !looping & currentIndex >= 0) {
                play(currentIndex, 0);
            }
            return;
        }
    }

    public final void setSinglePlayer(int maxPlayers) {
        // The argument is ignored, and the limit always becomes 1.
        this.maxPlayers = 1;
    }

    public final void setVolume(int volume) {
        this.volume = volume;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                // Only players that are realized and not closed are updated. A negative volume is
                // stored but never applied.
                if (players[i].getState() != Player.CLOSED && players[i].getState() != Player.UNREALIZED && volume >= 0) {
                    VolumeControl volumeControl = null;
                    if ((volumeControl = (VolumeControl) players[i].getControl("VolumeControl")) != null) {
                        volumeControl.setLevel(volume);
                    }
                }
            }
        }
    }
}
