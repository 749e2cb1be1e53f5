/*
 * News list component. A background thread downloads each "rss" source's feed with
 * HttpURLConnection and parses its <item> elements (title, link, pubDate) with XmlPullParser; the
 * items are then shown on the main thread as a vertical list in a ScrollView. A status text covers
 * the loading, empty and error cases. Tapping an item opens its link in a WebView component.
 * clean() stops the delivery of results.
 */
package com.fenvitor.player.library.ui.engine.views.news;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.StringsManager;
import com.fenvitor.player.library.managers.news.Source;
import com.fenvitor.player.library.ui.engine.UIComponent;
import com.fenvitor.player.library.ui.engine.UIObject;
import com.fenvitor.player.library.ui.engine.views.utils.WebView;
import com.fenvitor.player.library.utils.UrlSafetyUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NewsList extends UIComponent {
    /**
     * Key matched in UIComponentFactory's switch to build this component.
     */
    public static final String TYPENAME = "news_list";

    private static final int TIMEOUT_MS = 15000;
    /**
     * Counts followed redirects; fetchFeed makes at most MAX_REDIRECTS + 1 requests per feed.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Bound to the main looper so the parsed items are shown on the UI thread; clean clears its
     * queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by clean(); results that arrive afterwards are dropped.
     */
    private volatile boolean cleaned;

    /**
     * Holds only the status text at first; showItems replaces its children with rows once items
     * arrive.
     */
    private LinearLayout itemsLayout;
    private TextView statusText;

    public NewsList(AppCompatActivity activity, UIComponent parent, FragmentManager fragmentManager,
            UIObject params, UIObject privateParams) {
        super(activity, parent, fragmentManager, params, privateParams);
    }

    /**
     * Description of a news list over the given sources, stored as a List under "sources".
     */
    public static UIObject createUIObject(UIComponent parent, Collection<Source> sources, String title) {
        // getParams creates the nested params object on first use, so both attributes below land
        // in it. The sources are copied into a new list, so later changes to the caller's
        // collection are not seen.
        UIObject uiObject = new UIObject(TYPENAME, parent);
        uiObject.getParams().setAttribute("title", title);
        uiObject.getParams().setAttribute("sources", new ArrayList<>(sources));
        return uiObject;
    }

    @Override
    protected View generateView() {
        // dp(16) converts 16 density-independent pixels to pixels, for example 32 on a density of
        // 2.
        int padding = dp(16);
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        itemsLayout = new LinearLayout(getContext());
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(itemsLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        statusText = new TextView(getContext());
        statusText.setPadding(padding, padding, padding, padding);
        statusText.setTextColor(getColorUIAttribute("text_color", Color.BLACK));
        // Shown until showItems runs; on an empty or failed load, this same view gets the empty or
        // error text.
        statusText.setText(StringsManager.getInstance().getString(R.string.an_news_loading));
        itemsLayout.addView(statusText);

        // Each generateView call starts its own download thread.
        load(getRssSources());
        return scrollView;
    }

    /**
     * Addresses of the "rss" sources among the "sources" attribute; other entries are skipped.
     */
    private List<String> getRssSources() {
        // Only entries that are Source instances count, as stored by createUIObject; any other
        // entry, such as a UIObject read from JSON, is skipped, as are non-rss or address-less
        // sources. A missing or non-list attribute yields an empty list.
        List<String> urls = new ArrayList<>();
        UIObject.Attribute attribute = getUIAttribute("sources");
        Object value = attribute == null ? null : attribute.getValue();
        if (value instanceof List) {
            for (Object entry : (List<?>) value) {
                if (entry instanceof Source) {
                    Source source = (Source) entry;
                    if ("rss".equals(source.getType()) && source.getUrl() != null) {
                        urls.add(source.getUrl());
                    }
                }
            }
        }
        return urls;
    }

    private void load(final List<String> urls) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<NewsItem> items = new ArrayList<>();
                boolean failed = false;
                // Feeds are fetched one after another in source order, and their items are joined
                // in that order with no sorting or removal of duplicates.
                for (String url : urls) {
                    // Stops before the next feed once clean has run; the feed being fetched still
                    // finishes.
                    if (cleaned) {
                        return;
                    }
                    try {
                        items.addAll(fetchFeed(url));
                    } catch (Exception e) {
                        log("failed to load feed " + url + ": " + e);
                        failed = true;
                    }
                }
                final boolean error = failed;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, since clean can run between the post
                        // and its execution.
                        if (!cleaned) {
                            showItems(items, error);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    private void showItems(List<NewsItem> items, boolean error) {
        // Guards against a call before generateView has created the layout.
        if (itemsLayout == null) {
            return;
        }
        // With no items, the status text stays and reads error if any feed failed, otherwise
        // empty; with no rss sources at all, this gives the empty text.
        if (items.isEmpty()) {
            statusText.setText(StringsManager.getInstance().getString(
                    error ? R.string.an_news_error : R.string.an_news_empty));
            return;
        }
        // Removes the status text too, so only item rows remain.
        itemsLayout.removeAllViews();
        int textColor = getColorUIAttribute("text_color", Color.BLACK);
        int padding = dp(16);
        for (final NewsItem item : items) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            // Vertical padding is half the horizontal, e.g. 16 px above and below with 32 px at
            // the sides.
            row.setPadding(padding, padding / 2, padding, padding / 2);

            TextView title = new TextView(getContext());
            title.setText(item.title);
            title.setTextColor(textColor);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(title);

            if (item.date != null && !item.date.isEmpty()) {
                TextView date = new TextView(getContext());
                // The pubDate text is shown as the feed gives it, not reformatted.
                date.setText(item.date);
                date.setTextColor(textColor);
                date.setAlpha(0.6f);
                date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                row.addView(date);
            }

            // Feed links are untrusted: only http/https addresses with a host are opened.
            if (item.link != null && UrlSafetyUtil.isSafeUrl(item.link)) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the link as a WebView component with this list as its parent.
                        openView(WebView.createUIObject(NewsList.this, item.link));
                    }
                });
            }
            itemsLayout.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Downloads and parses one feed. Redirects are followed by hand (up to MAX_REDIRECTS),
     * because HttpURLConnection does not follow a switch from http to https.
     */
    private List<NewsItem> fetchFeed(String address) throws Exception {
        String current = address;
        // i runs from 0 to MAX_REDIRECTS, so five redirects are followed; a sixth redirect
        // response leaves the loop and ends in the exception below.
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setInstanceFollowRedirects(false);
                // Any 3xx code counts as a redirect, whether or not it has a Location.
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("Redirect without location from " + current);
                    }
                    // A relative Location such as /feed is resolved against the current address.
                    current = new URL(new URL(current), location).toString();
                    // continue still runs the finally block, so each redirect response is
                    // disconnected before the next request.
                    continue;
                }
                // Any other code, including other 2xx codes such as 204, fails this feed.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " from " + current);
                }
                try (InputStream in = connection.getInputStream()) {
                    return parse(in);
                }
            } finally {
                // Runs on return, on redirect and on exception alike.
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects for " + address);
    }

    /**
     * Collects title, link and pubDate of every <item>; text outside items (the channel's own
     * title and link) is ignored.
     */
    private static List<NewsItem> parse(InputStream in) throws Exception {
        List<NewsItem> items = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, a prefixed element keeps its prefix in getName, so only
        // unprefixed title, link and pubDate tags match.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect it from the document.
        parser.setInput(in, null);
        NewsItem item = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // A new item start replaces any item still open, dropping it.
                if ("item".equals(name)) {
                    item = new NewsItem();
                } else if (item != null && "title".equals(name)) {
                    item.title = readText(parser);
                } else if (item != null && "link".equals(name)) {
                    item.link = readText(parser);
                } else if (item != null && "pubDate".equals(name)) {
                    item.date = readText(parser);
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                // An item without a title is dropped; its link and date may stay null.
                if (item != null && item.title != null) {
                    items.add(item);
                }
                item = null;
            }
            event = parser.next();
        }
        return items;
    }

    private static String readText(XmlPullParser parser) throws Exception {
        // nextText leaves the parser on the element's end tag, so the next() call in parse moves
        // past it; an element with child elements makes it throw, which fails the whole feed.
        String text = parser.nextText();
        // Trimmed, so whitespace around a link or date does not reach the row.
        return text == null ? null : text.trim();
    }

    private int dp(int value) {
        // The cast truncates toward zero, e.g. 16 dp at density 1.33 gives 21 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    @Override
    public String getTYPENAME() {
        return TYPENAME;
    }

    @Override
    public void clean() {
        super.clean();
        // Set after super.clean; the download thread is not stopped, and its result is dropped.
        cleaned = true;
        // A null token removes every pending callback and message on this handler, including a
        // posted showItems.
        mainHandler.removeCallbacksAndMessages(null);
    }

    private static class NewsItem {
        /**
         * Filled by parse; title is set on every kept item, while link and date may be null.
         */
        String title;
        String link;
        String date;
    }
}
