/*
 * Shows the daily sign-in card. It loads the user's streak from the server and fills a five-day
 * row of reward values, then flips between a front face (sign-in prompt) and a back face (points
 * earned). The sign-in button only posts a score through AccountManager. The dialog flips only
 * when an "UPLOAD_SCORE" broadcast arrives, which scoreReceiver listens for while the window is
 * attached. The flipped flag, the two animators and the clickable state of both buttons are shared
 * by flip, the animator listeners and the receiver.
 */
package dialog;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.MyScoreActivity;
import com.quavivex.android.ILYReader.bean.ScoreBean;
import com.quavivex.android.ILYReader.bean.ScoreResult;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import okhttp3.Request;
import okhttp3.Response;

import user.AccountManager;

/**
 * 签到页面
 */
public class SignDialog extends Dialog {

    /**
     * hideAnim and showAnim are loaded once and re-targeted on each flip, so one pair serves both
     * directions.
     */
    private AnimatorSet hideAnim;
    private AnimatorSet showAnim;

    /**
     * False while the front face is visible; flip toggles it and uses it to pick which layout
     * hides.
     */
    private boolean flipped;

    private LinearLayout backLayout;
    private LinearLayout frontLayout;

    private TextView descText;
    private TextView day1SignText;
    private TextView day1Score;
    private TextView day2SignText;
    private TextView day2Score;
    private TextView day3SignText;
    private TextView day3Score;
    private TextView day4Score;
    private TextView day5Score;

    /**
     * The total shown on the back face, set either from the loaded sign-in info or from a
     * broadcast ScoreResult.
     */
    private TextView totalScore;

    private Button signNowButton;
    private Button myScoreButton;

    /**
     * Root view of the inflated layout; the animator listeners toggle its clickability so taps are
     * ignored mid-flip.
     */
    private View contentView;

    public SignDialog(Context context) {
        super(context, R.style.publicDialogStyle);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate has a fixed order: views must be found before animators, camera distance and
        // the network load touch them.
        setContentView(R.layout.dialog_sign_main);
        // The first child of the window's content frame is the root of dialog_sign_main, which is
        // what the animation listeners lock.
        contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        initViews();
        initAnimations();
        setupCameraDistance();
        loadSignInfo();
    }

    /**
     * Registering on attach and unregistering on detach keeps the two calls paired, so the
     * receiver exists only while the dialog is on screen.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("UPLOAD_SCORE");
        context.registerReceiver(scoreReceiver, filter);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        context.unregisterReceiver(scoreReceiver);
    }

    /**
     * Kept for registering the receiver, loading animators, reading display density and starting
     * MyScoreActivity.
     */
    private Context context;

