/*
 * Renders two coloured messages through HtmlListBuilder and AppUtils.htmlToSpannedNoContext and
 * checks the Spanned result under Robolectric. With two messages the text holds both, in order,
 * each item has its own bullet span and the second item keeps its own colour. With one message the
 * text is just that message, with its colour and no bullet.
 */
package app.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import app.text.ColoredMessage;
import app.ui.AppUtils;
import net.zalrifen.games.app.R;

/**
 * The info panel's coloured message list (SubpageInfoPanel, PaymentViewController): messages go
 * through HtmlListBuilder into HTML and through AppUtils.htmlToSpannedNoContext into the spans the
 * TextView shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HtmlListRenderTest {

    @Test
    public void colouredMessagesRenderAsBulletList() {
        Context context = RuntimeEnvironment.getApplication();
        // The message texts come from string resources, so the checks hold whatever the resources
        // contain; indexOf below finds them again in the rendered text.
        String paused = context.getString(R.string.abc_payment_pause);
        String free = context.getString(R.string.abc_location_is_free);
        List<ColoredMessage> messages = Arrays.asList(
                new ColoredMessage(paused, "#ff6600"), new ColoredMessage(free, "#2cb158"));

        Spanned list = AppUtils.htmlToSpannedNoContext(new HtmlListBuilder(messages, 0.3F, true).toHtml());

        String text = list.toString();
        int pausedAt = text.indexOf(paused);
        int freeAt = text.indexOf(free);
        // Both texts must be present and the second must start after the first one ends, so the
        // items keep their given order and do not overlap; the whole text is the failure message.
        assertTrue(text, pausedAt >= 0 && freeAt > pausedAt + paused.length());
        HtmlSpanBuilder.BulletMarginSpan[] bullets =
                list.getSpans(0, list.length(), HtmlSpanBuilder.BulletMarginSpan.class);
        assertEquals(2, bullets.length);
        // One bullet inside the second message's range shows that each item has its own bullet
        // span, not one span that covers both.
        assertEquals(1, list.getSpans(freeAt, freeAt + free.length(), HtmlSpanBuilder.BulletMarginSpan.class).length);
        ForegroundColorSpan[] colors = list.getSpans(freeAt, freeAt + free.length(), ForegroundColorSpan.class);
        assertEquals(1, colors.length);
        // The colour string "#2cb158" becomes the opaque int 0xFF2CB158: the six hex digits gain a
        // full alpha byte.
        assertEquals(0xFF2CB158, colors[0].getForegroundColor());

        // A lone message is shown as coloured text without list markup.
        Spanned single = AppUtils.htmlToSpannedNoContext(
                new HtmlListBuilder(messages.subList(0, 1), 0.3F, true).toHtml());
        // The lone message must come back as exactly its text, with no bullet and no line break
        // around it.
        assertEquals(paused, single.toString());
        assertEquals(0, single.getSpans(0, single.length(), HtmlSpanBuilder.BulletMarginSpan.class).length);
        // Index 0 is read without checking the array length, so a missing colour span ends the
        // test with an exception rather than a failed assertion.
        assertEquals(0xFFFF6600, single.getSpans(0, single.length(), ForegroundColorSpan.class)[0].getForegroundColor());
    }
}
