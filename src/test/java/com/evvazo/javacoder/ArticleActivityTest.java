package com.evvazo.javacoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest extends StubServerTest {
    private Activity open() throws Exception {
        Intent intent = new Intent().setClassName("com.evvazo.javacoder", ArticleActivity.class.getName());
        return start(intent.putExtra("url", SITE + "article.html"));
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static List<View> content(Activity a) {
        LinearLayout l = a.findViewById(R.id.l_content);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < l.getChildCount(); i++) {
            views.add(l.getChildAt(i));
        }
        return views;
    }

    private static List<TextView> codeViews(Activity a) {
        List<TextView> codes = new ArrayList<>();
        for (View v : content(a)) {
            if (v.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) v.getBackground()).getColor() == Color.parseColor("#cccccc")) {
                codes.add((TextView) v);
            }
        }
        return codes;
    }

    private static NetworkImageView image(Activity a) {
        for (View v : content(a)) {
            if (v instanceof NetworkImageView) {
                return (NetworkImageView) v;
            }
        }
        throw new AssertionError("no image");
    }

    @Test
    public void showsTitleTextCodeAndImage() throws Exception {
        Activity a = open();
        waitUntil(() -> shown(a, R.id.l_main));

        TextView title = (TextView) content(a).get(0);
        assertEquals("Java中的类与对象", title.getText().toString());
        assertEquals(a.getResources().getColor(R.color.colorPrimary), title.getCurrentTextColor());
        List<TextView> codes = codeViews(a);
        StringBuilder text = new StringBuilder();
        for (View v : content(a)) {
            if (v instanceof TextView && !codes.contains(v)) {
                text.append(((TextView) v).getText());
            }
        }
        assertTrue(text.toString().contains("类是对象的模板"));
        assertTrue(text.toString().contains("一个类可以创建任意多个对象。"));

        // each code block once, in page order, the two before the image included
        String[] code = {"System.out.println(\"你好\");", "Person p = new Person();", "new Person().sayHello();",
                "void greet(String name)", "p.greet(\"小明\");"};
        assertEquals(code.length, codes.size());
        for (int i = 0; i < code.length; i++) {
            assertTrue(codes.get(i).getText().toString().contains(code[i]));
        }
        assertFalse("gutter removed", codes.get(1).getText().toString().matches("(?s).*\\d.*"));

        assertEquals(SITE + "img/class.png", url(image(a)));
        waitUntil(() -> image(a).getDrawable().getIntrinsicWidth() == 48);//图片已由Volley载入
        // the image comes after the code blocks it follows in the page
        assertTrue(content(a).indexOf(image(a)) > content(a).indexOf(codes.get(2)));
        assertTrue(content(a).indexOf(image(a)) < content(a).indexOf(codes.get(3)));
    }

    @Test
    public void failureThenRefreshShowsArticle() throws Exception {
        stopServer();
        Activity a = open();
        waitUntil(() -> shown(a, R.id.l_result));
        assertEquals("查询失败，请刷新！", ((TextView) a.findViewById(R.id.tv_result)).getText().toString());
        assertFalse(shown(a, R.id.l_main));

        startServer();
        a.findViewById(R.id.btn_refresh).performClick();
        assertTrue(shown(a, R.id.l_loading));
        waitUntil(() -> shown(a, R.id.l_main));
        assertFalse(shown(a, R.id.l_result));
        assertEquals("Java中的类与对象", ((TextView) content(a).get(0)).getText().toString());
        waitUntil(() -> !running(ArticleActivity.class));//两次加载的线程都已结束
    }

    @Test
    public void tappingCodeAndImageOpensFullView() throws Exception {
        Activity a = open();
        waitUntil(() -> shown(a, R.id.l_main));

        codeViews(a).get(0).performClick();
        Intent pre = shadowOf(a).getNextStartedActivity();
        WebView web = web(start(pre));
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.startsWith("<html><body><pre>"));
        assertTrue(html.contains("System.out.println"));

        codeViews(a).get(1).performClick();
        html = shadowOf(web(start(shadowOf(a).getNextStartedActivity()))).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Person p = new Person();"));
        assertTrue("line numbers kept", html.replaceAll("\\s", "").contains("\"gutter\"><div>1</div><div>2</div>"));

        image(a).performClick();
        web = web(start(shadowOf(a).getNextStartedActivity()));
        assertEquals(SITE + "img/class.png", shadowOf(web).getLastLoadedUrl());
    }
}
