/*
 * Wraps the inflated bottom-dialog layout, whose single root FrameLayout also serves as the
 * content container. Callers either use one of the two inflate methods, which both end in bind, or
 * pass an already inflated root to bind directly, then read content or getRoot.
 */
package com.app.devlib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.app.devlib.R;

public final class BottomFrgmentDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Refers to the same FrameLayout object as rootView, since bind passes one view for both.
   */
  @NonNull
  public final FrameLayout content;

  private BottomFrgmentDialogLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout content) {
    this.rootView = rootView;
    this.content = content;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomFrgmentDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomFrgmentDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching, so the parent only supplies layout
    // params; the addView call below does the attaching.
    View root = inflater.inflate(R.layout.bottom_frgment_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomFrgmentDialogLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException when the root is not a FrameLayout.
    FrameLayout content = (FrameLayout) rootView;

    return new BottomFrgmentDialogLayoutBinding((FrameLayout) rootView, content);
  }
}
