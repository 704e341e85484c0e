/*
 * Builds text art in a live preview. The input, font spinner, colour dialog, texture checkbox and
 * curve bar each push one setting into the preview view as they change. textColor keeps the colour
 * so the next dialog opens with it. onDone draws the preview into a bitmap of the view's size,
 * trim crops it to the pixels that are not fully transparent, and the crop is written as a PNG in
 * the cache folder before its path is returned. If the write fails, the activity stays open and
 * shows a message.
 */
package com.km.textartlib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.km.colorpickerlibrary.ColorPickerDialog;
import com.km.waterfallcollage.R;
import com.km.waterfallcollage.util.FontUtils;
import com.km.waterfallcollage.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Text-art maker. The typed text is previewed in a TextArtLibTextArtView with the chosen font,
 * colour, curve and (with EXTRA_SHOW_TEXTURE) the "selectedTextureResId" texture as its fill.
 * Done renders the preview into a transparent PNG trimmed to the drawn text and returns its path
 * as "textimgurl" (RESULT_OK). An empty text is refused with a message.
 */
public class TextArtLibActivity extends Activity {

    // The curve seek bar runs 0..720; its middle is a straight line.
    private static final int CURVE_ZERO = 360;

    private TextArtLibTextArtView preview;
    private EditText input;
    /**
     * Opaque white is both the preview's starting colour and the colour the picker dialog first
     * opens with.
     */
    private int textColor = 0xFFFFFFFF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_art);
        preview = (TextArtLibTextArtView) findViewById(R.id.h6_textArtPreview);
        preview.setTextColor(textColor);
        input = (EditText) findViewById(R.id.h6_textArtInput);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The preview text follows every edit.
                preview.setText(s.toString());
            }
        });

        // font_path and font_names must be parallel arrays. The spinner position picks the shown
        // name and also indexes this array for the font file.
        final String[] fontPaths = getResources().getStringArray(R.array.font_path);
        Spinner fonts = (Spinner) findViewById(R.id.h6_textArtFont);
        ArrayAdapter<String> fontAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.font_names));
        fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fonts.setAdapter(fontAdapter);
        fonts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Typeface typeface = FontUtils.getTypeface(TextArtLibActivity.this, fontPaths[position]);
                // A font that fails to load leaves the previous typeface in place, though the
                // position is still recorded.
                if (typeface != null) {
                    preview.setTypeface(typeface);
                }
                preview.setSelectedFontPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.h6_textArtColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With showAlpha false, the chosen colour always comes back opaque.
                new ColorPickerDialog(TextArtLibActivity.this, textColor, false,
                        new ColorPickerDialog.OnColorChangedListener() {
                            @Override
                            public void onCancel(ColorPickerDialog dialog) {
                            }

                            @Override
                            public void onColorChanged(ColorPickerDialog dialog, int color) {
                                textColor = color;
                                preview.setTextColor(color);
                            }
                        }).show();
            }
        });

        // 0 means no texture was passed.
        final int textureResId = getIntent().getIntExtra("selectedTextureResId", 0);
        CheckBox texture = (CheckBox) findViewById(R.id.h6_textArtTexture);
        // The checkbox is shown only when the extra asks for it and a texture id was given.
        // Otherwise it keeps its layout visibility and gets no listener.
        if (getIntent().getBooleanExtra(TextArtConstants.EXTRA_SHOW_TEXTURE, false) && textureResId != 0) {
            texture.setVisibility(View.VISIBLE);
            texture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A null shader clears the fill, so unchecking returns to the plain text
                    // colour. A resource that fails to decode also leaves no shader.
                    Shader shader = null;
                    if (isChecked) {
                        Bitmap fill = BitmapFactory.decodeResource(getResources(), textureResId);
                        if (fill != null) {
                            // REPEAT tiles the texture in both directions across text larger than
                            // the bitmap.
                            shader = new BitmapShader(fill, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        }
                    }
                    preview.getPaint().setShader(shader);
                    preview.invalidate();
                }
            });
        }

        SeekBar curve = (SeekBar) findViewById(R.id.h6_textArtCurve);
        // The range is 0..720 and the bar starts at 360, so it opens on a straight line.
        curve.setMax(2 * CURVE_ZERO);
        curve.setProgress(CURVE_ZERO);
        curve.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                preview.setCurveseekbarvalue(progress);
                // Maps progress to a signed angle from −360 to 360: progress 450 gives 90, and 270
                // gives −90.
                preview.setCurvingAngle(progress - CURVE_ZERO);
                preview.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        findViewById(R.id.h6_textArtDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
    }

    private void onDone() {
        // Text made only of spaces is refused as well.
        if (input.getText().toString().trim().length() == 0) {
            Toast.makeText(this, R.string.h6_msg_enter_text, Toast.LENGTH_SHORT).show();
            return;
        }
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap full = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(full));
        Bitmap text = trim(full);
        // The timestamp gives each render its own file name in the cache folder.
        File file = new File(getCacheDir(), "textart_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG keeps the transparent background. The quality value has no effect for PNG.
            text.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The stream is closed before the path is returned, so the file is complete when the
            // caller reads it.
            out.close();
            setResult(RESULT_OK, new Intent().putExtra("textimgurl", file.getAbsolutePath()));
            finish();
        } catch (IOException e) {
            // The failure may come from opening, writing or closing, so out may be null or still
            // open here. Nothing is returned and the activity stays open.
            StreamUtils.closeQuietly(out);
            Toast.makeText(this, R.string.h6_msg_text_save_error, Toast.LENGTH_SHORT).show();
        }
    }

    // Cuts the transparent margin off, so the returned image is just the drawn text.
    private static Bitmap trim(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The bounds start inverted so the first drawn pixel sets all four. If right is still −1
        // afterwards, no pixel was found.
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Any pixel with a non-zero alpha byte counts as drawn, however faint it is.
                if ((pixels[y * w + x] >>> 24) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // A fully transparent image is returned uncropped, at full size.
        if (right < 0) {
            return bitmap;
        }
        // The bounds are inclusive, hence the +1. If only the pixels at (5,2) and (9,7) are drawn,
        // the crop is 5 x 6 starting at (5,2).
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }
}
