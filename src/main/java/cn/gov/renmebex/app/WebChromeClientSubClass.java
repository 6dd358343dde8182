/*
 * Answers the WebView's file-chooser requests by storing the page's callback in PickPhotoUtil's
 * static fields and showing the photo dialog; the chosen file later flows back through
 * MainActivity.
 */
package cn.gov.renmebex.app;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.gov.renmebex.app.UploadImgForH5.PickPhotoUtil;

/**
 * 处理页面的文件选择：保存页面的回调，由PickPhotoUtil让用户拍照或选择图片
 */
public class WebChromeClientSubClass extends WebChromeClient {
    private PickPhotoUtil mPickPhotoUtil;

    public WebChromeClientSubClass(PickPhotoUtil pickPhotoUtil) {
        mPickPhotoUtil = pickPhotoUtil;
    }

    // Android 5.0及以上
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        PickPhotoUtil.mFilePathCallback = filePathCallback;
        mPickPhotoUtil.promptDialog();
        // Returning true tells the WebView that the callback will be invoked later, so it has to
        // be called once, even on cancel.
        return true;
    }

    // Android 4.4
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        PickPhotoUtil.mFilePathCallback4 = uploadMsg;
        mPickPhotoUtil.promptDialog();
    }
}
