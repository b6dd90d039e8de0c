/*
 * Loads four monospace typefaces from the app's assets and works out editor typography for the
 * current screen: a font size in sp and a horizontal margin in px. Both calculations take a fresh
 * DeviceMetrics snapshot from the active activity, or from the application when no activity is
 * registered. The margin also depends on mCharacterWidth, which callers set through
 * setCharacterWidth; until then it is 0 and only the percentage margin applies. Two span classes
 * either apply one of the typefaces or draw text shifted left by its own width.
 */
package net.ia.iawriter.x.utilities;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.text.DecimalFormat;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.markdown.MDSpan;

public class TypographyHelper {
    /**
     * Characters per line that the margin calculation aims for once a character width is known.
     */
    private static final int MAX_LINE_CHARS = 66;

    public Typeface iAWriterMonoSpaceBold;
    public Typeface iAWriterMonoSpaceBoldItalic;
    public Typeface iAWriterMonoSpaceItalic;
    public Typeface iAWriterMonoSpaceRegular;
    /**
     * Pixel width of one monospace character. It stays 0 until setCharacterWidth is called, and
     * while it is 0 the line-centring branch in getIdealMarginSize never runs.
     */
    public int mCharacterWidth = 0;

    private WriterApplication mApplication;

    /**
     * The typefaces are loaded through the static application context rather than the passed
     * application; mApplication is kept only to look up the active activity.
     */
    public TypographyHelper(WriterApplication application) {
        mApplication = application;
        iAWriterMonoSpaceBold = Typeface.createFromAsset(WriterApplication.getContext().getAssets(),
                "iAWriterMonoS-Bold.ttf");
        iAWriterMonoSpaceBoldItalic = Typeface.createFromAsset(WriterApplication.getContext().getAssets(),
                "iAWriterMonoS-BoldItalic.ttf");
        iAWriterMonoSpaceItalic = Typeface.createFromAsset(WriterApplication.getContext().getAssets(),
                "iAWriterMonoS-Italic.ttf");
        iAWriterMonoSpaceRegular = Typeface.createFromAsset(WriterApplication.getContext().getAssets(),
                "iAWriterMonoS-Regular.ttf");
    }

