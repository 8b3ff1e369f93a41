/*
 * Drives a chat input bar that switches between typing text and recording voice clips, and reports
 * each step to a VoiceInputListener. attach binds the views and wires the touch handlers. A
 * gesture detector on the voice button turns a long press into hold-to-record, a double tap into a
 * locked recording, and a single tap into a short-lived record mode with a hint. The touch
 * handlers and timerHandler share the flags recording, holding, locked, singleTapped and
 * voiceActive; timerHandler ticks the on-screen timer, ends recordings near 60 seconds and posts
 * delayed resets. AudioRecorder does the capture, and finishRecording reads the clip length from
 * the file before reporting it.
 */
package app.binder.files;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.chat.AudioRecorder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import java.io.FileInputStream;

import app.board.SessionManager;
import core.AppContext;
import galdaza.MeetFeatureConfig;
import app.util.MemberListUpdater;
import mention.MentionAdapter;
import util.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Input bar with a text field, send and add buttons, and hold or double-tap voice recording.
 */
public class VoiceInputBar {
    private static final String TAG = "m";

    private MaterialButton addButton;
    private LinearLayout textSendLayout;
    private MaterialButton voiceButton;
    private EmojiconAutoMentionedTextView inputText;
    private MaterialButton sendButton;
    private TextView timerText;
    private TextView holdInfo;
    private RelativeLayout voiceRecordLayout;
    private ImageView recordIndicator;
    private ImageView floatingRecordIcon;

    /**
     * True from beginRecording until stopRecording or cancelRecording. It gates the timer ticks,
     * the drag handling and the stop path in the double-tap handler.
     */
    private boolean recording;
    /**
     * holding is set by a long press and locked by a double tap. While either is still true,
     * resumeRecording, which stopRecording calls last, starts a fresh recording.
     */
    private boolean holding;
    private boolean locked = false;
    /**
     * singleTapped marks a plain tap that opened record mode, and further confirmed taps are
     * ignored while it is set. voiceActive mirrors the last setRecordingMode request and is reset
     * to false when a live meeting holds the audio.
     */
    private boolean singleTapped = false;
    private boolean voiceActive = false;
    private boolean addButtonEnabled = false;
    /**
     * Set by setVoiceEnabled and required by canStartVoice, so the voice button stays hidden while
     * it is false.
     */
    private boolean voiceEnabled = false;

    private boolean ready = true;

    /**
     * Start x positions of the voice button and the record layout, taken on the first touch while
     * they are still 0. animateVoiceButtonBack moves both views back to them after a drag.
     */
    private float voiceStartX = 0;
    private float layoutStartX = 0;
    private int[] location = new int[2]; //Voice button position

    private Activity activity;
    private long recordStartTime = 0;
    /**
     * Created by startBlink when a recording begins, and cancelled when the recording is stopped
     * or cancelled.
     */
    private AlphaAnimation blinkAnimation;
    private VoiceInputListener listener;
    private MentionAdapter adapter;

    /**
     * Callbacks for the host. For a new recording, onRecordingStarted receives the output path
     * before onRecordingStarting fires. A normal stop fires onRecordingStopped and then, when the
     * file's duration can be read, onRecordingFinished for clips of at least one second or
     * onRecordingCancelled for shorter ones.
     */
    public interface VoiceInputListener {
        void onRecordingCancelled();

        void onSendText(String text);

        void onAddClicked(View view);

        void onRecordingStarting();

        void onInputFocused();

        /**
         * Checked before a long press or double tap may record; with no listener set, recording is
         * refused.
         */
        boolean isVoiceAllowed();

        void onRecordingStarted(String absPath);

        void onRecordingFinished(String absPath, long duration);

        /**
         * Called when touch on the voice button is released or cancelled.
         */
        void onVoiceTouchReleased();

        /**
         * Fired before AudioRecorder.stopRecording is called and before the clip duration is read.
         */
        void onRecordingStopped();
    }

