/*
 * Builds and runs a dialog for entering overlay text, with a font size, a font face and a color,
 * and previews each choice live in a TextView. The constructor fills the size and font lists
 * first, then inflates the dialog and wires each control, and every listener writes into the
 * shared preview view. Starting values come from AppPreferences, and only the Done button writes
 * the choices back before calling the hosting EditorHost. The Context passed in must be an
 * Activity that implements EditorHost.
 */
package com.km.waterfallcollage.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.km.colorpickerlibrary.ColorPickerDialog;
import com.km.waterfallcollage.R;
import com.km.waterfallcollage.listener.EditorHost;
import com.km.waterfallcollage.textoverimageview.RectColorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class AddTextDialog {

    private Context context;
    EditText nameEdit;
    Spinner fontSizeSpinner, fontFaceSpinner;
    public Dialog textDialog;
    TextView previewText;
    String[] fontSizes;
    String[] fontNames;
    ArrayList<String> fontSizeList;
    /**
     * Maps each font display name to its font file path; the keys with non-empty paths become the
     * font spinner's items.
     */
    HashMap<String, String> fontFileMap;
    ArrayList<String> fontNameList;
    RectColorView colorView;
    String[] fontPaths;
    /**
     * Color currently chosen for the text; it is seeded from preferences in setupColorPreview,
     * changed by the color picker, and saved only on Done.
     */
    int textColor;
    EditorHost callback;
    Typeface typeface;

    public AddTextDialog(Context context) {
        this.context = context;
        // The cast throws ClassCastException unless the context implements EditorHost.
        callback = (EditorHost) context;
        // Both lists are loaded before setupDialog, because the spinner adapters built there take
        // them as their items.
        loadFontSizes();
        loadFonts();
        setupDialog();
    }

    private void setupDialog() {
        typeface = FontUtils.getDefaultTypeface(context);

        textDialog = new Dialog(context, R.style.Theme_toolDialog);
        textDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_textpropertise);
        textDialog.setTitle(R.string.title_add_text);
        textDialog.setContentView(R.layout.layout_dialog_add_text);
        textDialog.setCancelable(true);

        // previewText is looked up before the setup calls below, because their listeners and
        // setupColorPreview write to it.
        previewText = (TextView) textDialog.findViewById(R.id.textViewPreview);

        colorView = (RectColorView) textDialog.findViewById(R.id.rectview_currentcolor);
        colorView.setColor(AppPreferences.getTextColor(context));

        ((TextView) textDialog.findViewById(R.id.textView_currentcolor)).setTypeface(typeface);

        setupFontSize();
        setupFontFace();
        setupNameInput();
        setupDoneButton();
        setupColorPreview();
    }

    /**
     * Copies the typed text into the preview; it is called from the text watcher, the font face
     * selection and color changes.
     */
    private void updatePreview() {
        previewText.setText(nameEdit.getText().toString());
    }

    private void setupFontFace() {
        fontFaceSpinner = (Spinner) textDialog.findViewById(R.id.spinnerFontFace);
        final FontSpinnerAdapter adapter = new FontSpinnerAdapter(context, R.layout.spinner_row, fontNameList, true, fontFileMap);
        fontFaceSpinner.setAdapter(adapter);
        // The saved position indexes the sorted name list built in loadFonts, so it selects the
        // same font only while that list is unchanged.
        fontFaceSpinner.setSelection(AppPreferences.getFontFacePosition(context));
        fontFaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {

                String font = parent.getItemAtPosition(pos).toString();
                String fontFile = fontFileMap.get(font);

                // When FontUtils returns null for the file, the preview keeps its previous
                // typeface rather than being reset.
                Typeface pfont = FontUtils.getTypeface(context, fontFile);
                if (pfont != null) {
                    previewText.setTypeface(pfont);
                }
                updatePreview();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


    }

    private void setupFontSize() {
        fontSizeSpinner = (Spinner) textDialog.findViewById(R.id.spinnerFontSize);
        FontSpinnerAdapter adapter = new FontSpinnerAdapter(context, R.layout.spinner_row, fontSizeList, false, fontSizes);
        fontSizeSpinner.setAdapter(adapter);
        // The saved position is an index into the R.array.fontSize entries, restored from the last
        // Done.
        fontSizeSpinner.setSelection(AppPreferences.getFontSizePosition(context));
        fontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Size strings are applied as scaled pixels, so an entry of 24 sets 24sp; an entry
                // that is not a number throws NumberFormatException here.
                float fontSize = Float.parseFloat(parent.getItemAtPosition(pos).toString());
                previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private void setupNameInput() {
        nameEdit = (EditText) textDialog.findViewById(R.id.editTextEnterName);

        // Starts with the text saved on the last Done, so reopening the dialog shows it again.
        nameEdit.setText(AppPreferences.getText(context));
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePreview();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Clearing the field clears the saved text at once, without waiting for Done; any
                // other edit is saved only on Done.
                if (nameEdit.getText().toString().equals("")) {
                    AppPreferences.setText(context, "");
                }
            }
        });

    }

    private void setupDoneButton() {
        Button doneBtn = (Button) textDialog.findViewById(R.id.buttonDone);

        doneBtn.setTypeface(typeface);

        doneBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Empty text is rejected with a toast, the dialog stays open, and no preference is
                // written.
                if (nameEdit.getText().toString().length() > 0) {
                    AppPreferences.setText(context, nameEdit.getText().toString());

                    // Both the item strings and their positions are stored: the strings and the
                    // mapped font path describe the text to draw, and the positions restore the
                    // spinners next time.
                    AppPreferences.setFontSize(context, fontSizeSpinner.getSelectedItem().toString());
                    AppPreferences.setFontName(context, fontFaceSpinner.getSelectedItem().toString());

                    AppPreferences.setFontPath(context, fontFileMap.get(fontFaceSpinner.getSelectedItem().toString()));

                    AppPreferences.setFontSizePosition(context, fontSizeSpinner.getSelectedItemPosition());
                    AppPreferences.setFontFacePosition(context, fontFaceSpinner.getSelectedItemPosition());

                    AppPreferences.setTextColor(context, textColor);

                    // The callback takes no arguments; the choices reach preferences just before
                    // it runs.
                    callback.onAddTextRequested();
                    textDialog.dismiss();

                } else {
                    Toast.makeText(context, R.string.msg_add_name, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Row adapter shared by both spinners; it shows each item string trimmed, in
     * R.layout.spinner_row, for both the closed view and the drop-down list.
     */
    public class FontSpinnerAdapter extends ArrayAdapter<String> {

        private Activity activity;
        private ArrayList<String> items;
        LayoutInflater inflater;

        public FontSpinnerAdapter(Context context, int textViewResourceId, ArrayList<String> objects, boolean isFont, String[] stringList) {
            super(context, textViewResourceId, objects);
            // The context must be an Activity, or this cast throws.
            activity = (Activity) context;
            this.items = objects;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public FontSpinnerAdapter(Context context, int resource, ArrayList<String> objects, boolean isFont, HashMap<String, String> fontMap) {
            super(context, resource, objects);
            activity = (Activity) context;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = objects;
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        /**
         * Inflates a fresh row on every call and ignores convertView, so no recycled row carries
         * text from another position.
         */
        public View createItemView(int position, View convertView, ViewGroup parent) {
            View view;
            view = inflater.inflate(R.layout.spinner_row, parent, false);
            String data = items.get(position);
            ((TextView) view.findViewById(R.id.textViewFont)).setText(data.trim());
            return view;
        }
    }

    private void loadFontSizes() {

        fontSizes = context.getResources().getStringArray(R.array.fontSize);
        // Copies the size strings into a list because the adapter takes an ArrayList of items.
        fontSizeList = new ArrayList<String>();
        for (int i = 0; i < fontSizes.length; i++) {
            fontSizeList.add(fontSizes[i]);
        }

    }

    private void loadFonts() {

        fontNameList = new ArrayList<String>();
        fontFileMap = new HashMap<String, String>();

        // The map from FontUtils replaces the empty one created above; resource names are then
        // added to it, and a resource name overrides any entry with the same name.
        fontFileMap = FontUtils.getFontMap();

        fontNames = context.getResources().getStringArray(R.array.font_names);
        fontPaths = context.getResources().getStringArray(R.array.font_path);

        // Names and paths are paired by index, so font_path needs at least as many entries as
        // font_names, or this throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fontNames.length; i++) {
            fontFileMap.put(fontNames[i], fontPaths[i]);
        }

        Iterator<String> it = fontFileMap.keySet().iterator();
        String key;
        String value;
        while (it.hasNext()) {
            key = it.next();
            value = fontFileMap.get(key);

            // Names whose path is null or empty stay in the map but are left out of the spinner.
            if (!TextUtils.isEmpty(value)) {
                fontNameList.add(key);
            }

        }
        // Sorting gives a fixed spinner order, since HashMap iteration order is unspecified;
        // String ordering is case-sensitive, so uppercase names come before lowercase ones.
        Collections.sort(fontNameList);

    }

    /**
     * Opens the picker at the current textColor; a chosen color updates textColor, the preview and
     * the swatch but is saved only on Done, and cancelling changes nothing.
     */
    public void pickColor() {
        ColorPickerDialog colorPicker = new ColorPickerDialog(context, textColor, false, new ColorPickerDialog.OnColorChangedListener() {

            @Override
            public void onCancel(ColorPickerDialog dialog) {
            }

            @Override
            public void onColorChanged(ColorPickerDialog dialog, int color) {
                textColor = color;
                previewText.setTextColor(textColor);
                colorView.setColor(textColor);
                updatePreview();
            }
        });
        colorPicker.show();
    }

    private void setupColorPreview() {
        // Looks up the same swatch view as the colorView field, so that tapping it opens the
        // picker.
        RectColorView colorView = (RectColorView) textDialog.findViewById(R.id.rectview_currentcolor);
        colorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickColor();

            }
        });

        // textColor starts from the saved color, matching the swatch set in setupDialog, so Done
        // saves it unchanged when no color is picked.
        textColor = AppPreferences.getTextColor(context);
        previewText.setTextColor(textColor);
    }

}
