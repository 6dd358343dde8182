/*
 * Keeps every MainActivity in the order it was opened, so the app can close pages from the top
 * down to a chosen page. It also remembers the latest non-sub page as the manage page and the
 * latest home page. Both remove-until methods pop pages off the end of the list and then, if a URL
 * is given, load it in the page that stays. exitApp either lets the manage page exit or closes
 * every page itself.
 */
package cn.gov.renmebex.app;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序类，按打开顺序保存所有页面(MainActivity)
 */
public class GWXFApp extends Application {
    private List<MainActivity> activityList = new ArrayList<MainActivity>();
    //管理页面（根页面）
    public MainActivity rootActivity = null;
    //首页
    public MainActivity webhomeActivity = null;

    /**
     * A later non-sub page replaces an earlier rootActivity, so the field points at the most
     * recently added one; webhomeActivity works the same way.
     */
    public void addActivity(MainActivity activity) {
        activityList.add(activity);
        if (!activity.isSubView) {
            rootActivity = activity;
        }
        if (activity.isHomeView) {
            webhomeActivity = activity;
        }
    }

    public void removeActivity(MainActivity activity) {
        activityList.remove(activity);
        if (activity == webhomeActivity) {
            webhomeActivity = null;
        }
        if (activity == rootActivity) {
            rootActivity = null;
        }
    }

    /**
     * 关闭首页之上的页面，url不为空时在首页中加载
     */
    public void removeAllAndUntilHomeView(String url) {
        MainActivity home = webhomeActivity;
        removeAllAndUntil(home);
        if (home != null && url != null && !url.isEmpty()) {
            home.MainViewLoadUrl(url);
        }
    }

    /**
     * 关闭管理页面之上的页面，url不为空时在管理页面中加载
     */
    public void removeAllAndUntilManageView(String url) {
        MainActivity root = rootActivity;
        removeAllAndUntil(root);
        if (root != null && url != null && !url.isEmpty()) {
            root.MainViewLoadUrl(url);
        }
    }

    //从最上层开始关闭页面，直到activity（不关闭activity本身）
    private void removeAllAndUntil(MainActivity activity) {
        // Passing null, or a page not in the list, closes every page because no entry ever
        // matches. Removing each page before finish shrinks the list, so the loop ends.
        while (!activityList.isEmpty() && activityList.get(activityList.size() - 1) != activity) {
            MainActivity top = activityList.get(activityList.size() - 1);
            removeActivity(top);
            top.finish();
        }
    }

    /**
     * 退出程序：由管理页面清除缓存，再关闭所有页面
     */
    public void exitApp() {
        if (rootActivity != null) {
            rootActivity.Exit();
        } else {
            onTerminate();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        removeAllAndUntil(null);
    }
}
