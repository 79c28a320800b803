/*
 * Robolectric tests that drive the app end to end: a local HttpServer plays the download site, the
 * real MainActivity starts Cordova, and "open" goes through the plug-in manager to show the in-app
 * window. Downloads begin by calling the window WebView's download listener directly. The
 * handler's work lands on Cordova's thread pool, so tests wait for the pool's completed-task count
 * to rise, then read the newest request recorded by DownloadManager's shadow. Each test sets the
 * mutable reply fields before downloading, and hops records the headers of every request.
 */
package com.quanotra.MobileCampus.xbmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.inappbrowser.InAppBrowser;
import org.apache.cordova.inappbrowser.InAppBrowserDownloads;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The permission the download handler asks for before queuing; tests either grant it up front
     * or answer the prompt.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private HttpServer server;
    /**
     * Known only after start, because the system picks the port; the handler reads it to build
     * redirect targets.
     */
    private String base;
    /** Request headers of every hop the server answered. */
    private final List<Headers> hops = new ArrayList<>();
    /** What /files/... answers with. */
    private String disposition = "attachment; filename=\"a.pdf\"";
    private String contentType = "application/pdf";
    /**
     * When true, file replies are sent with length 0, which HttpServer turns into chunked transfer
     * with no Content-Length.
     */
    private boolean chunked;

    private MainActivity activity;
    private PluginManager pluginManager;
    private CordovaPlugin plugin;
    private WebView browser;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                hops.add(exchange.getRequestHeaders());
                String path = exchange.getRequestURI().getPath();
                byte[] body = "file".getBytes(StandardCharsets.UTF_8);
                // Each of these prefixes answers 302 to the rest of the path, e.g. /to/files/a.pdf
                // redirects to base + /files/a.pdf.
                if (path.matches("/(to|rel|off)/.*")) {
                    // Searching for a slash from index 1 skips the leading one, so
                    // "/rel/files/a.pdf" gives "/files/a.pdf".
                    String target = path.substring(path.indexOf('/', 1));
                    // /off/ redirects to this server under another host name.
                    String host = path.startsWith("/off/") ? base.replace("127.0.0.1", "localhost") : base;
                    // /rel/ sends a bare path, so the client has to resolve it against the request
                    // URL, port included.
                    exchange.getResponseHeaders().add("Location", path.startsWith("/rel/") ? target : host + target);
                    // A length of -1 means the redirect has no body.
                    exchange.sendResponseHeaders(302, -1);
                } else {
                    if (disposition != null) {
                        exchange.getResponseHeaders().add("Content-Disposition", disposition);
                    }
                    exchange.getResponseHeaders().add("Content-Type", contentType);
                    exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        CookieManager.getInstance().setCookie(base, "sid=42");
        // setup() runs create, start and resume, so Cordova has loaded its plug-ins before any
        // test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pluginManager = ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager();
        plugin = pluginManager.getPlugin("InAppBrowser");
    }

    @After
    public void tearDown() {
        // Stops at once, so each test starts with a fresh server.
        server.stop(0);
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, such as the UI work of "open", toasts and
        // receiver calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends "open" through Cordova's plug-in manager, as the bridge does, and returns the window's WebView. */
    private Dialog open(String url) {
        // The arguments are the JSON array ["url"], the same shape the JavaScript side sends.
        pluginManager.exec("InAppBrowser", "open", "InAppBrowser1", "[\"" + url + "\"]");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // setContentView puts the WebView as the first child of the dialog's content frame.
        browser = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return dialog;
    }

    private DownloadManager downloadManager() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private ThreadPoolExecutor pool() {
        // The cast is needed to read getCompletedTaskCount from Cordova's shared pool.
        return (ThreadPoolExecutor) plugin.cordova.getThreadPool();
    }

    private void start(String path) {
        // Passes an empty disposition, a generic type and length 0, so name and type must come
        // from the server's reply.
        shadowOf(browser).getDownloadListener().onDownloadStart(base + path, "CampusAgent/1", "", "application/octet-stream", 0);
    }

    /** Starts a download from the window's WebView, storage granted, and returns what DownloadManager got. */
    private DownloadManager.Request download(String path) throws InterruptedException {
        // Granting first lets the handler queue right away instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Read before starting, so awaitQueued can tell when one more task has finished.
        long done = pool().getCompletedTaskCount();
        start(path);
        return awaitQueued(done);
    }

    /** Cordova's 20 s load-url timeout task shares the pool: waits for one more completed task. */
    private DownloadManager.Request awaitQueued(long done) throws InterruptedException {
        // Counting completions rather than active tasks ignores the long load-url timeout task
        // that stays running.
        while (pool().getCompletedTaskCount() == done) {
            Thread.sleep(10);
        }
        // Runs the main-thread work the download task posted, such as its toast.
        idle();
        return lastRequest();
    }

    private DownloadManager.Request lastRequest() {
        Cursor cursor = downloadManager().query(new DownloadManager.Query());
        long id = -1;
        // The highest id is the newest request; an empty cursor leaves -1, which yields null.
        while (cursor.moveToNext()) {
            id = Math.max(id, cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
        return id == -1 ? null : shadowOf(downloadManager()).getRequest(id);
    }

    private void broadcast(String action, String packageName, long id) {
        // Both extras carry the same id, so one helper serves completion and notification-click
        // broadcasts; the package decides whether the app's receiver matches.
        Intent intent = new Intent(action).setPackage(packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {id});
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    private void finish(DownloadManager.Request request) {
        // Sets the status before broadcasting, so the handler sees a finished download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcast(DownloadManager.ACTION_DOWNLOAD_COMPLETE, activity.getPackageName(), shadowOf(request).getId());
    }

    @Test
    public void startLoadsLaunchPageWithInAppBrowserPlugin() {
        assertTrue(plugin instanceof InAppBrowser);
        // The launch page comes from Cordova's config, here the bundled index.html.
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
    }

    @Test
    public void openShowsPageInWindowWithDownloadHandler() {
        Dialog dialog = open(base + "/page");
        assertTrue(dialog.isShowing());
        assertEquals(base + "/page", shadowOf(browser).getLastLoadedUrl());
        assertTrue(shadowOf(browser).getDownloadListener() instanceof InAppBrowserDownloads);
    }

    @Test
    public void downloadResolvesRedirectAndQueuesNamedFile() throws Exception {
        open(base + "/page");
        // /to/ adds a 302 hop, so the queued URI must be the resolved /files/ address.
        DownloadManager.Request request = download("/to/files/a.pdf");
        assertEquals(Uri.parse(base + "/files/a.pdf"), shadowOf(request).getUri());
        // The queued request carries the resolved URL as Referer, while both probe hops sent the
        // page's original URL.
        assertTrue(shadowOf(request).getRequestHeaders().containsAll(Arrays.asList(Pair.create("User-Agent", "CampusAgent/1"),
                Pair.create("Referer", base + "/files/a.pdf"), Pair.create("Cookie", "sid=42"))));
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/a.pdf"));
        assertEquals("application/pdf", shadowOf(request).getMimeType());
        assertEquals("开始文件下载", ShadowToast.getTextOfLatestToast());
        // Two hops: the 302 and the 200 from the handler's probe; the shadowed DownloadManager
        // fetches nothing itself.
        assertEquals(2, hops.size());
        for (Headers hop : hops) {
            assertEquals("sid=42", hop.getFirst("Cookie"));
            assertEquals("CampusAgent/1", hop.getFirst("User-Agent"));
            assertEquals(base + "/to/files/a.pdf", hop.getFirst("Referer"));
        }

        hops.clear();
        request = download("/off/files/a.pdf");
        assertEquals("sid=42", hops.get(0).getFirst("Cookie"));
        assertFalse("sid=42".equals(hops.get(1).getFirst("Cookie")));
        assertFalse(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
    }

    @Test
    public void downloadNameRules() throws Exception {
        open(base + "/page");
        // Path parts in the header's file name are dropped, leaving only the last segment.
        disposition = "attachment; filename=\"../docs/b.pdf\"";
        assertEquals("b.pdf", shadowOf(download("/files/x")).getDestination().getLastPathSegment());

        byte[] gbk = "报告.pdf".getBytes("GBK");
        // The GBK bytes travel as ISO-8859-1 characters, as raw header bytes do; the charset in
        // Content-Type lets the handler recover 报告.pdf.
        disposition = "attachment; filename=\"" + new String(gbk, StandardCharsets.ISO_8859_1) + "\"";
        contentType = "application/pdf; charset=GBK";
        assertEquals("报告.pdf", shadowOf(download("/files/x")).getDestination().getLastPathSegment());

        // With no Content-Disposition header, the name falls back to the URL's last segment.
        disposition = null;
        assertEquals("c.pdf", shadowOf(download("/files/c.pdf")).getDestination().getLastPathSegment());
    }

    @Test
    public void relativeRedirectKeepsPort() throws Exception {
        open(base + "/page");
        // A path-only Location must be resolved against base with its port, not against the
        // default port.
        DownloadManager.Request request = download("/rel/files/a.pdf");
        assertEquals(Uri.parse(base + "/files/a.pdf"), shadowOf(request).getUri());
        assertEquals("application/pdf", shadowOf(request).getMimeType());
    }

    @Test
    public void chunkedReplyStillResolves() throws Exception {
        open(base + "/page");
        // Only 200 replies change; redirects still send no body.
        chunked = true;
        assertEquals(Uri.parse(base + "/files/a.pdf"), shadowOf(download("/to/files/a.pdf")).getUri());
    }

    @Test
    public void unknownExtensionKeepsServerType() throws Exception {
        open(base + "/page");
        // An unknown extension must not replace the server's type, either in the request or in the
        // intent that opens the file.
        disposition = "attachment; filename=\"b.qqq\"";
        contentType = "application/x-custom";
        DownloadManager.Request request = download("/files/b.qqq");
        assertEquals("application/x-custom", shadowOf(request).getMimeType());
        finish(request);
        assertEquals("application/x-custom", shadowOf(activity).getNextStartedActivity().getType());
    }

    /** Android's answer to the last request, handed to the activity's onRequestPermissionsResult. */
    private void answerStoragePermission(int result) {
        // Imitates how the framework returns a permission request: an activity result for the
        // requestPermissions target with names and results, matched by the last request code.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(activity).getLastRequestedPermission().requestCode, Activity.RESULT_OK, answer);
        idle();
    }

    @Test
    public void storagePermissionAnswerDecidesDownload() throws Exception {
        open(base + "/page");
        start("/files/a.pdf");
        // Without a grant, starting a download asks for storage instead of queuing.
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertEquals("文件下载失败，请开启存储权限！", ShadowToast.getTextOfLatestToast());
        // After a denial nothing is queued; only a toast is shown.
        assertNull(lastRequest());

        start("/files/a.pdf");
        // Counted before granting, because the grant is what starts the pool task.
        long done = pool().getCompletedTaskCount();
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(Uri.parse(base + "/files/a.pdf"), shadowOf(awaitQueued(done)).getUri());
    }

    @Test
    public void finishedDownloadOpensFile() throws Exception {
        open(base + "/page");
        DownloadManager.Request request = download("/files/a.pdf");
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A completion broadcast for another package must be ignored.
        broadcast(DownloadManager.ACTION_DOWNLOAD_COMPLETE, "com.example.other", shadowOf(request).getId());
        assertNull(shadowOf(activity).getNextStartedActivity());

        finish(request);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(downloadManager().getUriForDownloadedFile(shadowOf(request).getId()), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void notificationClickOpensFinishedAndCancelsUnfinished() throws Exception {
        open(base + "/page");
        DownloadManager.Request request = download("/files/a.pdf");
        // Clicking an unfinished download cancels it: a toast, the request is removed, and nothing
        // is opened.
        broadcast(DownloadManager.ACTION_NOTIFICATION_CLICKED, activity.getPackageName(), shadowOf(request).getId());
        assertEquals("已经取消下载", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
        assertNull(shadowOf(activity).getNextStartedActivity());

        request = download("/files/a.pdf");
        finish(request);
        // Drains the view intent started by the completion broadcast, so the next check sees only
        // the one from the click.
        shadowOf(activity).getNextStartedActivity();
        broadcast(DownloadManager.ACTION_NOTIFICATION_CLICKED, activity.getPackageName(), shadowOf(request).getId());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void closedWindowOpensNoLaterDownload() throws Exception {
        Dialog dialog = open(base + "/page");
        DownloadManager.Request request = download("/files/a.pdf");
        // Back dismisses the dialog, which closes that window's receiver, so the later completion
        // opens nothing.
        dialog.onBackPressed();
        idle();
        assertFalse(dialog.isShowing());
        finish(request);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
