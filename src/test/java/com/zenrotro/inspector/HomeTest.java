/*
 * Robolectric tests of the home screen against StubServer: cached news, menu pages, the page's
 * AndroidFunction bridge, picking and uploading pictures, the camera permission and page load
 * errors. open sets the client id, builds the activity and takes its bridge object; shown returns
 * the last HTML loaded with a base URL, which is how fetched answers reach the page, and until
 * waits for the asynchronous loads.
 */
package com.zenrotro.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

import server.StubServer;

public class HomeTest extends ServerTest {

    home h;
    WebView web;
    home.JavaScriptInterface js;

    /**
     * The client id is set before the activity is built, so every URL it loads ends with uId=1, as
     * assertPage expects.
     */
    void open() {
        GLOB.id_client = "1";
        h = Robolectric.buildActivity(home.class).setup().get();
        web = h.findViewById(R.id.webView);
        js = (home.JavaScriptInterface) shadowOf(web).getJavascriptInterface("AndroidFunction");
    }

    String shown() {
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void cachedNewsShowAtOnceThenFreshOnesAreCached() throws Exception {
        // The server is stopped before opening, so the only page home can show is the saved cache.
        GLOB.saveFile("NEWSPAGE", "<p>вчерашние новости</p>", app);
        server.stop();
        open();
        assertEquals("<p>вчерашние новости</p>", shown());
        // A new server on the port of url_server lets view_news fetch fresh news, and the shown
        // page must then equal the rewritten cache file.
        server = new StubServer(URI.create(GLOB.url_server).getPort(), "1.13");
        h.view_news(null);
        until(() -> shown().contains("Совещание инспекторов"));
        assertEquals(shown(), GLOB.readFile("NEWSPAGE", h));
    }

    @Test
    public void menuPagesLoadFromServer() throws Exception {
        open();
        h.view_plan(null);
        assertPage("planesCreate.aspx?p=3", "AndroidFunction.openTask('1')");
        h.view_user(null);
        assertPage("users.aspx?p=3", "Пользователи");
        // Drop-down items and the page each must load, paired by index; view_funs reopens the menu
        // before every click, and each click hides it again.
        int[] items = {R.id.lm1, R.id.lm2, R.id.lm5, R.id.lm6};
        String[] pages = {"helpcontact.html?g=3", "messwork.html?g=3", "catalog.aspx?g=3", "chat.aspx?g=3"};
        View menu = h.findViewById(R.id.layer_dop_menu);
        for (int i = 0; i < items.length; i++) {
            h.view_funs(null);
            assertEquals(View.VISIBLE, menu.getVisibility());
            h.findViewById(items[i]).performClick();
            assertPage(pages[i], "<h3>");
            assertEquals(View.INVISIBLE, menu.getVisibility());
        }
    }

    /**
     * Checks the exact URL the WebView was told to load, then fetches that URL directly to confirm
     * the server answers with the expected content.
     */
    void assertPage(String page, String content) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(GLOB.url_server + "/" + page + "&uId=1", url);
        HttpURLConnection conn = (HttpURLConnection) new URI(url).toURL().openConnection();
        assertTrue(uploadfiles.readStream(conn.getInputStream()).contains(content));
    }

    @Test
    public void pageBridgeShowsServerAnswers() throws Exception {
        // Client 1 must exist on the server so openUser and chat lines show the full name.
        approvedClient("1", "2");
        open();
        js.openTask("2");
        until(() -> shown().contains("Осмотр тормозного оборудования"));
        js.openUser("1", "D1");
        until(() -> shown().contains("Иванов Иван Иванович"));
        // The &, # and = in the text check that the message reaches the server whole instead of
        // being cut at a query separator.
        js.sendMess("Привет & до встречи #2 a=b");
        until(() -> shown().contains("до встречи"));
        assertEquals(List.of("Иванов Иван Иванович: Привет & до встречи #2 a=b"), server.chat);
        js.err("нет связи");
        assertEquals("ошибка - нет связи", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes an 8x8 PNG to the app's files, starts the gallery pick from the page, and answers the
     * started chooser with that file's Uri as if the user picked it; returns the chooser intent.
     */
    Intent picked() throws Exception {
        File file = new File(h.getFilesDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        js.addImage();
        Intent chooser = shadowOf(h).getNextStartedActivityForResult().intent;
        shadowOf(h).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return chooser;
    }

    @Test
    public void pickedPictureIsPreviewedAndUploadedToTask() throws Exception {
        open();
        js.openTask("1");
        // Id 7 tags the upload, so its end is reported to the page as endLoadPic('7').
        js.setIdPic("7");
        picked();
        View layer = h.findViewById(R.id.layerLaodPic);
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertNotNull(((BitmapDrawable) ((ImageView) h.findViewById(R.id.imageView)).getDrawable()).getBitmap());
        h.unload_pic(null);
        assertEquals(View.INVISIBLE, layer.getVisibility());
        until(() -> "javascript:endLoadPic('7')".equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(1, server.pictures.get("1").size());
        // A second pick, this time declined, must hide the preview and leave the server's count
        // for task 1 at one.
        picked();
        h.no_unload_pic(null);
        assertEquals(View.INVISIBLE, layer.getVisibility());
        assertEquals(1, server.pictures.get("1").size());
    }

    @Test
    public void uploadsKeepTheirOwnTaskAndEndOnAnEmptyErrorAnswer() throws Exception {
        open();
        Bitmap pic = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        js.setIdPic("7");
        // Both uploads are built before either runs, with the picture id changed in between, so
        // each must keep the id and task it was constructed with.
        uploadfiles first = new uploadfiles(null, pic, "?uId=1&idTask=1", web);
        js.setIdPic("8");
        uploadfiles second = new uploadfiles(null, pic, "?uId=1&idTask=2", web);
        first.execute().get();
        until(() -> "javascript:endLoadPic('7')".equals(shadowOf(web).getLastLoadedUrl()));
        second.execute().get();
        until(() -> "javascript:endLoadPic('8')".equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(1, server.pictures.get("1").size());
        assertEquals(1, server.pictures.get("2").size());
        // Task 99 is unknown to the server, which answers 404 with no body, and the upload then
        // returns null.
        assertNull(new uploadfiles(null, pic, "?uId=1&idTask=99", web).execute().get());
    }

    @Test
    public void cameraAsksForPermissionAndToastsAnswer() {
        open();
        js.addImageCam();
        // Without the camera permission the bridge asks for it first, using request code 100.
        assertEquals(100, shadowOf(h).getLastRequestedPermission().requestCode);
        h.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("camera permission denied", ShadowToast.getTextOfLatestToast());
        shadowOf(h.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        js.addImageCam();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(h).getNextStartedActivityForResult().intent.getAction());
    }

    void failLoading(boolean mainFrame) {
        // Any request method other than getUrl, notably isForMainFrame, returns the mainFrame
        // flag, and the error is a host lookup failure.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(GLOB.url_server) : mainFrame);
        shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
    }

    @Test
    public void pageLoadErrorShowsLocalMessageButSubresourceErrorKeepsPage() {
        open();
        h.view_plan(null);
        // An error on a subresource keeps the plan page as the last load, while a main-frame error
        // switches to the local message asset.
        failLoading(false);
        assertEquals(GLOB.url_server + "/planesCreate.aspx?p=3&uId=1", shadowOf(web).getLastLoadedUrl());
        failLoading(true);
        assertEquals("file:///android_asset/localMess.html", shadowOf(web).getLastLoadedUrl());
    }
}
