/*
 * Shows a swipeable list of images, taken from the app's cache controller under a key passed in
 * the launching intent, and opens it at a given index. onCreate reads the intent and any saved
 * state, then inflates the layout, binds views, builds the pager and selects the start image.
 * Every later selection flows through onPageSelected, which sets mCurrentPage and mCurrentPhoto
 * before the title and the description overlay read them. Tapping a photo toggles the action bar,
 * and the save button or menu item hands the current photo's medium URL to the task controller; on
 * save, the list goes back into the cache under the same key.
 */
package com.talderex.daily.app;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.R;
import com.talderex.daily.adapter.ImageNavPagerAdapter;
import com.talderex.daily.api.model.ImageBox;
import com.mcxiaoke.next.utils.ViewUtils;
import com.mcxiaoke.next.utils.LogUtils;
import com.mcxiaoke.next.utils.StringUtils;

import java.util.List;

import jodd.util.StringUtil;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片浏览Activity
 */
public class ImageNavActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    public static final String TAG = ImageNavActivity.class.getSimpleName();

    private final Object mLock = new Object();
    @InjectView(R.id.viewpager)
    ViewPager mViewPager;
    @InjectView(R.id.image_nav_overlay)
    ViewGroup mOverlayGroup;
    @InjectView(R.id.image_nav_overlay_text)
    TextView mOverlayText;
    /**
     * Photo at mCurrentPage, set by onPhotoChanged or restored from saved state; the overlay and
     * doSaveImage read it.
     */
    private ImageBox mCurrentPhoto;
    /**
     * Start position, from the intent or saved state; read only while onCreate and updateUI set up
     * the first page.
     */
    private int mIndex;
    /**
     * Zero-based position of the shown image; the title shows it plus one.
     */
    private int mCurrentPage;

    private ImageNavPagerAdapter mAdapter;
    private List<ImageBox> mData;
    private boolean mRestoreFromTask;
    private float mLastSlideOffset;
    /**
     * Records whether the action bar is hidden, so that each tap reverses the last one.
     */
    private boolean mFullScreen = false;

    // *** Methods for Lifecycle ****

    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view is inflated; a recreated activity takes its list back from the
        // saved state. With no list, or an empty one, the activity finishes
        // without a layout. An index past the end falls back to the first image.
        handleIntent();
        handleSavedState(savedInstanceState);
        if (mData == null || mData.isEmpty()) {
            finish();
            return;
        } else if (mIndex >= mData.size()) {
            mIndex = 0;
        }
        setContentView(R.layout.act_image_nav);
        hideProgressIndicator();
        // Views exist only after setContentView, and every step below dereferences the bound
        // fields, so this order must hold.
        ButterKnife.inject(this);
        setActionBar();
        setLayout();
        setViewPager();
        updateUI();
    }

    @Override
    protected void onHomeClick() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handle data from explicit intent
     */
    private void handleIntent() {
        Intent intent = getIntent();
        mIndex = intent.getIntExtra("com.talderex.daily.hd.extra.INDEX", 0);
        String cacheKey = intent.getStringExtra("com.talderex.daily.hd.extra.KEY");
        // The list comes back through remove(), so each cache key is expected to be read once. A
        // null result here, with no saved state, makes onCreate finish.
        mData = (List<ImageBox>) getApp().getCacheController().remove(cacheKey);
    }

    @SuppressWarnings("unchecked")
    private void handleSavedState(Bundle savedState) {
        // Saved values override the intent's index, and mCurrentPage starts equal to it. The list
        // is taken from the saved key only when the intent's key gave none.
        if (savedState != null) {
            mRestoreFromTask = true;
            mIndex = savedState.getInt(STATE_INDEX);
            mCurrentPage = mIndex;
            mCurrentPhoto = savedState.getParcelable(STATE_PHOTO);
            if (mData == null || mData.isEmpty()) {
                String cacheKey = savedState.getString(STATE_DATA_KEY);
                mData = (List<ImageBox>) getApp().getCacheController().remove(cacheKey);
            }
        }
    }

    private void setLayout() {

    }

    /**
     * 设置ViewPager对象
     */
    private void setViewPager() {
        // A tap on any page's photo toggles full screen.
        PhotoViewAttacher.OnPhotoTapListener onPhotoTapListener = new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                toggleFullScreen();
            }
        };
        mAdapter = new ImageNavPagerAdapter(this, mData);
        mAdapter.setOnTapListener(onPhotoTapListener);
        mViewPager.setAdapter(mAdapter);
        // Makes this activity receive page selections, which drive the title, overlay and adapter
        // page.
        mViewPager.setOnPageChangeListener(this);

    }

    private static final String STATE_INDEX = "STATE_INDEX";
    private static final String STATE_DATA_KEY = "STATE_DATA_KEY";
    private static final String STATE_PHOTO = "STATE_PHOTO";

    private void updateUI() {
        // onPageSelected is also called directly, because the pager raises no selection event when
        // the index already is its current item, as with index 0 on a new pager. Without this call
        // the title, overlay and mCurrentPhoto would stay unset.
        mViewPager.setCurrentItem(mIndex);
        mAdapter.setCurrentPage(mIndex);
        onPageSelected(mIndex);
    }


    private void toggleFullScreen() {
        toggleFullScreenCompat();
    }

    /**
     * Hides or shows only the action bar; mFullScreen records which, so the next tap does the
     * opposite.
     */
    private void toggleFullScreenCompat() {
        if (mFullScreen) {
            LogUtils.v(TAG, "exit fullscreen");
            getActionBar().show();
            mFullScreen = false;
        } else {
            LogUtils.v(TAG, "enter fullscreen");
            getActionBar().hide();
            mFullScreen = true;
        }
    }

    private void toggleFullScreenKitKat() {
        if (mFullScreen) {
            LogUtils.v(TAG, "exit fullscreen");
            ViewUtils.showSystemUI(this);
            mFullScreen = false;
        } else {
            LogUtils.v(TAG, "enter fullscreen");
            ViewUtils.hideSystemUI(this);
            mFullScreen = true;
        }
    }

    /**
     * Replaces the title and home icon with a custom view holding back and save buttons.
     * updateTitle later looks up android.R.id.text1 in this same custom view, so that layout must
     * contain it.
     */
    private void setActionBar() {
        ActionBar ab = getActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(R.layout.lt_ab_image_nav);
        View view = ab.getCustomView();
        View backButton = view.findViewById(R.id.menu_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHomeClick();
            }
        });

        View saveButton = view.findViewById(R.id.menu_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSaveImage();
            }
        });
    }

    private void updateTitle(CharSequence title) {
        TextView textView = (TextView) getActionBar().getCustomView().findViewById(android.R.id.text1);
        textView.setText(title);
    }


    public boolean isDataReady() {
        return isDataReady(mCurrentPage);
    }

    /**
     * Any position below the list size counts as ready: with 12 images, 11 is ready and 12 is not.
     */
    public boolean isDataReady(int position) {
        return position < mData.size();
    }

    //ViewPager OnPageChangeListener 空实现

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageScrollStateChanged(int state) {
    }

    /**
     * onPhotoChanged must run first, since the title and overlay read the page and photo it
     * stores.
     */
    public void onPageSelected(int page) {
        onPhotoChanged(page);
        updateTitle();
        updateOverlay();
    }

    /**
     * 更新Actionbar title显示为 [当前位置/总数] 例如 1/12
     */
    private void updateTitle() {
        // mCurrentPage 2 with 12 images gives "3/12".
        updateTitle(String.format("%1$d/%2$d", mCurrentPage + 1, getTotal()));
    }


    /**
     * Pages outside the list are ignored, keeping the current page and photo. In range, it syncs
     * the adapter, records the new page and photo, and invalidates the options menu.
     */
    private void onPhotoChanged(int page) {
        final int size = mData.size();
        if (size == 0 || page < 0 || page >= size) {
            return;
        }
        if (mAdapter != null) {
            mAdapter.setCurrentPage(page);
        }
        final int previousPage = mCurrentPage;
        ImageBox previousPhoto = mCurrentPhoto;
        mCurrentPage = page;
        mCurrentPhoto = mData.get(mCurrentPage);
        invalidateOptionsMenu();
    }

    private void updateOverlay() {
        // The overlay appears only for a photo with a non-empty description; otherwise GONE
        // removes it from layout.
        if (mCurrentPhoto == null || StringUtil.isEmpty(mCurrentPhoto.description)) {
            mOverlayGroup.setVisibility(View.GONE);
        } else {
            mOverlayText.setText(mCurrentPhoto.description);
            mOverlayGroup.setVisibility(View.VISIBLE);
        }
    }

    private int getTotal() {
        return mData.size();
    }

    private void showOriginal() {
        if (mAdapter != null) {
            mAdapter.setOriginalMode(mCurrentPage);
            invalidateOptionsMenu();
        }
    }

    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }

    public void finish() {
        super.finish();
    }

    protected void onDestroy() {
        super.onDestroy();
        LogUtils.v(TAG, "onDestroy()");
        mRestoreFromTask = false;
        // Cancels the task controller's work registered with this activity as owner, the same
        // object doSaveImage passes.
        getApp().getTaskController().cancelAll(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the list goes back into the cache, to be taken again by the recreated activity
        final String cacheKey = getIntent().getStringExtra("com.talderex.daily.hd.extra.KEY");
        getApp().getCacheController().put(cacheKey, mData);
        outState.putString(STATE_DATA_KEY, cacheKey);
        // Saves the page actually shown rather than the start index, so a recreated activity
        // reopens at the image last viewed.
        outState.putInt(STATE_INDEX, mCurrentPage);
        outState.putParcelable(STATE_PHOTO, mCurrentPhoto);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The save menu item does the same as the action bar's save button.
        if (item.getItemId() == R.id.menu_save) {
            doSaveImage();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    private void doSaveImage() {
        // Nothing happens without a medium-size image or when its URL is empty. The activity is
        // passed as owner, so onDestroy can cancel the save.
        if (mCurrentPhoto == null || mCurrentPhoto.medium == null) {
            return;
        }
        final String url = mCurrentPhoto.medium.url;
        if (!StringUtils.isEmpty(url)) {
            getApp().getTaskController().doSaveImage(
                    url,
                    ImageNavActivity.this);
        }

    }

    /**
     * raise screen brightness to at least BRIGHTNESS
     */
    private void checkScreenBrightness() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        float current = lp.screenBrightness;
        if (current < BRIGHTNESS) {
            lp.screenBrightness = BRIGHTNESS;
            window.setAttributes(lp);
        }
    }

    /**
     * restore screen brightness
     */
    private void restoreScreenBrightness() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(lp);
    }

    private static final float BRIGHTNESS = 0.75f;
    private static final float ACTION_BAR_SHOW_OFFSET = 0.40f;
    private static final float ACTION_BAR_HIDE_OFFSET = 0.60f;

    @Override
    protected String getPageName() {
        return TAG;
    }
}
