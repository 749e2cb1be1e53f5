/*
 * Base of every screen and row of the UI engine. A component reads its settings from its params
 * (then from its parents' params), builds its view once in getView and can open another
 * component as the current screen of the root container.
 */
package com.fenvitor.player.library.ui.engine;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvitor.player.library.managers.application.ApplicationManager;
import com.fenvitor.player.library.managers.station.StationManager;
import com.fenvitor.playerlibrary.model.Station;

public abstract class UIComponent {

    /**
     * Uses the runtime subclass's name, so log lines show the concrete component.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * This is null until `getView` first runs.
     */
    protected View view;

    private final AppCompatActivity activity;
    private final UIComponent parent;
    private final FragmentManager fragmentManager;
    private final UIObject params;
    private final UIObject privateParams;
    /**
     * This is 0 until `setParentHeight` is called, so a percentage height resolves to 0 before
     * then.
     */
    private int parentHeight;

    public UIComponent(AppCompatActivity activity, UIComponent parent, FragmentManager fragmentManager,
                       UIObject params, UIObject privateParams) {
        this.activity = activity;
        this.parent = parent;
        this.fragmentManager = fragmentManager;
        // Missing params are replaced by a new UIObject built from null and the parent, so
        // `getParams` and `getPrivateParams` never return null.
        this.params = params != null ? params : new UIObject(null, parent);
        this.privateParams = privateParams != null ? privateParams : new UIObject(null, parent);
    }

    protected abstract View generateView();

    public abstract String getTYPENAME();

    /**
     * `generateView`, the background color and `onViewCreated` run only once. The color set here
     * overrides any background set in `generateView`, and `onViewCreated` can change it again.
     */
    public View getView() {
        if (view == null) {
            view = generateView();
            view.setBackgroundColor(getDefaultBackgroundColor());
            onViewCreated();
        }
        return view;
    }

    protected void onViewCreated() {
    }

    public void clean() {
    }

    public int getDefaultBackgroundColor() {
        return Color.TRANSPARENT;
    }

    public AppCompatActivity getContext() {
        return activity;
    }

    public LayoutInflater getLayoutInflater() {
        return activity.getLayoutInflater();
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public UIComponent getParent() {
        return parent;
    }

    public UIObject getParams() {
        return params;
    }

    public UIObject getPrivateParams() {
        return privateParams;
    }

    public String getTitle() {
        return getUIAttributeStringValue("title", "");
    }

    protected void log(String message) {
        Log.d(TAG, message);
    }

    public UIObject.Attribute getUIAttribute(String name) {
        // Looks in this component's params first, then up the parent chain; the first non-null
        // attribute wins. `privateParams` are not consulted.
        UIObject.Attribute attribute = params.getAttribute(name);
        if (attribute == null && parent != null) {
            return parent.getUIAttribute(name);
        }
        return attribute;
    }

    public String getUIAttributeStringValue(String name) {
        return getUIAttributeStringValue(name, null);
    }

    public String getUIAttributeStringValue(String name, String defaultValue) {
        UIObject.Attribute attribute = getUIAttribute(name);
        // An attribute found with a null value gives the default and does not fall back to the
        // parent.
        return attribute != null && attribute.getValue() != null ? attribute.getValue().toString() : defaultValue;
    }

    public boolean getUIAttributeBooleanValue(String name, boolean defaultValue) {
        String value = getUIAttributeStringValue(name);
        // `Boolean.parseBoolean` is true only for "true" in any letter case; "yes" gives false.
        // The default applies only when the value is absent.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public int getUIAttributeIntValue(String name, int defaultValue) {
        UIObject.Attribute attribute = getUIAttribute(name);
        // Only Number values are used; a string such as "12" gives the default.
        return attribute != null && attribute.getValue() instanceof Number
                ? ((Number) attribute.getValue()).intValue() : defaultValue;
    }

    public Integer getUIAttributeColorValue(String name) {
        UIObject.Attribute attribute = getUIAttribute(name);
        if (attribute == null || attribute.getValue() == null) {
            return null;
        }
        // A Number is taken as an ARGB int. Other values go through `Color.parseColor`, so
        // "#FF0000" gives 0xFFFF0000, and an unrecognized string throws IllegalArgumentException.
        if (attribute.getValue() instanceof Number) {
            return ((Number) attribute.getValue()).intValue();
        }
        return Color.parseColor(attribute.getValue().toString());
    }

    public int getColorUIAttribute(String name, int defaultValue) {
        Integer color = getUIAttributeColorValue(name);
        return color != null ? color : defaultValue;
    }

    public Station getStation() {
        // Resolves the single station loaded by StationManager, or null before its `init`.
        return StationManager.getInstance().getStation(ApplicationManager.getLastStationId());
    }

    public boolean getHideBanner() {
        return getUIAttributeBooleanValue("hide_banner", false);
    }

    public void setParentHeight(int parentHeight) {
        this.parentHeight = parentHeight;
    }

    public void setHeightSize(Size size) {
        // The size is resolved against `parentHeight`; for example, "50%" with parentHeight 800
        // gives 400. Nothing happens while the view has no layout params yet.
        ViewGroup.LayoutParams layoutParams = getView().getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = size.getPixels(parentHeight);
            getView().setLayoutParams(layoutParams);
        }
    }

    /** Shows the component that uiObject describes as the current screen of the root container. */
    public void openView(UIObject uiObject) {
        // Follows parents up to the root. The new component is created with the root as its parent
        // and handed to the root's `showComponent`.
        UIComponent root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        root.showComponent(UIComponentFactory.getUIComponent(uiObject.getTypename(), uiObject.getParams(),
                uiObject.getPrivateParams(), activity, root, fragmentManager));
    }

    /**
     * Does nothing in the base class, so only a root component that overrides it displays what
     * `openView` passes.
     */
    protected void showComponent(UIComponent component) {
    }
}
