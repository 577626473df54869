/*
 * Tests MainActivity: menu contents and database figures, the about page, the quit dialog and
 * cache cleanup, behaviour when the database cannot be opened, and the update button against
 * TestServer. Update tests script the server by request: only the request with t=0 receives SQL,
 * so the drug count and version show whether those statements were kept or rolled back.
 */
package ru.ralvirix.cheapmedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void showsMenuAndDatabaseInfo() {
        MainActivity main = start(MainActivity.class, null);
        ListView menu = (ListView) main.findViewById(R.id.lv_main_menu);
        // Six menu entries; the three figures come from the fresh test database.
        assertEquals(6, menu.getAdapter().getCount());
        assertEquals("Поиск аналогов", menu.getAdapter().getItem(0));
        assertEquals("11", text(main.findViewById(R.id.tv_main_fieldWithAnalogs)));
        assertEquals("2", text(main.findViewById(R.id.tv_main_fieldServices)));
        assertEquals("160302", text(main.findViewById(R.id.tv_main_fieldVer)));
    }

    @Test
    public void aboutFromMenuShowsItsHtml() {
        MainActivity main = start(MainActivity.class, null);
        // Item 4 opens the about page and closes the menu.
        click((ListView) main.findViewById(R.id.lv_main_menu), 4);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        WebViewActivity about = start(WebViewActivity.class, intent);
        String html = shadowOf((WebView) about.findViewById(R.id.wv_container)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Дешёвые аналоги лекарств"));
        pressBack(about);
        assertEquals(MainActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        // Back from the about page starts MainActivity and nothing else.
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    /** База не открылась: сообщение об ошибке, окно закрывается без падения */
    @Test
    public void databaseThatFailsToOpenIsReportedAndScreenCloses() {
        // No database can be opened under this path; freshDatabase resets it before the next test.
        DatabaseHelper.DB_PATH = "/nonexistent/";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(controller.get().getString(R.string.db_open_FATAL), ShadowToast.getTextOfLatestToast());
        // Pausing, stopping and destroying must not throw even though the database never opened.
        controller.pause().stop().destroy();
    }

    @Test
    public void quitDialogNoStaysYesFinishesAndEmptiesCache() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // A file in the cache directory that quitting must remove.
        File cached = new File(main.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());

        // Item 5 opens the quit dialog; No keeps the activity, and Back then shows the same
        // dialog.
        click((ListView) main.findViewById(R.id.lv_main_menu), 5);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        // By the time the activity is destroyed the cached file is gone.
        assertFalse(cached.exists());
    }

    /**
     * Two statements in one answer: add drug 12 and raise the drugs version to 160410.
     */
    static final String NEW_DRUG = "INSERT OR REPLACE INTO drugs (_id, drug_name, analogs_ids, cost, find_name, active_susp_id, barcode, notice) "
            + "VALUES (12,'Аспирин','1,2',' ','Аспирин таблетки',0,NULL,'<p>Аспирин</p>');UPDATE db_ver SET drugs=160410;";

    /** Нажимает "Обновить базу" и проверяет сообщение, число препаратов и версию базы */
    static void update(MainActivity main, int message, String drugs, String version) {
        // Cleared first so the toast checked below comes from this click.
        ShadowToast.reset();
        main.findViewById(R.id.b_update).performClick();
        idle();
        assertEquals(main.getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(drugs, text(main.findViewById(R.id.tv_main_fieldWithAnalogs)));
        assertEquals(version, text(main.findViewById(R.id.tv_main_fieldVer)));
    }

    @Test
    public void updateAddsNewRows() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        try (TestServer server = new TestServer(r -> r.contains("t=0&") ? NEW_DRUG : "")) {
            update(main, R.string.mes_updateOK, "12", "160410");
            // The first request carries the current version 160302 as date; three requests make up
            // the whole update.
            assertEquals("www.drugbase.example/app1/get_db.php?bc=1&t=0&date=160302", server.requests.get(0));
            assertEquals(3, server.requests.size());
        }
    }

    @Test
    public void updateWithNothingNewChangesNothing() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        try (TestServer server = new TestServer(r -> "")) {
            update(main, R.string.mes_updateNOTNES, "11", "160302");
        }
    }

    /** Ошибка сервера или его отсутствие отменяют всё обновление: транзакция откатывается */
    @Test
    public void failedUpdateRollsBack() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        try (TestServer server = new TestServer(r -> r.contains("t=0&") ? NEW_DRUG : "app_err")) {
            update(main, R.string.mes_updateCANCEL, "11", "160302");
            // The second request gets "app_err", the update stops there and drug 12 from the first
            // answer is rolled back, leaving 11 and 160302.
            assertEquals(2, server.requests.size());
        }
        // With the server closed the proxy points at a dead port, and the update is cancelled the
        // same way.
        update(main, R.string.mes_updateCANCEL, "11", "160302");
    }
}
