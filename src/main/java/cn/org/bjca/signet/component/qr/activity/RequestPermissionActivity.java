/*
 * Checks the camera permission before the QR scanner opens. When the permission is already held,
 * or the system predates runtime permissions, QRScanActivity starts at once with the caller's tips
 * text; otherwise the user is asked. A denial is reported through QRScanActivity's static
 * callBack, which must already be set.
 */
package cn.org.bjca.signet.component.qr.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import cn.org.bjca.signet.component.qr.R;
import cn.org.bjca.signet.component.qr.bean.QrResultBean;

import java.util.ArrayList;
import java.util.List;

public class RequestPermissionActivity extends Activity {

    /**
     * One bean, reused for the result and filled only on denial.
     */
    private QrResultBean resultBean = new QrResultBean();

    private void startScanActivity(){
        Intent scanIntent = new Intent();
        scanIntent.setClass(RequestPermissionActivity.this, QRScanActivity.class);
        scanIntent.putExtra("tips", getIntent().getStringExtra("tips"));
        RequestPermissionActivity.this.startActivity(scanIntent);
        // Finishing here removes this screen from the back stack, so leaving the scanner does not
        // return to it.
        RequestPermissionActivity.this.finish();
    }

    public void requestCameraPermission() {
        String permissions[] = {Manifest.permission.CAMERA};
        List<String> mPermissionList = new ArrayList<>();
        // Before Android 6.0, camera access is granted at install, so the scanner opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < permissions.length; i++) {
                if (ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permissions[i]);
                }
            }

            if (!mPermissionList.isEmpty()) {
                // Request code 1 is the one onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[0]), 1);
            } else {
                startScanActivity();
            }
        } else {
            startScanActivity();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bjca_activity_request_permission);

        requestCameraPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1){
            // An empty result, as when the request is interrupted, leaves this screen open with
            // nothing reported.
            if (grantResults.length > 0) {
                if(grantResults.length > 0){
                    boolean allow = true;
                    // A single refusal among the requested permissions counts as a denial.
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            allow = false;
                            break;
                        }
                    }

                    if (allow){
                        startScanActivity();
                    }else {
                        sendResult("0x12200001", "未开启相机权限", "");
                    }
                }
            }
        }else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    private void sendResult(String code, String msg, String qrCode){
        resultBean.setErrCode(code);
        resultBean.setErrMsg(msg);
        resultBean.setQrCode(qrCode);

        // callBack must be non-null here; it is called directly.
        QRScanActivity.callBack.onQrResult(resultBean);

        RequestPermissionActivity.this.finish();
    }

}
