/*
 * Drives a comment-compose bar made of an autocomplete text field, a length counter, a send button
 * and a progress spinner, all found in the given root view. Every edit passes through
 * onTextChanged, which stores the trimmed text and its length and recolours the counter against
 * the limit. A send click checks that stored text and passes the field's replaced text to the
 * registered Callback. Suggestions live in an AutoCompleteAdapterComplex built over mData, and the
 * add methods put authors at its front. disableEditText and enableEditText swap the button and
 * spinner around a send.
 */
package com.talderex.daily.support;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talderex.daily.R;
import com.talderex.daily.common.autocomplete.AutoCompleteAdapterComplex;
import com.talderex.daily.common.autocomplete.AutoCompleteViewExtend;
import com.talderex.model.Author;
import com.talderex.model.Comment;
import com.talderex.model.lifestream.AuthorExtend;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public class EditHelper implements View.OnClickListener, TextWatcher {

    /**
     * Default cap on trimmed characters, used until setMaxLength replaces it.
     */
    public static final int COMPOSE_LENGTH = 500;
    public static final String TAG = EditHelper.class.getSimpleName();
    public static final boolean DEBUG = false;

    private Context mContext;

    /**
     * Trimmed copy of the field as of the last onTextChanged; null until the first edit.
     */
    private String mText;
    /**
     * Length of mText, so leading and trailing whitespace never counts toward the limit.
     */
    private int mLength;
    private int mMaxLength = COMPOSE_LENGTH;

    private ProgressBar mEditProgress;
    private TextView mEditInfo;
    private ViewGroup mEditSection;
    private ImageView mEditButton;
    private AutoCompleteViewExtend mAutoCompleteText;

    private int mNormalTextColor;
    private int mAlertTextColor;
    private AutoCompleteAdapterComplex mAdapter;
    /**
     * Backing list handed to the adapter once, when the adapter is created.
     */
    private List<AuthorExtend> mData;
    private boolean mInitComplete;

    private Callback mCallback;

    /**
     * The root view must hold views with the ids edit, edit_input, edit_info, edit_progress and
     * edit_button, of the cast types, because the casts and the listener setup below depend on
     * them.
     */
    public EditHelper(Context context, View rootView) {
        Resources res = context.getResources();
        // Both colours are read once here, and showInfo switches the counter between them.
        mNormalTextColor = res.getColor(R.color.textColorSecondaryLight);
        mAlertTextColor = res.getColor(android.R.color.holo_red_light);

        mData = new ArrayList<AuthorExtend>();
        mContext = context;

        mEditSection = (ViewGroup) rootView.findViewById(R.id.edit);
        mAutoCompleteText = (AutoCompleteViewExtend) rootView.findViewById(R.id.edit_input);
        mEditInfo = (TextView) rootView.findViewById(R.id.edit_info);
        mEditProgress = (ProgressBar) rootView.findViewById(R.id.edit_progress);
        mEditButton = (ImageView) rootView.findViewById(R.id.edit_button);

        mEditButton.setOnClickListener(this);

        setAutoCompleteText();
    }

    /**
     * Registers this object as the TextWatcher so every edit refreshes the counter. The final
     * showInfo call runs while mLength is still 0, so the counter reads "0" before any typing.
     */
    private void setAutoCompleteText() {
        mAdapter = new AutoCompleteAdapterComplex(mContext, mData);
        mAutoCompleteText.setAdapter(mAdapter);
        mAutoCompleteText.addTextChangedListener(this);
        showInfo(mLength);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.edit_button) {
            onEditButtonClick();
        }
    }

    /**
     * Has three outcomes. Empty text gives a toast, and text over the limit gives a toast naming
     * the limit. Otherwise the callback receives getReplacedText() and mLength. With the default
     * of 500, 501 trimmed characters are rejected and 500 pass. The check uses the trimmed raw
     * text, while the callback gets the replaced text.
     */
    private void onEditButtonClick() {
        if (StringUtils.isEmpty(mText)) {
            AndroidUtils.showToast(mContext, R.string.msg_comment_content_empty);
        } else {
            int length = mText.length();
            if (length > mMaxLength) {
                AndroidUtils.showToast(mContext,
                        mContext.getString(R.string.msg_comment_content_exceeded_format, mMaxLength));
            } else {
                String finalText = mAutoCompleteText.getReplacedText();
                if (mCallback != null) {
                    mCallback.onButtonClick(finalText, mLength);
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Once the field is empty, the widget's stored @-mappings are cleared too.
        if (s.length() == 0) {
            mAutoCompleteText.clearAtMap();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Trims before counting, so "  hi " counts as 2.
        mText = s.toString().trim();
        mLength = mText.length();
        showInfo(mLength);
    }

    public void addAt(String name, String uid) {
        mAutoCompleteText.addAt(name, uid);
    }

    public void initAutoComplete() {
        if (!mInitComplete) {
            mInitComplete = true;
        }
    }

    public void addExtraAutoCompleteData(Author user) {
    }

    /**
     * Removes any existing copy first, so the author appears once and moves to index 0 of the
     * extra data.
     */
    private void addAutoCompleteExtra(AuthorExtend author) {
        if (mAdapter.containsExtra(author)) {
            mAdapter.removeExtra(author);
        }
        mAdapter.addExtraData(0, author);
    }

    /**
     * Same remove-then-insert as the extra list, but on the adapter's main data, so a repeated
     * author moves to the front.
     */
    private void addAutoCompleteData(AuthorExtend author) {
        if (mAdapter.contains(author)) {
            mAdapter.remove(author);
        }
        mAdapter.add(0, author);
    }

    public void addExtraAutoCompleteData(List<? extends Comment> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        Set<AuthorExtend> authorSet = new HashSet<AuthorExtend>();
        for (Comment comment : items) {
        }

        addAutoCompleteExtra(authorSet);
        addAutoCompleteData(authorSet);
    }

    /**
     * Bulk form that skips authors already in the extra data and passes the rest in one call.
     * Unlike the single-item form, existing entries keep their place.
     */
    public void addAutoCompleteExtra(Collection<AuthorExtend> authors) {
        List<AuthorExtend> authorList = new ArrayList<AuthorExtend>();

        for (AuthorExtend author : authors) {
            if (!mAdapter.containsExtra(author)) {
                authorList.add(author);
            }
        }
        mAdapter.addExtraData(authorList);
    }

    /**
     * New authors go in ahead of existing ones at index 0. A HashSet argument gives them no fixed
     * order among themselves.
     */
    private void addAutoCompleteData(Collection<AuthorExtend> authors) {
        List<AuthorExtend> authorList = new ArrayList<AuthorExtend>();
        for (AuthorExtend author: authors) {
            if (!mAdapter.contains(author)) {
                authorList.add(author);
            }
        }
        mAdapter.addAll(0, authorList);
    }

    private void notifyDataChanged() {
        mAdapter.notifyDataSetChanged();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setMaxLength(int maxLength) {
        mMaxLength = maxLength;
    }

    /**
     * With a limit of 500, a length of 500 shows "500" in the normal colour and 501 shows "501" in
     * red.
     */
    private void showInfo(int length) {
        if (length <= mMaxLength) {
            mEditInfo.setTextColor(mNormalTextColor);
        } else {
            mEditInfo.setTextColor(mAlertTextColor);
        }
        mEditInfo.setText(String.valueOf(length));
    }

    public String getText() {
        return mAutoCompleteText.getReplacedText();
    }

    /**
     * getSelectionStart() is -1 when the field has no selection, and the clamp to 0 puts the text
     * at the start in that case.
     */
    public void insertText(String s) {
        mAutoCompleteText.getText().insert(Math.max(mAutoCompleteText.getSelectionStart(), 0), s);
    }

    public void showSoftKeyboard() {
        AndroidUtils.showSoftKeyboard(mContext, mAutoCompleteText);
    }

    public void toggleSoftInput() {
        AndroidUtils.toggleSoftInput(mContext, mAutoCompleteText);
    }

    public void hideSoftKeyboard() {
        AndroidUtils.hideSoftKeyboard(mContext, mAutoCompleteText);
    }

    /**
     * With clear set, emptying the field also fires afterTextChanged, which drops the @-map, and
     * onTextChanged, which resets the counter to 0.
     */
    public void enableEditText(boolean clear) {
        if (clear) {
            mAutoCompleteText.getText().clear();
        }
        mAutoCompleteText.setEnabled(true);
        mEditButton.setEnabled(true);
        mEditProgress.setVisibility(View.INVISIBLE);
        mEditButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the button and shows the spinner, so no second send can be clicked until
     * enableEditText reverses this.
     */
    public void disableEditText() {
        mAutoCompleteText.setEnabled(false);
        mEditButton.setEnabled(false);
        mEditButton.setVisibility(View.INVISIBLE);
        mEditProgress.setVisibility(View.VISIBLE);
    }

    /**
     * show(false) uses GONE, the same as hide().
     */
    public void show(boolean show) {
        mEditSection.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void hide() {
        mEditSection.setVisibility(View.GONE);
    }

    /**
     * text is the field's replaced text, and length is the trimmed length of the raw text.
     */
    public static interface Callback {

        void onButtonClick(String text, int length);

    }
}
