/*
 * Full-screen drawing screen built around a HandWritingCanvas and seven colour swatches. onCreate
 * binds each swatch and the three text buttons to onClick, which cancels, clears the canvas,
 * saves, or moves the selection. The selected index lives in choose and indexes all three parallel
 * arrays; the selected swatch is drawn as an outline and its colour is handed to the canvas.
 * Saving renders the canvas into a bitmap and writes it as a PNG to the app's cache directory.
 */
package com.selvevik.forphone8.foros11.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.custom.handwriting.HandWritingCanvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Full-screen handwriting with the seven colours of HandWritingFragment. Done saves the drawing as
 * a PNG file and returns its path under the "data" extra; cancel returns nothing.
 */
public class HandWritingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * idRadioButton, arrColorDefault and imageColor are parallel: entry i of each is the same
     * swatch, so all three must keep the same length.
     */
    private int[] idRadioButton = {R.id.rb_red, R.id.rb_blue, R.id.rb_orange, R.id.rb_green, R.id.rb_yellow, R.id.rb_pink, R.id.rb_white};
    private String[] arrColorDefault = {"#ed1b24", "#01bafd", "#ff7e00", "#0bff01", "#fffc00", "#ff00fc", "#ffffff"};
    private ImageView[] imageColor = new ImageView[7];
    /**
     * Starts at 0, so the first swatch is selected when the screen opens.
     */
    private int choose;
    private HandWritingCanvas handWritingCanvas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_hand_writing);
        handWritingCanvas = findViewById(R.id.hand_writing_canvas);
        for (int i = 0; i < idRadioButton.length; i++) {
            imageColor[i] = findViewById(idRadioButton[i]);
            imageColor[i].setOnClickListener(this);
            imageColor[i].setImageDrawable(drawableColor(arrColorDefault[i], i == choose));
        }
        // Sets the canvas colour explicitly so it matches the selected swatch rather than the
        // canvas's own default.
        handWritingCanvas.setColor(Color.parseColor(arrColorDefault[choose]));
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_clear).setOnClickListener(this);
        findViewById(R.id.tv_done).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.tv_clear:
                handWritingCanvas.clearPaint();
                break;
            case R.id.tv_done:
                // createBitmap throws on a zero size, so Math.max gives a 1x1 bitmap if the canvas
                // was never laid out.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, handWritingCanvas.getWidth()), Math.max(1, handWritingCanvas.getHeight()), Bitmap.Config.ARGB_8888);
                // View.draw also paints the canvas background, so the PNG holds the background
                // along with the strokes.
                handWritingCanvas.draw(new Canvas(bitmap));
                // A timestamp in the name keeps each save from overwriting an earlier file.
                File file = new File(getCacheDir(), "hand_writing_" + System.currentTimeMillis() + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    Toast.makeText(this, "Can not save the drawing ...", Toast.LENGTH_LONG).show();
                    // Returning here keeps the screen open with the drawing intact, so the user
                    // can try again.
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra("data", file.getAbsolutePath()));
                finish();
                break;
            default:
                // Any other id is checked against the swatches; an id that matches none does
                // nothing.
                for (int i = 0; i < idRadioButton.length; i++) {
                    if (v.getId() == idRadioButton[i]) {
                        // The old swatch is unselected first, so tapping the already selected
                        // swatch still ends with it outlined.
                        imageColor[choose].setImageDrawable(drawableColor(arrColorDefault[choose], false));
                        choose = i;
                        imageColor[i].setImageDrawable(drawableColor(arrColorDefault[i], true));
                        handWritingCanvas.setColor(Color.parseColor(arrColorDefault[i]));
                        break;
                    }
                }
                break;
        }
    }

    /**
     * As in HandWritingFragment: a filled square, or a 10px outline for the selected colour.
     */
    private GradientDrawable drawableColor(String color, boolean isChoose) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        if (isChoose) {
            drawable.setStroke(10, Color.parseColor(color));
        } else {
            drawable.setColor(Color.parseColor(color));
        }
        // size_pick_paint in pixels makes the swatch a square of that side.
        int size = (int) getResources().getDimension(R.dimen.size_pick_paint);
        drawable.setSize(size, size);
        return drawable;
    }
}
