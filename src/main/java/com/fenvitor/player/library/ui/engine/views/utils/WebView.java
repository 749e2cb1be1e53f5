/*
 * Component for a web page. generateView first lets WebViewUtil open the address in a Custom Tab
 * or the system browser; when it declines (web-app marker or blocked navigation) the page is shown
 * in an in-app android.webkit.WebView filling the screen, otherwise the component's own view is an
 * empty placeholder. With block_navigation the in-app view stays on the page of the given url.
 */
package com.fenvitor.player.library.ui.engine.views.utils;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvitor.player.library.ui.engine.UIComponent;
import com.fenvitor.player.library.ui.engine.UIObject;

public class WebView extends UIComponent {
    public static final String TYPENAME = "web_view";

    /**
     * Set only when the page is shown in the app, so clean() has something to release.
     */
    private android.webkit.WebView webView;
    /**
     * This component's own params (null when none were given), read without falling back to
     * the parents.
     */
    private final UIObject ownParams;

    public WebView(AppCompatActivity activity, UIComponent parent, FragmentManager fragmentManager,
            UIObject params, UIObject privateParams) {
        super(activity, parent, fragmentManager, params, privateParams);
        ownParams = params;
    }

    /**
     * Description of a web view component showing the given url.
     */
    public static UIObject createUIObject(UIComponent parent, String url) {
        UIObject uiObject = new UIObject(TYPENAME, parent);
        uiObject.getParams().setAttribute("url", url);
        return uiObject;
    }

    public String getUrl() {
        Object value = getOwnParam("url");
        return value == null ? null : value.toString();
    }

    public boolean isBlockNavigation() {
        return getOwnBoolean("block_navigation");
    }

    public boolean isOpenExternal() {
        return getOwnBoolean("open_external");
    }

    @Override
    protected View generateView() {
        // The parent supplies the Custom Tab toolbar colors; a root web view uses its own.
        UIComponent colorSource = getParent() != null ? getParent() : this;
        if (WebViewUtil.openWebViewWithCustomTabs(getContext(), colorSource, this)) {
            // The page was opened outside the app (or could not be opened at all).
            return new View(getContext());
        }
        return createInAppWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private View createInAppWebView() {
        final String url = getUrl();
        webView = new android.webkit.WebView(getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        // Web apps (an_web_app=true) need scripts and DOM storage to run.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        final boolean blockNavigation = isBlockNavigation();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
                return shouldBlock(request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String requestUrl) {
                return shouldBlock(requestUrl);
            }

            /**
             * With block_navigation only the starting page (any #fragment of it) may load;
             * returning true cancels every other address.
             */
            private boolean shouldBlock(String requestUrl) {
                if (!blockNavigation) {
                    return false;
                }
                return !samePage(url, requestUrl);
            }
        });

        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
        return webView;
    }

    private static boolean samePage(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        return stripFragment(first).equals(stripFragment(second));
    }

    private static String stripFragment(String url) {
        int hash = url.indexOf('#');
        return hash >= 0 ? url.substring(0, hash) : url;
    }

    /**
     * Reads this component's own params only, so a parent's url or flags never leak in.
     */
    private Object getOwnParam(String name) {
        if (ownParams == null) {
            return null;
        }
        UIObject.Attribute attribute = ownParams.getAttribute(name);
        return attribute == null ? null : attribute.getValue();
    }

    /**
     * Accepts a Boolean or the string "true" (any case); anything else is false.
     */
    private boolean getOwnBoolean(String name) {
        Object value = getOwnParam(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString());
    }

    @Override
    public String getTitle() {
        Object title = getOwnParam("title");
        if (title != null && !title.toString().isEmpty()) {
            return title.toString();
        }
        String url = getUrl();
        return url == null ? "" : url;
    }

    @Override
    public String getTYPENAME() {
        return TYPENAME;
    }

    @Override
    public void clean() {
        super.clean();
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }
}
