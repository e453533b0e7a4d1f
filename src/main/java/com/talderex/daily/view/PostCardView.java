/*
 * Shows one post as a vertical card with a tag line, a title, and one of four bodies: plain text,
 * text with a square thumbnail, one large image, or a row of three images. setUp inflates the card
 * layout, binds its child views, and sizes the text and thumbnail for the list type read from XML.
 * setPost then fills the views from a Post and picks the body from the post's display style and
 * from whether the card is in rich mode. The show methods switch body parts on and off, so one
 * card can be rebound to another post. Large images are sized from the card's measured width, or
 * from the screen size before the first measure.
 */
package com.talderex.daily.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.api.model.ImageBox;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.app.BaseThemedActivity;
import com.talderex.daily.theme.ThemeValues;
import com.talderex.daily.util.ImageUtils;
import com.mcxiaoke.next.utils.StringUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class PostCardView extends LinearLayout {

    public static final String TAG = PostCardView.class.getSimpleName();
    public static final boolean DEBUG = false;

    private Context mContext;
    private Resources mResources;

    /**
     * Read once in setUp from MainApp and used only by computeDisplayWidth.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private int mPadding;
    /**
     * Pixel offset taken off every image width computed in displayImage, whether it comes from the
     * measured width or from computeDisplayWidth.
     */
    private int mDislocationBetweenShadowImage;

    @InjectView(R.id.post_header_info)
    ViewGroup mInfoGroup;
    @InjectView(R.id.post_header_tag)
    TextView mInfoTagView;
    @InjectView(R.id.post_header_flag)
    View mReadMarkView;
    @InjectView(R.id.post_header_flag_icon)
    ImageView mReadMarkIconView;
    @InjectView(R.id.post_header)
    ViewGroup mHeaderGroup;
    @InjectView(R.id.post_header_title)
    TextView mHeaderTitleView;
    @InjectView(R.id.post_content)
    ViewGroup mContentGroup;
    @InjectView(R.id.post_content_text)
    TextView mContentTextView;
    @InjectView(R.id.post_content_thumb)
    ImageView mContentThumbView;
    @InjectView(R.id.post_image_large)
    ViewGroup mImageLargeGroup;
    @InjectView(R.id.post_image_image)
    ImageView mImageImageView;
    @InjectView(R.id.post_image_list)
    ViewGroup mImageListGroup;

    private LayoutInflater mInflater;
    private Post mPost;
    private boolean mShowReadMark;
    /**
     * Set only in setUp, either from the cardListType XML attribute or left at this default. It
     * decides both the rich mode in setPost and the sizes applied by applyType.
     */
    private int mType = LIST_TYPE_CURRENT;
    public static final int LIST_TYPE_CURRENT = 0;
    public static final int LIST_TYPE_PAST = 1;
    public static final int LIST_TYPE_LIKE = 2;

    /**
     * Caps a large image's height at this share of its display width. For example, a 980 px wide
     * image is at most 686 px tall.
     */
    private static final float IMAGE_HEIGHT_SCALE_FACTOR = 0.7f;

    /**
     * With no attributes to read, the card keeps the default LIST_TYPE_CURRENT layout.
     */
    public PostCardView(Context context) {
        super(context);
        setUp(context, null);
    }

    /**
     * Postcard Constructor
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public PostCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context, attrs);
    }

    /**
     * The order of steps matters. The layout must be inflated before ButterKnife.inject can find
     * its ids, and applyType touches the bound text and thumbnail views, so it must run after both
     * inflation and the attribute read.
     */
    private void setUp(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        mContext = context;
        mResources = getResources();

        MainApp app = MainApp.get(context);
        mScreenWidth = app.getScreenWidth();
        mScreenHeight = app.getScreenHeight();
        mPadding = mResources.getDimensionPixelSize(R.dimen.margin_16dp);
        mDislocationBetweenShadowImage = mResources.getDimensionPixelOffset(R.dimen.post_card_image_dislocation);

        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.cv_post_card, this);

        ButterKnife.inject(this);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PostCardViewStyle);
            // Without a value the type stays LIST_TYPE_CURRENT.
            mType = a.getInt(R.styleable.PostCardViewStyle_cardListType, mType);
            a.recycle();
        }


        applyType();
    }

    /**
     * LIST_TYPE_CURRENT gets six text lines and a 144dp thumbnail. Past, liked and any unknown
     * type get three lines and 72dp. Width and height are set to the same value, so the thumbnail
     * stays square.
     */
    private void applyType() {
        int maxLines;
        int width;

        switch (mType) {
            case LIST_TYPE_PAST:
                maxLines = 3;
                width = mResources.getDimensionPixelSize(R.dimen.image_72dp);
                break;
            case LIST_TYPE_CURRENT:
                maxLines = 6;
                width = mResources.getDimensionPixelSize(R.dimen.image_144dp);
                break;
            case LIST_TYPE_LIKE:
                maxLines = 3;
                width = mResources.getDimensionPixelSize(R.dimen.image_72dp);
                break;
            default:
                maxLines = 3;
                width = mResources.getDimensionPixelSize(R.dimen.image_72dp);
                break;
        }

        mContentTextView.setMaxLines(maxLines);
        ViewGroup.LayoutParams lp = mContentThumbView.getLayoutParams();
        lp.width = width;
        lp.height = width;
        mContentThumbView.setLayoutParams(lp);

    }

    /**
     * A null post hides the whole card and leaves mPost holding the previous post. For display
     * style 10003, a rich-mode card shows one large image, while a past or liked card shows the
     * three-image row without text. Style 10004 always shows the row, with the intro text only in
     * rich mode, and any unlisted style falls back to text with a thumbnail.
     */
    public void setPost(Post post) {
        if (post == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        mPost = post;
        updateInfo(mPost);
        updateHeader(mPost);
        setHeaderVisible(true);
        boolean isRichMode = isRichMode();
        int displayStyle = mPost.displayStyle;
        switch (displayStyle) {
            case 10003:
                if (isRichMode) {
                    showImageOnly(mPost);
                } else {
                    showImageList(mPost, false);
                }
                break;
            case 10001:
                showTextOnly(mPost);
                break;
            case 10004:
                showImageList(mPost, isRichMode);
                break;
            default:
                showTextWithThumb(mPost);
                break;
        }
    }

    /**
     * Only the current list counts as rich mode. Past and liked lists get the compact layouts in
     * setPost.
     */
    private boolean isRichMode() {
        return mType == LIST_TYPE_CURRENT;
    }

    /**
     * An unread post gets a bold title, a plain title otherwise. Read and unread colours are
     * applied only when the view sits in a BaseThemedActivity; in any other context, the text
     * keeps its existing colours. The read-mark view is hidden for both values.
     */
    public void showReadMark(boolean unread) {
        mShowReadMark = unread;
        setViewVisible(mReadMarkView, false);

        mHeaderTitleView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);

        Context context = getContext();
        if (context instanceof BaseThemedActivity) {
            BaseThemedActivity activity = (BaseThemedActivity) context;
            ThemeValues theme = activity.getThemeValues();
            mHeaderTitleView.setTextColor(unread ? theme.textColorTitleNotRead : theme.textColorTitleRead);
            mContentTextView.setTextColor(unread ? theme.textColorContentNotRead : theme.textColorContentRead);
        }

    }


    /**
     * Switches off all three image areas, so only the intro text remains under the header.
     */
    private void showTextOnly(Post post) {
        setImageVisible(false);
        setImageListVisible(false);
        setThumbVisible(false);
        setContentVisible(true);
        updateContent(post);
    }

    private void showTextWithThumb(Post post) {
        setImageVisible(false);
        setImageListVisible(false);
        setThumbVisible(true);
        setContentVisible(true);
        updateContent(post);
        updateThumb(post);
    }

    /**
     * Hides the content group and the image row. The thumbnail's visibility is left as the
     * previous bind set it.
     */
    private void showImageOnly(Post post) {
        setImageListVisible(false);
        setContentVisible(false);
        setImageVisible(true);
        updateImage(post);
    }

    /**
     * The intro is written even when showContent is false, so the hidden text view still matches
     * this post.
     */
    private void showImageList(Post post, boolean showContent) {
        setImageVisible(false);
        setThumbVisible(false);
        setContentVisible(showContent);
        setImageListVisible(true);
        updateContent(post);
        updateImageList(post);
    }

    /**
     * A null or empty column both clears and hides the tag, so a rebound card shows no stale tag.
     */
    private void updateInfo(Post post) {
        if (StringUtils.isEmpty(post.column)) {
            mInfoTagView.setText(null);
            setViewVisible(mInfoTagView, false);
        } else {
            mInfoTagView.setText(post.column);
            setViewVisible(mInfoTagView, true);
        }
    }

    private void updateHeader(Post post) {
        mHeaderTitleView.setText(post.title);
    }

    private void updateContent(Post post) {
        mContentTextView.setText(post.intro);
    }

    /**
     * Takes the medium image of the first thumbnail. A null or empty thumbnail list leaves url
     * null.
     */
    private void updateThumb(Post post) {
        List<ImageBox> thumbs = post.thumbs;
        String url = null;
        if (thumbs != null && !thumbs.isEmpty()) {
            url = thumbs.get(0).medium.url;
        }
        // an empty url clears the view, so a reused card keeps no earlier thumbnail
        ImageUtils.displayImage(url, mContentThumbView, ImageUtils.getSquareOptions());
    }

    /**
     * With no thumbnails, the large image view is not updated, so it keeps whatever it last
     * displayed.
     */
    private void updateImage(Post post) {
        List<ImageBox> thumbs = post.thumbs;
        if (thumbs != null && !thumbs.isEmpty()) {
            final ImageBox.Image image = post.thumbs.get(0).medium;
            displayImage(image, mImageImageView);
        }
    }

    private void updateImageList(Post post) {
        List<ImageBox> thumbs = post.thumbs;
        // Needs at least three thumbnails; with fewer, the row is left empty. Only the first three
        // are shown.
        mImageListGroup.removeAllViews();
        if (thumbs != null && !thumbs.isEmpty() && thumbs.size() >= 3) {
            // Inflated without a parent, so the row's root layout params from XML are dropped. The
            // list group supplies its default params on addView.
            ViewGroup imageBoxes = (ViewGroup) mInflater.inflate(R.layout.lt_post_card_image_list_boxes, null);
            ImageView[] imageViews = new ImageView[]{
                    ButterKnife.<ImageView>findById(imageBoxes, R.id.post_image_list_image1),
                    ButterKnife.<ImageView>findById(imageBoxes, R.id.post_image_list_image2),
                    ButterKnife.<ImageView>findById(imageBoxes, R.id.post_image_list_image3),
            };
            mImageListGroup.addView(imageBoxes);
            for (int i = 0; i < 3; i++) {
                ImageBox image = thumbs.get(i);
                ImageUtils.displayImage(image.medium.url, imageViews[i], ImageUtils.getRectOptions());
            }
        }
    }

    private void setHeaderVisible(boolean visible) {
        setViewVisible(mHeaderGroup, visible);
    }

    private void setContentVisible(boolean visible) {
        setViewVisible(mContentGroup, visible);
    }

    private void setThumbVisible(boolean visible) {
        setViewVisible(mContentThumbView, visible);
    }

    private void setImageVisible(boolean visible) {
        setViewVisible(mImageLargeGroup, visible);
    }

    /**
     * Hiding the row also removes its children, so image boxes from an earlier post are not kept
     * while the row is gone.
     */
    private void setImageListVisible(boolean visible) {
        setViewVisible(mImageListGroup, visible);
        if (!visible) {
            mImageListGroup.removeAllViews();
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden parts take no space in the card's layout.
     */
    private static void setViewVisible(View view, boolean visible) {
        view.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Turns possibly-HTML content into one line of plain text of at most 100 characters. A null
     * input is treated as an empty string, so Html.fromHtml never receives null.
     */
    private static String getAbstract(String content) {
        if (content == null) {
            content = "";
        }
        String text = Html.fromHtml(content).toString();
        text = StringUtils.safeSubString(text, 100);
        text = StringUtils.replaceLineBreaks(text);
        return text;
    }

    /**
     * An empty url shows the placeholder and leaves the view's size untouched. Otherwise the view
     * is sized first and the placeholder is set before loading, so an old bitmap does not linger
     * while the new one loads. For example, with a measured width of 1000 and an offset of 20,
     * width is 980. A 600x800 image then gives a ratio of 1.633 and a natural height of 1306,
     * which is capped at 686.
     */
    private void displayImage(final ImageBox.Image image, final ImageView imageView) {
        String url = image.url;
        if (StringUtils.isEmpty(url)) {
            imageView.setImageResource(R.drawable.ic_default_image_light);
        } else {
            // Before the first measure, getMeasuredWidth() is 0, so the width comes from
            // computeDisplayWidth, which already subtracts the offset.
            int width = getMeasuredWidth() == 0 ? computeDisplayWidth() : getMeasuredWidth() - mDislocationBetweenShadowImage;
            float ratio = width * 1.0f / image.width;
            int height = (int) Math.min(ratio * image.height, width * IMAGE_HEIGHT_SCALE_FACTOR);
            imageView.setMaxHeight(height);
            updateImageDimension(imageView, height, width);
            imageView.setImageResource(R.drawable.ic_default_image_light);
            ImageUtils.displayImage(url, imageView, ImageUtils.getRectOptions(), new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }
            });
        }
    }

    /**
     * 计算在当前屏幕方向及布局下，Post卡片图片允许的显示宽度
     *
     * @return 图片显示宽度，像素
     */
    private int computeDisplayWidth() {
        // 先根据屏幕方向决定宽度值
        int width;
        // The width is the chosen screen dimension minus the drawer width, padding on both sides
        // and the image offset. For example, 1080 - 300 - 2*48 - 20 gives 664 px. An undefined
        // orientation uses the screen height instead of the width.
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_UNDEFINED) {
            width = mScreenHeight - getResources().getDimensionPixelOffset(R.dimen.navigation_drawer_width) - mPadding * 2 - mDislocationBetweenShadowImage;
        } else {
            width = mScreenWidth - getResources().getDimensionPixelOffset(R.dimen.navigation_drawer_width) - mPadding * 2 - mDislocationBetweenShadowImage;
        }
        return width;
    }

    /**
     * setLayoutParams is called only when the size really changes, which avoids a layout pass on
     * each rebind with the same size. A null view is ignored.
     */
    private void updateImageDimension(ImageView imageView, int height, int width) {
        if (imageView != null) {
            final ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            if (height != lp.height || width != lp.width) {
                lp.height = height;
                lp.width = width;
                imageView.setLayoutParams(lp);
            }
        }
    }

}
