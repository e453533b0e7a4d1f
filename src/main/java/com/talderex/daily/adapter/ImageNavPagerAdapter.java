/*
 * Pages through a list of images in a pager. instantiateItem inflates a page, loads the
 * medium-size image for that position into a zoomable PhotoView and adds the page to the
 * container; destroyItem removes it again. While an image loads, a LoadingView shows progress; it
 * switches to an error text on failure or an empty URL. On success the image is shown and an
 * ImageLoadedEvent carrying the URI is posted on the default EventBus. setPrimaryItem tracks the
 * page view currently on screen, and setOriginalMode uses it to reload after marking a page as
 * original.
 */
package com.talderex.daily.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.api.model.ImageBox;
import com.talderex.daily.common.event.ImageLoadedEvent;
import com.talderex.daily.util.ImageUtils;
import com.talderex.daily.view.LoadingView;
import com.mcxiaoke.next.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageNavPagerAdapter extends PagerAdapter {
	public static final String TAG = ImageNavPagerAdapter.class.getSimpleName();
	public static final boolean DEBUG = false;

	/**
	 * Fraction of the screen width beyond which an image is fitted rather than centered; see
	 * getScaleType.
	 */
	private static final float FIT_CENTER_FACTOR = 0.6f;

	private Context mContext;
	private List<ImageBox> mPhotos;

	private PhotoViewAttacher.OnPhotoTapListener mTapListener;
	private ViewGroup mCurrentView;
	private int mCurrentPage;
	/**
	 * Pages marked as original; SparseBooleanArray.get returns false for any page that was never
	 * set.
	 */
	private SparseBooleanArray mOriginalStates;
	/**
	 * Computed once at construction: on a 1080-pixel-wide screen this is 1080 * 0.6 = 648.
	 */
	private int mFitCenterWidth;

	public ImageNavPagerAdapter(Context context, List<ImageBox> photos) {
		mContext = context;
		mPhotos = photos;
		mOriginalStates = new SparseBooleanArray();
		mFitCenterWidth = (int) (MainApp.get().getScreenWidth() * FIT_CENTER_FACTOR);
	}

	public void setOnTapListener(PhotoViewAttacher.OnPhotoTapListener l) {
		this.mTapListener = l;
	}

	/**
	 * Wider images are scaled to fit and narrower ones are centered at natural size. With a
	 * threshold of 648, a width of 700 gives FIT_CENTER and a width of 648 gives CENTER.
	 */
	private ImageView.ScaleType getScaleType(int width) {
		return width > mFitCenterWidth ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER;
	}

	public void setCurrentPage(int page) {
		mCurrentPage = page;
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public ViewGroup getCurrentView() {
		return mCurrentView;
	}

	public boolean isOriginalMode(int page) {
		return mOriginalStates.get(page);
	}

	/**
	 * Marks the page, then redraws the currently primary page view with the image at that index.
	 */
	public void setOriginalMode(int page) {
		mOriginalStates.put(page, true);
		invalidateImage(page);
	}

	/**
	 * Does nothing until setPrimaryItem has recorded a view.
	 */
	private void invalidateImage(int page) {
		if (mCurrentView != null) {
			displayImage(mCurrentView, page);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The page is inflated with a null parent and added to the container by hand. The same
		// view is returned as the key object, so isViewFromObject can match pages by identity.
		ViewGroup view = (ViewGroup) LayoutInflater.from(mContext).inflate(
				R.layout.list_item_image_nav, null);
		displayImage(view, position);
		container.addView(view);
		return view;
	}

	private void showProgress(ViewGroup view) {
		PhotoView imageView = (PhotoView) view.findViewById(R.id.item_image);
		LoadingView loadingView = (LoadingView) view.findViewById(R.id.empty);
		loadingView.showProgress();
		imageView.setVisibility(View.GONE);
	}

	private void displayImage(ViewGroup view, int position) {
		final PhotoView imageView = (PhotoView) view.findViewById(R.id.item_image);
		// The wrapper reads mTapListener at tap time, so setOnTapListener can change the listener
		// after pages already exist.
		imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View view, float x, float y) {
				if (mTapListener != null) {
					mTapListener.onPhotoTap(view, x, y);
				}
			}
		});
		final LoadingView loadingView = (LoadingView) view.findViewById(R.id.empty);
		// let the pager take over drags at the image edges
		imageView.setAllowParentInterceptOnEdge(true);
		// position comes from the pager and must be below getCount(), which is the size of
		// mPhotos.
		ImageBox photo = mPhotos.get(position);
		final String imageUri = photo.medium.url;
		displayImage(imageUri, imageView, loadingView, position);
	}

	private void displayImage(final String imageUri, final ImageView imageView,
			final LoadingView loadingView, final int position) {
		// The image stays hidden until loading completes, so a previous bitmap in this view is not
		// shown while the new one loads.
		imageView.setVisibility(View.GONE);
		// An empty URI or a missing image view ends with the error text instead of starting a
		// load.
		if (StringUtils.isEmpty(imageUri) || imageView == null) {
			loadingView.showText(R.string.error_image_cannot_load);
			return;
		}
		loadingView.showProgress();
		ImageUtils.displayPhoto(imageUri, imageView, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				loadingView.showText(R.string.error_image_cannot_load);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				loadingView.hide();
				imageView.setVisibility(View.VISIBLE);
				EventBus.getDefault().post(new ImageLoadedEvent(imageUri));
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
	}

	private static DisplayImageOptions getImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		builder.cacheOnDisc(true);
		builder.cacheInMemory(true);
		builder.displayer(new FadeInBitmapDisplayer(500));
		return builder.build();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// Keeps the last non-null primary object, so mCurrentView stays set when the pager passes
		// null.
		if (object != null) {
			mCurrentView = (ViewGroup) object;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page view is its own key, as returned by instantiateItem.
		return view == object;
	}

	@Override
	public int getCount() {
		return mPhotos.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return super.getPageTitle(position);
	}

	@Override
	public float getPageWidth(int position) {
		return super.getPageWidth(position);
	}

}
