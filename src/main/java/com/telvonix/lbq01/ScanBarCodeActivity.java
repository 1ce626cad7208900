/*
 * Runs the camera scanning screen for barcodes and sends the decoded text back to MainActivity,
 * which starts it from onScan_a_code with request code 1. ScanManager is built in onCreate over
 * the views that ButterKnife binds, and onResume and onPause forward the activity lifecycle to it.
 * A successful decode toasts the text, puts it under "BarCode" with result code 2 and finishes;
 * MainActivity reads exactly that key and code and then checks the text length.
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

public class ScanBarCodeActivity extends AppCompatActivity {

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
        // 256 is the only argument that differs from ScanAllCodeActivity, where 768 is passed; its
        // meaning is set by ScanManager. ButterKnife.bind has to run first so the surface and crop
        // views passed here are not null.
        scanManager = new ScanManager(this, surfaceView, rootView, rlCropView, scanLine, 256, new ScanListener() {
            @Override
            public void scanResult(Result rawResult, Bundle bundle) {
                ToastUtil.showShortToast(context, rawResult.getText());
                Intent barCodeResult = new Intent();
                barCodeResult.putExtra("BarCode", rawResult.getText());
                // Result code 2 is what MainActivity's onActivityResult tests before reading the
                // "BarCode" extra.
                setResult(2, barCodeResult);
                finish();
            }

            @Override
            public void scanError(Exception e) {
                // Errors are only shown to the user; the activity neither finishes nor sets a
                // result.
                ToastUtil.showShortToast(context, e.getMessage());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // ScanManager follows the activity's resume and pause, so its work runs only while the
        // screen is visible.
        scanManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        scanManager.onPause();
    }

    /**
     * Both icons are bound to this method by ButterKnife; back finishes without a result, so
     * MainActivity leaves its code field as it was.
     */
    @OnClick({R.id.iv_back, R.id.iv_light})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_light:
                // The light toggle is handled entirely by ScanManager.
                scanManager.switchLight();
                break;
        }
    }
}
