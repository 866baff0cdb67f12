/*
 * Caches up to three MIDI players, each tied to a string-table key, and plays one sound at a time.
 * loadSound resolves a key to a resource path, puts the player in a free slot or makes room by
 * closing slot 0, and records the key only once setup succeeds. play stops every player, loads the
 * key on demand and starts the matching player. It rewinds only when a cached sound differs from
 * the last one started. The players and soundKeys arrays are parallel and shared by all methods.
 */
package app.audio;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.menu.AppCanvas;

public final class SoundPlayer {
    /**
     * Level from 0 to 100 set through VolumeControl when a player is loaded; at 100 the control
     * lookup is skipped.
     */
    private static int volume = 50;
    private static int reserveIndex = 0;
    private static int maxPlayers = 3;
    /**
     * Slot i here and slot i in soundKeys describe the same sound; a null key marks the slot as
     * free for indexOf.
     */
    private static Player[] players = new Player[maxPlayers];
    private static String[] soundKeys = new String[maxPlayers];
    /**
     * Key of the sound most recently started; play compares against it to decide whether to
     * rewind.
     */
    private static String lastKey = "";

    /**
     * Fills the first null slot. When all are taken it closes the player in slot 0 and shifts the
     * rest down one, so the new sound goes last. Example: slots A, B, C and loading D gives B, C,
     * D.
     */
    public static void loadSound(String key) {
        int index = -1;
        try {
            String path = AppCanvas.getString(key, null);
            if (path == null) {
                return;
            }
            for (int i = 0; i < players.length; i++) {
                if (players[i] == null) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                System.out.println("POP SOUND");
                if (players[0] != null) {
                    // Each release step has its own try, so a failure in stop still lets
                    // deallocate and close run.
                    try {
                        players[0].stop();
                    } catch (Exception ex) {
                    }
                    try {
                        players[0].deallocate();
                    } catch (Exception ex) {
                    }
                    try {
                        players[0].close();
                    } catch (Exception ex) {
                    }
                    for (int i = 1; i < players.length; i++) {
                        players[i - 1] = players[i];
                        soundKeys[i - 1] = soundKeys[i];
                    }
                    players[players.length - 1] = null;
                    soundKeys[players.length - 1] = null;
                }
                index = players.length - 1;
            }
            System.out.println("LOADING SOUND: " + index);
            // The resource is read relative to the class of AppCanvas.host and always opened as
            // MIDI.
            players[index] = Manager.createPlayer(AppCanvas.host.getClass().getResourceAsStream(path), "audio/midi");
            // Realized before getControl, because MMAPI controls are only available once a player
            // is realized.
            players[index].realize();
            if (volume != 100) {
                VolumeControl volumeControl = (VolumeControl) players[index].getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(volume);
                }
            }
            try {
                // A failed prefetch is ignored; the player stays realized, and start prefetches on
                // its own.
                players[index].prefetch();
            } catch (Exception ex) {
            }
            // The key is stored last, so indexOf never matches a slot whose setup threw.
            soundKeys[index] = key;
        } catch (Exception ex) {
            if (players[index] != null) {
                players[index].close();
            }
            players[index] = null;
            soundKeys[index] = null;
        }
    }

    /**
     * Stops without releasing, so players stay cached and resume from their current media time
     * unless play rewinds them.
     */
    public static void stopAll() {
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void play(String key, boolean loop) {
        if (AppCanvas.isPaused() || !AppCanvas.isSoundEnabled()) {
            return;
        }
        // Everything is stopped first, so at most one cached sound is audible after this call.
        stopAll();
        String path = AppCanvas.getString(key, null);
        if (path == null) {
            return;
        }
        // Example: play a, play b, play a. On the third call a is cached and lastKey is b, so a is
        // rewound. Playing a twice in a row resumes instead.
        boolean cached = true;
        if (indexOf(key) == -1) {
            cached = false;
            loadSound(key);
        }
        boolean restart = false;
        if (cached) {
            restart = key.compareTo(lastKey) != 0;
        }
        int index = indexOf(key);
        if (index > -1) {
            try {
                // Pause and sound settings are checked again after a possible load, just before
                // starting.
                if (AppCanvas.isPaused() || !AppCanvas.isSoundEnabled()) {
                    return;
                }
                System.out.println("PLAYING SOUND: " + index);
                // A loop count of -1 repeats indefinitely; 1 plays once.
                if (loop) {
                    players[index].setLoopCount(-1);
                } else {
                    players[index].setLoopCount(1);
                }
                try {
                    if (restart) {
                        players[index].setMediaTime(0L);
                    }
                } catch (Exception ignored) {
                }
                players[index].start();
                // Updated only after start returns, so a failed start leaves the previous key in
                // place.
                lastKey = key;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Linear scan of soundKeys; a compareTo result of 0 means equal strings. Returns -1 for a null
     * or uncached key.
     */
    private static int indexOf(String key) {
        if (key == null) {
            return -1;
        }
        for (int i = 0; i < soundKeys.length; i++) {
            if (soundKeys[i] != null && soundKeys[i].compareTo(key) == 0) {
                return i;
            }
        }
        return -1;
    }
}
