/*
 * Shows a paged list of videos fetched as JSON from the URL passed in the intent, and opens
 * PlayVideoActivity for a tapped row. The server is asked for 'section' items at a time, at page
 * index 'sectionno', while the list shows 'count' rows per page, so each fetched section covers
 * section/count pages. Paging inside a section just re-binds the adapter to the held lists;
 * crossing a section edge calls getData() again. getData() runs the request on a new thread,
 * stores the items in lists and the totals in fields, then posts ID_GET or ID_ERR to the handler,
 * which updates the views on the main thread.
 */
package com.evvazo.javacoder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvazo.utils.BitmapCache;
import com.evvazo.utils.Utils;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListActivity extends Activity {
    private Button btn_pre, btn_next, btn_page;
    private LinearLayout ll_loading, ll_result;
    private TextView tv_result;
    private RelativeLayout ll_main, rl_bottom;
    private ListView lv;
    /**
     * Message codes the loader thread posts to handler.
     */
    private final int ID_ERR = 0, ID_GET = 1;
    private String url, jsonResult, arg;
    private JSONObject jo;
    /**
     * pagenum and sectionno are 1-based: the shown page and the fetched section. count is rows per
     * page, section is items per request, and maxcount caps the total, with 0 meaning no cap.
     * videocount is the server's total after that cap, and pagetotal is ceil(videocount / count).
     */
    private int videocount, pagenum = 1, pagetotal, count, section, sectionno = 1,
            maxcount;
    /**
     * Items of the currently fetched section only, in server order; the adapter maps a page
     * position into it by subtracting section*(sectionno-1).
     */
    private List<JSONObject> lists;
    private ImageLoader iLoader;
    private MyCustomAdapter mAdapter;
    private RequestQueue mQueue;
    /**
     * Kept so that each new toast first cancels the one still showing.
     */
    private Toast toast;

    /**
     * Shared by the loader thread and the main thread. getData() clears it, and once set the
     * loader skips its request and the handler ignores ID_GET.
     */
    private volatile Boolean exitthread = false;   // 退出加载线程的标志

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {           // 接到信息后要实现的处理信息函数
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reached on a network failure, an empty result or an answer that isn't the expected
                // JSON. The toast appears only when no response came back at all; otherwise just the
                // "no data" text is shown.
                case ID_ERR:
                    exitthread = true;
                    if (toast != null) {
                        toast.cancel();
                    }
                    if (jsonResult == null) {
                        toast = Toast.makeText(getApplicationContext(), "网速不给力哦！",
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    ll_loading.setVisibility(View.GONE);
                    ll_main.setVisibility(View.GONE);
                    ll_result.setVisibility(View.VISIBLE);
                    tv_result.setText("查询不到相关数据！");
                    CanClick(true);
                    break;
                case ID_GET:
                    // A result that arrives after onDestroy() is ignored.
                    if (!exitthread) {
                        exitthread = true;
                        btn_page.setText(pagenum + "/" + pagetotal);
                        // Setting the adapter again makes the list re-query getCount and getItem
                        // for the current pagenum and sectionno.
                        lv.setAdapter(mAdapter);

                        // The listener is replaced on each successful load. The tapped item's "id"
                        // goes to PlayVideoActivity as the "vid" extra; if reading it throws, the
                        // activity still starts without that extra.
                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent = new Intent();
                                try {
                                    intent.putExtra("vid", mAdapter.getItem(position).get("id").toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                intent.setClass(VideoListActivity.this, PlayVideoActivity.class);
                                startActivity(intent);
                            }
                        });

                        ll_loading.setVisibility(View.GONE);
                        ll_main.setVisibility(View.VISIBLE);
                        ll_result.setVisibility(View.GONE);
                        rl_bottom.setVisibility(View.VISIBLE);
                        CanClick(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videolist);
        lists = new ArrayList<>();
        // arg is the query string that the request extends with count and page. count, maxcount
        // and section default to 0 when absent, but the paging code divides by count and by
        // section/count, so count must be nonzero and section at least count.
        url = getIntent().getStringExtra("url");
        arg = getIntent().getStringExtra("arg");
        count = getIntent().getIntExtra("count", 0);
        maxcount = getIntent().getIntExtra("maxcount", 0);
        section = getIntent().getIntExtra("section", 0);

        lv = findViewById(R.id.lv);
        ll_loading = findViewById(R.id.ll_loading);
        ll_main = findViewById(R.id.ll_main);
        ll_result = findViewById(R.id.ll_result);
        rl_bottom = findViewById(R.id.rl_bottom);
        tv_result = findViewById(R.id.tv_result);
        btn_pre = findViewById(R.id.btn_pre);
        btn_next = findViewById(R.id.btn_next);
        btn_page = findViewById(R.id.btn_page);

        mQueue = Volley.newRequestQueue(this);

        // This loader is replaced by the one MyCustomAdapter's constructor builds.
        iLoader = new ImageLoader(mQueue, new BitmapCache());

        btn_pre.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (toast != null) {
                    toast.cancel();
                }
                if (pagenum == 1) {
                    toast = Toast.makeText(getApplicationContext(), "已经是第一页",
                            Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    pagenum = pagenum - 1;
                    // Drops the current rows so the list rebuilds them for the new page.
                    lv.removeAllViewsInLayout();
                    // The new page is the last page of the previous section when it is a multiple
                    // of section/count. Example: section=30 and count=10 give 3 pages per section;
                    // going from page 4 to 3, 3 % 3 == 0, so sectionno drops from 2 to 1 and that
                    // section is fetched. Otherwise the held lists already contain the page.
                    if (pagenum % (section / count) == 0) {
                        sectionno = sectionno - 1;
                        getData();
                    } else {
                        btn_page.setText(pagenum + "/" + pagetotal);
                        lv.setAdapter(mAdapter);
                    }
                }

            }
        });
        btn_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (toast != null) {
                    toast.cancel();
                }

                // No next page once this page reaches videocount. Example: videocount=23 and
                // count=10 on page 3 give 30 >= 23.
                if (pagenum * count >= videocount) {
                    toast = Toast.makeText(getApplicationContext(), "已经是最后一页",
                            Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    pagenum = pagenum + 1;
                    lv.removeAllViewsInLayout();
                    // The new page starts a section when the old page number is a multiple of
                    // section/count. Example: section=30 and count=10, going from page 3 to 4,
                    // give 3 % 3 == 0, so sectionno becomes 2 and that section is fetched.
                    if ((pagenum - 1) % (section / count) == 0) {
                        sectionno = sectionno + 1;
                        getData();
                    } else {
                        btn_page.setText(pagenum + "/" + pagetotal);
                        lv.setAdapter(mAdapter);
                    }
                }

            }
        });
        btn_page.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        VideoListActivity.this);
                View view = View.inflate(VideoListActivity.this,
                        R.layout.page_dialog, null);

                final EditText et_page = view.findViewById(R.id.et_page);
                // The layout's text field is hidden; pages are picked only from the spinner.
                et_page.setVisibility(View.GONE);
                final Spinner sp_page = view.findViewById(R.id.sp_page);
                List<String> data_list = new ArrayList<>();
                // Spinner entries run from "1" to pagetotal, so a selected position plus one is
                // the page number.
                for (int i = 0; i < pagetotal; i++) {
                    data_list.add(i + 1 + "");
                }
                ArrayAdapter<String> arr_adapter = new ArrayAdapter<>(VideoListActivity.this
                        , android.R.layout.simple_spinner_item, data_list);
                arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp_page.setAdapter(arr_adapter);
                sp_page.setSelection(pagenum - 1);

                Button btn_first = view.findViewById(R.id.btn_first);
                btn_first.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sp_page.setSelection(0);
                    }
                });
                Button btn_last = view.findViewById(R.id.btn_last);
                btn_last.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sp_page.setSelection(pagetotal - 1);
                    }
                });

                builder.setView(view);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        int num = sp_page.getSelectedItemPosition() + 1;
                        gotopage(num);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
                Dialog dialog = builder.create();
                dialog.show();
            }
        });

        ll_loading.setVisibility(View.GONE);
        ll_main.setVisibility(View.GONE);
        // The adapter's constructor uses mQueue, so it must be built after the queue above.
        mAdapter = new MyCustomAdapter();

        getData();
    }

    private void getData() {
        ll_loading.setVisibility(View.VISIBLE);
        ll_main.setVisibility(View.GONE);
        ll_result.setVisibility(View.GONE);
        // Cleared before the thread starts so that the thread runs its request and the handler
        // accepts the ID_GET it posts.
        exitthread = false;
        // The buttons stay off until the handler turns them back on, so no second page change can
        // start a fetch while this one is running.
        CanClick(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One request per getData() call. Every outcome sends a message, and the handler
                // sets exitthread only after it arrives, so a loop would fetch and refill lists
                // again while the adapter reads it.
                if (!exitthread) {

                    // Asks for section items of page sectionno. Example: section=30 and
                    // sectionno=2 append "&count=30&page=2" to arg.
                    jsonResult = Utils.request(url, (arg + "&count=" + section + "&page=" + sectionno));
                    if (jsonResult != null) {
                        try {
                            jo = new JSONObject(jsonResult);
                            videocount = jo.getInt("total");
                            // maxcount 0 means no cap. Example: total=95 and count=10 give
                            // pagetotal 10; with maxcount=50 they give pagetotal 5 and videocount
                            // 50.
                            if (maxcount == 0) {
                                pagetotal = (int) Math.ceil((double) videocount / count);
                            } else {
                                if (videocount < maxcount) {
                                    pagetotal = (int) Math.ceil((double) videocount / count);
                                } else {
                                    pagetotal = (int) Math.ceil((double) maxcount / count);
                                    videocount = maxcount;
                                }
                            }
                            // A missing "total" throws before this line and leaves the old items
                            // in place; a missing "videos" throws after it and leaves lists empty.
                            lists.clear();
                            JSONArray jsonObjs = jo.getJSONArray("videos");
                            for (int i = 0; i < jsonObjs.length(); i++) {
                                JSONObject jsonobj = jsonObjs.getJSONObject(i);
                                lists.add(jsonobj);
                            }
                            // A total of zero, after the cap, takes the error branch, which shows
                            // the no-data text.
                            if (videocount > 0) {
                                Message msg = new Message();
                                msg.what = ID_GET;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = ID_ERR;
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Message msg = new Message();
                            msg.what = ID_ERR;
                            handler.sendMessage(msg);
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = ID_ERR;
                        handler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    private void gotopage(int num) {
        lv.removeAllViewsInLayout();
        // Fetches the section that holds page num. Example: count=10 and section=30 give
        // ceil(40/30)=2 for num=4 and ceil(30/30)=1 for num=3. It always refetches, even when the
        // page lies in the held section.
        sectionno = (int) Math.ceil(((double) num * count) / section);
        pagenum = num;
        getData();
    }

    /**
     * Toggles the three paging buttons together; getData() turns them off and both handler
     * branches turn them back on.
     */
    private void CanClick(Boolean b) {
        btn_next.setEnabled(b);
        btn_pre.setEnabled(b);
        btn_page.setEnabled(b);
    }

    @Override
    protected void onDestroy() {
        // A result that arrives after the activity is gone is not drawn.
        exitthread = true;
        super.onDestroy();
    }

    private class MyCustomAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyCustomAdapter() {

            mInflater = (LayoutInflater) VideoListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Replaces the loader built in onCreate with a new one over a new BitmapCache; getView
            // uses this one.
            iLoader = new ImageLoader(mQueue, new BitmapCache());
        }

        @Override
        public int getCount() {
            int c;
            // A page is full unless it is the last page overall or the last page of the loaded
            // section. Then the remainder is used, and 0 means a full page. Example: 23 items in
            // the section with count=10 gives 3. Only the section's items within videocount count,
            // as maxcount may have capped it: 23 videos, count=5, section=10 and maxcount=12 give 2
            // on page 3.
            if (pagenum != pagetotal && pagenum != (section / count) * sectionno) {
                c = count;
            } else {
                c = Math.min(lists.size(), videocount - section * (sectionno - 1)) % count;
                if (c == 0) {
                    c = count;
                }
            }
            return c;
        }

        @Override
        public JSONObject getItem(int position) {
            // Maps the position on the current page to an index in the held section. Example:
            // count=10, section=30, pagenum=5, sectionno=2 and position 3 give 40 + 3 - 30 = 13.
            return lists.get((pagenum - 1) * count + position - section * (sectionno - 1));
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position on the page.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its views cached in a ViewHolder tag only when the list
            // offers no row to recycle.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.video_item, null);
                holder = new ViewHolder();
                holder.tv_title = convertView.findViewById(R.id.tv_title);
                holder.tv_date = convertView.findViewById(R.id.tv_date);
                holder.iv = convertView.findViewById(R.id.iv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                String imgUrl;
                // Same index as getItem().
                int pos = (pagenum - 1) * count + position - section * (sectionno - 1);

                holder.tv_title.setText(lists.get(pos).getString("title"));
                holder.tv_date.setText(lists.get(pos).getString("published"));

                imgUrl = lists.get(pos).getString("thumbnail");
                // The placeholder shows while the thumbnail loads and the broken-image icon if
                // loading fails; both are set on every bind because the row may be recycled.
                holder.iv.setDefaultImageResId(R.drawable.ic_photo_black_24dp);
                holder.iv.setErrorImageResId(R.drawable.ic_broken_image_black_24dp);
                holder.iv.setImageUrl(imgUrl, iLoader);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    /**
     * Holds a row's views so that getView skips the findViewById lookups on recycled rows.
     */
    public static class ViewHolder {
        public TextView tv_title;
        public TextView tv_date;
        public NetworkImageView iv;
    }
}
