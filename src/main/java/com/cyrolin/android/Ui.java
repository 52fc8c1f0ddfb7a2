/*
 * Builds the app's views in code and formats its lock times. Palette fixes a light or dark color
 * set from the night-mode configuration, and the factory helpers use it to create layouts, text,
 * rounded backgrounds and buttons. selectButton sets a button's selected look when it is created
 * and can be called again later to flip that look without rebuilding the button. The remaining and
 * unlockTime methods turn a lock's time into countdown and day-plus-time labels. Buddy is a custom
 * View that draws a fixed illustration on a 108-unit square, scaled to fit the view.
 */
package com.cyrolin.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class Ui {

    /**
     * All colors are final fields set once in the constructor, so a Palette keeps the theme that
     * was active when it was built; build a new one after a configuration change to pick up a
     * switch between light and dark.
     */
    public static final class Palette {
        public final boolean dark;
        public final int bg;
        public final int surface;
        public final int text;
        public final int muted;
        public final int line;
        public final int accent;
        public final int onAccent;
        public final int soft;
        public final int time;
        public final int error;

        public Palette(Context context) {
            // Only the night bits are compared, so both UI_MODE_NIGHT_NO and
            // UI_MODE_NIGHT_UNDEFINED give the light set.
            boolean nightMode = (context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            dark = nightMode;
            bg = color(nightMode ? "#231F2B" : "#FFF8EF");
            surface = color(nightMode ? "#302A3A" : "#FFFFFF");
            text = color(nightMode ? "#F2EAFA" : "#3B2C50");
            muted = color(nightMode ? "#C3B3D3" : "#786788");
            line = color(nightMode ? "#4B3E5A" : "#EDE2F5");
            accent = color(nightMode ? "#CAB0FF" : "#7150B3");
            onAccent = color(nightMode ? "#302046" : "#FFFFFF");
            soft = color(nightMode ? "#46365D" : "#EFE7FB");
            time = color(nightMode ? "#352B45" : "#F2EDFD");
            error = color(nightMode ? "#FFB6AD" : "#A43C36");
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a string it can't parse; the callers in
     * Palette pass only fixed literals.
     */
    public static int color(String value) {
        return Color.parseColor(value);
    }

    /**
     * Rounds to the nearest whole pixel, for example 3dp at density 2.75 gives 8.25 and so 8px,
     * while 48dp gives 132px.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Children are centered vertically, so items of different heights in a row share a middle
     * line.
     */
    public static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * sp goes to setTextSize, which treats it as scaled pixels. The bold flag picks the medium
     * font family with a NORMAL style instead of a bold style. Font padding is removed and 3dp of
     * extra line spacing is added, with the multiplier left at 1.0.
     */
    public static TextView text(Context context, String value, float sp, int color,
            boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(color);
        text.setIncludeFontPadding(false);
        text.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
                Typeface.NORMAL));
        text.setLineSpacing(dp(context, 3), 1.0f);
        return text;
    }

    /**
     * Returns a new drawable on each call, with the radius converted from dp to pixels for this
     * context.
     */
    public static GradientDrawable round(Context context, int fill, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * Removing the state list animator drops the default press elevation animation, and
     * setMinimumWidth(0) lets short labels end up narrower than the default button width. A null
     * action leaves the button with no click listener.
     */
    public static Button button(Context context, String label, Palette palette,
            boolean selected, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setPadding(dp(context, 12), dp(context, 11), dp(context, 12), dp(context, 11));
        button.setMinHeight(dp(context, 48));
        button.setMinimumWidth(0);
        button.setStateListAnimator(null);
        selectButton(button, palette, selected);
        if (action != null) button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Replaces the whole background each time it is called. When selected, the button gets an
     * accent fill with onAccent text; otherwise it gets a soft fill with accent text. The ripple
     * color is fixed and the same in both themes.
     */
    public static void selectButton(Button button, Palette palette, boolean selected) {
        button.setSelected(selected);
        button.setTextColor(selected ? palette.onAccent : palette.accent);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22555555),
                round(button.getContext(), selected ? palette.accent : palette.soft, 16), null));
    }

    /**
     * Adds a spacer 1px wide with a fixed height in dp, used to put vertical space between
     * children of a column.
     */
    public static void gap(Context context, LinearLayout parent, int heightDp) {
        View spacer = new View(context);
        parent.addView(spacer, new LinearLayout.LayoutParams(1, dp(context, heightDp)));
    }

    /**
     * Rounds up to whole seconds, so the label never shows 00:00:00 while time is left. For
     * example, 1 ms becomes 00:00:01, and 3,600,001 ms becomes 3601 s, which shows as 01:00:01. A
     * negative input such as -5000 gives -4 and is clamped to 0. Hours are not wrapped at 24, so
     * seven days shows as 168:00:00.
     */
    public static String remaining(long millis) {
        long seconds = Math.max(0, (millis + 999) / 1000);
        return String.format(Locale.ROOT, "%02d:%02d:%02d",
                seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Returns a day label, a space, then the time. The day is the localized today or tomorrow
     * string when it matches, otherwise a locale's best month-and-day pattern. Both checks use
     * Calendars in the default time zone.
     */
    public static String unlockTime(Context context, long wallMillis) {
        Context localized = AppLanguage.localized(context);
        Calendar target = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        target.setTimeInMillis(wallMillis);
        // Calendar.add carries across month and year ends, so tomorrow is correct on the last day
        // of the year.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        Locale locale = localized.getResources().getConfiguration().getLocales().get(0);
        String day = sameDay(target, today)
                ? localized.getString(R.string.today)
                : sameDay(target, tomorrow)
                ? localized.getString(R.string.tomorrow)
                : new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "MMMd"),
                        locale).format(new Date(wallMillis));
        // Follows the localized context's 24-hour setting. getBestDateTimePattern builds the
        // skeleton into a locale-specific pattern, which adds the locale's own am/pm marker for
        // hm.
        String use24Hour = DateFormat.is24HourFormat(localized) ? "Hm" : "hm";
        return day + " " + new SimpleDateFormat(
                DateFormat.getBestDateTimePattern(locale, use24Hour),
                locale).format(new Date(wallMillis));
    }

    /**
     * Two times are on the same day only when both year and day-of-year match, as read in each
     * Calendar's own time zone.
     */
    private static boolean sameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
                first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * paint and path are reused on every draw. Each drawing step resets the path and sets only the
     * paint properties it needs, so the order of the steps matters.
     */
    public static final class Buddy extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        public Buddy(Context context) {
            super(context);
            setContentDescription(AppLanguage.text(context, R.string.buddy_description));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Takes the shorter side so the art keeps its aspect ratio. For example, a 216×300
            // view gives a unit of 2 and is shifted by (0, 42) to center it.
            float unit = Math.min(getWidth(), getHeight()) / 108f;
            canvas.save();
            canvas.translate((getWidth() - unit * 108f) / 2f,
                    (getHeight() - unit * 108f) / 2f);
            canvas.scale(unit, unit);

            // Paint style, color and width carry over from one step to the next, so moving a block
            // can change how it draws.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Color.rgb(247, 215, 119));
            paint.setStrokeWidth(8f);
            path.reset();
            path.moveTo(79, 76);
            path.cubicTo(94, 82, 93, 57, 85, 62);
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.FILL);
            canvas.drawOval(new RectF(25, 54, 83, 90), paint);

            // The same two triangles are filled and then stroked with round joins, which gives
            // their corners a rounded outline.
            path.reset();
            path.moveTo(25, 38);
            path.lineTo(26, 20);
            path.lineTo(45, 33);
            path.close();
            path.moveTo(63, 33);
            path.lineTo(82, 20);
            path.lineTo(83, 38);
            path.close();
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(237, 185, 137));
            path.reset();
            path.moveTo(31, 32);
            path.lineTo(31, 25);
            path.lineTo(40, 34);
            path.close();
            path.moveTo(68, 34);
            path.lineTo(77, 25);
            path.lineTo(77, 32);
            path.close();
            canvas.drawPath(path, paint);

            paint.setColor(Color.rgb(247, 215, 119));
            // Drawn after the triangles, so this rounded rectangle covers their lower parts.
            canvas.drawRoundRect(new RectF(24, 31, 84, 70), 21, 21, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(57, 40, 70));
            paint.setStrokeWidth(2.8f);
            path.reset();
            path.moveTo(38, 45); path.quadTo(42, 48, 46, 45);
            path.moveTo(62, 45); path.quadTo(66, 48, 70, 45);
            canvas.drawPath(path, paint);
            paint.setStrokeWidth(1.8f);
            canvas.drawLine(54, 54, 54, 57, paint);
            path.reset();
            path.moveTo(48, 57); path.quadTo(51, 61, 54, 57);
            path.quadTo(57, 61, 60, 57);
            canvas.drawPath(path, paint);

            paint.setStrokeWidth(1.5f);
            canvas.drawLine(35, 54, 26, 52, paint);
            canvas.drawLine(35, 58, 26, 60, paint);
            canvas.drawLine(73, 54, 82, 52, paint);
            canvas.drawLine(73, 58, 82, 60, paint);

            paint.setStyle(Paint.Style.FILL);
            path.reset();
            path.moveTo(50, 51); path.lineTo(58, 51); path.lineTo(54, 55);
            path.close();
            canvas.drawPath(path, paint);

            // Later fills paint over the oval and the rectangle drawn earlier, and the stroke that
            // follows sits on top of this circle.
            paint.setColor(Color.rgb(255, 241, 189));
            canvas.drawCircle(54, 75, 13, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(57, 40, 70));
            paint.setStrokeWidth(3f);
            path.reset();
            path.moveTo(54, 68); path.lineTo(54, 75); path.lineTo(59, 78);
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(255, 241, 189));
            canvas.drawRoundRect(new RectF(31, 78, 45, 86), 4, 4, paint);
            canvas.drawRoundRect(new RectF(64, 78, 78, 86), 4, 4, paint);
            // Undoes the translate and scale so the canvas goes back to its caller unchanged.
            canvas.restore();
        }
    }
}