    private boolean isPortraitOriented() {
        return WriterApplication.getContext().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns the editor text size in sp. Setting "0" is derived from the physical screen size,
     * "1" to "13" read dimension resources, and any other value uses the medium dimension.
     * getDimension returns pixels, so dividing by scaledDensity converts back to sp; the cast
     * truncates, so 24.0 px at scaledDensity 1.5 gives 16.
     */
    public int getEditorFontSize() {
        int fontSize;

        Context activity = mApplication.getActiveActivity();

        if (activity == null) {
            activity = mApplication;
        }

        TypographyHelper.DeviceMetrics metrics = new TypographyHelper.DeviceMetrics(activity);

        // The preference is stored as a string; when it has never been set, the default "0"
        // selects automatic sizing.
        String sizeCategory = ((WriterApplication) WriterApplication.getContext()).mSharedPref
                .getString("setting.fontSize", "0");

        switch (sizeCategory) {
            case "0":
                // Automatic size derived from the physical screen diagonal
                double fontSizePoint =
                        (0.3348) + ((0.00631776 * (metrics.mDiagonalCm - 17.84)));
                // fontSizePoint is a height in cm that grows linearly with the diagonal, giving
                // 0.3348 cm at a 17.84 cm diagonal. Dividing by one pixel's height in cm gives
                // pixels, and dividing by density gives dp. For example, 0.3348 / 0.0065 is about
                // 51.5 px, and divided by density 2 that is 25.75, which rounds to 26.
                fontSize = (int) (Math.round(fontSizePoint / metrics.mPixelHeightCm / metrics.mDensity));
                break;

            case "1":
                fontSize = (int) (activity.getResources().getDimension(R.dimen.font_size_small_1) / metrics.mScaledDensity);
                break;

            case "2":
                fontSize = (int) (activity.getResources().getDimension(R.dimen.font_size_small_2) / metrics.mScaledDensity);
                break;

            case "3":
                fontSize = (int) (activity.getResources().getDimension(R.dimen.font_size_small_3) / metrics.mScaledDensity);
                break;

            case "4":
                fontSize = (int) (activity.getResources().getDimension(R.dimen.font_size_small_4) / metrics.mScaledDensity);
                break;

            case "5":
                fontSize = (int) (activity.getResources().getDimension(R.dimen.font_size_small_5) / metrics.mScaledDensity);
                break;

            case "6":
                fontSize = (int) (activity.getResources().getDimension(R.dimen.font_size_medium) / metrics.mScaledDensity);
                break;

            case "7":
                fontSize = (int) (activity.getResources().getDimension(R.dimen.font_size_large_7) / metrics.mScaledDensity);
                break;

            case "8":
                fontSize = (int) (activity.getResources().getDimension(R.dimen.font_size_large_8) / metrics.mScaledDensity);
                break;

            case "9":
                fontSize = (int) (activity.getResources().getDimension(R.dimen.font_size_large_9) / metrics.mScaledDensity);
                break;

            case "10":
                fontSize = (int) (activity.getResources().getDimension(R.dimen.font_size_large_10) / metrics.mScaledDensity);
                break;

            case "11":
                fontSize = (int) (activity.getResources().getDimension(R.dimen.font_size_large_11) / metrics.mScaledDensity);
                break;

            case "12":
                fontSize = (int) (activity.getResources().getDimension(R.dimen.font_size_large_12) / metrics.mScaledDensity);
                break;

            case "13":
                fontSize = (int) (activity.getResources().getDimension(R.dimen.font_size_large_13) / metrics.mScaledDensity);
                break;

            // Unrecognised settings fall back to the same medium size as "6".
            default:
                fontSize = (int) (activity.getResources().getDimension(R.dimen.font_size_medium) / metrics.mScaledDensity);
                break;

        }

        return fontSize;
    }

    /**
     * Returns the left or right margin in px. In portrait the smaller pixel dimension is taken as
     * the width, and in landscape the larger one, so the result holds even if the display metrics
     * report the sides swapped.
     */
    public int getIdealMarginSize() {
        ContextWrapper activity = mApplication.getActiveActivity();

        if (activity == null) {
            activity = mApplication;
        }

        TypographyHelper.DeviceMetrics metrics = new TypographyHelper.DeviceMetrics(activity);

        double screenWidth;

        // Calculate ideal page size
        if (isPortraitOriented()) {
            screenWidth = Math.min(metrics.mWidthPx, metrics.mHeightPx);
        } else {
            screenWidth = Math.max(metrics.mWidthPx, metrics.mHeightPx);
        }

        double lineWidth = mCharacterWidth * MAX_LINE_CHARS;
        double idealColumnWidth = 0;

        // The base margin is about 5.33% of the width when the smallest width is at least 600 dp,
        // and about 4.44% otherwise.
        if (metrics.mSmallestWidthDp >= 600) {
            idealColumnWidth = screenWidth * 0.053333;
        } else {
            idealColumnWidth = screenWidth * 0.044444;
        }

        // If a full 66-character line fits between the two base margins, the margins grow to
        // centre the line. For example, width 1600 px and character width 20 give a 1320 px line;
        // the base margin is about 85.3, so 1600 - 170.7 = 1429.3 is more than 1320, and the
        // margin becomes (1600 - 1320) / 2 = 140.
        if (lineWidth > 0 && (screenWidth - (idealColumnWidth * 2)) > lineWidth) {
            idealColumnWidth = (screenWidth - lineWidth) / 2;
        }

        // The cast truncates the margin to whole pixels.
        return (int) idealColumnWidth;
    }

    private void deviceReport() {
        // The report is logged at verbose level under the app's tag.
        Log.v("iA Writer", getDeviceReport());
    }

    /**
     * Builds a multi-line text report of the display metrics, listing height before width. It also
     * calls getEditorFontSize and getIdealMarginSize, and each of these builds its own
     * DeviceMetrics. The factor 0.393700787 converts cm to inches.
     */
    private String getDeviceReport() {
        ContextWrapper activity = mApplication.getActiveActivity();

        if (activity == null) {
            activity = mApplication;
        }

        DeviceMetrics metrics = new DeviceMetrics(activity);

        final DecimalFormat df = new DecimalFormat("#.##");
        String deviceReport =
                "# Device report\n" + "Device name: " + Build.MODEL + "\n" + "Physical screen size: " +
                        df.format(metrics.mHeightCm) + "x" + df.format(metrics.mWidthCm) + "cm" + "\n" +
                        "Physical screen diagonal: " + df.format(metrics.mDiagonalCm) + "cm" + " (" +
                        df.format(metrics.mDiagonalCm * 0.393700787) + "in" + ")" + "\n" + "Physical screen pixels: " +
                        Integer.toString(metrics.mHeightPx) + "x" + Integer.toString(metrics.mWidthPx) + "\n" +
                        "DP density: " + df.format(metrics.mDensity) + "\n" + "Logical screen pixels (dp scaled): " +
                        Integer.toString(metrics.mHeightDp) + "x" + Integer.toString(metrics.mWidthDp) + "\n" +
                        "SP density: " + df.format(metrics.mScaledDensity) + "\n" +
                        "Logical screen pixels (sp scaled): " + Integer.toString(metrics.mHeightSp) + "x" +
                        Integer.toString(metrics.mWidthSp) + "\n" + "Target text size: " + getEditorFontSize() + "sp" +
                        "\n" + "Ideal margin size: " + getIdealMarginSize() + "px" + "\n" + "file.encoding: " +
                        System.getProperty("file.encoding") + "\n";

        return deviceReport;
    }

    /**
     * The new width takes effect on the next call to getIdealMarginSize; nothing is recalculated
     * here.
     */
    public void setCharacterWidth(int characterWidth) {
        mCharacterWidth = characterWidth;
    }

    /**
     * Snapshot of the context's display metrics at construction, in px, dp and sp, plus physical
     * sizes in cm derived from xdpi and ydpi.
     */
    public class DeviceMetrics {
        public double mDensity;

        public double mDiagonalCm;
        public double mHeightCm;
        public double mWidthCm;
        public int mHeightPx;
        public int mWidthPx;
        public int mHeightDp;
        public int mWidthDp;
        public double mPixelHeightCm;
        public double mPixelWidthCm;
        public int mSmallestWidthDp;

        public double mScaledDensity;
        public int mHeightSp;
        public int mWidthSp;

        DeviceMetrics(Context c) {
            WindowManager windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay();

            DisplayMetrics dm = c.getResources().getDisplayMetrics();

            mDensity = dm.density;
            mScaledDensity = dm.scaledDensity;

            mWidthPx = dm.widthPixels;
            mHeightPx = dm.heightPixels;

            // Dividing px by density gives dp, and the cast truncates toward zero.
            mWidthDp = (int) (mWidthPx / dm.density);
            mHeightDp = (int) (mHeightPx / dm.density);

            mWidthSp = (int) (mWidthPx / dm.scaledDensity);
            mHeightSp = (int) (mHeightPx / dm.scaledDensity);

            // Pixels / dpi gives inches, converted to centimetres
            mWidthCm = (mWidthPx / dm.xdpi) / 0.393700787;
            mHeightCm = (mHeightPx / dm.ydpi) / 0.393700787;

            // The diagonal follows Pythagoras, so a 6 x 8 cm screen gives 10 cm; getEditorFontSize
            // uses this value in its automatic size.
            mDiagonalCm = Math.sqrt(Math.pow(mWidthCm, 2) + Math.pow(mHeightCm, 2));

            // Physical size of a single pixel in cm, which the automatic font size uses to turn a
            // height in cm into pixels.
            mPixelWidthCm = mWidthCm / mWidthPx;
            mPixelHeightCm = mHeightCm / mHeightPx;

            // Smallest screen side in dp, which getIdealMarginSize compares against 600.
            mSmallestWidthDp = (int) Math.min(mHeightPx / dm.density, mWidthPx / dm.density);

            // If this is the Nexus 4, set the physical dimensions manually
            if (Build.MODEL.equals("Nexus 4")) {
                mHeightCm = 11.16;
                mWidthCm = 6.10;
                mDiagonalCm = 11.85;

                // The per-pixel sizes are recomputed so they match the overridden cm values; the
                // pixel, dp and sp fields keep their measured values.
                mPixelHeightCm = mHeightCm / mHeightPx;
                mPixelWidthCm = mWidthCm / mWidthPx;
            }
        }
    }

    /**
     * getSize returns 0, so the span takes no horizontal space in layout. draw then paints the
     * text so that it ends at x, hanging to the left of its position: text measuring 30.4 px drawn
     * at x = 100 rounds to 30 and starts at 70.
     */
    public static class WriterReplacementSpan extends ReplacementSpan implements MDSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return 0;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            int textSize = Math.round(paint.measureText(text, start, end));

            // Draw the text shifted left by its own width
            canvas.drawText(text, start, end, x - textSize, y, paint);
        }
    }

    /**
     * Sets the same typeface for measuring and for drawing, so the widths used in layout match the
     * glyphs that are painted.
     */
    public static class CustomTypefaceSpan extends MetricAffectingSpan implements MDSpan {
        private final Typeface mTypeface;

        public CustomTypefaceSpan(Typeface type) {
            mTypeface = type;
        }

        @Override
        public void updateMeasureState(TextPaint p) {
            p.setTypeface(mTypeface);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(mTypeface);
        }
    }
}
