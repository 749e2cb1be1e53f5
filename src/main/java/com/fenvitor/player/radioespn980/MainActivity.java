/*
 * The app's start: initialises the managers, builds the root component from the UI config in
 * assets/ui.json and shows its view.
 */
package com.fenvitor.player.radioespn980;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvitor.player.library.managers.GlideManager;
import com.fenvitor.player.library.managers.StringsManager;
import com.fenvitor.player.library.managers.entry.RecordingsManager;
import com.fenvitor.player.library.managers.entry.ShareManager;
import com.fenvitor.player.library.managers.favorites.FavoritesManager;
import com.fenvitor.player.library.managers.station.StationManager;
import com.fenvitor.player.library.ui.engine.UIComponent;
import com.fenvitor.player.library.ui.engine.UIComponentFactory;
import com.fenvitor.player.library.ui.engine.UIObject;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class MainActivity extends AppCompatActivity {

    private UIComponent root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Try-with-resources closes the asset stream once it is parsed. Any failure (missing file,
        // bad JSON or a manager init) becomes an IllegalStateException, so the app stops instead
        // of showing a partial UI.
        try (InputStream in = getAssets().open("ui.json")) {
            // Every manager is initialised before the factory builds any component.
            StringsManager.getInstance().init(this);
            StationManager.getInstance().init(this);
            GlideManager.init(this);
            RecordingsManager.getInstance().init(this);
            ShareManager.getInstance().init(this);
            FavoritesManager.getInstance().init(this);
            // The "\A" delimiter makes Scanner return the whole stream as one token. An empty file
            // makes next() throw, which the catch turns into the start failure.
            UIObject config = UIObject.fromJson(new JSONObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next()));
            // The root is built with a null parent, so it sits at the top of the component tree.
            root = UIComponentFactory.getUIComponent(config.getTypename(), config.getParams(), config.getPrivateParams(),
                    this, null, getSupportFragmentManager());
        } catch (Exception e) {
            throw new IllegalStateException("Could not start the app", e);
        }
        setContentView(root.getView());
    }

    @Override
    protected void onDestroy() {
        // The tree is cleaned before the activity is destroyed.
        root.clean();
        super.onDestroy();
    }
}
