/*
 * A FrameLayout footer that shows either a progress bar or a line of text, or hides itself
 * entirely. Each show method makes the whole view visible and then leaves exactly one of the two
 * children showing, so callers never need to undo an earlier state.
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

public class LoadingView extends FrameLayout {

    private Context mContext;
    private LayoutInflater mInflater;

    @InjectView(R.id.footer_progress)
    ProgressBar mProgressBar;

    @InjectView(R.id.footer_text)
    TextView mTextView;


    public LoadingView(Context context) {
        super(context);
        setUp(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context);
    }

    /**
     * Inflation must come before ButterKnife.inject, which finds the two children inside this
     * view. Until inject runs, both fields are null.
     */
    private void setUp(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.cv_loading, this);
        ButterKnife.inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void showProgress() {
        setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.GONE);
    }

    /**
     * Both public showText overloads set the text first and then call this, so the text is in
     * place before the view appears.
     */
    private void showText() {
        setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mTextView.setVisibility(View.VISIBLE);
    }

    public void showText(CharSequence text) {
        mTextView.setText(text);
        showText();
    }

    /**
     * The id goes to TextView.setText(int), which loads the string resource itself.
     */
    public void showText(int resid) {
        mTextView.setText(resid);
        showText();
    }

    /**
     * Only this view is hidden. The children keep their visibility until the next show call resets
     * them.
     */
    public void hide() {
        setVisibility(View.GONE);
    }

}
