/*
 * Shared base for the Robolectric tests. Before each test the database path is reset to the app's
 * database folder and the database is rebuilt, so rows written by one test, and a DB_PATH pointed
 * elsewhere, do not leak into the next; AsyncTask work runs on the calling thread. The static
 * helpers start activities, click list rows and dialog buttons, and drain the paused main looper
 * after each action. TestServer answers the HTTP requests the app makes through the proxy system
 * properties and records them.
 */
package ru.ralvirix.cheapmedicine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Общее для тестов: свежая копия базы из assets, фоновые задачи выполняются сразу */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        // Reset every time because tests such as the failed-open one overwrite this static path.
        DatabaseHelper.DB_PATH = context.getDatabasePath(DatabaseHelper.DB_NAME).getParent() + "/";
        new DatabaseHelper(context).create_db();
        // Runnable::run executes each AsyncTask body inline instead of on a pool thread, so tests
        // need no waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup drives the activity through create, start and resume, so views and dialogs shown
        // on start exist on return.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    static String text(android.view.View view) {
        return ((android.widget.TextView) view).getText().toString();
    }

    static void idle() {
        // The main looper is paused in tests; idle runs everything posted to it so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Кнопка "Назад": нажатие и отпускание */
    static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back is handled when the key is released, so both the press and the release are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static void click(ListView list, int position) {
        // Passes the adapter's item id, so listeners get the real _id just as on a tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Нажимает кнопку последнего показанного диалога */
    static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // which is one of the DialogInterface.BUTTON_* constants.
        idle();
    }

    static boolean dialogHas(int which) {
        // A dialog button that was given no text stays hidden, so false means the dialog does not
        // offer that choice.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).getVisibility() == android.view.View.VISIBLE;
    }

    /** Открывает базу приложения для проверок */
    SQLiteDatabase db() {
        // A separate connection to the same file, so tests can read or change rows the activity
        // sees.
        return SQLiteDatabase.openDatabase(DatabaseHelper.DB_PATH + DatabaseHelper.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Локальный HTTP-сервер: приложение обращается к нему через http.proxyHost и http.proxyPort.
     * Запрос записывается как "хост/путь?запрос", ответ даёт answer (null — ошибка 500). После close настройка
     * указывает на закрытый порт, то есть сервера нет.
     */
    static class TestServer implements AutoCloseable {
        final List<String> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        TestServer(Function<String, String> answer) throws IOException {
            // Port 0 lets the system pick a free port, which is then published as the proxy port.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String request = exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath()
                        + "?" + exchange.getRequestURI().getRawQuery();
                requests.add(request);
                String text = answer.apply(request);
                // null becomes status 500; an empty body, from null or "", is sent with length -1,
                // meaning no body.
                byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(text == null ? 500 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            // These properties stay set after close, so later requests in the same test fail to
            // connect.
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
