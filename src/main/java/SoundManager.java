/*
 * Plays sound effects and music through one MMAPI Player per sound id, created once by loadPlayers
 * from resources named sound_fx_<id> and music_<n>. Only one sound is current at a time: play
 * ignores a repeat of the current id, queues an effect requested while something plays, and stops
 * the current sound before starting music. onPlayerEvent takes a player event name, counts down
 * loops, clears the current sound when it ends and starts the queued effect. Effect and music
 * volumes are kept apart, stepped within 0 to 100, and applied when a sound starts or a step
 * changes them.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    /**
     * Ids 0 to 12 are effects and ids from musicStartId (13) up are music. lastSoundId is 14, so
     * there are two tracks: id 13 loads music_0 and id 14 loads music_1.
     */
    public static byte shotSound = 0;
    public static byte burstSound = 1;
    public static byte heavyShotSound = 2;
    public static byte killSound = 4;
    public static byte explosionSound = 5;
    public static byte soldierDeathSound = 6;
    public static byte alienDeathSound = 7;
    public static byte creatureDeathSound = 8;
    public static byte droneDeathSound = 9;
    public static byte confirmSound = 10;
    public static byte acknowledgeSound = 11;
    public static byte messageSound = 12;
    public static byte musicStartId = (byte) (messageSound + 1);
    public static byte lastSoundId = (byte) (musicStartId + 1);
    /**
     * The ceiling that increaseVolume clamps to.
     */
    private static int maxVolume = 100;
    private static Player[] players = null;
    private static int musicVolume = 80;
    private static int sfxVolume = 80;
    public static int currentSoundId = -1;
    public static int loopCount = -1;
    public static boolean musicEnabled = true;
    public static boolean sfxEnabled = true;
    private static boolean manuallyStopped = false;
    /**
     * Set for the duration of play(), so onPlayerEvent ignores any event that arrives meanwhile.
     */
    private static boolean busy = false;
    /**
     * Holds one queued effect id; a newer effect request overwrites it.
     */
    private static int pendingSoundId = -1;
    private static boolean playing = false;
    private static String musicExtension = "mid";
    private static String sfxExtension = "amr";

    static {
        // index == soundId
        // 00  01  02  03  04  05  06  07  08  09  10  11  12  13  14
        // 10, 10, 10, 10,  1,  2,  1,  1,  1,  1,  3,  3,  0,  0,  0
        byte[] loops = new byte[]{10, 10, 10, 10, 1, 2, 1, 1, 1, 1, 3, 3, 0, 0, 0};
    }

    /**
     * Maps a file extension to the subtype after "audio/": "mid" becomes "midi", "awb" becomes
     * "amr-wb", and others, such as "amr", pass through.
     */
    private static String toMediaType(String format) {
        String mediaType = format;
        if (format.equals("wav")) {
            mediaType = "wav";
        } else if (format.equals("mid")) {
            mediaType = "midi";
        } else if (format.equals("awb")) {
            mediaType = "amr-wb";
        }

        return mediaType;
    }

    /**
     * Runs only while players is null. Failures are swallowed, so a missing resource leaves that
     * slot null, and play's guarded calls on it then leave the sound not playing.
     */
    public static final void loadPlayers() {
        if (players != null) {
            return;
        }

        players = new Player[lastSoundId + 1];

        for (int id = 0; id < players.length; id++) {
            createPlayer(id);
            if (players[id] != null) {
                try {
                    players[id].realize();
                } catch (Exception ise) {
                }
            }
        }
    }

    /**
     * Ids below musicStartId load sound_fx_<id>; higher ids load music_<id - 13>. Each created
     * player gets UfoGameCanvas.instance as its listener. For a null player that call throws, and
     * the exception is caught.
     */
    private static void createPlayer(int id) {
        try {
            if (id < musicStartId) {
                if (sfxExtension != "mid" || id < 12) {
                    players[id] = Manager.createPlayer(
                            UfoGameCanvas.instance.getClass().getResourceAsStream("sound_fx_" + id + "." + sfxExtension),
                            "audio/" + toMediaType(sfxExtension));
                }
            } else {
                players[id] = Manager.createPlayer((UfoGameCanvas.instance.getClass()
                                .getResourceAsStream("music_" + (id - musicStartId) + "." + musicExtension)),
                        "audio/" + toMediaType(musicExtension));
            }
        } catch (Exception e) {
        }

        try {
            players[id].addPlayerListener(UfoGameCanvas.instance);
        } catch (Exception e) {
        }
    }

    /**
     * Ignores events while play is setting up, and stop events that stop() did not cause. At end of
     * media, a loop count above 1 is counted down and -1, an endless loop, keeps playing.
     * Otherwise the sound is marked finished and any queued effect starts once.
     */
    public static final void onPlayerEvent(String event) {
        if (busy || event.endsWith("stopped") && !manuallyStopped) {
            return;
        }

        if (event.endsWith("endOfMedia")) {
            // Example: play(id, 3) sets loopCount to 3; the first two endOfMedia events take it to
            // 2 and then 1, and the third ends the sound.
            if (loopCount > 1) {
                --loopCount;
                return;
            }

            if (loopCount == -1) {
                return;
            }
        }

        playing = false;
        currentSoundId = -1;
        loopCount = 0;

        // playing is already false here, so play starts the queued effect instead of queueing it
        // again.
        if (pendingSoundId != -1) {
            play(pendingSoundId, 1);
            pendingSoundId = -1;
        }
    }

    /**
     * loops goes to Player.setLoopCount and is mirrored in loopCount for onPlayerEvent; -1 keeps
     * the sound looping until it is stopped.
     */
    public static final void play(int soundId, int loops) {
        // Return if...
        if (currentSoundId == soundId // sound is already playing
                || soundId >= musicStartId && !musicEnabled // music & music disabled
                || soundId < musicStartId && !sfxEnabled) { // sfx & sfx disabled
            return;
        }

        busy = true;
        // While anything plays, an effect request only replaces the queued id; a music request
        // stops the current sound and clears the queue.
        if (playing) {
            if (soundId < musicStartId) { // playing SFX
                // Queue the SFX until the current sound finishes playing
                pendingSoundId = soundId;
                busy = false;
                return;
            }
            // Stop the current sound
            // in order to play the music
            stop();
            pendingSoundId = -1;
        }

        // Stop the player if it is already started
        try {
            if (players[soundId].getState() == Player.STARTED) {
                players[soundId].stop();
            }
        } catch (Exception ex) {
        }

        // Set media time to 0 in case of MIDI music
        try {
            // MIDI players are rewound to the start before they are replayed.
            if (players[soundId].getContentType().equals("audio/midi")
                    || players[soundId].getContentType().equals("audio/mid")) {
                if (players[soundId].getMediaTime() != 0L) {
                    players[soundId].setMediaTime(0L);
                }
            }
        } catch (Exception ex) {
        }

        // Setup the number of loops to play
        try {
            players[soundId].setLoopCount(loops);
        } catch (Exception ex) {
        }

        // Set the volume for the player
        try {
            ((VolumeControl) players[soundId].getControl("VolumeControl"))
                    .setLevel(isSfx((byte) soundId) ? sfxVolume : musicVolume);
        } catch (Exception ex) {
        }

        // Start playing the sound
        try {
            players[soundId].start();
            playing = true;
        } catch (Exception ex) {
        }

        // Cleared here, so later stopped events are ignored until the next stop().
        manuallyStopped = false;
        // A sound that failed to start is not current, so a later request tries it again.
        currentSoundId = playing ? soundId : -1;
        SoundManager.loopCount = loops;

        busy = false;
    }

    /**
     * Does nothing when no sound is current; otherwise it stops that sound, marks the stop as
     * manual and clears the current id and loop count. Any queued effect stays queued for
     * onPlayerEvent.
     */
    public static final void stop() {
        if (currentSoundId != -1) {
            try {
                players[currentSoundId].stop();
            } catch (Exception ex) {
            }

            manuallyStopped = true;
            currentSoundId = -1;
            loopCount = 0;
            playing = false;
        }
    }

    /**
     * Adds only while the volume is below maxVolume, then clamps, so 95 plus 10 gives 100. The
     * current sound's player gets its category's level at once.
     */
    public static final void increaseVolume(boolean sfx, int increment) {
        int volume;
        if ((volume = sfx ? sfxVolume : musicVolume) < maxVolume) {
            volume += increment;
        }

        if (volume > maxVolume) {
            volume = maxVolume;
        }

        if (sfx) {
            sfxVolume = volume;
        } else {
            musicVolume = volume;
        }

        if (currentSoundId != -1) {
            try {
                ((VolumeControl) players[currentSoundId].getControl("VolumeControl"))
                        .setLevel(isSfx((byte) currentSoundId) ? sfxVolume : musicVolume);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Subtracts only while the volume is above 0, then clamps at 0, so 5 minus 10 gives 0; the
     * current player is updated as in increaseVolume.
     */
    public static final void decreaseVolume(boolean sfx, int decrement) {
        int volume;
        if ((volume = sfx ? sfxVolume : musicVolume) > 0) {
            volume -= decrement;
        }

        if (volume < 0) {
            volume = 0;
        }

        if (sfx) {
            sfxVolume = volume;
        } else {
            musicVolume = volume;
        }

        if (currentSoundId != -1) {
            try {
                ((VolumeControl) players[currentSoundId].getControl("VolumeControl"))
                        .setLevel(isSfx((byte) currentSoundId) ? sfxVolume : musicVolume);
            } catch (Exception ex) {
            }
        }
    }

    public static final int getVolume(boolean sfx) {
        return sfx ? sfxVolume : musicVolume;
    }

    /**
     * Stores value without clamping and without touching the current player; the level reaches a
     * player on the next play or volume step.
     */
    public static final void setVolume(boolean sfx, int value) {
        if (sfx) {
            sfxVolume = value;
        } else {
            musicVolume = value;
        }
    }

    public static final boolean isSfx(byte soundId) {
        return soundId < musicStartId;
    }
}
