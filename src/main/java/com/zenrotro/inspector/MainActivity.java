/*
 * Entry screen that restores saved state into GLOB, restarts the background service srv and labels
 * its one button according to the stored registration status. onCreate loads the client id,
 * message group and status, copies them into srv, and calls statusSet(0) to relabel the button. It
 * then starts srv, registers a push token when a client id exists, and sends a preload request. A
 * button tap goes to reg, which routes on the same status. statusSet is static and relies on the
 * static bt_in2 and c, so it only works after onCreate has assigned them.
 */
package com.zenrotro.inspector;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class MainActivity extends AppCompatActivity {

    Button bt_in;
    /**
     * Static copy of bt_in so the static statusSet can relabel it; it stays null until onCreate
     * runs.
     */
    static Button bt_in2;
    TextView verLab;
    SharedPreferences sPref;
    /**
     * Context used by statusSet to save the status; it must be set before statusSet is first
     * called.
     */
    static Context c;
    TextView  textMess;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        c=this;
        // Stopping srv and clearing ServiceAPP first means the start below restarts the service
        // with the status and client id copied in this call.
        Intent intent = new Intent(MainActivity.this, srv.class);
        stopService(intent);
        GLOB.ServiceAPP=0;
        srv.cntxt=MainActivity.this;
        bt_in = findViewById(R.id.bt_in);
        bt_in2=bt_in;
        verLab=findViewById(R.id.verLab);
        verLab.setText("версия 1.13");
        GLOB.verAPP="1.13";
        textMess=findViewById(R.id.textMess) ;
        // When isOnline reports 0 the button is hidden, but setup still continues.
        if (GLOB.isOnline(MainActivity.this)==0) {
            textMess.setText("нет подключения к интернету...");
            bt_in.setVisibility(View.INVISIBLE);
        }
        GLOB.id_client = GLOB.loadText("id_client", this); //Загрузка сохраненного значения текущего user
        GLOB.GLOBCHAT = GLOB.loadCHAT("GLOBCHAT", "txt", this);//сохраненный код группы для сообщений
        // The stored regapp text must be a decimal integer, because Integer.valueOf throws
        // NumberFormatException on anything else.
        GLOB.status_app=Integer.valueOf(GLOB.loadText("regapp", this)) ; //сохраненные статус пользователя (зарегистрирован или нет)

        // Stripping newlines and spaces keeps stray whitespace out of the empty check and out of
        // the id handed to srv; for example "12 \n" becomes "12".
        GLOB.id_client=GLOB.id_client.replace("\n","");
        GLOB.id_client=GLOB.id_client.replace(" ","");

        srv.status_app=GLOB.status_app;
        srv.id_client=GLOB.id_client;
        // Passing 0 keeps the status just loaded, so this call only sets the label and saves the
        // status again.
        statusSet(0);
        if (GLOB.ServiceAPP==0){
            Intent intent2 = new Intent(MainActivity.this, srv.class);
            startService(intent2);
            GLOB.ServiceAPP=1;
        }

          if(!GLOB.id_client.equals("")) // если есть пользователь то регистрируем токен для push сообщений на аккаунт этого пользователя
        {
            callToken();
          }

          LoadWEB web=new LoadWEB();  // предварительно грузим данные
          web.startWEB(MainActivity.this,"cmp.aspx?in=in",0,null);
          web.execute();

        if (getIntent().getExtras() != null) {  //перебираем данные, переданные при запуске
            for (String key : getIntent().getExtras().keySet()) {
                getIntent().getExtras().get(key);
            }
        }

    } //end CREATE






    /**
     * Routes a button tap by status: 0 opens registration, 3 opens home, and 10 opens the store
     * page. Statuses 1 and 2 (waiting) do nothing.
     */
    public void reg(View view){
        if (GLOB.status_app==0) {
            Intent intent = new Intent(MainActivity.this, registrateform.class);
            startActivity(intent);
        }
        if (GLOB.status_app==3) {
            Intent intent = new Intent(MainActivity.this, home.class);
            startActivity(intent);
        }

        if (GLOB.status_app==10) {

           updateAPP();

        }



    }


    /**
     * Runs asynchronously. On failure it only logs. On success the token is URL-encoded so that
     * characters such as ':' cannot break the regforms.aspx query.
     */
    private void callToken()  // функция регистрирует Firebase и отправляет в БД полученный от него индивидуальный код для отправки push сообщений
    {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FirebaseInstanceId ", "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        Log.d("FirebaseInstanceId ", "2131623986  "+ token);

                      LoadWEB regToken=new LoadWEB();
                      regToken.startWEB(MainActivity.this,"regforms.aspx?userToken="+Uri.encode(token),0,null);
                      regToken.execute();

                    }

                });
    }



     /**
      * A status of 0 means "keep the current one", and any other value overwrites GLOB.status_app.
      * The checks run in order and the last match sets the label, so status 2 with srv.status_app
      * at 3 ends up showing "ВХОД". The result is saved under regapp, the key onCreate reads back.
      */
     public static void statusSet(Integer status_app){


         if (status_app!=0)
         {GLOB.status_app = status_app;}


        if (GLOB.status_app==0) {
            bt_in2.setText("РЕГИСТРАЦИЯ");
        }
        if (GLOB.status_app==1 || GLOB.status_app ==2) {
            bt_in2.setText("ОЖИДАНИЕ");
        }
        if (GLOB.status_app==3 || srv.status_app==3) {
            bt_in2.setText("ВХОД");
        }

        if (GLOB.status_app==10) {
            bt_in2.setText("ОБНОВИТЬ");
        }

        GLOB.saveText("regapp",GLOB.status_app.toString(), c);
    }





    /**
     * Opens this package's store listing through a market: URI. startActivity throws
     * ActivityNotFoundException if no app handles that scheme.
     */
    void updateAPP (){
        Intent intent3 =new Intent(Intent.ACTION_VIEW) ;
        intent3.setData(Uri.parse("market://details?id=com.zenrotro.inspector"));
        startActivity(intent3);
    }



}
