/*
 * Runs the reader's overlay menu as a full-size popup, with a header bar and a bottom bar and a
 * shared child container that holds at most one visible sub-panel at a time (settings,
 * jump-to-page, voice reading or more items). Taps change values in the shared ReaderConfig
 * singleton or are forwarded to the host through ReaderMenuListener, which also supplies page
 * counts, mark state and voice flags. The menu registers itself with the SpeechPlayer singleton as
 * a SpanEventListener, so onStatus and onProgress keep the voice bar in step with playback.
 * Showing slides both bars in; dismiss slides them out and calls the base dismiss after 50 ms, and
 * onDismissed then resets the toggles and calls onSettingsChanged. Sub-panels are inflated on
 * first use and cached in fields, so later opens only refresh their state from the config.
 */
package com.quavivex.android.ILYReader.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.reader.widgets.BasePopup;
import com.quavivex.android.ILYReader.widget.RadioGroup;
import com.quavivex.lereader.core.text.style.SpanEventListener;
import app.jallavo.ScrollPageAnimation;
import app.speech.SpeechPlayer;
import reader.catalog.ColorItem;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Inflates layouts with a null root, which the InflateParams suppression allows; each sub-panel is
 * added to childLayout later by showMenuView.
 */
@SuppressLint("InflateParams")
public class ReaderMenu extends BasePopup implements SpanEventListener {

    /**
     * 中文女声
     */
    public static final String VOICE_XIAOYAN = "xiaoyan";
    /**
     * 中文男声
     */
    public static final String VOICE_XIAOYU = "xiaoyu";
    public static final String VOICE_XIAOMEI = "xiaomei";
    public static final String VOICE_XIAORONG = "xiaorong";
    private static final int MAX_LEVEL = 5;
    private static final int DEFAULT_FLAG = 1;
    /**
     * Shared config singleton that every panel reads from on open and writes to on each change.
     */
    private ReaderConfig settings;
    private Activity activity;
    /**
     * Main-thread handler used for the short delayed dismissals after a catalog tap and at the end
     * of the exit animation.
     */
    private Handler handler;
    private ReaderMenuListener listener;
    private SpeechPlayer speechPlayer;
    private SeekBar voiceSeekBar;
    private TextView voiceProgressText;
    private TextView voiceMaxProgressText;
    private ImageButton voiceCloseBtn;
    private ImageButton voiceStateBtn;
    private View voiceLayout;
    /**
     * Mirrors the speech play state. onStatus sets it from the player and the state button flips
     * it; it decides which of the two voice icons is shown.
     */
    private boolean speaking;
    private AudioManager audioManager;
    private View bottomMenuLayout;
    private LinearLayout moreLayout;
    private View headerLayout;
    private View brightnessLayout;
    private View fontSizeAddBtn;
    private View fontSizeMinusBtn;
    private View simplifiedBtn;
    private View traditionalBtn;
    private View pageSlideBtn;
    private View pageBookBtn;
    private View fontLine1Btn;
    private View fontLine2Btn;
    private View fontLine3Btn;
    private View backgroundView;
    private View jumpPageView;
    private SeekBar jumpSeekBar;
    private TextView pageIndexText;
    private TextView progressText;
    private LinearLayout progressLayout;
    private TextView preChapterText;
    private TextView nextChapterText;
    private ViewGroup childLayout;
    /**
     * Last page count seen, read by the jump seek bar's release handler to build the "page/total"
     * label.
     */
    private int pageCount;
    private TextView bodyTitleText;
    private View shareBtn;
    private View settingsView;
    private View markBtn;
    private View moreItemView;
    private ReaderBook readerModel;
    private ArrayList<ReaderListener> listeners;
    private View voiceReadView;
    private TextView selectText;
    private TextView modelText, moreText, catalogText, commentText, bookTitleText;
    private View bottomView;
    private RelativeLayout topLayout;
    private LinearLayout bottomLayout;
    private ImageView banduBtn;
    private ImageView markImage;
    private ImageView shareImage;
    private ImageView menuIcon;
    /**
     * Guards against starting the dismiss animation again while it is running
     */
    boolean menuReady = true;

