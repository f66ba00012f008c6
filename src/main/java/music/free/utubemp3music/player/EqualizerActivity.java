/*
 * Shows and edits the equalizer, bass boost, virtualizer and preset reverb settings. onCreate
 * builds each group of controls while isUpdatingViews is set, so the values loaded into them are
 * not saved back. After that, each listener writes the new value to AppPrefs and, when
 * PlaybackManager holds a live effect, applies it there too, only logging failures. saveEqualizer
 * saves the band levels and the preset index together, where the index presetCount stands for
 * custom levels. When nothing is playing, the preset names, bands and preset levels are read from
 * a short-lived Equalizer on session 0.
 */
package music.free.utubemp3music.player;

import android.graphics.Typeface;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdedor.counter.view.CheckBox;

import unnamed.AppPrefs;
import unnamed.PlaybackManager;
import unnamed.PresetNameAdapter;
import unnamed.StringUtils;

/**
 * Equalizer screen. Every change is saved through AppPrefs in the form MusicService reads when a
 * track starts, and is applied at once to the effects PlaybackManager holds while a track plays.
 */
public class EqualizerActivity extends AppCompatActivity {

    private Spinner presetSpinner;
    private Spinner reverbSpinner;
    /**
     * Stays empty unless setupEqualizer finds bands, so loops over the bars do nothing when no
     * equalizer could be made.
     */
    private SeekBar[] bandBars = new SeekBar[0];

