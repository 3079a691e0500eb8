// Stand-in for the colour picker library's ColorPickerDialogBuilder (the library is not served here): a list dialog of colours around the hue wheel.
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.flask.colorpicker.ColorPickerView;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerDialogBuilder {
    private final AlertDialog.Builder builder;
    private int initialColor = Color.WHITE;
    private int density = 10;
    private String positiveText;
    private ColorPickerClickListener positiveListener;

    private ColorPickerDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int color) {
        initialColor = color;
        return this;
    }

    /** The list looks the same for every wheel type. */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE type) {
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(String text, ColorPickerClickListener onClickListener) {
        positiveText = text;
        positiveListener = onClickListener;
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener onClickListener) {
        builder.setNegativeButton(text, onClickListener);
        return this;
    }

    /** One item per colour: `density` hues at full saturation and value, and the initial colour, which starts chosen. */
    public AlertDialog build() {
        final List<Integer> colors = new ArrayList<>();
        // Here density is the number of list hues spread evenly round the circle, so 10 gives 0°,
        // 36° and so on up to 324°. In the library it sets how finely the colour wheel is divided.
        for (int i = 0; i < density; i++)
            colors.add(Color.HSVToColor(new float[]{360f * i / density, 1f, 1f}));
        // An initial colour that is not one of the hues is put first and preselected, so the list
        // always offers it. The library instead places that colour on its wheel.
        int chosen = colors.indexOf(initialColor);
        if (chosen < 0) {
            colors.add(0, initialColor);
            chosen = 0;
        }
        final int initial = chosen;
        CharSequence[] items = new CharSequence[colors.size()];
        for (int i = 0; i < items.length; i++) {
            SpannableString item = new SpannableString("\u2588\u2588\u2588\u2588 " + String.format("#%08X", colors.get(i)));
            item.setSpan(new ForegroundColorSpan(colors.get(i)), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            items[i] = item;
        }
        builder.setSingleChoiceItems(items, initial, null);
        if (positiveListener != null) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    int color = colors.get(position < 0 ? initial : position);
                    positiveListener.onClick(dialog, color, new Integer[]{color});
                }
            });
        }
        return builder.create();
    }
}
