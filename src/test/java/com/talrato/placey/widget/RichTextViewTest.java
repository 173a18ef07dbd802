/*
 * Checks RichTextView's handling of text in three cases. setRichText turns each hashtag and user
 * tag into a ClickableSpan that reports a type constant and the tag text to the
 * OnTextClickListener. renderRichText with false leaves the text without clickable spans. setSpan
 * lays a given span over a range, and a span whose end is past the text is ignored. The tests read
 * spans straight off the Spanned text and call onClick themselves instead of simulating touches.
 */
package com.talrato.placey.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Rich text: hashtags and user tags become taps reported with their type; laid-over spans and plain text. */
@RunWith(RobolectricTestRunner.class)
public class RichTextViewTest {

    @Test
    public void tagsAreClickableAndReportTheirTypeAndText() {
        RichTextView view = new RichTextView(RuntimeEnvironment.getApplication());
        List<String> taps = new ArrayList<>();
        view.setOnTextClickListener((v, type, text) -> taps.add(type + " " + text));
        view.setRichText("Lunch at #taipei101 with @amy.chen");

        Spanned shown = (Spanned) view.getText();
        ClickableSpan[] spans = shown.getSpans(0, shown.length(), ClickableSpan.class);
        // There is one span per tag; the plain words get none.
        assertEquals(2, spans.length);
        // The order of getSpans results is not relied on, which is why the checks below use
        // contains instead of list equality.
        for (ClickableSpan span : spans) span.onClick(view);
        assertTrue(taps.contains(RichTextHelper.TYPE_HASHTAG + " #taipei101"));
        assertTrue(taps.contains(RichTextHelper.TYPE_USERTAG + " @amy.chen"));
    }

    @Test
    public void unparsedTextHasNoTags() {
        RichTextView view = new RichTextView(RuntimeEnvironment.getApplication());
        view.renderRichText("#plain", false);
        assertEquals("#plain", view.getText().toString());
        // Passes whether the view holds a plain string or a Spanned with no clickable spans, so
        // the test does not depend on which type the view stores.
        assertTrue(!(view.getText() instanceof Spanned)
                || ((Spanned) view.getText()).getSpans(0, 6, ClickableSpan.class).length == 0);
    }

    @Test
    public void aLaidOverSpanCoversItsRangeAndOneBeyondTheTextIsIgnored() {
        RichTextView view = new RichTextView(RuntimeEnvironment.getApplication());
        view.setRichText("see more");
        // Range 4 to 8 is "more" in the 8-character "see more".
        view.setSpan(new RichTextView.StyledSpan("more", new StyleSpan(1), 4, 8));
        Spanned shown = (Spanned) view.getText();
        StyleSpan[] bold = shown.getSpans(0, shown.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(4, shown.getSpanStart(bold[0]));

        view.setSpan(new RichTextView.StyledSpan("x", new StyleSpan(1), 6, 20));
        // The end of 20 is past the text length of 8, so this span is dropped and only the first
        // StyleSpan remains.
        assertEquals(1, ((Spanned) view.getText()).getSpans(0, 8, StyleSpan.class).length);
    }
}
