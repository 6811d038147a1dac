/*
 * Checks that the help screen renders its text from HTML: the words are there, the tags are gone
 * and style spans remain.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void showsTheHelpTextAsFormattedHtml() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();

        CharSequence text = ((TextView) activity.findViewById(R.id.tvHelpText)).getText();
        assertTrue(text.toString().contains("Record a track"));
        assertFalse(text.toString().contains("<b>"));
        // The cast holds only because the text is a Spanned carrying the parsed spans. A plain
        // string would fail here.
        assertTrue(((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length > 0);
    }
}
