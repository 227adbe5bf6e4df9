package com.evvazo.javacoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jsoup.Jsoup;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest extends StubServerTest {
    private final AtomicInteger listRequests = new AtomicInteger();

    /** HttpURLConnection asks the default ResponseCache before each request, which counts the list's. */
    @Before
    public void countRequests() {
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                if (uri.getPath().endsWith(".json")) {
                    listRequests.incrementAndGet();
                }
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection conn) {
                return null;
            }
        });
    }

    @After
    public void stopCounting() {
        ResponseCache.setDefault(null);
    }

    // 23 videos, 5 on a page, 10 in a request: pages 1-2, 3-4 and 5 come from three requests.
    private Activity open(String file, int maxcount) throws Exception {
        Intent intent = new Intent().setClassName("com.evvazo.javacoder", VideoListActivity.class.getName())
                .putExtra("url", SITE + file).putExtra("arg", "user=javacoder")
                .putExtra("count", 5).putExtra("section", 10).putExtra("maxcount", maxcount);
        return start(intent);
    }

    private Activity firstPage() throws Exception {
        Activity a = open("videos.json", 0);
        waitUntil(() -> page(a).equals("1/5"));
        return a;
    }

    private static String page(Activity a) {
        return ((Button) a.findViewById(R.id.btn_page)).getText().toString();
    }

    private static View row(Activity a, int position) {
        ListView lv = a.findViewById(R.id.lv);
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String title(Activity a, int position) {
        return ((TextView) row(a, position).findViewById(R.id.tv_title)).getText().toString();
    }

    private static int rows(Activity a) {
        return ((ListView) a.findViewById(R.id.lv)).getAdapter().getCount();
    }

    private static boolean loading(Activity a) {
        return a.findViewById(R.id.ll_loading).getVisibility() == View.VISIBLE;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Clicks and waits for the page, asserting whether the move asked the server again. */
    private static void move(Activity a, int id, String expected, boolean request) throws Exception {
        click(a, id);
        assertEquals(request, loading(a));
        waitUntil(() -> page(a).equals(expected) && !loading(a));
    }

    @Test
    public void showsFirstPage() throws Exception {
        Activity a = firstPage();
        assertEquals(1, listRequests.get());
        assertEquals(5, rows(a));
        View row = row(a, 0);
        assertEquals("Java教程1：Java简介与环境搭建", title(a, 0));
        assertEquals("2026-01-01 20:00:00", ((TextView) row.findViewById(R.id.tv_date)).getText().toString());
        assertEquals(SITE + "img/thumb1.png", url((NetworkImageView) row.findViewById(R.id.iv)));
        assertEquals("Java教程5：条件语句", title(a, 4));
    }

    @Test
    public void pagesThroughSections() throws Exception {
        Activity a = firstPage();
        click(a, R.id.btn_pre);
        assertEquals("已经是第一页", ShadowToast.getTextOfLatestToast());

        move(a, R.id.btn_next, "2/5", false);
        assertEquals("Java教程6：循环语句", title(a, 0));
        move(a, R.id.btn_next, "3/5", true);
        assertEquals("Java教程11：封装", title(a, 0));
        move(a, R.id.btn_next, "4/5", false);
        move(a, R.id.btn_next, "5/5", true);
        assertEquals(3, rows(a));
        assertEquals("Java教程23：网络编程", title(a, 2));
        click(a, R.id.btn_next);
        assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());
        assertEquals("5/5", page(a));

        move(a, R.id.btn_pre, "4/5", true);
        assertEquals(5, rows(a));
        assertEquals("Java教程16：内部类", title(a, 0));
        move(a, R.id.btn_pre, "3/5", false);
        assertEquals("Java教程11：封装", title(a, 0));
    }

    @Test
    public void dialogGoesToChosenPage() throws Exception {
        Activity a = firstPage();
        click(a, R.id.btn_page);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner sp = dialog.findViewById(R.id.sp_page);
        assertEquals(5, sp.getCount());
        dialog.findViewById(R.id.btn_last).performClick();
        assertEquals(4, sp.getSelectedItemPosition());
        dialog.findViewById(R.id.btn_first).performClick();
        assertEquals(0, sp.getSelectedItemPosition());

        sp.setSelection(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> page(a).equals("4/5") && !loading(a));
        assertEquals("Java教程16：内部类", title(a, 0));
    }

    @Test
    public void maxcountCapsPages() throws Exception {
        Activity a = open("videos.json", 12);
        waitUntil(() -> page(a).equals("1/3"));
        move(a, R.id.btn_next, "2/3", false);
        move(a, R.id.btn_next, "3/3", true);
        assertEquals(2, rows(a));
        click(a, R.id.btn_next);
        assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noAnswerEmptyListOrNoJsonShowNoData() throws Exception {
        stopServer();
        Activity a = open("videos.json", 0);
        waitUntil(() -> a.findViewById(R.id.ll_result).getVisibility() == View.VISIBLE);
        assertEquals("查询不到相关数据！", ((TextView) a.findViewById(R.id.tv_result)).getText().toString());
        assertEquals("网速不给力哦！", ShadowToast.getTextOfLatestToast());

        startServer();
        ShadowToast.reset();
        Activity empty = open("empty.json", 0);
        waitUntil(() -> empty.findViewById(R.id.ll_result).getVisibility() == View.VISIBLE);
        assertEquals("查询不到相关数据！", ((TextView) empty.findViewById(R.id.tv_result)).getText().toString());
        assertNull(ShadowToast.getLatestToast());

        Activity page = open("article.html", 0);//回答的不是JSON
        waitUntil(() -> page.findViewById(R.id.ll_result).getVisibility() == View.VISIBLE);
        assertEquals("查询不到相关数据！", ((TextView) page.findViewById(R.id.tv_result)).getText().toString());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void tappingRowPlaysVideo() throws Exception {
        Activity a = firstPage();
        ListView lv = a.findViewById(R.id.lv);
        lv.performItemClick(row(a, 1), 1, 1);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("v02", intent.getStringExtra("vid"));

        Activity play = start(intent);
        String url = shadowOf(web(play)).getLastLoadedUrl();
        assertEquals(SITE + "play?vid=v02", url);
        assertEquals("Java教程2：第一个Java程序", Jsoup.connect(url).get().select("h1").text());
    }
}
