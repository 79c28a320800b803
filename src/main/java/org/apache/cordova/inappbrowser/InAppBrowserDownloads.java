/*
 * Turns a WebView download into a system download. onDownloadStart records the request, checks
 * storage permission and calls processDownload, either directly or through
 * onRequestPermissionResult. processDownload follows redirects on a pool thread, then hands off to
 * the UI thread, which picks a file name and MIME type and queues a DownloadManager request. The
 * receiver then opens the file when it completes, or removes the download if its notification is
 * clicked before then. The request fields are written on both threads and read by the UI step;
 * closeBroadcastReceiver unregisters the receiver.
 */
package org.apache.cordova.inappbrowser;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.LongSparseArray;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class InAppBrowserDownloads implements DownloadListener {
    /**
     * These request fields are set by onDownloadStart and overwritten by the redirect pass, so the
     * UI step sees the final hop's values; a newer download replaces them for all later reads.
     */
    String url;
    String userAgent;
    String contentDisposition;
    String mimetype;
    long contentLength;
    String cookie;

    /**
     * Lookup uses the text after the last dot, e.g. "report.PDF" gives "pdf"; with no dot, the
     * whole name is looked up. The default stands when the lookup finds no type.
     */
    private static String getMimeType(String fileName, String defaultMime) {
        // With an octet-stream default, a failed lookup yields "text/plain"; a null default stays
        // null.
        String mimeType = defaultMime;
        if ("application/octet-stream".equals(defaultMime))
            mimeType = "text/plain";

        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        if (extension != null && extension.length() > 0) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String found = mime.getMimeTypeFromExtension(extension.toLowerCase());
            if (found != null) {
                mimeType = found;
            }
        }

        System.out.println("download file mime type: " + mimeType);
        return mimeType;
    }

    /**
     * Supplies the activity, the thread pool and the permission request used throughout.
     */
    InAppBrowser plugin;
    /** The type each queued download was given, by download ID. */
    private final LongSparseArray<String> downloadMimeTypes = new LongSparseArray<>();

    public InAppBrowserDownloads(InAppBrowser plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimetype = mimetype;
        this.contentLength = contentLength;

        // Below Android M, storage permission is granted at install time, so it counts as granted.
        int permissionCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? this.plugin.cordova.getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                : PackageManager.PERMISSION_GRANTED;

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            processDownload();
        } else {
            // Asks with request code 0 on the plugin's behalf; the download then goes on only if
            // onRequestPermissionResult receives a grant.
            this.plugin.cordova.requestPermission(this.plugin, 0, "android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }

    public void onRequestPermissionResult(final int requestCode, final String[] permissions, final int[] grantResults) throws JSONException {
        // Runs once per result entry; an empty array does nothing, and each granted entry starts
        // its own download.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(plugin.cordova.getActivity().getApplicationContext(), "文件下载失败，请开启存储权限！", Toast.LENGTH_LONG).show();
            } else {
                processDownload();
            }
        }
    }

    protected void processDownload() {
        Toast.makeText(plugin.cordova.getActivity().getApplicationContext(), "开始文件下载", Toast.LENGTH_LONG).show();

        // The redirect probe does network I/O, so it runs off the UI thread.
        plugin.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // This cookie for the original URL stays in use if the probe throws before
                // resolving.
                cookie = CookieManager.getInstance().getCookie(url);
                try {
                    String redirectUrl = url;
                    while (true) {
                        // This local URL shadows the url field only inside the loop; the Referer
                        // below still reads the original page URL.
                        URL url = new URL(redirectUrl);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        // Redirects are followed by hand so each hop's own cookies, user agent and
                        // referer go out on it and the final URL can be handed to DownloadManager.
                        urlConnection.setInstanceFollowRedirects(false);
                        urlConnection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(redirectUrl));
                        urlConnection.setRequestProperty("User-Agent", userAgent);
                        urlConnection.addRequestProperty("Referer", InAppBrowserDownloads.this.url);
                        urlConnection.addRequestProperty("Accept-Language", "utf-8");
                        // Reading a header opens the connection, and each hop overwrites these
                        // fields, so after the loop they describe the last reply.
                        contentDisposition = urlConnection.getHeaderField("Content-Disposition");
                        mimetype = urlConnection.getHeaderField("Content-Type");
                        // -1 when Content-Length is missing (a chunked reply) or not a number.
                        contentLength = urlConnection.getContentLengthLong();

                        String location = urlConnection.getHeaderField("Location");
                        urlConnection.disconnect();
                        // A reply with no Location, or a blank one, is the final file.
                        if (location == null || location.trim().equals("")) {
                            break;
                        }
                        // A path starting with "/" is joined to the current hop's scheme, host and port.
                        if (location.startsWith("/")) {
                            // For an https hop on host h, port 8443, the Location "/f.pdf" becomes
                            // scheme, "://", "h:8443" and "/f.pdf" joined; any other Location
                            // without a scheme makes new URL throw on the next pass, landing in
                            // the catch.
                            location = url.getProtocol() + "://" + url.getAuthority() + location;
                        }
                        redirectUrl = location;
                    }
                    System.out.println("Redirect to final file url: " + redirectUrl);
                    // Assigns the fields, so the download below uses the resolved URL and its cookies.
                    url = redirectUrl;
                    cookie = CookieManager.getInstance().getCookie(url);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                } finally {
                    // Runs even after an exception, so a download is still queued with whatever
                    // url and cookie the fields hold.
                    downloadMainActivity();
                }
            }
        });

    }

    /**
     * 在UI线程中通过DownloadManager开始下载
     */
    private void downloadMainActivity() {
        // Queuing the request and registering the receiver happen on the UI thread.
        plugin.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.addRequestHeader("Cookie", cookie);
                request.addRequestHeader("User-Agent", userAgent);
                // Unlike the probe, this Referer is the resolved file URL itself.
                request.addRequestHeader("Referer", url);
                request.addRequestHeader("Accept-Language", "utf-8");
                try {
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    if (mimetype != null && !"".equals(mimetype)) {
                        // 是否为GBK编码, 若是则转换contentDisposition的编码
                        Pattern p = Pattern.compile("charset\\s*=\\s*(\\S+)", Pattern.CASE_INSENSITIVE);
                        Matcher m = p.matcher(mimetype);
                        // A Content-Type such as "text/html; charset=GBK" makes the header's
                        // characters be taken as ISO-8859-1 bytes and decoded again as GBK.
                        if (m.find() && m.group(1).toUpperCase().equals("GBK") && contentDisposition != null) {
                            contentDisposition = new String(contentDisposition.getBytes("iso-8859-1"), "gbk");
                        }
                    }

                    String filename = "downloadFile";
                    if (contentDisposition != null && !"".equals(contentDisposition)) {
                        // Only a quoted name with no whitespace matches; for filename="a/b.pdf"
                        // the name becomes "b.pdf" and the header becomes
                        // attachment;filename="b.pdf".
                        Pattern p = Pattern.compile("filename\\s*=\\s*\"(\\S+)\"", Pattern.CASE_INSENSITIVE);
                        Matcher m = p.matcher(contentDisposition);
                        // 若能匹配上, 取出文件名并重写contentDisposition字段
                        if (m.find()) {
                            filename = baseFileName(m.group(1));
                            contentDisposition = "attachment;filename=\"" + filename + "\"";
                        }
                    }
                    // With no dot, as with the "downloadFile" default, the name is guessed from
                    // the URL, header and type instead.
                    if (!filename.contains(".")) {
                        filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    }
                    // The stored type follows the final name's extension, so a server type is
                    // replaced when the extension is known.
                    mimetype = getMimeType(filename, mimetype);

                    request.setMimeType(mimetype);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    DownloadManager dm = (DownloadManager) plugin.cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    if (dm != null) {
                        // enqueue returns the download ID, which keys the type the receiver will
                        // later use to open the file; the same receiver is registered on each
                        // enqueue.
                        downloadMimeTypes.put(dm.enqueue(request), mimetype);
                        IntentFilter downloadReceiverFilter = new IntentFilter();
                        downloadReceiverFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                        downloadReceiverFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
                        plugin.cordova.getActivity().registerReceiver(receiver, downloadReceiverFilter);
                    }

                } catch (Exception e) {
                    // Any exception while building or queuing the request ends here with the
                    // network failure message.
                    Toast.makeText(plugin.cordova.getActivity().getApplicationContext(), "文件下载失败，网络状态不佳！", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Keeps the text after the last '/' or '\', so "..\x\y.txt" gives "y.txt"; "dir/" leaves an
     * empty name and falls back to "downloadFile".
     */
    private static String baseFileName(String name) {
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(sep + 1);
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
            return "downloadFile";
        }
        return base;
    }

    /**
     * One receiver serves every download; finishDownloadIdMap remembers which IDs have completed,
     * so a later click opens rather than cancels.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        private LongSparseArray<Boolean> finishDownloadIdMap = new LongSparseArray<>();

        public void onReceive(Context context, Intent intent) {
            // Broadcasts whose target package is not this app, including those with no package,
            // are ignored.
            if (!plugin.cordova.getActivity().getPackageName().equals(intent.getPackage())) {
                return;
            }
            // A notification click lists its downloads instead of carrying one ID; the first stands for it.
            long[] referenceIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
            // The single-download ID wins; without it the first clicked ID is used, and -1 means
            // there is nothing to handle.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
                    referenceIds != null && referenceIds.length > 0 ? referenceIds[0] : -1L);
            if (referenceId != -1L) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    this.finishDownloadIdMap.put(referenceId, true);
                    openDownloadFile(context, referenceId);
                } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                    // IDs never marked complete read as false, so the click counts as being on an
                    // unfinished download.
                    Boolean clickDownload = finishDownloadIdMap.get(referenceId, false);
                    if (clickDownload) {
                        openDownloadFile(context, referenceId);
                        return;
                    }
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (dm != null) {
                        // Removes every download listed in the click, not only the first.
                        dm.remove(referenceIds);
                        Toast.makeText(plugin.cordova.getActivity().getApplicationContext(), "已经取消下载", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        private void openDownloadFile(Context context, long referenceId) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) {
                // The URI is null unless the download finished successfully, and then nothing is
                // opened.
                Uri fileUri = dm.getUriForDownloadedFile(referenceId);
                if (fileUri != null) {
                    try {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        // This local shadows the mimetype field, which holds the last queued download's type.
                        String mimetype = downloadMimeTypes.get(referenceId);

                        // From N on, the viewer needs read access to the content URI and a new
                        // task because the context is not an activity's; the normalize calls
                        // lower-case the type.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            viewIntent.setDataAndTypeAndNormalize(fileUri, mimetype);
                            viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            viewIntent.setDataAndTypeAndNormalize(fileUri, mimetype);
                        } else {
                            viewIntent.setDataAndType(fileUri, mimetype);
                        }

                        plugin.cordova.getActivity().startActivity(viewIntent);
                    } catch (ActivityNotFoundException e) {
                        // With no app able to view the type, the file stays in Downloads and only
                        // a log entry results.
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    public void closeBroadcastReceiver() {
        try {
            // Throws IllegalArgumentException when the receiver was never registered, as when no
            // download was queued, so that case is only logged.
            plugin.cordova.getActivity().unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
