/*
 * Builds a colour picker dialog in code from a preview strip, four 0–255 channel sliders and
 * Cancel/OK buttons. Each slider change packs all four slider values back into the colour field
 * and repaints the preview, so the sliders alone hold the colour. OK hands that colour to the
 * listener and dismisses. The Cancel button and the back key both go through cancel(), which the
 * cancel listener turns into onCancel.
 */
package com.km.colorpickerlibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.km.waterfallcollage.R;

/**
 * A dialog to pick an ARGB colour with one slider per channel (alpha only when asked for) and a
 * preview. OK reports the colour; Cancel or back reports a cancel.
 */
public class ColorPickerDialog extends Dialog {
    private OnColorChangedListener listener;
    private int color;
    private View preview;
    SeekBar[] channels = new SeekBar[4];
    Button okButton;

    public ColorPickerDialog(Context context, int initialColor, boolean showAlpha, OnColorChangedListener listener) {
        super(context);
        this.listener = listener;
        // Without alpha the colour is forced opaque: 0x00336699 becomes 0xFF336699. The hidden
        // alpha slider therefore starts at 255, and every reported colour stays opaque.
        this.color = showAlpha ? initialColor : initialColor | 0xFF000000;
        setTitle(R.string.h1_pick_color);

        // This is 12dp in pixels. At density 2 it is 24 px, and the preview below is pad * 4 = 96
        // px tall.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        preview = new View(context);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 4));

        String[] labels = {"A", "R", "G", "B"};
        // These are the bit offsets of A, R, G and B in a packed ARGB int, in the same order as
        // the labels and the channels array.
        int[] shifts = {24, 16, 8, 0};
        for (int i = 0; i < 4; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(context);
            label.setText(labels[i]);
            row.addView(label, new LinearLayout.LayoutParams(pad * 2, LinearLayout.LayoutParams.WRAP_CONTENT));
            channels[i] = new SeekBar(context);
            channels[i].setMax(255);
            // Picks one channel out of the colour: 0xFF336699 with shift 16 gives 0x33 = 51.
            // Progress is set before the listener is attached, so no callback fires while later
            // channels are still null.
            channels[i].setProgress((color >>> shifts[i]) & 0xFF);
            channels[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    updateColor();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            row.addView(channels[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // The alpha slider is always created and always read by updateColor. Only its row is
            // left out of the layout when showAlpha is false.
            if (i > 0 || showAlpha) {
                root.addView(row);
            }
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the colour last built by updateColor. The listener is dereferenced here,
                // so it must not be null.
                ColorPickerDialog.this.listener.onColorChanged(ColorPickerDialog.this, color);
                dismiss();
            }
        });
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        // Runs for both the Cancel button and the back key. The dismiss() after OK does not call
        // it, so a choice never also reports a cancel.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ColorPickerDialog.this.listener.onCancel(ColorPickerDialog.this);
            }
        });
        setContentView(root);
        // Paints the preview with the starting colour. The sliders got their values before their
        // listeners were attached, so nothing has painted it yet.
        updateColor();
    }

    private void updateColor() {
        // Color.argb packs the four 0–255 values back into one int in slider order A, R, G, B.
        color = Color.argb(channels[0].getProgress(), channels[1].getProgress(),
                channels[2].getProgress(), channels[3].getProgress());
        preview.setBackgroundColor(color);
    }

    public interface OnColorChangedListener {
        void onCancel(ColorPickerDialog dialog);

        void onColorChanged(ColorPickerDialog dialog, int color);
    }
}
