/*
 * Screen that orders a chapter of a Unicom book. Tapping the pay button starts a worker thread.
 * The thread gets an access token for the saved user and calls the series-pay API with it. Success
 * or failure is broadcast with the book id, user id and chapter sequence, then control returns to
 * the UI thread. On success the screen closes; on failure a toast is shown and the button is
 * enabled again.
 */
package com.quavivex.android.ILYReader.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.reader.unicom.AccessTokenUnicom;
import com.quavivex.android.ILYReader.reader.unicom.CommonInfoUnicom;
import com.quavivex.android.ILYReader.reader.unicom.UnicomApiUtil;

import java.util.ArrayList;

import user.AccountManager;

/**
 * 联通书籍的章节订购：订购成功或失败时广播给阅读页；不订购返回时以 RESULT_OK 结束，阅读页随之关闭
 */
public class UnicomPayActivity extends Activity {

    private ReaderBook book;
    private String sequence;
    private int payType;

    /**
     * Only book, title, sequence and payType are put into the intent; onCreate reads back exactly
     * these keys.
     */
    public static void startUnicomPayForResult(Activity activity, ReaderBook book, String title, String sequence,
                                               String chapterId, String pid, int payType, int requestCode) {
        Intent intent = new Intent(activity, UnicomPayActivity.class);
        intent.putExtra("book", book);
        intent.putExtra("title", title);
        intent.putExtra("sequence", sequence);
        intent.putExtra("payType", payType);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unicom_pay);
        book = (ReaderBook) getIntent().getSerializableExtra("book");
        sequence = getIntent().getStringExtra("sequence");
        // Defaults to 1 when the caller passed no payType.
        payType = getIntent().getIntExtra("payType", 1);
        ((TextView) findViewById(R.id.tv_unicom_title)).setText(book.getBookName());
        ((TextView) findViewById(R.id.tv_unicom_chapter)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.tv_unicom_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before paying so repeated taps cannot start parallel orders; the button
                // is enabled again only after a failure.
                v.setEnabled(false);
                pay();
            }
        });
    }

    private void pay() {
        // Read on the UI thread before the worker starts. The same id is then passed as all three
        // token arguments.
        final String userId = AccountManager.getInstance().getSavedUserId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                AccessTokenUnicom token = UnicomApiUtil.getUnicomAccessToken(userId, userId, userId);
                CommonInfoUnicom result = null;
                // The pay call is made only when a token came back with code "0000"; otherwise
                // result stays null and the order counts as failed.
                if (token != null && "0000".equals(token.getCode())) {
                    result = UnicomApiUtil.updateSeriesPay(token.getAccess_token(), book.getOutBookId(), String.valueOf(payType));
                }
                // Paid only if the pay response exists and its code is "0000"; a missing token, a
                // null response or any other code all count as failure.
                final boolean paid = result != null && "0000".equals(result.getCode());
                // A broadcast is sent in both cases, so the reader page always learns the outcome.
                Intent intent = new Intent(paid ? "com.quavivex.android.action.BUY_SUCCEED" : "com.quavivex.android.action.BUY_FAIL");
                intent.putExtra(ReaderActivity.EXTRA_BOOK_ID, book.getBookId());
                intent.putExtra(ReaderActivity.EXTRA_USER_ID, userId);
                ArrayList<Integer> chapters = new ArrayList<>();
                // sequence must be a decimal integer string; Integer.valueOf throws
                // NumberFormatException on this worker thread otherwise.
                chapters.add(Integer.valueOf(sequence));
                intent.putIntegerArrayListExtra(ReaderActivity.EXTRA_PURCHASE_CHAPTERS, chapters);
                sendBroadcast(intent);
                // Views may only be touched on the main thread, so finishing, the toast and
                // re-enabling the button are posted back to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (paid) {
                            finish();
                        } else {
                            Toast.makeText(UnicomPayActivity.this, R.string.unicom_pay_failed, Toast.LENGTH_SHORT).show();
                            findViewById(R.id.tv_unicom_pay).setEnabled(true);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back without paying reports RESULT_OK to the caller, which then closes the reader page.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
