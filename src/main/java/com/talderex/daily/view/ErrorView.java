/*
 * A FrameLayout that takes turns with a separate content view, showing one of five placeholder
 * panels when the content is hidden: empty, progress with a message, a message alone, a message
 * with a button and hint, or an image with a caption. Every public show method funnels into
 * setState, which records the state and lets toggle swap visibility between the content view and
 * this view. For the non-content states, setState then lets setVisible leave exactly one panel
 * visible. Until setContentView is called, only this view and its panels change.
 */
package com.talderex.daily.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.R;

/*
	ErrorView is a custom view which displays:

		{empty}
		{progress & #message}
		{#message & button & (hint)}
		{(image) & #message}
 */
public class ErrorView extends FrameLayout {

    private static final String TAG = ErrorView.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final int STATE_CONTENT = -1;
    public static final int STATE_EMPTY = 0;
    public static final int STATE_PROGRESS = 1;
    public static final int STATE_TEXT = 2;
    public static final int STATE_BUTTON = 3;
    public static final int STATE_IMAGE = 4;

    private Context mContext;
    private LayoutInflater mInflater;
    private Resources mRes;
    private Animation mInAnimation;
    private Animation mOutAnimation;
    /**
     * Sibling view shown opposite to this one. While it is null, toggle skips it.
     */
    private View mContentView;

    private int mState;

    @InjectView(R.id.empty_state_progress) ViewGroup mStateProgressGroup;
    @InjectView(R.id.empty_progress_bar) ProgressBar mProgressBar;
    @InjectView(R.id.empty_progress_text) TextView mProgressText;

    @InjectView(R.id.empty_state_text) ViewGroup mStateTextGroup;
    @InjectView(R.id.empty_text1) TextView mText1;

    @InjectView(R.id.empty_state_button) ViewGroup mStateButtonGroup;
    @InjectView(R.id.empty_icon) ImageView mIcon;
    @InjectView(R.id.empty_text2) TextView mButtonText;
    @InjectView(R.id.empty_button) Button mButton;

    @InjectView(R.id.empty_state_image) ViewGroup mStateImageGroup;
    @InjectView(R.id.empty_image) ImageView mImage;
    @InjectView(R.id.empty_text3) TextView mImageText;

    @InjectView(R.id.empty_state_nothing) ViewGroup mStateEmptyGroup;

