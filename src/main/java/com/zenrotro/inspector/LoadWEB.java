/*
 * Fetches a server page for the current client off the main thread. The caller fills its fields
 * with startWEB before execute; doInBackground does the GET, and onPostExecute either shows the
 * HTML in the WebView or, with no WebView, reads the answer as query parameters for registration
 * and status.
 */
package com.zenrotro.inspector;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadWEB extends AsyncTask<Void, Void, String> { // запрос страницы сервера

    Context cntxt;
    String page;
    int mode;// 1 - страница новостей, сохраняется в кэш
    WebView webView;// куда выводить ответ; без него ответ - данные о регистрации и статусе

    public void startWEB(Context c, String page, int mode, WebView wv) {
        cntxt = c;
        this.page = page;
        this.mode = mode;
        webView = wv;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // Keeping / ? & = % unescaped preserves the page's own query separators and
            // already-escaped sequences; the app version is added as ver.
            URL url = new URL(GLOB.link(Uri.encode(page, "/?&=%")) + "&ver=" + Uri.encode(GLOB.verAPP));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            // Any non-200 status or IO failure yields null, which onPostExecute ignores, so a
            // failed request changes nothing on screen.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            return uploadfiles.readStream(conn.getInputStream());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            return;
        }
        if (webView != null) {
            // The server base URL lets relative links inside the answer resolve against the
            // server.
            webView.loadDataWithBaseURL(GLOB.url_server + "/", result, "text/html", "UTF-8", null);
            if (mode == 1) {
                GLOB.saveFile("NEWSPAGE", result, cntxt);
            }
            return;
        }
        // The "?" prefix lets Uri parse an answer such as "status=3&role=2" as a query;
        // "id_client=5" stores id 5 and completes registration.
        Uri answer = Uri.parse("?" + result);
        String id = answer.getQueryParameter("id_client");
        if (id != null) { // регистрация принята
            GLOB.id_client = id;
            GLOB.saveText("id_client", id, cntxt);
            registrateform.ok_reg(cntxt);
        }
        String status = answer.getQueryParameter("status");
        if (status != null) { // статус клиента
            GLOB.userRoles = answer.getQueryParameter("role");
            MainActivity.statusSet(Integer.valueOf(status));
        }
    }
}
