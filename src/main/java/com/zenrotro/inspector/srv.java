/*
 * Polls the server from a background service. onCreate loads the saved registration status and
 * client id. Each onStartCommand starts a daemon thread that repeatedly POSTs to regforms.aspx
 * with uId, reads the whole reply as one string and, if it contains REG_USER_ACCESS, sets status 3
 * in memory and in saved text under "regapp". Status 1 saved by registrateform.ok_reg and status 3
 * saved here share that key. The loop runs while thr is non-null, and onDestroy clears thr and
 * interrupts the thread to end it.
 */
package com.zenrotro.inspector;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class srv extends Service {
    static Context cntxt;
    /**
     * 100000 ms, i.e. 100 seconds between polls.
     */
    static Integer pause=100000;// пролежка между контактами сервера в мс
    /**
     * 0 before registration, 1 after ok_reg, 3 once the server reply grants access.
     */
    static Integer status_app=0;//признак открытия приложения
    static String id_client="0";// код клиента
    String link=GLOB.url_server+"/regforms.aspx";//адрес сервера
    HttpURLConnection conn;
    ContentValues new_mess;
    /**
     * Volatile so the loop thread sees the null written by onDestroy and leaves its while loop.
     */
    volatile Thread thr;

    @Override
    public void onCreate() {
        super.onCreate();
        // The saved text must hold a number, since Integer.valueOf parses it here.
        status_app=Integer.valueOf(GLOB.loadText("regapp", getApplicationContext()));
        id_client=GLOB.loadText("id_client", getApplicationContext());
        Log.d("dd","Создание сервиса");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("CHAT", "onStartCommand");
        startLoop();
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onStart(Intent intent,int startId) {
        System.out.println(" запуск сервиса");
    }
    @Override
    public void onDestroy() { // сервис остановлен - завершаем его цикл
        // thr is copied before being nulled so that the loop's condition fails on its next check.
        // The interrupt wakes the thread early from its sleep.
        Thread loop = thr;
        thr = null;
        loop.interrupt();
        super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

     private void startLoop(){
        thr=new Thread (new Runnable(){
            String lnk,ansver;

            @Override
            public void run() {
                while (thr != null){
                    try{
                        System.out.println(" ОТКРОЕМ СОЕДИНЕНИЕ "+GLOB.status_app+" "+GLOB.id_client);
                        System.out.println("Загрузка контента "+ link );
                        // The client id goes in the query; for example, id "0" gives link +
                        // "?uId=0".
                        URL url = new URL(link+"?uId="+id_client);
                        conn = (HttpURLConnection) url.openConnection();
                        // Times out after 10 s of reading or 15 s of connecting; the resulting
                        // exception is caught in the next block.
                        conn.setReadTimeout(10000 /* милисекунд */);
                        conn.setConnectTimeout(15000 /* милисекунд */);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("User-Agent", "Android/5.0");
                        conn.setDoInput(true);
                    }
                    catch(Exception e) {
                        System.out.println(" ОТКРОЕМ СОЕДИНЕНИЕ "+"ошибка");
                    }
                    try {
                        // Поддключение к серверу
                        InputStream is = conn.getInputStream();
                        BufferedReader responceBuff = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        StringBuilder html = new StringBuilder();
                        String str;
                        // readLine drops line breaks, so html holds the reply lines joined with
                        // nothing between them, and the marker search runs on that joined text.
                        while((str = responceBuff.readLine()) != null){
                            html.append(str);
                        }
                        System.out.println("полный ответ сервера\n" + html.toString());

                        //Проверяем на старт клиента
                        if (html.toString().indexOf("REG_USER_ACCESS") > -1) {
                            srv.status_app = GLOB.status_app = 3;
                            GLOB.saveText("regapp", "3", getApplicationContext());

                        }

                        //плучаем сообщения
                        if (html.toString().indexOf("USER_YES_MESS") > -1) {

                                System.out.println("старт активити");


                        }

                        is.close();
                        responceBuff.close();

                    }catch (Exception e) {
                        Log.i("chat", "+ FoneService ошибка: "+e.getMessage());
                    }
                    finally {
                            //завершаем работу с соединением
                            conn.disconnect();
                        Log.i("chat", "+ FoneService --------------- ЗАКРОЕМ СОЕДИНЕНИЕ");
                    }
                    try {
                        // An interrupt during sleep lands in this catch, after which the while
                        // condition is checked again.
                        Thread.sleep(pause);
                    }catch(Exception e){Log.i("chat", "+ FoneService - ошибка процесса: "+e.getMessage());}
                }
            }});
        // A daemon thread does not keep the process's JVM alive on its own.
        thr.setDaemon(true);
        thr.start();
    }

   


  }
