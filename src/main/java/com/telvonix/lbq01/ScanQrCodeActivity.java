/*
 * Runs a camera scan screen that returns one decoded code to the activity that started it.
 * onCreate binds the views and builds a ScanManager from the preview surface, root, crop area and
 * scan line views, with a listener for results and errors. onResume and onPause forward to the
 * manager. A decoded result is shown in a toast, returned under the extra "QrCode" with result
 * code 3, and the activity then finishes. The back and light buttons finish the screen or toggle
 * the light.
 */
package com.telvonix.lbq01;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telvonix.lbq01.defineview.MyImageView;
import com.telvonix.lbq01.zxing.ScanListener;
import com.telvonix.lbq01.zxing.ScanManager;
import com.google.zxing.Result;

public class ScanQrCodeActivity extends AppCompatActivity {

    @BindView(R.id.rootView)
    RelativeLayout rootView;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.title_bar)
    RelativeLayout titleBar;
    @BindView(R.id.rl_crop_view)
    RelativeLayout rlCropView;
    @BindView(R.id.surfaceView)
    SurfaceView surfaceView;
    @BindView(R.id.scan_image)
    MyImageView scanImage;
    @BindView(R.id.capture_scan_line)
    ImageView scanLine;
    @BindView(R.id.top_mask)
    RelativeLayout topMask;
    @BindView(R.id.iv_left_mask)
    ImageView ivLeftMask;
    @BindView(R.id.iv_right_mask)
    ImageView ivRightMask;
    @BindView(R.id.bottom_layout)
    RelativeLayout bottomLayout;
    @BindView(R.id.iv_light)
    ImageView ivLight;

    private ScanManager scanManager;
    private Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_bar_code);
        // Binding has to follow setContentView, because the annotated fields can only be filled
        // once the layout is inflated; otherwise surfaceView and the other views would be null
        // when passed to ScanManager.
        ButterKnife.bind(this);
        // Kept because inside the anonymous listener below, this refers to the listener rather
        // than the activity.
        context = this;
        //实例化扫描管理类
        scanManager = new ScanManager(this, surfaceView, rootView, rlCropView, scanLine, 512, new ScanListener() {
            @Override
            public void scanResult(Result rawResult, Bundle bundle) {
                ToastUtil.showShortToast(context, rawResult.getText());
                Intent intent = new Intent();
                intent.putExtra("QrCode", rawResult.getText());
                // A caller must check for result code 3 and read the "QrCode" extra to get the
                // scanned text.
                setResult(3, intent);
                finish();
            }

            @Override
            public void scanError(Exception e) {
                // An error only shows its message; the activity stays open.
                ToastUtil.showShortToast(context, e.getMessage());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        //在activity的生命周期中
        scanManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        scanManager.onPause();
    }

    @OnClick({R.id.iv_back, R.id.iv_light})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_light:
                scanManager.switchLight();
                break;
        }
    }
}
