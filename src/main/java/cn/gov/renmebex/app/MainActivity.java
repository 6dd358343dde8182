package cn.gov.renmebex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.gov.renmebex.app.UploadImgForH5.GetPathFromUri4kitkat;
import cn.gov.renmebex.app.UploadImgForH5.PickPhotoUtil;

import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.wx.test.BluetoothService;
import org.wx.test.DeviceListActivity;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {
    public WebView webView;
    /**
     * Start page of the root view. Its host string is also what shouldOverrideUrlLoading checks
     * when it sends links from a sub view back to the management view.
     */
    public static final String strUrl = "http://a.portal.example/";
    private static final String TAG = "注册商家服务";
    /**
     * The action URLs are compared with the part of a clicked link before its first '?'. The
     * "More" variants clear isScanStop, so each successful scan reopens the scanner.
     */
    private static final String qrcodeReaderUrl = "action://qrcodeReader";
    private static final String barcodeReaderUrl = "action://barcodeReader";
    private static final String qrcodeReaderMoreUrl = "action://qrcodeReaderMore";
    private static final String barcodeReaderMoreUrl = "action://barcodeReaderMore";
    private static final String btPrintSetupUrl = "action://BTPrintSetup";    //蓝牙打印设置
    private static final String btPrintTestUrl = "action://BTPrintTest";      //蓝牙打印测试
    private static final String btPrintTextAndBarUrl = "action://BTPrintTextAndBar";  //打印文字和条码
    private static final String aboutUrl = "http://www.portal.example/about/beianxz";
    private static final String helpUrl = "http://www.portal.example/help/jxc?geturl=liucheng/liucheng.html";
    private static final String newsUrl = "http://www.portal.example/news/list";
    private static final String openHomeURL = "http://www.portal.example";

    /**
     * JS function name taken from the last scan link. onActivityResult calls it with the scan
     * text, but only when it passes isJsFunctionName.
     */
    private String _callFunc = "";
    private ImageView imaViewBack, imaViewHom, imaViewManage, imaViewMy, imaViewRefreshTop;
    private ProgressDialog progressBar;
    /**
     * True only until the first navigation after creation: the first touch or link handler that
     * reads it clears it, and from then on every navigation shows the wait dialog and restarts the
     * timer.
     */
    private boolean isCreate = true;
    private LinearLayout topMenu, bottomMenu;
    private Timer mTimer;
    //打印机类变量
    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothService mService = null;
    /**
     * Print queue. addPrintFormat, addPrintText and addPrintBarcode append to it; printAllData
     * writes it in order and then clears it. Its emptiness also picks which prompt isPrintOut
     * shows.
     */
    ArrayList<BTData> btArray = new ArrayList<BTData>();
    /**
     * False in continuous scan mode, where a successful result reopens the camera; true for a
     * single scan.
     */
    private boolean isScanStop = true;
    //标识当前是否是子WebView
    public boolean isSubView = false; //默认显示管理页面
    public boolean isHomeView = false; //默认进入管理页面
    private String strInURL = "";
    //标识页面是否第一次加载
    private boolean isLoad = false;
    //版本更新管理类
    private UpdateManger mUpdateManger = null;
    //Handler消息传递类方法
    private Handler handlerUpd = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    //更新进度
                    case 1:
                        mUpdateManger.mProgress.setProgress(mUpdateManger.progress);
                        break;
                    //安装文件
                    case 2:
                        mUpdateManger.installApk();
                        break;
                    //检测结果
                    case 3:
                        mUpdateManger.showNoticeDialog();
                        break;
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    };
    //检测版本更新
    private Runnable networkTask = new Runnable() {
        @Override
        public void run() {
            try {
                mUpdateManger = new UpdateManger(MainActivity.this, handlerUpd);
                if (mUpdateManger.checkIsExistUpdateInfo()) {
                    handlerUpd.sendEmptyMessage(3);//检测结果
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    //检测版本更新，无新版本时提示用户
    private Runnable networkTaskUpt = new Runnable() {
        @Override
        public void run() {
            try {
                mUpdateManger = new UpdateManger(MainActivity.this, handlerUpd);
                if (mUpdateManger.checkIsExistUpdateInfo()) {
                    handlerUpd.sendEmptyMessage(3);//检测结果
                } else {
                    // A Toast needs a Looper on this worker thread. Looper.loop keeps the thread
                    // running while the toast is shown; the looper quits after 10 s, ending the thread.
                    Looper.prepare();
                    Toast toast = Toast.makeText(getApplicationContext(), "未检测到新版本", 3000);
                    toast.setGravity(Gravity.CENTER, 0, 0);               //表示位置
                    ImageView imageView = new ImageView(getApplicationContext());
                    imageView.setImageResource(R.drawable.ic_launcher);   //图片ID
                    LinearLayout toastView = (LinearLayout) toast.getView();
                    toastView.setOrientation(LinearLayout.HORIZONTAL);    //此处定义Toast提示中所显示信息的对齐方式。
                    toastView.addView(imageView, 0);
                    toast.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Looper.myLooper().quit();
                        }
                    }, 10000);
                    Looper.loop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Answers the exit prompt from onKeyDown: the positive button asks GWXFApp to exit the whole
     * app, and the negative one just closes the dialog.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:// "确认"按钮退出程序
                    ((GWXFApp) getApplication()).exitApp();
                    break;
                case AlertDialog.BUTTON_NEGATIVE:// "取消"第二个按钮取消对话框
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Receives what=1 from the timer's background thread. Because it was created on the main
     * thread it may touch the dialog, and cancelling the timer here makes the first 8 s tick the
     * last one.
     */
    private Handler myHandler = new Handler() {
        // 定时器超时，隐藏等待框
        public void handleMessage(Message msg) {
            if (progressBar.isShowing()) {
                progressBar.hide();
            }

            //通过cancel方法关闭定时器
            mTimer.cancel();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ((GWXFApp) getApplication()).removeActivity(this);

        // 停止蓝牙服务
        if (mService != null) {
            mService.stop();
        }

        if (D)
            Log.e(TAG, "--- ON DESTROY ---");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //获取传递过来的数据
        Intent intent = getIntent();
        // The launcher start carries no extras, giving a root view with both flags false.
        // newSubView and openHome always set all three keys.
        Bundle bundle = intent.getExtras(); //(key-value键值对)
        if (bundle != null) {
            isSubView = bundle.getBoolean("isSubView");
            strInURL = bundle.getString("reqURL");
            isHomeView = bundle.getBoolean("isHomeView");
        }

        try {
            ((GWXFApp) getApplication()).addActivity(this);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        try {
            setContentView(R.layout.main_activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        webView = (WebView) findViewById(R.id.webView);

        topMenu = (LinearLayout) findViewById(R.id.topmenubar);
        bottomMenu = (LinearLayout) findViewById(R.id.bottomMenubar);

        // Example: a sub view with isSubView true and isHomeView false gets the top bar and no
        // bottom bar; root and home views get only the bottom bar.
        topMenu.setVisibility(isSubView && !isHomeView ? View.VISIBLE : View.GONE);
        bottomMenu.setVisibility(!isSubView || isHomeView ? View.VISIBLE : View.GONE);

        this.imaViewRefreshTop = (ImageView) findViewById(R.id.menu_refreshTop);
        this.imaViewRefreshTop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                webView.reload();
                return false;
            }
        });

        this.imaViewBack = (ImageView) findViewById(R.id.menu_back);
        this.imaViewBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MainActivity.this.finish();
                return false;
            }
        });

        this.imaViewHom = (ImageView) findViewById(R.id.menu_hom);
        this.imaViewHom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The first touch after creation only clears isCreate, because the page is still
                // under the dialog shown in onCreate.
                if (!isCreate) {
                    progressBar.show();
                    //启动定时器
                    startTimer();
                } else {
                    isCreate = false;
                }
                // Outside the home view an empty URL is passed, which openHome replaces with
                // openHomeURL when no home view exists yet; inside the home view the home URL
                // itself is requested.
                if (!isHomeView) {
                    openHome("");
                } else {
                    openHome(openHomeURL);
                }
                return false;
            }
        });

        this.imaViewManage = (ImageView) findViewById(R.id.menu_manage);
        this.imaViewManage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A sub view unwinds to the management view through the app; the root view, which
                // already is the management view, reloads instead.
                if (isSubView) {
                    openMange("");
                } else {
                    if (!isCreate) {
                        progressBar.show();
                        //启动定时器
                        startTimer();
                    } else {
                        isCreate = false;
                    }
                    webView.reload();
                }
                return false;
            }
        });

        this.imaViewMy = (ImageView) findViewById(R.id.menu_my);
        this.imaViewMy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isSubView) {
                    openMange("");
                }
                ((GWXFApp) getApplication()).rootActivity.webView.loadUrl("javascript:fp_showMyInfo();");
                return false;
            }
        });

        //控制按钮颜色
        if (isHomeView) {
            // Marks the current section: the active button is tinted black and the other one gray.
            this.imaViewManage.setColorFilter(Color.GRAY);
            this.imaViewHom.setColorFilter(Color.BLACK);
        } else {
            this.imaViewManage.setColorFilter(Color.BLACK);
            this.imaViewHom.setColorFilter(Color.GRAY);
        }

        //在app启动的时候，启动一个提示框，防止用户第一次点了之后没反应，用户就不点了，总以为软件坏了
        progressBar = new ProgressDialog(this);
        //启动定时器
        startTimer();

        //设置Wait动画
        progressBar = ProgressDialog.show(this, "", "请稍候...");
        // Setting the window alpha to 0.4 makes the wait dialog translucent over the page.
        Window pw = progressBar.getWindow();
        WindowManager.LayoutParams lp = pw.getAttributes();
        lp.alpha = 0.4f;
        pw.setAttributes(lp);

        //webView的初始化
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network, so pages always show current data.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        //错误提示对话框
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        //处理页面的文件选择等
        webView.setWebChromeClient(new WebChromeClientSubClass(new PickPhotoUtil(this)));

        // 页面跳转处理
        webView.setWebViewClient(new WebViewClient() {
            //拦截action://指令，其余链接按域名决定在本页、首页或新的子页中打开
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "正在打开页面...");
                String decodedUrl = url;
                try {
                    //中文参数采用UTF-8编码
                    decodedUrl = URLDecoder.decode(url, "utf-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Very short URLs are swallowed: returning true means nothing is loaded. Example:
                // "about:" has 6 characters and is dropped.
                if (decodedUrl.length() < 7) {
                    return true;
                }
                String strFunc = "1", strPrintText = "", strFontSize = "1", strAlign = "0", strLineSpace = "28", strBarcode = "", strTwoDim = "0";
                String actionUrl = decodedUrl;
                if (decodedUrl.contains("?")) {
                    String[] strs = url.split("\\?");
                    for (int i = 0; i < strs.length; i++) {
                        try {
                            //各段分别解码，文字中编码的问号不拆分字段
                            strs[i] = URLDecoder.decode(strs[i], "utf-8");
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        switch (i) {
                            case 0: //指令链接
                                actionUrl = strs[0];
                                break;
                            case 1: //扫描时为回调的JS函数名；打印时为是否立即打印 0--否
                                strFunc = strs[1];
                                break;
                            case 2: //打印的文字
                                strPrintText = strs[2];
                                break;
                            case 3: //字体大小
                                strFontSize = strs[3];
                                break;
                            case 4: //对齐方式
                                strAlign = strs[4];
                                break;
                            case 5: //行距
                                strLineSpace = strs[5];
                                break;
                            case 6: //打印的条码
                                strBarcode = strs[6];
                                break;
                            case 7: //是否二维码 0--条形码 1--二维码
                                strTwoDim = strs[7];
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (actionUrl.equals(barcodeReaderUrl)) {
                    isScanStop = true;
                    setupCamera(false, strFunc);
                    return true;
                } else if (actionUrl.equals(qrcodeReaderUrl)) {
                    isScanStop = true;
                    setupCamera(true, strFunc);
                    return true;
                } else if (actionUrl.equals(barcodeReaderMoreUrl)) {
                    isScanStop = false;
                    setupCamera(false, strFunc);
                    return true;
                } else if (actionUrl.equals(qrcodeReaderMoreUrl)) {
                    isScanStop = false;
                    setupCamera(true, strFunc);
                    return true;
                } else if (actionUrl.equals(btPrintTextAndBarUrl)) {
                    //数据类型为字符串 --- 1：建立蓝牙连接,0 关闭连接
                    Boolean isStart = strFunc.isEmpty() | strFunc.equals("0") ? false : true;
                    Boolean isTwoDim = strTwoDim.isEmpty() | strTwoDim.equals("0") ? false : true;
                    // Integer.parseInt throws NumberFormatException for a non-numeric size,
                    // spacing or alignment, and that leaves this method before anything is queued.
                    btPrintTextAndBar(strPrintText, strBarcode, isStart, isTwoDim, Integer.parseInt(strFontSize), Integer.parseInt(strLineSpace), Integer.parseInt(strAlign));
                    return true;
                } else if (actionUrl.equals(btPrintSetupUrl)) {
                    btPrintSetup();
                    return true;
                } else if (actionUrl.equals(btPrintTestUrl)) {
                    btPrintTest();
                    return true;
                } else if (actionUrl.equals("action://showMyInfo_End")) {
                    return true;
                } else if (url.startsWith("newtab:") || (url.contains("/Print/PrintSet/Index?") && isLoad)) {
                    try {
                        String queryUrl;
                        if (url.startsWith("newtab:")) {
                            // "newtab:" is 7 characters, so substring(7) leaves the real link.
                            queryUrl = url.substring(7, url.length());
                        } else {
                            queryUrl = url;
                        }
                        // Home-page addresses are opened in the home view; any other address gets
                        // a new sub view stacked on top.
                        if (queryUrl.equals("http://www.portal.example/") || queryUrl.equals("http://www.portal.example/") || queryUrl.toLowerCase().contains("www.portal.example/home/index"))
                            openHome(queryUrl);
                        else
                            newSubView(queryUrl);
                    } catch (Exception e) {
                        alertDialog.setTitle("错误提示");
                        alertDialog.setMessage(e.getMessage());
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.finish();
                            }
                        });
                        alertDialog.show();
                    }
                    return true;
                } else {
                    if (!isCreate) {
                        progressBar.show();
                        //启动定时器
                        startTimer();
                    } else {
                        isCreate = false;
                    }

                    //主页或子页单独处理
                    if (!isHomeView && isSubView) {
                        return false;
                    } else if (!isHomeView && !decodedUrl.toLowerCase().contains("a.portal.example") && !decodedUrl.toLowerCase().contains("/login/") &&
                            decodedUrl.toLowerCase().contains("portal.example") && (!isSubView || isHomeView || decodedUrl.equals("http://www.portal.example/") || decodedUrl.equals("http://www.portal.example/") || decodedUrl.toLowerCase().contains("www.portal.example/home/index"))) {
                        openHome(url);
                        return true;
                    } else if (isSubView && decodedUrl.toLowerCase().contains("a.portal.example")) {
                        openMange(url);
                        return true;
                    }
                    // Everything else, such as /login/ pages or other sites, loads in this
                    // WebView.
                    return false;
                }
            }

            //WebView加载页面结束
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "页面加载完: " + url);
                super.onPageFinished(view, url);

                //将target="_blank"的链接改为在本页打开，并加上newtab:前缀，由shouldOverrideUrlLoading打开新的子页
                String strScpt = "javascript: var allLinks = document.getElementsByTagName('a'); if (allLinks) {var i;for "
                        + "(i=0; i<allLinks.length; i++) {var link = allLinks[i];var target = link.getAttribute('target');"
                        + " if (target && target == '_blank') {link.setAttribute('target','_self');link.href = 'newtab:'+link.href;}}}";
                // The script's result is not needed, so the callback is left empty.
                webView.evaluateJavascript(strScpt, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });

                // The timer is cancelled only with the dialog; if the dialog was already hidden
                // the timer keeps running until its handler cancels it on the first tick.
                if (progressBar.isShowing()) {
                    progressBar.hide();
                    //通过cancel方法关闭定时器
                    mTimer.cancel();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.e(TAG, "Error: " + description);
                // A load error closes the wait dialog and offers only OK, which finishes this
                // activity.
                if (progressBar.isShowing()) {
                    progressBar.hide();
                    //通过cancel方法关闭定时器
                    mTimer.cancel();
                }

                alertDialog.setTitle("错误提示");
                alertDialog.setMessage("请检查网络连接！");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                });

                alertDialog.show();
            }
        });

        // Sub views and the home view load the URL passed in their extras; the root view loads
        // strUrl.
        if (isSubView) {
            webView.loadUrl(strInURL);//指定页面的URL
        } else {
            webView.loadUrl(strUrl);
        }

        //检测版本更新
        try {
            // Only the root view checks for updates and asks for the camera, so opening sub views
            // does not repeat either.
            if (!isSubView) { //首次登录页面
                new Thread(networkTask).start();
                initPermissionForCamera();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        isLoad = true;
    }

    /**
     * 打开首页，首页已存在时关闭其上的页面并在首页中加载
     */
    void openHome(String reqURL) {
        //边界条件控制
        if (((GWXFApp) getApplication()).webhomeActivity == null && reqURL.isEmpty())
            reqURL = openHomeURL;

        // A null webhomeActivity means no home view is open, so a new instance with both flags
        // true is started to become it; otherwise the app closes the views above the home view and
        // hands it reqURL.
        if (((GWXFApp) getApplication()).webhomeActivity == null) {
            //首个启动页面
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSubView", true);
            bundle.putBoolean("isHomeView", true);
            bundle.putString("reqURL", reqURL);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            ((GWXFApp) getApplication()).removeAllAndUntilHomeView(reqURL);
        }
    }

    /**
     * Unwinding to the management view and loading reqURL there is done by GWXFApp.
     */
    void openMange(String reqURL) {
        ((GWXFApp) getApplication()).removeAllAndUntilManageView(reqURL);
    }

    @Override
    /**
     * 按键响应，在WebView中查看网页时，按返回键的时候按浏览历史后退,而不是退出浏览器
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        // With no page history left, back asks whether to quit; the answer goes to listener.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !webView.canGoBack()) {
            AlertDialog isExit = new AlertDialog.Builder(this).create();
            isExit.setTitle("提示");
            isExit.setMessage("您确定要退出吗");
            isExit.setButton(AlertDialog.BUTTON_POSITIVE, "确定", listener);
            isExit.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", listener);
            isExit.show();
        }
        return false;
    }

    //定时器响应的任务
    private void startTimer() {
        // 定时给Handler发消息
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                myHandler.sendMessage(msg);
            }
        }, 8000, 8000); //8秒延时，8秒一次
    }

    /**
     * cutoffTime is compared with lastModified, so it is a time in milliseconds.
     * Directories are recursed into first because a directory can only be deleted once empty.
     * Deleted directories count too. A null from listFiles ends the pass through the catch.
     */
    public int clearCacheFolder(File dir, long cutoffTime) {
        // Example: Exit passes the current time, so every entry whose modification time is earlier
        // than now is deleted.
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                for (File child : dir.listFiles()) {
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, cutoffTime);
                    }
                    if (child.lastModified() < cutoffTime) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deletedFiles;
    }

    void setupCamera(Boolean isQRRead, String funcName) {
        try {
            //启动扫描页面，结果在onActivityResult中回调funcName
            _callFunc = funcName;
            Intent openCameraIntent = new Intent(this, CaptureActivity.class);
            startActivityForResult(openCameraIntent, 0);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // News, help and about open in the home view; the update item runs networkTaskUpt on a
            // new thread so the network check stays off the UI thread.
            case R.id.menu_news:
                openHome(newsUrl);
                break;
            case R.id.menu_help:
                openHome(helpUrl);
                break;
            case R.id.menu_about:
                openHome(aboutUrl);
                break;
            case R.id.menu_update:
                try {
                    new Thread(networkTaskUpt).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Answers the prompt from quit(): the positive button exits the app through GWXFApp, the
     * negative one closes the dialog.
     */
    DialogInterface.OnClickListener listenerQuit = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:// "确认"按钮退出程序
                    ((GWXFApp) getApplication()).exitApp();
                    break;
                case AlertDialog.BUTTON_NEGATIVE:// "取消"第二个按钮取消对话框
                    break;
                default:
                    break;
            }
        }
    };

    void quit() {
        AlertDialog isExit = new AlertDialog.Builder(this).create();
        isExit.setTitle("提示");
        isExit.setMessage("您确定要关闭应用吗");
        isExit.setButton(AlertDialog.BUTTON_POSITIVE, "确定", listenerQuit);
        isExit.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", listenerQuit);
        isExit.show();
    }

    /**
     * Clears the WebView cache, deletes the app cache folder entries older than now through
     * clearCacheFolder, then calls the application's onTerminate.
     */
    public void Exit() {
        webView.clearCache(true);
        webView.destroyDrawingCache();
        clearCacheFolder(getCacheDir(), System.currentTimeMillis());//清除缓存
        ((GWXFApp) getApplication()).onTerminate();
    }

    /**
     * Each call starts a new MainActivity instance above this one, flagged as a plain sub view,
     * which loads reqURL.
     */
    public void newSubView(String reqURL) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSubView", true);
        bundle.putBoolean("isHomeView", false);
        bundle.putString("reqURL", reqURL);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void MainViewLoadUrl(String reqUrl) {
        webView.loadUrl(reqUrl);
    }

    /**
     * 添加要打印的文字和条码，isStart为真时建立蓝牙连接并开始打印
     */
    void btPrintTextAndBar(String textToPrint, String barcode, Boolean isStart, Boolean isTwoDim, int fontSize, int lineSpace, int align) {
        // Entries are added after anything already queued, since btArray is not cleared here.
        // Example: "?0?Line1" then "?1?Line2" queue both lines, and the second link starts one
        // print of both.
        int barcodeType = 0;
        // Nothing is queued or printed when both are empty.
        if (textToPrint.equals("") && barcode.equals("")) {
            Toast toast = Toast.makeText(MainActivity.this, "蓝牙打印数据为空，打印取消！", Toast.LENGTH_SHORT);
            //显示Toast
            toast.show();
            return;
        }
        // The format entry goes first so printAllData applies size, alignment and spacing before
        // the text and barcode.
        addPrintFormat(fontSize, lineSpace, align);
        if (!textToPrint.equals("")) {
            addPrintText(textToPrint);
        }
        if (!barcode.equals("")) {
            if (isTwoDim) {
                // barcodeType 1 makes addPrintBarcode store type 3 (QR); 0 stores type 2
                // (barcode).
                barcodeType = 1;
            }
            addPrintBarcode(barcode, barcodeType);
        }
        if (isStart) {
            try {
                btPrintIni();
                // With no service yet (no adapter, or Bluetooth off and waiting for the user),
                // nothing more happens here; when Bluetooth is enabled, onActivityResult resumes
                // at btPrintSetup while data is queued.
                if (mService != null) {
                    if (mService.getState() == BluetoothService.STATE_CONNECTED) { //已连接
                        printAllData();
                    } else {
                        // Not connected: the device list opens, and the later STATE_CONNECTED
                        // message leads to isPrintOut, which asks before printing.
                        btPrintSetup();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 蓝牙打印初始设置
     */
    void btPrintIni() {
        //如果Android设备没有蓝牙模块，则系统会返回null
        try {
            // Three outcomes: no adapter gives a toast, a disabled adapter asks the user to enable
            // it, and an enabled one gets a service if none exists yet.
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //设备不支持蓝牙连接
        if (mBluetoothAdapter == null) {
            Toast.makeText(MainActivity.this, "蓝牙不可用！", Toast.LENGTH_LONG).show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            //如果蓝牙没有打开，则弹出对话框要求用户打开蓝牙,参数REQUEST_ENABLE_BT常量，返回码 onActivityResult()会接收到该结果码
            try {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The service is created once and reused by later print requests.
            if (mService == null) {
                init();
            }
        }
    }

    /**
     * 蓝牙打印设置
     */
    void btPrintSetup() {
        // The device list opens only once a service exists, which means Bluetooth was found
        // enabled.
        btPrintIni();
        if (mService != null) {
            // Launch the DeviceListActivity to see devices and do scan
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        }
    }

    /**
     * 添加打印的文字
     */
    void addPrintText(String str) {
        // Each text entry ends in a newline so the next entry starts on a new line; "abc" is
        // queued as "abc\n".
        if (!str.endsWith("\n")) {
            str = str + "\n";
        }
        btArray.add(new BTData(0, str));  //0--文字
    }

    /**
     * 蓝牙打印数据测试
     */
    void btPrintTest() {
        // Clearing first drops any pending user data, so the printer receives only the sample
        // ticket: two centered headings at sizes 2 and 3, a left-aligned body at size 2, and a
        // barcode.
        btArray.clear();
        //测试打印参数设置
        addPrintFormat(2, 28, 1);
        String str = "示例打印商户";
        addPrintText(str);
        addPrintFormat(3, 28, 1);
        str = "销售单";
        addPrintText(str);
        String textToPrint = "流行衣服          1件    100元\n流行衣服          1件    100元\n流行衣服          1件    100元\n流行衣服          1件    100元\n流行衣服          1件    100元\n数量合计:5件  金额合计:500.00元\n打印日期:****年**月**日\n欢迎再次光临，谢谢！\n";
        String barcode = "123456789012";
        //测试打印数据
        addPrintFormat(2, 28, 0);
        addPrintText(textToPrint);
        //打印条形码
        addPrintBarcode(barcode, 0);
        //蓝牙打印初始设置
        btPrintIni();
        if (mService != null) {
            if (mService.getState() == BluetoothService.STATE_CONNECTED) { //已连接
                printAllData();
            } else {
                btPrintSetup();
            }
        }
    }

    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    // Debugging
    private static final boolean D = true;
    public static final String TOAST = "toast";
    // Intent request codes
    private static final int REQUEST_CODE_PERMISSION = 0x110;
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    @Override
    public void onStart() {
        super.onStart();
        if (D)
            Log.e(TAG, "++ ON START ++");
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (D)
            Log.e(TAG, "+ ON RESUME +");
        // Only an existing service in STATE_NONE is started again.
        if (mService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (mService.getState() == BluetoothService.STATE_NONE) {
                // Start the Bluetooth chat services
                mService.start();
            }
        }
    }

    /**
     * mHandler, created on the main thread, is passed so the service's state and device-name
     * messages arrive on the UI thread.
     */
    private void init() {
        Log.d(TAG, "setupChat()");
        try {
            // Initialize the BluetoothService to perform bluetooth connections
            mService = new BluetoothService(this, mHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (D)
            Log.e(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (D)
            Log.e(TAG, "-- ON STOP --");
    }

    // The Handler that gets information back from the BluetoothService
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    if (D)
                        Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case BluetoothService.STATE_CONNECTED: //已连接
                            isPrintOut();
                            break;
                    }
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    break;
            }
        }
    };

    /**
     * Empty queue does nothing; an unconnected service drops the queue. Otherwise the printer is
     * reset, each entry is written in order, two line feeds follow, and the queue is cleared.
     * Barcode and QR entries are written the same way as text, through sendMessage.
     */
    private void printAllData() {
        if (btArray.isEmpty()) {
            return;
        }
        if (mService.getState() != BluetoothService.STATE_CONNECTED) { //未连接
            btArray.clear();
            return;
        }
        try {
            setBTIni();
            for (BTData item : btArray) {
                switch (item.btType) {
                    case 0: //文字
                        sendMessage(item.text);
                        break;
                    case 2: //条形码
                        sendMessage(item.text);
                        break;
                    case 3: //二维码
                        sendMessage(item.text);
                        break;
                    // Each setting has its own try, so a failed write of one still lets the other
                    // two be sent.
                    case 1: //打印格式
                        try {
                            setBTFontSize(item.fontSize);
                        } catch (Exception e) {

                        }
                        try {
                            setBTAlign(item.align);
                        } catch (Exception e) {

                        }
                        try {
                            setBTLineSpace(item.lineSpace);
                        } catch (Exception e) {

                        }
                        break;
                }
            }
            //最后需要换两行
            setBTNewLine();
            setBTNewLine();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The queue is cleared even when an exception stopped the loop part way.
        btArray.clear();
    }

    /**
     * 打印初始化
     */
    private void setBTIni() {
        byte[] send;
        send = new byte[2];
        send[0] = 0x1B;
        send[1] = 0x40;
        mService.write(send);
    }

    /**
     * 打印机换行
     */
    private void setBTNewLine() {
        byte[] send;
        send = new byte[1];
        send[0] = 0x0A;
        mService.write(send);
    }

    /**
     * 添加打印格式
     */
    private void addPrintFormat(int fontSize, int lineSpace, int align) {
        // Sizes of 1 or less are raised to 2, so a queued format never carries 1 or less. Example:
        // the link default "1" is queued as 2.
        if (fontSize <= 1) {
            fontSize = 2;
        }
        btArray.add(new BTData(fontSize, align, lineSpace));
    }

    /**
     * 添加打印条码[二维码,条形码]
     */
    private void addPrintBarcode(String barCode, int iType) {
        //iType == 0,普通条形码，否则是二维码
        btArray.add(new BTData((iType == 0 ? 2 : 3), barCode));
    }

    /**
     * 打印机行距设置
     *
     * @param iSpace 行距，限制在 0--96 之间
     */
    private void setBTLineSpace(int iSpace) {
        // Example: 120 is clamped to 96 and -5 to 0; the default 28 is sent unchanged.
        if (iSpace < 0) {
            iSpace = 0;
        } else if (iSpace > 96) {
            iSpace = 96;
        }
        byte[] send = new byte[3];
        send[0] = 0x1B;
        send[1] = 0x33;
        send[2] = (byte) iSpace;
        mService.write(send);
    }

    /**
     * 打印机文本对齐设置
     *
     * @param iAlign 对齐方式 0--左对齐，1--居中，2--右对齐
     */
    private void setBTAlign(int iAlign) {
        // Anything below 1 becomes 0 and anything above 1 becomes 2. Example: 5 becomes 2, -1
        // becomes 0, and 1 stays 1.
        if (iAlign < 1) {
            iAlign = 0;
        } else if (iAlign > 1) {
            iAlign = 2;
        }
        byte[] send = new byte[3];
        send[0] = 0x1B;
        send[1] = 0x61;
        send[2] = (byte) iAlign;
        mService.write(send);
    }

    /**
     * 设置打印机字体大小
     *
     * @param iFontSize 1--小号, 2--中号, 大于2--大号; 小于1时不设置
     */
    private void setBTFontSize(int iFontSize) {
        // Example: 3 gives iFont 0 and iSize 1, while 2 gives 0 and 0; both values are always
        // written, one command after the other.
        if (iFontSize < 1) {
            return;
        }
        int iFont, iSize;
        iFont = 0;
        iSize = 0;
        if (iFontSize == 1) {
            iFont = 1;
            iSize = 0;
        } else if (iFontSize == 2) {
            iFont = 0;
            iSize = 0;
        } else if (iFontSize > 2) {
            iFont = 0;
            iSize = 1;
        }
        try {
            byte[] send = new byte[3];
            send[0] = 0x1B;
            send[1] = 0x4D;                 //ESC M n
            send[2] = (byte) iFont;
            mService.write(send);

            //字号命令 GS ! n
            send = new byte[3];
            send[0] = 0x1D;
            send[1] = 0x21;
            send[2] = (byte) (iSize);
            mService.write(send);
        } catch (Exception e) {

        }
    }

    /**
     * 将以空格分隔的十六进制字符串转为字节数组
     */
    public static byte[] hexStringToBytes(String hexString) {
        // Only the first two characters of each space-separated token are read. Example: "0a ff"
        // gives {10, -1}; a one-character token or an empty string throws
        // ArrayIndexOutOfBoundsException.
        String[] hexStrings = hexString.toLowerCase().split(" ");
        final byte[] byteArray = new byte[hexStrings.length];
        for (int i = 0; i < hexStrings.length; i++) {
            char[] hexCharArray = hexStrings[i].toCharArray();
            byteArray[i] = (byte) (charToByte(hexCharArray[0]) << 4 | charToByte(hexCharArray[1]));
        }
        return byteArray;
    }

    private static byte charToByte(char c) {
        // The caller lowercases first, so 'A' and 'a' both give 10; a character outside the digit
        // string gives -1.
        return (byte) "0123456789abcdef".indexOf(c);
    }

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    private void sendMessage(String message) {
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothService to write
            byte[] send;
            try {
                // GB2312 encodes Chinese text into bytes for the printer; if the charset is not
                // available the platform default is used. An empty message writes nothing.
                send = message.getBytes("GB2312");
            } catch (Exception e) {
                send = message.getBytes();
            }
            mService.write(send);
        }
    }

    /**
     * Three switches run one after another on every result: first the photo request codes, then
     * the result code for scans, then the Bluetooth request codes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (D)
            Log.d(TAG, "onActivityResult " + resultCode);
        try {
            switch (requestCode) {
                case PickPhotoUtil.REQUEST_TAKE_PHOTO: //拍照结果
                    takePhotoResult(resultCode);
                    break;
                case PickPhotoUtil.REQUEST_PICK_PHOTO: //选择图片结果
                    pickPhotoResult(resultCode, data);
                    break;
                case 274: //选择图片结果
                    pickPhotoResult(resultCode, data);
                    break;
                case PickPhotoUtil.REQUEST_CANCEL: //取消选择
                    cancelFilePathCallback();
                    break;
            }
            // This check is keyed only on the result code, so any OK result that carries data
            // reaches it; without a "result" extra the else branch ends continuous scanning.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    //获取扫描成功后的返回值
                    if (data != null) {
                        String sResult = data.getExtras().getString("result");
                        //接受值不为空时
                        if (_callFunc != null && isJsFunctionName(_callFunc) && sResult != null) {
                            //转义后作为JS字符串参数，组成调用页面JS函数的语句
                            String safeResult = sResult.replace("\\", "\\\\").replace("'", "\\'")
                                    .replace("\n", "\\n").replace("\r", "\\r");
                            // Example: _callFunc "app.onScan" and result "it's" give the URL
                            // javascript:app.onScan('it\'s');.
                            sResult = String.format("javascript:%s('%s');", _callFunc, safeResult);
                            try {
                                webView.loadUrl(sResult);

                                // Continuous mode reopens the scanner with the same callback after
                                // each delivered result.
                                if (!isScanStop) {
                                    setupCamera(true, _callFunc);
                                }
                            } catch (Exception e) {
                                System.out.println(e.getMessage());
                            }
                        } else {
                            isScanStop = true;
                        }
                    }
                    break;
            }
            switch (requestCode) {
                case REQUEST_CONNECT_DEVICE:   //连接设备结果
                    // When DeviceListActivity returns with a device to connect
                    if (resultCode == Activity.RESULT_OK) {
                        // Get the device MAC address
                        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                        // Check Device MAC address
                        if (BluetoothAdapter.checkBluetoothAddress(address)) {
                            //Get the BlueToothDevice object
                            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                            // Attempt to connect to the device
                            mService.connect(device);
                        }
                    }
                    break;
                case REQUEST_ENABLE_BT:
                    // When the request to enable Bluetooth returns
                    if (resultCode == Activity.RESULT_OK) {
                        // Bluetooth is now enabled, so set up
                        init();
                        // Data queued before Bluetooth was enabled continues to device selection
                        // without a new request from the page.
                        if (!btArray.isEmpty()) {
                            btPrintSetup();
                        }
                    } else {
                        // User did not enable Bluetooth or an error occurred
                        Log.d(TAG, "BT not enabled");
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否为页面JS函数名（标识符，可用点号连接）
     */
    private static boolean isJsFunctionName(String name) {
        // Examples: "onScan" and "app.scan_1" match; "1x", "a()" and the empty string do not.
        return name.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    }

    DialogInterface.OnClickListener listenerIsPrint = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:// "确认"按钮开始打印
                    // With an empty queue the dialog offered a test print, so btPrintTest queues
                    // the sample ticket; otherwise the queued data is printed.
                    if (btArray.isEmpty()) {
                        btPrintTest();
                    } else {
                        printAllData();
                    }
                    break;
                // Declining discards the queued data, so the next print starts from an empty
                // queue.
                case AlertDialog.BUTTON_NEGATIVE:// "取消"按钮清空打印数据
                    btArray.clear();
                    break;
                default:
                    break;
            }
        }
    };

    void isPrintOut() {
        AlertDialog printDialog = new AlertDialog.Builder(this).create();
        printDialog.setTitle("提示");
        // An empty queue turns the prompt into a test-print offer; otherwise it asks to print the
        // queued ticket.
        if (btArray.isEmpty()) {
            printDialog.setMessage("已连接【" + mConnectedDeviceName.toString() + "】,\n要进行打印测试吗？");
        } else {
            printDialog.setMessage("已连接【" + mConnectedDeviceName.toString() + "】，\n确定要立即打印单据吗？");
        }
        printDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", listenerIsPrint);
        printDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", listenerIsPrint);
        printDialog.show();
    }

    /**
     * 申请相机权限
     */
    void initPermissionForCamera() {
        // Permission is requested only when not already granted; the answer arrives in
        // onRequestPermissionsResult with REQUEST_CODE_PERMISSION.
        int flag = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (flag != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is read, since a single permission is requested. A denial is
        // requested again while the system still allows asking; after "don't ask again" only a
        // toast is shown.
        if (REQUEST_CODE_PERMISSION == requestCode && grantResults.length > 0) {
            switch (grantResults[0]) {
                case PackageManager.PERMISSION_DENIED:
                    //用户拒绝权限，未选择不再询问时再次申请
                    boolean isSecondRequest = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CAMERA);
                    if (isSecondRequest) {
                        //再次调用权限
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION);
                    } else {
                        //用户拒绝权限并且开启不再询问
                        Toast.makeText(MainActivity.this, "拍照权限被禁用，请在权限管理修改", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    private void pickPhotoResult(int resultCode, Intent data) {
        // The array callback is answered first; the single-Uri callback only when the array one is
        // null. A cancel or missing Uri passes null and clears that field.
        if (PickPhotoUtil.mFilePathCallback != null) {
            Uri uri = null;
            if (data != null && resultCode == RESULT_OK) {
                uri = data.getData();
            }
            if (uri != null) {
                // The picked content Uri is turned into a file path and then a file Uri before
                // being handed to the page; the path is also stored in PickPhotoUtil.photoPath.
                String photoPath = GetPathFromUri4kitkat.getPath(MainActivity.this, uri);
                Uri localUri = Uri.fromFile(new File(photoPath));
                PickPhotoUtil.mFilePathCallback.onReceiveValue(new Uri[]{localUri});
                PickPhotoUtil.photoPath = photoPath;
                Log.d(TAG, "onActivityResult: " + photoPath);
            } else {
                PickPhotoUtil.mFilePathCallback.onReceiveValue(null);
                PickPhotoUtil.mFilePathCallback = null;
            }
        } else if (PickPhotoUtil.mFilePathCallback4 != null) {
            Uri uri = null;
            if (data != null && resultCode == RESULT_OK) {
                uri = data.getData();
            }
            if (uri != null) {
                String photoPath = GetPathFromUri4kitkat.getPath(MainActivity.this, uri);
                Uri localUri = Uri.fromFile(new File(photoPath));
                PickPhotoUtil.mFilePathCallback4.onReceiveValue(localUri);
                Log.d(TAG, "onActivityResult: " + photoPath);
            } else {
                PickPhotoUtil.mFilePathCallback4.onReceiveValue(null);
                PickPhotoUtil.mFilePathCallback4 = null;
            }
        }
    }

    private void takePhotoResult(int resultCode) {
        // No data intent is read here: the photo is taken from the path already stored in
        // PickPhotoUtil.photoPath, and the callbacks are checked in the same order as in
        // pickPhotoResult.
        if (PickPhotoUtil.mFilePathCallback != null) {
            if (resultCode == RESULT_OK) {
                String photoPath = PickPhotoUtil.photoPath;
                Uri localUri = Uri.fromFile(new File(photoPath));
                PickPhotoUtil.mFilePathCallback.onReceiveValue(new Uri[]{localUri});
                Log.d(TAG, "onActivityResult: " + photoPath);
            } else {
                PickPhotoUtil.mFilePathCallback.onReceiveValue(null);
                PickPhotoUtil.mFilePathCallback = null;
            }
        } else if (PickPhotoUtil.mFilePathCallback4 != null) {
            if (resultCode == RESULT_OK) {
                String photoPath = PickPhotoUtil.photoPath;
                Uri localUri = Uri.fromFile(new File(photoPath));
                PickPhotoUtil.mFilePathCallback4.onReceiveValue(localUri);
                Log.d(TAG, "onActivityResult: " + photoPath);
            } else {
                PickPhotoUtil.mFilePathCallback4.onReceiveValue(null);
                PickPhotoUtil.mFilePathCallback4 = null;
            }
        }
    }

    private void cancelFilePathCallback() {
        // The single-Uri callback is checked first here, and only one callback is answered with
        // null and cleared.
        if (PickPhotoUtil.mFilePathCallback4 != null) {
            PickPhotoUtil.mFilePathCallback4.onReceiveValue(null);
            PickPhotoUtil.mFilePathCallback4 = null;
        } else {
            if (PickPhotoUtil.mFilePathCallback != null) {
                PickPhotoUtil.mFilePathCallback.onReceiveValue(null);
                PickPhotoUtil.mFilePathCallback = null;
            }
        }

    }
}
