/*
 * Robolectric tests of the way from drug search to the analogs screen: prefix filtering in
 * findAnalogs, the analog rows and pharmacy spinner, notice pages, pharmacy details, and price
 * comparison against pharmacy pages served by TestServer through the HTTP proxy. row renders one
 * list item through the adapter and joins its name, price and category with "|", so a row without
 * a price reads like "Ибупрофен||…". Background comparison work runs inline because AppTest
 * replaces the AsyncTask executor.
 */
package ru.ralvirix.cheapmedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AnalogsTest extends AppTest {

    /**
     * The same extras findAnalogs sends, so analogs opens as if reached from the search screen.
     */
    static Intent forDrug(int id, String name) {
        return new Intent().putExtra(IntentKeys.DRUG_ID, id).putExtra(IntentKeys.DRUG_NAME, name)
                .putExtra(IntentKeys.PARENT_ANALOGS, 0);
    }

    /** Строка списка аналогов: название, цена, категория */
    static String row(analogs screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.lv_analogs);
        // A null convertView makes the adapter inflate a fresh row bound to that position.
        View item = list.getAdapter().getView(position, null, list);
        // The price is trimmed, so a blank price compares equal to an empty string.
        return text(item.findViewById(R.id.mi_analog_name)) + "|" + text(item.findViewById(R.id.mi_cost)).trim() + "|" + text(item.findViewById(R.id.tv_analog_in));
    }

    static String shownHtml(Intent intent) {
        WebViewActivity page = start(WebViewActivity.class, intent);
        // Returns the HTML passed to loadDataWithBaseURL, which is how WebViewActivity shows
        // notices and the about page.
        return shadowOf((WebView) page.findViewById(R.id.wv_container)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void findAnalogsNarrowsByTypedNameAndOpensAnalogs() {
        MainActivity main = start(MainActivity.class, null);
        click((ListView) main.findViewById(R.id.lv_main_menu), 0);
        findAnalogs find = start(findAnalogs.class, shadowOf(main).getNextStartedActivity());
        ListView drugs = (ListView) find.findViewById(R.id.lv_find_drugs);
        // 11 drugs in the test database; the empty search prefix lists them all.
        assertEquals(11, drugs.getAdapter().getCount());
        EditText name = (EditText) find.findViewById(R.id.et_find_drug);
        name.setText("Аа");
        // No name starts with "Аа", so the list empties; "Пан" then leaves exactly one drug.
        assertEquals(0, drugs.getAdapter().getCount());
        name.setText("Пан");
        assertEquals(1, drugs.getAdapter().getCount());
        click(drugs, 0);
        assertTrue(find.isFinishing());

        analogs screen = start(analogs.class, shadowOf(find).getNextStartedActivity());
        assertEquals("Панадол", text(screen.findViewById(R.id.tv_analogs_n_Drug)));
        assertEquals(3, ((ListView) screen.findViewById(R.id.lv_analogs)).getAdapter().getCount());
        assertEquals("Ибупрофен||по фармакологической группе", row(screen, 0));
        assertEquals("Нурофен||по фармакологической группе", row(screen, 1));
        assertEquals("Парацетамол||по действующему веществу", row(screen, 2));
        assertEquals(2, ((Spinner) screen.findViewById(R.id.s_analogs_Aptek)).getAdapter().getCount());

        pressBack(screen);
        // Back goes to the search screen, and the next assertion checks that it is the only
        // activity started.
        assertEquals(findAnalogs.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void noticeOpensFromAnalogRowAndFromDrugButton() {
        analogs screen = start(analogs.class, forDrug(5, "Но-шпа"));
        click((ListView) screen.findViewById(R.id.lv_analogs), 0);
        // Row 0 opens the notice of its analog; the drug button opens the notice of the drug
        // itself.
        assertTrue(shownHtml(shadowOf(screen).getNextStartedActivity()).contains("<h3>Дротаверин</h3>"));
        screen.onClick_drug_notice(null);
        assertTrue(shownHtml(shadowOf(screen).getNextStartedActivity()).contains("<h3>Но-шпа</h3>"));
    }

    @Test
    public void pharmacyInfoShowsChosenPharmacy() {
        analogs screen = start(analogs.class, forDrug(1, "Панадол"));
        ((Spinner) screen.findViewById(R.id.s_analogs_Aptek)).setSelection(1);
        // The spinner's selection callback is posted to the main looper, so idle runs it before
        // the info dialog reads the choice.
        idle();
        screen.onClick_aptek_info(null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Аптека «Панацея»", text(info.findViewById(R.id.tv_aptek_name)));
        assertEquals("Казань", text(info.findViewById(R.id.field_city_aptek)));
        assertEquals("www.apteka-two.example", text(info.findViewById(R.id.field_site)));
        assertEquals("+7 843 000-00-02", text(info.findViewById(R.id.field_phone)));
    }

    /** Ибупрофен: сайт ответил ошибкой, Парацетамол: цены нет; строка списка во время сравнения не открывается */
    @Test
    public void comparesPricesAtUtf8Pharmacy() throws Exception {
        analogs screen = start(analogs.class, forDrug(1, "Панадол"));
        // Answers by request: the Ibuprofen query gets status 500, the Paracetamol query a page
        // with no price, requests containing the encoded fragment get 85,40 and all others 112.
        try (TestServer server = new TestServer(r ->
                r.contains(URLEncoder.encode("Ибупрофен таблетки", StandardCharsets.UTF_8)) ? null
                : r.contains(URLEncoder.encode("Парацетамол", StandardCharsets.UTF_8)) ? "<html><body>Нет в наличии</body></html>"
                : "<html><body><span class=\"price\">" + (r.contains("%D0%9F%D0%B0%D0%BD") ? "85,40" : "112") + " руб.</span></body></html>")) {
            // The row click right after starting the comparison must not leave the screen.
            screen.findViewById(R.id.b_analogs_compare).performClick();
            click((ListView) screen.findViewById(R.id.lv_analogs), 0);
            assertFalse(screen.isFinishing());
            // Pharmacy 0 is asked with the drug's full search name, UTF-8 encoded, plus
            // sort=price.
            assertEquals("www.apteka-one.example/search?q=" + URLEncoder.encode("Панадол таблетки 500 мг", "UTF-8") + "&sort=price",
                    server.requests.get(0));
        }
        // The trailing dot of "руб." is not shown, failed lookups show н/д in their rows, and the
        // compare button is enabled again once the comparison ends.
        assertEquals("85,40 руб", text(screen.findViewById(R.id.tv_drug_cost)));
        assertEquals("Ибупрофен|н/д|по фармакологической группе", row(screen, 0));
        assertEquals("Нурофен|112 руб|по фармакологической группе", row(screen, 1));
        assertEquals("Парацетамол|н/д|по действующему веществу", row(screen, 2));
        assertTrue(screen.findViewById(R.id.b_analogs_compare).isEnabled());
    }

    @Test
    public void windows1251PharmacySearchesFirstWord() throws Exception {
        analogs screen = start(analogs.class, forDrug(1, "Панадол"));
        ((Spinner) screen.findViewById(R.id.s_analogs_Aptek)).setSelection(1);
        idle();
        // Every request gets the same price block, inside a div with class cost.
        try (TestServer server = new TestServer(r -> "<html><body><div class=\"cost\"><b>90 руб.</b></div></body></html>")) {
            screen.findViewById(R.id.b_analogs_compare).performClick();
            idle();
            // Pharmacy 1 gets only the first word of the name, encoded in windows-1251, so the
            // dose "500" never reaches it.
            assertEquals("www.apteka-two.example/find.php?name=" + URLEncoder.encode("Панадол", "windows-1251"), server.requests.get(0));
            assertFalse(server.requests.get(0).contains("500"));
        }
        assertEquals("90 руб", text(screen.findViewById(R.id.tv_drug_cost)));
    }
}
