package com.evvazo.javacoder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.volley.toolbox.NetworkImageView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** Runs each test against the stand-in server of stubs/ on the port that the app's strings name. */
public abstract class StubServerTest {
    static String SITE;//取自应用的设置 article_url 所在的目录
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        Uri article = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.article_url));
        SITE = article.toString().substring(0, article.toString().lastIndexOf('/') + 1);
        server = StubServer.start(article.getPort());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Starts the activity that the intent names, as the system would. */
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** NetworkImageView keeps the address it loads in a private field, with no getter. */
    static String url(NetworkImageView iv) throws Exception {
        Field f = NetworkImageView.class.getDeclaredField("mUrl");
        f.setAccessible(true);
        return (String) f.get(iv);
    }

    /** The WebView that WebActivity and PlayVideoActivity show. */
    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Whether a thread still runs a screen's code, such as a worker thread that never ended. */
    static boolean running(Class<?> screen) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().startsWith(screen.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets the screens' worker threads answer, running the main looper until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
