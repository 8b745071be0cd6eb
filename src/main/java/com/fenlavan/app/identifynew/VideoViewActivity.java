/*
 * Plays the video from the "path" extra for five seconds, then closes itself; the caller also
 * passes "pathL", "param" and "url" as intent extras. Tapping the video hands off to
 * MiniProgramActivity helpers (openWxMiniProgram for .mp4 paths, actionView otherwise) and may
 * post a click log through okhttpSaveLog. A label counts down the seconds left and closes the
 * screen when tapped, and onDestroy stops the timer and suspends playback.
 */
package com.fenlavan.app.identifynew;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class VideoViewActivity extends Activity {
public VideoView videoView;
private CountDownTimer countDownTimer;
@Override
protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.video_view);
    // Extras are read once here and captured as finals by the listeners below.
    final String path=getIntent().getStringExtra("path");
    final String  pathL=getIntent().getStringExtra("pathL");
    final String param=getIntent().getStringExtra("param");
    final String url=getIntent().getStringExtra("url");
    videoView=this.findViewById(R.id.video_view);
    videoView.setVideoPath(path);
    videoView.start();
    this.videoView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new MiniProgramActivity is created only to call its helper methods, with this
            // activity passed in as the context.
            MiniProgramActivity mp=new MiniProgramActivity();
            // Any path containing ".mp4" counts as a video, and the tap then acts only when pathL
            // is non-empty; any other path goes to actionView.
            if(path.indexOf(".mp4")!=-1){
                if(!pathL.isEmpty() && !pathL.equals("")){
                    mp.openWxMiniProgram("gh_000000000000",pathL,"0",VideoViewActivity.this);
                }
            }else {
                mp.actionView(path,VideoViewActivity.this);
            }
            // The click is logged whenever pathL is non-empty, whichever branch ran above.
            if(!pathL.isEmpty() && !pathL.equals("")){
                okhttpSaveLog(param,url);
            }
        }
    });
    final TextView text=findViewById(R.id.text);
    text.setText("跳过(5s)");
    text.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VideoViewActivity.this.finish();
        }
    });
    // Runs 5000 ms with a tick every 100 ms, and integer division shows whole seconds: 4900 ms
    // left shows 4s, 900 ms left shows 0s.
    countDownTimer = new CountDownTimer(5000, 100) {
        @Override
        public void onTick(long millisUntilFinished) {
            //每隔countDownInterval毫秒会回调一次onTick()方法
            text.setText("跳过(" + millisUntilFinished / 1000 + "s)");
        }
        @Override
        public void onFinish() {
            // finish is posted through runOnUiThread so it runs on the main thread.
            VideoViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VideoViewActivity.this.finish();
                }
            });
        }
    }.start();//不要忘记调用start()方法
}
/**
 * Posts a form to url with fixed app fields plus param under "in", using enqueue, so this returns
 * before the server answers and the result is only logged.
 */
public  void okhttpSaveLog(String param,String url){
    try {
        OkHttpClient client=new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appSign", "123456");
        builder.add("device", "Android");
        builder.add("appPackage", "com.fenlavan.app.identifynew");
        builder.add("version", "2.3.5");
        builder.add("in", param);
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(builder.build());
        Request request = requestBuilder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call,@NotNull IOException e) {
                Log.d("视频点击返回结果", e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call,@NotNull Response response) throws IOException {
                Log.d("视频点击返回结果", response.body().string());
            }
        });

    } catch (Exception e) {
        e.printStackTrace();
    }
}
@Override
    public  void onDestroy(){
    super.onDestroy();
    // Cancelling stops any pending ticks and onFinish once the screen is being destroyed.
    if(countDownTimer!=null){
        countDownTimer.cancel();
    }
    if(videoView!=null){
        videoView.suspend();
        finish();
    }
    }
}
