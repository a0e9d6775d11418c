/*
 * Entry login screen that shows one of two layouts, picked by the loginUiType extra (0 or 1; any
 * other value shows neither). It offers WeChat login, phone login through LoginActivity, a skip to
 * MainActivity and a close button. loginByWechat is static so LoginActivity can start the same
 * WeChat auth. The results come back through the static loginByWechat* methods, which post to
 * handler, and handleMessage then runs LoginActivity.sendBroadcast and finishLoginFirstAct. The
 * static instance, set in onStart and cleared in onDestroy, is what finishLoginFirstAct and the
 * result methods act on.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder.WeakHandler;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.util.StatusBarUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.github.florent37.expectanim.ExpectAnim;
import com.github.florent37.expectanim.core.Expectations;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class LoginFirstActivity extends BaseActivity implements View.OnClickListener, MessageHandlerCallback {

    private static LoginFirstActivity instance;
    private LinearLayout wechatLayout;
    private TextView loginFirstSee;
    private TextView mobileLogin;
    private ImageView loginFirstClose;
    private ImageView indexIcon;
    private LinearLayout rootLayout;
    private WeakHandler handler = new WeakHandler(this);
    private LinearLayout wechatLayoutTwo;
    private TextView loginFirstSeeTwo;
    private TextView mobileLoginTwo;
    private ImageView loginFirstCloseTwo;
    /**
     * 0 selects the first layout with the entry animation and 1 selects the second. It is read
     * from the intent in onCreate.
     */
    private int loginUiType;
    private View uiOne;
    private View uiTwo;
    /**
     * firstLogin, pushType, targetId and eventType are launch extras read in onCreate. They
     * default to false, -1, -1 and null when the caller omits them, and finishLoginFirstAct routes
     * on them.
     */
    private boolean firstLogin;
    private int pushType;
    private long targetId;
    private String eventType;
    private LinearLayout loginStatusLayout;
    private ImageView loginStatusIcon;
    private TextView loginStatusText;
    /**
     * Login type codes stored in the last-login JSON. LoginActivity writes LOGIN_BY_PHONE, and
     * initView maps each code to its badge icon.
     */
    public static int LOGIN_BY_PHONE = 1;
    public static int LOGIN_BY_WX = 2;
    /**
     * Stays -1 until a stored login record with a type is parsed. initView shows the badge only
     * for positive values.
     */
    private int loginType = -1;
    private String nickName;
    private View maskView;

    /**
     * Chooses where to go after login, then closes this screen. On a first login with no
     * MainActivity instance, it opens MainActivity.
     */
    public static void finishLoginFirstAct() {
        if (instance != null) {
            if (instance.firstLogin && MainActivity.getInstance() == null) {
                Intent intent = new Intent(instance, MainActivity.class);
                instance.startActivity(intent);
            } else if (instance.pushType == 1 && "BOOK".equalsIgnoreCase(instance.eventType)) {
                // With pushType 1 and BOOK, a targetId of 0 opens the book index and a positive id
                // opens that book. The default of -1 opens nothing.
                if (0 == instance.targetId) {
                    BookIndexActivity.startBookIndexActivity(instance);
                } else if (instance.targetId > 0) {
                    BookDetailActivity.actionToBookDetailActivity(instance, instance.targetId);
                }
            }
            // The screen is finished in every branch.
            instance.finish();
        }
    }

    //微信登陆
    public static void loginByWechat(BaseActivity activity) {
        // Does nothing for a null activity.
        if (activity != null) {
            // The loading popup is cancelable, so the user can back out while WeChat handles the
            // request. The not-installed path below dismisses it.
            activity.commonPopUp.showLoadingCancelable(true);
            // Creates the WeChat API object on first use and stores it on the activity for reuse.
            if (EmptyUtils.isEmpty(activity.api)) {
                activity.api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true);
            }
            // Without the WeChat app installed, the request is abandoned with a toast and the
            // popup is closed.
            if (!activity.api.isWXAppInstalled()) {
                T.showShort(activity, "请先安装微信应用");
                activity.commonPopUp.dismiss();
                return;
            }
            activity.api.registerApp("YOUR_WECHAT_APP_ID");
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // scope asks for user info. state is "login_" followed by the current session id.
            req.state = "login_" + UserSessionManager.getInstance().getSessionId();
            activity.api.sendReq(req);
        }
    }

    /**
     * Posts to this screen's handler so handleMessage runs. Does nothing while no instance is
     * live.
     */
    public static void loginByWechatSuccess() {
        if (instance != null) {
            instance.handler.sendEmptyMessage(LoginActivity.LOGIN_SUCCESS);
        }
    }

    public static void loginByWechatFailed() {
        if (instance != null) {
            instance.handler.sendEmptyMessage(LoginActivity.LOGIN_FAILED);
        }
    }

    public static void loginByWechatCancel() {
        if (instance != null) {
            instance.commonPopUp.dismiss();
        }
    }

    /**
     * This form sets no extras, so onCreate uses its defaults: first layout, not a first login,
     * and no push routing.
     */
    public static void startLoginFirstActivity(Context context) {
        Intent intent = new Intent(context, LoginFirstActivity.class);
        context.startActivity(intent);
    }

    public static void startLoginFirstActivity(Context context, boolean firstLogin, int loginUiType) {
        Intent intent = new Intent(context, LoginFirstActivity.class);
        intent.putExtra("firstlogin", firstLogin);
        intent.putExtra("loginUiType", loginUiType);
        context.startActivity(intent);
    }

    /**
     * Push-launched form. pushType 1 with eventType BOOK makes finishLoginFirstAct open a book
     * page chosen by targetId.
     */
    public static void startLoginFirstActivity(Context context, boolean firstLogin, int loginUiType, int pushType, String eventType, long targetId) {
        Intent intent = new Intent(context, LoginFirstActivity.class);
        intent.putExtra("firstlogin", firstLogin);
        intent.putExtra("loginUiType", loginUiType);
        intent.putExtra("pushType", pushType);
        intent.putExtra("eventType", eventType);
        intent.putExtra("targetId", targetId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_first);
        Intent oldIntent = getIntent();
        firstLogin = oldIntent.getBooleanExtra("firstlogin", false);
        loginUiType = oldIntent.getIntExtra("loginUiType", 0);
        pushType = oldIntent.getIntExtra("pushType", -1);
        targetId = oldIntent.getLongExtra("targetId", -1L);
        eventType = oldIntent.getStringExtra("eventType");
        uiOne = findViewById(R.id.login_ui_one);
        uiTwo = findViewById(R.id.login_ui_two);
        // Both layouts are hidden first, and then only the chosen one is shown and wired. The
        // views of the other layout are never looked up.
        hideLoginLayouts();
        if (loginUiType == 0) {
            uiOne.setVisibility(View.VISIBLE);
            initView();
            initListener();
            // Runs after initView, which looks up the icon, mask and root views that this
            // animation moves.
            startEnterAnimation();
        } else if (loginUiType == 1) {
            uiTwo.setVisibility(View.VISIBLE);
            initViewTwo();
            initListenerTwo();
        }
        TextView loginTvProtocol = (TextView) findViewById(R.id.login_tv_protocol);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("登录即代表阅读同意");
        // The start offset is recorded before each title is appended, so the colour and click
        // spans cover exactly that title.
        int fontLength = ssb.length();
        ssb.append("《用户协议》");
        // SPAN_EXCLUSIVE_EXCLUSIVE stops the text appended next from inheriting the colour or the
        // click span.
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#FFAF0A")), fontLength, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                CommonBrowseActivity.startCommonBrowseActivity(LoginFirstActivity.this, "https://h5.example/egg/agreement/user", "");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Removes the default link underline and keeps only the colour span.
                ds.setUnderlineText(false);
            }
        }, fontLength, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append("和");
        fontLength = ssb.length();
        ssb.append("《隐私协议》");
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#FFAF0A")), fontLength, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                CommonBrowseActivity.startCommonBrowseActivity(LoginFirstActivity.this, "https://h5.example/egg/agreement/privacy", "");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, fontLength, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginTvProtocol.setText(ssb);
        // Without LinkMovementMethod, the ClickableSpans would not receive taps.
        loginTvProtocol.setMovementMethod(LinkMovementMethod.getInstance());
        // Records the login-screen visit once per onCreate.
        SensorsDataAPI.sharedInstance().track("visitLogin");
    }

    private void hideLoginLayouts() {
        uiOne.setVisibility(View.GONE);
        uiTwo.setVisibility(View.GONE);
    }

    @Override
    public void initStatusBar() {
        StatusBarUtils.applyStatusBar(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set in onStart, so instance is already assigned by the time any click calls
        // loginByWechat(instance).
        instance = this;
    }

    private void startEnterAnimation() {
        if (firstLogin) {
            // On a first login, the icon is snapped 165 dp below the parent's top and then slides
            // back to its layout position over 800 ms. Meanwhile the mask fades to 0.96 alpha over
            // the same 800 ms.
            new ExpectAnim().expect(indexIcon)
                    .toBe(Expectations.topOfParent().withMarginDp(165.0F)).toAnimation().setNow();
            new ExpectAnim().expect(indexIcon).toBe(Expectations.atItsOriginalPosition())
                    .toAnimation().setInterpolator(new DecelerateInterpolator()).setDuration(800L).start();
            new ExpectAnim().expect(maskView)
                    .toBe(Expectations.alpha(0.96F)).toAnimation().setDuration(800L).start();
        } else {
            // Otherwise the mask jumps straight to 0.96 alpha with no fade.
            new ExpectAnim().expect(maskView)
                    .toBe(Expectations.alpha(0.96F)).toAnimation().setNow();
        }

        // The root layout is first placed below the content view. It then slides up to its
        // original position over 800 ms on a decelerating curve.
        new ExpectAnim().expect(rootLayout)
                .toBe(Expectations.belowOf(findViewById(android.R.id.content))).toAnimation().setNow();
        new ExpectAnim().expect(rootLayout)
                .toBe(Expectations.atItsOriginalPosition()).toAnimation().setInterpolator(new DecelerateInterpolator()).setDuration(800L).start();
    }

    private void initListener() {
        wechatLayout.setOnClickListener(this);
        mobileLogin.setOnClickListener(this);
        loginFirstSee.setOnClickListener(this);
        loginFirstClose.setOnClickListener(this);
    }

    private void initView() {
        wechatLayout = (LinearLayout) findViewById(R.id.layout_wechat);
        loginStatusLayout = (LinearLayout) findViewById(R.id.lf_ll_login_status);
        mobileLogin = (TextView) findViewById(R.id.tv_mobile_login);
        loginFirstSee = (TextView) findViewById(R.id.tv_login_first_see);
        loginFirstClose = (ImageView) findViewById(R.id.tv_login_first_close);
        loginStatusIcon = (ImageView) findViewById(R.id.lf_iv_login_status);
        loginStatusText = (TextView) findViewById(R.id.lf_tv_login_status);
        maskView = findViewById(R.id.lf_mask);
        indexIcon = (ImageView) findViewById(R.id.lf_index_icon);
        rootLayout = (LinearLayout) findViewById(R.id.ll_login_first_root);

        // First-time users get the skip button and everyone else gets the close button.
        if (firstLogin) {
            loginFirstSee.setVisibility(View.VISIBLE);
        } else {
            loginFirstClose.setVisibility(View.VISIBLE);
        }

        // Reads the record LoginActivity writes on a successful phone login. An empty string means
        // there is nothing to show, so the badge is hidden.
        String s = SharedPrefsStore.getInstance().getString("last_login", "login_last_status", "");
        if (TextUtils.isEmpty(s)) {
            loginStatusLayout.setVisibility(View.GONE);
        } else {
            try {
                JSONObject jo = new JSONObject(s);
                // optInt and optString fall back to -1 and an empty string when keys are missing.
                // A malformed string is caught and also leaves loginType at -1.
                loginType = jo.optInt("loginType", -1);
                nickName = jo.optString("nickName", "");
                // Any other positive type keeps the icon the layout already has.
                if (loginType == LOGIN_BY_PHONE) {
                    loginStatusIcon.setImageResource(R.drawable.login_status_phone);
                } else if (loginType == LOGIN_BY_WX) {
                    loginStatusIcon.setImageResource(R.drawable.login_status_wx);
                }
                loginStatusText.setText(nickName);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            // For example, {"loginType":1,"nickName":"nick"} shows the phone icon with "nick". A
            // record without loginType stays hidden.
            if (loginType > 0) {
                loginStatusLayout.setVisibility(View.VISIBLE);
            } else {
                loginStatusLayout.setVisibility(View.GONE);
            }
        }
    }

    private void initListenerTwo() {
        wechatLayoutTwo.setOnClickListener(LoginFirstActivity.this);
        mobileLoginTwo.setOnClickListener(LoginFirstActivity.this);
        loginFirstSeeTwo.setOnClickListener(LoginFirstActivity.this);
        loginFirstCloseTwo.setOnClickListener(LoginFirstActivity.this);
    }

    /**
     * Second layout: the same skip or close choice as initView, but without the last-login badge.
     */
    private void initViewTwo() {
        wechatLayoutTwo = (LinearLayout) findViewById(R.id.layout_wechat_two);
        mobileLoginTwo = (TextView) findViewById(R.id.tv_mobile_login_two);
        loginFirstSeeTwo = (TextView) findViewById(R.id.tv_login_first_see_two);
        loginFirstCloseTwo = (ImageView) findViewById(R.id.tv_login_first_close_two);
        if (firstLogin) {
            loginFirstSeeTwo.setVisibility(View.VISIBLE);
        } else {
            loginFirstCloseTwo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens MainActivity and then closes this screen with its exit animation.
            case R.id.tv_login_first_see:
            case R.id.tv_login_first_see_two:
                Intent intent = new Intent(LoginFirstActivity.this, MainActivity.class);
                startActivity(intent);
                LoginFirstActivity.this.onBackPressed();
                break;
            case R.id.layout_wechat_two:
            case R.id.layout_wechat://走微信登陆
                MobclickAgent.onEvent(LoginFirstActivity.this, "Register_weixin");
                // Uses instance, which onStart has set before any click can arrive.
                loginByWechat(instance);
                break;
            case R.id.tv_mobile_login_two:
            case R.id.tv_mobile_login://进入手机号登录
                // Phone login opens on top. This screen stays open until finishLoginFirstAct
                // closes it.
                startActivity(new Intent(LoginFirstActivity.this, LoginActivity.class));
                break;
            case R.id.tv_login_first_close:
            case R.id.tv_login_first_close_two:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling super. overridePendingTransition is called after finish so that
        // the slide-out exit animation is used.
        finish();
        overridePendingTransition(R.anim.anim_no_anim, R.anim.tran_out);
    }

    @Override
    public void handleMessage(Message msg) {
        String errorMsg;
        switch (msg.what) {
            case LoginActivity.LOGIN_SUCCESS:
                // Unlike LoginActivity, this path sends no analytics. It runs the per-user reset,
                // and then finishLoginFirstAct routes onward and closes this screen.
                LoginActivity.sendBroadcast(instance);
                commonPopUp.dismiss();
                finishLoginFirstAct();
                break;
            case LoginActivity.LOGIN_FAILED:
                commonPopUp.dismiss();
                // obj is null for WeChat failures, so text can only come from the offline
                // replacement below.
                errorMsg = (String) msg.obj;
                if (!CommonUtils.isNetworkAvailable(this)) {
                    errorMsg = getResources().getString(R.string.net_work_error);
                }
                if (EmptyUtils.isNotEmpty(errorMsg)) {
                    T.showShort(this, errorMsg);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing instance makes the static result hooks and finishLoginFirstAct do nothing after
        // destruction.
        instance = null;
    }
}
