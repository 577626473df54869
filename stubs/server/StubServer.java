/*
 * Заглушка серверов, с которыми работает приложение, для запуска здесь: отвечает вместо сервера
 * базы препаратов (get_db.php, обновление базы), сервера приложения (add_new.php, новые препараты
 * и аналоги) и сайтов аптек (поиск цены). Приложение направляется к ней настройками JVM
 * http.proxyHost=127.0.0.1 и http.proxyPort=ПОРТ. Данные - updates.txt и prices.txt рядом.
 * Запуск из корня проекта: java stubs/server/StubServer.java ПОРТ ФАЙЛ_ДЛЯ_ПРИСЛАННЫХ_ПАР
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class StubServer {

    // таблицы в порядке параметра t запроса get_db.php и их столбцы в базе приложения
    static final String[] TABLES = {"drugs", "active_susp", "aptek"};
    static final String[] COLUMNS = {
            "_id, drug_name, analogs_ids, cost, find_name, active_susp_id, barcode, notice",
            "_id, susp_name",
            "_id, aptek_name, aptek_city, aptek_phone, aptek_site, searchLink, link_part2, simple_search, charset, select_req"};

    static final Path DATA = Path.of("stubs", "server");
    static Path sentFile;

    public static void main(String[] args) throws IOException {
        sentFile = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("Заглушка серверов слушает 127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String answer;
        if (path.endsWith("/get_db.php")) {
            answer = getDb(param(query, "t", "utf-8"), param(query, "date", "utf-8"));
        } else if (path.endsWith("/add_new.php")) {
            answer = addNew(param(query, "d", "utf-8"), param(query, "a", "utf-8"));
        } else {
            answer = pharmacyPage(host, query);
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Значение параметра запроса или null */
    static String param(String query, String name, String charset) {
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(name + "="))
                    return URLDecoder.decode(pair.substring(name.length() + 1), Charset.forName(charset));
        return null;
    }

    /**
     * Строки таблицы t, изменённые после версии date: "INSERT OR REPLACE ...;UPDATE db_ver ...;",
     * пустой ответ, если новее ничего нет, "app_err" на непонятный запрос
     */
    static String getDb(String t, String date) throws IOException {
        int table, since;
        try {
            table = Integer.parseInt(t);
            since = Integer.parseInt(date);
        } catch (NumberFormatException e) {
            return "app_err";
        }
        if (table < 0 || table >= TABLES.length)
            return "app_err";
        List<String> rows = new ArrayList<>();
        int version = since;
        // строка updates.txt: таблица|версия|значения строки в SQL
        for (String line : Files.readAllLines(DATA.resolve("updates.txt"))) {
            String[] f = line.split("\\|", 3);
            if (f.length == 3 && f[0].equals(TABLES[table]) && Integer.parseInt(f[1]) > since) {
                rows.add(f[2]);
                version = Math.max(version, Integer.parseInt(f[1]));
            }
        }
        if (rows.isEmpty())
            return "";
        return "INSERT OR REPLACE INTO " + TABLES[table] + " (" + COLUMNS[table] + ") VALUES " + String.join(",", rows)
                + ";UPDATE db_ver SET " + TABLES[table] + "=" + version + ";";
    }

    /** Запоминает присланные препарат и аналог */
    static synchronized String addNew(String drug, String analog) throws IOException {
        if (drug == null || drug.isEmpty())
            return "app_err";
        Files.writeString(sentFile, drug + "|" + (analog == null ? "" : analog) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "app_ok";
    }

    /**
     * Страница поиска аптеки: цена из prices.txt в разметке, которую ищет select_req аптеки,
     * или страница без цены; null (404) для незнакомого сайта
     */
    static String pharmacyPage(String host, String query) throws IOException {
        String[] site = null;
        String price = null;
        for (String line : Files.readAllLines(DATA.resolve("prices.txt"))) {
            String[] f = line.split("\\|");
            // site|хост|параметр с названием|кодировка|разметка цены (%s - цена)
            if (f[0].equals("site") && f[1].equals(host))
                site = f;
            // price|хост|название|цена
            if (site != null && f[0].equals("price") && f[1].equals(host) && f[2].equals(param(query, site[2], site[3])))
                price = f[3];
        }
        if (site == null)
            return null;
        return "<html><body>" + (price == null ? "<p>Ничего не найдено</p>" : String.format(site[4], price)) + "</body></html>";
    }
}
