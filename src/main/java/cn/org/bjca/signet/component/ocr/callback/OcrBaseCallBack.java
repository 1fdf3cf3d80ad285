/*
 * Starts an ID card OCR scan and reports failures back through an abstract callback. A caller
 * subclasses it with a Context, implements onOcrResult and calls jump. jump creates the
 * recognition engine, starts it with the engine's own time key, and checks the use-time text and
 * the start-up status. On success it builds an IdCardScanConfig and launches
 * SimpleCustomUIIDCardActivity with it. Each failure is written as ERR_CODE and ERR_MSG into one
 * map kept by the instance and passed to onOcrResult.
 */
package cn.org.bjca.signet.component.ocr.callback;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import ocr.engine.core.IdCardScanConfig;

import cn.org.bjca.signet.component.ocr.activity.SimpleCustomUIIDCardActivity;
import cn.org.bjca.signet.component.ocr.consts.IDCardSide;
import cn.org.bjca.signet.component.ocr.consts.OcrConsts;
import cn.org.bjca.signet.component.ocr.consts.PicAnalysisMode;

import com.idcard.TRECAPI;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.idcard.TengineID;

import java.util.HashMap;
import java.util.Map;

public abstract class OcrBaseCallBack {

    private Context context;
    private TRECAPI engine;
    private AppCompatActivity mActivty;
    private TengineID tengineID = TengineID.TIDCARD2;
    /**
     * Reused by every errorCodeDeal call and never cleared, so the same map instance reaches
     * onOcrResult each time, holding the latest code and message.
     */
    private Map<String,String> ocrResult = new HashMap<String,String>();

    /**
     * The message comes from OcrConsts.errInfoMap under the same code, and the callback runs
     * synchronously on the caller's thread.
     */
    private void errorCodeDeal(String errCode){
        ocrResult.put("ERR_CODE",errCode);
        ocrResult.put("ERR_MSG",OcrConsts.errInfoMap.get(errCode));
        OcrBaseCallBack.this.onOcrResult(ocrResult);
    }

    /**
     * Defaults to both sides in take mode. It always returns true, so failures show only through
     * onOcrResult, and a null context does nothing.
     */
    public final boolean jump(){
        if (context != null) {
            jump(IDCardSide.BOTH_SIDE,PicAnalysisMode.MODE_TAKE);
        }
        return true;
    }
    
    public final boolean jump(IDCardSide side, PicAnalysisMode picAnalysisMode){
        if (context != null) {
            // Stored in a static field, so the latest jump replaces the callback of any earlier
            // one.
            SimpleCustomUIIDCardActivity.callBack = this;
            TStatus initTStatus;
            //engine
            engine = new TRECAPIImpl();
            //init sdk
            initTStatus = engine.TR_StartUP(context, engine.TR_GetEngineTimeKey());
            //get date info
            String useTime = engine.TR_GetUseTimeString();
            // A null text, or one without the marker, reports the first error code, but the status
            // checks below still run.
            if ((useTime == null) || !useTime.contains("授权版本")) {
                Log.e("", "测试版"); 
                errorCodeDeal("0x14200000");
            }else{
                Log.e("", "正式版");
            }
            //check license
            if(initTStatus == null){
                errorCodeDeal("0x14200001");
            }else{
                //over Time
                if(initTStatus == TStatus.TR_TIME_OUT){
                    errorCodeDeal("0x14200002");
                }else  if(initTStatus == TStatus.TR_FAIL){
                    errorCodeDeal("0x14200003");
                }else if(initTStatus == TStatus.TR_BUILD_ERR){
                    errorCodeDeal("0x14200004");
                }else if(initTStatus == TStatus.TR_OK){
                    // normal,run ocr
                    Intent intent = new Intent(context, SimpleCustomUIIDCardActivity.class);
                    IdCardScanConfig idCardScanConfig = new IdCardScanConfig(engine, tengineID);
                    // Any mode other than MODE_SCAN, null included, selects TAKE.
                    if (PicAnalysisMode.MODE_SCAN.equals(picAnalysisMode)){
                        idCardScanConfig.setCaptureMode(IdCardScanConfig.CaptureMode.SCAN);
                    }else{
                        idCardScanConfig.setCaptureMode(IdCardScanConfig.CaptureMode.TAKE);
                    }
                    // add setting
                    if (IDCardSide.FLAG_SIDE.equals(side)){
                        idCardScanConfig.setSideImage(IdCardScanConfig.SideImage.IDCARD_EMBLEM);
                    }else{
                        idCardScanConfig.setSideImage(IdCardScanConfig.SideImage.IDCARD_PORTRAIT);
                    }

                    intent.putExtra("IDCardSide", side);

                    idCardScanConfig.setEnabled(true);
                    idCardScanConfig.setPortraitSource(IdCardScanConfig.PortraitSource.PORTRAIT);


                    idCardScanConfig.setResultImageEnabled(true);

                    idCardScanConfig.setResolution(701);

                    idCardScanConfig.setOutputSideImage(true);

                    intent.putExtra("a", idCardScanConfig);
                   
                    context.startActivity(intent);
                }
            }
        }
        return true;
    }
    
    public abstract void onOcrResult(Map<String,String> result);

    /**
     * Private, so subclasses must supply a Context; without one, jump has no effect.
     */
    private OcrBaseCallBack (){

    }

    public OcrBaseCallBack(Context context) {
        this.context = context;
    }
}
