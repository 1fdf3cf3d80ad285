/*
 * Lazily created singleton whose open method asks NativeRouter to show the page named by
 * BATH_SIGNATURE_PAGE.
 */
package cn.org.bjca.signet.unify.app.flutter;

/**
 * 批量签署页面管理类
 */
public class BatchSignatureListPage {

    /**
     * Single shared instance, opened from the signature list page (its type 1 event).
     */
    private static BatchSignatureListPage instance;

    private BatchSignatureListPage() {
    }

    /**
     * The instance is created on the first call and kept afterwards; the private constructor
     * forces every caller through this method.
     */
    public static BatchSignatureListPage getInstance() {
        if (instance == null) {
            instance = new BatchSignatureListPage();
        }
        return instance;
    }

    /**
     * 打开批量签署页面
     */
    public void open() {
        NativeRouter.open(NativeRouter.BATH_SIGNATURE_PAGE);
    }
}
