/*
 * A component description read from the UI config: its typename and its attributes. The
 * attributes "params" and "private_params" hold the nested descriptions that a component reads
 * its settings from.
 */
package com.fenvitor.player.library.ui.engine;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All attributes live in one HashMap, so setting a name again replaces its earlier value.
 */
public class UIObject {

    private final Map<String, Attribute> attributes = new HashMap<>();

    public UIObject(String typename, UIComponent parent) {
        // The typename is kept as an ordinary attribute, so a later setAttribute("typename", ...)
        // changes what getTypename returns.
        setAttribute("typename", typename);
    }

    public String getTypename() {
        Attribute typename = getAttribute("typename");
        return typename != null ? String.valueOf(typename.getValue()) : null;
    }

    public Attribute getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, new Attribute(value));
    }

    public UIObject getParams() {
        return getNested("params");
    }

    public UIObject getPrivateParams() {
        return getNested("private_params");
    }

    /**
     * Returns the stored nested object so callers can write into it. When the attribute is missing
     * or holds something other than a UIObject, an empty UIObject replaces it first, so
     * getParams().setAttribute("title", t) lands in the object kept under "params".
     */
    private UIObject getNested(String name) {
        Attribute attribute = getAttribute(name);
        if (attribute == null || !(attribute.getValue() instanceof UIObject)) {
            setAttribute(name, new UIObject(null, null));
        }
        return (UIObject) getAttribute(name).getValue();
    }

    public static UIObject fromJson(JSONObject json) {
        // optString with a null fallback gives null when the JSON has no "typename"; when it has
        // one, the loop below sets the same key again.
        UIObject uiObject = new UIObject(json.optString("typename", null), null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            uiObject.setAttribute(key, fromJsonValue(json.opt(key)));
        }
        return uiObject;
    }

    /**
     * Converts recursively: a JSON object becomes a UIObject and an array becomes an ArrayList of
     * converted elements, so [1, {"a":2}] becomes a list of 1 and a UIObject. Strings, numbers,
     * booleans and JSONObject.NULL pass through unchanged.
     */
    private static Object fromJsonValue(Object value) {
        if (value instanceof JSONObject) {
            return fromJson((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJsonValue(array.opt(i)));
            }
            return list;
        }
        return value;
    }

    /** One attribute value: a String, Boolean, Number, UIObject or List. */
    public static class Attribute {
        private final Object value;

        Attribute(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }
}
