/*
 * Tests AddTextDialog with a host activity that counts add-text requests. An empty name is refused
 * with a toast. Done stores the text, size and font file in AppPreferences and tells the host, and
 * a new dialog opens with those stored values selected.
 */
package com.km.waterfallcollage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.km.waterfallcollage.R;
import com.km.waterfallcollage.listener.EditorHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The text settings the add-text dialog stores are the ones the editors read back through
 * AppPreferences (ES:952-957, EL:1254-1260) and the ones the dialog shows next time.
 */
@RunWith(RobolectricTestRunner.class)
public class AddTextDialogTest {

    /**
     * Host counts how often the dialog asks it to add text.
     */
    public static class Host extends Activity implements EditorHost {
        int requests;

        @Override
        public void onAddTextRequested() {
            requests++;
        }
    }

    @Test
    public void doneStoresTheTextSettingsTellsTheHostAndTheNextDialogShowsThem() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Fresh defaults are usable as the editors use them.
        assertEquals(20f, Float.parseFloat(AppPreferences.getTextSize(host)), 0);
        assertEquals(-1, AppPreferences.getTextColor(host));

        AddTextDialog dialog = new AddTextDialog(host);
        EditText name = (EditText) dialog.textDialog.findViewById(R.id.editTextEnterName);
        Spinner size = (Spinner) dialog.textDialog.findViewById(R.id.spinnerFontSize);
        Spinner face = (Spinner) dialog.textDialog.findViewById(R.id.spinnerFontFace);
        // An empty name is refused: Done neither calls the host nor stores anything, and it shows
        // the add-name toast.
        name.setText("");
        dialog.textDialog.findViewById(R.id.buttonDone).performClick();
        assertEquals(0, host.requests);
        assertEquals(host.getString(R.string.msg_add_name), ShadowToast.getTextOfLatestToast());

        name.setText("Sunset");
        // Spinner positions 3 and 1 are chosen so that neither matches the defaults.
        size.setSelection(3);
        face.setSelection(1);
        String faceName = face.getSelectedItem().toString();
        dialog.textDialog.findViewById(R.id.buttonDone).performClick();

        assertEquals(1, host.requests);
        assertEquals("Sunset", AppPreferences.getText(host));
        assertEquals(size.getItemAtPosition(3).toString(), AppPreferences.getTextSize(host));
        // What is stored is the font file fontFileMap gives for the face name shown, not the name
        // itself, and FontUtils must be able to load a typeface from it.
        assertEquals(dialog.fontFileMap.get(faceName), AppPreferences.getFont(host));
        assertNotNull(FontUtils.getTypeface(host, AppPreferences.getFont(host)));

        // A second dialog reads the stored values back, selecting size position 3 and the same
        // face.
        AddTextDialog next = new AddTextDialog(host);
        assertEquals("Sunset", ((EditText) next.textDialog.findViewById(R.id.editTextEnterName)).getText().toString());
        assertEquals(3, ((Spinner) next.textDialog.findViewById(R.id.spinnerFontSize)).getSelectedItemPosition());
        assertEquals(faceName, ((Spinner) next.textDialog.findViewById(R.id.spinnerFontFace)).getSelectedItem().toString());
    }
}
