/*
 * Shows a portrait-only login screen that checks both fields are non-empty, shows a spinner and
 * blocks touches, then passes the credentials to ApiManager's logIn. logIn handles the outcome. It
 * first removes the spinner and the touch block. On success it keeps the returned UserInfo with
 * the typed credentials and opens KidoMainActivity; otherwise it shows a failure dialog. The
 * static Instance points at the live activity, and the view fields are bound in onCreate and
 * released in onDestroy.
 */
package com.brivatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.brivatra.api.ApiManager;
import com.brivatra.items.UserInfo;
import com.kidoabc.edu.R;

public class KidoLoginActivity extends Activity   {
    @BindView(R.id.pbLoading)
    ProgressBar pbLoading;
    @BindView(R.id.login_user)
    EditText etLoginUser;
    @BindView(R.id.login_pwd)
    EditText etLoginPwd;
    @BindView(R.id.tvBanner)
    TextView tvBanner;


    public static  KidoLoginActivity Instance;
    Unbinder unbinder;

    public UserInfo user;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static handle to the activity, reassigned on every onCreate so it refers to the latest
        // instance, and cleared when that instance is destroyed.
        Instance = this;


        // 设置竖屏显示
       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView( R.layout.activity_login);
        // Binding must come after setContentView, because the four view fields are looked up in
        // the layout it inflates; unbinder keeps the handle that onDestroy uses to release them.
        unbinder = ButterKnife.bind(this);

        tvBanner.setText(Html.fromHtml("<font color=#252525>电脑访问</font> <font color=#00c6d3>learnportal.example</font>"));
        // Tapping the banner sends an ACTION_VIEW intent for a web address, which the system hands
        // to whatever app handles it.
        tvBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent kidoABC = new Intent(Intent.ACTION_VIEW, Uri.parse("http://learnportal.example"));
                startActivity(kidoABC);
            }
        });



    }

    public void logInClicked(View view)
    {
        String sLoginUser =etLoginUser.getText().toString();
        String sLoginPwd = etLoginPwd.getText().toString();

        // Only an exactly empty field is rejected, so a space-only entry passes; for example, user
        // "a" with an empty password shows the alert and sends no request.
        if (sLoginUser.compareTo("") == 0 || sLoginPwd .compareTo("") == 0) {
            alert("LearnPortal", "Please input userid or & password");
            return;
        }

        pbLoading.setVisibility(View.VISIBLE);
        // block touches while the login request is running
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        ApiManager.getInstance().logIn(etLoginUser.getText().toString(), etLoginPwd.getText().toString());
    }

    /**
     * Clears the spinner and touch block set in logInClicked before either branch, so the screen
     * is usable again after both success and failure.
     */
    public void logIn(boolean success, UserInfo info, String error_desc)
    {
        pbLoading.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        if (success)
        {
            Intent intent = new Intent(this, KidoMainActivity.class);
            user = info;
            // The credentials are read again from the text fields, so whatever the fields hold at
            // this moment is stored on the UserInfo kept in user.
            info.userName = etLoginUser.getText().toString();
            info.userPassword = etLoginPwd.getText().toString();
            startActivity(intent);
        }
        else
        {
            alert("LearnPortal", getResources().getString(R.string.login_fail));
        }
    }

    void alert(String title, String message)
    {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.show();
    }

    protected void onDestroy() {
        // The check stops the destruction of an older instance from clearing a handle that already
        // points at a newer one.
        if (Instance == this) {
            Instance = null;
        }
        unbinder.unbind();
        super.onDestroy();

    }



}
