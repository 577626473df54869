/*
 * Main menu screen. It builds a custom action bar and fills a ListView menu, where the tapped
 * row's position picks the next activity. It also shows row counts and a version number read from
 * the local SQLite database through DatabaseHelper. The update button runs DBUpdater, which
 * downloads SQL for three tables inside one transaction and then refreshes the same fields on the
 * UI thread. flag_update_in_proc is true while no update runs and gates the back key.
 * flag_isClosed is set only by the quit dialog and makes onDestroy delete the cache directory.
 */
package ru.ralvirix.cheapmedicine;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MainActivity extends AppCompatActivity {

    /**
     * Opened in onCreate and closed in onDestroy. DBUpdater also runs its transaction on this
     * helper's database.
     */
    DatabaseHelper sqlHelper;
    /**
     * Holds the last count cursor from setFieldsfromDB, which closes it right after reading.
     * onDestroy closes it too.
     */
    Cursor userCursor;
    ListView mainMenu;
    Button b_update_db;
    /**
     * True while no database update runs. onPreExecute clears it and onPostExecute sets it again,
     * and onBackPressed only reacts when it is true.
     */
    boolean flag_update_in_proc;

    /**
     * Only the quit dialog's positive button sets it. Menu navigation also finishes the activity
     * but leaves it false, so the cache is kept.
     */
    boolean flag_isClosed = false;  // выставляется при выходе, чтобы очистить кеш

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDefaultDisplayHomeAsUpEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayUseLogoEnabled(false);
        actionbar.setHomeButtonEnabled(false);

        View customView = getLayoutInflater().inflate(R.layout.action_bar, null);

        ImageView image = (ImageView) customView.findViewById(R.id.iv_doc);

        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, so the decoded image
        // takes half the memory and has no alpha channel.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream is = getResources().openRawResource(R.raw.doc);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);

        // decodeStream has already read the image by this point, so the raw stream can be closed
        // before the bitmap is used.
        try {
            is.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        image.setImageDrawable(drawable);

        actionbar.setCustomView(customView);

        // getParent returns the Toolbar only after setCustomView has attached the view, so this
        // step must follow it. Zero content insets let the custom view start at the toolbar's left
        // edge.
        Toolbar parent = (Toolbar) customView.getParent();
        parent.setContentInsetsAbsolute(0,0);

        setContentView(R.layout.activity_main);

        // Row positions follow the order of R.array.mainMenu, and the switch below depends on that
        // order.
        String menuItems[] = getResources().getStringArray(R.array.mainMenu);
        ArrayAdapter<String> adapter_mainMenu = new MainMenuAdapter(this, menuItems);

        mainMenu = (ListView) findViewById(R.id.lv_main_menu);
        mainMenu.setAdapter(adapter_mainMenu);

        mainMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions 0 to 4 start another screen and finish this one, so those screens must
                // start MainActivity again to come back. Position 5 only asks for confirmation.
                switch (position) {
                    // Поиск аналогов
                    case  0:
                        startActivity(new Intent(MainActivity.this, findAnalogs.class));
                        MainActivity.this.finish();
                        break;
                    // Штрихкод
                    case 1:
                        startActivity(new Intent(MainActivity.this, BarCodeActivity.class));
                        MainActivity.this.finish();
                        break;
                    // помощь сообщить об аналоге
                    case  2:
                        startActivity(new Intent(MainActivity.this, needHelpWithAnalog.class));
                        MainActivity.this.finish();
                        break;
                    // нужно найти аналог
                    case  3:
                        startActivity(new Intent(MainActivity.this, helpFindAnalog.class));
                        MainActivity.this.finish();
                        break;
                    // о приложении
                    case  4:
                        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                        // PARENT 3 is neither 1 nor 2, so WebViewActivity shows the info_about
                        // text from cm_cfg and returns to MainActivity on back.
                        intent.putExtra(IntentKeys.PARENT, 3);
                        startActivity(intent);
                        MainActivity.this.finish();
                        break;
                    // выход
                    case  5:
                        openQuitDialog();
                        break;
                }
            }
        });
        // создаем объект для создания и управления версиями БД
        sqlHelper = new DatabaseHelper(getApplicationContext());
        sqlHelper.create_db();

        b_update_db = (Button) findViewById(R.id.b_update);
        // No update is running yet, so the back key may open the quit dialog.
        flag_update_in_proc = true;
        // подключаемся к БД
        try {
            sqlHelper.open();

            // Both calls reuse the userCursor field. If open or a query throws, the toast is shown
            // and the fields not yet filled keep their layout text.
            setFieldsfromDB(R.id.tv_main_fieldWithAnalogs, "drugs");
            setFieldsfromDB(R.id.tv_main_fieldServices, "aptek");
            main_getField_dbVersion(userCursor);
        } catch (SQLException|SQLiteException e1){
            Toast.makeText(getApplicationContext(), getString(R.string.db_open_FATAL),
                    Toast.LENGTH_LONG).show();
        }
    }

    // обновление полей версии базы данных
    private void main_getField_dbVersion (Cursor Temp_cursor) {
        TextView db_version = (TextView) findViewById(R.id.tv_main_fieldVer);
        Cursor cursor = sqlHelper.database.rawQuery("select drugs,active_susp,aptek from db_ver", null);
        // Only the first db_ver row is read. An empty table makes getInt throw a
        // CursorIndexOutOfBoundsException.
        cursor.moveToFirst();
        // Columns come back in query order: 0 drugs, 1 active_susp, 2 aptek. For versions 5, 7 and
        // 6, the nested calls give maxi(6, maxi(5, 7)) = 7, so the field shows the newest table
        // version.
        db_version.setText(String.valueOf(maxi(cursor.getInt(2), maxi(cursor.getInt(0), cursor.getInt(1)))));
        cursor.close();
    }
    /**
     * Returns the larger of two ints, or a when they are equal.
     */
    private int maxi(int a, int b) {
        return (a < b)?b : a;
    }

    // обновление полей информации о базе данных
    private void setFieldsfromDB(int id, String DB_TABLE) {
        // The table name is concatenated into the SQL, so callers pass only fixed table names.
        // count(*) yields one row whose single column is read as text for the TextView.
        userCursor = sqlHelper.database.rawQuery("select count(*) from " + DB_TABLE, null);
        userCursor.moveToFirst();
        TextView field_temp = (TextView) findViewById(id);
        field_temp.setText(userCursor.getString(0));
        userCursor.close();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        sqlHelper.close();
        if (userCursor != null)
            userCursor.close();
        if(flag_isClosed) {
            try {
                trimCache(this); // очистка кеша при выходе
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // очистка кеша
    public static void trimCache(Context context) {
        // Deletes the app's cache directory, including the directory itself. Any exception is
        // printed and swallowed, so a failed wipe does not interrupt onDestroy.
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Deletes depth-first. Children go first because File.delete fails on a non-empty directory.
     * For cache/a/b.txt, the order is b.txt, then a, then cache. The first failure stops the walk
     * and returns false, leaving the remaining entries in place. A plain file skips the loop and
     * is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    // блокировка жесткой кнопки "Назад"
    @Override
    public void onBackPressed () {
        // While an update runs, back does nothing. Otherwise it opens the quit dialog instead of
        // calling super, so back never leaves this screen without confirmation.
        if(flag_update_in_proc) { openQuitDialog(); }
       }
    // блокировка кнопки домой
    public void onClick_HomeButton (View view) {

    }
    // стандартный адаптер для Листвью, внешний вид записей настраиваем сами
    private class MainMenuAdapter extends ArrayAdapter<String> {

        public MainMenuAdapter(Context context, String[] menuItems) {
            // Every row uses R.layout.mi_main_menu and shows the string at its position in
            // menuItems.
            super(context, R.layout.mi_main_menu, menuItems);
        }

        @Override
        /** Переопределяем методы внешнего вида записи списка */
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused, and only a fresh row is inflated. With a null parent, the
            // layout root's own layout params are not applied.
            if(convertView ==null)
                convertView = LayoutInflater.from(getContext()).
                        inflate(R.layout.mi_main_menu, null);

            ImageView image = (ImageView) convertView.findViewById(R.id.iv_main_menu_pic);

            // Each getView call decodes the same raw icon again for the row, with the same RGB_565
            // option as the action bar.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            InputStream is = getResources().openRawResource(R.raw.mi_pic);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);

            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            BitmapDrawable drawble = new BitmapDrawable(getResources(), bitmap);
            image.setImageDrawable(drawble);


            ((TextView)convertView.findViewById(R.id.tv_main_menu_item)).setText(getItem(position));


            return convertView;

        }

    }

    /**
     * Обновляет БД, вынесено в асинхронную задачу, поскольку нельзя загружать соединение
     * с сервером в UI потоке
     */
    public class DBUpdater extends AsyncTask<Void, Void, Void> {

        /**
         * Cursor last opened by get_DB_ver. It stays open until the next get_DB_ver call or until
         * onPostExecute closes it.
         */
        Cursor DB_info;
        String[] tables = new String[]{"drugs", "active_susp", "aptek"};
        int db_update_state = 3; // 0 - обновление было, 1 - 2 таблицы обновлено, 2 - 1 таблица обновлена,
        // 3 - обновлять нечего, 4 - отмена обновления
        String toast_update_result = null;
        /**
         * Cleared by any failure. It decides whether the shared transaction is committed or rolled
         * back.
         */
        boolean flag_transactionSuccessful = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // отключаем кнопки
            mainMenu.setEnabled(false);
            b_update_db.setEnabled(false);
            ProgressBar progBar_update = (ProgressBar) findViewById(R.id.progBar_update);
            progBar_update.setVisibility(View.VISIBLE);
            // Blocks the back key through onBackPressed until onPostExecute sets it again.
            flag_update_in_proc = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String serverName = "http://www.drugbase.example/app1/";
            String phpFunc_updateDB = "get_db.php?bc=1&";

            // стартуем транзакцию
            sqlHelper.database.beginTransaction();
            // All three tables update inside one transaction, so a failure in any of them rolls
            // back the ones already applied.
            for (int i = 0; i < 3; i++) {
                // если обновление завершилось ошибкой (что указывает state),
                // дальше таблицы не обновляем
                if (db_update_state == 4) {
                    break;
                }
                String update;
                String req;
                // t is the index into tables, so the server's numbering must match drugs,
                // active_susp, aptek. date is the stored version from get_DB_ver, for example
                // t=1&date=7 for active_susp at version 7.
                String url_request = serverName + phpFunc_updateDB + "t=" +
                        i + "&date=" + get_DB_ver(tables[i]);

                // Blocks this background thread for up to 20 seconds. A timeout or failure returns
                // null and has already set state 4.
                update = getURLConnection(url_request, true);
                // если пришла пустая строка, то
                // все записи актуальны, пропускаем итерацию
                // если пришла строка больше 10 и не содержит ошибок, обновляем БД
                try {
                    // A response longer than 10 characters must hold an INS part, then a UPD part,
                    // and end with ';'. A missing marker gives index -1, which throws
                    // StringIndexOutOfBoundsException and is caught below as a failed update.
                    if (update != null && update.length() > 10) {
                        //обновление БД
                        req = update.substring(update.indexOf("INS"), update.indexOf("UPD"));
                        req.replace("\'", "\'");
                        sqlHelper.database.execSQL(req);

                        // The second statement runs from UPD up to the last ';', which substring
                        // excludes.
                        req = update.substring(update.indexOf("UPD"), update.lastIndexOf(";"));
                        sqlHelper.database.execSQL(req);
                        // Counts applied tables down from 3: updating all three leaves 0, and
                        // updating one leaves 2. The continue skips the error check.
                        db_update_state--;
                        continue;
                    }
                    // если пришел ответ с ошибкой
                    // отмена транзакции через отслеживание состояния обновления
                    if ("err".equals(update) || update.contains("app_err")) {
                        db_update_state = 4;
                        flag_transactionSuccessful = false;
                    }
                } catch (StringIndexOutOfBoundsException |SQLiteException|NullPointerException e) {
                    db_update_state = 4;
                    flag_transactionSuccessful = false;
                }
            }

            // если не было ошибок завершаем транзакцию
            if (flag_transactionSuccessful) {
                sqlHelper.database.setTransactionSuccessful();
            }
            // завершаем транзакцию
            sqlHelper.database.endTransaction();
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            // Runs on the UI thread after doInBackground, so views can be changed here.
            super.onPostExecute(v);
            // обновление полей главного окна и включение кнопок, выход

            // всплывающие сообщения о результате обновления
            if(db_update_state >=0 && db_update_state < 3) {
                toast_update_result = getString(R.string.mes_updateOK);
            }
            if (db_update_state == 3) {
                toast_update_result = getString(R.string.mes_updateNOTNES);
            }
            if (db_update_state == 4) {
                toast_update_result = getString(R.string.mes_updateCANCEL);
            }

            try {
                // Reads the version and counts again after the commit or rollback.
                main_getField_dbVersion(DB_info);
                setFieldsfromDB(R.id.tv_main_fieldWithAnalogs, "drugs");
                setFieldsfromDB(R.id.tv_main_fieldServices, "aptek");
            }
            catch (SQLiteException e) {

                // A failed query shows the no-data text in both count fields. The version field
                // keeps whatever it last showed.
                TextView tv_temp = (TextView) findViewById(R.id.tv_main_fieldWithAnalogs);
                tv_temp.setText(R.string.tv_NO_DATA);

                tv_temp = (TextView) findViewById(R.id.tv_main_fieldServices);
                tv_temp.setText(R.string.tv_NO_DATA);
            }

            mainMenu.setEnabled(true);
            b_update_db.setEnabled(true);
            flag_update_in_proc = true;
            ProgressBar progBar_update = (ProgressBar) findViewById(R.id.progBar_update);
            progBar_update.setVisibility(View.INVISIBLE);

            // The last get_DB_ver call left this cursor open. At least one such call always
            // happens, because the first loop iteration starts with state 3 and never breaks
            // before it.
            DB_info.close();

            Toast toast = Toast.makeText(getApplicationContext(), toast_update_result, Toast.LENGTH_SHORT);
            toast.show();


        }

        /**
         * Closes the previous cursor before reusing the field, then returns the table's column
         * from the first db_ver row as text for the request.
         */
        private String get_DB_ver(String table) {

            if (DB_info != null)
                DB_info.close();
            DB_info = sqlHelper.database.rawQuery("select " + table + " from db_ver", null);
            DB_info.moveToFirst();

            return DB_info.getString(DB_info.getColumnIndex(table));
    }
        /**
         * Each call runs the request on a fresh cached pool. shutdown lets the submitted task
         * finish while refusing new ones. The result is what DBUpdater_futureTask returns within
         * 20 seconds. On timeout, failure or interruption, the task is cancelled with interrupt,
         * the update is marked cancelled and null is returned.
         */
        private String getURLConnection(String path, boolean need_result) {

            String result = null;
            ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
            DBUpdater_futureTask db_updater = new DBUpdater_futureTask(path, need_result);
            FutureTask<String> db_updater_task = new FutureTask<String>(db_updater);
            executor.execute(db_updater_task);
            executor.shutdown();
            try {
                result = db_updater_task.get(20L, TimeUnit.SECONDS);

            } catch (TimeoutException | ExecutionException | InterruptedException e) {
                db_updater_task.cancel(true);
                db_update_state = 4;
                flag_transactionSuccessful = false;
            }
            return result;
        }
    }

    /**
     * Обработка действий по нажатию на кнопке "Обновить БД"
     * Стартует асинхронную задачу, отвечающую за обновление
     */
    public void onClick_updateDB(View view) {

        // An AsyncTask instance can be executed only once, so every click creates a new one.
        // onPreExecute disables the button while it runs.
        DBUpdater db_Updater = new DBUpdater();
        db_Updater.execute();
    }

    /**
     * Диалоговое окно выхода из приложения. При подтверждении запрашивает очистку кеша
     *
     */
    private void openQuitDialog() {

        View v_window_close_content = getLayoutInflater().inflate(R.layout.window_close, null);
        AlertDialog.Builder quitDialog = new AlertDialog.Builder(this);
        quitDialog.setView(v_window_close_content);

        quitDialog.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //просто закрываем программу
                flag_isClosed = true;
                MainActivity.this.finish();

            }
        });
        // The negative button only dismisses the dialog.
        quitDialog.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // не закрываем программу
            }
        });

        quitDialog.show();
    }
}
