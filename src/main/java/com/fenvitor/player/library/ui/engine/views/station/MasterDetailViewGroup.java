/*
 * Root container of the app screen. Its view is a SlidingUpPanelLayout: the main area holds a
 * horizontal navigation strip (one entry per configured screen, then one per station social item)
 * above the current screen; the sliding panel holds the player, whose collapsed part is the mini
 * player. Screens opened through openView land in showComponent, which keeps the previous screen
 * on a back stack; the system back button first collapses an expanded player, then pops that
 * stack. "scroll_down" and "scroll_up" on GeneralActionBus collapse and expand the player.
 */
package com.fenvitor.player.library.ui.engine.views.station;

import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.ui.engine.UIComponent;
import com.fenvitor.player.library.ui.engine.UIComponentFactory;
import com.fenvitor.player.library.ui.engine.UIObject;
import com.fenvitor.player.library.ui.engine.Util;
import com.fenvitor.player.library.ui.engine.views.GeneralActionBus;
import com.fenvitor.player.library.ui.utils.Actions;
import com.fenvitor.playerlibrary.model.SocialItem;
import com.fenvitor.playerlibrary.model.Station;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import rx.Subscription;

/**
 * generateView registers a bus subscription, a back callback and panel listeners, and clean
 * releases each of them, so a new registration in one needs its release in the other.
 */
public class MasterDetailViewGroup extends UIComponent {

    public static final String TYPENAME = "master_detail";

    /**
     * The three views are looked up in generateView and stay null before it runs.
     */
    private SlidingUpPanelLayout slidingLayout;
    private LinearLayout navigationList;
    private FrameLayout screenContainer;

    /**
     * The configured screens, in navigation order; built in generateView, kept until clean.
     */
    private final List<UIComponent> screens = new ArrayList<>();
    /**
     * Navigation entry of each configured screen, same order as screens.
     */
    private final List<TextView> screenEntries = new ArrayList<>();
    /**
     * Screens shown before the current one through showComponent; the top is shown on back.
     */
    private final Deque<UIComponent> backStack = new ArrayDeque<>();
    /**
     * The screen whose view is in screenContainer: either a configured screen or one opened
     * through showComponent.
     */
    private UIComponent currentScreen;
    /**
     * Built in generateView. If it implements PanelSlideListener, it also gets the panel events,
     * and clean removes it again.
     */
    private UIComponent player;

    private Subscription actionSubscription;
    private OnBackPressedCallback backCallback;
    private SlidingUpPanelLayout.PanelSlideListener panelStateListener;

    /**
     * Colors of unselected and selected navigation entries, read once so display can restyle
     * entries without resource lookups.
     */
    private int textColor;
    private int accentColor;

    public MasterDetailViewGroup(AppCompatActivity activity, UIComponent parent, FragmentManager fragmentManager,
                                 UIObject params, UIObject privateParams) {
        super(activity, parent, fragmentManager, params, privateParams);
        textColor = activity.getResources().getColor(R.color.an_stream_name_color);
        accentColor = activity.getResources().getColor(R.color.an_accent_background);
    }

    /**
     * The configured status bar color, or null when there is none.
     */
    public Integer getStatusBarColor() {
        return getUIAttributeColorValue("status_bar_color");
    }