    /**
     * Reacts to a posted score: any ScoreResult whose recordStatus is not 2 updates the back-face
     * total and flips the card. Because flip toggles, a second qualifying broadcast turns the card
     * back to the front.
     */
    BroadcastReceiver scoreReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("UPLOAD_SCORE".equals(intent.getAction())) {
                ScoreResult scoreResult = (ScoreResult) intent.getSerializableExtra("ScoreResult");
                if (scoreResult != null) {
                    if (scoreResult.recordStatus != 2) {
                        totalScore.setText(String.valueOf(scoreResult.thisscore));
                        flip();
                    }
                }
            }
        }
    };

    private void initViews() {
        backLayout = findViewById(R.id.ll_sign_back);
        frontLayout = findViewById(R.id.ll_sign_front);
        descText = findViewById(R.id.tv_sing_des);
        day1SignText = findViewById(R.id.tv_sign_day1);
        day1Score = findViewById(R.id.tv_score_day1);
        day2SignText = findViewById(R.id.tv_sign_day2);
        day2Score = findViewById(R.id.tv_score_day2);
        day3SignText = findViewById(R.id.tv_sign_day3);
        day3Score = findViewById(R.id.tv_score_day3);
        day4Score = findViewById(R.id.tv_score_day4);
        day5Score = findViewById(R.id.tv_score_day5);
        totalScore = findViewById(R.id.tv_score);
        signNowButton = findViewById(R.id.btn_sign_now);
        // Nothing in this listener changes the view; the card only flips when scoreReceiver gets
        // the resulting broadcast.
        signNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = AccountManager.getInstance().getSavedUserId();
                AccountManager.getInstance().postScore(name, 7, "USER_SIGNIN", name);
            }
        });
        myScoreButton = findViewById(R.id.btn_my_score);
        myScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first closes the card before MyScoreActivity opens over it.
                dismiss();
                MyScoreActivity.start(context);
            }
        });
    }

    /**
     * Fetches the user's sign-in state and fills the card. When isSigninToday is 0, the front face
     * shows a styled summary and five reward slots; any other value hides the front face and shows
     * today's score as the total. A null result leaves the layout as inflated.
     */
    private void loadSignInfo() {
        OkHttpUtils.get("http://i.bookstore.example/reader/score/signin/user/" + AccountManager.getInstance().getSavedUserId()).execute(new JsonCallback<ScoreBean>(ScoreBean.class) {

            @Override
            public void onResponse(boolean isFromCache, ScoreBean t, Request request, @Nullable Response response) {
                handleResponse(isFromCache, t, request, response);
            }

            public void handleResponse(boolean isFromCache, ScoreBean t, Request request, @Nullable Response response) {
                if (t != null) {
                    if (t.isSigninToday == 0) {
                        frontLayout.setVisibility(View.VISIBLE);
                        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#f46f5c"));
                        ForegroundColorSpan redSpan1 = new ForegroundColorSpan(Color.parseColor("#f46f5c"));
                        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.2f);
                        RelativeSizeSpan relativeSizeSpan1 = new RelativeSizeSpan(1.2f);
                        SpannableString ss;
                        // Two layouts for the five slots. With an existing streak, slot 1 is the
                        // last signed day, slot 2 is today and slots 3 to 5 are upcoming. With no
                        // streak, slot 1 is today and slots 2 to 5 are upcoming. Each value is
                        // capped at scoreLimit.
                        if (t.signinNum > 0) {
                            int score;
                            // Today's reward is capped, e.g. signinScoreToday 25 with scoreLimit
                            // 20 shows 20.
                            if (t.signinScoreToday >= t.scoreLimit) {
                                score = t.scoreLimit;
                            } else {
                                score = t.signinScoreToday;
                            }
                            // The number of streak days before the reward stops growing, plus one.
                            // Division of the int fields truncates first, e.g. startScore 5,
                            // increaseScore 3, scoreLimit 20 gives (15 / 3) + 2 = 7.
                            int count = (int) Math.rint((t.scoreLimit - t.startScore) / t.increaseScore) + 2;
                            String num;
                            // Once the streak reaches that count, the text shows e.g. "7+" instead
                            // of the exact number.
                            if (t.signinNum >= count) {
                                num = String.valueOf(count) + "+";
                            } else {
                                num = String.valueOf(t.signinNum);
                            }
                            String signInText = "已经连续签到 " + num + " 天，今日送您 " + score + " 书券";
                            // The text before the day count is 7 chars long, the text between both numbers 8
                            int dayEnd = num.length() + 7;
                            int scoreStart = num.length() + 7 + 8;
                            int scoreEnd = String.valueOf(score).length() + scoreStart;
                            ss = new SpannableString(signInText);
                            // The same positions need separate span objects for colour and size,
                            // because a span instance can sit only once in a Spannable.
                            ss.setSpan(redSpan, 7, dayEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            ss.setSpan(redSpan1, scoreStart, scoreEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            ss.setSpan(relativeSizeSpan, 7, dayEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            ss.setSpan(relativeSizeSpan1, scoreStart, scoreEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            int day1Value;
                            int day3Value;
                            int day4Value;
                            int day5Value;
                            // The last signed day's value is recomputed from the streak, e.g.
                            // signinNum 3, increaseScore 3, startScore 5 gives 3 * 2 + 5 = 11,
                            // capped at scoreLimit.
                            if (t.increaseScore * (t.signinNum - 1) + t.startScore >= t.scoreLimit) {
                                day1Value = t.scoreLimit;
                            } else {
                                day1Value = t.increaseScore * (t.signinNum - 1) + t.startScore;
                            }
                            // Upcoming days add one increaseScore per day to the uncapped
                            // signinScoreToday, e.g. 14 with step 3 and limit 20 gives 17, then
                            // 20, then 20.
                            if (t.signinScoreToday + t.increaseScore >= t.scoreLimit) {
                                day3Value = t.scoreLimit;
                            } else {
                                day3Value = t.signinScoreToday + t.increaseScore;
                            }
                            if (t.signinScoreToday + t.increaseScore * 2 >= t.scoreLimit) {
                                day4Value = t.scoreLimit;
                            } else {
                                day4Value = t.signinScoreToday + t.increaseScore * 2;
                            }
                            if (t.signinScoreToday + t.increaseScore * 3 >= t.scoreLimit) {
                                day5Value = t.scoreLimit;
                            } else {
                                day5Value = t.signinScoreToday + t.increaseScore * 3;
                            }
                            day1SignText.setText("已签");
                            day2SignText.setText("今天");
                            day3SignText.setText("明天");
                            day1Score.setText(String.valueOf(day1Value));
                            day2Score.setText(String.valueOf(score));
                            day3Score.setText(String.valueOf(day3Value));
                            day4Score.setText(String.valueOf(day4Value));
                            day5Score.setText(String.valueOf(day5Value));
                        } else {
                            // "今日送您 " is 5 characters long, so the spans start at 5 and cover just
                            // the digits of today's score.
                            String signInText = "今日送您 " + t.signinScoreToday + " 书券";
                            ss = new SpannableString(signInText);
                            ss.setSpan(redSpan, 5, String.valueOf(t.signinScoreToday).length() + 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            ss.setSpan(relativeSizeSpan, 5, String.valueOf(t.signinScoreToday).length() + 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            int day2Value;
                            int day3Value;
                            int day4Value;
                            int day5Value;
                            // With no streak, today fills slot 1 and slots 2 to 5 add one to four
                            // steps; e.g. today 5, step 3, limit 20 gives 8, 11, 14, 17.
                            if (t.signinScoreToday + t.increaseScore >= t.scoreLimit) {
                                day2Value = t.scoreLimit;
                            } else {
                                day2Value = t.signinScoreToday + t.increaseScore;
                            }
                            if (t.signinScoreToday + t.increaseScore * 2 >= t.scoreLimit) {
                                day3Value = t.scoreLimit;
                            } else {
                                day3Value = t.signinScoreToday + t.increaseScore * 2;
                            }
                            if (t.signinScoreToday + t.increaseScore * 3 >= t.scoreLimit) {
                                day4Value = t.scoreLimit;
                            } else {
                                day4Value = t.signinScoreToday + t.increaseScore * 3;
                            }

                            if (t.signinScoreToday + t.increaseScore * 4 >= t.scoreLimit) {
                                day5Value = t.scoreLimit;
                            } else {
                                day5Value = t.signinScoreToday + t.increaseScore * 4;
                            }
                            day1SignText.setText("今天");
                            day2SignText.setText("明天");
                            day3SignText.setText("未签");
                            day1Score.setText(String.valueOf(t.signinScoreToday));
                            day2Score.setText(String.valueOf(day2Value));
                            day3Score.setText(String.valueOf(day3Value));
                            day4Score.setText(String.valueOf(day4Value));
                            day5Score.setText(String.valueOf(day5Value));
                        }
                        descText.setText(ss);
                    } else {
                        // Already signed today: only the back-face total is filled, with the day's
                        // score.
                        frontLayout.setVisibility(View.GONE);
                        totalScore.setText(String.valueOf(t.signinScoreToday));
                    }
                }
            }
        });
    }

    /**
     * The listeners lock clicks on the whole card when the hide animation starts and unlock them
     * when the show animation ends, so a flip cannot be retriggered mid-animation.
     */
    private void initAnimations() {
        hideAnim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.anim_out);
        showAnim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.anim_in);
        hideAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                contentView.setClickable(false);
            }
        });
        showAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                contentView.setClickable(true);
            }
        });
    }

    /**
     * setCameraDistance sets how far the virtual camera sits from each view for 3D transforms;
     * scaling by density keeps the effect the same across screen densities.
     */
    private void setupCameraDistance() {
        float distance = context.getResources().getDisplayMetrics().density * 16000;
        frontLayout.setCameraDistance(distance);
        backLayout.setCameraDistance(distance);
    }

    /**
     * Both animators start together: one hides the current face while the other reveals the
     * opposite one. On the back face only the score button is clickable; on the front face only
     * the sign-in button is.
     */
    public void flip() {
        if (!flipped) {
            hideAnim.setTarget(frontLayout);
            showAnim.setTarget(backLayout);
            hideAnim.start();
            showAnim.start();
            flipped = true;
            signNowButton.setClickable(false);
            myScoreButton.setClickable(true);
        } else {
            hideAnim.setTarget(backLayout);
            showAnim.setTarget(frontLayout);
            hideAnim.start();
            showAnim.start();
            flipped = false;
            signNowButton.setClickable(true);
            myScoreButton.setClickable(false);
        }
    }

}
