/*
 * Tests under Robolectric that SSNFormaterTextWatcher.INSTANCE rewrites text typed into an
 * EditText: ssnBox attaches the watcher to a fresh box, and type feeds keys one at a time so the
 * watcher reacts after each change.
 */
package com.utils;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSNFormaterTextWatcherTest {

    static EditText ssnBox() {
        EditText box = new EditText(RuntimeEnvironment.getApplication());
        box.addTextChangedListener(SSNFormaterTextWatcher.INSTANCE);
        return box;
    }

    static String type(EditText box, String keys) {
        for (char key : keys.toCharArray()) {
            // '<' stands for backspace, so "1234<" types four digits and then deletes the last
            // character.
            if (key == '<') {
                box.getText().delete(box.length() - 1, box.length());
            } else {
                box.getText().append(key);
            }
        }
        return box.getText().toString();
    }

    @Test
    public void typedDigitsAreFormattedAsXxxXxXxxx() {
        assertEquals("123-45-6789", type(ssnBox(), "123456789"));
    }

    @Test
    public void dashes() {
        assertEquals("a dash typed out of place is dropped", "12", type(ssnBox(), "12-"));
        assertEquals("backspacing onto a dash removes it too", "123", type(ssnBox(), "1234<"));
    }
}
