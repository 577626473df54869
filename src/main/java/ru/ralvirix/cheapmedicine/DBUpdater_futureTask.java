/*
 * Performs one HTTP GET as a Callable; getURLConnection runs it inside a FutureTask that limits
 * its total time. The body is read line by line, and any IOException after the connection opens
 * turns the result into "err". With need_result false, it returns null once the response arrives,
 * without reading the body.
 */
package ru.ralvirix.cheapmedicine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class DBUpdater_futureTask implements Callable<String> {

    String url_request=null;
    boolean need_result=false;

    public DBUpdater_futureTask(String path, boolean need_result) {
        url_request=path;
        this.need_result=need_result;
    }

    @Override
    public String call() throws Exception {
        return getContent(url_request, need_result);
    }

    private String getContent(String path, boolean need_result) throws IOException {
        BufferedReader reader=null;
        String result="";
        URL url = new URL(path);
        // Errors from URL parsing or openConnection escape call and reach the caller as an
        // ExecutionException.
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            try {
                c.setRequestMethod("GET");
                // 10 s per read; the caller's future also limits the whole call (10 or 20 s).
                c.setReadTimeout(10000); //Тут можно задать таймаут
                c.connect();
                if (!need_result) {
                    //Если не нужно читать результат, то сразу закрываем соединение
                    c.getInputStream();
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
                StringBuilder buf = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line, including the last, ends with "\n", so "app_ok" becomes
                    // "app_ok\n".
                    buf.append(line + "\n");
                }

                result = buf.toString();

            } catch (IOException e) {
                result = "err";
            }
        } finally {
            // The finally block also runs after the early null return, closing the reader and
            // disconnecting.
            if (reader != null)
                reader.close();
            c.disconnect();
        }

        return result;

    }
}