    /**
     * Runs on the Looper of the thread that builds this bar. What 0 ticks the timer every 200 ms,
     * what 3 ends the single-tap record mode, and what 4 ends a hold after the finger lifts unless
     * the recording is locked.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    long now = System.currentTimeMillis();
                    // beginRecording resets the start time to 0, so the first tick after it
                    // records the real start.
                    if (recordStartTime == 0)
                        recordStartTime = now;
                    long duration = now - recordStartTime;
                    // Stops 200 ms early: a tick at 59,600 ms goes on and the one at 59,800 ms
                    // stops. When holding or locked is still set here, the resumeRecording call at
                    // the end of stopRecording starts a new clip.
                    if (duration >= 1000 * 60 - 200) { //in case we exceeds the max record length (60s)
                        stopRecording();
                        break;
                    }
                    // Rescheduling only while recording lets the ticks die out once a stop or
                    // cancel clears the flag.
                    if (recording) {
                        if (timerText != null) {
                            // Example: a duration of 5,400 ms shows as 0:05.
                            String time = DurationFormatUtils.formatDuration(duration, "m:ss");
                            timerText.setText(time);
                        }
                        sendMessageDelayed(obtainMessage(0), 200);
                    }
                    break;
                case 3:
                    // Ends the single-tap record mode started in setRecordingMode. A long press or
                    // double tap removes this message first, so it cannot cut a recording short.
                    timerHandler.removeMessages(3);
                    holding = false;
                    locked = false;
                    singleTapped = false;
                    if (!holding && !locked) {
                        setRecordingMode(false);
                    }
                    break;
                case 4:
                    timerHandler.removeMessages(4);
                    // A recording that a double tap has locked is left running when the finger
                    // lifts.
                    if (locked) return;
                    holding = false;
                    locked = false;
                    singleTapped = false;
                    if (recording) {
                        stopRecording();
                    }
                    setRecordingMode(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Creates a new VoiceInputBar.
     *
     * @return a new instance of VoiceInputBar
     */
    public static VoiceInputBar create() {
        // The instance has no views until attach is called, and the setters that touch views need
        // attach first.
        return new VoiceInputBar();
    }

    /**
     * Attaches this bar to an Activity and binds the input views found in the specified View.
     *
     * @param activity the Activity that hosts this bar
     * @param view     the view that contains the input bar widgets
     * @return the instance of this VoiceInputBar
     */
    public VoiceInputBar attach(Activity activity, View view) {
        // The activity is stored before bindViews because the gesture detector, the floating icon
        // and the layout lookups there all use it.
        this.activity = activity;
        bindViews(view);
        return this;
    }

    public void resumeRecording() {
        // Only a hold or lock still in force restarts capture. Since stopRecording calls this
        // last, clearing both flags first is what makes a stop final.
        if (!holding && !locked) return;
        startRecording();
    }

    public void setAddSelected(boolean selected) {
        if (addButton != null) {
            // setSelected is skipped when the state already matches.
            if (addButton.isSelected() != selected)
                addButton.setSelected(selected);
        }
    }

    public VoiceInputBar setAddButtonEnabled(boolean enabled) {
        this.addButtonEnabled = enabled;
        // setAddButtonVisible uses addButton without a null check, so this needs attach first. The
        // add button shows only while the input is empty and this flag is set.
        setAddButtonVisible(enabled);
        return this;
    }

