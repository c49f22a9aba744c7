/*
 * Shows a local list page and, for whichever saved server the user opens, a separate site WebView,
 * plus an on-demand viewer WebView for pop-up links that stay in the server's domain family. The
 * list page calls Bridge on a WebView thread. Bridge reads and writes the server list in
 * SharedPreferences, runs address checks on the single net thread, and hands every UI change to
 * the main Handler. js also goes through that Handler. open sets siteBase and clears siteReady.
 * The site client then reveals the site when that server's first page finishes, and failed or
 * showList bring the list back. Back presses, insets and a repeating bar-colour probe all depend
 * on which of the three views is visible on top.
 */
package app.harness.android;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Boppo for Android — 多服务器浏览器合一。
 *
 * 一个 WebView 包着 assets/servers.html（卡片名单页）；名单存在端上的 SharedPreferences 里，
 * 地址校验由原生去连服务器。原生通过 JavascriptInterface 提供：
 *
 *   BoppoApp.brand()            应用名（界面标题）
 *   BoppoApp.list()             存好的服务器名单 [{id,name,url}]
 *   BoppoApp.last()             上次打开的那台
 *   BoppoApp.check(address)     连服务器去校验，异步，结果回 checked(json)
 *   BoppoApp.save(json)         存名单 / 改名，返回新的名单
 *   BoppoApp.remove(id)         移除，返回新的名单
 *   BoppoApp.open(id)           记住"这次打开的那台"，打开它
 *   BoppoApp.current()          已连上的那台（没连上为空）
 *   BoppoApp.resume()           回到已连上的那台
 *
 * 打开一台服务器后，第二个 WebView 整页加载它的页面，
 * Cookie 由系统 CookieManager 处理。
 */
public class MainActivity extends Activity {

    private static final String LIST = "file:///android_asset/servers.html";

    private FrameLayout root;
    private WebView picker;   // 那一页：地址校验 + 卡片名单
    private WebView site;     // 进去之后
    private WebView viewer;   // 服务器里新窗口打开的同族链接——它自己的窗，服务器还在后面

    private SharedPreferences prefs;              // 服务器名单和上次打开的那台
    /**
     * All UI work from the bridge and net threads is posted here. onDestroy clears it, which also
     * ends the repeating matchBars loop.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so address checks from the list page run one at a time, in the order they
     * were asked for.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor();

    private String siteBase;
    /**
     * True from the first finished page of siteBase until failed or the next open. current and
     * resume both depend on it. Volatile because current reads it on the bridge thread.
     */
    private volatile boolean siteReady;
    /**
     * True from failed until the next open, so the failed page's onPageFinished keeps it hidden.
     */
    private boolean siteFailed;

    /**
     * The WebView's pending chooser callback. It is completed with null before being replaced, and
     * cleared after onActivityResult delivers files.
     */
    private ValueCallback<Uri[]> filesWanted;     // 页面要传文件，得弹系统选文件
    /**
     * Request code that onActivityResult matches to route picked files back to filesWanted.
     */
    private static final int PICK_FILES = 7;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Private store with two keys: list, a JSON array of {id,name,url} objects, and last, the
        // id of the last opened server.
        prefs = getSharedPreferences("servers", MODE_PRIVATE);

