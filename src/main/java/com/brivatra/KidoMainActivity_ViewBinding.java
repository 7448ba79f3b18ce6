/*
 * Binds the activity's @BindView fields to views found by id under a given root, and clears them
 * again on unbind. The one-argument constructor uses the window's decor view, so setContentView
 * must already have run. findRequiredViewAsType fails on a missing or wrongly typed view, naming
 * the field in its message.
 */
package com.brivatra;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kidoabc.edu.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class KidoMainActivity_ViewBinding implements Unbinder {
    /**
     * Set only between binding and unbind; null marks the bindings as cleared.
     */
    private KidoMainActivity target;

    @UiThread
    public KidoMainActivity_ViewBinding(KidoMainActivity target) {
        // The decor view is the window root, so every bound id must be in the content set by
        // setContentView.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public KidoMainActivity_ViewBinding(KidoMainActivity target, View source) {
        this.target = target;

        // Only the views listed here are bound; horizontalCalendar is built in code by the
        // activity.
        target.llClassLayout = Utils.findRequiredViewAsType(source, R.id.llClassLayout, "field 'llClassLayout'", LinearLayout.class);
        target.llProfileLayout = Utils.findRequiredViewAsType(source, R.id.llProfileLayout, "field 'llProfileLayout'", LinearLayout.class);
        target.rlEmptyClass = Utils.findRequiredViewAsType(source, R.id.rlEmptyClass, "field 'rlEmptyClass'", RelativeLayout.class);
        target.tgl_pending = Utils.findRequiredViewAsType(source, R.id.tgl_pending, "field 'tgl_pending'", ToggleButton.class);
        target.tgl_ended = Utils.findRequiredViewAsType(source, R.id.tgl_ended, "field 'tgl_ended'", ToggleButton.class);
        target.bottomNavigationView = Utils.findRequiredViewAsType(source, R.id.bottom_navigation, "field 'bottomNavigationView'", BottomNavigationView.class);

        target.swlClassListLayout = Utils.findRequiredViewAsType(source, R.id.swlClassListLayout, "field 'swlClassListLayout'", SwipeRefreshLayout.class);
        target.lvClassInfo = Utils.findRequiredViewAsType(source, R.id.lvClassInfo, "field 'lvClassInfo'", ListView.class);

        target.swlFeedbackListLayout = Utils.findRequiredViewAsType(source, R.id.swlFeedbackListLayout, "field 'swlFeedbackListLayout'", SwipeRefreshLayout.class);
        target.lvFeedbackInfo = Utils.findRequiredViewAsType(source, R.id.lvFeedbackInfo, "field 'lvFeedbackInfo'", ListView.class);

        target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
        target.tvJoinTime = Utils.findRequiredViewAsType(source, R.id.tvJoinTime, "field 'tvJoinTime'", TextView.class);
        target.tvCourse = Utils.findRequiredViewAsType(source, R.id.tvCourse, "field 'tvCourse'", TextView.class);
        target.civPhoto = Utils.findRequiredViewAsType(source, R.id.civPhoto, "field 'civPhoto'", CircleImageView.class);

        target.prevDayButton = Utils.findRequiredViewAsType(source, R.id.prevDayButton, "field 'prevDayButton'", ImageView.class);
        target.nextDayButton = Utils.findRequiredViewAsType(source, R.id.nextDayButton, "field 'nextDayButton'", ImageView.class);
        target.tvLevel = Utils.findRequiredViewAsType(source, R.id.tvLevel, "field 'tvLevel'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        KidoMainActivity target = this.target;
        // A second unbind throws, so the owner must call it exactly once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulls every bound field so the activity holds no views after unbind; code that runs
        // later must not touch them.
        target.llClassLayout = null;
        target.llProfileLayout = null;
        target.rlEmptyClass = null;

        target.tgl_pending = null;
        target.tgl_ended = null;
        target.bottomNavigationView = null;

        target.swlClassListLayout = null;
        target.lvClassInfo = null;

        target.swlFeedbackListLayout = null;
        target.lvFeedbackInfo = null;

        target.tvName = null;
        target.tvJoinTime = null;
        target.tvCourse = null;
        target.civPhoto = null;
        target.prevDayButton = null;
        target.nextDayButton = null;
        target.tvLevel = null;
    }
};
