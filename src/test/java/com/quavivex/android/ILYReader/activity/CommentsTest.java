/*
 * Drives the comment screens against a StubServer with a logged-in user, reading rows through
 * list(), adapter() and row(), which BookCatalogTest also imports. On the list and detail screens
 * a header occupies adapter position 0, so the first data item is row 1 there, while getItem(0) is
 * the first data item. Likes and replies made on the detail screen are expected to reach the open
 * list screen without reopening it.
 */
package com.quavivex.android.ILYReader.activity;

import static com.quavivex.android.ILYReader.activity.Screens.follow;
import static com.quavivex.android.ILYReader.activity.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.EbookCommentBaen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import adapter.BaseBookAdapter;
import bookmark.Wait;
import server.StubServer;

/** Comment list, detail with replies, likes, a new comment, and the user's own comments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CommentsTest {
    private StubServer server;

    @Before
    public void open() {
        server = StubServer.start();
        Screens.login(true);
    }

    @After
    public void close() {
        server.stop();
    }

    static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.rv_base);
    }

    static BaseBookAdapter<?> adapter(Activity a) {
        return (BaseBookAdapter<?>) list(a).getAdapter();
    }

    /** The row view at the given adapter position (header rows count). */
    static View row(Activity a, int position) {
        // Forces a measure and layout at 720 × 2400 pixels so the RecyclerView binds holders for
        // the positions inside that area. A position outside it has no holder, and the dereference
        // throws a NullPointerException.
        RecyclerView rv = list(a);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 2400);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listLikesAndAddsAComment() {
        Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CommentListActivity.class).putExtra("bookId", 1001);
        CommentListActivity screen = Robolectric.buildActivity(CommentListActivity.class, start).setup().get();
        Wait.until(() -> adapter(screen).getData().size() == 2);

        View first = row(screen, 1);
        assertEquals("文字干净，节奏舒服。", text(first, R.id.tv_content));
        assertEquals(4f, ((RatingBar) first.findViewById(R.id.rb_book)).getRating(), 0f);
        first.findViewById(R.id.tv_praise).performClick();
        // row() is called again on every poll instead of reusing first, so the check reads
        // whatever holder the list shows after the like.
        Wait.until(() -> "6".equals(text(row(screen, 1), R.id.tv_praise)));
        assertTrue(row(screen, 1).findViewById(R.id.tv_praise).isSelected());

        tap(screen, R.id.tv_right);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rb_score)).setRating(3.5f);
        ((EditText) dialog.findViewById(R.id.et_comment)).setText("新的评论");
        dialog.findViewById(R.id.tv_comment).performClick();
        // The new comment is placed first in the data. Its rating of 3.5 is stored as starsNum 7,
        // twice the stars, and createTime is a yyyy-MM-dd HH:mm:ss stamp.
        Wait.until(() -> adapter(screen).getData().size() == 3);
        EbookCommentBaen added = (EbookCommentBaen) adapter(screen).getItem(0);
        assertEquals("新的评论", added.content);
        assertEquals(7, added.starsNum);
        assertTrue(added.createTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // a new screen gets it from the server too
        CommentListActivity again = Robolectric.buildActivity(CommentListActivity.class, start).setup().get();
        Wait.until(() -> adapter(again).getData().size() == 3);
    }

    @Test
    public void detailRepliesToTheCommentAndToAReply() {
        Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CommentListActivity.class).putExtra("bookId", 1001);
        CommentListActivity comments = Robolectric.buildActivity(CommentListActivity.class, start).setup().get();
        Wait.until(() -> adapter(comments).getData().size() == 2);
        // Opens the detail of the first comment, whose two replies follow the header.
        row(comments, 1).performClick();
        CommentDetailActivity detail = follow(comments, CommentDetailActivity.class);
        Wait.until(() -> adapter(detail).getData().size() == 2);
        assertEquals("回复读书人：渡口那段写得真好。", text(row(detail, 2), R.id.tv_comment));

        // a tap on another user's reply answers that reply
        row(detail, 2).performClick();
        // Tapping detail position 2, the second reply, has set the hint to that reply's author.
        // Sending through the IME send action puts the new reply at position 1, before the older
        // ones, and resets the hint to commentReplyDef.
        EditText input = (EditText) detail.findViewById(R.id.et_input);
        assertEquals("回复云游客：", input.getHint().toString());
        input.setText("说得对");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Wait.until(() -> adapter(detail).getData().size() == 3);
        assertEquals("回复云游客：说得对", text(row(detail, 1), R.id.tv_comment));
        assertEquals(detail.getString(R.string.commentReplyDef), input.getHint().toString());

        // The like made here is expected on the list's row 1 as a count of 6, beside a reply count
        // of 3: the two earlier replies plus the new one.
        tap(detail, R.id.iv_praise);
        Wait.until(() -> detail.findViewById(R.id.iv_praise).isSelected());
        // the list hears of the new reply and the like
        Wait.until(() -> "6".equals(text(row(comments, 1), R.id.tv_praise)) && "3".equals(text(row(comments, 1), R.id.tv_msg)));
    }

    @Test
    public void myCommentsShowHalfTheStars() {
        // Rows 0 and 1 are the user's two comments with no header before them. Their order is not
        // relied on, hence the joined names and the summed ratings.
        MyCommentsActivity mine = Robolectric.buildActivity(MyCommentsActivity.class).setup().get();
        Wait.until(() -> adapter(mine).getData().size() == 2);
        String names = text(row(mine, 0), R.id.tv_bookName) + text(row(mine, 1), R.id.tv_bookName);
        assertTrue(names, names.contains("星海信使") && names.contains("山河远行"));
        float stars = ((RatingBar) row(mine, 0).findViewById(R.id.rb_book)).getRating()
                + ((RatingBar) row(mine, 1).findViewById(R.id.rb_book)).getRating();
        // The bar shows half of starsNum, so 9.5 stars stand for starsNum values totalling 19.
        assertEquals(9.5f, stars, 0f);
    }
}
