// Stand-in for Twitter Kit (stubs/, see README): runs the web OAuth flow in a web view. It loads
// the authorize page; the page's visit of the callback URL completes the flow with the token and
// secret of its query. No network call is made here.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.internal.oauth.OAuth1aService;

public class OAuthController {
    public interface Listener {
        void onComplete(int resultCode, Intent data);
    }

    private final ProgressBar spinner;
    private final WebView webView;
    private final TwitterAuthConfig authConfig;
    private final OAuth1aService service;
    private final Listener listener;

    public OAuthController(ProgressBar spinner, WebView webView, TwitterAuthConfig authConfig,
                           OAuth1aService service, Listener listener) {
        this.spinner = spinner;
        this.webView = webView;
        this.authConfig = authConfig;
        this.service = service;
        this.listener = listener;
    }

    public void startAuth() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(service.buildCallbackUrl())) return false;
                complete(Uri.parse(url));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                spinner.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(service.getAuthorizeUrl(authConfig));
    }

    private void complete(Uri callback) {
        String token = callback.getQueryParameter("oauth_token");
        String secret = callback.getQueryParameter("oauth_token_secret");
        if (token == null || secret == null) {
            handleAuthError(Activity.RESULT_CANCELED, new TwitterAuthException("Failed to get authorization, no token and secret"));
            return;
        }
        listener.onComplete(Activity.RESULT_OK, new Intent()
                .putExtra(AuthHandler.EXTRA_TOKEN, token)
                .putExtra(AuthHandler.EXTRA_TOKEN_SECRET, secret));
    }

    /** Ends the flow with the error. */
    public void handleAuthError(int resultCode, TwitterAuthException error) {
        listener.onComplete(resultCode, new Intent().putExtra(AuthHandler.EXTRA_AUTH_ERROR, error));
    }
}