    /**
     * The number of built-in presets, 0 if reading them failed; it is also the spinner index of
     * custom.
     */
    private short presetCount;
    /**
     * The lowest band level in millibels: a bar's progress plus minLevel gives the level, so with
     * a range of -1500..1500 a progress of 1000 means -500.
     */
    private short minLevel;
    // Index shown in the preset spinner; presetCount is the "custom" entry.
    private int currentPreset;
    /**
     * The reverb preset shown in its spinner, kept so that the spinner's repeated reports of the
     * same position are skipped.
     */
    private int currentReverb;
    // True while the screen fills its own controls, so their listeners save nothing.
    private boolean isUpdatingViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(AppPrefs.getMainColor(this));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_equalizer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The flag covers all four setups, but the spinners report their selection after layout,
        // when the flag is false again, so onItemSelected relies on currentPreset and
        // currentReverb instead.
        isUpdatingViews = true;
        setupEnableBox();
        setupEqualizer();
        setupStrengthBars();
        setupReverb();
        isUpdatingViews = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only closes this screen; everything has already been saved as it changed.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupEnableBox() {
        CheckBox enableBox = (CheckBox) findViewById(R.id.cb_equalizer);
        enableBox.setChecked(AppPrefs.isEqualizerEnabled(this));
        enableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is saved first, so it still holds when no track is playing and every
                // effect is null.
                AppPrefs.setEqualizerEnabled(EqualizerActivity.this, isChecked);
                // The flag covers all four effects, as in MusicService.setupEqualizer.
                PlaybackManager manager = PlaybackManager.getInstance();
                setEnabled(manager.getEqualizer(), isChecked);
                setEnabled(manager.getBassBoost(), isChecked);
                setEnabled(manager.getVirtualizer(), isChecked);
                setEnabled(manager.getPresetReverb(), isChecked);
            }
        });
    }

    /**
     * Null effects are skipped, and an exception from setEnabled is only logged.
     */
    private void setEnabled(AudioEffect effect, boolean enabled) {
        if (effect != null) {
            try {
                effect.setEnabled(enabled);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the presets and bands from the playing equalizer, or from a temporary one on the
     * output mix (session 0) that is released at once. If neither can be made, only "custom" is
     * listed and there are no band bars.
     */
    private void setupEqualizer() {
        // These defaults are kept if the equalizer fails: only the custom name and no bands.
        String[] presetNames = new String[]{getString(R.string.equalizer_custom)};
        int[] centerFreqs = new int[0];
        short[] levels = null;
        short maxLevel = 0;
        Equalizer equalizer = PlaybackManager.getInstance().getEqualizer();
        Equalizer tempEqualizer = null;
        try {
            if (equalizer == null) {
                // Priority 0 on session 0 attaches the equalizer to the output mix; here it is
                // only read from, and finally releases it.
                tempEqualizer = new Equalizer(0, 0);
                equalizer = tempEqualizer;
            }
            short count = equalizer.getNumberOfPresets();
            // One extra slot at the end holds custom, so with 5 presets names has 6 entries and
            // custom sits at index 5, which equals presetCount.
            String[] names = new String[count + 1];
            for (short i = 0; i < count; i++) {
                names[i] = equalizer.getPresetName(i);
            }
            names[count] = presetNames[0];
            short bandCount = equalizer.getNumberOfBands();
            short[] range = equalizer.getBandLevelRange();
            int[] freqs = new int[bandCount];
            short[] bandLevels = new short[bandCount];
            for (short band = 0; band < bandCount; band++) {
                freqs[band] = equalizer.getCenterFreq(band);
                bandLevels[band] = equalizer.getBandLevel(band);
            }
            // The fields are set only after every read has succeeded, so a failure leaves
            // presetCount at 0 and no bands.
            presetCount = count;
            presetNames = names;
            minLevel = range[0];
            maxLevel = range[1];
            centerFreqs = freqs;
            // The playing equalizer shows what is heard; otherwise the saved levels are shown.
            levels = tempEqualizer == null ? bandLevels : savedLevels(bandCount);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (tempEqualizer != null) {
                tempEqualizer.release();
            }
        }

        String savedPreset = AppPrefs.getEqualizerPreset(this);
        // Custom is the default, and a saved number counts only if it is a valid preset index, so
        // a saved "7" with 5 presets shows custom.
        currentPreset = presetCount;
        if (StringUtils.isNumeric(savedPreset)) {
            short index = Short.parseShort(savedPreset);
            if (index >= 0 && index < presetCount) {
                currentPreset = index;
            }
        }
        presetSpinner = (Spinner) findViewById(R.id.sp_preset);
        setupSpinner(presetSpinner, presetNames, currentPreset);

        LinearLayout bandLayout = (LinearLayout) findViewById(R.id.layout_bands);
        bandBars = new SeekBar[centerFreqs.length];
        for (short band = 0; band < centerFreqs.length; band++) {
            TextView label = new TextView(this);
            // getCenterFreq returns milliHertz, so 60000 shows "60" Hz, while 14000000 becomes
            // 14000 Hz and shows 14 kHz; the integer division turns 3600000 into 3 kHz.
            int hz = centerFreqs[band] / 1000;
            label.setText(hz >= 1000 ? getString(R.string.equalizer_khz, hz / 1000)
                    : getString(R.string.equalizer_hz, hz));
            bandLayout.addView(label);

            final short bandIndex = band;
            SeekBar bar = new SeekBar(this);
            // SeekBar progress starts at 0, so the bar spans max minus min and its progress is
            // shifted by minLevel wherever it is read or set.
            bar.setMax(maxLevel - minLevel);
            // levels is never null here, because centerFreqs is non-empty only when the whole try
            // block completed.
            bar.setProgress(levels[band] - minLevel);
            bar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!isUpdatingViews) {
                        onBandChanged(bandIndex, (short) (progress + minLevel));
                    }
                }
            });
            bandLayout.addView(bar);
            bandBars[band] = bar;
        }
    }

    /**
     * The colon-separated levels saved by this screen, 0 (flat) for a band without one.
     */
    private short[] savedLevels(short bandCount) {
        short[] levels = new short[bandCount];
        // For example, a saved "300:0:500" with 5 bands gives 300, 0, 500, 0 and 0, and any extra
        // saved entries beyond bandCount are ignored.
        String[] params = AppPrefs.getEqualizerParam(this).split(":");
        for (int i = 0; i < bandCount && i < params.length; i++) {
            if (StringUtils.isNumeric(params[i])) {
                levels[i] = Short.parseShort(params[i]);
            }
        }
        return levels;
    }

    private void setupSpinner(final Spinner spinner, String[] names, int selection) {
        PresetNameAdapter adapter = new PresetNameAdapter(this, R.layout.item_preset_name, names,
                Typeface.DEFAULT);
        // The adapter's drop-down rows take the clicks, so the chosen row is selected here and
        // handled by onItemSelected.
        adapter.setListener(new PresetNameAdapter.OnPresetClickListener() {
            @Override
            public void onPresetClick(int index) {
                spinner.setSelection(index);
            }
        });
        spinner.setAdapter(adapter);
        spinner.setSelection(selection);
        spinner.setOnItemSelectedListener(spinnerListener);
    }

    /**
     * This is a field initialised when the activity is constructed, so it already exists when
     * setupSpinner attaches it in onCreate.
     */
    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner also reports its first layout and setSelection calls from this screen;
            // only a real change is handled.
            if (parent == presetSpinner && position != currentPreset) {
                onPresetSelected(position);
            } else if (parent == reverbSpinner && position != currentReverb) {
                currentReverb = position;
                // The reverb index is saved even when no PresetReverb is live, so it takes effect
                // when a track next starts.
                AppPrefs.setReverb(EqualizerActivity.this, (short) position);
                PresetReverb presetReverb = PlaybackManager.getInstance().getPresetReverb();
                if (presetReverb != null) {
                    try {
                        presetReverb.setPreset((short) position);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * A preset is applied and its band levels are saved too, so "custom" later starts from them.
     * "Custom" applies the levels of the bars.
     */
    private void onPresetSelected(int position) {
        currentPreset = position;
        // A built-in preset moves the bars to its levels while the flag is set, so their listeners
        // do not turn the move into a custom change.
        if (position < presetCount) {
            short[] levels = usePreset((short) position);
            if (levels != null) {
                isUpdatingViews = true;
                for (int band = 0; band < bandBars.length && band < levels.length; band++) {
                    bandBars[band].setProgress(levels[band] - minLevel);
                }
                isUpdatingViews = false;
            }
        } else {
            // Custom pushes the current bar levels to the live equalizer; when none is playing,
            // only the save below happens.
            Equalizer equalizer = PlaybackManager.getInstance().getEqualizer();
            if (equalizer != null) {
                try {
                    for (short band = 0; band < bandBars.length; band++) {
                        equalizer.setBandLevel(band, (short) (bandBars[band].getProgress() + minLevel));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Both kinds of choice end by saving the bar levels together with the new index.
        saveEqualizer();
    }

    /**
     * Applies the preset to the playing equalizer, or to a temporary (disabled, so silent) one,
     * and returns its band levels; null if that fails.
     */
    private short[] usePreset(short preset) {
        Equalizer equalizer = PlaybackManager.getInstance().getEqualizer();
        Equalizer tempEqualizer = null;
        try {
            if (equalizer == null) {
                tempEqualizer = new Equalizer(0, 0);
                equalizer = tempEqualizer;
            }
            equalizer.usePreset(preset);
            // Levels are read for as many bands as there are bars, which is the band count that
            // setupEqualizer used.
            short[] levels = new short[bandBars.length];
            for (short band = 0; band < levels.length; band++) {
                levels[band] = equalizer.getBandLevel(band);
            }
            return levels;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (tempEqualizer != null) {
                tempEqualizer.release();
            }
        }
        return null;
    }

    private void onBandChanged(short band, short level) {
        Equalizer equalizer = PlaybackManager.getInstance().getEqualizer();
        if (equalizer != null) {
            try {
                equalizer.setBandLevel(band, level);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Moved bands are custom: the preset count is the index MusicService does not use as a
        // preset, so it applies the saved levels.
        currentPreset = presetCount;
        // setSelection makes the spinner call onItemSelected, but because currentPreset already
        // equals presetCount, that call does nothing.
        presetSpinner.setSelection(presetCount);
        saveEqualizer();
    }

    private void saveEqualizer() {
        // For example, bars at 1200, 1500 and 1800 with a minLevel of -1500 are saved as
        // "-300:0:300".
        StringBuilder params = new StringBuilder();
        for (int band = 0; band < bandBars.length; band++) {
            if (band > 0) {
                params.append(':');
            }
            params.append(bandBars[band].getProgress() + minLevel);
        }
        AppPrefs.setEqualizerParam(this, params.toString());
        // The preset is saved as a decimal string, which setupEqualizer parses back with
        // Short.parseShort.
        AppPrefs.setEqualizerPreset(this, String.valueOf(currentPreset));
    }

    /**
     * Bass boost and virtualizer are saved as 0..100; MusicService applies 10 times that as the
     * strength (0..1000).
     */
    private void setupStrengthBars() {
        SeekBar bassBar = (SeekBar) findViewById(R.id.sb_bass_boost);
        SeekBar virtualizerBar = (SeekBar) findViewById(R.id.sb_virtualizer);
        bassBar.setProgress(AppPrefs.getBassBoost(this));
        virtualizerBar.setProgress(AppPrefs.getVirtualizer(this));
        SimpleSeekBarListener listener = new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isUpdatingViews) {
                    return;
                }
                PlaybackManager manager = PlaybackManager.getInstance();
                try {
                    // One listener serves both bars and tells them apart by view id.
                    if (seekBar.getId() == R.id.sb_bass_boost) {
                        // A progress of 55 is saved as 55 and applied to the live effect as a
                        // strength of 550.
                        AppPrefs.setBassBoost(EqualizerActivity.this, (short) progress);
                        BassBoost bassBoost = manager.getBassBoost();
                        if (bassBoost != null) {
                            bassBoost.setStrength((short) (10 * progress));
                        }
                    } else {
                        AppPrefs.setVirtualizer(EqualizerActivity.this, (short) progress);
                        Virtualizer virtualizer = manager.getVirtualizer();
                        if (virtualizer != null) {
                            virtualizer.setStrength((short) (10 * progress));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        bassBar.setOnSeekBarChangeListener(listener);
        virtualizerBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * The reverb entries follow the PresetReverb preset numbers, PRESET_NONE (0) to PRESET_PLATE.
     */
    private void setupReverb() {
        String[] names = getResources().getStringArray(R.array.equalizer_reverb_presets);
        currentReverb = AppPrefs.getReverb(this);
        // A saved value outside the names array falls back to PRESET_NONE, so no reverb is
        // applied.
        if (currentReverb < 0 || currentReverb >= names.length) {
            currentReverb = PresetReverb.PRESET_NONE;
        }
        reverbSpinner = (Spinner) findViewById(R.id.sp_reverb);
        setupSpinner(reverbSpinner, names, currentReverb);
    }

    /**
     * Lets the listeners override only onProgressChanged, ignoring touch start and stop.
     */
    private abstract static class SimpleSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