        root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.page));
        setContentView(root);

        // 铺满到系统栏下面，用 padding 让出系统栏、留海和输入法的位置。
        getWindow().setDecorFitsSystemWindows(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Padding keeps the WebViews edge to edge while their content clears the bars. The bottom
        // takes the larger of nav bar and keyboard, e.g. 48 vs 800 gives 800, so inputs stay above
        // the keyboard. Returning CONSUMED stops children from applying the insets again.
        root.setOnApplyWindowInsetsListener((v, ins) -> {
            Insets b = ins.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets ime = ins.getInsets(WindowInsets.Type.ime());
            v.setPadding(b.left, b.top, b.right, Math.max(b.bottom, ime.bottom));
            return WindowInsets.CONSUMED;
        });

        // 接受 Cookie（登录态）。
        CookieManager.getInstance().setAcceptCookie(true);

        // 先建好、藏起来，连上之后才显示。
        site = newWebView();
        site.setVisibility(View.GONE);
        // site is added first, so picker (added next) and any later viewer draw above it in the
        // FrameLayout.
        root.addView(site, full());
        setUpSite();

        picker = newWebView();
        // Only the list page gets the bridge; site and viewer pages cannot call it.
        picker.addJavascriptInterface(new Bridge(), "BoppoApp");
        picker.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // 名单页只留在自己这一页，别的导航一律拦下。
                return !r.getUrl().toString().startsWith(LIST);
            }
        });
        root.addView(picker, full());

        picker.loadUrl(LIST);

        // 定时按当前页面的底色重染系统栏。
        main.postDelayed(new Runnable() {
            // The first run is at 0.8 s, then it reschedules itself every 1.5 s, because page
            // colours can change without any callback. It keeps going until onDestroy clears the
            // Handler.
            @Override public void run() { matchBars(); main.postDelayed(this, 1500); }
        }, 800);
    }

    /**
     * Fills the parent in both width and height.
     */
    private static FrameLayout.LayoutParams full() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Shared setup for all three WebViews; each caller attaches its own clients afterwards.
     */
    private WebView newWebView() {
        WebView web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);          // 登录态、缓存
        s.setAllowFileAccess(false);           // 不读本机文件
        s.setAllowContentAccess(false);
        // HTTPS pages may not load HTTP subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportZoom(false);               // 缩放交给页面自己
        s.setBuiltInZoomControls(false);
        s.setTextZoom(100);                    // 不跟随系统文字放大
        s.setSupportMultipleWindows(true);     // target=_blank 交给 onCreateWindow
        // Windows open only from user gestures, so scripted pop-ups do not reach onCreateWindow on
        // their own.
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // 在 UA 里带上应用名和版本
        s.setUserAgentString(s.getUserAgentString() + " BoppoAndroid/" + versionName());
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);  // 关流光
        web.setBackgroundColor(getColor(R.color.page));
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        return web;
    }

    /**
     * Version name for the user agent, or "1" if the package lookup throws.
     */
    private String versionName() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "1"; }
    }

    private void setUpSite() {
        site.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // 页面用 boppo-app: 链接请求回到名单
                Uri u = req.getUrl();
                if ("boppo-app".equals(u.getScheme())) { showList(); return true; }
                if (req.isForMainFrame()) {
                    // 同一台服务器放行；主框架跳到别处交给系统，子资源放行
                    if (sameServer(u)) { return false; }
                    openOutside(u); return true;
                }
                // Subframe navigations are left to the WebView wherever they point.
                return false;
            }
            @Override public void onPageFinished(WebView v, String url) {
                // 第一次加载完这台服务器的页面：换下名单，显示它
                if (!siteReady && !siteFailed && sameServer(Uri.parse(url))) {
                    // The sameServer check means the about:blank load in open cannot trigger the
                    // swap. Later pages of the same server leave visibility alone because
                    // siteReady is already true.
                    siteReady = true;
                    site.setVisibility(View.VISIBLE);
                    picker.setVisibility(View.GONE);
                    matchBars();
                }
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only main-frame failures go back to the list. failed resets siteReady, so this
                // applies even after a server was already showing.
                if (req.isForMainFrame()) failed("连不上：" + err.getDescription()
                    + "。看看手机能不能上网、地址对不对。");
            }
            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse r) {
                // Subresource HTTP errors are ignored. Among main-frame codes only 421, 429 and
                // 5xx are surfaced, so a 404 stays on screen as the server's own page.
                if (!req.isForMainFrame()) return;
                if (r.getStatusCode() == 421) failed("这台 Boppo 不认这个地址：请管理员把它加进 Boppo 的设置（HARNESS_PUBLIC_URL 或 HARNESS_PUBLIC_HOSTS）。");
                else if (r.getStatusCode() >= 500) failed("服务器出错了（" + r.getStatusCode() + "）。过一会儿再试。");
                else if (r.getStatusCode() == 429) failed("试得太频繁，被挡了一会儿。过十几秒再试。");
            }
        });

        // 选文件和新窗口（target=_blank）要自己接：
        site.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // An earlier request still open is completed with null before the new one is
                // stored.
                if (filesWanted != null) filesWanted.onReceiveValue(null);
                filesWanted = cb;
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                String[] accepts = p.getAcceptTypes();
                if (accepts != null && accepts.length == 1 && !accepts[0].isEmpty()
                        && !accepts[0].startsWith(".")) pick.setType(accepts[0]);
                if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try {
                    startActivityForResult(Intent.createChooser(pick, "选文件"), PICK_FILES);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView no chooser was shown. filesWanted is
                    // cleared so this callback is never completed later.
                    filesWanted = null; return false;
                }
            }
            @Override
            public boolean onCreateWindow(WebView v, boolean dialog, boolean user, Message msg) {
                // A throwaway view that is never attached to the layout. It only exists to catch
                // the first URL the new window navigates to.
                WebView tmp = new WebView(MainActivity.this);
                tmp.setWebViewClient(new WebViewClient() {
                    // The pop-up's URL arrives through one of these two callbacks. Either way it
                    // is routed through opened and the temporary view is destroyed.
                    @Override public boolean shouldOverrideUrlLoading(WebView t, WebResourceRequest r) {
                        opened(r.getUrl()); t.destroy(); return true; }
                    @Override public void onPageStarted(WebView t, String url, Bitmap f) {
                        opened(Uri.parse(url)); t.stopLoading(); t.destroy(); }
                });
                ((WebView.WebViewTransport) msg.obj).setWebView(tmp);
                // Sending the message hands tmp to the WebView as the new window.
                msg.sendToTarget();
                return true;
            }
        });
        site.setDownloadListener((url, ua, cd, mime, len) -> download(url, ua, cd, mime));
    }

    // 同一台服务器：主机名和端口都一样。
    private boolean sameServer(Uri u) {
        if (siteBase == null || u == null || u.getHost() == null) return false;
        Uri base = Uri.parse(siteBase);
        return u.getHost().equalsIgnoreCase(base.getHost()) && port(u) == port(base);
    }

    // 同一家族：主机相同，或同属去掉第一段后的上级域；不是家族才交系统
    private boolean nearServer(Uri u) {
        if (siteBase == null || u == null || u.getHost() == null) return false;
        String h = u.getHost().toLowerCase(Locale.ROOT);
        String bh = Uri.parse(siteBase).getHost().toLowerCase(Locale.ROOT);
        // Strips the first label only when the host has at least two dots. app.example.com gives
        // family example.com, so files.example.com and example.com both match. A base of
        // example.com stays example.com.
        int i = bh.indexOf('.');
        String family = (i > 0 && bh.indexOf('.', i + 1) > 0) ? bh.substring(i + 1) : bh;
        return h.equals(bh) || h.endsWith("." + family) || h.equals(family);
    }

    private static int port(Uri u) {
        return u.getPort() != -1 ? u.getPort() : ("https".equals(u.getScheme()) ? 443 : 80);
    }

    private void opened(Uri u) {
        // about: URLs are dropped without opening anything.
        if (u == null || "about".equals(u.getScheme())) return;
        if (nearServer(u)) showViewer(u.toString());  // 同一家族的链接在查看窗里打开
        else openOutside(u);
    }

    private void openOutside(Uri u) {
        // Hands the link to whichever app handles ACTION_VIEW; a toast covers the case where none
        // does.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, "手机上没有能打开这个链接的应用", Toast.LENGTH_SHORT).show();
        }
    }

    private void showViewer(String url) {
        // Created once on first use and added last, so it draws above site and picker. Later calls
        // reuse it and only load the new URL.
        if (viewer == null) {
            viewer = newWebView();
            viewer.setWebViewClient(new WebViewClient() {
                // Navigation inside the domain family stays in the viewer; anything else goes to
                // another app.
                @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                    if (nearServer(r.getUrl())) return false; openOutside(r.getUrl()); return true; }
            });
            viewer.setDownloadListener((u, ua, cd, m, len) -> download(u, ua, cd, m));
            root.addView(viewer, full());
        }
        viewer.setVisibility(View.VISIBLE);
        viewer.loadUrl(url);
        Toast.makeText(this, "按返回回到 Boppo", Toast.LENGTH_SHORT).show();
    }

    private void download(String url, String ua, String cd, String mime) {
        // blob: and data: URLs exist only inside the page, so DownloadManager cannot fetch them.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            Toast.makeText(this, "这个文件在手机上存不下来，请在电脑上下载", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The name comes from Content-Disposition first, then from the URL and MIME type.
            String fn = URLUtil.guessFileName(url, cd, mime);
            // The WebView's cookies and user agent are copied onto the request, so the system
            // downloader is treated as the same logged-in session.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(mime).addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .addRequestHeader("User-Agent", ua).setTitle(fn)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fn);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
            Toast.makeText(this, "开始下载：" + fn + "（在「下载」里）", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any failure, e.g. an unparseable URL, is shown as a toast rather than thrown.
            Toast.makeText(this, "下载没开始：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // Ignored unless a chooser is pending, so a stray result cannot complete a callback twice.
        if (req == PICK_FILES && filesWanted != null) {
            Uri[] res = null;
            if (code == RESULT_OK && data != null) {
                // ClipData carries multi-select results, and a single pick comes back in getData.
                // Cancelling leaves res null, which the WebView takes as no files.
                if (data.getClipData() != null) {
                    res = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < res.length; i++) res[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) res = new Uri[]{ data.getData() };
            }
            // Cleared after use so the next chooser starts fresh.
            filesWanted.onReceiveValue(res); filesWanted = null;
        }
    }

    // 点了一台：记住它，让名单显示"连接中"，再加载过去。
    private void open(JSONObject server) {
        // last is stored before anything else is decided, so the list page sees this server as
        // last even when no reload happens.
        String url = server.optString("url");
        prefs.edit().putString("last", server.optString("id")).apply();
        if (url.equals(siteBase) && siteReady) {      // 已经在这台了，别重连
            site.setVisibility(View.VISIBLE); picker.setVisibility(View.GONE); matchBars();
            return;
        }
        // siteBase must be set before the load so the site client's sameServer checks use the new
        // origin. siteReady false keeps the site hidden until onPageFinished.
        siteBase = url; siteReady = false; siteFailed = false;
        // JSONObject.quote turns the name into a quoted, escaped JS string literal.
        js(picker, "connecting(" + JSONObject.quote(server.optString("name")) + ")");
        site.setVisibility(View.GONE);
        site.loadUrl("about:blank");     // 先清掉旧页
        site.clearHistory();
        // The trailing slash requests the server's root, since checked addresses are bare origins.
        site.loadUrl(url + "/");
    }

    private void failed(String why) {
        // The site stays loaded but hidden. With siteReady false, current() returns empty and
        // resume does nothing, and siteFailed keeps the failed page from showing when it finishes.
        siteReady = false; siteFailed = true;
        site.setVisibility(View.GONE);
        picker.setVisibility(View.VISIBLE);
        js(picker, "failed(" + JSONObject.quote(why) + ")");
    }

    private void showList() {
        // Also hides the viewer, so the list is never left covered.
        if (viewer != null) viewer.setVisibility(View.GONE);
        picker.setVisibility(View.VISIBLE);
        site.setVisibility(View.GONE);
        js(picker, "showList()");
        matchBars();
    }

    // 返回键：查看窗的历史 → 服务器页自己的返回（window.__boppoBack）→ 名单页自己的返回 → 回服务器或退到后台。
    @Override
    public void onBackPressed() {
        // A visible viewer handles back first. It steps through its own history, then hides and
        // blanks itself so a reopened viewer starts clean.
        if (viewer != null && viewer.getVisibility() == View.VISIBLE) {
            if (viewer.canGoBack()) viewer.goBack();
            else { viewer.setVisibility(View.GONE); viewer.loadUrl("about:blank"); }
            return;
        }
        if (site.getVisibility() == View.VISIBLE) {
            // 页面自己处理不了返回，就回名单
            site.evaluateJavascript("(window.__boppoBack && window.__boppoBack()) || 'none'", v -> {
                if (v == null || v.contains("none")) showList(); });
            return;
        }
        // 名单页先自己处理返回
        picker.evaluateJavascript("back()", v -> {
            if ("true".equals(v)) return;                            // 名单页自己处理了
            // With a server still connected the press returns to it. Otherwise the task moves to
            // the background instead of finishing.
            if (siteReady) { site.setVisibility(View.VISIBLE); picker.setVisibility(View.GONE);
                matchBars(); }
            else moveTaskToBack(true);                              // 没连着服务器就退到后台
        });
    }

    /**
     * Posted to the main thread because callers include the bridge and net threads, and
     * evaluateJavascript must run on the UI thread.
     */
    private void js(WebView v, String code) { main.post(() -> v.evaluateJavascript(code, null)); }

    // 按最上面那层页面的 body 底色染窗口和系统栏，并按亮度选深/浅色系统栏图标。
    private void matchBars() {
        // The top view is chosen as viewer, then site, then picker, matching the order they were
        // stacked in root.
        WebView top = viewer != null && viewer.getVisibility() == View.VISIBLE ? viewer
            : site.getVisibility() == View.VISIBLE ? site : picker;
        top.evaluateJavascript("getComputedStyle(document.body).backgroundColor", v -> {
            int c = parseCss(v);
            if (c == 0) c = getColor(R.color.page);
            root.setBackgroundColor(c);
            // Weighted brightness: white gives 255 and light bars, while rgb(30,30,30) gives 30
            // and dark bars. Light bars get dark icons through these appearance flags.
            boolean light = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 > 140;
            WindowInsetsController ic = getWindow().getInsetsController();
            int bars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            // The mask limits the change to these two flags.
            if (ic != null) ic.setSystemBarsAppearance(light ? bars : 0, bars);
        });
    }

    private static int parseCss(String s) {                  // "rgb(r, g, b)" / rgba(...) 半透明以下算没有
        if (s == null) return 0;
        // find is used rather than matches because the JS result is a JSON string with surrounding
        // quotes.
        Matcher m = Pattern
            .compile("rgba?\\((\\d+),\\s*(\\d+),\\s*(\\d+)(?:,\\s*([\\d.]+))?").matcher(s);
        // 0 means no usable colour: either no match, or alpha below 0.5, e.g. rgba(0, 0, 0, 0) for
        // a transparent body. Opaque black is still non-zero because Color.rgb sets full alpha.
        if (!m.find() || (m.group(4) != null && Float.parseFloat(m.group(4)) < 0.5F)) return 0;
        return Color.rgb(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    @Override
    public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); matchBars(); }

    @Override
    protected void onPause() { super.onPause(); CookieManager.getInstance().flush(); }

    @Override
    protected void onDestroy() { main.removeCallbacksAndMessages(null); net.shutdownNow(); super.onDestroy(); }

    // ---- 名单 ----

    private JSONArray servers() {
        // Unreadable stored JSON reads as an empty list instead of failing the caller.
        try { return new JSONArray(prefs.getString("list", "[]")); } catch (JSONException e) { return new JSONArray(); }
    }

    /**
     * apply writes asynchronously, but the in-memory prefs already hold the new value for the next
     * servers() call.
     */
    private void keep(JSONArray a) { prefs.edit().putString("list", a.toString()).apply(); }

    private JSONObject find(String id) {
        JSONArray a = servers();
        for (int i = 0; i < a.length(); i++)
            if (id.equals(a.optJSONObject(i).optString("id"))) return a.optJSONObject(i);
        return null;
    }

    /**
     * 检查用户填的地址是不是一台 Boppo：没写协议就补上，请求 /api/health，
     * 跟随跳转。连不上会说原因。
     */
    static final class Check {
        /**
         * Runs on the net thread and blocks on the network. The result always carries ok: false
         * comes with why, and true comes with url, name and plain.
         */
        static JSONObject address(String raw) {
            JSONObject r = new JSONObject();
            try {
                // Trailing slashes are stripped, so " app.example.com// " becomes app.example.com.
                String s = raw.trim().replaceAll("/+$", "");
                if (s.isEmpty()) return r.put("ok", false).put("why", "先填地址");
                // 没写协议：先试 HTTPS，不行再试 HTTP
                String[] tries = s.matches("(?i)^https?://.*") ? new String[]{ s }
                    : new String[]{ "https://" + s, "http://" + s };
                // Holds the reason from the latest failed scheme, reported only if every attempt
                // fails.
                String last = "连不上这个地址";
                for (String u : tries) {
                    Uri uri = Uri.parse(u);
                    // An address with no host fails at once, without trying the other scheme.
                    if (uri.getHost() == null || uri.getHost().isEmpty())
                        return r.put("ok", false).put("why", "地址的样子不对，例如 app.myserver.example 或 10.0.0.5:7420");

                    String base = uri.getScheme() + "://" + uri.getHost()
                        + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
                    try {
                        Reply h = get(base + "/api/health");
                        // 421 and 429 end the check immediately without trying the other scheme.
                        if (h.code == 421)
                            return r.put("ok", false).put("why", "这是一台 Boppo，但它不认这个地址：请管理员把它加进 Boppo 的设置（HARNESS_PUBLIC_HOSTS）。");
                        if (h.code == 429)
                            return r.put("ok", false).put("why", "试得太频繁，被挡了一会儿，过十几秒再试。");
                        JSONObject health;
                        // A body that is not JSON, or JSON without ok true, means something else
                        // answered, so the next scheme is tried.
                        try { health = new JSONObject(h.body); }
                        catch (JSONException e) {
                            last = "这个地址能打开，但它不是 Boppo（" + h.code + "）";
                            continue; // 换下一个协议试
                        }
                        if (!health.optBoolean("ok")) {
                            last = "这个地址能打开，但它不是 Boppo";
                            continue;
                        }
                        // 跳转过的话，用最终落到的地址
                        String canonical = h.finalOrigin != null ? h.finalOrigin : base;
                        // plain lets the list page know the address is unencrypted HTTP.
                        boolean plain = canonical.startsWith("http://");
                        return r.put("ok", true)
                            .put("url", canonical)
                            .put("name", health.optString("name", "Boppo"))
                            .put("plain", plain);
                    } catch (IOException e) {
                        // TLS failures get their own wording. Either way the loop moves on to the
                        // next scheme.
                        last = e instanceof SSLException
                            ? "证书有问题：" + e.getMessage()
                            : "连不上：" + e.getMessage();
                    }
                }
                return r.put("ok", false).put("why", last);
            } catch (JSONException e) { return r; }
        }

        // 请求一个地址，自己跟随最多 5 次跳转，读最多约 64KB 的响应
        static Reply get(String addr) throws IOException {
            // Redirects are followed by hand so the final origin is known. Each 3xx with Location
            // is resolved against the current URL, relative or not. A 3xx without Location is
            // returned as the response, and five redirects in a row throw.
            Reply rep = new Reply();
            String a = addr;
            for (int hop = 0; hop < 5; hop++) {
                HttpURLConnection c = (HttpURLConnection) new URL(a).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(8000);
                c.setReadTimeout(10000);
                c.setRequestProperty("Accept", "application/json");
                int code = c.getResponseCode();
                if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                    a = new URL(new URL(a), c.getHeaderField("Location")).toString();
                    c.disconnect();
                    continue;
                }
                // Codes of 400 and up read the error stream, which may be null; the body is then
                // empty.
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buf = new byte[4096]; int n;
                    try { while ((n = in.read(buf)) > 0 && out.size() < 65536) out.write(buf, 0, n); }
                    catch (IOException e) { c.disconnect(); throw e; }
                    finally { in.close(); }
                }
                rep.code = code;
                // Decoded as UTF-8 whatever the response headers say.
                rep.body = out.toString(StandardCharsets.UTF_8.name());
                URL fin = new URL(a);
                // Origin of the last URL requested, with the port only when one was written.
                rep.finalOrigin = fin.getProtocol() + "://" + fin.getHost() + (fin.getPort() != -1 ? ":" + fin.getPort() : "");
                c.disconnect();
                return rep;
            }
            throw new IOException("跳转太多次");
        }
        /**
         * finalOrigin is set on every Reply that get returns.
         */
        static final class Reply { int code; String body; String finalOrigin; }
    }

    /** 头文件里说的 BoppoApp.* */
    private class Bridge {
        /**
         * Bridge methods run on a WebView thread, not the main thread, so the ones that touch
         * views post to main.
         */
        @JavascriptInterface public String brand() { return getString(R.string.app_name); }
        @JavascriptInterface public String list() { return servers().toString(); }
        /**
         * Empty string when nothing has been opened yet or the last one was removed.
         */
        @JavascriptInterface public String last() { return prefs.getString("last", ""); }

        @JavascriptInterface
        public void check(String address) {
            // The check runs on net, and the page gets the verdict later through its checked
            // function as a JS object literal.
            net.execute(() -> {
                JSONObject verdict = Check.address(address);
                js(picker, "checked(" + verdict + ")");
            });
        }

        @JavascriptInterface
        public String save(String s) {
            try {
                // Input that is not a JSON object throws here, and the catch returns the stored
                // list unchanged.
                JSONObject fields = new JSONObject(s);
                JSONArray a = servers();
                JSONArray b = new JSONArray();
                // An empty or unknown id adds a new entry with a fresh random id; the given id is
                // not reused.
                String id = fields.optString("id", "");
                boolean done = false;
                for (int i = 0; i < a.length(); i++) {
                    JSONObject m = a.optJSONObject(i);
                    // A matching entry keeps its id and position and takes the new name and url.
                    if (!id.isEmpty() && id.equals(m.optString("id"))) {
                        m.put("name", fields.optString("name")).put("url", fields.optString("url"));
                        done = true;
                    }
                    b.put(m);
                }
                if (!done) b.put(new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("name", fields.optString("name"))
                    .put("url", fields.optString("url")));
                keep(b);
                // Returns the whole list so the page can redraw without another list() call.
                return b.toString();
            } catch (JSONException e) { return servers().toString(); }
        }

        @JavascriptInterface
        public String remove(String id) {
            JSONArray a = servers();
            JSONArray b = new JSONArray();
            // Rebuilds the list without entries carrying that id. An unknown id rewrites the same
            // list.
            for (int i = 0; i < a.length(); i++)
                if (!id.equals(a.optJSONObject(i).optString("id"))) b.put(a.optJSONObject(i));
            keep(b);
            // Also forgets last, so last() and current() stop returning the removed server.
            if (id.equals(prefs.getString("last", ""))) prefs.edit().remove("last").apply();
            return b.toString();
        }

        @JavascriptInterface
        public void open(String id) {
            JSONObject server = find(id);
            // The lookup runs on the bridge thread and the load is posted to main. Unknown ids do
            // nothing.
            if (server != null) main.post(() -> MainActivity.this.open(server));
        }

        // 已连上的那台的 id；没连上为空
        @JavascriptInterface
        public String current() { return siteReady ? prefs.getString("last", "") : ""; }

        // 名单页要回到已连上的服务器
        @JavascriptInterface
        public void resume() { main.post(() -> { if (siteReady) {
            // Posted to main, and a no-op unless a server has finished loading.
            site.setVisibility(View.VISIBLE); picker.setVisibility(View.GONE); matchBars(); } }); }
    }
}
