/*
 * Runs the TRECAPI engine on one bitmap and packs the recognized card fields, images and status
 * into a ScanResult. recognize loads the image and runs OCR directly, reporting failures as
 * results with code 400 or 0. recognizeWithJudge first asks the engine whether card edges lie
 * inside the rect, updating the FinderView, and only then runs OCR; it returns null for most
 * failures. Both keep the same engine order: load the bitmap, optionally save it, run OCR, read
 * fields and images, then free the engine image. The result field is shared by both methods and
 * reset at the start of each call.
 */
package app.ocr.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.idcard.TFieldID;
import com.idcard.TParam;
import com.idcard.TRECAPI;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.Logger;
import com.evrozo.android.cameraview.ScanResult;

import ocr.engine.core.CardTypes;
import ocr.engine.core.IdCardScanConfig;
import ocr.engine.core.RecognitionEngine;

/**
 * 身份证识别引擎
 */
public class IdCardEngine implements RecognitionEngine {
	/**
	 * Holds the object being built. Each call overwrites it, so callers should keep the returned
	 * value rather than read this field.
	 */
	ScanResult result = null;
	/**
	 * Returns null only when the bitmap fails to load; every other path returns a ScanResult whose
	 * code tells the outcome. rect must be non-null unless the config omits the card rect.
	 */
	@Override
	public ScanResult recognize(final Bitmap bitmap, Rect rect,FinderView overlay,
                       Context context,TRECAPI engine, final IdCardScanConfig config) {
		result = null;
		// On load failure the method returns before any TR_FreeImage call.
		TStatus ret = engine.TR_LoadMemBitMap(bitmap);
		if (ret == TStatus.TR_FAIL) {
			Logger.e("engine load bitmap faild");
			return result;
		} else {
			// Save image
			if (config.isSaveImage()) {
				// Saves the loaded input before OCR runs, named by the current time in
				// milliseconds.
				engine.TR_SaveImage(config.getSaveImageDir() + "/" + System.currentTimeMillis() + ".jpg");
			}
			// Recognize image
			TStatus status = engine.TR_RECOCR();

			// Each return after a successful load frees the engine image first.
			if (status == TStatus.ERR_HTTP_RECEIVE_400) {
    			result = new ScanResult();
        		result.getInfo().setCode(400);
        		result.getInfo().setMessage("信息检验失败");
        		engine.TR_FreeImage();
        		return result;
			}else if (status == null || status != TStatus.TR_OK) {
    			result = new ScanResult();
        		result.getInfo().setCode(0);
        		result.getInfo().setMessage("识别失败(识别状态错误)");
        		engine.TR_FreeImage();
        		return result;
			}

			// Get recognized info
			String num = engine.TR_GetOCRFieldStringBuf(TFieldID.NUM);
			String name = engine.TR_GetOCRFieldStringBuf(TFieldID.NAME);
			String birth = engine.TR_GetOCRFieldStringBuf(TFieldID.BIRTHDAY);
			String address = engine
					.TR_GetOCRFieldStringBuf(TFieldID.ADDRESS);
			String nation = engine.TR_GetOCRFieldStringBuf(TFieldID.FOLK);
			String sex = engine.TR_GetOCRFieldStringBuf(TFieldID.SEX);
			String id = engine.TR_GetOCRFieldStringBuf(TFieldID.IDC_PASS_NUM);
			String expire = engine.TR_GetOCRFieldStringBuf(TFieldID.PERIOD);
			String issue = engine
					.TR_GetOCRFieldStringBuf(TFieldID.ISSUE);
			String result_str = engine.TR_GetOCRStringBuf();
			String jsonStr = engine.TR_GetJsonStringBuffer();
			TengineID type = engine.TR_GetCardType();
			// The rotation is read from the T_SET_ROTATE_180 parameter and stored unchanged.
			int rotateAngle = engine.TR_GetParam(TParam.T_SET_ROTATE_180);
			// Either the number or the issue field is enough here, whereas recognizeWithJudge
			// requires the number.
			if (num != null || issue != null) {
				result = new ScanResult();
				byte[] byHead = engine
						.TR_GetHeadImgBuf();
				int headSize = engine
						.TR_GetHeadImgBufSize();
				// Decodes headSize bytes rather than the array length. Exceptions are only
				// printed, so a bad head buffer leaves the head image unset without failing
				// recognition.
				if (headSize > 0 && byHead != null) {
					try {
						if (byHead.length > 0) {
                            Bitmap headBmp = BitmapFactory.decodeByteArray(
                                    byHead, 0, headSize);
                            result.setHeadImage(headBmp);
                        }
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				result.getInfo().setField(TFieldID.NAME, name);
				result.getInfo().setField(TFieldID.SEX, sex);
				result.getInfo().setField(TFieldID.FOLK, nation);
				result.getInfo().setField(TFieldID.BIRTHDAY, birth);
				result.getInfo().setField(TFieldID.ADDRESS, address);
				result.getInfo().setField(TFieldID.NUM, num);
				result.getInfo().setField(TFieldID.IDC_PASS_NUM, id);
				result.getInfo().setField(TFieldID.PERIOD, expire);
				result.getInfo().setField(TFieldID.ISSUE, issue);
				result.getInfo().setOcrText(result_str);
				result.getInfo().setJson(jsonStr);
				if (type != null){
					// Only TIDCARD2 and TIDCARDBACK map to a side; every other type, and null,
					// gives IDNONE.
					if ((type == TengineID.TIDCARD2) || (type==TengineID.TIDCARDBACK)) {
						result.getInfo().setCardSide(type == TengineID.TIDCARD2 ? CardTypes.CardSide.IDFRONT : CardTypes.CardSide.IDBACK);
					}else {
						result.getInfo().setCardSide(CardTypes.CardSide.IDNONE);
					}
				}else {
					result.getInfo().setCardSide(CardTypes.CardSide.IDNONE);
				}
				// This is the only place recognize reads rect.
				if (!config.isOmitCardRect()) {
					int[] edge = {rect.left, rect.top, rect.right, rect.bottom};
					result.getInfo().setCardRect(edge);
				}

				if (config.isCheckCopyMode()) {
					int checkCopyStatus = engine.TR_GetParam(TParam.T_SET_CHECKCOPY_MODE);
					result.getInfo().setCheckCopyStatus(checkCopyStatus);
				}

				result.getInfo().setRotateAngle(rotateAngle);
				if (config.isFullImage()) {
					// The config's full-image value is written into the TR_FULL_IMAGE constant's
					// nValue before the image is requested. The size is then read by a separate
					// call.
					TFieldID tfieldId = TFieldID.TR_FULL_IMAGE;
					tfieldId.nValue = config.fullImageValue;
					byte[] frontImage = engine.TR_GetFieldImage(tfieldId);
					int imageSize = engine.TR_GetFieldImageSize();
					// Falls back to the input bitmap when the engine buffer is empty or fails to
					// decode to a bitmap. If decoding throws, the full image stays unset.
					if (imageSize > 0 && frontImage != null && frontImage.length > 0) {
						try {
							Bitmap fullBmp = BitmapFactory.decodeByteArray(frontImage, 0, imageSize);
							result.setFullImage(fullBmp);
							if (result.getFullImage() == null){
								result.setFullImage(bitmap);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						result.setFullImage(bitmap);
					}
				}else {
					result.setFullImage(bitmap);
				}
				result.getInfo().setCode(200);
				result.getInfo().setMessage("识别完成");
			} else {
				// Neither the number nor the issue was read, so code 0 is returned.
				result = new ScanResult();
        		result.getInfo().setCode(0);
        		result.getInfo().setMessage("识别失败(无识别信息)");
			}
			// Frees the image on both the success path and the no-info path.
			engine.TR_FreeImage();
		}
		return result;
	}

	/**
	 * Unlike recognize, returns null on detection failure, unaccepted edges, a failed card-number
	 * state, non-OK OCR or a missing number. Only a 400 status or a successful read produces a
	 * result. rect and finderView must be non-null.
	 */
	@Override
	public ScanResult recognizeWithJudge(Bitmap bitmap, Rect rect, FinderView finderView, Context applicationContext, TRECAPI engine, final IdCardScanConfig config) {
		result = null;
		TStatus ret = engine.TR_LoadMemBitMap(bitmap);
		if (ret == TStatus.TR_FAIL) {
			Logger.e("engine load bitmap faild");
			return result;
		} else {
			// Save image
			if (config.isSaveImage()) {
				engine.TR_SaveImage(config.getSaveImageDir() + "/" + System.currentTimeMillis() + "("
						+ rect.left + "_" + rect.top + "_" + rect.right + "_" + rect.bottom + ")" + ".jpg");
			}
			// isSuccessed stays true when detect mode is off, so the edge check below still runs.
			int detectRet = 0;
			boolean isSuccessed = true;
			if (config.isDetectMode()) {
				detectRet = engine.TR_BankJudgeExist4Margin(rect.left, rect.top, rect.right, rect.bottom);
				finderView.setDetectTip(detectRet);
				Logger.e("detect ret:" + detectRet);
				// Passes only when the five low bits are all set. For example, 0x3F & 0x1F = 0x1F
				// passes, and 0x0F fails.
				if ((detectRet & 0x1F) == 0x1F) {
					isSuccessed = true;
				} else {
					isSuccessed = false;
				}
				// Clears the alignment line; the second check below sets it from its own result.
				finderView.setAlignmentLine(0);
			}

			if (isSuccessed) {
				// The engine is asked again, and this value alone decides whether OCR runs.
				detectRet = engine.TR_BankJudgeExist4Margin(rect.left, rect.top, rect.right, rect.bottom);
				finderView.setAlignmentLine(detectRet);
				Logger.e("finded ret:" + detectRet);
				// Only these exact values start OCR. With detect mode on, the first check already
				// required the five low bits, so values such as 0xA can pass only when detect mode
				// is off.
				if (detectRet == 0x1F || detectRet == 0xF
						|| detectRet == 0xA || detectRet == 0xB || detectRet == 0xE) {
					// Open OCR
					TStatus recStatus = engine.TR_RECOCR();
					Logger.e("recStatus:" + recStatus);
					if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
						result = new ScanResult();
						result.getInfo().setCode(400);
						result.getInfo().setMessage("信息检验失败");
						engine.TR_FreeImage();
						return result;
					} else {
						// The card-number state is checked before recStatus, so TR_FAIL here
						// returns null even after a TR_OK recognition.
						TStatus cardNumState = engine.TR_GetCardNumState();
						if (cardNumState == TStatus.TR_FAIL) {
							Logger.e("status check faild");
							engine.TR_FreeImage();
							return result;
						}else if (recStatus == null || recStatus != TStatus.TR_OK) {
							engine.TR_FreeImage();
							return result;
						}
						// Get recognized info
						String num = engine.TR_GetOCRFieldStringBuf(TFieldID.NUM);
						String name = engine.TR_GetOCRFieldStringBuf(TFieldID.NAME);
						String birth = engine.TR_GetOCRFieldStringBuf(TFieldID.BIRTHDAY);
						String address = engine.TR_GetOCRFieldStringBuf(TFieldID.ADDRESS);
						String nation = engine.TR_GetOCRFieldStringBuf(TFieldID.FOLK);
						String sex = engine.TR_GetOCRFieldStringBuf(TFieldID.SEX);
						String id = engine.TR_GetOCRFieldStringBuf(TFieldID.IDC_PASS_NUM);
						String expire = engine.TR_GetOCRFieldStringBuf(TFieldID.PERIOD);
						String issue = engine.TR_GetOCRFieldStringBuf(TFieldID.ISSUE);
						String result_str = engine.TR_GetOCRStringBuf();
						String jsonStr = engine.TR_GetJsonStringBuffer();
						TengineID type = engine.TR_GetCardType();
						int rotateAngle = engine.TR_GetParam(TParam.T_SET_ROTATE_180);

						// Without a number, result stays null and the method falls through to the
						// final free.
						if (num != null) {
							result = new ScanResult();
							byte[] byHead = engine.TR_GetHeadImgBuf();
							int headSize = engine.TR_GetHeadImgBufSize();
							if (headSize > 0 && byHead != null) {
								try {
									if (byHead.length > 0) {
										Bitmap headBmp = BitmapFactory.decodeByteArray(byHead, 0, headSize);
										result.setHeadImage(headBmp);
									}
								}catch (Exception e){
									e.printStackTrace();
								}
							}
							// The rect is always stored here, regardless of the config's omit
							// setting.
							int[] edge = {rect.left, rect.top, rect.right, rect.bottom};
							result.getInfo().setCardRect(edge);

							result.getInfo().setField(TFieldID.NAME, name);
							result.getInfo().setField(TFieldID.SEX, sex);
							result.getInfo().setField(TFieldID.FOLK, nation);
							result.getInfo().setField(TFieldID.BIRTHDAY, birth);
							result.getInfo().setField(TFieldID.ADDRESS, address);
							result.getInfo().setField(TFieldID.NUM, num);
							result.getInfo().setField(TFieldID.IDC_PASS_NUM, id);
							result.getInfo().setField(TFieldID.PERIOD, expire);
							result.getInfo().setField(TFieldID.ISSUE, issue);
							result.getInfo().setOcrText(result_str);
							result.getInfo().setJson(jsonStr);
							if (type != null){
								if ((type == TengineID.TIDCARD2) || (type==TengineID.TIDCARDBACK)) {
									result.getInfo().setCardSide(type == TengineID.TIDCARD2 ? CardTypes.CardSide.IDFRONT : CardTypes.CardSide.IDBACK);
								}else {
									result.getInfo().setCardSide(CardTypes.CardSide.IDNONE);
								}
							}else {
								result.getInfo().setCardSide(CardTypes.CardSide.IDNONE);
							}

							if (config.isCheckCopyMode()) {
								int checkCopyStatus = engine.TR_GetParam(TParam.T_SET_CHECKCOPY_MODE);
								result.getInfo().setCheckCopyStatus(checkCopyStatus);
							}

							result.getInfo().setRotateAngle(rotateAngle);
							if (config.isFullImage()) {
								TFieldID tfieldId = TFieldID.TR_FULL_IMAGE;
								tfieldId.nValue = config.fullImageValue;
								byte[] frontImage = engine.TR_GetFieldImage(tfieldId);
								int imageSize = engine.TR_GetFieldImageSize();
								if (imageSize > 0 && frontImage != null && frontImage.length > 0) {
									try {
										Bitmap fullBmp = BitmapFactory.decodeByteArray(frontImage, 0, imageSize);
										result.setFullImage(fullBmp);
										if (result.getFullImage() == null){
											result.setFullImage(bitmap);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}else{
									result.setFullImage(bitmap);
								}
							}else {
								result.setFullImage(bitmap);
							}
							result.getInfo().setCode(200);
							result.getInfo().setMessage("识别完成");
						}
					}
				}
			}
		}
		// Reached by every path that did not return early, including failed detection, unaccepted
		// edges and a missing number, so the loaded image is freed once.
		engine.TR_FreeImage();
		return result;
	}
}
