package com.talderex.daily.common.autocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.talderex.model.lifestream.AuthorExtend;

import java.util.HashMap;
import java.util.Map;

/**
 * Text field that completes "@name" mentions. Each mention registered with addAt (or picked from
 * the drop-down) is sent as "@uid" by getReplacedText.
 */
public class AutoCompleteViewExtend extends MultiAutoCompleteTextView {
    public static final String TAG = AutoCompleteViewExtend.class.getSimpleName();

    private Map<String, String> mAtMap;

    public AutoCompleteViewExtend(Context context) {
        super(context);
        setUp();
    }

    public AutoCompleteViewExtend(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    private void setUp() {
        mAtMap = new HashMap<String, String>();
        setTokenizer(new AtTokenizer());
    }

    public void addAt(String name, String uid) {
        mAtMap.put(name, uid);
    }

    public void clearAtMap() {
        mAtMap.clear();
    }

    public String getReplacedText() {
        String text = getText().toString();
        for (Map.Entry<String, String> entry : mAtMap.entrySet()) {
            text = text.replace("@" + entry.getKey(), "@" + entry.getValue());
        }
        return text;
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // A picked author is registered, so its name is replaced when the text is sent.
        if (selectedItem instanceof AuthorExtend) {
            AuthorExtend author = (AuthorExtend) selectedItem;
            addAt(author.name, author.uid);
            return author.name;
        }
        return super.convertSelectionToString(selectedItem);
    }

    /**
     * A token runs from just after an '@' to the cursor; text without an '@' gives no token.
     */
    static class AtTokenizer implements Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            while (i > 0 && text.charAt(i - 1) != '@') {
                if (Character.isWhitespace(text.charAt(i - 1))) {
                    return cursor;
                }
                i--;
            }
            return i > 0 ? i : cursor;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text + " ";
        }
    }
}
