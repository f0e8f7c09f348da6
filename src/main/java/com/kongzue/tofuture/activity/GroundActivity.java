/*
 * Shows a pull-to-refresh list of letters fetched from a server, and switches the window to full
 * screen once the list is scrolled past a threshold. initViews binds the views that initDatas and
 * setEvent then use, so it must run before them. initGroundDatas is the one load path: the first
 * load, the swipe gesture and the adapter's refresh button all call it, and each successful
 * response rebuilds the rows and creates a new adapter. Its scroll listener estimates the offset
 * with getScrollY and toggles the full-screen flag through setFullScreen.
 */
package com.kongzue.tofuture.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.kongzue.tofuture.R;
import com.kongzue.tofuture.adapter.GroundAdapter;
import com.kongzue.tofuture.listener.ResponseListener;
import com.kongzue.tofuture.util.BaseActivity;
import com.kongzue.tofuture.util.HttpRequest;
import com.kongzue.tofuture.util.Parameter;
import com.kongzue.tofuture.util.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroundActivity extends BaseActivity {
    private SwipeRefreshLayout idSwipeLy;
    private ListView listPublic;
    private LinearLayout boxBody;

    /**
     * Row maps for GroundAdapter: one header with type 1, then one type 0 row per letter holding
     * "time" and "text", then a footer with type 2.
     */
    private List<Map<String, Object>> datas;
    private GroundAdapter groundAdapter;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_ground);
    }

    @Override
    public void initViews() {
        boxBody = findViewById(R.id.box_body);
        idSwipeLy = findViewById(R.id.id_swipe_ly);
        listPublic = findViewById(R.id.list_public);
    }

    @Override
    public void initDatas() {
        // The spinner is shown before the request is sent, and the response callback hides it
        // whatever the outcome.
        idSwipeLy.setRefreshing(true);

        initGroundDatas();

        // Top padding equal to the status bar height makes the first row start below the status
        // bar area.
        int statusBarHeight = getStatusBarHeight();
        listPublic.setPadding(0, statusBarHeight, 0, 0);

    }

    /**
     * Posts the device's ANDROID_ID as the "imei" parameter. On success it swaps in an adapter
     * over freshly built rows; on failure the current rows stay and a toast explains why.
     */
    private void initGroundDatas() {
        final String imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Preferences.getInstance().getPreferencesToString(me, "cache", "email");
        HttpRequest.getInstance(me).postRequest("http://api.example/index.php/home/Future/show_envelope", new Parameter().add("imei", imei), new ResponseListener() {
            @Override
            public void onResponse(JSONObject main, Exception error) {
                idSwipeLy.setRefreshing(false);
                // A non-null error means the request failed, and main is not read.
                if (error == null) {
                    datas = new ArrayList<>();
                    log("Ground>>>" + main.toString());
                    try {
                        // A status other than 0 shows the server's msg text instead of rows.
                        if (main.getInt("status") == 0) {
                            JSONArray list = main.getJSONArray("data");
                            // An empty data array builds no adapter, so the rows shown before stay
                            // on screen. For three letters the list gets five rows: header, three
                            // letters, footer.
                            if (list.length() > 0) {
                                Map<String, Object> topView = new HashMap<String, Object>();
                                topView.put("type", 1);
                                datas.add(topView);

                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject item = list.getJSONObject(i);
                                    Map<String, Object> m = new HashMap<String, Object>();
                                    // The label wraps send_time, so a send_time of 2025 shows as
                                    // 寄往2025年.
                                    m.put("time", "寄往" + item.getString("send_time") + "年");
                                    m.put("text", item.getString("content"));
                                    m.put("type", 0);

                                    datas.add(m);
                                }

                                Map<String, Object> endView = new HashMap<String, Object>();
                                endView.put("type", 2);
                                datas.add(endView);

                                if (!datas.isEmpty()) {
                                    groundAdapter = new GroundAdapter(me, datas);
                                    groundAdapter.setOnRefreshButtonClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Taps while a load is running are ignored. Otherwise
                                            // the spinner starts and the reload follows one second
                                            // later, and it is skipped if the activity has been
                                            // destroyed by then.
                                            if (!idSwipeLy.isRefreshing()) {
                                                idSwipeLy.setRefreshing(true);
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (!isDestroyed()) {
                                                            initGroundDatas();
                                                        }
                                                    }
                                                }, 1000);
                                            }
                                        }
                                    });
                                    listPublic.setAdapter(groundAdapter);
                                }
                            }
                        } else {
                            toast(main.getString("msg"));
                        }
                    } catch (Exception e) {
                        toast("数据错误，加载失败");
                        e.printStackTrace();
                    }
                } else {
                    toast("网络异常，加载失败");
                }
            }
        });

        // A new listener is installed on each call and replaces the previous one, so its record
        // map starts empty after every load.
        listPublic.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mCurrentfirstVisibleItem = 0;
            private SparseArray recordSp = new SparseArray(0);


            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mCurrentfirstVisibleItem = firstVisibleItem;
                View firstView = view.getChildAt(0);

                if (null != firstView) {
                    // Keeps the latest height and top of the row at each first-visible position,
                    // reusing that position's record when one exists.
                    ItemRecord itemRecord = (ItemRecord) recordSp.get(firstVisibleItem);
                    if (null == itemRecord) itemRecord = new ItemRecord();
                    itemRecord.height = firstView.getHeight();
                    itemRecord.top = firstView.getTop();
                    recordSp.append(firstVisibleItem, itemRecord);
                    int h = getScrollY();
                    log(BaseActivity.px2dip(me, h));
                    // Above the value dip2px gives for 75 the window goes full screen; at or below
                    // it the flag is cleared.
                    if (h > BaseActivity.dip2px(me, 75)) {
                        setFullScreen(true);
                    } else {
                        setFullScreen(false);
                    }
                }
            }
        });
    }

    private boolean isFullScreen;

    /**
     * isFullScreen mirrors the window flag, so setAttributes runs only when the state actually
     * changes and not on every scroll callback.
     */
    private void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            if (!isFullScreen) {
                isFullScreen = true;
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attrs);
            }
        } else {
            if(isFullScreen){
                isFullScreen = false;
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setAttributes(attrs);
            }
        }
    }

    /**
     * Estimates how far the list has scrolled by assuming every row is as tall as the first
     * visible child. With first position 2, row height 300 and top -50 it returns 50 + 2 * 300 =
     * 650. It returns 0 when no child is laid out yet.
     */
    public int getScrollY() {
        View c = listPublic.getChildAt(0);
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = listPublic.getFirstVisiblePosition();
        int top = c.getTop();
        return -top + firstVisiblePosition * c.getHeight();
    }

    private void initTestDatas() {
        datas = new ArrayList<>();
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("time", "寄往2025年");
        m.put("text", "五年前的我 一定要好好加油\n五年后的我 一定要幸福满满");
        datas.add(m);

        Map<String, Object> m2 = new HashMap<String, Object>();
        m2.put("time", "寄往2019年");
        m2.put("text", "首先说声生日快乐吧。\n期末考排名多少呢？\n不能放弃啊，郑裕彤中学是初中三年以来最想达到的梦想。\n每天坚持给金南俊写一句情话，你爱的很深沉。\n愿你，七月或八月的某一天，能拿着郑中的录取通知书骄傲的站在他面前。\n说你做到了。\n要是拿到，就疯一回吧。\n考上均中也没关系。\n不代表你要过三流的人生。\n好好学习。\n希望你能做你一直想去做的rapper.\n给我最爱的林晓雨小姐。");
        datas.add(m2);

        Map<String, Object> m3 = new HashMap<String, Object>();
        m3.put("time", "寄往2020年");
        m3.put("text", "乖乖，今天，我也许永远也没法回家啦，你要乖乖的\n" +
                "我爱你，但是因为在部队身不由己");
        datas.add(m3);

        Map<String, Object> m4 = new HashMap<String, Object>();
        m4.put("time", "寄往2021年");
        m4.put("text", "给明年的自己\n" +
                "\n" +
                "我知道这天不是自己的生日但懒得选个特别的日期了，明年的你还喜欢着那个人吗？\n" +
                "\n" +
                "喜欢亦或者不喜欢可能都是好事，我想着如果哪天她自己能独立了就好了，这样就不用依靠别人了。但我知道，我不舍得。这段时间的我有点颓废，总有奇怪的想法。突然不知道写些什么，马上就要毕业啦舍不得大家，虽然最后会互相连名字都不记得。不要让人瞧不起呀，未来的自己。\n" +
                "\n" +
                "希望明年的自己身体健康啦，不要不开心下去。23333人嘛开心就好\n" +
                "\n" +
                "不知道明年有没有考到自己喜欢的学校呢，呐........有勇气的话告白吧\n" +
                "\n" +
                "加油，未来的自己");
        datas.add(m4);
    }

    @Override
    public void setEvent() {
        // Pull-to-refresh uses the same load path as the first load and the adapter's refresh
        // button.
        idSwipeLy.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initGroundDatas();
            }
        });
    }

    /**
     * Closes with the hold/back transition when the parsed SDK level is above 5.
     */
    @Override
    public void onBackPressed() {
        finish();
        if (Integer.valueOf(Build.VERSION.SDK) > 5) {
            overridePendingTransition(R.anim.hold, R.anim.back);
        }
    }

    /**
     * Height and top of a first-visible row, stored per position by the scroll listener.
     */
    class ItemRecord {
        int height = 0;
        int top = 0;
    }
}
