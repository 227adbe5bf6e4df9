/*
 * Shows one web article: onCreate reads a URL from the launching intent, and getData fetches that
 * page with Jsoup on a new thread and reports the outcome to a Handler as an ID_GET or ID_ERR
 * message. The page lives in doc, written by the worker thread and read by the handler on the main
 * thread once the message arrives, and the exitthread flag decides whether that result is drawn.
 * The handler switches the screen between loading, failure and content. For content it builds
 * views in order: a title, text pieces, grey code blocks and Volley-loaded images. Tapping a code
 * block or image opens WebActivity with that block's HTML or the image URL.
 */
package com.evvazo.javacoder;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvazo.utils.BitmapCache;
import com.evvazo.utils.Utils;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

//文章浏览界面
public class ArticleActivity extends AppCompatActivity {
    /**
     * Created in onCreate and shared with iLoader, so every image in the article is fetched
     * through this one queue.
     */
    private RequestQueue mQueue;//请求队列
    private LinearLayout l_loading;//加载页面
    private RelativeLayout l_main;//主要内容页面
    private LinearLayout l_result;//加载失败时的显示界面
    private TextView tv_result;//加载失败显示内容
    private Button btn_refresh;//刷新按钮
    private LinearLayout l_content;//文章内容

    /**
     * Message codes the worker thread sends and handleMessage switches on.
     */
    private final int ID_ERR = 0;//标记错误消息
    private final int ID_GET = 1;//表示获取到了信息

    /**
     * Assigned by the worker thread just before it sends ID_GET, so the handler only reads it
     * after a successful fetch.
     */
    private Document doc = null;//网页document
    private String urlString = null;//网页url
    private ImageLoader iLoader = null;//图片加载器
    /**
     * Holds the src of each img tag in body order; entry i is drawn after text piece i.
     */
    private List<String> imgList = null;//图片url列表
    private List<String> tvList = null;//文字内容列表
    /**
     * Stays false while a fetched page may still be drawn; handleMessage sets it on the first
     * result and onDestroy sets it on exit.
     */
    private volatile Boolean exitthread = false;//跳出子线程标记

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        getSupportActionBar().hide();//隐藏ActionBar

        imgList = new ArrayList<>();
        tvList = new ArrayList<>();
        urlString = getIntent().getStringExtra("url");

        l_loading = this.findViewById(R.id.l_loading);
        l_main = this.findViewById(R.id.l_main);
        l_result = this.findViewById(R.id.l_result);
        tv_result = this.findViewById(R.id.tv_result);
        btn_refresh = this.findViewById(R.id.btn_refresh);
        l_content = this.findViewById(R.id.l_content);

