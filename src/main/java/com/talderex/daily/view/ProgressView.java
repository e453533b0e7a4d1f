/*
 * Switches between a caller's content view and an overlay that shows either a loading spinner or
 * an empty-state message. setUp inflates the overlay layout into this frame and binds its four
 * views. Every show method hides the content view, so setContentView must come first. mShowing
 * records whether the overlay is up, and showContent acts only while it is.
 */
package com.talderex.daily.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.R;

public class ProgressView extends FrameLayout {

    public static final String TAG = ProgressView.class.getSimpleName();
    public static final boolean DEBUG = false;

    private Context mContext;
    private View contentView;

    @InjectView(R.id.empty_progress)
    View progressView;
    @InjectView(R.id.empty_progress_bar)
    ProgressBar progressBar;
    @InjectView(R.id.empty_progress_text)
    TextView progressTextView;
    @InjectView(R.id.empty_text)
    TextView emptyTextView;

    private boolean mShowing;
    private LayoutInflater mInflater;

    public ProgressView(Context context) {
        super(context);
        setUp(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context);
    }

    public void setUp(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.cv_empty, this);
        ButterKnife.inject(this);
    }

    public void setContentView(View v) {
        contentView = v;
    }

    public void showProgress() {
        showProgress(false);
    }

    public void showProgress(CharSequence message) {
        progressTextView.setText(message);
        showProgress(true);
    }

    /**
     * The progress text is shown only for the message overload, which sets the text before calling
     * here. Any empty-state text is hidden.
     */
    private void showProgress(boolean showText) {
        contentView.setVisibility(GONE);
        setVisibility(VISIBLE);

        emptyTextView.setVisibility(GONE);
        progressView.setVisibility(VISIBLE);
        progressTextView.setVisibility(showText ? VISIBLE : GONE);
        mShowing = true;
    }

    /**
     * Called without a message, it keeps whatever text the empty view last held.
     */
    public void showEmpty() {
        contentView.setVisibility(GONE);
        setVisibility(VISIBLE);

        progressView.setVisibility(GONE);
        emptyTextView.setVisibility(VISIBLE);
        mShowing = true;
    }

    public void showEmpty(CharSequence message) {
        emptyTextView.setText(message);
        showEmpty();
    }

    /**
     * Resolves the string resource through the context captured in setUp.
     */
    public void showEmpty(int textId) {
        showEmpty(mContext.getString(textId));
    }

    /**
     * Does nothing unless the overlay is showing. While it is, the content view must already be
     * set.
     */
    public void showContent() {
        if (mShowing) {
            setVisibility(GONE);
            contentView.setVisibility(VISIBLE);
            mShowing = false;
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

}
