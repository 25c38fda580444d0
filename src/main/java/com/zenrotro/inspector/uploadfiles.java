/*
 * Sends one Bitmap as a PNG in a multipart/form-data POST to cmp.aspx, then calls endLoadPic in
 * the page of the given WebView. The constructor builds the URL from the caller's parameter
 * string, the static idPic and the current time. idPicTask copies idPic when the object is
 * created, so the callback reports the id current at that moment even if idPic changes later.
 * doInBackground returns the reply body as text, but onPostExecute runs the callback whatever the
 * result.
 */
package com.zenrotro.inspector;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public  class uploadfiles extends AsyncTask<Void, Void, String> {

    /**
     * Name of the form field that carries the image part.
     */
    public static final String FORM_FILE_NAME = "file1";
    /**
     * Timestamp format added to the URL as fggh; Uri.encode turns its space into %20 and its
     * colons into %3A.
     */
    public static SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    public String API_FILES_UPLOADING_PATH = "";
    /**
     * Multipart lines end in CRLF, and each part delimiter is "--" followed by the boundary.
     */
    private String filePath, lineEnd = "\r\n",  twoHyphens = "--";
    /**
     * Must match the boundary named in the Content-Type header, since the body is split on it.
     */
    private String boundary = "----WebKitFormBoundary9xFB2hiUhzqbBQ4M";
    private Bitmap pict1;
    static String idPic="";
    WebView webView;
    private int bytesRead, bytesAvailable, bufferSize, maxBufferSize = 1024*1024;
    private byte[] buffer;
    String urlParam="",imageString="",idPicTask=idPic;


    public uploadfiles(String pathFile,Bitmap p1, String param,WebView wv) {
        webView=wv;
        // param is appended right after "cmp.aspx", and the rest starts with "&", so param should
        // begin with "?". For example, "?a=1" gives ".../cmp.aspx?a=1&idPic=...&fggh=...".
        API_FILES_UPLOADING_PATH = GLOB.url_server + "/cmp.aspx"+param+"&idPic="+idPic+"&fggh="+Uri.encode(formatDate.format(new Date()));
        filePath = pathFile;
        pict1 = p1;
        urlParam = param ;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            System.out.println("Создание ссылки для отправки файла");
            Log.d("XXX","Создание ссылки для отправки файла");
            URL url = new URL(API_FILES_UPLOADING_PATH);
            System.out.println("\n" + url);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(con.getOutputStream());
            // Part header: the delimiter line, a disposition naming filePath as the filename, the
            // content type, then a blank line before the data.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"" + FORM_FILE_NAME + "\"; filename=\"" + filePath + "\"" + lineEnd);
            dos.writeBytes("Content-Type: image/png" + lineEnd);
            dos.writeBytes(lineEnd);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality value 10.
            pict1.compress(Bitmap.CompressFormat.PNG,10, baos);
            byte[] byteArray = baos.toByteArray();
            InputStream is = new ByteArrayInputStream(byteArray);



            bytesAvailable = is.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];
            // изображение пишется целиком, bytesRead остаётся 0
            dos.write(byteArray);

            if (bytesRead==0){System.out.println(" файл для передачи не найден ");}
            while (bytesRead > 0) {
            }
            // A CRLF ends the data, and the closing delimiter carries a trailing "--".
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            int serverResponseCode = con.getResponseCode();
            dos.flush();
            dos.close();

            // Any status other than 200 is read from the error stream; if that stream is null,
            // null is returned.
            if(serverResponseCode == 200){
                return readStream(con.getInputStream());
            } else {
                InputStream es = con.getErrorStream();
                return es == null ? null : readStream(es);
            }



        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread. The upload result is not checked, and endLoadPic always gets
        // idPicTask.
        webView.loadUrl("javascript:endLoadPic('"+idPicTask+"')");
    }



    /**
     * Joins lines without separators, decodes with the platform default charset and closes the
     * reader when done.
     */
    public static String readStream(InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer();
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        r.close();
        System.out.println("результат выгрузки на сервер"+sb.toString());
        return sb.toString();
    }

}
