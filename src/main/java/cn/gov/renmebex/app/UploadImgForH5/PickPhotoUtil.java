/*
 * Shows a take-photo, pick-from-gallery or cancel dialog and starts the matching activity for a
 * result. The page's file-chooser callbacks and the photo path live in static fields, so
 * WebChromeClientSubClass can store them and MainActivity.onActivityResult can answer them. Every
 * dialog outcome, including dismissing it, leads to an onActivityResult call.
 */
package cn.gov.renmebex.app.UploadImgForH5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import java.io.File;

import cn.gov.renmebex.app.MainActivity;

/**
 * 让用户拍照或从相册选择图片，结果由MainActivity.onActivityResult交给页面
 */
public class PickPhotoUtil {
    //页面的回调，Android 5.0及以上
    public static ValueCallback<Uri[]> mFilePathCallback;
    //页面的回调，Android 4.4
    public static ValueCallback<Uri> mFilePathCallback4;
    //拍照保存的文件
    public static String photoPath;

    /**
     * The three request codes differ, so onActivityResult can tell camera, gallery and cancel
     * results apart.
     */
    public static final int REQUEST_TAKE_PHOTO = 0x110;
    public static final int REQUEST_PICK_PHOTO = 273;
    public static final int REQUEST_CANCEL = 275;

    private Activity mActivity;

    public PickPhotoUtil(Activity activity) {
        mActivity = activity;
    }

    public void promptDialog() {
        new AlertDialog.Builder(mActivity)
                .setItems(new String[]{"拍照", "从相册选择", "取消"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                takePhoto();
                                break;
                            case 1:
                                pickPhoto();
                                break;
                            default:
                                // Index 2, the cancel item, and any other index end up here.
                                cancel();
                                break;
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // A back press or a touch outside cancels the dialog without any item click,
                    // and cancel() still answers the page.
                    public void onCancel(DialogInterface dialog) {
                        cancel();
                    }
                })
                .show();
    }

    private void takePhoto() {
        // The timestamp gives each photo a new name in the app's own pictures folder. photoPath is
        // set before the camera starts, so the result handler knows where the camera app wrote the
        // picture.
        File file = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
        photoPath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        mActivity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        mActivity.startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    //取消选择，页面的回调得到null
    private void cancel() {
        ((MainActivity) mActivity).onActivityResult(REQUEST_CANCEL, Activity.RESULT_CANCELED, null);
    }
}
