/*
 * Plays a video in a player fragment placed in video_container, for an item opened from a section.
 * onCreate takes the video id from the "youtube_video_id" extra, minus any query part, sets up the
 * toolbar and adds the fragment. The three-argument a callback stores the player, registers this
 * activity and a listener on it, and loads the id. The two-argument a shows a recovery dialog with
 * request code 1, which onActivityResult handles by calling the fragment again. a(boolean)
 * switches the toolbar and window between fullscreen and normal. finish posts the time spent to
 * SectionEvents. When "log_usage" is set, item enter and exit are logged as a pair.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import core.R;
import core.toolbox.AndroidUtil;
import shared.usage.UsageLogger;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.ItemTimeSpentEvent;
import flipboard.gui.section.SectionEvents;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.Log2;
import flipboard.util.VideoPlayerFactory;

/**
 * Plays a YouTube video in a player fragment; when enabled, a pinch closes it.
 */
public class YouTubePlayerActivity extends SectionItemActivity implements f.d.b.e.a.c_2.b, f.d.b.e.a.c_2.a {
    private static Log2 log = VideoPlayerFactory.log;
    /**
     * A value of zero means no pinch is under way; it is set when a second pointer goes down and
     * reset after an up event that does not close.
     */
    private double pinchStartDistance;
    private double pinchDistance;
    private f.d.b.e.a.c_2 youTubePlayer;
    /**
     * Written by a(boolean) and read again by the player listener's c(), which reapplies the
     * window mode from it.
     */
    boolean fullscreen = false;
    /**
     * Kept so a second recoverable error does not stack another dialog, and so onActivityResult
     * can dismiss it.
     */
    private Dialog errorDialog;
    private f.d.b.e.a.d_2 playerFragment;
    /**
     * Read from the "log_usage" extra; onCreate and onDestroy use the same test, so an exit log is
     * written only where an enter log could be.
     */
    private boolean logUsage;
    private String videoId;
    private FLToolbar toolbar;

    private void updateToolbar() {
        // Replaces the toolbar found in onCreate with getToolbar(), and stops when there is none.
        toolbar = getToolbar();
        if (toolbar == null) return;
        toolbar.configure(true, !useLightToolbar, null);
        Menu overflowMenu = toolbar.getMenu();
        if (feedItem != null) {
            FeedItem item = feedItem.getPrimaryItem();
            boolean openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", false);
            // Social actions and the overflow menu are set up only when there is an item. The last
            // flag is false when the "opened_from_briefing" extra is set or isSingleItem holds.
            toolbar.setSocialActions(section, item, true, true,
                    feedItem, "detail", !openedFromBriefing && !isSingleItem);
            super.onCreateOptionsMenu(overflowMenu);
        }
    }

    private void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    private void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public View getVideoContainer() {
        // The lookup goes through the activity delegate, so it finds the container from the
        // youtube_player layout.
        return getDelegate().findViewById(R.id.video_container);
    }

