/*
 * Checks Class_MyTextView: views in the login layout use the DejaVuSans font from assets. Text
 * ending in an asterisk gets a red span on that asterisk alone, while an asterisk elsewhere leaves
 * the text unstyled.
 */
package com.ixvavex.busdriver.ui;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixvavex.busdriver.R;
import com.ixvavex.busdriver.utils.Class_MyTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyTextViewTest extends AppTestSupport {
    @Test
    public void usesTheNamedFontFromAssets() {
        Act_Login login = Robolectric.buildActivity(Act_Login.class).setup().get();
        TextView button = login.findViewById(R.id.tv_login);
        // Robolectric's shadow typeface records the asset path it was created from.
        assertEquals("fonts/DejaVuSans.ttf", shadowOf(button.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void showsOnlyATrailingStarInRed() {
        AttributeSet starred = Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Bus No*").build();
        Spanned text = (Spanned) new Class_MyTextView(app, starred).getText();
        assertEquals("Bus No*", text.toString());
        ForegroundColorSpan[] red = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(Color.RED, red[0].getForegroundColor());
        // The span starts at index 6, the asterisk of the seven-character "Bus No*".
        assertEquals(6, text.getSpanStart(red[0]));

        AttributeSet plain = Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Bus* No").build();
        // An asterisk that is not last yields plain, unspanned text.
        assertFalse(new Class_MyTextView(app, plain).getText() instanceof Spanned);
    }
}
