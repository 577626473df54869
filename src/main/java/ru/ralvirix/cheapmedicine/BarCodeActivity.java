/*
 * Scans product barcodes with the camera and looks each code up in the local drug table. On a
 * match it opens the analogs screen for that drug, and an unmatched code can be sent to a server.
 * onCreate opens the database and shows a dialog that spends one demo use; only that dialog's
 * positive button builds the scanner and starts the camera through resumeCamera. Frames reach
 * previewCb, which stops the camera at the first decoded code and calls get_DrugInfo_from_BarCode
 * to fill the shared drug_id and drug_name fields. Leaving the screen shows a loaded interstitial
 * ad first, and onResume catches its close to return to the main window.
 */
package ru.ralvirix.cheapmedicine;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class BarCodeActivity extends AppCompatActivity
{
	private Camera mCamera;
	private CameraPreview mPreview;
	private FrameLayout preview;
	private ImageScanner scanner;
	private Image codeImage;
    private ImageView bar_code;
    private Handler autoFocusHandler;
    TextView tv_barcode;
    InterstitialAd mInterstitialAd;
    /**
     * Set by the ad listener when the interstitial closes and consumed once in onResume, which
     * then leaves the screen.
     */
    boolean flag_admob_is_closed=false;
    private boolean barcodeScanned = false;
    /**
     * Gates doAutoFocus; releaseCamera clears it so a pending focus repost does nothing.
     */
    private boolean previewing = true;
    private String lastScannedCode;
    DatabaseHelper sqlHelper;
    Cursor drugCursor;
    /**
     * True from onPreExecute to onPostExecute of the upload task; while set, the home button is
     * ignored and the back key is not handled here.
     */
    boolean FutureTask_inProc=false;
    /**
     * Zero means no drug found yet; a nonzero value also ends the lookup loop in
     * get_DrugInfo_from_BarCode.
     */
    int drug_id=0;
    String drug_name=null;

    static { System.loadLibrary("iconv"); }

    //Инициализация
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Устанавливаем action bar
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDefaultDisplayHomeAsUpEnabled(false); //возможно удалить (накладывается на более поздний вызов)
        actionbar.setDisplayHomeAsUpEnabled(false); //возможно удалить (накладывается на более поздний вызов)
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayUseLogoEnabled(false);
        actionbar.setHomeButtonEnabled(false);
        //Загружаем view из файла action_bar.xml и указываем его как наш CustomView
        View customView = getLayoutInflater().inflate(R.layout.action_bar, null);
        //подгружаем иконку дока на action bar
        ImageView image = (ImageView)customView.findViewById(R.id.iv_doc);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4, halving the icon's memory.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream is = getResources().openRawResource(R.raw.doc_back);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        image.setImageDrawable(drawable);
        actionbar.setCustomView(customView);
        ((Toolbar)customView.getParent()).setContentInsetsAbsolute(0,0); //Устанавливаем заполнение

        //продолжаем с остальной инициализацией
        setContentView(R.layout.activity_bar_code);
        //подключаем баннер
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id4));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                flag_admob_is_closed=true;
            }
        });
        //Выполняем запрос нового баннера
        requestNewInterstitial();

        tv_barcode = (TextView) findViewById(R.id.tv_scanned_barcode);
        //Инициализируем работу с БД и проверяем реквизиты
        sqlHelper = new DatabaseHelper(getApplicationContext());
        try {
            sqlHelper.open();
        } catch (SQLException e){
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.db_open_FATAL), Toast.LENGTH_SHORT);
            toast.show();
        }

        preview = (FrameLayout)findViewById(R.id.cameraPreview);
        // A disabled preview tells onResume not to start the camera before the demo dialog is
        // accepted.
        preview.setEnabled(false);

        showDemoDialog();
    }
	
	/** Функция обновляет запрос на баннер */
    private void requestNewInterstitial()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    //Процедура, подтверждающая демо использование программы
    private void showDemoDialog() {
        // demo_count is read from the first row of cm_cfg and holds the remaining uses.
        Cursor userCursor = sqlHelper.database.rawQuery("select demo_count from cm_cfg", null);
        userCursor.moveToFirst();
        int demo_count=userCursor.getInt(userCursor.getColumnIndex(DatabaseHelper.COLUMN_T6_DEMOCOUNT));
        userCursor.close();

        View v_window_notfound = getLayoutInflater().inflate(R.layout.window_notfound, null);
        //устанавливаем текст на окне
        TextView notice=(TextView)v_window_notfound.findViewById(R.id.tv_barcode_notfound);
        notice.setText(getString(R.string.tv_demo_barcode_part1)+Integer.toString(demo_count)+getString(R.string.tv_demo_barcode_part2));
        AlertDialog.Builder quitDialog = new AlertDialog.Builder(BarCodeActivity.this);
        quitDialog.setView(v_window_notfound); // уст-ка пользоват. view

        // With demo_count 0 only the return button is added, so the scanner is never built. With
        // 3, the dialog shows 3 and Continue stores 2.
        if (demo_count>0) {
            quitDialog.setPositiveButton("Продолжить", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The decrement is written before scanning starts, so even an unused session
                    // costs one use.
                    sqlHelper.database.execSQL("update cm_cfg set demo_count="+Integer.toString(demo_count-1));

                    autoFocusHandler = new Handler();
                    scanner = new ImageScanner();
                    // ZBar scans every third pixel line in each direction, which is faster at some
                    // cost to small codes.
                    scanner.setConfig(0, Config.X_DENSITY, 3);
                    scanner.setConfig(0, Config.Y_DENSITY, 3);
                    bar_code = (ImageView) findViewById(R.id.bar_code);
                    // resumeCamera must come after the scanner and handler exist, because its
                    // preview and focus callbacks use them.
                    resumeCamera();
                    preview.setEnabled(true);
                }
            });
        }

        quitDialog.setNegativeButton("Вернуться", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                onBackPressed();
            }

        });

        quitDialog.show();
    }

    protected void onResume()
    {
        super.onResume();
        //Без выдачи окна нельзя сразу возобновить работу камеры, поэтому проверим состояние
        if (preview.isEnabled() == true)
            resumeCamera();
        //Если был показан баннер, то по возврате переходим на главное окно
        if (flag_admob_is_closed) {
            flag_admob_is_closed = false;
            onBackPressed();
        }
    }

    //Когда активность становится неактивной
    public void onPause()
    {
        super.onPause();
        // Releasing on pause frees the camera for other apps; onResume reopens it.
        if (mCamera!=null) releaseCamera();
    }

    //Уничтожаем
    public void onDestroy()
    {
        super.onDestroy();
        if (mCamera!=null) releaseCamera();
        if (sqlHelper.database.isOpen())
            sqlHelper.close();
        if (drugCursor!= null)
            drugCursor.close();
    }

    /**
     * Any exception from Camera.open is printed and null is returned, so callers must check for
     * null.
     */
    public static Camera getCameraInstance()
    {
        Camera camera = null;

        try
        {
        	camera = Camera.open();
	    } catch (Exception e){
    		e.printStackTrace();
	    } 
    
        return camera;
    }

    private void releaseCamera()
    {
        if (mCamera != null)
        {
            // Cleared first so a doAutoFocus already posted to the handler skips the camera.
            previewing = false;
            mCamera.cancelAutoFocus();
            // Removing the callback before stopping prevents more frames from reaching previewCb.
            mCamera.setPreviewCallback(null);
        	mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Opens the camera and replaces any earlier CameraPreview in the frame with a new one. If the
     * camera cannot be opened, the view is still added but codeImage is not resized.
     */
    private void resumeCamera()
    {
        mCamera = getCameraInstance();
        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        preview.removeAllViews();
        preview.setEnabled(true);
        preview.addView(mPreview);
        if (mCamera != null)
        {
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            // Y800 is 8-bit greyscale sized to the preview, for example 640x480, and ZBar reads
            // the luminance bytes at the start of each frame.
            codeImage = new Image(size.width, size.height, "Y800");
            previewing = true;
            mPreview.refreshDrawableState();
        }
        // Clears the previously scanned code shown on screen.
        tv_barcode.setText("");
    }

    //Задача из штрих-кода получить название препарата с базы
    public void get_DrugInfo_from_BarCode(String BarCode)
    {
        // Walks every drug row and splits its barcode column on commas, so "4601,4602" yields two
        // candidates that are each compared with contentEquals. The first matching row sets
        // drug_id and drug_name. With no match, drug_id stays 0 and drug_name keeps its previous
        // value.
        ArrayList <String> drugBarCodes = new ArrayList<String>();
        try {
            drugCursor = sqlHelper.database.rawQuery("select "+DatabaseHelper.COLUMN_T1_ID+", "+DatabaseHelper.COLUMN_T1_IDRUG+", "+DatabaseHelper.COLUMN_T1_BARCODE+" from "+DatabaseHelper.TABLE_DRUGS, null);
            drugCursor.moveToFirst();
            while (!drugCursor.isAfterLast() && (drug_id == 0)) //пока не пришли в конец таблицы или не нашли препарат
            {
                String drug_codes=drugCursor.getString(drugCursor.getColumnIndex(DatabaseHelper.COLUMN_T1_BARCODE));
                if (drug_codes != null) {
                    if (drug_id==0) {
                        Collections.addAll(drugBarCodes, drug_codes.split(","));

                        for (int i = 0; i < drugBarCodes.size(); i++) {
                            if (BarCode.contentEquals(drugBarCodes.get(i))) {
                                //Если код совпал, то получаем сразу же ид код и название
                                drug_id=drugCursor.getInt(drugCursor.getColumnIndex(DatabaseHelper.COLUMN_T1_ID));
                                drug_name=drugCursor.getString(drugCursor.getColumnIndex(DatabaseHelper.COLUMN_T1_IDRUG));
                                break;
                            }
                        }
                        // Emptied so the codes from this row are not compared again for the next
                        // row.
                        drugBarCodes.clear();
                    }
                }

                drugCursor.moveToNext();
            }
            drugCursor.close();
        } catch (SQLiteException e) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.db_open_FATAL), Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    //Считываем штрих-код
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback()
    {
        // Each preview frame is loaded into codeImage and scanned. A nonzero result means at least
        // one symbol was decoded.
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            codeImage.setData(data);
            int result = scanner.scanImage(codeImage);

            if (result != 0)
            {
                SymbolSet syms = scanner.getResults();
                for (Symbol sym : syms)
                {
                    lastScannedCode=sym.getData();
                    if (lastScannedCode!=null)
                    {
                        barcodeScanned = true;
                        //Отключаем камеру
                        releaseCamera();
                        // Disabling the preview keeps onResume from restarting the camera while
                        // the lookup or dialog is pending.
                        preview.setEnabled(false);
                        tv_barcode.setText(lastScannedCode);

                        //Выводим крутилку
                        ProgressBar progBar_update = (ProgressBar)findViewById(R.id.pb_barcode_findDrug);
                        progBar_update.setVisibility(View.VISIBLE);

                        //Находим препарат
                        get_DrugInfo_from_BarCode(lastScannedCode);
                        // A nonzero drug_id means the lookup matched this code.
                        if (drug_id!=0) {
                            //Если код отыскался, то запускаем активити аналогов
                            Intent intent = new Intent(BarCodeActivity.this, analogs.class);
                            intent.putExtra(IntentKeys.DRUG_ID, drug_id);
                            intent.putExtra(IntentKeys.DRUG_NAME, drug_name);
                            intent.putExtra(IntentKeys.PARENT_ANALOGS, 1);
                            startActivity(intent);
                            // Finishing means leaving the analogs screen does not come back to
                            // this scanner.
                            finish(); //завершаем активити
                        }
                        else
                        {
                            progBar_update.setVisibility(View.INVISIBLE);
                            //Если не нашли препарат по коду, то выскакиваем окно об этом
                            View v_window_notfound = getLayoutInflater().inflate(R.layout.window_notfound, null);
                            //устанавливаем текст на окне
                            TextView notice=(TextView)v_window_notfound.findViewById(R.id.tv_barcode_notfound);
                            notice.setText(getString(R.string.tv_notfound));
                            AlertDialog.Builder quitDialog = new AlertDialog.Builder(BarCodeActivity.this);
                            quitDialog.setView(v_window_notfound); // уст-ка пользоват. view
                            // Yes uploads the code, and the upload task restarts the camera when
                            // done. No restarts the camera at once.
                            quitDialog.setPositiveButton("Да", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    //если получим ок, то начнем загрузку
                                    DB_DrugForAnalog db_DrugForAnalog = new DB_DrugForAnalog();
                                    db_DrugForAnalog.execute(lastScannedCode);
                                }
                            });
                            quitDialog.setNegativeButton("Нет", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    resumeCamera();
                                }

                            });

                            quitDialog.show();
                        }
                    }
                }
            }

            // Returns the buffer to the camera for reuse, unless the camera was released above.
            if (mCamera != null)
                camera.addCallbackBuffer(data);
        }

    };

    /**
     * Sends a barcode missing from the table to the server and reports the outcome. The result is
     * 1 only when the reply contains "app_ok" and 0 otherwise. onPreExecute and onPostExecute run
     * on the UI thread and doInBackground runs off it.
     */
    public class DB_DrugForAnalog extends AsyncTask<String, Void,Integer>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Включаем блок "крутилка в центре экрана"
            FutureTask_inProc=true;
            ProgressBar progBar_update = (ProgressBar)findViewById(R.id.pb_barcode_findDrug);
            progBar_update.setVisibility(View.VISIBLE);
        }
    	
    	@Override 
        protected Integer doInBackground(String... params)
    	{
    		int result;
            String serverName="http://www.app-server.example/app1/", phpFunc_add_new="add_new.php?", url_request;
            String content="";
            try {
                // The code is URL-encoded so spaces or '&' cannot break the query; parameter a is
                // sent empty.
                url_request=serverName+phpFunc_add_new+"d="+ URLEncoder.encode(params[0], "utf-8")+"&a=";
                // A timeout gives "", and a read error inside DBUpdater_futureTask gives "err".
                // Neither contains "app_ok", so both end as 0.
                content = getURLConnection(url_request, true);
            } catch (IOException e) {
            }

            // For example, "app_ok\n" gives 1, "err" gives 0 and "" gives 0.
            if (!content.isEmpty()) {
                if (content.contains("app_ok")) {
                    result=1; //Операция выполнена
                } else {
                    result=0; //Сервер отклонил операцию
                }
            }
            else
                result=0; //Ответ не получен
    		
    		return result;
    	}
    	
    	@Override
        protected void onPostExecute(Integer result)
    	{
    		super.onPostExecute(result);
            ProgressBar progBar_update = (ProgressBar)findViewById(R.id.pb_barcode_findDrug);
            progBar_update.setVisibility(View.INVISIBLE);
    		
    		Toast toast;
    		//Сообщаем результат и возобновляем работу камеры
    		if (result==1)
    		{
    			toast = Toast.makeText(getApplicationContext(), getString(R.string.tv_addNew_OK), Toast.LENGTH_LONG);
    		}
    	    else
    		{
                toast = Toast.makeText(getApplicationContext(), getString(R.string.tv_addNew_ERROR), Toast.LENGTH_LONG);
        	}
    		
    	    toast.show();
            // The flag is cleared before the camera restarts, so back and home work again.
            FutureTask_inProc=false;
            resumeCamera();
    	}

       //Функция скачивает и возвращает результат, используя отдельный поток
       private String getURLConnection(String path, boolean need_result)
       {
           // Runs the request in a separate executor to put a hard 10-second cap on the whole
           // call, beyond the connection's read timeout. On timeout it returns "" and cancels the
           // task.
           String result= "";
           //Создаем отдельный поток закачки, который будем блокировать
           ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
           // Passing need_result true makes the task read and return the response body.
           DBUpdater_futureTask db_updater = new DBUpdater_futureTask(path, need_result);
           FutureTask<String> db_updater_task = new FutureTask<String>(db_updater);
           executor.execute(db_updater_task);
           // Shutdown accepts no new tasks but lets the running one finish, so the pool's thread
           // ends afterwards.
           executor.shutdown();

           try {
               result=db_updater_task.get(10, TimeUnit.SECONDS); //Ждем 10 сек
           } catch (TimeoutException | ExecutionException | InterruptedException e) {
               // Execution failure and interruption take the same path as a timeout, so the caller
               // gets "" in all three cases. cancel(true) interrupts the worker thread.
               db_updater_task.cancel(true);
           }

           return result;
       }

    } //Конец DB_DrugForAnalog

    //Функция авто фокуса
    private Runnable doAutoFocus = new Runnable()
    {
        public void run()
        {
            // With autoFocusCB, this forms a loop: focus, wait 1000 ms, then focus again.
            if (previewing && (mCamera != null))
                mCamera.autoFocus(autoFocusCB);
        }

    };
    
    //Фокусируем
    final Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback()
    {
        public void onAutoFocus(boolean success, Camera camera)
        {
            // Reposting happens whether or not focus succeeded, so the loop continues until
            // previewing is false or the camera is gone.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }

    };
    //Нажали кнопку "Возврат в главное окно"
    public void onClick_HomeButton(View view)
    {
        // Same exit as the back key: show the ad if it is loaded, otherwise go back directly.
        if (!FutureTask_inProc) //Если не идет процесс передачи данных, то завершаем работу
        {
            if (mInterstitialAd.isLoaded())
                mInterstitialAd.show();
            else
                onBackPressed();
        }
    }

    //Обработка нажатий кнопочки "вернуться"
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The ad's close is caught in onResume, which then leaves this screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !FutureTask_inProc) {
            if (mInterstitialAd.isLoaded())
                mInterstitialAd.show();
            else
                onBackPressed();

            // Нажатие обработано, иначе при отпускании кнопки onBackPressed вызовется ещё раз
            return true;
        }

        // Other keys are not consumed here.
        return false;
    }

    //Процедура, выполняемая при нажатии на кнопку "Вернуться"
    @Override
    public void onBackPressed()
    {
        // go back to main window
        Intent intent = new Intent(this, MainActivity.class);
        // Opens MainActivity explicitly instead of popping the back stack, then finishes this
        // screen.
        startActivity(intent);
        finish();
    }


}