        // Reloads the same URL; the button sits on the failure screen that ID_ERR shows.
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getData(urlString);
            }
        });

        mQueue = Volley.newRequestQueue(this);
        // BitmapCache is the cache Volley's ImageLoader consults before going to the network.
        iLoader = new ImageLoader(mQueue,new BitmapCache());
        getData(urlString);//开始获取网页内容
    }

    @Override
    protected void onDestroy() {
        // Setting the flag first keeps a result that arrives after the activity is gone undrawn.
        exitthread = true;//跳出子线程
        super.onDestroy();
    }

    /**
     * 获取网页数据，开启工作线程
     * @param url 网页地址
     */
    private void getData(final String url){
        //加载页面过渡
        l_loading.setVisibility(View.VISIBLE);
        // Hiding both content and failure screens leaves only the loading view while the fetch
        // runs.
        l_main.setVisibility(View.GONE);
        l_result.setVisibility(View.GONE);
        // This must be reset before the thread starts, because an earlier result or onDestroy
        // leaves it true and the new thread would then skip its load.
        exitthread = false;//还原子线程可运行标志
        new Thread(new Runnable() {//新开线程获取网页
            @Override
            public void run() {
                // One load per getData call: the handler sets the flag only after this pass has
                // sent its message, so a loop would fetch again before it is read.
                if (!exitthread){
                    try {//网络连接
                        Connection conn = Jsoup.connect(url);
                        conn.userAgent("pc");//设置Agent为pc端
                        // Blocks on the network, which is why it runs off the main thread; an
                        // IOException leads to the failure screen instead.
                        doc = conn.get();
                        // A fresh Message for each send, since a sent message is handed over to
                        // the handler's queue.
                        Message msg = new Message();
                        msg.what = ID_GET;
                        handler.sendMessage(msg);//传递获取结果消息
                    } catch (IOException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = ID_ERR;
                        handler.sendMessage(msg);//传递连接问题消息
                    }
                }
            }
        }).start();
    }

    //处理子线程消息的Handler
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, because a Handler built with no Looper argument binds to
            // the thread that creates it, here the activity's.
            switch (msg.what){
                case ID_ERR://连接错误时
                    // Marks the load as finished, so a stray ID_GET that arrives afterwards draws
                    // nothing.
                    exitthread = true;
                    l_loading.setVisibility(View.GONE);
                    l_main.setVisibility(View.GONE);
                    l_result.setVisibility(View.VISIBLE);
                    tv_result.setText("查询失败，请刷新！");//显示失败提示
                    break;
                case ID_GET://显示更新信息
                    // Only the first result after a getData call is drawn, and a result that arrives
                    // after onDestroy is ignored.
                    if (!exitthread){
                        exitthread = true;

                        // Clearing the lists and views first means a refresh replaces the earlier
                        // article instead of adding to it.
                        imgList.clear();//清空图片列表
                        tvList.clear();//清空文本列表
                        l_content.removeAllViews();//清除已有的页面内容

                        //首先获得文章的标题
                        LinearLayout.LayoutParams l_title = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
                        l_title.setMargins(0,0,0,20);
                        TextView tv_title = new TextView(ArticleActivity.this);
                        tv_title.setTextColor(getResources().getColor(R.color.colorPrimary));
                        tv_title.setTextSize(19);
                        // Takes the text of the h1 elements under .maincontent; if none match, the
                        // title is an empty string.
                        tv_title.setText(doc.select(".maincontent").select("h1").text());
                        tv_title.setLayoutParams(l_title);
                        l_content.addView(tv_title);
                        //以上获得标题

                        //获取文章正文
                        Elements content = doc.select(".divtexts");//找到内容区块
                        // These blocks are renamed in place before content is turned into a
                        // string, so each one shows up as a cnblogs tag that the per-piece select
                        // and the replaceAll below can find.
                        Elements codes_temp = doc.select(".cnblogs_Highlighter");
                        for (int n = 0;n < codes_temp.size();n++){
                            codes_temp.get(n).tagName("cnblogs");
                        }

                        String contentStr = content.toString();//转化为字符串
                        //获取文章中的图片，转化为列表
                        Pattern p = Pattern.compile("<img.*?>");
                        Matcher m = p.matcher(contentStr);
                        while (m.find()){
                            Element e = Jsoup.parse(m.group());
                            imgList.add(e.select("img").attr("src"));
                        }

                        //将图片替换为@@@!!!
                        contentStr = contentStr.replaceAll("<img[\\s\\S]*?>" ,"@@@!!!");
                        String[] arr = contentStr.split("@@@!!!");//分割字符串
                        for (int i = 0;i < arr.length;i++){
                            //所有段落的布局都要一致
                            LinearLayout.LayoutParams l_tv = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
                            String txt = arr[i];//读取字符串
                            // The piece is parsed to list its pre and cnblogs elements in document
                            // order; these lists are indexed in step with the markers below.
                            Elements codes = Jsoup.parse(txt).select("pre");//看里面是否有代码
                            Elements codes_num = Jsoup.parse(txt).select("cnblogs");
                            // A piece with no code is rendered whole as HTML-derived text.
                            if (codes.size() <= 0 && codes_num.size() <= 0){//如果没有代码(包括带行号的代码)
                                TextView tv = new TextView(ArticleActivity.this);
                                tv.setText(Html.fromHtml(arr[i]));//显示为纯文本
                                tv.setTextIsSelectable(true);//允许被复制
                                tv.setTextSize(15);//设置字体大小
                                tv.setTextColor(Color.BLACK);//设置字体颜色
                                tv.setLayoutParams(l_tv);//设置布局参数
                                l_content.addView(tv);
                            }else {//如果有代码
                                // Each pre becomes @@@AAA and each cnblogs becomes @@@BBB, so a
                                // split first on AAA and then on BBB leaves the text between code
                                // blocks.
                                arr[i] = arr[i].replaceAll("<pre[\\s\\S]*?</pre>" ,"@@@AAA");
                                arr[i] = arr[i].replaceAll("<cnblogs[\\s\\S]*?</cnblogs>" ,"@@@BBB");
                                //将代码标签替换为标记并分割列表
                                // The limit -1 keeps the empty parts after trailing markers, so
                                // code blocks at the end of the piece are shown too.
                                String[] arrTxt = arr[i].split("@@@AAA", -1);
                                // Counts the cnblogs blocks already drawn from this piece; it
                                // advances only when one is added.
                                int n = 0;//下一个带行号代码在codes_num中的序号
                                for (int j = 0; j< arrTxt.length;j++){
                                    String[] arrTxt2 = arrTxt[j].split("@@@BBB", -1);
                                    // Example: "T1<pre>x</pre>T2<cnblogs>y</cnblogs>T3" gives
                                    // arrTxt T1 and T2@@@BBBT3; pre 0 goes after T1, cnblogs 0
                                    // after T2, and nothing after T3 because j=1 is not below
                                    // codes.size()=1.
                                    for (int k = 0;k<arrTxt2.length;k++){
                                        TextView tv = new TextView(ArticleActivity.this);//建立显示区域
                                        tv.setTextSize(15);//设置字体大小
                                        tv.setTextColor(Color.BLACK);//设置字体颜色
                                        tv.setTextIsSelectable(true);//允许被复制
                                        tv.setText(Html.fromHtml(arrTxt2[k]));
                                        l_content.addView(tv);
                                        //添加代码
                                        // pre block j follows the last part of arrTxt[j], and a
                                        // cnblogs block follows every other part.
                                        if (j < codes.size() && k == arrTxt2.length - 1){//如果有代码
                                            //设置布局
                                            LinearLayout.LayoutParams l_tv2 = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
                                            l_tv2.setMargins(0,0,0,20);
                                            //添加View
                                            TextView tv2 = new TextView(ArticleActivity.this);
                                            // Uses the element's own HTML, then reduces its
                                            // opening pre tag to a bare one so attributes are not
                                            // carried along.
                                            String codeHtml = codes.get(j).toString();
                                            //取出下一个pre代码（去掉多余HTML）
                                            codeHtml = codeHtml.replaceAll("<pre[\\s\\S]*?>","<pre>");
                                            tv2.setText(Html.fromHtml(codeHtml));
                                            tv2.setBackgroundColor(Color.parseColor("#cccccc"));
                                            tv2.setPadding(5,5,5,5);
                                            //为WebActivity准备HTML数据
                                            final String finalhtml = "<html><body>" + codeHtml + "</body></html>";
                                            //为代码View添加单击事件
                                            tv2.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent intent = new Intent(ArticleActivity.this,WebActivity.class);
                                                    intent.putExtra("html",finalhtml);
                                                    startActivity(intent);
                                                }
                                            });
                                            tv2.setLayoutParams(l_tv2);
                                            l_content.addView(tv2);
                                        }
                                        if (k < arrTxt2.length - 1 && n < codes_num.size()){//如果有代码
                                            //设置布局
                                            LinearLayout.LayoutParams l_tv2 = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
                                            l_tv2.setMargins(0,0,0,20);
                                            //添加View
                                            TextView tv2 = new TextView(ArticleActivity.this);
                                            // finalhtml is built before the gutter is removed, so
                                            // WebActivity gets the block with its line-number
                                            // column while the inline view shows it without.
                                            String codeHtml = codes_num.get(n).toString();
                                            final String finalhtml= "<html><body>" + codeHtml + "</body></html>";
                                            // remove changes the element inside codes_num, so the
                                            // toString on the next line already lacks the gutter;
                                            // n++ then moves to the next block.
                                            codes_num.get(n).select(".gutter").remove();//去掉行号列表
                                            tv2.setText(Html.fromHtml(codes_num.get(n++).toString()));
                                            tv2.setBackgroundColor(Color.parseColor("#cccccc"));
                                            tv2.setPadding(5,5,5,5);
                                            //为代码View添加单击事件
                                            tv2.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent intent = new Intent(ArticleActivity.this,WebActivity.class);
                                                    intent.putExtra("html",finalhtml);
                                                    startActivity(intent);
                                                }
                                            });
                                            tv2.setLayoutParams(l_tv2);
                                            l_content.addView(tv2);
                                        }
                                    }
                                }
                            }

                            //在文本后添加图片
                            if (i < imgList.size() && imgList.get(i) != null && !imgList.get(i).isEmpty()){
                                LinearLayout.LayoutParams l_img = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
                                l_img.setMargins(0,0,0,25);
                                NetworkImageView iv = new NetworkImageView(ArticleActivity.this);

                                //补全图片url
                                final String finalurl = Utils.HttpPre(imgList.get(i),"http","http://lib.csdn.net/article/android/");
                                //设置默认图片
                                iv.setDefaultImageResId(R.drawable.ic_photo_black_24dp);
                                //设置错误时的图片
                                iv.setErrorImageResId(R.drawable.ic_broken_image_black_24dp);
                                //加载图片
                                iv.setImageUrl(finalurl, iLoader);
                                //为图片添加点击事件
                                iv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        //以WebActivity启动
                                        Intent intent = new Intent(ArticleActivity.this,WebActivity.class);
                                        // Images pass a url extra, while code blocks pass an html
                                        // extra.
                                        intent.putExtra("url",finalurl);
                                        startActivity(intent);
                                    }
                                });
                                iv.setLayoutParams(l_img);
                                l_content.addView(iv);//添加到布局
                            }
                        }

                        //显示文章内容
                        l_loading.setVisibility(View.GONE);
                        l_main.setVisibility(View.VISIBLE);
                        l_result.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };
}