    @Override
    protected View generateView() {
        // Inflated with no parent, so the layout params of the XML root are not applied here.
        View view = getLayoutInflater().inflate(R.layout.an_master_detail, null);
        slidingLayout = view.findViewById(R.id.sliding_layout);
        navigationList = view.findViewById(R.id.navigation_list);
        screenContainer = view.findViewById(R.id.screen_container);
        ViewGroup playerContainer = view.findViewById(R.id.player_container);

        // configured screens first, then the station's social links
        for (UIObject screen : getScreenObjects()) {
            // A description that fails to build gets no navigation entry.
            UIComponent component = buildComponent(screen);
            if (component == null) {
                continue;
            }
            screens.add(component);
            // The entry goes into screenEntries at the same index as its screen in screens;
            // display relies on that pairing to highlight it.
            screenEntries.add(addNavigationEntry(component.getTitle(), v -> showScreen(component)));
        }
        Station station = getStation();
        if (station != null && station.getSocialItems() != null) {
            for (SocialItem item : station.getSocialItems()) {
                // Social entries run their action directly, change no screen and are never
                // highlighted. The station is read again at click time.
                addNavigationEntry(item.getName(), v -> Actions.executeSocialAction(this, item, getStation()));
            }
        }

        // popups (such as the announcement) show themselves and take no place on screen
        UIObject.Attribute popups = getPrivateParams().getAttribute("popups");
        if (popups != null && popups.getValue() instanceof List) {
            for (Object popup : (List<?>) popups.getValue()) {
                if (popup instanceof UIObject) {
                    // The returned component is not stored.
                    buildComponent((UIObject) popup);
                }
            }
        }

        // the player fills the sliding panel
        UIObject playerObject = getUIObjectParam(getPrivateParams(), "player");
        // Without a "player" description in the private params, a "player_view" with no params is
        // built.
        player = playerObject != null ? buildComponent(playerObject)
                : UIComponentFactory.getUIComponent("player_view", null, null, getContext(), this, getFragmentManager());
        if (player != null) {
            View playerView = player.getView();
            // A view can have only one parent, so it is removed from any old one before addView,
            // which would otherwise throw.
            detach(playerView);
            playerContainer.addView(playerView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (player instanceof SlidingUpPanelLayout.PanelSlideListener) {
                slidingLayout.addPanelSlideListener((SlidingUpPanelLayout.PanelSlideListener) player);
            }
        }

        // Only state changes matter: each one recomputes whether the back callback should be
        // enabled.
        panelStateListener = new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                updateBackCallback();
            }
        };
        slidingLayout.addPanelSlideListener(panelStateListener);

        // PLAYER_SCROLL_DOWN collapses the panel and PLAYER_SCROLL_UP expands it. Errors are
        // logged, and the subscription is kept so clean can end it.
        actionSubscription = GeneralActionBus.getInstance().observe().subscribe(action -> {
            if (GeneralActionBus.PLAYER_SCROLL_DOWN.equals(action)) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else if (GeneralActionBus.PLAYER_SCROLL_UP.equals(action)) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        }, e -> Log.e(TAG, "Could not handle general action", e));

