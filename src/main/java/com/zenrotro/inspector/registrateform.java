/*
 * Collects a user's registration details, checks them in a fixed order and sends them to the
 * server through LoadWEB as URL-encoded query parameters. The depot code comes from a spinner,
 * whose position indexes the depo_codes string array. The personal-data checkbox can be ticked by
 * hand or by the agreement page shown in a WebView, which calls back through a JavaScript bridge.
 * The static ok_reg works on the static views stored in onCreate. It shows the accepted message,
 * reveals the OK button and records status 1 both in memory and in saved text under "regapp".
 */
package com.zenrotro.inspector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class registrateform extends Activity {

    /**
     * Kept so the anonymous listeners can build Intents without qualifying the outer instance.
     */
    public Context cntxt;
    /**
     * Depot code picked in the spinner. It stays null until onItemSelected first runs, and
     * sart_reg treats null as not chosen.
     */
    private String userDepo;
    private EditText
            userF, userI, userO, userMail, userPhone, userTabN,keyActivate;
    private Spinner spinner;
    public TextView txt_mess_reg_err;
    public CheckBox checkBoxPersData;//CheckBox политики
    /**
     * Static so that the static ok_reg can reach these views; they hold the views set by the most
     * recent onCreate.
     */
    static TextView mess_reg_status;
    static  LinearLayout layer_mess_reg, LayerAgreement;
    static Button bt_ok;
    WebView WVAgreement;//Политики
    Button button12;//пользовательское соглашение

    /**
     * Created on the UI thread with the activity, so Runnables posted to it from the JavaScript
     * bridge run on the UI thread, where the views may be changed.
     */
    final Handler myHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registrateform);
        cntxt = this;
        userF = findViewById(R.id.userF);
        userI = findViewById(R.id.userI);
        userO = findViewById(R.id.userO);
        userMail = findViewById(R.id.userMail);
        userPhone = findViewById(R.id.userPhone);
        userTabN = findViewById(R.id.userTabN);
        keyActivate = findViewById(R.id.keyActivate) ;
        checkBoxPersData=findViewById(R.id.checkBoxPersData);
        txt_mess_reg_err = findViewById(R.id.txt_mess_reg_err);
        mess_reg_status = findViewById(R.id.mess_reg_status);
        layer_mess_reg=findViewById(R.id.layer_mess_reg);
        LayerAgreement=findViewById(R.id.LayerAgreement);

        WVAgreement=findViewById(R.id.WVAgreement);
        // JavaScript must be on for the agreement page to call the methods exposed to it under the
        // name "AndroidFunction".
        WVAgreement.getSettings().setJavaScriptEnabled(true);
        WVAgreement.addJavascriptInterface(new JavaScriptInterface( this, WVAgreement,LayerAgreement, checkBoxPersData), "AndroidFunction");
        bt_ok=findViewById(R.id.bt_ok);
        button12=findViewById(R.id.button12);

        bt_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        Intent intent = new Intent(cntxt, MainActivity.class);
                startActivity(intent);
            }});

        spinner = findViewById(R.id.list_depo);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position,
                                       long id) {
                // The spinner position maps one-to-one onto depo_codes, so the array must list
                // codes in the same order and number as the spinner entries. For example, position
                // 2 gives code_d[2].
                String[] code_d = getResources().getStringArray(R.array.depo_codes);
                userDepo = code_d[position];

            }

            // Left empty, so the last picked userDepo stays in force.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }
        });

    }

    /**
     * Starts MainActivity as a new activity; this activity is not finished.
     */
    public void go_back(View view){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

    }

    /**
     * Checks fields top-down and stops at the first failure, so only one message shows at a time.
     * Only an exactly empty text counts as missing, so a field holding just spaces passes.
     */
    public void sart_reg(View view){
        txt_mess_reg_err.setText("");
        if (userF.getText().toString().equals("")) {
            txt_mess_reg_err.setText("укажите фамилию...");
            return;
        }
        if (userI.getText().toString().equals("")) {
            txt_mess_reg_err.setText("укажите имя...");
            return;
        }
        if (userO.getText().toString().equals("")) {
            txt_mess_reg_err.setText("укажите отчество...");
            return;
        }
        if (userMail.getText().toString().equals("")) {
            txt_mess_reg_err.setText("укажите e-mail...");
            return;
        }
        if (userPhone.getText().toString().equals("")) {
            txt_mess_reg_err.setText("укажите контактный телефон...");
            return;
        }
        if (userTabN.getText().toString().equals("")) {
            txt_mess_reg_err.setText("укажите табельный номер...");
            return;
        }

        // Null when the spinner has never reported a selection; empty if the array holds an empty
        // code at the picked position.
        if (userDepo == null || userDepo.equals("")) {
            txt_mess_reg_err.setText("укажите депо...");
            return;
        }
        // The activation key must equal a fixed text exactly, with no trimming.
        if (! keyActivate.getText().toString().equals("951")) {
            txt_mess_reg_err.setText("укажите ключ активации...");
            return;
        }

        if (! checkBoxPersData.isChecked()) {
            txt_mess_reg_err.setText("примите соглашение на использование персональных данных");
            return;
        }

            txt_mess_reg_err.setText("");
            // The status layer is shown before the request starts.
            layer_mess_reg .setVisibility(View.VISIBLE);

        //Регистрация

            String regDataI="&userF=" + Uri.encode(userF.getText().toString());
            // Each value goes through Uri.encode, so spaces, "&" and Cyrillic letters cannot break
            // the query. Every pair starts with "&" because the string is appended after "e=1";
            // for example, surname "Ivanov Petr" adds "&userF=Ivanov%20Petr".
            regDataI += "&userI="+Uri.encode(userI.getText().toString());
            regDataI += "&userO="+Uri.encode(userO.getText().toString());
            regDataI += "&userMail="+Uri.encode(userMail.getText().toString());
            regDataI += "&userTabN="+Uri.encode(userTabN.getText().toString());
            regDataI += "&userDepo="+Uri.encode(userDepo);
            regDataI += "&userPhone="+Uri.encode(userPhone.getText().toString());

        LoadWEB lw=new LoadWEB();
        // The page path with all fields is handed to the task by startWEB before execute starts
        // it.
        lw.startWEB(this,"regforms.aspx?e=1"+regDataI,0,null);

        lw.execute();

    }

    /**
     * Uses the static views, so it relies on onCreate having run. It sets srv.status_app and
     * GLOB.status_app to 1 and saves "1" under "regapp", the key srv.onCreate reads back.
     */
    static void ok_reg(Context conts) {

        mess_reg_status.setText("Данные регистрации приняты. Доступ к приложению будет открыт после утверждения заявки. Спасибо!");
        bt_ok.setVisibility(View.VISIBLE);
        srv.status_app = GLOB.status_app = 1;
        GLOB.saveText("regapp", "1", conts.getApplicationContext());

    }


    /**
     * Inner, non-static class so its methods can use the activity's checkbox, layer and handler.
     * The views passed to the constructor are stored, but the methods use the outer fields.
     */
    public class JavaScriptInterface {
        Context mContext;
        WebView agreementView;
        LinearLayout agreementLayer;
        CheckBox agreementCheck;
        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c, WebView w, LinearLayout l, CheckBox ch) {
            this.mContext = c;
            this.agreementView=w;
            this.agreementLayer=l;
            this.agreementCheck=ch;
        }

        @JavascriptInterface
        public void  yesAgreement() {
            System.out.println("соглашение получено");
            // JavaScriptInterface methods are called off the UI thread, so the view changes are
            // posted to myHandler. This method ticks the checkbox and hides the agreement layer.
            myHandler.post(new Runnable() {
                public void run() {
                 if (! checkBoxPersData.isChecked()){checkBoxPersData.setChecked(true);}
                 LayerAgreement.setVisibility(View.INVISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void  noAgreement() {
            System.out.println("соглашение не получено");
            // Same as yesAgreement, but unticks the checkbox, so declining in the page withdraws
            // consent given earlier.
            myHandler.post(new Runnable() {
                public void run() {
                    if (checkBoxPersData.isChecked()){checkBoxPersData.setChecked(false);}
                    LayerAgreement.setVisibility(View.INVISIBLE);
                }
            });
        }

    }

    /**
     * Loads the bundled agreement page and hides the soft keyboard using button12's window token,
     * so the keyboard does not cover the page. It then shows the layer, which yesAgreement or
     * noAgreement hide again.
     */
    public void viewAgreement(View v){
        WVAgreement.loadUrl("file:///android_asset/1.html");
      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(button12.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        LayerAgreement.setVisibility(View.VISIBLE);
    }




}
