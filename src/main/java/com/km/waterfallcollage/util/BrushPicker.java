/*
 * Builds a brush dialog entirely in code: a size label and seek bar, a preview swatch, a row of
 * twelve colour swatches and an OK button. The seek bar and swatches only change the brushSize and
 * color fields and refresh the preview through updateViews; nothing reaches the host until OK,
 * which saves the colour, calls the host's two listeners and dismisses. The constructor builds
 * everything; show() only displays the dialog, which keeps its fields between showings.
 */
package com.km.waterfallcollage.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.km.waterfallcollage.R;
import com.km.waterfallcollage.listener.BrushListener;
import com.km.waterfallcollage.listener.ColorListener;
import com.km.waterfallcollage.textoverimageview.RectColorView;

/**
 * Dialog to choose the freehand brush size and colour. Done reports both to the host, which must
 * implement BrushListener and ColorListener, and keeps the colour as "color_1" in the default
 * SharedPreferences. Back closes it without a change.
 */
public class BrushPicker {
    private static final int MAX_SIZE = 50;
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, 0xFFFF9800, Color.YELLOW,
            Color.GREEN, Color.CYAN, Color.BLUE, 0xFF9C27B0, Color.MAGENTA, 0xFF795548, Color.GRAY};

    private Context host;
    private int brushSize;
    private int color;
    private Dialog dialog;
    private TextView sizeLabel;
    private RectColorView currentColor;
    SeekBar sizeBar;
    LinearLayout palette;
    Button doneButton;

    public BrushPicker(Context host, int brushSize, int color) {
        this.host = host;
        // Clamped to 1..MAX_SIZE so the seek bar can represent it: 0 becomes 1, 80 becomes 50.
        this.brushSize = Math.max(1, Math.min(MAX_SIZE, brushSize));
        this.color = color;

        // 12 dp in pixels; at density 2 pad is 24, which sizes the margins and swatches below.
        int pad = (int) (12 * host.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        sizeLabel = new TextView(host);
        root.addView(sizeLabel);
        sizeBar = new SeekBar(host);
        sizeBar.setMax(MAX_SIZE - 1);
        // Progress runs 0..49 and maps to sizes 1..50 by adding one, so a size of 10 starts at
        // progress 9. This is set before the listener is attached, so it does not fire
        // onProgressChanged.
        sizeBar.setProgress(this.brushSize - 1);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                BrushPicker.this.brushSize = progress + 1;
                updateViews();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.addView(sizeBar);

        LinearLayout colorRow = new LinearLayout(host);
        TextView colorLabel = new TextView(host);
        colorLabel.setText(R.string.h1_brush_color);
        colorRow.addView(colorLabel, new LinearLayout.LayoutParams(pad * 6, LinearLayout.LayoutParams.WRAP_CONTENT));
        currentColor = new RectColorView(host);
        colorRow.addView(currentColor, new LinearLayout.LayoutParams(pad * 4, pad * 2));
        root.addView(colorRow);

        palette = new LinearLayout(host);
        palette.setOrientation(LinearLayout.HORIZONTAL);
        for (final int c : COLORS) {
            RectColorView swatch = new RectColorView(host);
            swatch.setColor(c);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BrushPicker.this.color = c;
                    updateViews();
                }
            });
            // Zero width with weight 1 splits the palette's width equally among the swatches.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, pad * 2, 1);
            // Integer division: with pad 24 each swatch gets 4-pixel side margins and 12-pixel top
            // and bottom margins.
            lp.setMargins(pad / 6, pad / 2, pad / 6, pad / 2);
            palette.addView(swatch, lp);
        }
        root.addView(palette);

        doneButton = new Button(host);
        doneButton.setText(android.R.string.ok);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting Context is cast to both listener interfaces here, so a host missing
                // either throws ClassCastException only when OK is pressed; the size is passed on
                // but not saved.
                PreferenceManager.getDefaultSharedPreferences(BrushPicker.this.host).edit()
                        .putInt("color_1", BrushPicker.this.color).apply();
                ((BrushListener) BrushPicker.this.host).onBrushSizeChanged(BrushPicker.this.brushSize);
                ((ColorListener) BrushPicker.this.host).onColorChanged(BrushPicker.this.color);
                dialog.dismiss();
            }
        });
        root.addView(doneButton);

        dialog = new Dialog(host);
        dialog.setTitle(R.string.h1_brush_title);
        dialog.setContentView(root);
        // Needed because the initial setProgress ran before the listener existed, so the label
        // would otherwise stay empty and the preview stay at its default white.
        updateViews();
    }

    private void updateViews() {
        sizeLabel.setText(host.getString(R.string.h1_brush_size, brushSize));
        currentColor.setColor(color);
    }

    public void show() {
        dialog.show();
    }
}
