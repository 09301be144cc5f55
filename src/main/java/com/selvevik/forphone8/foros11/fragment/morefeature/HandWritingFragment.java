/*
 * A drawing panel whose seven color swatches set the pen color of a HandWritingCanvas. Touching
 * the canvas reveals the send and clear buttons and hides the enlarge button; clear and send
 * restore the starting set. Send hands the canvas's points and image id to sendHandWritingListener
 * and then removes the canvas image. Enlarge opens HandWritingActivity with threadId, and a
 * successful result's "data" path comes back through sentImage as a file Uri.
 */
package com.selvevik.forphone8.foros11.fragment.morefeature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.activity.HandWritingActivity;
import com.selvevik.forphone8.foros11.custom.handwriting.HandWritingCanvas;
import com.selvevik.forphone8.foros11.custom.handwriting.PointPaint;
import com.selvevik.forphone8.foros11.fragment.base.BaseFragment;

import java.io.File;
import java.util.ArrayList;

public class HandWritingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code for HandWritingActivity, matched in onActivityResult.
     */
    public static final int KEY_BIG_PAINT = 1;
    private HandWritingCanvas handWritingCanvas;
    public long threadId;
    /**
     * Index-aligned with imageColor and arrColorDefault: swatch i uses view id idRadioButton[i]
     * and color arrColorDefault.get(i).
     */
    private int[] idRadioButton = {R.id.rb_red, R.id.rb_blue, R.id.rb_orange, R.id.rb_green, R.id.rb_yellow, R.id.rb_pink, R.id.rb_white};
    private ImageView[] imageColor = new ImageView[7];
    private ArrayList<String> arrColorDefault;
    /**
     * Index of the selected swatch into all three parallel collections; updateArrColor resets it
     * to 0.
     */
    private int choose;

    private ImageView imSentTabMedia;
    private ImageView imClearPaint;
    private ImageView imBigPaint;
    public SendHandWritingListener sendHandWritingListener;

    public interface SendHandWritingListener {
        void sentMedia(ArrayList<PointPaint> arrPointPaint, int idImage);

        void sentImage(Uri uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arrColorDefault = new ArrayList<>();
    }

    public static HandWritingFragment newInstance() {
        HandWritingFragment fragment = new HandWritingFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hand_writing, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handWritingCanvas = view.findViewById(R.id.hand_writing_canvas);
        // Swatch views must be found before updateArrColor runs, since it draws on every entry of
        // imageColor and sets the canvas color.
        for (int i = 0; i < idRadioButton.length; i++) {
            imageColor[i] = view.findViewById(idRadioButton[i]);
            imageColor[i].setOnClickListener(this);
        }
        updateArrColor();
        for (int i = 0; i < idRadioButton.length; i++) {
            if (choose != i) {
                imageColor[i].setImageDrawable(drawableDefault(arrColorDefault.get(i)));
            } else {
                imageColor[i].setImageDrawable(drawableChoose(arrColorDefault.get(i)));
            }
        }
        // This callback uses buttons assigned a few lines below; that works because it only runs
        // on a later touch, after onViewCreated has finished.
        handWritingCanvas.startTouch = new HandWritingCanvas.StartTouch() {
            @Override
            public void startTouch() {
                imSentTabMedia.setVisibility(View.VISIBLE);
                imClearPaint.setVisibility(View.VISIBLE);
                imBigPaint.setVisibility(View.GONE);
            }
        };
        imBigPaint = view.findViewById(R.id.im_paint_top);
        imBigPaint.setOnClickListener(this);
        imSentTabMedia = view.findViewById(R.id.im_paint_sent);
        imSentTabMedia.setOnClickListener(this);
        imClearPaint = view.findViewById(R.id.im_clear_paint);
        imClearPaint.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == KEY_BIG_PAINT) {
                    // The enlarged editor's image path is read from the "data" string extra and
                    // turned into a file Uri.
                    String imagePath = data.getStringExtra("data");
                    if (sendHandWritingListener != null) {
                        sendHandWritingListener.sentImage(Uri.fromFile(new File(imagePath)));
                    }
                }
            }
        }
        // Runs for every result, including cancelled ones, so the pen and swatch highlight return
        // to the first color.
        updateArrColor();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_clear_paint:
                handWritingCanvas.clearPaint();
                // Besides clearing strokes, the background and the stored point list are reset so
                // the next send does not carry the old drawing.
                handWritingCanvas.setBackground(0);
                handWritingCanvas.setArrPointPaint(null);
                imClearPaint.setVisibility(View.GONE);
                imSentTabMedia.setVisibility(View.GONE);
                imBigPaint.setVisibility(View.VISIBLE);
                break;
            case R.id.im_paint_sent:
                if (sendHandWritingListener != null) {
                    // Points and image id are read before removeImage so the listener receives the
                    // drawing as it was at send time.
                    sendHandWritingListener.sentMedia(handWritingCanvas.arrPointPaint, handWritingCanvas.idImage);
                }
                handWritingCanvas.removeImage();
                imBigPaint.setVisibility(View.VISIBLE);
                imSentTabMedia.setVisibility(View.GONE);
                imClearPaint.setVisibility(View.GONE);
                break;
            case R.id.im_paint_top:
                Intent intent = new Intent(getActivity(), HandWritingActivity.class);
                intent.putExtra("thread_id", threadId);
                startActivityForResult(intent, KEY_BIG_PAINT);
                break;
            default:
                // Any other id is treated as a swatch: the old selection is redrawn filled, then
                // the loop stops at the first matching id.
                imageColor[choose].setImageDrawable(drawableDefault(arrColorDefault.get(choose)));
                for (int i = 0; i < idRadioButton.length; i++) {
                    if (v.getId() == idRadioButton[i]) {
                        // For example, with swatch 0 selected, tapping rb_green (index 3) fills
                        // swatch 0, outlines swatch 3, sets choose to 3 and sets the pen to
                        // arrColorDefault.get(3).
                        choose = i;
                        imageColor[i].setImageDrawable(drawableChoose(arrColorDefault.get(i)));
                        handWritingCanvas.setColor(Color.parseColor(arrColorDefault.get(i)));
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Appends the seven swatch colors in idRadioButton order, selects index 0, sets the pen to
     * that color and redraws every swatch so only the selected one is outlined.
     */
    private void updateArrColor() {
        arrColorDefault.add("#ed1b24");
        arrColorDefault.add("#01bafd");
        arrColorDefault.add("#ff7e00");
        arrColorDefault.add("#0bff01");
        arrColorDefault.add("#fffc00");
        arrColorDefault.add("#ff00fc");
        arrColorDefault.add("#ffffff");
        choose = 0;
        handWritingCanvas.setColor(Color.parseColor(arrColorDefault.get(choose)));
        for (int i = 0; i < idRadioButton.length; i++) {
            if (choose == i) {
                imageColor[i].setImageDrawable(drawableChoose(arrColorDefault.get(i)));
            } else {
                imageColor[i].setImageDrawable(drawableDefault(arrColorDefault.get(i)));
            }
        }
    }

    /**
     * Unselected look: a rectangle filled with the color, sized by size_pick_paint, with the
     * dimension truncated to whole pixels.
     */
    private GradientDrawable drawableDefault(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor(color));
        drawable.setSize((int) getResources().getDimension(R.dimen.size_pick_paint), (int) getResources().getDimension(R.dimen.size_pick_paint));
        return drawable;
    }

    /**
     * Selected look: the same size but only a 10-pixel stroke in the color, with no fill set.
     */
    private GradientDrawable drawableChoose(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(10, Color.parseColor(color));
        drawable.setSize((int) getResources().getDimension(R.dimen.size_pick_paint), (int) getResources().getDimension(R.dimen.size_pick_paint));
        return drawable;
    }

    @Override
    public void updateUI() {

    }
}
