/*
 * Shows the analogs of one drug and compares their prices at a chosen pharmacy. onCreate reads the
 * drug from the intent, rebuilds the analogs_temp table from the drug's comma-separated analog
 * ids, and binds it to the list, with the pharmacy table bound to the spinner. The compare button
 * starts JsoupHelper, which fetches each search page in the background, writes each analog's
 * cleaned price into analogs_temp through onProgressUpdate, and then re-queries the table to show
 * the prices. While it runs, flag_jsoup_in_proc is false and the navigation handlers do nothing.
 */
package ru.ralvirix.cheapmedicine;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class analogs extends AppCompatActivity {
    /**
     * True while no price comparison is running. JsoupHelper sets it false in onPreExecute and
     * back to true in onPostExecute.
     */
    private boolean flag_jsoup_in_proc = true;

    /**
     * Static, so the last helper opened by any instance stays reachable; onCreate replaces it and
     * onDestroy closes it.
     */
    public static DatabaseHelper sqlHelper;
    Cursor analogCursor, aptekCursor;
    /**
     * Holds the analog ids from the drugs row at first, then is refilled with their find_name
     * values in the list's drug_name order, so index i in JsoupHelper matches list position i.
     */
    ArrayList<String> analogNames = new ArrayList<>();

    ListView analogs_list;
    SimpleCursorAdapter drugs_list_adapter;
    Spinner aptek_list;
    /**
     * Primary key of the pharmacy picked in the spinner, copied into JsoupHelper when a comparison
     * starts.
     */
    int aptek_id;
    /**
     * Being static, drug_id and drug_name keep their last values when an intent arrives without
     * extras.
     */
    public static int drug_id;
    public static String drug_name;
    /**
     * Selects the screen that onBackPressed returns to: 1 means BarCodeActivity, anything else
     * findAnalogs.
     */
    int parent_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Подключение Toolbar как ActionBar
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDefaultDisplayHomeAsUpEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayUseLogoEnabled(false);
        actionbar.setHomeButtonEnabled(false);
        // The action bar shows only this custom view; title, home and logo are all turned off
        // above.
        View v_ab = getLayoutInflater().inflate(R.layout.action_bar, null);

        ImageView image = (ImageView) v_ab.findViewById(R.id.iv_doc);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel instead of four, which halves the memory of the decoded
        // background.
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

        actionbar.setCustomView(v_ab);

        // After setCustomView the custom view sits inside a Toolbar; zeroing its insets lets the
        // view span the full width.
        Toolbar parent = (Toolbar) v_ab.getParent();
        parent.setContentInsetsAbsolute(0,0);

        //Параметры Window
        setContentView(R.layout.activity_analogs);

        //Установка поясняющего текста
        WebView tv_anal_text = (WebView) findViewById(R.id.tv_analogs_Text);
        // A WebView is used so the explanatory text can be justified with HTML; the grey
        // background matches the screen colour.
        String summary_text = "<html><body bgcolor=\"#fafafa\">" +
                "<div align=\"justify\" style=\"color:#444444; font-size:14px\">";
        summary_text += getString(R.string.t_compare_cost);
        summary_text += "</div></body></html>";

        WebSettings ws = tv_anal_text.getSettings();
        ws.setDefaultTextEncodingName("utf-8");
        tv_anal_text.loadDataWithBaseURL(null, summary_text, "text/html", "en_US", null);

        TextView tv_drug_name = (TextView) findViewById(R.id.tv_analogs_n_Drug);
        aptek_list = (Spinner) findViewById(R.id.s_analogs_Aptek);

        //Получение id и названия препарата
        if (getIntent().getExtras() != null) {
            // Missing keys give 0 for the ints and null for the name.
            drug_id = getIntent().getExtras().getInt(IntentKeys.DRUG_ID);
            drug_name = getIntent().getExtras().getString(IntentKeys.DRUG_NAME);
            parent_id = getIntent().getExtras().getInt(IntentKeys.PARENT_ANALOGS);
        }

        //Установка названия препарата
        tv_drug_name.setText(drug_name);

        //Открытие БД
        sqlHelper = new DatabaseHelper(getApplicationContext());
        try {
            sqlHelper.open();
        } catch (SQLException mSQLException) {
            Toast.makeText(getApplicationContext(), getString(R.string.db_open_FATAL), Toast.LENGTH_SHORT).show();
        }

        //Установка списков
        analogs_list = (ListView) findViewById(R.id.lv_analogs);
        try {
            //Получение данных из Cursor в ListView
            analogCursor = sqlHelper.database.rawQuery("select analogs_ids, active_susp_id from drugs where " + drug_id + " like _id", null);
            analogCursor.moveToFirst();
            // analogs_ids is a comma-separated list of drug _id values, for example "12,40,7",
            // which becomes three entries.
            String analogs_ids = analogCursor.getString(analogCursor.getColumnIndex("analogs_ids"));
            Collections.addAll(analogNames, analogs_ids.split(","));

            // Prices from earlier runs are blanked in drugs, and analogs_temp is emptied so it
            // holds only this drug's analogs.
            sqlHelper.database.execSQL("update drugs set cost=\" \"");
            sqlHelper.database.execSQL("delete from analogs_temp");
            Cursor temp_cursor2 = null;
            for (int i=0; i<analogNames.size(); i++) {
                String analog_in_State = getString(R.string.tv_analog_in_farmgroup);
                if (temp_cursor2 != null)
                    temp_cursor2.close();
                temp_cursor2 = sqlHelper.database.rawQuery("select active_susp_id from drugs where _id like " + analogNames.get(i), null);
                temp_cursor2.moveToFirst();
                // The analog gets the active-substance label only when both drugs share the same
                // nonzero active_susp_id. For example, 7 and 7 gives that label, while 0 and 0, or
                // 7 and 3, keep the pharmacological-group label.
                if ((analogCursor.getInt(analogCursor.getColumnIndex("active_susp_id")) ==
                        temp_cursor2.getInt(temp_cursor2.getColumnIndex("active_susp_id"))) &&
                        (temp_cursor2.getInt(temp_cursor2.getColumnIndex("active_susp_id")) != 0)) {
                    analog_in_State = getString(R.string.tv_analog_in_active_susp);
                }
                // Copies the analog's row from drugs, then stamps the label chosen above onto it.
                sqlHelper.database.execSQL("insert into analogs_temp (_id, drug_name, find_name, cost) " +
                        "select _id, drug_name, find_name, cost from drugs where _id like " + analogNames.get(i));
                sqlHelper.database.execSQL("update analogs_temp set analog_in='" + analog_in_State +
                        "' where _id like " + analogNames.get(i));
            }
            temp_cursor2.close();

            analogCursor.close();
            // Sorting by drug_name fixes the list order that the id list in analogNames and the
            // background task both rely on.
            analogCursor = sqlHelper.database.rawQuery("select _id, drug_name, find_name, analog_in, cost from analogs_temp order by drug_name", null);
            String[] headers = new String[]{"drug_name", "cost", "analog_in"};
            drugs_list_adapter = new SimpleCursorAdapter(this, R.layout.list_item_analogs,
                    analogCursor, headers, new int[]{R.id.mi_analog_name, R.id.mi_cost, R.id.tv_analog_in});
            analogs_list.setAdapter(drugs_list_adapter);

            //Установка Spinner (аптеки)
            aptekCursor = sqlHelper.database.rawQuery("select _id, aptek_name, aptek_site, aptek_phone, aptek_city from aptek", null);
            // The spinner shows aptek_name; the other columns are read later by the info dialog
            // and by the selection listener.
            String[] headers2 = new String[]{"aptek_name"};
            SimpleCursorAdapter aptek_list_adapter = new SimpleCursorAdapter(this, R.layout.mi_active_susp,
                    aptekCursor, headers2, new int[]{R.id.tv_sp_item_name});
            aptek_list.setAdapter(aptek_list_adapter);

        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.db_open_FATAL), Toast.LENGTH_SHORT).show();
        }

        //Заполнение массива с аналогами
        analogNames.clear();
        // Rebuilt from the sorted cursor, so analogNames.get(i) is the search name of the row at
        // list position i.
        for (int i=0; i<analogCursor.getCount(); i++) {
            analogCursor.moveToPosition(i);
            analogNames.add(analogCursor.getString(analogCursor.getColumnIndex("find_name")));
        }

        //Обработчик нажатия на элемент списка
        analogs_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Пока идёт сравнение цен, окно не закрываем: задача ещё пишет цены в базу
                if (!flag_jsoup_in_proc)
                    return;
                // Opens the page for the tapped analog, passing its _id and name with PARENT 1,
                // and closes this screen.
                analogCursor.moveToPosition(position);
                Intent intent = new Intent(analogs.this, WebViewActivity.class);
                intent.putExtra(IntentKeys.ANALOG_ID, analogCursor.getInt(analogCursor.getColumnIndex("_id")));
                intent.putExtra(IntentKeys.ANALOG_NAME, analogCursor.getString(analogCursor.getColumnIndex("drug_name")));
                intent.putExtra(IntentKeys.PARENT, 1);
                startActivity(intent);
                finish();
            }
        });

        //Обработчик нажатия на spinner
        aptek_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            // The spinner position maps one-to-one to the aptek cursor row, so the row's _id
            // becomes the pharmacy used by the next comparison.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                aptekCursor.moveToPosition(position);
                aptek_id = aptekCursor.getInt(aptekCursor.getColumnIndex("_id"));
            }
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the pharmacy with _id 1.
                aptek_id = 1;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Closes the helper and both cursors.
        super.onDestroy();
        sqlHelper.close();
        analogCursor.close();
        aptekCursor.close();
    }

    //Обработчики событий
    public void onClick_drug_notice(View v) {
        // Ignored while a comparison is writing prices; otherwise it opens WebViewActivity with
        // PARENT 2 and finishes.
        if (!flag_jsoup_in_proc)
            return;
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(IntentKeys.PARENT, 2);
        startActivity(intent);
        finish();
    }

    public void onClick_compareCosts(View v) {
        // This query only fetches the main drug's search name; its cursor is closed before the
        // next query replaces it.
        analogCursor = sqlHelper.database.rawQuery("select find_name from drugs where " + drug_id + " like _id", null);
        analogCursor.moveToFirst();
        String drug_findName = analogCursor.getString(analogCursor.getColumnIndex("find_name"));
        analogCursor.close();

        // Blanks the previous prices and swaps the blank rows into the adapter before fetching.
        // changeCursor also closes the cursor the adapter held.
        sqlHelper.database.execSQL("update analogs_temp set cost=\" \"");
        analogCursor = sqlHelper.database.rawQuery("select _id, drug_name, analog_in, cost from analogs_temp order by drug_name", null);
        drugs_list_adapter.changeCursor(analogCursor);

        // A new task is created per click because an AsyncTask instance runs only once. The
        // currently selected pharmacy id is copied in before execute.
        JsoupHelper stream1 = new JsoupHelper();
        stream1.aptek_id = aptek_id;
        stream1.execute(drug_findName);
    }

    private void cleanDrugCost() {
        TextView mainDrug_cost = (TextView) findViewById(R.id.tv_drug_cost);
        mainDrug_cost.setText(" ");
    }

    public void onClick_aptek_info(View v) {
        // Reads the row under the spinner's current selection and fills the dialog with the
        // pharmacy's name, city, site and phone.
        aptekCursor.moveToPosition(aptek_list.getSelectedItemPosition());
        LayoutInflater inflater = getLayoutInflater();
        View v_aptek_info_content = inflater.inflate(R.layout.window_info_aptek, null);

        TextView aptek_title = (TextView) v_aptek_info_content.findViewById(R.id.tv_aptek_name);
        TextView aptek_city = (TextView) v_aptek_info_content.findViewById(R.id.field_city_aptek);
        TextView aptek_site = (TextView) v_aptek_info_content.findViewById(R.id.field_site);
        TextView aptek_phone = (TextView) v_aptek_info_content.findViewById(R.id.field_phone);

        aptek_title.setText(aptekCursor.getString(aptekCursor.getColumnIndex("aptek_name")));
        aptek_city.setText(aptekCursor.getString(aptekCursor.getColumnIndex("aptek_city")));
        aptek_site.setText(aptekCursor.getString(aptekCursor.getColumnIndex("aptek_site")));
        aptek_phone.setText(aptekCursor.getString(aptekCursor.getColumnIndex("aptek_phone")));

        //Вызов окна
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setView(v_aptek_info_content);

        // With setCancelable(false), neither Back nor an outside tap closes the dialog; only the
        // negative button does.
        builder1.setCancelable(false)
                .setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    public void onClick_HomeButton(View v) {
        // Navigation is blocked while flag_jsoup_in_proc is false, that is, while a comparison
        // runs.
        if (flag_jsoup_in_proc) {
            this.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back navigates only when no comparison is running. Other keys, and Back during a run,
        // return false without calling the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && flag_jsoup_in_proc) {
            this.onBackPressed();
            // Нажатие обработано, иначе при отпускании кнопки onBackPressed вызовется ещё раз
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Starts the screen that opened this one, based on the PARENT_ANALOGS extra, then finishes
        // this activity.
        if (parent_id == 1) {
            Intent intent = new Intent(this, BarCodeActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, findAnalogs.class);
            startActivity(intent);
        }
        this.finish();
    }

    //Фоновый поток
    public class JsoupHelper extends AsyncTask<String, String, String> {
        /**
         * These views are looked up when the task is constructed, so it must be created after
         * setContentView, as onClick_compareCosts does.
         */
        Button compareCost = (Button) findViewById(R.id.b_analogs_compare);
        Spinner aptek = (Spinner) findViewById(R.id.s_analogs_Aptek);
        ProgressBar progress_compCosts = (ProgressBar) findViewById(R.id.progBar_compareCosts);
        Cursor tempCursor;
        /**
         * The counter i is a field, so it is shared with the loop in doInBackground.
         */
        int aptek_id, i;

        //Действия перед началом выполнения
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Locks navigation, the compare button and the pharmacy spinner until onPostExecute
            // undoes each step.
            flag_jsoup_in_proc = false;
            compareCost.setEnabled(false);
            aptek.setEnabled(false);

            // One step for the main drug plus one per analog. With 3 analogs, the maximum is 4,
            // and the last update (index 2) sets progress to 2 + 2 = 4.
            progress_compCosts.setMax(analogNames.size() + 1);
            progress_compCosts.setProgress(0);
            progress_compCosts.setVisibility(ProgressBar.VISIBLE);
            cleanDrugCost();
        }

        //Выполнение
        @Override
        protected String doInBackground(String... params) {
            Document doc = null;
            String mainDrug_cost = " ";
            // Per-pharmacy settings: a CSS selector for the price, the URL before and after the
            // search term, a charset flag and a flag for searching by the first word only.
            tempCursor = sqlHelper.database.rawQuery("select select_req, searchLink, link_part2, charset, simple_search " +
                    "from aptek where _id like " + aptek_id, null);
            tempCursor.moveToFirst();

            String select_req = tempCursor.getString(tempCursor.getColumnIndex("select_req"));
            String searchLink_p1 = tempCursor.getString(tempCursor.getColumnIndex("searchLink"));
            String searchLink_p3 = tempCursor.getString(tempCursor.getColumnIndex("link_part2"));
            int aptek_charset = tempCursor.getInt(tempCursor.getColumnIndex("charset"));
            int simple_search = tempCursor.getInt(tempCursor.getColumnIndex("simple_search"));

            // With simple_search set to 1, "Aspirin Cardio" is searched as "Aspirin".
            if (simple_search == 1) {
                if (params[0].indexOf(" ") != -1) {
                    params[0] = params[0].substring(0, params[0].indexOf(" "));
                }
            }

            // The search term is URL-encoded in the charset the site expects: windows-1251 when
            // charset is 1, otherwise UTF-8.
            String cur_charset = "utf-8";
            if (aptek_charset == 1) {
                cur_charset = "windows-1251";
            }

            //Jsoup работа с препаратом
            try {
                // Clears the process-wide http.agent system property before the requests are made.
                System.setProperty("http.agent", "");
                // The URL is the prefix, the encoded name and the suffix, and each request waits
                // up to 20,000 ms. A network error leaves doc null, and the main price then stays
                // " ".
                doc = Jsoup.connect(searchLink_p1 + URLEncoder.encode(params[0], cur_charset) + searchLink_p3).timeout(20*1000).get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (doc != null) {
                // Only the first element matching the selector is taken as the price.
                if (doc.select(select_req).hasText()) {
                    mainDrug_cost = doc.select(select_req).first().text();
                }
            }

            //Jsoup цикл работы с аналогами
            for (i=0; i<analogNames.size(); i++) {
                String cost = "";
                // The analog's search name, at the same index as its list position.
                String searchLink_p2 = analogNames.get(i);
                if (simple_search == 1) {
                    if (searchLink_p2.indexOf(" ") != -1) {
                        searchLink_p2 = searchLink_p2.substring(0, searchLink_p2.indexOf(" "));
                    }
                }
                // result[0] is the cleaned price and result[1] the list position, both sent as
                // strings through publishProgress.
                String[] result = {"" , ""};

                // Страница предыдущего запроса не должна дать цену этому аналогу
                doc = null;
                try {
                    doc = Jsoup.connect(searchLink_p1 + URLEncoder.encode(searchLink_p2, cur_charset) + searchLink_p3).timeout(20*1000).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A loaded page with no matching text gives cleanCost(""), which returns "", so it
                // is stored the same way as a failed load.
                if (doc != null && doc.select(select_req).hasText()) {
                    cost = doc.select(select_req).first().text();
                }
                // If this analog's page was not loaded, result[0] stays empty, and onProgressUpdate then
                // stores "н/д".
                if (doc != null) {
                    result[0] = cleanCost(cost);
                }
                result[1] = Integer.toString(i);
                publishProgress(result);
            }
            return cleanCost(mainDrug_cost);
        }

        //Во время выполнения
        @Override
        protected void onProgressUpdate(String... result) {
            super.onProgressUpdate(result);

            // The position is turned into the row's _id through the adapter, because analogs_temp
            // is updated by _id and not by position.
            int currentId = (int) analogs_list.getAdapter().getItemId(Integer.parseInt(result[1]));
            // Only cleaned prices longer than one character are stored with " руб". For example,
            // "245" is stored as "245 руб", while "" or a single digit like "5" becomes "н/д".
            if (result[0].length() > 1) {
                sqlHelper.database.execSQL("update analogs_temp set cost=\""+result[0]+" руб\" where _id like " + currentId);
            } else {
                sqlHelper.database.execSQL("update analogs_temp set cost=\"н/д\" where _id like " + currentId);
            }
            // Steps done: the main drug plus the analogs up to the position passed in result[1];
            // the loop counter i has already moved on in the background thread.
            progress_compCosts.setProgress(Integer.parseInt(result[1]) + 2);
        }

        //Действия после окончания выполнения
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The same one-character threshold applies to the main drug: a shorter result shows
            // the no_data string.
            if (result.length() > 1) {
                TextView mainDrug_cost = (TextView) findViewById(R.id.tv_drug_cost);
                mainDrug_cost.setText(result + " руб");
            } else {
                TextView mainDrug_cost = (TextView) findViewById(R.id.tv_drug_cost);
                mainDrug_cost.setText(getString(R.string.no_data));
            }

            // Rows written during the run become visible only now, when the table is re-queried
            // and swapped into the adapter.
            analogCursor = sqlHelper.database.rawQuery("select _id, drug_name, analog_in, cost from analogs_temp order by drug_name", null);
            drugs_list_adapter.changeCursor(analogCursor);

            progress_compCosts.setVisibility(ProgressBar.INVISIBLE);
            compareCost.setEnabled(true);
            aptek.setEnabled(true);
            // The settings cursor opened in doInBackground is closed here, after all background
            // reads are done, before navigation is unlocked again.
            tempCursor.close();
            flag_jsoup_in_proc = true;
        }

        //Доп. фунцкии
        private String cleanCost (String text_cost) {
            // Keeps digits, and keeps '.', ',' or ' ' only when a digit follows. For example, "1
            // 234,50 руб." gives "1 234,50", and "от 99.90" gives " 99.90" with a leading space.
            String clean_cost = "";
            // Input of one character or less returns "".
            if (text_cost.length() > 1) {
                for (int i=0; i<text_cost.length(); i++) {
                    char ch = text_cost.charAt(i);

                    if ((ch >= '0') && (ch <= '9')) { //Если число
                        clean_cost += ch;
                    } else { //Если не число, то проверить следующий символ
                        // A non-digit in the last position ends the scan and is never kept.
                        if (i+1 < text_cost.length()) {
                            char next_ch = text_cost.charAt(i + 1);
                            if ((ch == '.' || ch == ',' || ch == ' ')
                                    && (next_ch >= '0'
                                    && next_ch <= '9')) {
                                clean_cost += ch;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            return clean_cost;
        }
    }
}
