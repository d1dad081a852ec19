/*
 * Checks inline images end to end. The parser asks the provider for a drawable and gets a grey
 * placeholder plus a callback that the test holds on to. Layout must still size the image from the
 * 100x50 PNG served by openStream. Once the page is drawn, the test delivers a new drawable
 * through the held callback and expects a single span change, seen by a SpanWatcher set on the
 * text.
 */
package com.quavivex.lereader.core.text;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;

import com.quavivex.lereader.core.text.layout.MediaSize;
import com.quavivex.lereader.core.text.layout.Page;
import com.quavivex.lereader.core.text.layout.TextLayouter;

import htmlstyle.HtmlParser;
import htmlstyle.StyleResourceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSpanLayoutTest {

    @Test
    public void inlineImageTakesItsSizeAndRedrawsWhenLoaded() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a blank 100x50 bitmap as PNG; openStream returns these bytes for every url.
        Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Collects the load callbacks, so the test decides when the image finishes loading.
        List<StyleResourceProvider.DrawableCallback> pending = new ArrayList<StyleResourceProvider.DrawableCallback>();
        StyleResourceProvider provider = new StyleResourceProvider() {
            public InputStream openStream(String url) {
                return new ByteArrayInputStream(png.toByteArray());
            }

            public Drawable getDrawable(String url, DrawableCallback callback) {
                pending.add(callback);
                // The placeholder is returned at once. A ColorDrawable has no intrinsic size, so
                // the 100x50 checked below cannot come from it.
                return new ColorDrawable(0xffcccccc);
            }

            public boolean exists(String url) {
                return true;
            }

            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }
        };
        Block root = new HtmlParser(null, provider, new MediaSize(480, 800), null, null)
                .parse("<html><body><p>图<img src=\"a.png\" alt=\"\"/>文</p></body></html>");
        List<Object> changed = new ArrayList<Object>();
        ((Spannable) root.getText()).setSpan(new SpanWatcher() {
            public void onSpanAdded(Spannable text, Object what, int start, int end) { }
            public void onSpanRemoved(Spannable text, Object what, int start, int end) { }
            public void onSpanChanged(Spannable text, Object what, int os, int oe, int ns, int ne) {
                changed.add(what);
            }
        }, 0, root.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        List<Page> pages = new ArrayList<Page>();
        new TextLayouter(root, HtmlChapterLayoutTest.setting(), (task, page, total) -> pages.add(page),
                new LayoutController.Task()).layoutRange(0, root.length());
        Page page = pages.get(0);
        page.bind(patch -> { }, root, new PageDecorator() {
            public void drawBackground(Canvas canvas, boolean selected) { }
            public void drawForeground(Canvas canvas, boolean selected) { }
        });
        // Offset 1 is the image character between the two text characters.
        Rect image = page.getRectAt(1);
        assertEquals(100, image.width());
        assertEquals(50, image.height());
        // The image and the text after it share a bottom edge on the same line.
        assertEquals(image.bottom, page.getRectAt(2).bottom);

        page.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        // By this point exactly one drawable request has been made.
        assertEquals(1, pending.size());
        pending.get(0).onDrawable(new ColorDrawable(0xff00ff00));
        // Delivering the loaded drawable must change exactly one span.
        assertEquals(1, changed.size());
    }
}
