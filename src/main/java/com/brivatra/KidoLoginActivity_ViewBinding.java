/*
 * Connects KidoLoginActivity's four @BindView fields to views in its window, and later clears
 * them. The one-argument constructor searches the window's decor view, and each lookup requires
 * the id to exist with the stated view type. unbind works only once: it drops the target reference
 * and nulls the fields, and a second call throws IllegalStateException.
 */
package com.brivatra;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kidoabc.edu.R;

public class KidoLoginActivity_ViewBinding implements Unbinder {
  private KidoLoginActivity target;

  @UiThread
  public KidoLoginActivity_ViewBinding(KidoLoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public KidoLoginActivity_ViewBinding(KidoLoginActivity target, View source) {
    this.target = target;

    target.pbLoading = Utils.findRequiredViewAsType(source, R.id.pbLoading, "field 'pbLoading'", ProgressBar.class);
    target.etLoginUser = Utils.findRequiredViewAsType(source, R.id.login_user, "field 'etLoginUser'", EditText.class);
    target.etLoginPwd = Utils.findRequiredViewAsType(source, R.id.login_pwd, "field 'etLoginPwd'", EditText.class);
    target.tvBanner = Utils.findRequiredViewAsType(source, R.id.tvBanner, "field 'tvBanner'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    KidoLoginActivity target = this.target;
    // The target reference doubles as the bound flag, so calling unbind twice fails loudly instead
    // of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pbLoading = null;
    target.etLoginUser = null;
    target.etLoginPwd = null;
    target.tvBanner = null;
  }
}
