package com.evvazo.javacoder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

//启动界面：打开文章或视频列表
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_article).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ArticleActivity.class);
                intent.putExtra("url", getString(R.string.article_url));
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, VideoListActivity.class);
                intent.putExtra("url", getString(R.string.video_url));
                intent.putExtra("arg", getString(R.string.video_arg));
                intent.putExtra("count", 5);//每页5个
                intent.putExtra("section", 10);//每次请求10个
                intent.putExtra("maxcount", 0);//不限总数
                startActivity(intent);
            }
        });
    }
}
