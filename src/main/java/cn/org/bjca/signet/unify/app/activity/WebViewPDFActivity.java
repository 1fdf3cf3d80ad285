/*
 * Shows a PDF in a WebView by handing it Base64 text: either the bundled user manual from assets
 * or enterprise.pdf from app storage. In the storage case a sign button calls SignetApi.signData
 * with msspId, signJobId and pin from the intent and sends the signature to Flutter. A Flutter
 * listener, added in initData, reloads the view from enterprise_new.pdf when an event of type 104
 * arrives. That event also replaces pin, so a later tap on the sign button uses the new value.
 * initView must run before initData, because it sets isAssets and the views that initData reads.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.StringUtil;
import cn.org.bjca.signet.unify.app.utils.WebViewUtil;
import cn.org.bjca.unifysdk.signet.SignetApi;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WebViewPDFActivity extends BaseActivity {
    private WebView webView;
    private ImageView back;
    private TextView area_title;
    private Button button;
    private boolean isAssets;
    private boolean isSigned;
    private String msspId;
    private String signJobId;
    private String pin;
    private ListenerRemover remover;
    private String pdfName;

    @Override
    protected void setLayout() {
        setContentView(R.layout.pdf_layout);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Read first because it picks the file loaded on the next line, and initData checks it
        // again to decide whether signing is offered.
        isAssets = getIntent().getExtras().getBoolean("isAssets");
        webView = findViewById(R.id.pdf_webview);
        // If either read fails it returns null, which base64Encode turns into an empty string, so
        // the WebView is still set up.
        String base64 = isAssets ? base64Encode(readAssets(this, "pdf/user_manual.pdf")):base64Encode(readFile(getFilesDir().getAbsolutePath() + "/enterprise.pdf"));
        webView = WebViewUtil.initWebView(webView,base64);
        back = (ImageView) findViewById(R.id.iv_pdf_back);
        back.setOnClickListener(view -> {
            // The Flutter listener added in initData is removed here, and again in onDestroy for
            // the system back key.
            if(NativeRouter.currentPage.equals(NativeRouter.SIGNATURE_DETAIL_PAGE)){
                NativeRouter.close(NativeRouter.SIGNATURE_DETAIL_PAGE);
            }
            if(remover != null){
                remover.remove();
            }
            finish();
        });
        area_title = findViewById(R.id.area_title);
        button = findViewById(R.id.pdf_sign);
        button.setOnClickListener(view -> {
            // pin is either the intent value or the newer one from a type-104 Flutter event.
            SignetApi.getInstance(this).signData(this, msspId, signJobId,pin,true, signDataResult -> {
                String errCode = signDataResult.getErrCode();
                // A zero code sends event type 205 with the first signature in the result and the
                // returned pin. Code "0x11000001" is passed over with no dialog, and any other
                // code shows errMsg.
                if("0x00000000".equals(errCode)){
                    Map<Object, Object> eventMap = new HashMap<>();
                    eventMap.put("type", 205);
                    Map<String,String> data = new HashMap<>();
                    data.put("signature",signDataResult.getSignDataInfoList().get(0).getSignature());
                    data.put("pin",signDataResult.getPin());
                    eventMap.put("data", data);
                    NativeRouter.sendEventToFlutter(NativeRouter.kNativeSignatureDetailPageEvent, eventMap);
                }else if(!"0x11000001".equals(errCode)){
                    DialogUtil.showTipsDialog(this, signDataResult.getErrMsg());
                }
            });
        });
    }

    public static String base64Encode(byte[] bytes) {
        // NO_WRAP keeps the text on one line with no line breaks; null input gives an empty
        // string, not an exception.
        return bytes == null ? "" : new String(Base64.encode(bytes, Base64.NO_WRAP));
    }

    /**
     * Copies the file in 1024-byte chunks into memory; any exception is printed and turns into a
     * null result.
     */
    public byte[] readFile(String filePath) {
        try {
            File file = new File(filePath);

            FileInputStream in = new FileInputStream(file);

            byte[] buf = new byte[1024];
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int len;
            while ((len = in.read(buf)) != -1) {
                bout.write(buf, 0, len);
            }
            // 关闭
            bout.close();
            in.close();
            return bout.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Sizes one buffer from available() and fills it with a single read; an IOException gives
     * null.
     */
    public static byte[] readAssets(Context context, String filePath) {
        try {
            InputStream is = context.getAssets().open(filePath);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void initData() {
        pdfName = getIntent().getExtras().getString("pdfName");
        // An empty or missing pdfName leaves the title from the layout.
        if(!StringUtil.isEmpty(pdfName)) {
            area_title.setText(pdfName);
        }
        // In assets mode the sign button is hidden and no Flutter listener is added, so remover
        // stays null.
        if(isAssets){
            button.setVisibility(View.GONE);
        }else{
            msspId = getIntent().getExtras().getString("msspId");
            signJobId = getIntent().getExtras().getString("signJobId");
            pin = getIntent().getExtras().getString("pin");
            isSigned = getIntent().getExtras().getBoolean("isSigned");
            // An already signed document shows no sign button, but it still gets the listener, so
            // it can be refreshed from Flutter.
            if(isSigned) {
                button.setVisibility(View.GONE);
            }
            remover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterSignatureDetailPageEvent, (key, arguments) -> {
                if (((Integer)arguments.get("type")) == 104){
                    pin = (String) arguments.get("pin");
                    // The cache is cleared before the view is set up again so that the updated
                    // file's content shows, not the old page.
                    String newBase = base64Encode(readFile(getFilesDir().getAbsolutePath() + "/enterprise_new.pdf"));
                    webView.clearCache(true);
                    webView = WebViewUtil.initWebView(webView,newBase);
                    webView.reload();
                    // When isWanFirstSign is true the user is asked about the password. Cancel
                    // sends type 206 with the current pin, and the other choice sends type 208.
                    if ((boolean)arguments.get("isWanFirstSign")){
                        DialogUtil.showPswRequest(this, button, isCancel -> {

                            Map<Object, Object> eventMap = new HashMap<>();
                            if (isCancel){
                                eventMap.put("type", 206);
                                Map<String,String> data = new HashMap<>();
                                data.put("pin",pin);
                                eventMap.put("data", data);
                            }else {
                                eventMap.put("type",208);

                            }
                            NativeRouter.sendEventToFlutter(NativeRouter.kNativeSignatureDetailPageEvent, eventMap);
                        });
                    }
                    // Hidden after any type-104 event, whether or not the prompt was shown.
                    button.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (remover != null) {
            remover.remove();
        }
    }

    @Override
    protected void processLogic() {

    }

    @Override
    protected void setListener() {

    }
}
