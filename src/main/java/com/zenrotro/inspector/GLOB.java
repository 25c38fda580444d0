/*
 * Process-wide static state shared by the screens and services: server address, client id, status
 * and role, plus small helpers. saveText and loadText share the private "GLOB" preferences file,
 * saveFile and readFile use app-private files, and link builds every per-client server URL from
 * url_server and id_client.
 */
package com.zenrotro.inspector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GLOB {

    /**
     * A url_server system property, when set, replaces the built-in address.
     */
    static String url_server = System.getProperty("url_server", "http://203.0.113.10/inspector");//адрес сервера
    static String verAPP = "";
    static String id_client = "";// код клиента
    static String GLOBCHAT = "";// код группы для сообщений
    static Integer status_app = 0;// статус пользователя
    static int ServiceAPP = 0;// сервис запущен
    static String userRoles = "";// роль пользователя
    static String idTask = "";

    /**
     * Gives 1 only when an active network exists and is connected, else 0, including when there is
     * no active network.
     */
    static int isOnline(Context c) {
        NetworkInfo net = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return net != null && net.isConnected() ? 1 : 0;
    }

    static void saveText(String key, String text, Context c) {
        c.getSharedPreferences("GLOB", Context.MODE_PRIVATE).edit().putString(key, text).apply();
    }

    static String loadText(String key, Context c) {
        // A key never saved yields the string "0", not null.
        return c.getSharedPreferences("GLOB", Context.MODE_PRIVATE).getString(key, "0");
    }

    static void saveFile(String name, String text, Context c) {
        try (FileOutputStream out = c.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any read failure, including a file never written, gives an empty string instead of an
     * exception.
     */
    static String readFile(String name, Context c) {
        try (InputStream in = c.openFileInput(name)) {
            return uploadfiles.readStream(in);
        } catch (IOException e) {
            return "";
        }
    }

    static String loadCHAT(String name, String ext, Context c) {
        return readFile(name + "." + ext, c);
    }

    static String link(String page) { // адрес страницы сервера для текущего клиента
        // The page must already carry a query, since uId is appended with "&": page
        // "users.aspx?p=3" with client "1" gives url_server + "/users.aspx?p=3&uId=1".
        return url_server + "/" + page + "&uId=" + id_client;
    }

    static void www(String page, WebView webView) {
        webView.loadUrl(link(page));
    }
}
