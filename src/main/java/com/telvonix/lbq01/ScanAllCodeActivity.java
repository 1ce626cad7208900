/*
 * Shows a camera scanning screen driven by ScanManager, using the same layout as
 * ScanBarCodeActivity. On a successful decode it toasts the text, returns it under the extra
 * "AllCode" with result code 4 and finishes. onResume and onPause forward the activity lifecycle
 * to ScanManager, and the back and light icons are wired through ButterKnife.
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

public class ScanAllCodeActivity extends AppCompatActivity {

    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.title_bar)
    RelativeLayout titleBar;
    @BindView(R.id.surfaceView)
    SurfaceView surfaceView;
    @BindView(R.id.top_mask)
    RelativeLayout topMask;
    @BindView(R.id.iv_left_mask)
    ImageView ivLeftMask;
    @BindView(R.id.iv_right_mask)
    ImageView ivRightMask;
    @BindView(R.id.capture_scan_line)
    ImageView scanLine;
    @BindView(R.id.scan_image)
    MyImageView scanImage;
    @BindView(R.id.rl_crop_view)
    RelativeLayout rlCropView;
    @BindView(R.id.bottom_layout)
    RelativeLayout bottomLayout;
    @BindView(R.id.iv_light)
    ImageView ivLight;
    @BindView(R.id.rootView)
    RelativeLayout rootView;

    private Context context;
    private ScanManager scanManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_bar_code);
        ButterKnife.bind(this);
        context = this;
        // The only argument that differs from ScanBarCodeActivity is 768 in place of 256; how it
        // is used is decided inside ScanManager. The views passed in exist only after
        // ButterKnife.bind, so this must come after it.
        scanManager = new ScanManager(this, surfaceView, rootView, rlCropView, scanLine, 768, new ScanListener() {
            @Override
            public void scanResult(Result rawResult, Bundle bundle) {
                ToastUtil.showShortToast(context, rawResult.getText());
                Intent barCodeResult = new Intent();
                barCodeResult.putExtra("AllCode", rawResult.getText());
                // Result code 4 and the key "AllCode" are what a caller has to match to read the
                // scanned text.
                setResult(4, barCodeResult);
                finish();
            }

            @Override
            public void scanError(Exception e) {
                // A scan error only shows its message; the screen stays open so scanning can go
                // on.
                ToastUtil.showShortToast(context, e.getMessage());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // ScanManager is resumed and paused together with the activity, so the camera work follows
        // the screen being visible.
        scanManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        scanManager.onPause();
    }

    /**
     * ButterKnife connects both icons to this method during bind; the view id decides which action
     * runs.
     */
    @OnClick({R.id.iv_back, R.id.iv_light})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_light:
                // Toggling the light is left entirely to ScanManager.
                scanManager.switchLight();
                break;
        }
    }
}