    @Override
    protected void applyExitTransition() {
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public void a(f.d.b.e.a.c_2.d_2 provider,
                  f.d.b.e.a.b errorReason) {
        // A recoverable error shows at most one dialog at a time, using request code 1. Any other
        // error shows a long toast built from error_player and the reason's text.
        if (errorReason.isUserRecoverableError()) {
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = errorReason.getErrorDialog(this, 1);
                errorDialog.show();
            }
        } else {
            String errorMessage = String.format(
                    getString(R.string.error_player), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (FlipboardManager.getInstance().isPinchToCloseEnabled()) {
            int action = event.getAction();

            // pinch to close: track the distance between the first two pointers
            if (event.getPointerCount() >= 2) {
                // Straight-line distance between pointers 0 and 1; dx 30 and dy 40 give 50. It is
                // updated only while two or more pointers are down, so after a lift it keeps the
                // last two-finger value.
                double dx = Math.abs(event.getX(0) - event.getX(1));
                double dy = Math.abs(event.getY(0) - event.getY(1));
                pinchDistance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
            }

            if ((event.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN)
                    || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                pinchStartDistance = pinchDistance;
            }

            // On any up event a close happens when a pinch was started and the distance is at most
            // 110% of the start. With a start of 200, a final 215 (limit 220) finishes the
            // activity, while 250 resets the start to 0.
            if ((action == MotionEvent.ACTION_UP)
                    || ((action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)) {
                if (pinchStartDistance > 0
                        && pinchDistance <= (pinchStartDistance * 1.1)) {
                    finish();
                    return true;
                } else {
                    pinchStartDistance = 0;
                }
            }

            // Multi-touch events are not passed on, so the views below never see the two-finger
            // gesture.
            if (event.getPointerCount() > 1) {
                return false;
            }

            // An IllegalArgumentException from normal dispatch is logged and the event reported as
            // unhandled instead of crashing.
            try {
                return super.dispatchTouchEvent(event);
            } catch (IllegalArgumentException e) {
                Log2.main.error(e);
            }

            return false;
        } else {
            return super.dispatchTouchEvent(event);
        }

    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // Time spent is activeTime plus the time since the last resume. For example, 5000 ms
        // already counted and a resume 2000 ms ago give 7000 ms.
        long durationMillis = activeTime;
        if (resumeTime > 0) {
            durationMillis += System.currentTimeMillis() - resumeTime;
        }
        if (section != null) {
            SectionEvents.bus.post(new ItemTimeSpentEvent(section.getSectionId(), durationMillis));
        }
        // The same result code is set on every finish, including the early ones from onCreate.
        setResult(3, intent);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one given to the recovery dialog in the error callback. The dialog
        // is dismissed and cleared, then playerFragment.a is called again with this activity.
        if (requestCode == 1) {
            // Retry initialization if user performed a recovery action
            Log2.main.debug("recovery");
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
            if (playerFragment != null) {
                playerFragment.a("YOUR_YOUTUBE_API_KEY", this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("creating YouTubePlayerActivity");
        // Leaves at once when there is neither an item nor any extras to read a video id from.
        if (feedItem == null && getIntent().getExtras() == null) {
            finish();
            return;
        }
        setFullscreenWindow(true);

        setContentView(R.layout.youtube_player);
        toolbar = findViewById(R.id.toolbar);
        updateToolbar();
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("youtube_video_id")) {
            videoId = extras.getString("youtube_video_id");
        }
        if (videoId != null) {
            // Anything from the first '?' on is dropped, so "abc?t=10" becomes "abc".
            int start = videoId.indexOf('?');
            if (start >= 0) {
                videoId = videoId.substring(0, start);
            }
        }

        if (videoId == null && feedItem == null) {
            finish();
        }

        // The fragment is created only if this instance does not already hold one.
        if (playerFragment == null) {
            playerFragment = VideoPlayerFactory.createPlayerFragment(this);
        }

        if (extras != null) {
            String navFrom = extras.getString("flipboard_nav_from");
            logUsage = extras.getBoolean("log_usage", false);
            if (logUsage && feedItem != null) {
                UsageLogger.logItemEnter(feedItem, section, navFrom, null, null, -1);
            }
        }
        // The fragment is added last, after the video id and the logging flag are set.
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.video_container, playerFragment);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        // The player is released and cleared so later code, such as onPause, skips it.
        if (youTubePlayer != null) {
            youTubePlayer.release();
            youTubePlayer = null;
        }
        if (logUsage && feedItem != null) {
            UsageLogger.logItemExit(feedItem, section, false, 1, 1, activeTime, null, null, false, -1);
        }
        super.onDestroy();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onPause() {
        try {
            // Pauses only a playing player. An IllegalStateException from it is logged so
            // super.onPause still runs.
            if (youTubePlayer != null && youTubePlayer.isPlaying()) {
                youTubePlayer.pause();
            }
        } catch (IllegalStateException e) {
            Log2.main.error(e);
        }

        super.onPause();
    }

    @Override
    public String getPageName() {
        return "item_youtube";
    }

    @Override
    public void a(f.d.b.e.a.c_2.d_2 provider, f.d.b.e.a.c_2 player,
                  boolean wasRestored) {
        // Stored so onPause and onDestroy can reach the player.
        this.youTubePlayer = player;

        player.a(8);
        player.a(4);
        player.a(this);
        player.a(new f.d.b.e.a.c_2.c_3() {
            @Override
            public void a(boolean flag) {
            }

            @Override
            public void a(int i) {
            }

            @Override
            public void c() {
                // Reapplies the window mode held in the fullscreen field.
                if (fullscreen) {
                    AndroidUtil.enterFullscreen(YouTubePlayerActivity.this);
                } else {
                    AndroidUtil.exitFullscreen(YouTubePlayerActivity.this);
                }

            }

            @Override
            public void b() {
            }

            @Override
            public void a() {
            }
        });

        // The video id is passed to the player only when wasRestored is false.
        if (!wasRestored) {
            player.a(videoId);
        }
    }

    @Override
    public void a(boolean isFullscreen) {
        fullscreen = isFullscreen;
        // The toolbar is hidden before the window enters fullscreen, and shown again only after
        // the window leaves it.
        if (isFullscreen) {
            hideToolbar();
            AndroidUtil.enterFullscreen(YouTubePlayerActivity.this);
        } else {
            AndroidUtil.exitFullscreen(YouTubePlayerActivity.this);
            showToolbar();
        }
    }
}
