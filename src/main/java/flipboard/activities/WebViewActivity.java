/*
 * Lets the user type a URL or search words, loads the result in a web view, and posts the loaded
 * page with a caption to the magazine named by the "remoteId" extra. onCreate finds the views and
 * sets an Enter handler on the address field that calls loadUrlOrSearch. That method normalizes
 * the input, loads it, reveals the caption panel and enables the post button. The web view
 * callbacks then drive the progress bar and write the page's final URL back into the field.
 * Posting sends whatever URL the web view is showing at that moment.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import core.R;
import core.toolbox.AndroidUtil;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebView;
import flipboard.gui.ProgressWebChromeClient;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipWebViewClient;
import flipboard.util.ImageLoader;
import flipboard.util.ShareHelper;

import java.util.regex.Matcher;

import okhttp3.HttpUrl;

public class WebViewActivity extends FlipboardActivity {
    LinearLayout captionLayout;
    FLEditText searchEditText;
    FLWebView webView;
    ProgressBar loadingProgress;
    private FLTextView postButton;
    private FLEditText captionText;
    private Magazine magazine;

    /**
     * Called only from loadUrlOrSearch, so posting becomes possible only once something has been
     * loaded.
     */
    private void enablePostButton() {
        postButton.setEnabled(true);
        postButton.setBackgroundResource(R.drawable.follow_button);
        postButton.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    /**
     * Wide viewport with overview mode fits pages to the screen width, and pinch zoom works with
     * the on-screen zoom buttons hidden.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);
        webView.setWebChromeClient(new ProgressWebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, int newProgress) {
                // The bar is shown again on each progress update, because onPageFinished hides it
                // after every page load.
                if (loadingProgress.getVisibility() != View.VISIBLE) {
                    loadingProgress.setVisibility(View.VISIBLE);
                }
                loadingProgress.setProgress(newProgress * 100);
            }
        });
        webView.setWebViewClient(new FlipWebViewClient(this, null, null) {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                loadingProgress.setVisibility(View.INVISIBLE);
                if (captionLayout.getVisibility() != View.VISIBLE) {
                    showCaptionLayout();
                }
                searchEditText.setText(webView.getUrl());
            }
        });

    }

    public void postLink() {
        // Uses the web view's current URL rather than the typed text, so a page the user navigated
        // to afterwards is the one shared.
        String caption = captionText.getText().toString();
        ShareHelper.shareToMagazine(this, magazine, webView.getUrl(), caption);
    }


    void showCaptionLayout() {
        // Alpha is set to zero before the view becomes visible so the fade starts from fully
        // transparent instead of flashing opaque first.
        captionLayout.setAlpha(0);
        captionLayout.setVisibility(View.VISIBLE);
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(captionLayout);
        animator.alpha(1.0F);
        animator.setStartDelay(100L);
        // The fade waits 100 ms, runs 300 ms with deceleration, and withLayer renders it on a
        // hardware layer while it runs.
        animator.setDuration(300L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.withLayer();
        animator.start();
    }

    void loadUrlOrSearch(String url) {
        Matcher matcher = Patterns.WEB_URL.matcher(url);
        if (matcher.find() && matcher.group().equals(url)) {
            if (!url.contains("://")) { // the user did not provide a protocol
                url = "http://" + url;
            }
        } else {
            // the input is not a URL, do a Google search instead
            HttpUrl.Builder builder = new HttpUrl.Builder();
            builder.scheme("https");
            builder.host("www.google.com");
            builder.addPathSegment("search");
            builder.addQueryParameter("q", url);
            url = builder.build().toString();
        }
        // The field shows the normalized URL right away; onPageFinished replaces it again once the
        // page settles.
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
        loadingProgress.setVisibility(View.VISIBLE);
        searchEditText.setText(url);
        showCaptionLayout();
        enablePostButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        searchEditText = findViewById(R.id.search_edit_text);

        FLToolbar toolbar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.choose_link_web_view);
        loadingProgress = findViewById(R.id.web_loading_progress);
        postButton = findViewById(R.id.link_post_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postLink();
            }
        });
        captionLayout = findViewById(R.id.caption_layout);
        captionText = findViewById(R.id.caption_text);
        ImageView avatarView = (ImageView) findViewById(R.id.account_avatar);
        TriangleView triangle = (TriangleView) findViewById(R.id.triangle);
        setSupportActionBar(toolbar);
        String remoteId = getIntent().getStringExtra("remoteId");
        // The magazine is taken from the user's magazines by the "remoteId" extra and is what
        // postLink shares into.
        magazine = FlipboardManager.getInstance().getUser().getMagazine(remoteId);
        setupWebView();
        searchEditText.setHintTextColor(Color.BLACK);
        triangle.setColor(ContextCompat.getColor(this, R.color.gray_90));
        // The avatar is loaded only when that account exists; otherwise the image view keeps its
        // layout content.
        Account flipboardAccount = FlipboardManager.getInstance().getUser().getAccount("flipboard");
        if (flipboardAccount != null) {
            ImageLoader.with(this).circle().load(flipboardAccount.getProfileImageUrl()).placeholder(R.drawable.avatar_default).into(avatarView);
        }
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed even when the field is empty, so the key never reaches the
                // text field itself; an empty field loads nothing.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String searchUrl = searchEditText.getText().toString();
                    if (searchUrl.length() != 0) {
                        loadUrlOrSearch(searchUrl);
                        AndroidUtil.hideSoftKeyboard(WebViewActivity.this);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public String getPageName() {
        return "flip_compose_web_view";
    }
}
