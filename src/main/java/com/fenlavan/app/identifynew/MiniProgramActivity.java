package com.fenlavan.app.identifynew;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Opens what a tap on the video ad points at: a WeChat mini program or any other link.
 */
public class MiniProgramActivity {

    // The app's WeChat AppID, as registered on the WeChat open platform.
    public static final String WX_APP_ID = "wx0000000000000000";

    public void openWxMiniProgram(String userName, String path, String miniprogramType, Activity activity) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, WX_APP_ID);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        req.miniprogramType = Integer.parseInt(miniprogramType);
        api.sendReq(req);
    }

    public void actionView(String path, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
    }
}
