/*
 * Collects a drug name and an analog name and reports the pair to the app server. The list shows
 * names from TABLE_NEW_DRUGS, and clicking one copies it into the drug field. Sending runs
 * DB_AddNew, an AsyncTask that sets FutureTask_inProc in onPreExecute, does the request on its own
 * thread with a ten-second wait, and clears the flag after showing the result toast; while the
 * flag is set, Back and the home button do nothing. helpFindAnalog reuses this screen with the
 * list and analog field hidden and an empty analog.
 */
package ru.ralvirix.cheapmedicine;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Помощь: пользователь сообщает аналог для препарата, которому он нужен (таблица drugs_for_analogs),
 * препарат и аналог отправляются на сервер.
 */
public class needHelpWithAnalog extends AppCompatActivity {

    DatabaseHelper sqlHelper;
    Cursor drugCursor;
    /**
     * Package-visible so helpFindAnalog can read and hide them.
     */
    EditText et_drug, et_analog;
    /** Пока идёт отправка, кнопки возврата не работают */
    boolean FutureTask_inProc = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findAnalogs.setBackActionBar(this);
        setContentView(R.layout.activity_need_help);

        et_drug = (EditText) findViewById(R.id.et_help_drug);
        et_analog = (EditText) findViewById(R.id.et_help_analog);

        //Открытие БД
        sqlHelper = new DatabaseHelper(getApplicationContext());
        try {
            sqlHelper.open();
        } catch (SQLException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.db_open_FATAL), Toast.LENGTH_SHORT).show();
        }

        //Препараты, для которых нужен аналог
        drugCursor = sqlHelper.database.rawQuery("select " + DatabaseHelper.COLUMN_T5_ID + ", " + DatabaseHelper.COLUMN_T5_DRUG_NAME +
                " from " + DatabaseHelper.TABLE_NEW_DRUGS + " order by " + DatabaseHelper.COLUMN_T5_DRUG_NAME, null);
        ListView drugs_list = (ListView) findViewById(R.id.lv_help_drugs);
        // The cursor stays open for the adapter's lifetime and is closed in onDestroy.
        drugs_list.setAdapter(new SimpleCursorAdapter(this, R.layout.mi_active_susp, drugCursor,
                new String[]{DatabaseHelper.COLUMN_T5_DRUG_NAME}, new int[]{R.id.tv_sp_item_name}, 0));
        drugs_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row position matches drugCursor because the adapter was built on it.
                drugCursor.moveToPosition(position);
                et_drug.setText(drugCursor.getString(drugCursor.getColumnIndex(DatabaseHelper.COLUMN_T5_DRUG_NAME)));
            }
        });
    }

    //Отправка препарата и аналога, если заполнены оба поля
    public void onClick_send(View v) {
        String drug = et_drug.getText().toString();
        String analog = et_analog.getText().toString();
        // If either field is empty nothing happens: no request and no message.
        if (drug.length() > 0 && analog.length() > 0)
            new DB_AddNew().execute(drug, analog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sqlHelper.close();
        drugCursor.close();
    }

    public void onClick_HomeButton(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // While a send is pending the key is ignored, so the activity stays alive until
        // onPostExecute clears the flag.
        if (!FutureTask_inProc) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Отправляет на сервер препарат (params[0]) и аналог (params[1]) вне UI потока,
     * ждёт ответа не дольше 10 секунд
     */
    public class DB_AddNew extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before doInBackground starts, so Back is blocked for the whole
            // request.
            FutureTask_inProc = true;
        }

        @Override
        protected Integer doInBackground(String... params) {
            String content = "";
            try {
                // URLEncoder can throw UnsupportedEncodingException, which is an IOException,
                // hence IOException in the catch. An empty analog yields "&a=", e.g.
                // d=4601234567893&a= for a scanned code.
                String url_request = "http://www.app-server.example/app1/add_new.php?d=" + URLEncoder.encode(params[0], "utf-8") +
                        "&a=" + URLEncoder.encode(params[1], "utf-8");
                // The request runs on a separate thread so that get can stop waiting;
                // doInBackground blocks here for up to 10 seconds.
                FutureTask<String> db_updater_task = new FutureTask<String>(new DBUpdater_futureTask(url_request, true));
                new Thread(db_updater_task).start();
                content = db_updater_task.get(10, TimeUnit.SECONDS);
            } catch (IOException | TimeoutException | ExecutionException | InterruptedException e) {
                // ответ не получен
            }
            // Any caught failure leaves content empty, so timeouts, network errors and answers
            // without "app_ok" all give 0.
            return content.contains("app_ok") ? 1 : 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Toast.makeText(getApplicationContext(), getString(result == 1 ? R.string.tv_addNew_OK : R.string.tv_addNew_ERROR),
                    Toast.LENGTH_LONG).show();
            // Cleared after the toast, which makes Back work again.
            FutureTask_inProc = false;
        }
    }
}
