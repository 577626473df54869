/*
 * Robolectric tests that open the two send screens from the main menu and fill their fields. Each
 * test sends a request through a TestServer that answers with a fixed reply, then checks the
 * recorded request text and the latest toast. fromMenu starts the screen from the intent that
 * MainActivity launched, and send fills the analog field before pressing send.
 */
package ru.ralvirix.cheapmedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Отправка препаратов и аналогов на сервер: окна needHelpWithAnalog и helpFindAnalog */
public class SendTest extends AppTest {

    /**
     * The bound also accepts helpFindAnalog, so that screen is a subclass of needHelpWithAnalog.
     */
    static <T extends needHelpWithAnalog> T fromMenu(int item, Class<T> screen) {
        MainActivity main = start(MainActivity.class, null);
        click((ListView) main.findViewById(R.id.lv_main_menu), item);
        return start(screen, shadowOf(main).getNextStartedActivity());
    }

    static void send(needHelpWithAnalog screen, String analog) {
        ((EditText) screen.findViewById(R.id.et_help_analog)).setText(analog);
        screen.onClick_send(null);
        // idle() runs the pending work so the request and its toast exist before the caller
        // asserts.
        idle();
    }

    @Test
    public void needHelpSendsPickedDrugAndTypedAnalog() throws Exception {
        needHelpWithAnalog screen = fromMenu(2, needHelpWithAnalog.class);
        try (TestServer server = new TestServer(r -> "app_ok")) {
            // Picking list row 0 fills the drug, which the expected URL below shows as Арбидол.
            click((ListView) screen.findViewById(R.id.lv_help_drugs), 0);
            send(screen, "Умифеновир");
            // The server records the request as host, path and query with no scheme, and the
            // values are URL-encoded UTF-8.
            assertEquals("www.app-server.example/app1/add_new.php?d=" + URLEncoder.encode("Арбидол", "utf-8")
                    + "&a=" + URLEncoder.encode("Умифеновир", "utf-8"), server.requests.get(0));
        }
        assertEquals(screen.getString(R.string.tv_addNew_OK), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void needHelpSendsNothingWithEmptyFieldAndReportsRefusal() throws Exception {
        needHelpWithAnalog screen = fromMenu(2, needHelpWithAnalog.class);
        ((EditText) screen.findViewById(R.id.et_help_drug)).setText("Мезим");
        try (TestServer server = new TestServer(r -> "app_err")) {
            // With an empty analog nothing is sent, while the non-empty analog below yields
            // exactly one request.
            send(screen, "");
            assertTrue(server.requests.isEmpty());
            send(screen, "Панкреатин");
            assertEquals(1, server.requests.size());
        }
        assertEquals(screen.getString(R.string.tv_addNew_ERROR), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpFindAnalogSendsNameWithEmptyAnalog() throws Exception {
        helpFindAnalog screen = fromMenu(3, helpFindAnalog.class);
        ((EditText) screen.findViewById(R.id.et_help_drug)).setText("Ингавирин");
        try (TestServer server = new TestServer(r -> "app_ok")) {
            screen.onClick_send(null);
            idle();
            // This screen sends the typed name with an empty a parameter.
            assertEquals("www.app-server.example/app1/add_new.php?d=" + URLEncoder.encode("Ингавирин", "utf-8") + "&a=",
                    server.requests.get(0));
        }
        assertEquals(screen.getString(R.string.tv_addNew_OK), ShadowToast.getTextOfLatestToast());

        // The server is closed here, so this send ends with the error toast.
        screen.onClick_send(null);
        idle();
        assertEquals(screen.getString(R.string.tv_addNew_ERROR), ShadowToast.getTextOfLatestToast());
    }
}
