/*
 * Loads the stored custom style-check patterns into a list it shares with the adapter, and writes
 * that list back to preferences each time the adapter reports an edit or a delete. The theme is
 * set before setContentView so the layout inflates with the day, night or abyss style. The add
 * button hands off to the adapter and the help button opens the pattern help screen.
 */
package net.ia.iawriter.x.stylecheck.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.utilities.WriterActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * Hosts CustomPatternAdapter, reached from the settings entry setting.custompatterns. Every change
 * is saved as a JSON array under CUSTOM_PATTERNS_KEY, where PatternExpanderManager reads it; blank
 * rows are left out, since the pattern compiler cannot take them. Settings' Done makes the saved
 * list take effect.
 */
public class CustomPatternActivity extends WriterActivity implements CustomPatternAdapter.OnCustomPatternChangeListener {

    private SharedPreferences mSharedPref;
    private List<String> mPatterns;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WriterApplication application = (WriterApplication) getApplication();
        if (application.isNightMode()) {
            // Night mode has two themes; abyss is used only when selected, otherwise the plain
            // night theme.
            setTheme(application.isNightModeAbyssSelected() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight);
        } else {
            setTheme(R.style.WriterAppThemeDay);
        }
        setContentView(R.layout.activity_custom_patterns);

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as an empty array. The result is copied into an ArrayList because
        // Arrays.asList is fixed-size and rows must be added and removed.
        mPatterns = new ArrayList<>(Arrays.asList(new Gson().fromJson(mSharedPref.getString("CUSTOM_PATTERNS_KEY", "[]"), String[].class)));
        // The same list object goes to the adapter, so a save from onDelete sees its changes.
        CustomPatternAdapter adapter = new CustomPatternAdapter(this, this, mPatterns);
        RecyclerView list = findViewById(R.id.custom_pattern_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        findViewById(R.id.custom_pattern_add).setOnClickListener(v -> adapter.addNewRule());
        findViewById(R.id.custom_pattern_help).setOnClickListener(v -> startActivity(new Intent(this, StyleCheckCustomPatternHelpActivity.class)));
    }

    @Override
    public void onDelete(String pattern, int position) {
        // The pattern and position are ignored; the whole shared list is saved, so it must already
        // reflect the deletion.
        onPatternChanged(mPatterns);
    }

    @Override
    public void onPatternChanged(List<String> patterns) {
        // Blank means null, empty or only whitespace, so a list of "very", "  " and "" is saved as
        // just "very". Only the saved copy is filtered; the list passed in keeps its blank rows
        // for editing.
        List<String> kept = patterns.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        mSharedPref.edit().putString("CUSTOM_PATTERNS_KEY", new Gson().toJson(kept)).apply();
    }
}