        // Created disabled, so back reaches other handlers until updateBackCallback finds a panel
        // to collapse or a screen to pop.
        backCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                onBack();
            }
        };
        getContext().getOnBackPressedDispatcher().addCallback(getContext(), backCallback);

        // The first configured screen is shown; with none, the container stays empty.
        if (!screens.isEmpty()) {
            showScreen(screens.get(0));
        }

        Integer statusBarColor = getStatusBarColor();
        if (statusBarColor != null) {
            Util.setStatusBarColor(getContext(), statusBarColor);
        }
        return view;
    }

    /**
     * The "screens" attribute: a list of component descriptions.
     */
    private List<UIObject> getScreenObjects() {
        List<UIObject> result = new ArrayList<>();
        // Public params win. The private ones are read only when the attribute is absent, not when
        // it holds an empty list. Entries that are not UIObjects are skipped.
        UIObject.Attribute attribute = getParams().getAttribute("screens");
        if (attribute == null) {
            attribute = getPrivateParams().getAttribute("screens");
        }
        if (attribute != null && attribute.getValue() instanceof List) {
            for (Object item : (List<?>) attribute.getValue()) {
                if (item instanceof UIObject) {
                    result.add((UIObject) item);
                }
            }
        }
        return result;
    }

    /**
     * Null when the attribute is missing or does not hold a UIObject.
     */
    private static UIObject getUIObjectParam(UIObject params, String name) {
        UIObject.Attribute attribute = params.getAttribute(name);
        return attribute != null && attribute.getValue() instanceof UIObject ? (UIObject) attribute.getValue() : null;
    }

    /**
     * Builds the component a description names (its "typename" attribute), with this as parent.
     */
    private UIComponent buildComponent(UIObject description) {
        try {
            // An explicit "typename" attribute overrides the description's own typename.
            UIObject.Attribute typeAttribute = description.getAttribute("typename");
            String type = typeAttribute != null && typeAttribute.getValue() != null
                    ? typeAttribute.getValue().toString() : description.getTypename();
            return UIComponentFactory.getUIComponent(type, description.getParams(), description.getPrivateParams(),
                    getContext(), this, getFragmentManager());
        } catch (Exception e) {
            Log.e(TAG, "Could not build component", e);
            return null;
        }
    }

    private TextView addNavigationEntry(String title, View.OnClickListener listener) {
        TextView entry = new TextView(getContext());
        entry.setText(title);
        entry.setTextColor(textColor);
        entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setSingleLine(true);
        // 12 dp of horizontal padding, e.g. 36 px at density 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getContext().getResources().getDisplayMetrics());
        entry.setPadding(padding, 0, padding, 0);
        entry.setOnClickListener(listener);
        // Each entry is as wide as its text and as tall as the strip.
        navigationList.addView(entry, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return entry;
    }

    /**
     * Shows a configured screen, dropping every screen opened on top of the previous one.
     */
    private void showScreen(UIComponent screen) {
        // Screens opened through showComponent on the stack are cleaned, and configured ones are
        // only dropped. Example: from screen A, opening X gives stack [A] and current X; tapping B
        // pops A (kept), shows B and cleans X.
        while (!backStack.isEmpty()) {
            cleanIfOpened(backStack.pop());
        }
        // Tapping the entry of the screen already shown only clears the stack.
        if (currentScreen != screen) {
            UIComponent previous = currentScreen;
            display(screen);
            cleanIfOpened(previous);
        }
        updateBackCallback();
    }

    /**
     * Shows c as the current screen; the previous one goes on the back stack.
     */
    @Override
    protected void showComponent(UIComponent c) {
        // A null component or the current one is ignored, so the same screen is never pushed on
        // top of itself.
        if (c == null || c == currentScreen) {
            return;
        }
        if (currentScreen != null) {
            backStack.push(currentScreen);
        }
        display(c);
        // Collapses an expanded player so the newly opened screen is visible.
        if (slidingLayout != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        updateBackCallback();
    }

    private void display(UIComponent screen) {
        currentScreen = screen;
        // The container holds only the current screen's view.
        screenContainer.removeAllViews();
        View screenView = screen.getView();
        detach(screenView);
        screenContainer.addView(screenView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Only entries paired with configured screens are restyled; a screen opened through
        // showComponent matches none, so every entry is drawn plain.
        for (int i = 0; i < screenEntries.size(); i++) {
            TextView entry = screenEntries.get(i);
            boolean selected = screens.get(i) == screen;
            entry.setTextColor(selected ? accentColor : textColor);
            entry.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void onBack() {
        // Back first collapses an expanded or anchored player; the stack is popped only on a later
        // press once the panel is collapsed.
        if (isPanelExpanded()) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (!backStack.isEmpty()) {
            // The screen being left is cleaned after the previous one is shown, and only when it
            // is not a configured screen.
            UIComponent popped = currentScreen;
            display(backStack.pop());
            cleanIfOpened(popped);
        }
        updateBackCallback();
    }

    private boolean isPanelExpanded() {
        if (slidingLayout == null) {
            return false;
        }
        SlidingUpPanelLayout.PanelState state = slidingLayout.getPanelState();
        // ANCHORED counts as expanded, so back collapses an anchored panel too.
        return state == SlidingUpPanelLayout.PanelState.EXPANDED || state == SlidingUpPanelLayout.PanelState.ANCHORED;
    }

    /**
     * Back is handled here only while there is a player to collapse or a screen to pop.
     */
    private void updateBackCallback() {
        if (backCallback != null) {
            // Enabled while either a screen can be popped or the panel can be collapsed; otherwise
            // back goes to the next handler.
            backCallback.setEnabled(!backStack.isEmpty() || isPanelExpanded());
        }
    }

    /**
     * Cleans a screen opened through showComponent; configured screens stay for reuse.
     */
    private void cleanIfOpened(UIComponent component) {
        // Configured screens are kept so their navigation entries can show them again; they are
        // cleaned only in clean().
        if (component != null && !screens.contains(component)) {
            component.clean();
        }
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    public String getTYPENAME() {
        return TYPENAME;
    }

    @Override
    public void clean() {
        // Registrations are released before the components are cleaned.
        super.clean();
        if (actionSubscription != null) {
            actionSubscription.unsubscribe();
            actionSubscription = null;
        }
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
        if (slidingLayout != null) {
            if (panelStateListener != null) {
                slidingLayout.removePanelSlideListener(panelStateListener);
            }
            if (player instanceof SlidingUpPanelLayout.PanelSlideListener) {
                slidingLayout.removePanelSlideListener((SlidingUpPanelLayout.PanelSlideListener) player);
            }
        }
        panelStateListener = null;

        // Configured screens taken from the stack here are left for the screens loop below, so
        // each one is cleaned once.
        while (!backStack.isEmpty()) {
            cleanIfOpened(backStack.pop());
        }
        cleanIfOpened(currentScreen);
        currentScreen = null;
        for (UIComponent screen : screens) {
            screen.clean();
        }
        screens.clear();
        screenEntries.clear();
        // The player is cleaned last and dropped.
        if (player != null) {
            player.clean();
            player = null;
        }
    }
}
