/*
 * Binds the twelve child views of a post card to the package-visible fields of PostCardView, and
 * clears them again. ButterKnife.inject(this) in PostCardView reaches this class, so those fields
 * are usable only after that call. inject looks up each id in source through the given finder and
 * casts the view to the field's type. reset sets the same twelve fields back to null.
 */
package com.talderex.daily.view;

import android.view.View;

import butterknife.ButterKnife;

import com.talderex.daily.R;

public class PostCardView$$ViewInjector {
  /**
   * Every lookup is required. A missing id makes the finder fail with the quoted field
   * description, and a view of another class fails the cast. The card layout must therefore
   * provide all twelve ids with these view types. mReadMarkView is the only one kept as a plain
   * View, so any view class works there.
   */
  public static void inject(ButterKnife.Finder finder, final PostCardView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.post_header_info, "field 'mInfoGroup'");
    target.mInfoGroup = (android.view.ViewGroup) view;
    view = finder.findRequiredView(source, R.id.post_header_tag, "field 'mInfoTagView'");
    target.mInfoTagView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.post_header_flag, "field 'mReadMarkView'");
    target.mReadMarkView = view;
    view = finder.findRequiredView(source, R.id.post_header_flag_icon, "field 'mReadMarkIconView'");
    target.mReadMarkIconView = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.post_header, "field 'mHeaderGroup'");
    target.mHeaderGroup = (android.view.ViewGroup) view;
    view = finder.findRequiredView(source, R.id.post_header_title, "field 'mHeaderTitleView'");
    target.mHeaderTitleView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.post_content, "field 'mContentGroup'");
    target.mContentGroup = (android.view.ViewGroup) view;
    view = finder.findRequiredView(source, R.id.post_content_text, "field 'mContentTextView'");
    target.mContentTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.post_content_thumb, "field 'mContentThumbView'");
    target.mContentThumbView = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.post_image_large, "field 'mImageLargeGroup'");
    target.mImageLargeGroup = (android.view.ViewGroup) view;
    view = finder.findRequiredView(source, R.id.post_image_image, "field 'mImageImageView'");
    target.mImageImageView = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.post_image_list, "field 'mImageListGroup'");
    target.mImageListGroup = (android.view.ViewGroup) view;
  }

  /**
   * Drops every bound reference, so the target no longer holds its child views. After this, any
   * PostCardView method that touches them would dereference null.
   */
  public static void reset(PostCardView target) {
    target.mInfoGroup = null;
    target.mInfoTagView = null;
    target.mReadMarkView = null;
    target.mReadMarkIconView = null;
    target.mHeaderGroup = null;
    target.mHeaderTitleView = null;
    target.mContentGroup = null;
    target.mContentTextView = null;
    target.mContentThumbView = null;
    target.mImageLargeGroup = null;
    target.mImageImageView = null;
    target.mImageListGroup = null;
  }
}
