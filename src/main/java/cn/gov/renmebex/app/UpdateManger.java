/*
 * Checks a JSON version file over HTTP and asks the user to update when the server's versionCode
 * is higher than the installed one. It then downloads the APK on a worker thread and hands it to
 * the package installer. checkIsExistUpdateInfo must run first because it stores apkUrl, which
 * showDownloadDialog reads; showDownloadDialog in turn sets apkFile, which installApk uses.
 * Progress and completion reach the caller's Handler as empty messages 1 and 2, with the current
 * percentage left in the public progress field, so installApk belongs after message 2.
 */
package cn.gov.renmebex.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.ProgressBar;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新管理：检测新版本，下载并安装APK
 */
public class UpdateManger {
    //版本信息文件：{"versionCode":2,"versionName":"1.1","apkUrl":"http://..."}
    private static final String versionUrl = "http://www.portal.example/app/version.json";

    private Context mContext;
    private Handler mHandler;
    private String apkUrl;
    private File apkFile;
    private Dialog downloadDialog;
    //下载进度条
    public ProgressBar mProgress;
    //下载进度 0-100
    public int progress;

    public UpdateManger(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Any status other than 200 becomes an IOException, so callers only read a successful body.
     * The connect wait is up to 5 s and each read waits up to 10 s.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + conn.getResponseCode() + ": " + url);
        }
        return conn;
    }

    /**
     * 服务器上的版本号大于已安装的版本号时返回true
     */
    public boolean checkIsExistUpdateInfo() throws Exception {
        // Blocks on network I/O on the calling thread, and a missing apkUrl or versionCode key
        // throws JSONException. For example, a server versionCode of 2 against an installed 1
        // returns true, while equal codes return false.
        HttpURLConnection conn = open(versionUrl);
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        try {
            copy(conn.getInputStream(), json, -1);
        } finally {
            conn.disconnect();
        }
        JSONObject info = new JSONObject(json.toString("UTF-8"));
        apkUrl = info.getString("apkUrl");
        int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        return info.getInt("versionCode") > versionCode;
    }

    public void showNoticeDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle("软件版本更新")
                .setMessage("检测到新版本，立即更新吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showDownloadDialog();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showDownloadDialog() {
        mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setMax(100);
        downloadDialog = new AlertDialog.Builder(mContext)
                .setTitle("正在下载")
                .setView(mProgress)
                .show();
        apkFile = new File(mContext.getExternalFilesDir(null), "update.apk");
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = open(apkUrl);
                    try {
                        // The content length is passed so copy can report progress; a response
                        // without a length gives -1 and so produces no progress messages.
                        copy(conn.getInputStream(), new FileOutputStream(apkFile), conn.getContentLength());
                    } finally {
                        conn.disconnect();
                    }
                    mHandler.sendEmptyMessage(2);//下载完成，安装
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //复制数据；length大于0时更新下载进度
    private void copy(InputStream in, OutputStream out, int length) throws IOException {
        try {
            byte[] buf = new byte[4096];
            // count is a long, so count * 100 cannot overflow for large files; for example,
            // 500,000 of 2,000,000 bytes gives 25. A message is sent only when the whole
            // percentage changes, so a download sends at most about 101 progress messages.
            long count = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                count += n;
                if (length > 0 && (int) (count * 100 / length) != progress) {
                    progress = (int) (count * 100 / length);
                    mHandler.sendEmptyMessage(1);//更新进度
                }
            }
        } finally {
            // Both streams are closed on every path, including failure, so callers must not use
            // them afterwards.
            in.close();
            out.close();
        }
    }

    public void installApk() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }
}
