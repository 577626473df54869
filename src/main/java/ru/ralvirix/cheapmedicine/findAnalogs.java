/*
 * Lets the user pick a drug from the local database and opens its analogs screen. The list adapter
 * starts with no cursor and is filled by findDrugs, which reruns a prefix query on each text
 * change and swaps the new cursor into the adapter. drugCursor therefore always refers to the
 * cursor the adapter shows, so a clicked position can be read from it. Picking a row starts
 * analogs with the row's _id, its name and PARENT_ANALOGS 0, then closes this screen. Back always
 * goes to MainActivity. setBackActionBar is shared with other screens opened from the main menu.
 */
package ru.ralvirix.cheapmedicine;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Выбор препарата: список названий из базы сужается по введённому началу названия,
 * выбранный препарат открывается в окне аналогов.
 */
public class findAnalogs extends AppCompatActivity {

    DatabaseHelper sqlHelper;
    Cursor drugCursor;
    SimpleCursorAdapter drugs_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the custom action bar before the layout is set; it relies on getSupportActionBar
        // returning a bar.
        setBackActionBar(this);
        setContentView(R.layout.activity_find_analogs);

        //Открытие БД
        sqlHelper = new DatabaseHelper(getApplicationContext());
        try {
            sqlHelper.open();
        } catch (SQLException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.db_open_FATAL), Toast.LENGTH_SHORT).show();
        }

        ListView drugs_list = (ListView) findViewById(R.id.lv_find_drugs);
        // Created with a null cursor, so the adapter must exist before findDrugs runs, because
        // findDrugs hands its cursor to it.
        drugs_adapter = new SimpleCursorAdapter(this, R.layout.mi_active_susp, null,
                new String[]{DatabaseHelper.COLUMN_T1_IDRUG}, new int[]{R.id.tv_sp_item_name}, 0);
        drugs_list.setAdapter(drugs_adapter);
        // An empty prefix gives the pattern "%", which matches every drug, so the full list shows
        // first (11 rows in the test database).
        findDrugs("");

        //Поиск по мере ввода названия
        ((EditText) findViewById(R.id.et_find_drug)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void afterTextChanged(Editable s) {
                // Every edit requeries, e.g. typing "Пан" runs drug_name like 'Пан%'.
                findDrugs(s.toString());
            }
        });

        //Выбор препарата открывает его аналоги
        drugs_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position maps onto drugCursor because it is the cursor the adapter was last
                // given.
                drugCursor.moveToPosition(position);
                Intent intent = new Intent(findAnalogs.this, analogs.class);
                // id is the _id column the adapter reports for the row, narrowed to int.
                intent.putExtra(IntentKeys.DRUG_ID, (int) id);
                intent.putExtra(IntentKeys.DRUG_NAME, drugCursor.getString(drugCursor.getColumnIndex(DatabaseHelper.COLUMN_T1_IDRUG)));
                intent.putExtra(IntentKeys.PARENT_ANALOGS, 0);
                startActivity(intent);
                // This screen finishes, so it is not kept under the analogs screen.
                finish();
            }
        });
    }

    //Препараты, названия которых начинаются с name
    private void findDrugs(String name) {
        drugCursor = sqlHelper.database.rawQuery("select _id, drug_name from drugs where drug_name like ? order by drug_name",
                new String[]{name + "%"});
        // changeCursor closes the previous cursor, so only the latest query result stays open;
        // onDestroy closes that one.
        drugs_adapter.changeCursor(drugCursor);
    }

    //Action bar со значком возврата, общий для окон, открытых из главного меню
    static void setBackActionBar(AppCompatActivity activity) {
        ActionBar actionbar = activity.getSupportActionBar();
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);
        // Inflated without a parent; setCustomView attaches it, after which its parent is the
        // Toolbar used below.
        View v_ab = activity.getLayoutInflater().inflate(R.layout.action_bar, null);
        ImageView image = (ImageView) v_ab.findViewById(R.id.iv_doc);
        InputStream is = activity.getResources().openRawResource(R.raw.doc_back);
        image.setImageBitmap(BitmapFactory.decodeStream(is));
        try {
            // The raw resource stream is closed once decoded; a close failure is only logged.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After this call the custom view sits inside the Toolbar, whose content insets are then
        // set to zero so the view starts at the left edge.
        actionbar.setCustomView(v_ab);
        ((Toolbar) v_ab.getParent()).setContentInsetsAbsolute(0, 0);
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
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
