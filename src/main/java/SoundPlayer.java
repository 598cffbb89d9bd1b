/*
 * Caches one MMAPI Player per sound id in a Hashtable created on the first prepare, and plays,
 * stops, releases and sets volume by id. Bits 24 to 28 of an id pick the MIME type and which
 * Display device flags apply: MIDI and MPEG players can be realized or prefetched on creation and
 * rebuilt on each play or stop. play stops the same id, fetches or prepares its player and starts
 * it once. It records the player as currentPlayer, the one adjustVolume acts on; stop and release
 * clear currentPlayer when they stop or close that player.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private static Player currentPlayer;

    private static Hashtable players;

    public static boolean soundEnabled;

    public static boolean vibrationEnabled;

    public static int volume;

    static {
        currentPlayer = null;
        players = null;
        soundEnabled = true;
        vibrationEnabled = true;
        volume = 70;
    }

    public static void preload(int soundId) {
        prepare(soundId, null, 0);
    }

    /**
     * Creates and caches the player for resId unless one is already cached and no recreate flag
     * applies; id 0 does nothing. With raw bytes, typeOverride replaces the type bits of resId.
     * Realizing wins over prefetching when both flags are set, and a failure there is swallowed
     * with the player still cached.
     */
    public static void prepare(int resId, byte[] raw, int typeOverride) {
        if (resId == 0) {
            return;
        }
        if (players == null) {
            players = new Hashtable();
        }
        boolean autoPrefetch = false;
        boolean autoRealize = false;
        boolean forceRecreate = false;
        // E.g. id 0x0B000005 masks to 0x0B000000 (184549376), which createPlayer maps to
        // audio/midi; 167772160 is 0x0A000000, audio/mpeg.
        int mediaType = raw != null ? typeOverride : resId & 0x1F000000;
        if (mediaType == 184549376) {
            if (Display.prefetchMidi) {
                autoPrefetch = true;
            }
            if (Display.realizeMidi) {
                autoRealize = true;
            }
            if (Display.recreateMidi) {
                forceRecreate = true;
            }
        } else if (mediaType == 167772160) {
            if (Display.prefetchHq) {
                autoPrefetch = true;
            }
            if (Display.realizeHq) {
                autoRealize = true;
            }
            if (Display.recreateMpeg) {
                forceRecreate = true;
            }
        }
        Integer key = new Integer(resId);
        if (players.get(key) != null && !forceRecreate) {
            return;
        }
        // A cached player is closed and removed before its replacement is built.
        if (forceRecreate || Display.recreatePlayers) {
            release(resId);
        }
        Player p = createPlayer(resId, raw, typeOverride);
        try {
            if (autoRealize) {
                p.realize();
            } else if (autoPrefetch) {
                p.prefetch();
            }
        } catch (Exception ignored) {
        }
        // A failed creation leaves no entry, so the next call tries again.
        if (p != null) {
            players.put(key, p);
        }
        Loader.release(resId);
    }

    private static Player createPlayer(int resId, byte[] raw, int typeOverride) {
        Player p = null;
        int mediaType = raw != null ? typeOverride : resId & 0x1F000000;
        String mime;
        if (mediaType == 184549376) {
            mime = "audio/midi";
        } else if (mediaType == 167772160) {
            mime = "audio/mpeg";
        } else if (mediaType == 301989888) {
            mime = "audio/amr";
        } else if (mediaType == 268435456) {
            mime = "audio/adpcm";
        } else {
            mime = "audio/x-wav";
        }
        InputStream is = null;
        try {
            if (raw == null) {
                is = Loader.openStream(resId);
            } else {
                is = new ByteArrayInputStream(raw);
            }
            p = Manager.createPlayer(is, mime);
        } catch (Exception ignored) {
            // The stream is closed only on failure; a created player keeps reading from it.
            Widget.SAFE_DELETE_CLOSE(is);
        }
        return p;
    }

    /**
     * Plays soundId once, and does nothing when sound is disabled, the id is 0 or
     * Display.soundSuspended is set. Exceptions from the player are swallowed.
     */
    public static void play(int soundId) {
        if (soundEnabled && soundId != 0 && !Display.soundSuspended) {
            boolean autoPrefetch = false;
            boolean forceRecreate = false;
            int mediaType = soundId & 0x1F000000;
            if (mediaType == 184549376) {
                if (Display.prefetchMidi) {
                    autoPrefetch = true;
                }
                if (Display.recreateMidi) {
                    forceRecreate = true;
                }
            } else if (mediaType == 167772160) {
                if (Display.prefetchHq) {
                    autoPrefetch = true;
                }
                if (Display.recreateMpeg) {
                    forceRecreate = true;
                }
            }
            stop(soundId);
            Player p;
            // Normally the cached player is reused, with prepare called only on a miss; in
            // recreate modes prepare rebuilds it on every play.
            if (!Display.recreatePlayers && players != null && !forceRecreate && players != null) {
                Integer key = new Integer(soundId);
                p = (Player) players.get(key);
                if (p == null) {
                    prepare(soundId, null, 0);
                    p = (Player) players.get(key);
                }
            } else {
                prepare(soundId, null, 0);
                Integer key = new Integer(soundId);
                p = (Player) players.get(key);
            }
            currentPlayer = p;
            try {
                p.setLoopCount(1);
                if (autoPrefetch) {
                    p.prefetch();
                }
                p.start();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sets every cached player to vol; if nothing has been prepared, the exception is swallowed
     * and nothing changes.
     */
    public static void setAllVolume(int vol) {
        try {
            Enumeration e = players.keys();
            while (e.hasMoreElements()) {
                Integer key = (Integer) e.nextElement();
                Player p = (Player) players.get(key);
                if (p != null) {
                    VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                    if (vc != null) {
                        vc.setLevel(vol);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves volume by 10 within 0 to 100, so 95 up gives 100 and 5 down gives 0. Only
     * currentPlayer receives the level, and a non-zero Display.fixedVolume is sent instead, while
     * volume still keeps the stepped value.
     */
    public static void adjustVolume(boolean up) {
        if (up) {
            volume = volume + 10;
            if (volume > 100) {
                volume = 100;
            }
        } else {
            volume = volume - 10;
            if (volume < 0) {
                volume = 0;
            }
        }
        try {
            if (currentPlayer != null) {
                VolumeControl vc = (VolumeControl) currentPlayer.getControl("VolumeControl");
                if (vc != null) {
                    if (Display.fixedVolume != 0) {
                        vc.setLevel(Display.fixedVolume);
                    } else {
                        vc.setLevel(volume);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void setVolume(int soundId, int vol) {
        try {
            Integer key = new Integer(soundId);
            Player p = (Player) players.get(key);
            if (p != null) {
                VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(vol);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 0 while the sound has no player, also before anything has been prepared.
     */
    public static long getPosition(int soundId) {
        Integer key = new Integer(soundId);
        Player p = players != null ? (Player) players.get(key) : null;
        if (p != null) {
            try {
                // getMediaTime reports microseconds.
                return p.getMediaTime();
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    public static void stopAll() {
        if (players == null) {
            return;
        }
        Enumeration e = players.keys();
        while (e.hasMoreElements()) {
            Integer key = (Integer) e.nextElement();
            stop(key);
        }
    }

    /**
     * Acts only on a STARTED or PREFETCHED player: stopping, deallocating and prefetching again
     * leaves it prefetched for the next start. In the MIDI or MPEG recreate modes, or with
     * Display.recreatePlayers, the player is then closed and dropped from the cache.
     */
    public static void stop(int soundId) {
        boolean forceRelease = false;
        Integer key = new Integer(soundId);
        Player p = players != null ? (Player) players.get(key) : null;
        int mediaType = soundId & 0x1F000000;
        if (mediaType == 184549376) {
            if (Display.recreateMidi) {
                forceRelease = true;
            }
        } else if (mediaType == 167772160) {
            if (Display.recreateMpeg) {
                forceRelease = true;
            }
        }
        if (p != null && (p.getState() == Player.STARTED || p.getState() == Player.PREFETCHED)) {
            try {
                p.stop();
                p.deallocate();
                p.prefetch();
            } catch (Exception ignored) {
            }
            if (currentPlayer == p) {
                currentPlayer = null;
            }
            if (forceRelease || Display.recreatePlayers) {
                release(soundId);
            }
        }
    }

    /**
     * Vibrates with duration 800 only when the Display.vibrationDisabled flag is clear and
     * vibrationEnabled is set.
     */
    public static synchronized void vibrate() {
        if (Display.vibrationDisabled) {
            return;
        }
        if (vibrationEnabled) {
            Display.midletDisplay.vibrate(800);
        }
    }

    /**
     * Closes and uncaches the player; a later play or prepare builds a new one.
     */
    public static void release(int soundId) {
        if (soundId == 0 || players == null) {
            return;
        }
        Integer key = new Integer(soundId);
        Player p = (Player) players.remove(key);
        if (p != null) {
            p.close();
            if (currentPlayer == p) {
                currentPlayer = null;
            }
        }
    }

    /**
     * True only while the player is STARTED, not when it is merely cached or prefetched.
     */
    public static boolean isReady(int soundId) {
        Integer key = new Integer(soundId);
        Player p = players != null ? (Player) players.get(key) : null;
        return p != null && p.getState() == Player.STARTED;
    }
}
