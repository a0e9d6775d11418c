/*
 * Acts as the launch screen. It drops a launch that only brought an existing task forward, shows
 * the privacy agreement while the stored flag is still 0, and then asks for the storage permission
 * group. Once storage is granted, either directly or after the settings screen, it clears old
 * logs, starts copying assets on a background thread and posts message 1 one second later.
 * handleMessage turns that message into a MainActivity start, and the push fields read from the
 * launching intent are forwarded only when pushType is 1.
 */
package com.welrovex.danke.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.PrivacyAgreementDialog;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.VideoCacheManager;
import com.welrovex.danke.other.PermissionRationale;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.util.StatusBarUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.io.File;
import java.util.List;

public class IndexActivity extends BaseActivity implements MessageHandlerCallback
{
    private final HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);
    /**
     * Defaults to -1 when the extra is absent. Only the value 1 makes startMainActivity forward
     * pushType, eventType and source.
     */
    private int pushType;
    private String eventType;
    private String source;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android sets FLAG_ACTIVITY_BROUGHT_TO_FRONT when this launch only brought an existing
        // task forward. Finishing here returns the user to that task's screen instead of running
        // startup a second time.
        if (0 != (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        {
            finish();
            return;
        }
        setContentView(R.layout.activity_index);
        
        UserSessionManager.getInstance().uploadStudyTime(null);
        
        Intent intent = getIntent();
        pushType = intent.getIntExtra("pushType", -1);
        eventType = intent.getStringExtra("eventType");
        source = intent.getStringExtra("source");
        
        // 未同意隐私协议时先弹出协议对话框，同意后再申请权限
        if (SharedPrefsStore.getInstance().getInt("last_login", "agreed_privacy", 0) == 0)
        {
            PrivacyAgreementDialog privacyAgreementDialog = new PrivacyAgreementDialog(this);
            privacyAgreementDialog.setListener(new PrivacyAgreementDialog.PrivacyAgreementListener()
            {
                @Override
                public void onAgreementChosen(boolean isAgreed)
                {
                    // Declining closes the activity, so no permission is requested and
                    // MainActivity is never reached.
                    if (isAgreed)
                    {
                        requestStoragePermission();
                    }
                    else
                    {
                        finish();
                    }
                }
            });
            privacyAgreementDialog.show();
        }
        else
        {
            requestStoragePermission();
        }
    }
    
    @Override
    public void initStatusBar()
    {
        StatusBarUtils.applyDefault(this);
    }
    
    /**
     * The cache load starts before the permission prompt and runs whatever the result. A grant
     * continues startup through checkPermissionAndStart. A denial opens the settings dialog when
     * the user chose never to be asked again, and otherwise closes the activity.
     */
    private void requestStoragePermission()
    {
        //检测本地缓存
        VideoCacheManager.getInstance().loadCache();
        
        AndPermission.with(this)
            .runtime()
            .permission(Permission.Group.STORAGE)
            .rationale(new PermissionRationale())
            .onGranted(new Action<List<String>>()
        {
            @Override
            public void onAction(List<String> strings)
            {
                checkPermissionAndStart();
            }
        })
            .onDenied(new Action<List<String>>()
        {
            @Override
            public void onAction(List<String> permissions)
            {
                if (AndPermission.hasAlwaysDeniedPermission(IndexActivity.this,
                    permissions))
                {
                    showSettingDialog(permissions);
                }
                else
                {
                    finish();
                }
            }
        })
            .start();
    }
    
    @Override
    public void permissionSettingAction()
    {
        super.permissionSettingAction();
        // Returning from the settings screen rechecks the permission. If storage is still missing,
        // nothing is scheduled and the activity stays open.
        checkPermissionAndStart();
    }
    
    private void checkPermissionAndStart()
    {
        
        // Checked again because both the grant callback and permissionSettingAction end up here.
        boolean eHas = AndPermission.hasPermissions(this, Permission.Group.STORAGE);
        if (eHas)
        {
            deleteOldLogs();
            copyAssetsToStorage();
            
            // The one-second delay keeps this screen visible. The asset copy on its own thread is
            // not awaited, so MainActivity can open before the copy completes.
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }
    
    private void deleteOldLogs()
    {
        //删除日志
        File logDir = FileStorage.getLogDir();
        // Without a log directory, neither the normal nor the Unhandled cleanup runs.
        if (EmptyUtils.isEmpty(logDir))
        {
            return;
        }
        LogUtils.clearOldLogs(logDir.getAbsolutePath());
        // 删除未捕获日志
        LogUtils.clearOldLogs(logDir.getAbsolutePath() + File.separator + "Unhandled");
    }
    
    private void copyAssetsToStorage()
    {
        // The copy runs off the main thread so file I/O does not stall the splash screen.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                //保存asset数据文件到本地存储中。
                FileStorage.copyAssetToFile(getAssets());
            }
        }).start();
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        // Only message 1 is acted on; any other what value is ignored.
        switch (msg.what)
        {
            case 1:
                //启动主页
                startMainActivity();
                break;
            
        }
    }
    
    /**
     * 设置MainActivity
     */
    private void startMainActivity()
    {
        Intent intent = new Intent();
        // Any pushType other than 1 opens MainActivity without the push extras.
        if (pushType != 1)
        {
            intent.setClass(IndexActivity.this, MainActivity.class);
        }
        else if (pushType == 1)
        {
            intent.setClass(IndexActivity.this, MainActivity.class);
            intent.putExtra("pushType", pushType);
            intent.putExtra("eventType", eventType);
            intent.putExtra("source", source);
        }
        startActivity(intent);
        // Finishing means Back from MainActivity does not return to this screen.
        finish();
    }
}