    public ErrorView(Context context) {
        super(context);
        setUp(context);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context);
    }

    private void setUp(Context context) {
        mContext = context;
        mRes = getResources();
        mInflater = LayoutInflater.from(context);

        // Inflation must come before ButterKnife.inject, which finds the panels inside this view.
        // Both must come before setState, because setVisible dereferences the injected groups.
        mInflater.inflate(R.layout.cv_error, this);
        ButterKnife.inject(this);

        // Once the animations are loaded, setUp ends in STATE_EMPTY. No content view exists yet,
        // so toggle only makes this view visible with the empty panel showing.
        mInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        mOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        // default
        setState(STATE_EMPTY, false);
    }

    /**
     * Only stores the reference. The new view's visibility is not adjusted until the next show
     * call runs setState.
     */
    public void setContentView(View view) {
        mContentView = view;
    }

    /* STATE_CONTENT */
    public void showContent(boolean fade) {
        // Only this method passes fade through. The other show methods pass false, which would not
        // matter anyway, because toggle animates only the content view.
        setState(STATE_CONTENT, fade);
    }

    /* STATE_PROGRESS */
    public void showProgress(int message) {
        showProgress(getString(message));
    }

    /**
     * The state switch runs before the text is set. The no-argument overload clears the message to
     * an empty string.
     */
    public void showProgress(CharSequence message) {
        setState(STATE_PROGRESS, false);
        mProgressText.setText(message);
    }

    public void showProgress() {
        showProgress("");
    }

    /* STATE_TEXT */
    public void showText(int message) {
        showText(getString(message));
    }

    public void showText(CharSequence message) {
        setState(STATE_TEXT, false);
        mText1.setText(message);
    }

    /**
     * Overloads without a hint pass an empty string, which clears any hint left from an earlier
     * call.
     */
    public void showButton(CharSequence buttonText, OnClickListener listener) {
        showButton(buttonText, "", listener);
    }

    public void showButton(int buttonText, OnClickListener listener) {
        showButton(getString(buttonText), "", listener);
    }

    public void showButton(int buttonText, int text, OnClickListener listener) {
        showButton(getString(buttonText), getString(text), listener);
    }

    /* STATE_BUTTON */
    public void showButton(CharSequence buttonText, CharSequence text, OnClickListener listener) {
        // The new listener replaces any earlier one. Passing null leaves the button without a
        // click handler.
        setState(STATE_BUTTON, false);
        mButton.setText(buttonText);
        mButton.setOnClickListener(listener);
        mButtonText.setText(text);
    }

    /* STATE_IMAGE */
    public void showImageText(int text) {
        showImageText(getString(text));
    }

    public void showImageText(CharSequence text) {
        setState(STATE_IMAGE, false);
        mImageText.setText(text);
    }

    /**
     * The image overloads clear the caption, so a caption must be set with showImageText after the
     * image, not before.
     */
    public void showImage(Drawable image, OnClickListener listener) {
        setState(STATE_IMAGE, false);
        mImage.setImageDrawable(image);
        mImage.setOnClickListener(listener);
        mImageText.setText("");
    }

    /**
     * Wraps the bitmap with this view's Resources so the drawable is scaled for the display
     * density.
     */
    public void showImage(Bitmap bitmap, OnClickListener listener) {
        showImage(new BitmapDrawable(getResources(), bitmap), listener);
    }

    public void showImage(int resid, OnClickListener listener) {
        setState(STATE_IMAGE, false);
        mImage.setImageResource(resid);
        mImage.setOnClickListener(listener);
        mImageText.setText("");
    }

    public void showEmpty() {
        setState(STATE_EMPTY, false);
    }

    /**
     * The state is only checked in the switch, after toggle has run. An unknown state therefore
     * still hides the content view and shows this view before IllegalArgumentException is thrown.
     * STATE_CONTENT leaves the panels untouched, since this whole view is hidden then.
     */
    private void setState(int state, boolean animation) {
        mState = state;

        toggle(state == STATE_CONTENT, animation);
        switch (state) {
            case STATE_EMPTY:
                setVisible(false, false, false, false, true);
                break;
            case STATE_PROGRESS:
                setVisible(true, false, false, false, false);
                break;
            case STATE_TEXT:
                setVisible(false, true, false, false, false);
                break;
            case STATE_BUTTON:
                setVisible(false, false, true, false, false);
                break;
            case STATE_IMAGE:
                setVisible(false, false, false, true, false);
                break;
            case STATE_CONTENT:
                break;
            default:
                throw new IllegalArgumentException("setState() unknown argument, state:" + state);
        }
    }

    /**
     * The old visibility is read before anything changes, so the fade-in plays only on a real
     * transition. Example: with the content GONE, showContent(true) fades it in, but a second
     * showContent(true) finds it VISIBLE and does not animate. clearAnimation cancels any fade
     * still running.
     */
    private void toggle(boolean isContent, boolean fade) {
        if (mContentView != null) {
            int oldVisibility = mContentView.getVisibility();
            mContentView.clearAnimation();

            if (isContent) {
                mContentView.clearAnimation();
                mContentView.setVisibility(View.VISIBLE);
                // play fade-in animation
                if (fade && oldVisibility != View.VISIBLE) {
                    mContentView.startAnimation(mInAnimation);
                }
            } else {
                mContentView.setVisibility(View.GONE);
            }
        }
        setVisibility(isContent ? View.GONE : View.VISIBLE);
    }

    /**
     * setState passes exactly one true. GONE, rather than INVISIBLE, keeps the hidden panels from
     * taking layout space.
     */
    private void setVisible(boolean progress, boolean text, boolean button,
                            boolean image, boolean nothing) {
        mStateProgressGroup.setVisibility(progress ? View.VISIBLE : View.GONE);
        mStateTextGroup.setVisibility(text ? View.VISIBLE : View.GONE);
        mStateButtonGroup.setVisibility(button ? View.VISIBLE : View.GONE);
        mStateImageGroup.setVisibility(image ? View.VISIBLE : View.GONE);
        mStateEmptyGroup.setVisibility(nothing ? View.VISIBLE : View.GONE);
    }

    /**
     * An id that does not exist makes Resources.getString throw Resources.NotFoundException.
     */
    private String getString(int id) {
        return getResources().getString(id);
    }

}
