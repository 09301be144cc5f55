/*
 * Stand-in for the colour picker dialog's button listener (com.flask.colorpicker.builder), which no
 * registry serves here. Written from this app's calls: handed the picked colour.
 */
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
