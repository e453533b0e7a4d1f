/*
 * Binds the compose screen's edit field, attachment box and the attachment's title and URL labels
 * from a view source onto the activity's fields, casting each to its widget type. Reset clears the
 * same four references.
 */
package com.talderex.daily.app;

import android.view.View;

import butterknife.ButterKnife;

import com.talderex.daily.R;

public class ComposeActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.talderex.daily.app.ComposeActivity target, Object source) {
    View view;
    // The quoted description names the field in the error that findRequiredView raises when this
    // id is missing from the source.
    view = finder.findRequiredView(source, android.R.id.edit, "field 'mEditView'");
    target.mEditView = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.attachment_box, "field 'mAttachmentBox'");
    target.mAttachmentBox = view;
    view = finder.findRequiredView(source, R.id.attachment_title, "field 'mAttachmentTitle'");
    target.mAttachmentTitle = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.attachment_url, "field 'mAttachmentUrl'");
    target.mAttachmentUrl = (android.widget.TextView) view;
  }

  /**
   * Setting every bound field back to null leaves the activity holding no views after it is
   * unbound.
   */
  public static void reset(com.talderex.daily.app.ComposeActivity target) {
    target.mEditView = null;
    target.mAttachmentBox = null;
    target.mAttachmentTitle = null;
    target.mAttachmentUrl = null;
  }
}