    public VoiceInputBar setAutoCompleteAdapter(MentionAdapter adapter) {
        this.adapter = adapter;
        // Before attach, inputText is null, so the adapter is only stored.
        if (inputText != null) {
            this.inputText.setAdapter(adapter);
            inputText.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMentionTyped(CharSequence termStartWith) {
                    // Reads the field rather than the parameter, so the adapter stored by the
                    // latest call is the one filtered.
                    if (VoiceInputBar.this.adapter != null) {
                        VoiceInputBar.this.adapter.filter(termStartWith.toString());
                    }
                }

                @Override
                public void onMentionCleared() {
                    if (VoiceInputBar.this.adapter != null) {
                        // When the mention term is cleared, the adapter is passed to
                        // MemberListUpdater instead of being filtered.
                        MemberListUpdater.refreshMemberNames(VoiceInputBar.this.adapter);
                    }
                }
            });
        }
        return this;
    }

    public VoiceInputBar setVoiceEnabled(boolean enabled) {
        this.voiceEnabled = enabled;
        // updateSendButton then shows or hides send to match the new voice state.
        setVoiceButtonVisible(enabled);
        updateSendButton();
        return this;
    }

    protected void focusInput(boolean focused) {
        // Showing the keyboard needs the input view, but hiding it runs even when inputText is
        // null.
        if (focused && inputText != null) {
            inputText.requestFocus();
            UiUtils.showSoftKeyboard(activity, inputText);
        } else {
            UiUtils.hideSoftKeyboard(activity, inputText);
            if (inputText != null) {
                inputText.clearFocus();
            }
        }
    }

    public void beginRecording() {
        // Set first so the timer tick posted below keeps rescheduling itself.
        recording = true;

        if (listener != null) {
            listener.onRecordingStarting();
        }
        // Orientation is not locked on Android O
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            UiUtils.lockOrientation(true, activity);
        }
        // When this is reached through startRecording, the output file has already been created.
        AudioRecorder.getInstance().startRecording();
        recordStartTime = 0;
        // Tick 0 runs at once and shows 0:00, then repeats every 200 ms.
        timerHandler.sendEmptyMessage(0);
        startBlink();
    }

    public void dismiss() {
        // Only a live recording is discarded, through cancelRecording, which also reports
        // onRecordingCancelled. Any pending timer tick is removed as well.
        if (recording) {
            cancelRecording();
            if (timerHandler != null) {
                timerHandler.removeMessages(0);
            }
        }

        focusInput(false);
    }

    public VoiceInputBar setHint(int resId) {
        // inputText is used without a null check, so this must be called after attach.
        inputText.setHint(resId);
        return this;
    }

    public VoiceInputBar setListener(VoiceInputListener listener) {
        this.listener = listener;
        return this;
    }

    private boolean canRecordVoice() {
        // With no listener set, voice is never allowed.
        return listener != null ? listener.isVoiceAllowed() : false;
    }

    private boolean canStartVoice() {
        // Defaults to allowed when there is no chat manager. voiceEnabled and the meet feature
        // config must also permit voice.
        boolean canUseWB = true;
        if (SessionManager.getInstance().getChatManager() != null) {
            canUseWB = SessionManager.getInstance().getChatManager().canSendVoiceMessage();
        }
        return voiceEnabled && canUseWB && MeetFeatureConfig.isDefaultAllowed();
    }

    private void updateSendButton() {
        boolean canSend = !TextUtils.isEmpty(inputText.getText());
        // Voice mode means the input is empty and voice may start. Example: with empty text and
        // voice enabled, send is hidden and the text layout gets a right margin; after typing
        // "hi", send is shown and enabled if the chat manager allows sending.
        boolean voice = !canSend && canStartVoice();
        if (sendButton != null) {
            boolean canReact = true;
            if (SessionManager.getInstance().getChatManager() != null) {
                canReact = SessionManager.getInstance().getChatManager().canSendMessage();
            }
            // Send is hidden in voice mode or when sending is not allowed, and enabled only when
            // sending is allowed and text is present.
            sendButton.setVisibility(!voice && canReact ? View.VISIBLE : View.GONE);
            sendButton.setEnabled(canReact && canSend);
            // The new params replace any earlier ones, including the 1 by 1 size set in record
            // mode.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (!voice) {
                params.setMargins(0, 0, 0, 0);
            } else {
                // Leaves room on the right for the voice button, which shows in this state.
                params.setMargins(0, 0, activity.getResources().getDimensionPixelSize(R.dimen.flow_input_box_margin_right), 0);
            }

            textSendLayout.setLayoutParams(params);
        }
    }

    /**
     * createOutputFile must run before getOutputPath. A null path is logged but still passed to the
     * listener, and recording goes ahead.
     */
    private void startRecording() {
        AudioRecorder.getInstance().createOutputFile();
        String absPath = AudioRecorder.getInstance().getOutputPath();
        if (absPath == null) {
            Log.e(TAG, "getRecordAbsPath() returns null");
        }
        // The hold hint is swapped for the record layout before the listener is told and capture
        // begins.
        showRecordLayout(true);
        if (listener != null) {
            listener.onRecordingStarted(absPath);
        }
        // beginRecording sets recording and starts the capture, the timer and the blink.
        beginRecording();
    }

    private void positionFloatingIcon() {
        voiceButton.getLocationInWindow(location);
        // Center the floating icon over the voice button
        int x = location[0] + voiceButton.getWidth() / 2;
        int y = location[1] + voiceButton.getHeight() / 2;
        Log.i(TAG, "centerX: " + x + "centerY: " + y);
        // Example: a 120 px button at (900, 1700) has its centre at (960, 1760), so a 264 px icon
        // gets the translation (828, 1628).
        floatingRecordIcon.setTranslationX(x - floatingRecordIcon.getWidth() / 2f);
        floatingRecordIcon.setTranslationY(y - floatingRecordIcon.getHeight() / 2f);
    }

    // Drags the voice button and the record layout together
    private void dragVoice(float delta) {
        // Passing the same delta for both views keeps the record layout in step with the button.
        moveButtons(delta, delta);
        positionFloatingIcon();
        floatingRecordIcon.setVisibility(View.VISIBLE);
    }

    private void moveButtons(float deltaX1, float deltaX2) {
        // A leftward finger move gives a positive delta and moves the view left. The button is
        // clamped to the screen: on a 1080 px screen with a 144 px button, x stays between 0 and
        // 936.
        float buttonX = voiceButton.getX() - (float) deltaX1;
        if (buttonX < 0) {
            buttonX = 0;
        } else if (buttonX > DimenUtil.getScreenSize(activity).width - voiceButton.getWidth()) {
            buttonX = DimenUtil.getScreenSize(activity).width - voiceButton.getWidth();
        }

        // The record layout, unlike the button, is not clamped.
        float moveX = voiceRecordLayout.getX() - deltaX2;
        ObjectAnimator moveCancelBtn = ObjectAnimator.ofFloat(voiceRecordLayout, "x", voiceRecordLayout.getX(), moveX);
        ObjectAnimator moveRecordBtn = ObjectAnimator.ofFloat(voiceButton, "x", voiceButton.getX(), buttonX);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(moveRecordBtn, moveCancelBtn);
        // A zero duration applies the move at once while still setting the x property through the
        // animators.
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    private void moveLayout(float deltaX1) {
        // Used for a locked recording, where the finger drags the cancel label and only the layout
        // follows.
        float moveX = voiceRecordLayout.getX() - (float) deltaX1;
        ObjectAnimator moveCancelBtn = ObjectAnimator.ofFloat(voiceRecordLayout, "x", voiceRecordLayout.getX(), moveX);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(moveCancelBtn);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    private void animateVoiceButtonBack() {
        float x = voiceStartX;
        float x_cancel = layoutStartX;

        // The deltas are current minus start, so moveButtons, which subtracts them, puts each view
        // back at its start position; the button is still clamped to the screen.
        float deltaX1 = voiceButton.getX() - x;
        float deltaX2 = voiceRecordLayout.getX() - x_cancel;
        moveButtons(deltaX1, deltaX2); // reset the position of the voice button

        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(voiceButton, "scaleX", 1f, 1f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(voiceButton, "scaleY", 1f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleDownX, scaleDownY);
        animatorSet.setDuration(500);
        animatorSet.start();
        // The icon is centred on the returned button before it is hidden.
        positionFloatingIcon();
        floatingRecordIcon.setVisibility(View.GONE);
    }

    private void bindViews(View view) {
        /** Add **/
        addButton = view.findViewById(R.id.iv_addbutton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping add while it is not selected hides the keyboard first. The selected
                // state comes from setAddSelected.
                if (!v.isSelected()) {
                    focusInput(false);
                }

                if (listener != null) {
                    listener.onAddClicked(v);
                }
            }
        });

        /** send text + voice button **/
        textSendLayout = view.findViewById(R.id.layout_send_text);
        /** hold to record label **/
        holdInfo = view.findViewById(R.id.tv_voice_record_hold_info);
        /** timer **/
        timerText = view.findViewById(R.id.tv_record_timer);
        /** voice layout **/
        voiceRecordLayout = view.findViewById(R.id.layout_voice_record);
        /** indicator **/
        recordIndicator = view.findViewById(R.id.iv_record_indicator);
        /** voice button **/
        voiceButton = view.findViewById(R.id.iv_voice);
        /** send **/
        sendButton = view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String content = inputText.getText().toString();
                // Text made only of spaces and line breaks is ignored, and the field is not
                // cleared.
                if (TextUtils.isEmpty(content)
                    || TextUtils.isEmpty(content.replaceAll(" ", "").replaceAll("\n", ""))) {
                    return;
                }

                // Clearing the field before onSendText fires the TextWatcher, which brings back
                // the voice and add buttons.
                inputText.setText("");

                if (!TextUtils.isEmpty(content)) {
                    if (listener != null) {
                        listener.onSendText(content);
                    }
                }
            }
        });
        /** input text **/

        inputText = view.findViewById(R.id.et_input);

        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change recomputes the send button and shows the voice and add buttons only
                // while the field is empty.
                boolean hasText = !TextUtils.isEmpty(s);

                // Update send button
                updateSendButton();

                setVoiceButtonVisible(!hasText);

                // Add button
                if (addButton != null) {
                    setAddButtonVisible(!hasText);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus tells the listener. The soft input mode is set to resize on both
                // gain and loss of focus.
                if (activity != null) {
                    if (hasFocus) {
                        if (listener != null) {
                            listener.onInputFocused();
                        }
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            }
        });

        inputText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onInputFocused();
                }
                focusInput(true);
                // Returns false so the view's own long-click handling still runs after the
                // keyboard is raised.
                return false;
            }
        });

        inputText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onInputFocused();
                }
            }
        });

        /** cancel record **/
        TextView cancelRecord = view.findViewById(R.id.tv_slide_to_cancel);
        // Starts out of record mode. Here voiceButton.isShown decides whether the text layout gets
        // the right margin.
        setRecordingMode(false);

        if (cancelRecord != null) {
            // On Android Q and above, the drawable is tinted white in dark mode and left untinted
            // otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Adjust the color of text view compound drawable
                if (UiUtils.isDarkMode(AppContext.getContext())) {
                    TextViewCompat.setCompoundDrawableTintList(cancelRecord, ColorStateList.valueOf(Color.WHITE));
                } else {
                    TextViewCompat.setCompoundDrawableTintList(cancelRecord, null);
                }
            }

            // While a locked recording runs, dragging this label moves only the record layout.
            // Dragging more than a third of the screen width left of the first touch cancels the
            // recording.
            cancelRecord.setOnTouchListener(new View.OnTouchListener() {
                // underX is the last raw x, used to compute the step of each move. startX is the
                // first touch of a drag and stays until a cancel or release resets it to 0.
                float underX = 0;
                float startX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            underX = event.getRawX();
                            if (startX == 0)
                                startX = underX;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (recording && locked) {
                                float deltaX = underX - event.getRawX();
                                moveLayout(deltaX);
                                underX = event.getRawX();
                                // Example: on a 1080 px wide screen the limit is -360, so the
                                // finger must be more than 360 px left of startX.
                                if (event.getRawX() - startX < -(DimenUtil.getScreenSize(activity).width / 3L)) {
                                    // Cancel the recording
                                    cancelRecording();
                                    if (startX != 0) {
                                        startX = 0;
                                        animateVoiceButtonBack();
                                    }
                                    break;
                                }
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            if (startX != 0) {
                                startX = 0;
                                animateVoiceButtonBack();
                            }
                            break;
                    }
                    // Consumes every event so the label keeps getting the move and up events.
                    return true;
                }
            });
        }
        /** show the tips for voice button using the gestureDetector as listener **/
        // Handle hold/one click
        if (voiceButton != null) {
            // GestureDetector is for finger event, like single click, double click, long press etc.
            final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(activity, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent event) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent event, MotionEvent event1, float v, float v1) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent event) {
                    // A long press does not disturb a locked recording.
                    if (locked) return;

                    if (!canRecordVoice()) return;

                    // Removes the single-tap timeout so it cannot leave record mode in the middle
                    // of a hold.
                    timerHandler.removeMessages(3);
                    holding = true;
                    locked = false;
                    singleTapped = false;
                    if (!voiceActive) {
                        setRecordingMode(true);
                        // setRecordingMode may refuse when a live meeting holds the audio, which
                        // leaves voiceActive false.
                        if (!voiceActive) {
                            holding = false;
                            return;
                        }
                    }

                    // Capture starts, then the floating icon is shown over the button so the drag
                    // in the touch listener can move it.
                    setVoiceIcon(103);

                    startRecording();
                    positionFloatingIcon();
                    floatingRecordIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFling(MotionEvent event, MotionEvent event1, float v, float v1) {
                    return false;
                }
            });

            gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    // Repeat taps during the single-tap window do nothing.
                    if (singleTapped) {
                        return false;
                    }

                    singleTapped = true;

                    // A tap on a locked recording ends it. Otherwise the tap enters record mode
                    // with the hint, and message 3 returns the bar to text mode 3 s later.
                    if (locked) {
                        holding = false;
                        locked = false;
                        singleTapped = false;
                        if (recording) {
                            stopRecording();
                        }
                        setRecordingMode(false);
                    } else {
                        setRecordingMode(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    if (!canRecordVoice()) return false;

                    // A double tap during any recording, held or locked, stops it. The flags are
                    // cleared first so that resumeRecording does not restart capture.
                    if (recording) {
                        holding = false;
                        locked = false;
                        singleTapped = false;
                        stopRecording();
                        setRecordingMode(false);
                        return true;
                    }

                    timerHandler.removeMessages(3);
                    holding = false;
                    // locked is set before setRecordingMode so that a refusal can reset it. While
                    // it stays true, the 60 s stop in the timer starts a new clip.
                    locked = true;
                    singleTapped = false;
                    if (!voiceActive) {
                        setRecordingMode(true);
                        if (!voiceActive) {
                            locked = false;
                            return true;
                        }
                    }

                    // Shows the stop icon; the next confirmed tap or double tap ends the
                    // recording.
                    setVoiceIcon(104);
                    startRecording();
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent event) {
                    return false;
                }
            });

            // Handle dragging, then pass the event on to the gesture detector
            voiceButton.setOnTouchListener(new View.OnTouchListener() {
                // Same bookkeeping as the cancel label, but here the button and the layout move
                // together during a hold.
                float underX = 0;
                float startX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 0 means the start position has not been taken yet, so a view whose start x
                    // really is 0 is read again on each touch.
                    if (voiceStartX == 0) {
                        voiceStartX = voiceButton.getX();
                    }

                    if (layoutStartX == 0) {
                        layoutStartX = voiceRecordLayout.getX();
                    }

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A down while recording does not reset the drag origin.
                            if (recording) break;
                            underX = event.getRawX();
                            if (startX == 0)
                                startX = underX;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (recording && holding) {
                                float deltaX = underX - event.getRawX();
                                dragVoice(deltaX);
                                underX = event.getRawX();
                                // The same limit as on the cancel label: more than a third of the
                                // screen width to the left cancels.
                                if (event.getRawX() - startX < -(DimenUtil.getScreenSize(activity).width / 3L)) {
                                    // Cancel the recording
                                    cancelRecording();
                                    if (startX != 0) {
                                        startX = 0;
                                        animateVoiceButtonBack();
                                    }
                                    break;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Every release or cancel is reported, whether or not a hold was
                            // running.
                            if (listener != null) {
                                listener.onVoiceTouchReleased();
                            }
                            if (holding) {
                                // Ending the hold is left to message 4 after 300 ms, which skips
                                // the stop when the recording is locked.
                                timerHandler.sendEmptyMessageDelayed(4, 300);
                                if (startX != 0) {
                                    startX = 0;
                                    animateVoiceButtonBack();
                                }
                            }
                            floatingRecordIcon.setVisibility(View.GONE);
                            break;
                    }
                    // Every event, including those handled above, also reaches the gesture
                    // detector, which recognises the long press, taps and double taps. Returning
                    // true keeps the event stream coming.
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d(TAG, "setTextOrVoiceButtonClick(), mTextOrVoiceButton is null.");
        }

        // Floating record icon shown over the voice button while recording
        floatingRecordIcon = new ImageView(activity);
        floatingRecordIcon.setImageResource(R.drawable.chat_action_record);
        floatingRecordIcon.setScaleType(ImageView.ScaleType.CENTER);

        Drawable drawable = activity.getResources().getDrawable(R.drawable.blue_circle_bg);
        // LightingColorFilter multiplies each colour channel by 0 and adds the theme's primary
        // colour, so the circle takes that colour whatever its original shade.
        drawable.setColorFilter(new LightingColorFilter(0xff000000, MaterialColors.getColor(activity, R.attr.colorPrimary, 0)));
        floatingRecordIcon.setBackgroundDrawable(drawable);
        // The icon itself is tinted with the theme's colour for content on primary.
        floatingRecordIcon.setColorFilter(MaterialColors.getColor(activity, R.attr.colorOnPrimary, 0));

        ((ViewGroup) activity.getWindow().getDecorView()).addView(floatingRecordIcon, DimenUtil.dpToPx(activity, 88f), DimenUtil.dpToPx(activity, 88f));
        floatingRecordIcon.setVisibility(View.GONE);

        //Set a right initial button state
        boolean canReact = true;
        boolean canUseWB = true;
        if (SessionManager.getInstance().getChatManager() != null) {
            canReact = SessionManager.getInstance().getChatManager().canSendMessage();
            canUseWB = SessionManager.getInstance().getChatManager().canSendVoiceMessage() && MeetFeatureConfig.isDefaultAllowed();
        }

        sendButton.setEnabled(canReact && !TextUtils.isEmpty(inputText.getText().toString()));
        sendButton.setVisibility(canReact ? View.VISIBLE : View.GONE);

        if (voiceButton != null) {
            voiceButton.setEnabled(canUseWB);
            voiceButton.setVisibility(canUseWB ? View.VISIBLE : View.GONE);
        }

        // Like send, the text field is disabled and hidden when sending is not allowed.
        inputText.setFocusable(canReact);
        inputText.setEnabled(canReact);
        inputText.setVisibility(canReact ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the icon of the voice button for a record state:
     * 101 released, 102 record mode, 103 holding, 104 locked.
     *
     * @param recordButtonState the record state
     */
    private void setVoiceIcon(int recordButtonState) {
        if (voiceButton == null) {
            return;
        }

        // 101 and 102 also clear the button background, while 103 and 104 change only the icon.
        switch (recordButtonState) {
            case 101:
            case 102:
                voiceButton.setBackgroundDrawable(null);
                voiceButton.setIconResource(R.drawable.chat_action_record);
                break;
            case 103:
                voiceButton.setIconResource(R.drawable.chat_action_record);
                break;
            case 104:
                voiceButton.setIconResource(R.drawable.chat_record_stop);
                break;
            default:
                break;

        }
    }

    private void setVoiceButtonVisible(boolean inputEmpty) {
        // Voice also needs canStartVoice, so a disabled voice feature hides the button even when
        // the input is empty.
        if (inputEmpty && canStartVoice()) {
            voiceButton.setVisibility(View.VISIBLE);
        } else {
            voiceButton.setVisibility(View.GONE);
        }
    }

    private void setAddButtonVisible(boolean inputEmpty) {
        // The add button also needs addButtonEnabled, set through setAddButtonEnabled.
        if (inputEmpty && addButtonEnabled) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }
    }

    private void startBlink() {
        // Blink the record indicator until the recording ends
        blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        // Fades from opaque to transparent over 700 ms and back again, repeating until cancelled.
        blinkAnimation.setDuration(700);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        recordIndicator.startAnimation(blinkAnimation);
    }

    private void showRecordLayout(boolean show) {
        // The record layout and the hold hint swap places, so this method never shows both.
        if (show) {
            holdInfo.setVisibility(View.GONE);
            voiceRecordLayout.setVisibility(View.VISIBLE);
        } else {
            holdInfo.setVisibility(View.VISIBLE);
            voiceRecordLayout.setVisibility(View.GONE);
        }
    }

    private void setRecordingMode(boolean isClicked) {
        // isClicked true enters record mode and false returns to text mode.
        Log.d(TAG, "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (voiceButton != null) {
            // voiceActive is updated before the concurrent-audio check below, which sets it back
            // to false when it refuses voice mode.
            voiceActive = isClicked;
            if (!isClicked) {
                // Leaving record mode drops any pending single-tap timeout.
                timerHandler.removeMessages(3);
                textSendLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                // isShown also needs the ancestors to be visible, so the margin follows whether
                // the button is actually on screen.
                boolean voiceShown = voiceButton.isShown();
                if (voiceShown) {
                    params.setMarginEnd(activity.getResources().getDimensionPixelSize(R.dimen.flow_input_box_margin_right));
                }
                textSendLayout.setLayoutParams(params);

                setVoiceIcon(101);
                holdInfo.setVisibility(View.GONE);
            } else {
                // Record mode is refused after an alert while a live meeting has its audio active.
                if (LiveMeetManager.isMeetInProgress()
                    && LiveMeetManager.getInstance().isAudioActive()) {
                    MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(R.string.Concurrent_Audio_Device), null);
                    voiceActive = false;
                    return;
                }
                // Voice record mode
                textSendLayout.setVisibility(View.VISIBLE);

                // A 1 by 1 size with the view still VISIBLE shrinks the text area out of sight
                // rather than hiding it.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
                textSendLayout.setLayoutParams(params);

                setVoiceIcon(102);

                // Only a plain tap schedules the 3 s return and shows the hold hint; a long press
                // or double tap has already cleared singleTapped.
                if (singleTapped) {
                    timerHandler.sendEmptyMessageDelayed(3, 3000);
                }
                holdInfo.setVisibility(singleTapped ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void cancelRecording() {
        AudioRecorder.getInstance().stopRecording(true);
        // Orientation is not unlocked on Android O
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            UiUtils.lockOrientation(false, activity);
        }

        // Clearing holding and locked here also prevents a restart when finishRecording cancels a
        // short clip inside stopRecording.
        recording = false;
        holding = false;
        locked = false;

        showRecordLayout(false);
        setRecordingMode(false);
        // Every path that reaches here has begun a recording, so blinkAnimation already exists.
        blinkAnimation.cancel();

        if (listener != null) {
            listener.onRecordingCancelled();
        }
    }

    private void stopRecording() {
        // The listener hears of the stop before the recorder is stopped and before the duration is
        // read.
        if (listener != null) {
            listener.onRecordingStopped();
        }
        //This will stop the recording
        AudioRecorder.getInstance().stopRecording(false);

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            UiUtils.lockOrientation(false, activity);
        }

        recording = false;
        // Reads the finished file and reports it, or cancels clips shorter than one second.
        finishRecording();

        showRecordLayout(false);
        blinkAnimation.cancel();

        // Restarts capture when a hold or lock is still in force, as after the 60 s limit.
        resumeRecording();
    }

    private void finishRecording() {
        String absPath = AudioRecorder.getInstance().getOutputPath();

        // An empty or null path means there is nothing to measure, and no listener call follows.
        if (TextUtils.isEmpty(absPath)) {
            return;
        }

        long audioDuration = 0;
        if (activity == null) return;
        MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(absPath);
            // The retriever reads through the file descriptor of a stream opened on the path.
            metaRetriver.setDataSource(fis.getFD());
            String duration = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is a decimal string in milliseconds. Missing metadata leaves
            // 0, which then cancels the clip.
            if (!StringUtils.isEmpty(duration))
                audioDuration = Long.parseLong(duration);
        } catch (Throwable th) {
            Log.e(TAG, "uploadRecording()", th);
            return;
        } finally {
            IOUtilsCompat.closeQuietly(fis);
            try {
                // close exists from API 29 on, and earlier versions use release.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    metaRetriver.close();
                }else{
                    metaRetriver.release();
                }
            } catch (java.io.IOException e) {
                Log.e(TAG, "release media metadata retriever", e);
            }
        }
        // This is integer division: 950 ms gives 0 and is cancelled, while 1,200 ms gives 1 and is
        // reported, so the cut-off is 1,000 ms.
        if (audioDuration / 1000l > 0.8) {
            if (listener != null) {
                listener.onRecordingFinished(absPath, audioDuration);
            }
        } else {
            cancelRecording();
        }
    }
}
