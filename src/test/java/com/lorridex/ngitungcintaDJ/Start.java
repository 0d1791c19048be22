package com.lorridex.ngitungcintaDJ;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, prints what the screen shows and saves a screenshot to
 * target/screen.png. A local server stands in for example.com with the remote list. Run by the
 * README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        HttpServer server = AppHost.serveExampleCom(exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/lists/dj_sets.m3u");
            // The list holds one absolute stream URL and one relative path, so both kinds of entry
            // appear on screen.
            byte[] body = "#EXTM3U\n#EXTINF:-1,DJ Set Live\nhttp://example.com:8000/live\nsets/first_set.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        AppHost host = AppHost.start();
        // Stopped once the screen is up; any fetch made later gets no answer.
        AppHost.stopServing(server);
        for (String line : host.screen()) {
            System.out.println(line);
        }
        View decor = host.activity.getWindow().getDecorView();
        // The decor view's laid-out size; the h640dp qualifier fixes its height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
