/*
 * Stand-in for the YouTube Android player API (not served by a registry), under the renamed names
 * the app calls: the player and its listeners.
 */
package f.d.b.e.a;

public interface c_2 {
    /** Plays the video of the id. */
    void a(String videoId);

    /** Adds a fullscreen control flag. */
    void a(int flag);

    void a(a listener);

    void a(c_3 listener);

    boolean isPlaying();

    void pause();

    void release();

    /** Hears of the player's initialization. */
    interface b {
        void a(d_2 provider, c_2 player, boolean wasRestored);

        void a(d_2 provider, f.d.b.e.a.b errorReason);
    }

    /** Hears of the player going fullscreen and back. */
    interface a {
        void a(boolean fullscreen);
    }

    /** Hears of playback: buffering, seeking, playing, paused and stopped. */
    interface c_3 {
        void a(boolean buffering);

        void a(int positionMillis);

        void c();

        void b();

        void a();
    }

    /** What provides players. */
    interface d_2 {
    }
}
