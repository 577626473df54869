package ru.ralvirix.cheapmedicine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Serves a prebuilt database copied from assets into a fixed path; versioning is handled by
 * create_db and Custom_onUpgrade, so onCreate and onUpgrade of SQLiteOpenHelper do nothing.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{

    static final String TABLE_DRUGS = "drugs";
    static final String TABLE_ACTIVE_SUSP = "active_susp";
    static final String TABLE_APTEK = "aptek";
    static final String TABLE_CFG = "cm_cfg";
    static final String TABLE_NEW_DRUGS ="drugs_for_analogs";
    static final String TABLE_DB_VER="db_ver";
    //db_cfg table
    public static final String COLUMN_T6_ID = "_id";
    public static final String COLUMN_T6_ABOUT = "info_about";
    public static final String COLUMN_T6_DEMOCOUNT = "demo_count";
    //drugs table
    public static final String COLUMN_T1_ID = "_id";
    public static final String COLUMN_T1_IDRUG = "drug_name";
    public static final String COLUMN_T1_ANALOGS = "analogs_ids";
    public static final String COLUMN_T1_COST = "cost";
    public static final String COLUMN_T1_FIND = "find_name";
    public static final String COLUMN_T1_ACTIVE = "active_susp_id";
    public static final String COLUMN_T1_BARCODE ="barcode";
    public static final String COLUMN_T1_NOTICE = "notice";
    //active_susp table
    public static final String COLUMN_T2_ID = "_id";
    public static final String COLUMN_T2_SUSP = "susp_name";
    //aptek table
    public static final String COLUMN_T4_ID = "_id";
    public static final String COLUMN_T4_APTEK = "aptek_name";
    public static final String COLUMN_T4_CITY = "aptek_city";
    public static final String COLUMN_T4_PHONE = "aptek_phone";
    public static final String COLUMN_T4_LINK = "searchLink";
    public static final String COLUMN_T4_LINK2 = "link_part2";
    public static final String COLUMN_T4_SEARCH = "simple_search";
    public static final String COLUMN_T4_CHARSET = "charset";
    public static final String COLUMN_T4_SITE = "aptek_site";
    public static final String COLUMN_T4_SELECT_REQ = "select_req";
    //Таблица новых препаратов
    public static final String COLUMN_T5_ID = "_id";
    public static final String COLUMN_T5_DRUG_NAME = "drug_name";

    /**
     * Hard-coded app data path; copy_db and open both rely on it matching the package's databases
     * folder.
     */
    public static String DB_PATH = "/data/data/ru.ralvirix.cheapmedicine/databases/";
    public static String DB_NAME = "cheapmed.db";
    public SQLiteDatabase database;

    private Context myContext;
    /**
     * Raising this runs the steps in Custom_onUpgrade for every version below it.
     */
    private static final int DB_VER=7;

    public DatabaseHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VER);
        myContext=context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Upgrade steps are cumulative: a version-4 database is recopied, then the version-6 and
     * version-7 steps run on the new copy. Each step uses the database field, not the db parameter.
     */
    public void Custom_onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLException
    {
        if (oldVersion < newVersion) {

            if (oldVersion < 5) { //перезаливаем БД
                //Удаляем базу
                try {
                    File file_bd = new File(DB_PATH +DB_NAME);
                    if(file_bd.exists()){
                        // Базу, открытую в create_db, закрываем до удаления файла
                        database.close();
                        file_bd.delete();
                    }
                }catch (Exception ex) {ex.printStackTrace();};
                //заливаем базу и открываем новую копию
                copy_db();
                open();
            }

            //обновление до версии БД 6
            if (oldVersion < 6) {
                // Fails if analogs_temp does not exist, since there is no IF EXISTS; the table is
                // then recreated empty.
                database.execSQL("drop table analogs_temp");
                database.execSQL("CREATE TABLE [analogs_temp] (\n" +
                        "  [_id] INTEGER PRIMARY KEY, \n" +
                        "  [drug_name] CHAR, \n" +
                        "  [find_name] CHAR, \n" +
                        "  [analog_in] CHAR, \n" +
                        "  [cost] CHAR);");
            }

            //обновление до версии БД 7
            if (oldVersion < 7) {
               //База препаратов
                database.execSQL("update db_ver set drugs=160302");
                //Таблица ЛВ
                database.execSQL("update db_ver set active_susp=160302");
                //Таблица аптек
                database.execSQL("update db_ver set aptek=160302");
            }
            //устанавливаем номер новой версии
            database.close();
            setNewVersion_DB();
        }
    }

    //Установка новой версии базы
    private void setNewVersion_DB()
    {
        try
        {
            open();
            // Writing the version makes the next create_db see the current version and skip all
            // upgrade steps.
            database.setVersion(DB_VER);
            database.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //копируем файл БД в папку приложения
    private void copy_db(){
        //Сначала получаем базу через хелпер
        this.getReadableDatabase();
        //открываем файл как поток
        InputStream myInput = null;
        try {
            myInput = myContext.getAssets().open(DB_NAME);
            // Путь к только что созданной пустой базе данных
            String outFileName = DB_PATH + DB_NAME;
            // Открываем пустую базу данных как исходящий поток
            OutputStream myOutput = new FileOutputStream(outFileName);
            // перемещаем байты из входящего файла в исходящий
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns -1 at the end of the asset.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            //закрываем потоки
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Недокопированный файл удаляем, чтобы он не получил номер версии и был скопирован заново
            new File(DB_PATH + DB_NAME).delete();
        }
    }

    //Проверка наличия базы данных в папке приложения
    public void create_db()
    {
        //проверяем наличие файла БД
        File file_bd = new File(DB_PATH + DB_NAME);
        if(file_bd.exists())
        {
            //Если файл существует, то обновляем версию БД
            try
            {
                open();
                // database.getVersion() is 0 on a file never stamped, which reruns every upgrade
                // step, including the recopy.
                Custom_onUpgrade(database, database.getVersion(), DB_VER);
                database.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        else {
            //Если файл не существует, то копируем его в папку приложения
            copy_db();
            //устанавливаем текущую версию БД
            setNewVersion_DB();
        }
    }

    public void open() throws SQLException
    {
        // Opens the file directly, bypassing the helper's version handling; throws SQLiteException
        // if the file is missing.
        database = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() 
    {
        if(database != null)
            database.close();

        super.close();
    }

}
