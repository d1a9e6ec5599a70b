/*
 * Holds typed references to the web page screen's views: a top bar with a back button and title, a
 * progress bar and the WebView. inflate loads the layout and hands its root to bind, which looks
 * up each child by id. bind builds the binding only if all five views are found; otherwise it
 * throws, naming the first missing id.
 */
package com.app.devlib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.app.devlib.R;

public final class WebviewLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton backBtn;

  @NonNull
  public final ProgressBar progressabr;

  @NonNull
  public final TextView titleTv;

  @NonNull
  public final RelativeLayout topbar;

  @NonNull
  public final WebView webview;

  private WebviewLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton backBtn,
      @NonNull ProgressBar progressabr, @NonNull TextView titleTv,
      @NonNull RelativeLayout topbar, @NonNull WebView webview) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.progressabr = progressabr;
    this.titleTv = titleTv;
    this.topbar = topbar;
    this.webview = webview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebviewLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebviewLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens through addView, so bind
    // always receives the inflated root itself.
    View root = inflater.inflate(R.layout.webview_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebviewLayoutBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with the id of that view.
    int id;
    // Lookups run in the fixed order back_btn, progressabr, title_tv, topbar, webview, so only the
    // first absent one is reported; for example, a layout lacking both title_tv and webview fails
    // naming title_tv.
    missingId: {
      id = R.id.back_btn;
      ImageButton backBtn = rootView.findViewById(id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.progressabr;
      ProgressBar progressabr = rootView.findViewById(id);
      if (progressabr == null) {
        break missingId;
      }

      id = R.id.title_tv;
      TextView titleTv = rootView.findViewById(id);
      if (titleTv == null) {
        break missingId;
      }

      id = R.id.topbar;
      RelativeLayout topbar = rootView.findViewById(id);
      if (topbar == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = rootView.findViewById(id);
      if (webview == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the root cast throws ClassCastException if the
      // layout's root is not a RelativeLayout.
      return new WebviewLayoutBinding((RelativeLayout) rootView, backBtn, progressabr, titleTv,
          topbar, webview);
    }
    // Converts the numeric id into its full resource name (package:type/entry) so the exception
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
