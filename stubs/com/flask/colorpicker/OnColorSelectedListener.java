/*
 * Stand-in for the colour picker's selection listener (com.flask.colorpicker), which no registry serves
 * here. Written from this app's calls: told each colour the user taps.
 */
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
