/*
 * Supplies a one-row popup menu of three buttons that shrink, reset or enlarge the editor font
 * size, kept as an integer step from 1 to 13 with 6 as the default. The step is read from the
 * shared preference setting.fontSize when the adapter is built and held in the fontSize field,
 * which all three click listeners update. Each change goes through applyFontSize, which stores the
 * new step, resizes the editor text, recomputes the character width and reparses the markdown. A
 * button whose action would do nothing at the current step is drawn grey; the others use the day
 * or night text color fixed at construction.
 */
package net.ia.iawriter.x.editor;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import androidx.appcompat.content.res.AppCompatResources;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.utilities.TypographyHelper;

public class PopUpAdapter extends BaseAdapter {


    private WriterApplication mApplication;
    private WriterEditText mEditor;
    private TypographyHelper mTypographyHelper;
    /**
     * Current size step, kept between 1 and 13 by the listeners and shared by the listeners of
     * every view this adapter returns.
     */
    private int fontSize;
    private boolean isDayMode;

    PopUpAdapter(WriterApplication application, WriterEditText editor, TypographyHelper typographyHelper) {
        mEditor = editor;
        mApplication = application;
        mTypographyHelper = typographyHelper;
        // A missing setting reads as "0", which is turned into the default step 6 before parsing.
        String storedFontSize = ((WriterApplication) WriterApplication.getContext()).mSharedPref.getString("setting.fontSize", "0");
        if ("0".equals(storedFontSize))
            storedFontSize = "6";
        fontSize = Integer.parseInt(storedFontSize);
        // Day mode means neither night theme is selected. It is fixed for the adapter's lifetime,
        // so a theme change needs a new adapter to get matching text colors.
        isDayMode = !application.isNightModeAbyssSelected() && !application.isNightMode();
    }

    @Override
    public int getCount() {
        // The whole button row is a single item, so getItem and getItemId return placeholder
        // values.
        return 1;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call instead of reusing the passed view, and the
        // listeners below capture these button instances.
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.horizontal_menu_layout, viewGroup, false);

        Button smallFontSizeButton = view.findViewById(R.id.small_font_size_button);
        Button mediumFontSizeButton = view.findViewById(R.id.medium_font_size_button);
        Button largeFontSizeButton = view.findViewById(R.id.large_font_size_button);

        View.OnClickListener decreaseFontSizeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // Decrease stops at 1, and the pre-decrement passes the new value, e.g. 7 becomes
                // "6". After it, small turns grey at 1, medium turns grey only when the step lands
                // on 6, and large gets its normal color back because the step is now below 13.
                if (fontSize > 1) {
                    applyFontSize("" + --fontSize);
                }
                if (fontSize == 1) {
                    smallFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, R.color.iconic_gray_night));
                }
                if (isDayMode) {
                    mediumFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, fontSize != 6 ? R.color.editor_text_day : R.color.iconic_gray_night));
                    largeFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, R.color.editor_text_day));
                } else {
                    mediumFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, fontSize != 6 ? R.color.editor_text_night : R.color.iconic_gray_night));
                    largeFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, R.color.editor_text_night));
                }
            }
        };

        View.OnClickListener resetFontSizeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset only acts away from 6; since 6 is neither limit, small and large both get
                // their normal color back.
                if (fontSize != 6) {
                    fontSize = 6;
                    applyFontSize("" + fontSize);
                    if (fontSize == 6)
                        mediumFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, R.color.iconic_gray_night));
                    if (isDayMode) {
                        smallFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, R.color.editor_text_day));
                        largeFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, R.color.editor_text_day));
                    } else {
                        smallFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, R.color.editor_text_night));
                        largeFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, R.color.editor_text_night));
                    }
                }
            }
        };

        View.OnClickListener increaseFontSizeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Increase stops at 13, e.g. 12 becomes 13 and greys large, while 5 becomes 6 and
                // greys medium. Small is restored because the step is now above 1.
                if (fontSize < 13) {
                    applyFontSize("" + ++fontSize);
                }
                if (fontSize == 13)
                    largeFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, R.color.iconic_gray_night));
                if (fontSize == 6)
                    mediumFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, R.color.iconic_gray_night));
                if (isDayMode) {
                    smallFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, R.color.editor_text_day));
                    mediumFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, fontSize != 6 ? R.color.editor_text_day : R.color.iconic_gray_night));
                } else {
                    smallFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, R.color.editor_text_night));
                    mediumFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, fontSize != 6 ? R.color.editor_text_night : R.color.iconic_gray_night));
                }
            }
        };

        smallFontSizeButton.setOnClickListener(decreaseFontSizeListener);
        mediumFontSizeButton.setOnClickListener(resetFontSizeListener);
        largeFontSizeButton.setOnClickListener(increaseFontSizeListener);

        // Initial greying: 1 greys small, 13 greys large, and 6 greys medium.
        switch (fontSize) {
            // Any other step leaves all three buttons in their layout colors.
            case 1:
                smallFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, R.color.iconic_gray_night));
                break;
            case 13:
                largeFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, R.color.iconic_gray_night));
                break;
            case 6:
                mediumFontSizeButton.setTextColor(AppCompatResources.getColorStateList(mApplication, R.color.iconic_gray_night));
                break;
        }

        return view;
    }

    /**
     * The new step arrives as a string, matching how setting.fontSize is stored. commit() writes
     * synchronously, and the preference is saved before the editor size is taken from
     * getEditorFontSize.
     */
    private void applyFontSize(String size) {
        SharedPreferences.Editor sPrefEditor = ((WriterApplication) WriterApplication.getContext()).mSharedPref.edit();
        sPrefEditor.putString("setting.fontSize", size);
        sPrefEditor.commit();
        int textSize = mTypographyHelper.getEditorFontSize();
        mEditor.setTextSize(textSize);

        // "iA Writer" has 9 characters, so its measured width over 9 is the average character
        // width in pixels, truncated, e.g. 94.5 becomes 10. It is measured after setTextSize, so
        // it reflects the new size.
        int characterWidth = (int) (mEditor.getPaint().measureText("iA Writer") / 9f);
        mTypographyHelper.setCharacterWidth(characterWidth);
        // The markdown parser then runs over the whole text, from offset 0 to its length.
        mApplication.mMarkdownParser.parseArea(mEditor.getText(), 0, mEditor.getText().length());
    }
}
