package com.talderex.daily.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.talderex.daily.R;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.fragment.CommentsFragment;

/**
 * Hosts the CommentsFragment of the post in the DATA extra, with an up button. The fragment starts
 * the login itself, so its result reaches it without forwarding.
 */
public class CommentsActivity extends BaseThemedActivity {

    private static final String TAG = CommentsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_comments);
        hideProgressIndicator();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // A restored fragment keeps its place after recreation.
        if (savedInstanceState == null) {
            Post post = getIntent().getParcelableExtra("com.talderex.daily.hd.extra.DATA");
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, CommentsFragment.newInstance(post));
            ft.commit();
        }
    }

    @Override
    protected void onHomeClick() {
        finish();
    }

    @Override
    protected String getPageName() {
        return TAG;
    }
}
