/*
 * Lets the user pick one of five colour sets and a region. A colour click writes four colours to
 * AppPrefs, marks only that set in the shared colors list and recolours this screen's toolbar at
 * once. Region radio buttons are built from the paired countryCodes and languageCodes arrays, and
 * a click on a different region saves it and rebuilds the genre catalogue through dataManager.
 * onCreate sets the content view before setupColors and setupRegions, since both look up views in
 * it.
 */
package music.free.utubemp3music.player;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import music.free.utubemp3music.player.model.ColorObject;
import music.free.utubemp3music.player.model.GenreObject;

import unnamed.AppPrefs;
import unnamed.AppSettings;
import unnamed.ColorAdapter;

/**
 * Theme colour and region. MainActivity finished itself when it opened this screen, so leaving
 * starts a fresh one.
 */
public class SettingActivity extends DBFragmentActivity {

    public static final String TAG = SettingActivity.class.getSimpleName();

    private ArrayList<ColorObject> colors;

    private ColorAdapter colorAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        setupToolbar(R.string.title_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.tv_theme_color)).setTypeface(boldFont);
        ((TextView) findViewById(R.id.tv_region)).setTypeface(boldFont);

        setupColors();
        setupRegions();
    }

    private void setupColors() {
        // The first set is the app's default theme; the theme colour follows the accent.
        int accent = ContextCompat.getColor(this, R.color.colorAccent);
        colors = new ArrayList<ColorObject>();
        colors.add(new ColorObject(ContextCompat.getColor(this, R.color.colorPrimary), accent,
                ContextCompat.getColor(this, R.color.colorPrimaryDark), accent));
        colors.add(new ColorObject(Color.parseColor("#F44336"), Color.parseColor("#FFC107"),
                Color.parseColor("#D32F2F"), Color.parseColor("#FFC107")));
        colors.add(new ColorObject(Color.parseColor("#009688"), Color.parseColor("#FF5722"),
                Color.parseColor("#00796B"), Color.parseColor("#FF5722")));
        colors.add(new ColorObject(Color.parseColor("#9C27B0"), Color.parseColor("#00E676"),
                Color.parseColor("#7B1FA2"), Color.parseColor("#00E676")));
        colors.add(new ColorObject(Color.parseColor("#607D8B"), Color.parseColor("#FF9800"),
                Color.parseColor("#455A64"), Color.parseColor("#FF9800")));

        // Sets are matched on main colour alone, so a saved colour that equals none of the five
        // leaves every set unselected.
        int mainColor = AppPrefs.getMainColor(this);
        for (ColorObject color : colors) {
            color.setSelect(color.getMainColor() == mainColor);
        }

        colorAdapter = new ColorAdapter(this, colors);
        colorAdapter.setListener(new ColorAdapter.OnColorClickListener() {
            @Override
            public void onColorClick(ColorObject color) {
                // All four values come from the one clicked set; other screens get the new colours
                // only from AppPrefs when they are built, as SleepModeActivity's onCreate does.
                AppPrefs.setMainColor(SettingActivity.this, color.getMainColor());
                AppPrefs.setMainColorAccent(SettingActivity.this, color.getAccentColor());
                AppPrefs.setMainColorDark(SettingActivity.this, color.getDarkColor());
                AppPrefs.setThemeColor(SettingActivity.this, color.getThemeColor());
                // Compares by reference, so exactly the clicked set ends up selected and every
                // other is cleared.
                for (ColorObject item : colors) {
                    item.setSelect(item == color);
                }
                colorAdapter.notifyDataSetChanged();
                // Only this toolbar changes right away.
                findViewById(R.id.toolbar).setBackgroundColor(color.getMainColor());
            }
        });
        ((GridView) findViewById(R.id.grid_colors)).setAdapter(colorAdapter);
    }

    private void setupRegions() {
        RadioGroup regionGroup = (RadioGroup) findViewById(R.id.group_region);
        // Read once here to pick the initially checked button; the match is case-insensitive.
        String current = AppSettings.getRegionCode(this);
        // countryCodes and languageCodes are paired by index: each country is named in its own
        // language.
        for (int i = 0; i < countryCodes.length; i++) {
            final String code = countryCodes[i];
            RadioButton button = new RadioButton(this);
            // An empty language with the country code gives a country-only Locale, and its display
            // name is rendered in the paired language tag.
            button.setText(new Locale("", code).getDisplayCountry(Locale.forLanguageTag(languageCodes[i])));
            button.setTypeface(regularFont);
            // A click listener rather than the group's checked-change listener, so the setChecked
            // call below never starts a reload; only a user tap reaches selectRegion.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectRegion(code);
                }
            });
            regionGroup.addView(button);
            // Checked after adding, once the group has given the button an id and tracks it.
            button.setChecked(code.equalsIgnoreCase(current));
        }
    }

    /**
     * Saves the region and reloads that region's genre catalogue; loadGenres only loads while the
     * catalogue is empty, so it is cleared first.
     */
    private void selectRegion(String code) {
        // Tapping the region already saved does nothing, so the catalogue is not cleared and
        // reloaded for no change.
        if (code.equalsIgnoreCase(AppSettings.getRegionCode(this)))
            return;
        AppSettings.setRegionCode(this, code);
        ArrayList<GenreObject> genres = dataManager.getGenreMusic();
        // The catalogue may not exist yet; in that case loadGenres runs without a clear.
        if (genres != null)
            genres.clear();
        dataManager.loadGenres(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so the toolbar arrow and the back key both start
            // MainActivity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // MainActivity is started before this screen finishes, so a fresh main screen replaces it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
