/*
 * Stand-in for the YouTube Android player API (not served by a registry), under the renamed names
 * the app calls: the player fragment. Once initialized and shown, it hands its listener a player
 * that shows the id of the video it loads, with a button that switches fullscreen on and off.
 */
package f.d.b.e.a;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class d_2 extends Fragment implements c_2.d_2 {
    private c_2.b listener;
    private Player player;

    /** Initializes the player with the developer key; the listener gets it once the fragment shows. */
    public void a(String developerKey, c_2.b listener) {
        this.listener = listener;
        if (player != null) {
            listener.a(this, player, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Color.BLACK);
        player = new Player(new TextView(inflater.getContext()), new Button(inflater.getContext()));
        view.addView(player.title);
        view.addView(player.fullscreenButton);
        if (listener != null) {
            listener.a(this, player, false);
        }
        return view;
    }

    public c_2 getPlayer() {
        return player;
    }

    static class Player implements c_2 {
        final TextView title;
        final Button fullscreenButton;
        private int fullscreenFlags;
        private boolean playing;
        private boolean fullscreen;
        private c_2.a fullscreenListener;
        private c_2.c_3 playbackListener;

        Player(TextView title, Button fullscreenButton) {
            this.title = title;
            this.fullscreenButton = fullscreenButton;
            title.setTextColor(Color.WHITE);
            fullscreenButton.setText("Fullscreen");
            fullscreenButton.setOnClickListener(v -> setFullscreen(!fullscreen));
        }

        @Override
        public void a(String videoId) {
            title.setText("YouTube video " + videoId);
            playing = true;
            if (playbackListener != null) {
                playbackListener.c();
            }
        }

        @Override
        public void a(int flag) {
            fullscreenFlags |= flag;
        }

        @Override
        public void a(c_2.a listener) {
            fullscreenListener = listener;
        }

        @Override
        public void a(c_2.c_3 listener) {
            playbackListener = listener;
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void pause() {
            playing = false;
            if (playbackListener != null) {
                playbackListener.b();
            }
        }

        @Override
        public void release() {
            playing = false;
        }

        void setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
            if (fullscreenListener != null) {
                fullscreenListener.a(fullscreen);
            }
        }
    }
}
