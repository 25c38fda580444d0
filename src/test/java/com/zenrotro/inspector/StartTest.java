/*
 * Robolectric tests of MainActivity and the registration form registrateform against StubServer.
 * start saves the registration status regapp before building the activity, which labels and routes
 * its button by that status: 0 register, 1 wait, 3 enter, 10 update. Form tests fill the EditTexts
 * in a fixed field order, choose a depot and check both the messages shown and what the server
 * stored.
 */
package com.zenrotro.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StartTest extends ServerTest {

    MainActivity start(String status) {
        GLOB.saveText("regapp", status, app);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    String button(MainActivity a) {
        return text((TextView) a.findViewById(R.id.bt_in));
    }

    @Test
    public void startShowsVersionAndStartsService() {
        MainActivity a = start("0");
        assertEquals("версия 1.13", text((TextView) a.findViewById(R.id.verLab)));
        // The first start launches srv; a second start first stops the running service and then
        // starts it again.
        assertEquals(srv.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        a = start("0");
        assertEquals(srv.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertEquals(srv.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void buttonIsLabelledBySavedStatus() {
        String[][] cases = {{"0", "РЕГИСТРАЦИЯ"}, {"1", "ОЖИДАНИЕ"}, {"3", "ВХОД"}, {"10", "ОБНОВИТЬ"}};
        for (String[] c : cases) {
            assertEquals(c[1], button(start(c[0])));
        }
    }

    @Test
    public void noNetworkShowsMessageAndHidesButton() {
        // With no active network GLOB.isOnline gives 0, so the screen shows the offline message
        // and hides the button.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity a = start("0");
        assertEquals("нет подключения к интернету...", text((TextView) a.findViewById(R.id.textMess)));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.bt_in).getVisibility());
    }

    @Test
    public void buttonOpensScreenByStatus() {
        String[][] cases = {{"0", registrateform.class.getName()}, {"3", home.class.getName()}};
        for (String[] c : cases) {
            MainActivity a = start(c[0]);
            a.findViewById(R.id.bt_in).performClick();
            assertEquals(c[1], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // Status 10 opens the store page for the app's own package.
        MainActivity a = start("10");
        a.findViewById(R.id.bt_in).performClick();
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.zenrotro.inspector", market.getDataString());
    }

    @Test
    public void approvedClientEntersAndRoleFourHasNoUsersMenu() throws Exception {
        // Client 1 is saved as waiting, but the server reports status 3 with role 4; the button
        // turns to entering once the status answer arrives, and the home screen then hides the
        // users menu for role 4.
        approvedClient("1", "4");
        GLOB.saveText("id_client", "1", app);
        MainActivity a = start("1");
        until(() -> button(a).equals("ВХОД"));
        a.findViewById(R.id.bt_in).performClick();
        home h = Robolectric.buildActivity(home.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(View.INVISIBLE, h.findViewById(R.id.menu_users).getVisibility());
    }

    @Test
    public void otherAppVersionMustUpdate() throws Exception {
        // The server expects 1.14 while the app reports 1.13, so it answers status 10, which the
        // app saves as regapp.
        server.version = "1.14";
        MainActivity a = start("3");
        until(() -> button(a).equals("ОБНОВИТЬ"));
        assertEquals("10", GLOB.loadText("regapp", app));
    }

    @Test
    public void pushTokenReachesServer() throws Exception {
        GLOB.saveText("id_client", "7", app);
        start("3");
        until(() -> server.tokens.containsKey("7"));
        // FirebaseInstanceId here makes one token per run, so the token the server got must equal
        // it.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), server.tokens.get("7"));
    }

    /**
     * Fields are filled in this order, so fewer arguments leave the later fields empty.
     */
    registrateform form(String... fields) {
        registrateform f = Robolectric.buildActivity(registrateform.class).setup().get();
        int[] ids = {R.id.userF, R.id.userI, R.id.userO, R.id.userMail, R.id.userPhone, R.id.userTabN, R.id.keyActivate};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) f.findViewById(ids[i])).setText(fields[i]);
        }
        return f;
    }

    void chooseDepot(registrateform f) {
        ((Spinner) f.findViewById(R.id.list_depo)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filledFormIsSentAndAccepted() throws Exception {
        registrateform f = form("Петров", "Пётр", "Петрович", "petrov@example.com", "+79001234567", "1234", "951");
        chooseDepot(f);
        ((CheckBox) f.findViewById(R.id.checkBoxPersData)).setChecked(true);
        f.sart_reg(null);
        assertEquals(View.VISIBLE, f.findViewById(R.id.layer_mess_reg).getVisibility());
        // bt_ok and mess_reg_status are static fields of registrateform; the button shows once the
        // server's id_client answer has been handled.
        until(() -> registrateform.bt_ok.getVisibility() == View.VISIBLE);
        assertEquals("Данные регистрации приняты. Доступ к приложению будет открыт после утверждения заявки. Спасибо!",
                text(registrateform.mess_reg_status));
        // The server numbers registrations from 1, so the first client saved is 1 with status 1,
        // waiting for approval.
        assertEquals("1", GLOB.loadText("regapp", app));
        assertEquals("1", GLOB.loadText("id_client", app));
        assertEquals("Пётр", server.clients.get("1").get("userI"));
        assertEquals("D1", server.clients.get("1").get("userDepo"));
        registrateform.bt_ok.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void formReportsFirstMissingField() {
        registrateform f = form();
        f.sart_reg(null);
        assertEquals("укажите фамилию...", text(f.findViewById(R.id.txt_mess_reg_err)));
        f = form("Петров", "Пётр", "Петрович", "petrov@example.com", "+79001234567", "1234", "951");
        f.sart_reg(null);
        assertEquals("укажите депо...", text(f.findViewById(R.id.txt_mess_reg_err)));
        f = form("Петров", "Пётр", "Петрович", "petrov@example.com", "+79001234567", "1234", "123");
        chooseDepot(f);
        f.sart_reg(null);
        assertEquals("укажите ключ активации...", text(f.findViewById(R.id.txt_mess_reg_err)));
        f = form("Петров", "Пётр", "Петрович", "petrov@example.com", "+79001234567", "1234", "951");
        chooseDepot(f);
        f.sart_reg(null);
        assertEquals("примите соглашение на использование персональных данных", text(f.findViewById(R.id.txt_mess_reg_err)));
        assertEquals(View.INVISIBLE, f.findViewById(R.id.layer_mess_reg).getVisibility());
        assertTrue(server.clients.isEmpty());
    }

    @Test
    public void agreementTicksAndUnticksConsent() throws Exception {
        registrateform f = form();
        WebView page = f.findViewById(R.id.WVAgreement);
        CheckBox consent = f.findViewById(R.id.checkBoxPersData);
        View layer = f.findViewById(R.id.LayerAgreement);
        // The agreement page's buttons call yesAgreement and noAgreement through the
        // AndroidFunction bridge, each of which must set the consent box and hide the agreement
        // layer.
        f.viewAgreement(null);
        assertEquals("file:///android_asset/1.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = f.getAssets().open("1.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("AndroidFunction.yesAgreement()") && html.contains("AndroidFunction.noAgreement()"));
        }
        assertEquals(View.VISIBLE, layer.getVisibility());
        registrateform.JavaScriptInterface js = (registrateform.JavaScriptInterface) shadowOf(page).getJavascriptInterface("AndroidFunction");
        js.yesAgreement();
        // The checks hold only after pending main-looper tasks run, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(consent.isChecked());
        assertEquals(View.INVISIBLE, layer.getVisibility());
        f.viewAgreement(null);
        js.noAgreement();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(consent.isChecked());
        assertEquals(View.INVISIBLE, layer.getVisibility());
    }
}
