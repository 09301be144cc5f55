/*
 * Stand-in for the colour picker's view (com.flask.colorpicker), which no registry serves here. Written
 * from this app's calls: in place of a wheel it shows a grid of swatches, one column of greys and one
 * column per hue step around the hue range, each row a shade from light to dark, "density" steps each
 * way. A strip on top shows the selected colour (the initial one until a swatch is tapped).
 */
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerView extends LinearLayout {

    public enum WHEEL_TYPE {
        FLOWER
    }

    private final View selectedView;
    private int selectedColor;

    public ColorPickerView(Context context, int initialColor, int density, final OnColorSelectedListener listener) {
        super(context);
        setOrientation(VERTICAL);
        int size = Math.round(24 * getResources().getDisplayMetrics().density);
        selectedView = new View(context);
        addView(selectedView, new LayoutParams(LayoutParams.MATCH_PARENT, size * 2));
        setSelectedColor(initialColor);
        for (int row = 0; row < density; row++) {
            LinearLayout line = new LinearLayout(context);
            // light shades first: saturation rises over the first half, brightness falls over the second
            float t = (row + 1f) / (density + 1f);
            for (int column = 0; column <= density; column++) {
                final int color = column == 0
                        ? Color.HSVToColor(new float[]{0f, 0f, 1f - row / Math.max(1f, density - 1f)})
                        : Color.HSVToColor(new float[]{360f * (column - 1) / density, Math.min(1f, 2 * t), Math.min(1f, 2 * (1 - t))});
                View swatch = new View(context);
                swatch.setBackgroundColor(color);
                swatch.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectedColor(color);
                        if (listener != null) {
                            listener.onColorSelected(color);
                        }
                    }
                });
                line.addView(swatch, new LayoutParams(0, size, 1f));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, size));
        }
    }

    private void setSelectedColor(int color) {
        selectedColor = color;
        selectedView.setBackgroundColor(color);
    }

    public int getSelectedColor() {
        return selectedColor;
    }
}
