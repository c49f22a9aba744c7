/*
 * The start: runs MainActivity in Robolectric, its host here, as the launcher would (create,
 * start, resume), and prints what the list WebView loaded and the bridge's brand().
 * Run it with the README's start command; its name keeps it out of the test run.
 */
package app.harness.android;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        ViewGroup root = a.findViewById(android.R.id.content);
        WebView picker = (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        Object bridge = shadowOf(picker).getJavascriptInterface("BoppoApp");
        System.out.println(shadowOf(picker).getLastLoadedUrl());
        System.out.println(bridge.getClass().getMethod("brand").invoke(bridge));
    }
}