    /**
     * The constructor only wires state. The views are built in createContentView, so every field
     * that holds a view is null until then, which is why several public methods check for null
     * before they touch views.
     */
    public ReaderMenu(View contentView, Activity activity, ReaderBook readerModel,
                      ReaderMenuListener listener) {
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.activity = activity;
        this.settings = ReaderConfig.getInstance(activity);
        this.handler = new Handler(Looper.getMainLooper());
        this.readerModel = readerModel;
        this.listener = listener;
        // Applies the saved brightness to the activity window as soon as the menu is created,
        // before it is ever shown.
        setBrightness(settings.getBrightness());
        speechPlayer = SpeechPlayer.getInstance();
        // The player may be absent. When it exists, this menu becomes its span listener so
        // playback status and progress reach onStatus and onProgress, and the play flag starts
        // from the player's real state.
        if (speechPlayer != null) {
            speechPlayer.setSpanEventListener(this);
            speaking = speechPlayer.isPlaying();
        }
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected View createContentView() {
        // Inflates the main layout and caches every bar view in a field; applyTheme, the toggles
        // and the show and dismiss animations all depend on these references.
        final View contentView = getLayoutInflater().inflate(R.layout.reader_menu_leyue, null);
        bottomMenuLayout = contentView.findViewById(R.id.menu_bottom_layout);
        voiceLayout = contentView.findViewById(R.id.menu_reader_voice_layout);
        voiceStateBtn = contentView.findViewById(R.id.menu_reader_voice_state_but);
        voiceCloseBtn = contentView.findViewById(R.id.menu_reader_voice_close_but);
        voiceProgressText = contentView.findViewById(R.id.menu_reader_voice_progress_tv);
        voiceMaxProgressText = contentView.findViewById(R.id.menu_reader_voice_max_progress_tv);
        voiceSeekBar = contentView.findViewById(R.id.menu_reader_voice_seek);
        catalogText = contentView.findViewById(R.id.tv_menu_catalog);
        selectText = contentView.findViewById(R.id.tv_menu_select);
        modelText = contentView.findViewById(R.id.tv_menu_model);
        moreText = contentView.findViewById(R.id.tv_menu_more);
        commentText = contentView.findViewById(R.id.tv_menu_comment);
        bookTitleText = contentView.findViewById(R.id.menu_body_title);
        banduBtn = contentView.findViewById(R.id.menu_bandu_btn);
        markImage = contentView.findViewById(R.id.menu_mark_btn);
        shareImage = contentView.findViewById(R.id.menu_share_btn);
        moreLayout = contentView.findViewById(R.id.ll_menu_more);
        bottomLayout = contentView.findViewById(R.id.ll_menu_bottom);
        topLayout = contentView.findViewById(R.id.rl_menu_head);
        bottomView = contentView.findViewById(R.id.view_bottom);
        // One listener serves the four bottom-bar tabs and branches on the clicked view's id.
        OnClickListener l = new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_menu_catalog:
                        ReaderMenu.this.listener.onCatalogClick();
                        // The listener is notified first and the animated dismiss follows 10 ms
                        // later through the main handler.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        }, 10);
                        break;
                    // The settings and more tabs exclude each other: opening one clears the
                    // other's selected state, and a second tap on the selected tab hides every
                    // sub-panel.
                    case R.id.tv_menu_select:
                        moreText.setSelected(false);
                        if (selectText.isSelected()) {
                            selectText.setSelected(false);
                            hideMenuViews();
                        } else {
                            selectText.setSelected(true);
                            showSettingsMenu();
                        }
                        break;
                    case R.id.tv_menu_model:
                        // Theme mode 1 is the dark styling. Leaving it restores the mode stored as
                        // the previous theme, and entering it writes 1, so the tab's selected
                        // state always matches the mode it leaves behind.
                        if (settings.getThemeMode() == 1) {
                            final int previousTheme = settings.getPreviousTheme();
                            settings.setThemeMode(previousTheme);
                            modelText.setSelected(false);
                            applyTheme(false);
                        } else {
                            settings.setThemeMode(1);
                            modelText.setSelected(true);
                            applyTheme(true);
                        }
                        break;
                    case R.id.tv_menu_more:
                        selectText.setSelected(false);
                        if (moreText.isSelected()) {
                            moreText.setSelected(false);
                            hideMenuViews();
                        } else {
                            moreText.setSelected(true);
                            showJumpPageMenu();
                        }
                        break;
                }
            }
        };
        catalogText.setOnClickListener(l);
        selectText.setOnClickListener(l);
        modelText.setOnClickListener(l);
        moreText.setOnClickListener(l);
        // Syncs the theme tab and the bar colors with the stored mode every time the content view
        // is built.
        modelText.setSelected(settings.getThemeMode() == 1);
        applyTheme(settings.getThemeMode() == 1);
        if (speechPlayer != null) {
            // Seeds the voice seek bar and time labels with the player's current position and
            // duration; any exception the player throws here is swallowed so the menu still
            // builds.
            try {
                onProgress(speechPlayer.getCurrentPosition(), speechPlayer.getDuration(), null);
            } catch (Exception e) {
            }
        }
        // The play icon is shown while speaking and the pause icon otherwise; onStatus applies the
        // same rule later.
        if (speaking) {
            voiceStateBtn.setImageResource(R.drawable.ic_menu_reader_voice_play);
        } else {
            voiceStateBtn.setImageResource(R.drawable.ic_menu_reader_voice_pause);
        }
        voiceCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops speech at once, then slides the voice bar out and only sets it GONE when
                // the animation ends, so the bar stays visible while it slides.
                speechPlayer.stop();
                Animation animation = AnimationUtils.loadAnimation(getContext(),
                        R.anim.slide_left_hide);
                animation.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        voiceLayout.setVisibility(View.GONE);
                    }
                });
                voiceLayout.startAnimation(animation);
            }
        });
        voiceStateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the local flag and pushes it to the player; the icon is not changed here
                // but in onStatus, when the player reports back.
                speaking = !speaking;
                speechPlayer.setPlaying(speaking);
            }
        });
        // Playback pauses when a drag starts and seeks to the released position when it ends.
        // While dragging, onProgress refreshes the labels, with the bar's own max used as the
        // duration: max 120000 and progress 30000 give labels for 30 and 120 seconds.
        voiceSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speechPlayer.seekTo(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                speechPlayer.pause();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onProgress(progress, seekBar.getMax(), null);
            }
        });
        childLayout = contentView.findViewById(R.id.menu_child_layout);

        // A tap on the transparent area between the bars closes the menu with the animated
        // dismiss.
        contentView.findViewById(R.id.transparent_view).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        // Looks up the same id as shareImage, so this button and the themed share icon are one
        // view.
        shareBtn = contentView.findViewById(R.id.menu_share_btn);
        shareBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the extra row. hideMenuViews also closes it and clears this
                // button's selected state.
                if (v.isSelected()) {
                    setMoreVisible(false);
                    v.setSelected(false);
                } else {
                    setMoreVisible(true);
                    v.setSelected(true);
                }
            }
        });
        //share
        contentView.findViewById(R.id.tv_sharebook).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onShareClick(view);

            }
        });
        contentView.findViewById(R.id.tv_TobookInfo).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the menu at once with no animation, then opens book info 200 ms later on
                // the anchor view's queue, so the popup is gone before the next screen appears.
                onShown();
                anchorView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBookInfoClick();
                    }
                }, 200);
            }
        });
        contentView.findViewById(R.id.tv_menu_comment).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onCommentClick();
            }
        });
        // The read-aloud button only notifies the host; the voice panel itself is opened from
        // onBeforeShow when isVoiceEnabled reports true.
        contentView.findViewById(R.id.menu_bandu_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //banduBtn start
                listener.onReadAloud();

            }
        });
        markBtn = contentView.findViewById(R.id.menu_mark_btn);
        // The selected state stands for "this page is marked". A tap adds or removes the mark and
        // flips the state; handleDismissed resyncs it from isMarked each time the menu is shown.
        markBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    listener.onRemoveMark();
                    v.setSelected(false);
                } else {
                    listener.onAddMark();
                    v.setSelected(true);
                }
            }
        });
        // Looks up the same id as bookTitleText; handleDismissed writes the book name through this
        // reference.
        bodyTitleText = contentView.findViewById(R.id.menu_body_title);
        headerLayout = contentView.findViewById(R.id.menu_header_layout);
        // The header acts as a back control: it closes the menu without animation and finishes the
        // activity 200 ms later.
        headerLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onShown();
                anchorView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                }, 200);
            }
        });
        return contentView;
    }

    /**
     * apply theme
     *
     * @param isNight whether the night theme is used
     */
    private void applyTheme(boolean isNight) {
        if (isNight) {
            topLayout.setBackgroundResource(R.color.color_2c3136);
            bottomLayout.setBackgroundResource(R.color.color_2c3136);
            bottomView.setVisibility(View.GONE);
            catalogText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_reader_catalog_black), null, null);
            catalogText.setTextColor(getResources().getColor(R.color.color_bdbdbd));
            commentText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_reader_comment_black), null, null);
            commentText.setTextColor(getResources().getColor(R.color.color_bdbdbd));
            moreText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_reader_more_black), null, null);
            moreText.setTextColor(getResources().getColor(R.color.color_bdbdbd));
            selectText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_reader_select_black), null, null);
            selectText.setTextColor(getResources().getColor(R.color.color_bdbdbd));
            modelText.setTextColor(getResources().getColor(R.color.color_bdbdbd));
            bookTitleText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_fanhui_black), null, null, null);
            bookTitleText.setTextColor(getResources().getColor(R.color.color_bdbdbd));
            banduBtn.setImageResource(R.drawable.icon_bandu_black);
            markImage.setImageResource(R.drawable.btn_mark_black);
            shareImage.setImageResource(R.drawable.icon_cover_share_black);
        } else {
            topLayout.setBackgroundResource(R.color.color_white);
            bottomLayout.setBackgroundResource(R.color.color_white);
            bottomView.setVisibility(View.VISIBLE);
            catalogText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_reader_catalog), null, null);
            catalogText.setTextColor(getResources().getColor(R.color.color_162636));
            commentText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_reader_comment), null, null);
            commentText.setTextColor(getResources().getColor(R.color.color_162636));
            moreText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_reader_more), null, null);
            moreText.setTextColor(getResources().getColor(R.color.color_162636));
            selectText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_reader_select), null, null);
            selectText.setTextColor(getResources().getColor(R.color.color_162636));
            modelText.setTextColor(getResources().getColor(R.color.color_162636));
            bookTitleText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_fanhui), null, null, null);
            bookTitleText.setTextColor(getResources().getColor(R.color.color_162636));
            banduBtn.setImageResource(R.drawable.icon_bandu);
            markImage.setImageResource(R.drawable.btn_mark);
            shareImage.setImageResource(R.drawable.icon_cover_share);
        }
    }

    /**
     * Dismisses the menu at once, without the exit animation.
     */
    private void onShown() {
        // Clears ReaderActivity's dismiss flag, then calls the base dismiss directly. This skips
        // the exit animation and the menuReady guard, so it works even while an animated dismiss
        // is pending.
        if (activity instanceof ReaderActivity) {
            ((ReaderActivity) activity).setDismissMenu(false);
        }
        if (isShowing()) {
            super.dismiss();
        }
    }

    private void savePageMode(int mode) {
        settings.setPageMode(mode);
    }

    private void handleDismissed() {
        // Despite the name, this runs from onBeforeShow and refreshes the title and the mark state
        // before each show.
        bodyTitleText.setText(readerModel.getBookName());
        markBtn.setSelected(listener.isMarked());
    }

    /**
     * Does nothing until the jump panel has been inflated. When currentIndex equals pageCount, the
     * normal range is restored from the listener; otherwise the bar becomes a disabled loading
     * indicator. For example, 40 of 100 gives progress 0, secondary progress 40, max 100 and input
     * disabled.
     */
    public void updateReadProgress(int currentIndex, int pageCount) {
        if (jumpPageView != null) {
            if (currentIndex == pageCount) {
                updateJumpPage(listener.getCurrentPage(), listener.getPageCount());
                jumpSeekBar.setSecondaryProgress(0);
            } else {
                jumpSeekBar.setProgress(0);
                jumpSeekBar.setSecondaryProgress(currentIndex);
                jumpSeekBar.setMax(pageCount);
                jumpSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * 更新页码
     *
     * @param page
     * @param pageCount
     */
    public void updateJumpPage(int page, int pageCount) {
        // Stores the count for the seek listener and resets the bar's range, but only once the
        // jump panel exists.
        if (jumpPageView != null) {
            this.pageCount = pageCount;
            setJumpSeekRange(page, this.pageCount);
        }
    }

    /**
     * format progress text,like 42.04%
     */
    public String formatProgress(int currentIndex, int max) {
        // Computes in float, so the multiply by 100 cannot overflow an int. Results above 100 or
        // below 0 are clamped, and two decimals are kept: 1 of 3 gives "33.33%", 5 of 4 gives
        // "100.00%".
        DecimalFormat df = new DecimalFormat("0.00");
        float progress = currentIndex * 100f / (max * 1f);
        if (progress > 100) {
            progress = 100;
        } else if (progress < 0) {
            progress = 0;
        }
        return df.format(progress) + '%';
    }

    private void jumpToPage(int newIndex, int oldIndex) {
        // Only the new index reaches the host.
        listener.onPageJump(newIndex);
    }

    private void showJumpPageMenu() {
        // Page count and current page are read fresh from the host on every open; current is
        // 0-based, as the label below adds one to it.
        final int pageCount = listener.getPageCount();
        final int current = listener.getCurrentPage();
        this.pageCount = pageCount;
        if (jumpPageView == null) {
            // The panel is built and its listeners attached only on the first open; later opens
            // only hide the progress readout and reset the range.
            jumpPageView = getLayoutInflater().inflate(R.layout.menu_jump_page_leyue, null);
            jumpSeekBar = jumpPageView.findViewById(R.id.jump_page_seek);
            pageIndexText = jumpPageView.findViewById(R.id.tv_page_index);
            progressText = jumpPageView.findViewById(R.id.tv_read_progress);
            preChapterText = jumpPageView.findViewById(R.id.tv_pre_chapter);
            nextChapterText = jumpPageView.findViewById(R.id.tv_next_chapter);
            progressLayout = jumpPageView.findViewById(R.id.ll_read_progress);

            progressLayout.setVisibility(View.GONE);
            // Shows a 1-based page: current 0 of 10 pages reads "1/10".
            pageIndexText.setText((current + 1) + "/" + pageCount);
            progressText.setText(formatProgress(current, pageCount));
            jumpSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                // Progress at the start of the drag; it is passed on as the old index when the
                // drag ends.
                int startProgress = 0;

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // On release the label and percentage use progress + 1, and the jump then uses
                    // the raw 0-based progress: releasing at 9 of 10 pages shows "10/10" and
                    // "100.00%" and jumps to index 9.
                    pageIndexText.setText((seekBar.getProgress() + 1) + "/" + ReaderMenu.this.pageCount);
                    progressText.setText(formatProgress(seekBar.getProgress() + 1,
                            ReaderMenu.this.pageCount));
                    jumpToPage(seekBar.getProgress(), startProgress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { //开始滑动
                    // The progress readout stays hidden until the first drag and is hidden again
                    // each time the panel reopens.
                    progressLayout.setVisibility(View.VISIBLE);
                    startProgress = seekBar.getProgress();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }
            });
            // This button calls onPreChapter, while the previous-chapter text calls onPrevChapter;
            // they are separate listener methods.
            jumpPageView.findViewById(R.id.return_to_pre_page_but).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPreChapter();
                }
            });
            preChapterText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPrevChapter();
                }
            });
            nextChapterText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onNextChapter();
                }
            });
        } else {
            progressLayout.setVisibility(View.GONE);
        }

        setJumpSeekRange(current, pageCount);
        showMenuView(jumpPageView);
    }

    private void setJumpSeekRange(int current, int pageCount) {
        // A negative count is treated as one page. With one page the bar is pinned full and
        // disabled. Otherwise max is count - 1, so progress is the 0-based index: 10 pages give
        // max 9.
        if (pageCount < 0) {
            pageCount = 1;
        }
        if (pageCount == 1) {
            jumpSeekBar.setMax(1);
            jumpSeekBar.setProgress(1);
            jumpSeekBar.setEnabled(false);
        } else {
            jumpSeekBar.setMax(pageCount - 1);
            jumpSeekBar.setProgress(current);
            jumpSeekBar.setEnabled(true);
        }
    }

    private void updateFontSettingState() {
        // Font size runs from 0 to 10. At either end the button that would pass the limit is
        // disabled; the size panel is then shown.
        final int fontSize = settings.getFontSize();
        if (10 == fontSize) {
            fontSizeAddBtn.setEnabled(false);
        } else if (0 == fontSize) {
            fontSizeMinusBtn.setEnabled(false);
        }
        showMenuView(settingsView);
    }

    private void showMoreMenu() {
        // Built once. Its book-info entry uses the same close-at-once-then-wait-200-ms pattern as
        // the bar's book-info entry.
        if (moreItemView == null) {
            moreItemView = getLayoutInflater().inflate(
                    R.layout.reader_menu_more_item, null);
            OnClickListener l = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.tv_bookInfo:
                            onShown();
                            ReaderMenu.this.anchorView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onBookInfoClick();
                                }
                            }, 200);
                            break;
                        case R.id.tv_comments:
                            listener.onCommentClick();
                            break;
                    }
                }
            };
            moreItemView.findViewById(R.id.tv_bookInfo).setOnClickListener(l);
            moreItemView.findViewById(R.id.tv_comments).setOnClickListener(l);
        }
        showMenuView(moreItemView);
    }

    private void showMenuView(View v) {
        // Hides every child first, so only the panel being shown stays visible. A panel is added
        // to the container on its first show and only made visible again on later shows.
        hideMenuViews();
        v.setAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        if (v.getParent() == null) {
            childLayout.addView(v);
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }

    private void hideMenuViews() {
        // Sets every sub-panel GONE and clears its animation so a hidden panel does not replay a
        // fade. It also closes the extra row and clears the share button's selected state.
        final int size = childLayout.getChildCount();
        for (int i = 0; i < size; i++) {
            View v = childLayout.getChildAt(i);
            v.setVisibility(View.GONE);
            v.setAnimation(null);
        }
        setMoreVisible(false);
        shareBtn.setSelected(false);
    }

    private void setBrightness(int value) {
        // Applies the value to the activity window only; it is saved to the config separately,
        // when the brightness drag ends.
        settings.applyBrightness(value, activity.getWindow());
    }

    @Override
    protected void onBeforeShow() {
        // Work that runs before each show, in order: hide the panels, show the voice bar only
        // while the player is active, refresh the title and the mark, open the voice panel if the
        // host asks for it, and only then call the base implementation.
        hideMenuViews();

        if (speechPlayer != null && speechPlayer.isActive()) {
            voiceLayout.setVisibility(View.VISIBLE);
        } else {
            voiceLayout.setVisibility(View.GONE);
        }
        handleDismissed();
        if (listener.isVoiceEnabled()) {
            showVoiceMenu();
        }
        super.onBeforeShow();
    }

    private void showVoiceMenu() {
        // The panel and its speed and close listeners are built once; the speed bar, voice and
        // timer selections are refreshed on every call.
        if (voiceReadView == null) {
            voiceReadView = getLayoutInflater().inflate(R.layout.reader_menu_voice_read, null);
            ((SeekBar) voiceReadView.findViewById(R.id.voice_speed_sb)).
                    setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The speed is saved and reported only on release, so a drag produces
                            // one update; values range from 0 to 100.
                            settings.setVoiceSpeed(seekBar.getProgress());
                            listener.onVoiceSpeedChanged(seekBar.getProgress());
                        }
                    });
            voiceReadView.findViewById(R.id.close_voice_read).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCloseVoice();
                }
            });
        }
        SeekBar voiceSpeedSb = voiceReadView.findViewById(R.id.voice_speed_sb);
        voiceSpeedSb.setMax(100);
        voiceSpeedSb.setProgress(settings.getVoiceSpeed());

        String voiceName = settings.getVoiceName();
        RadioGroup mRgSpeek = voiceReadView.findViewById(R.id.rg_speek);
        // Only two stored voice names map to radio buttons; any other name leaves the group's
        // current selection as it is.
        if (ReaderMenu.VOICE_XIAOYAN.equals(voiceName)) {
            mRgSpeek.check(R.id.rb_chinese_girl);
        } else if (ReaderMenu.VOICE_XIAOYU.equals(voiceName)) {
            mRgSpeek.check(R.id.rb_chinese_boy);
        }

        // The listener is attached after the initial check, and the voice is written to the config
        // before the host hears of it.
        mRgSpeek.setOnCheckedChangeListener(new RadioGroup.OnCheckedListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_chinese_boy:
                        settings.setVoiceName(ReaderMenu.VOICE_XIAOYU);
                        listener.onVoiceChanged(ReaderMenu.VOICE_XIAOYU);
                        break;
                    case R.id.rb_chinese_girl:
                        settings.setVoiceName(ReaderMenu.VOICE_XIAOYAN);
                        listener.onVoiceChanged(ReaderMenu.VOICE_XIAOYAN);
                        break;
                }
            }
        });

        final RadioGroup rgTime = voiceReadView.findViewById(R.id.rg_time);
        // The timer is stored in seconds and compared against the five presets: 15 * 60 is 900 and
        // 120 * 60 is 7200.
        if (15 * 60 == settings.getTimer()) {
            rgTime.check(R.id.rb_time_15);
        } else if (30 * 60 == settings.getTimer()) {
            rgTime.check(R.id.rb_time_30);
        } else if (60 * 60 == settings.getTimer()) {
            rgTime.check(R.id.rb_time_60);
        } else if (90 * 60 == settings.getTimer()) {
            rgTime.check(R.id.rb_time_90);
        } else if (120 * 60 == settings.getTimer()) {
            rgTime.check(R.id.rb_time_120);
        } else {
            // With no matching preset, the listener is detached before the selection is cleared,
            // so a listener left from an earlier call does not see the clear.
            rgTime.setOnCheckedChangeListener(null);
            rgTime.clearChecked();
        }

        rgTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each preset saves its seconds and reports them: the 90-minute choice stores
                // 5400.
                switch (checkedId) {
                    case R.id.rb_time_15:
                        settings.setTimer(15 * 60);
                        listener.onTimerChanged(15 * 60);
                        break;
                    case R.id.rb_time_30:
                        settings.setTimer(30 * 60);
                        listener.onTimerChanged(30 * 60);
                        break;
                    case R.id.rb_time_60:
                        settings.setTimer(60 * 60);
                        listener.onTimerChanged(60 * 60);
                        break;
                    case R.id.rb_time_90:
                        settings.setTimer(90 * 60);
                        listener.onTimerChanged(90 * 60);
                        break;
                    case R.id.rb_time_120:
                        settings.setTimer(120 * 60);
                        listener.onTimerChanged(120 * 60);
                        break;
                }
            }
        });
        showMenuView(voiceReadView);
    }


    @Override
    protected boolean onKeyEvent(KeyEvent keyEvent) {
        // The menu key closes the menu on key down. Both key-down events are consumed, while other
        // menu-key actions fall through to the checks below.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (this.isShowing()) {
                    dismiss();
                }
                return true;
            }
        }
        // While speech plays, the volume keys step the music stream by one, clamped to the range
        // from 0 to the stream's max: at volume 15 with max 15, the up key keeps 15. The up and
        // down keys are both consumed, but only key-down changes the volume.
        if (speechPlayer != null && speechPlayer.isSpeaking()) {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                volume++;
                if (volume > maxVolume) {
                    volume = maxVolume;
                }
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
                            AudioManager.FX_FOCUS_NAVIGATION_UP);
                }
                return true;
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                volume--;
                if (volume < 0) {
                    volume = 0;
                }
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
                            AudioManager.FX_FOCUS_NAVIGATION_UP);
                }
                return true;
            }
        }
        return super.onKeyEvent(keyEvent);
    }

    @Override
    public void dismiss() {
        // Does nothing while the activity is finishing.
        if (activity.isFinishing()) {
            return;
        }
        // The animated exit runs only when the content views exist and the popup is showing.
        // Otherwise this call leaves the popup as it is. menuReady blocks a second exit while the
        // first is pending; onDismissed re-arms it.
        if (headerLayout != null && bottomMenuLayout != null
                && isShowing() && menuReady) {
            // The guard is cleared before the animations start, so repeated taps during the exit
            // start no second exit.
            menuReady = false;
            Animation top = AnimationUtils.loadAnimation(getContext(),
                    R.anim.reader_menu_fling_out_top);
            Animation bottom = AnimationUtils.loadAnimation(getContext(),
                    R.anim.reader_menu_fling_out_bottom);
            headerLayout.startAnimation(top);
            bottomMenuLayout.startAnimation(bottom);
            // The base dismiss runs 50 ms after both bars start their exit animations; onDismissed
            // then re-arms the guard.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ReaderMenu.super.dismiss();
                }
            }, 50);
        }

    }

    @Override
    protected void onDismissed() {
        // Clears the settings and more toggles so the next show starts with neither selected.
        // Re-arms the exit animation guard and hands the settings to the page.
        super.onDismissed();
        selectText.setSelected(false);
        moreText.setSelected(false);
        menuReady = true;
        listener.onSettingsChanged();
    }

    @Override
    public void showPopup(View anchor, int okGravity, int x, int y) {
        // Refuses to show while the activity is finishing, which mirrors the guard in dismiss.
        if (activity.isFinishing()) {
            return;
        }
        super.showPopup(anchor, okGravity, x, y);
    }

    private void setMoreVisible(boolean visible) {
        if (visible) {
            moreLayout.setVisibility(View.VISIBLE);
        } else {
            moreLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStatus(int i, String s) {
        // Status 0 counts as speaking and any other code as paused.
        speaking = i == 0;
        // The null check skips view updates until the content view exists. The voice bar is shown
        // only while the player is active, and seeking is enabled only when the player reports it
        // can seek.
        if (voiceLayout != null) {
            if (speaking) {
                voiceStateBtn.setImageResource(R.drawable.ic_menu_reader_voice_play);
            } else {
                voiceStateBtn.setImageResource(R.drawable.ic_menu_reader_voice_pause);
            }
            if (!speechPlayer.isActive()) {
                voiceLayout.setVisibility(View.GONE);
            } else {
                voiceLayout.setVisibility(View.VISIBLE);
            }
            voiceSeekBar.setEnabled(speechPlayer.isSeekable());
        }
    }

    @Override
    public void onProgress(long currentPosition, long duration, String text) {
        if (voiceLayout != null) {
            // Positions arrive in milliseconds and are cast to int for the bar, then divided by
            // 1000 for the labels: 65000 ms is shown as 65 seconds. The text argument is not used.
            voiceSeekBar.setMax((int) duration);
            voiceSeekBar.setProgress((int) currentPosition);
            voiceProgressText.setText(SpeechPlayer.formatTime((int) (currentPosition / 1000)));
            voiceMaxProgressText.setText(SpeechPlayer.formatTime((int) (duration / 1000)));
        }
    }

    private void showSettingsMenu() {
        // Builds the panel and its font and line-spacing listeners once; the page-mode listeners
        // and every selection state are refreshed on each open.
        if (settingsView == null) {
            settingsView = getLayoutInflater().inflate(R.layout.reader_menu_n_settings, null);
            fontSizeMinusBtn = settingsView.findViewById(R.id.menu_settings_font_size_sut_but);
            fontSizeAddBtn = settingsView.findViewById(R.id.menu_settings_font_size_add_but);
            fontSizeAddBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Increments with a cap of 10. Reaching 10 shows the max toast and disables
                    // this button, and the minus button is re-enabled: pressing at 9 stores 10 and
                    // disables add.
                    int fontSize = settings.getFontSize();
                    fontSize++;
                    if (fontSize > 10) {
                        fontSize = 10;
                    }
                    if (fontSize == 10) {
                        showToast(R.string.reader_menu_item_font_size_max_tip);
                        v.setEnabled(false);
                    }
                    settings.setFontSize(fontSize);
                    if (!fontSizeMinusBtn.isEnabled()) {
                        fontSizeMinusBtn.setEnabled(true);
                    }
                }
            });
            fontSizeMinusBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Decrements with a floor of 0. Reaching 0 disables this button and shows the
                    // min toast, and the add button is re-enabled.
                    int fontSize = settings.getFontSize();
                    fontSize--;
                    if (fontSize < 0) {
                        fontSize = 0;
                    }
                    if (fontSize == 0) {
                        v.setEnabled(false);
                        showToast(R.string.reader_menu_item_font_size_min_tip);
                    }
                    settings.setFontSize(fontSize);
                    if (!fontSizeAddBtn.isEnabled()) {
                        fontSizeAddBtn.setEnabled(true);
                    }
                }
            });
            simplifiedBtn = settingsView.findViewById(R.id.menu_settings_font_jt_but);
            traditionalBtn = settingsView.findViewById(R.id.menu_settings_font_ft_but);
            fontLine1Btn = settingsView.findViewById(R.id.btn_font_line1);
            fontLine2Btn = settingsView.findViewById(R.id.btn_font_line2);
            fontLine3Btn = settingsView.findViewById(R.id.btn_font_line3);
            pageBookBtn = settingsView.findViewById(R.id.btn_page_book);
            pageSlideBtn = settingsView.findViewById(R.id.btn_page_slide);
            simplifiedBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each script button acts only when the stored setting differs, then moves the
                    // selection and saves the new value.
                    if (!settings.isSimplified()) {
                        simplifiedBtn.setSelected(true);
                        traditionalBtn.setSelected(false);
                        settings.setSimplified(true);
                    }
                }
            });
            traditionalBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (settings.isSimplified()) {
                        simplifiedBtn.setSelected(false);
                        traditionalBtn.setSelected(true);
                        settings.setSimplified(false);
                    }
                }
            });
            fontLine1Btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Line spacing takes one of three values, 0, 2 or 4. A button writes its value
                    // and moves the selection only when the stored value differs.
                    if (settings.getLineSpacing() != 0.0F) {
                        fontLine1Btn.setSelected(true);
                        fontLine2Btn.setSelected(false);
                        fontLine3Btn.setSelected(false);
                        settings.setLineSpacing(0.0F);
                    }
                }
            });
            fontLine2Btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (settings.getLineSpacing() != 2.0F) {
                        fontLine1Btn.setSelected(false);
                        fontLine2Btn.setSelected(true);
                        fontLine3Btn.setSelected(false);
                        settings.setLineSpacing(2.0F);
                    }
                }
            });
            fontLine3Btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (settings.getLineSpacing() != 4.0F) {
                        fontLine1Btn.setSelected(false);
                        fontLine2Btn.setSelected(false);
                        fontLine3Btn.setSelected(true);
                        settings.setLineSpacing(4.0F);
                    }
                }
            });
        }
        //页面翻转
        pageBookBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two page-turn buttons act like radio buttons: each saves its animation type
                // only when it is not already the stored mode.
                if (settings.getPageMode() != ScrollPageAnimation.TYPE_CURL) {
                    pageSlideBtn.setSelected(false);
                    pageBookBtn.setSelected(true);
                    settings.setPageMode(ScrollPageAnimation.TYPE_CURL);
                }
            }
        });
        pageSlideBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.getPageMode() != ScrollPageAnimation.TYPE_SLIDE) {
                    pageSlideBtn.setSelected(true);
                    pageBookBtn.setSelected(false);
                    settings.setPageMode(ScrollPageAnimation.TYPE_SLIDE);
                }
            }
        });
        // Syncs the selections with the stored values. A page mode or spacing outside the known
        // values leaves the earlier selection in place.
        if (settings.getPageMode() == ScrollPageAnimation.TYPE_SLIDE) {
            pageSlideBtn.setSelected(true);
            pageBookBtn.setSelected(false);
        } else if (settings.getPageMode() == ScrollPageAnimation.TYPE_CURL) {
            pageSlideBtn.setSelected(false);
            pageBookBtn.setSelected(true);
        }
        if (settings.getLineSpacing() == 0.0F) {
            fontLine1Btn.setSelected(true);
            fontLine2Btn.setSelected(false);
            fontLine3Btn.setSelected(false);
        } else if (settings.getLineSpacing() == 2.0F) {
            fontLine1Btn.setSelected(false);
            fontLine2Btn.setSelected(true);
            fontLine3Btn.setSelected(false);
        } else if (settings.getLineSpacing() == 4.0F) {
            fontLine1Btn.setSelected(false);
            fontLine2Btn.setSelected(false);
            fontLine3Btn.setSelected(true);
        }
        if (settings.isSimplified()) {
            simplifiedBtn.setSelected(true);
        } else {
            traditionalBtn.setSelected(true);
        }

        // Disables the button at whichever font-size limit is already reached.
        int fontSize = settings.getFontSize();
        if (fontSize == 10) {
            fontSizeAddBtn.setEnabled(false);
        } else if (fontSize == 0) {
            fontSizeMinusBtn.setEnabled(false);
        }

        // The brightness bar spans 0 to 255 and is wired only once. Every move is applied live to
        // the window, and only the released value is saved.
        if (brightnessLayout == null) {
            brightnessLayout = settingsView
                    .findViewById(R.id.menu_brightness_setting_layout);
            final SeekBar brightnessSeekBar = brightnessLayout
                    .findViewById(R.id.brightness_seek);
            brightnessSeekBar.setMax(255);
            brightnessSeekBar
                    .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(
                                SeekBar seekBar) {

                            settings.saveBrightness(seekBar.getProgress());
                        }

                        @Override
                        public void onStartTrackingTouch(
                                SeekBar seekBar) {

                        }

                        @Override
                        public void onProgressChanged(
                                SeekBar seekBar, int progress,
                                boolean fromUser) {

                            setBrightness(progress);
                        }
                    });
        }
        SeekBar brightnessSeekBar1 = brightnessLayout
                .findViewById(R.id.brightness_seek);
        // The bar is reset from the saved brightness on every open, so an unsaved drag is not
        // carried over.
        brightnessSeekBar1.setProgress(settings.getBrightness());
        if (backgroundView == null) {
            backgroundView = settingsView
                    .findViewById(R.id.reader_background);
        }
        final GridView ggv = (GridView) backgroundView;
        final ArrayList<ColorItem> colors = new ArrayList<>();
        // The swatch list is rebuilt on every open. Theme modes 0, 2, 3, 4 and 5 each get a
        // swatch, and the one equal to the stored mode starts selected; mode 1, which the theme
        // tab uses, has none.
        int index = settings.getThemeMode();
        colors.add(new ColorItem(0, R.drawable.btn_color1_selector,
                index == 0));
        colors.add(new ColorItem(2, R.drawable.btn_color2_selector,
                index == 2));
        colors.add(new ColorItem(3, R.drawable.btn_color3_selector,
                index == 3));
        colors.add(new ColorItem(4, R.drawable.btn_color4_selector,
                index == 4));
        colors.add(new ColorItem(5, R.drawable.btn_color5_selector,
                index == 5));
        final ReaderStyleAdapter adapter = new ReaderStyleAdapter(getContext(), colors);
        // One column per swatch keeps all five in a single row.
        ggv.setNumColumns(colors.size());
        ggv.setAdapter(adapter);
        ggv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing a swatch stores its mode as both theme mode and color index, clears the
                // theme tab and applies the light bar colors.
                adapter.selectPosition(i);
                ColorItem item = (ColorItem) adapterView.getItemAtPosition(i);
                if (item != null) {
                    int mode = item.themeMode;
                    settings.setThemeMode(mode);
                    settings.setColorIndex(mode);
                    modelText.setSelected(false);
                    applyTheme(false);
                }
            }
        });
        showMenuView(settingsView);
    }

    private void showToast(int tiptext) {
        Toast.makeText(activity, tiptext, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Callbacks the host supplies. The menu only forwards taps and reads state through them; it
     * keeps no book state of its own besides the page count.
     */
    public static interface ReaderMenuListener {

        void onVoiceChanged(String voiceName);

        void onCatalogClick();

        /**
         * Called when the share entry is clicked.
         *
         * @param v the clicked view
         */
        void onShareClick(View v);

        /**
         * Receives the 0-based index taken from the jump seek bar.
         */
        void onPageJump(int newIndex);

        /**
         * Called when the mark button is tapped while unselected; the result is not used to set
         * the button's state.
         */
        boolean onAddMark();

        boolean onRemoveMark();

        /**
         * Read on each show to set the mark button's selected state.
         */
        boolean isMarked();

        boolean isNightMode();

        boolean isVoiceActive();

        /**
         * Receives the released speed value, which lies between 0 and 100.
         */
        void onVoiceSpeedChanged(int speedValue);

        /**
         * Receives one of the five presets in seconds, from 900 to 7200.
         */
        void onTimerChanged(int seconds);

        /**
         * Called from onDismissed after every dismissal, whether animated or immediate.
         */
        void onSettingsChanged();

        void onPreChapter();

        void onNextChapter();

        int getFontMode();

        boolean isLandscape();

        int getPageMode();

        /**
         * Together with getCurrentPage, read each time the jump panel opens; the current page is
         * 0-based and the count is total pages.
         */
        int getPageCount();

        int getCurrentPage();

        void onPrevChapter();

        /**
         * Called when a comments entry is clicked.
         */
        void onCommentClick();

        void onBookInfoClick();

        /**
         * Called when the read-aloud button is clicked.
         */
        void onReadAloud();

        /**
         * Called when the voice reading panel is closed.
         */
        void onCloseVoice();

        /**
         * Whether the voice reading panel is shown with the menu.
         */
        boolean isVoiceEnabled();
    }

    @Override
    public void showWithGravityAndOffset(int gravity, int x, int y) {
        // After the base show, slides the header in from the top and the bottom bar in from the
        // bottom; the animations are skipped if the content views have not been built.
        super.showWithGravityAndOffset(gravity, x, y);
        if (headerLayout != null && bottomMenuLayout != null) {
            Animation top = AnimationUtils.loadAnimation(getContext(),
                    R.anim.reader_menu_fling_from_top);
            Animation bottom = AnimationUtils.loadAnimation(getContext(),
                    R.anim.reader_menu_fling_from_bottom);
            headerLayout.startAnimation(top);
            bottomMenuLayout.startAnimation(bottom);
        }
    }

}
