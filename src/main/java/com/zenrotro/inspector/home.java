/*
 * Main signed-in screen: a WebView that shows server pages, a pop-up menu and a photo upload
 * panel. Page scripts call into Java through JavaScriptInterface, registered as "AndroidFunction".
 * Picking or capturing a photo starts an activity whose result arrives in onActivityResult, which
 * keeps the bitmap in pic and shows the preview panel. unload_pic then uploads pic tagged with the
 * client id and the task id that openTask stored. webView and cntxtHome are static, so static code
 * such as endLoadPic reaches the most recently created screen. News is shown first from a cached
 * file, then requested again through LoadWEB.
 */
package com.zenrotro.inspector;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;

public class home extends AppCompatActivity {

    /**
     * Static so that endLoadPic and the bridge can reach it. Each new home instance replaces it.
     */
    static WebView webView;
    static Context cntxtHome;
    LinearLayout layer_dop_menu, layerLaodPic;
    LinearLayout menu_users;
    Button button3;
    /**
     * Written by onActivityResult and read by unload_pic; it is null until a photo has been chosen
     * or taken.
     */
    Bitmap pic;
    /**
     * URI text of the last gallery pick.
     */
    String patchPic;
    ImageView imageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        cntxtHome=this;
        layer_dop_menu=findViewById(R.id.layer_dop_menu);
        layer_dop_menu.setVisibility(View.INVISIBLE);
        layerLaodPic=findViewById(R.id.layerLaodPic);
        layerLaodPic  .setVisibility(View.INVISIBLE);
        menu_users =findViewById(R.id.menu_users);
          // Users with role "4" do not see the users menu.
          if (GLOB.userRoles.equals("4")==true) {   //для роли "4"
        //скрываем меню пользователей
          menu_users.setVisibility(View.INVISIBLE);
           }
        button3=findViewById(R.id.button3) ;

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);//Включаем поддержку JavaScript
        // With LOAD_CACHE_ELSE_NETWORK the WebView uses a cached copy even when it has expired,
        // and goes to the network only when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);


        // MyWebViewClient swaps in a local asset page when a main-frame load fails.
        webView.setWebViewClient(new MyWebViewClient());//обрабатываем ошибки загрузки страниц

       //эти строки создают прослушку нажатий из вэб страницы по функции в JavaScriptInterface
        JavaScriptInterface JSInterface = new JavaScriptInterface(this, webView);
        // Page scripts reach the bridge under this name, for example AndroidFunction.addImage().
        webView.addJavascriptInterface(JSInterface, "AndroidFunction");


        // The cached NEWSPAGE content is shown immediately with no base URL, and the LoadWEB
        // request below (mode 1, given the WebView) fetches fresh news.
        webView.loadDataWithBaseURL(null,GLOB.readFile("NEWSPAGE",this), "text/html", "UTF-8", null); //сначала достаем данные из кэша чтобы быстрее показывать клиенту.
        LoadWEB web=new LoadWEB();  // и отсылаем запрос на получение новых данных
        web.startWEB(this,"news.aspx?p=3",1,webView);
        web.execute();

        imageView=findViewById(R.id.imageView);

    } //END OnCREATE

    /**
     * Code 100 matches the request made in addImageCam. Only the first result is checked because
     * only CAMERA is requested. A grant only shows a toast, so the page must call addImageCam
     * again to open the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Toast toast = Toast.makeText(this,
                        "camera permission granted",
                        Toast.LENGTH_LONG);
                toast.show();

            } else {

                Toast toast = Toast.makeText(this,
                        "camera permission denied",
                        Toast.LENGTH_LONG);
                toast.show();

            }
        }
    }




    /**
     * Request code 1 comes from the gallery chooser in addImage, and request code 0 comes from the
     * camera in addImageCam.
     */
    @Override
    protected void onActivityResult(  int requestCode, int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK && requestCode == 1) { // выбор фото
            try {
                System.out.println("снимок внедрение ");


                Uri selectedImage = data.getData(); //получаем путь к файлу
                System.out.println("снимок внедрение "+selectedImage);


                InputStream imageStream = getContentResolver().openInputStream(selectedImage);
                patchPic=selectedImage.toString();
                Bitmap Image = null;
                BitmapFactory.Options options=new BitmapFactory.Options();
                // inSampleSize 4 decodes at a quarter of the width and height: a 4000x3000 photo
                // becomes 1000x750, about 1/16 of the pixels.
                options.inSampleSize = 4; //задаем сжатие в разы

                Image = BitmapFactory.decodeStream(imageStream,null, options);
                // An IOException from opening or closing the stream skips the remaining steps, so
                // pic and the panel stay as they were.
                imageStream.close();

                pic=Image;
                layerLaodPic.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(Image);
                System.out.println("снимок внедрен ");
            } catch(IOException e) {
                e.printStackTrace();
                System.out.println("снимок - error 2 ");
            }
        }
        // A camera intent given no output URI returns only a small thumbnail bitmap in the "data"
        // extra. The null and instanceof checks cover results that carry no such extra.
        if (requestCode == 0 && resultCode == RESULT_OK && null != data && null != data.getExtras())

        {
            Bundle bundle = data.getExtras();
            Object extra = bundle.get("data");
            if (extra instanceof Bitmap) {
                final Bitmap bmp = (Bitmap) extra;

                layerLaodPic.setVisibility(View.VISIBLE);
                pic=bmp;
              imageView.setImageBitmap(bmp);

            };


        }

    } //end onActivityResult


    /**
     * Loads the chat page straight into the shared WebView by URL, without going through LoadWEB.
     */
    public  void loadChat(String par1) {

        home.webView.loadUrl("http://203.0.113.10/inspector/" + "chatcmp.aspx");
    }



    /**
     * startLoadPic lets the page show progress before the upload starts. The query carries the
     * ids; for client "12" and task "7" it is "?uId=12&idTask=7". The panel closes at once,
     * without waiting for the upload to finish.
     */
    public void unload_pic (View v) {

        webView.loadUrl("javascript:startLoadPic()");
         uploadfiles upload = new uploadfiles(null, pic, "?uId="+GLOB.id_client+"&idTask="+GLOB.idTask,webView);
         upload.execute();
         layerLaodPic.setVisibility(View.INVISIBLE);



    }

    /**
     * Static so it can be called without a home instance. Any exception, such as webView still
     * being null, is swallowed.
     */
    public static void endLoadPic  () {

        try{
            webView.loadUrl("javascript:endLoadPic()");

        }catch(Exception e){

        }

    }
    /**
     * Cancels the upload by only hiding the preview panel; pic stays set.
     */
    public void no_unload_pic (View v) {
        layerLaodPic.setVisibility(View.INVISIBLE);
    }



    /**
     * Uses the same show-cache-then-refresh sequence as onCreate, then closes the menu.
     */
    public void view_news(View v){
       webView.loadDataWithBaseURL(null,GLOB.readFile("NEWSPAGE",this), "text/html", "UTF-8", null); //сначала достаем данные из кэша чтобы быстрее показывать клиенту.
        LoadWEB web=new LoadWEB();  // и отсылаем запрос на получение новых данных
        web.startWEB(this,"news.aspx?p=3",1,webView);
        web.execute();
        hide_funs(null);
    }

    public void view_plan(View v){
        GLOB.www("planesCreate.aspx?p=3",webView);
        hide_funs(null);
    }

    /**
     * Toggles the extra menu between visible and invisible.
     */
    public void view_funs(View v){

         if (layer_dop_menu.getVisibility()==View.INVISIBLE){
             layer_dop_menu.setVisibility(View.VISIBLE);
         }
        else {layer_dop_menu.setVisibility(View.INVISIBLE);}

    }
    public void hide_funs(View v){
    layer_dop_menu.setVisibility(View.INVISIBLE);
    }

    public void view_user(View v){
        GLOB.www("users.aspx?p=3",webView);
        hide_funs(null);
    }

    /**
     * Maps menu items lm1 to lm6 to pages; lm2, lm3 and lm4 load the same page. An unmatched id
     * loads nothing, but the menu still closes.
     */
    public void menu_click(View v)  // выводим вэб странички из дополнительного меню
    {

        switch (v.getId()) {
            case R.id.lm1:
                GLOB.www("helpcontact.html?g=3", webView);
                break;
            case R.id.lm2:
                GLOB.www("messwork.html?g=3", webView);
                break;
            case R.id.lm3:
                GLOB.www("messwork.html?g=3", webView);
                break;
            case R.id.lm4:
                GLOB.www("messwork.html?g=3", webView);
                break;
            case R.id.lm5:
                GLOB.www("catalog.aspx?g=3", webView);
                break;
            case R.id.lm6:
                GLOB.www("chat.aspx?g=3", webView);
                break;

        }
        hide_funs(null);

    }


    public class JavaScriptInterface{ //создаем прослушку нажатий из вэб страниц
        Context mContext;
       WebView webView;
        JavaScriptInterface(Context c, WebView wV) {
            mContext = c;
            webView = wV;
        }

        @JavascriptInterface
        public void openCam(){
            Toast toast = Toast.makeText(mContext,
                    "загрузка скрипт работает",
                    Toast.LENGTH_SHORT);
            toast.show();
        }

        /**
         * Opens a chooser for any image type; the pick returns to onActivityResult with code 1.
         */
        @JavascriptInterface
        public void addImage () {

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);

        }

        /**
         * Opens the camera right away when permission is already held. Otherwise, on API 23 and
         * above, it requests CAMERA with code 100, and the user has to trigger this again after
         * granting.
         */
        @JavascriptInterface
        public void addImageCam () {

            if (ContextCompat.checkSelfPermission(cntxtHome,
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {


                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(takePictureIntent, 0);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // задействуем проверку разрешения



                if (ContextCompat.checkSelfPermission(mContext,Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED  && checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {

                    System.out.println("нет доступа к камере");

                   requestPermissions(new String[]{Manifest.permission.CAMERA},100);

                }
            }
        }


        /**
         * The id is stored in GLOB.idTask first because both the URL below and a later unload_pic
         * read it from there.
         */
        @JavascriptInterface
        public void openTask (String idtask) {
            setIdTask(idtask);
            LoadWEB web=new LoadWEB();  // запрос
            web.startWEB(mContext,"planesReport.aspx?id="+GLOB.idTask,8,home.webView);
            web.execute();


        }
        @JavascriptInterface
        public void openPDF (String str) {
        }

        /**
         * Asks LoadWEB, in mode 0, for usersView.aspx for the given user id.
         */
        @JavascriptInterface
        public void openUser (String str, String cod) {
            LoadWEB web=new LoadWEB();  // запрос
            web.startWEB(mContext,"usersView.aspx?id="+str,0,home.webView);
            web.execute();
        }



        /**
         * Lets the page show an error message as a short toast.
         */
        @JavascriptInterface
        public void err (String str) {
             Toast.makeText(mContext, "ошибка - "+str, Toast.LENGTH_SHORT).show();
        }


        /**
         * Lets the page show a success message as a short toast.
         */
        @JavascriptInterface
        public void ok (String mess) {
            Toast.makeText(mContext, "ok - "+mess, Toast.LENGTH_SHORT).show();
        }


        /**
         * The message is URL-encoded so spaces and '&' stay inside the newmess value; it is sent
         * in mode 5.
         */
        @JavascriptInterface
        public void sendMess (String str) {
            LoadWEB web=new LoadWEB();  // запрос
            web.startWEB(mContext,"chatCmp.aspx?newmess="+Uri.encode(str),5,home.webView);
            web.execute();

        }

        @JavascriptInterface
        public void loadMess ( ) {
        }
        /**
         * Stores the id in a static field on uploadfiles, so it is shared by every upload that
         * follows.
         */
        @JavascriptInterface
        public void setIdPic (String str) {
            uploadfiles.idPic=str;
            System.out.println("установлено id картинки");
        }




    }// end of JavaScriptInterface

    /**
     * Shared task id, read by openTask's URL and by unload_pic.
     */
    public void setIdTask(String str)
    {
        GLOB.idTask=str;
        System.out.println("\nIDTASK "+str);
    }



private class MyWebViewClient extends WebViewClient{ //точка обработки загрузок вэб страниц

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * Only main-frame failures replace the page with the local asset; failed images or scripts are
     * just printed. It loads into the static webView, not the view parameter.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){

        super.onReceivedError(view, request, error);

        System.out.print("ОШИБКА  "+error.toString());
        if (request.isForMainFrame()) webView.loadUrl("file:///android_asset/localMess.html");
    }




    @Override
    public void onPageFinished(WebView view,String url) {

    }
}
}  //end of Home
