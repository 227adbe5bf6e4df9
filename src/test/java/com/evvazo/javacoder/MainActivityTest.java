package com.evvazo.javacoder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StubServerTest {

    @Test
    public void launcherOpensArticleAndVideoList() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evvazo.javacoder");
        Activity main = start(launch);

        main.findViewById(R.id.btn_article).performClick();
        Activity article = start(shadowOf(main).getNextStartedActivity());
        waitUntil(() -> article.findViewById(R.id.l_main).getVisibility() == View.VISIBLE);
        TextView title = (TextView) ((LinearLayout) article.findViewById(R.id.l_content)).getChildAt(0);
        assertEquals("Java中的类与对象", title.getText().toString());

        main.findViewById(R.id.btn_video).performClick();
        Activity videos = start(shadowOf(main).getNextStartedActivity());
        waitUntil(() -> ((Button) videos.findViewById(R.id.btn_page)).getText().toString().equals("1/5"));
        ListView lv = videos.findViewById(R.id.lv);
        TextView first = lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_title);
        assertEquals("Java教程1：Java简介与环境搭建", first.getText().toString());
    }
}
