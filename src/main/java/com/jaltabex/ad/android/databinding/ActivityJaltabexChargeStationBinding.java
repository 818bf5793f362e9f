/*
 * Generated view binding for the charge station screen, whose root is a RelativeLayout holding a
 * WebView and a loading-indicator RelativeLayout. Both inflate overloads inflate the layout and
 * then pass the root to bind, which looks up each required child by id and builds the binding only
 * when both are found. If a child is missing, bind throws a NullPointerException naming that
 * child's resource id, so a layout change that drops or renames either id fails as soon as the
 * screen is bound.
 */
package com.jaltabex.ad.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltabex.ad.android.R;

public final class ActivityJaltabexChargeStationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final WebView chargeStationWebView;

  @NonNull
  public final RelativeLayout viewLoadingIndicator;

  private ActivityJaltabexChargeStationBinding(@NonNull RelativeLayout rootView,
      @NonNull WebView chargeStationWebView, @NonNull RelativeLayout viewLoadingIndicator) {
    this.rootView = rootView;
    this.chargeStationWebView = chargeStationWebView;
    this.viewLoadingIndicator = viewLoadingIndicator;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityJaltabexChargeStationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityJaltabexChargeStationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attaching is done by addView below, so the
    // returned root is the inflated layout itself rather than the parent.
    View root = inflater.inflate(R.layout.activity_jaltabex_charge_station, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityJaltabexChargeStationBinding bind(@NonNull View rootView) {
    // id keeps the id of the child view that could not be found
    int id;
    // Each failed lookup breaks out of this labelled block to the throw below, with id still
    // holding the id that was being looked up; only the success path returns from inside the
    // block.
    missingId: {
      id = R.id.chargeStationWebView;
      WebView chargeStationWebView = ViewBindings.findChildViewById(rootView, id);
      if (chargeStationWebView == null) {
        break missingId;
      }

      id = R.id.view_loading_indicator;
      RelativeLayout viewLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (viewLoadingIndicator == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so bind expects the layout's top-level element to be
      // that type.
      return new ActivityJaltabexChargeStationBinding((RelativeLayout) rootView, chargeStationWebView,
          viewLoadingIndicator);
    }
    // getResourceName turns the numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
