/*
 * Shows an HTML text in a WebView, chosen by the int PARENT extra. 1 loads the notice of the drug
 * whose id came in ANALOG_ID, 2 the notice of the drug in analogs.drug_id, and any other value the
 * info_about text from cm_cfg. An interstitial ad is loaded in onCreate. The back key or home
 * button shows the ad when it is loaded, and after the ad is closed onResume performs the back
 * action. onBackPressed starts analogs for parents 1 and 2, or MainActivity otherwise, then
 * finishes this activity.
 */
package ru.ralvirix.cheapmedicine;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class WebViewActivity extends AppCompatActivity {

    public static boolean flag = false;

    WebView Notice;

    DatabaseHelper sqlHelper;
    Cursor userCursor;

    /**
     * Read from PARENT in onCreate and reused by onBackPressed to choose the return screen.
     */
    int parent_activity;

    // переменные для межстраничного банера
    InterstitialAd mInterstitialAd;
    /**
     * Set by the ad listener when the user closes the ad. onResume consumes it.
     */
    boolean flag_admob_is_closed = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key. When MainActivity passes only PARENT = 3,
        // analog_id is 0 and goes unused.
        int analog_id = extras.getInt(IntentKeys.ANALOG_ID);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDefaultDisplayHomeAsUpEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayUseLogoEnabled(false);
        actionbar.setHomeButtonEnabled(false);

        View customView = getLayoutInflater().inflate(R.layout.action_bar, null);

        ImageView image = (ImageView) customView.findViewById(R.id.iv_doc);

        BitmapFactory.Options opt = new BitmapFactory.Options();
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

        actionbar.setCustomView(customView);

        Toolbar parent = (Toolbar) customView.getParent();
        parent.setContentInsetsAbsolute(0,0);


        setContentView(R.layout.activity_web_view);

        // инициализируем администратора рекламы
        mInterstitialAd = new InterstitialAd(this);
        // задаем код для нашего банера
        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id3));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                flag_admob_is_closed = true;
            }
        });

        // Loading starts here, so the ad may be ready by the time the user leaves.
        requestNewInterstitial();

        Notice = (WebView) findViewById(R.id.wv_container);

        Notice.getSettings().setBuiltInZoomControls(true);
        Notice.getSettings().setJavaScriptEnabled(true);

        // A missing PARENT also reads as 0 and falls into the about branch.
        parent_activity = getIntent().getExtras().getInt(IntentKeys.PARENT);


        sqlHelper = new DatabaseHelper(getApplicationContext());
        try {
            sqlHelper.open();
        } catch (SQLException e) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.db_open_FATAL), Toast.LENGTH_SHORT);
            toast.show();
        }

        if (parent_activity == 1) {
            // The id is concatenated into the query: with analog_id 42 the clause reads _id like
            // 42. Only the first row's notice is shown.
            userCursor = sqlHelper.database.rawQuery("select notice from drugs where _id like " + analog_id, null);
            userCursor.moveToFirst();
            String temp_notice = userCursor.getString(userCursor.getColumnIndex("notice"));
            Notice.loadDataWithBaseURL(null, temp_notice, "text/html", "en_US", null);
        }
        else if (parent_activity == 2) {

            // Uses the static drug_id of analogs instead of an Intent extra.
            userCursor = sqlHelper.database.rawQuery("select notice from drugs where _id like " + analogs.drug_id, null);
            userCursor.moveToFirst();
            String temp_notice = userCursor.getString(userCursor.getColumnIndex("notice"));
            Notice.loadDataWithBaseURL(null, temp_notice, "text/html", "en_US", null);
        }
        else {
            // Only the first cm_cfg row is read.
            userCursor = sqlHelper.database.rawQuery("select info_about from cm_cfg", null);
            userCursor.moveToFirst();
            String temp_notice = userCursor.getString(userCursor.getColumnIndex("info_about"));
            Notice.loadDataWithBaseURL(null, temp_notice, "text/html", "en_US", null);
        }
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        sqlHelper.close();
        if (userCursor != null)
            userCursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the ad closes, this resume completes the back action the ad delayed. The flag is
        // reset first, so a later resume does not navigate again.
        if (flag_admob_is_closed) {
            flag_admob_is_closed = false;
            onBackPressed();
        }
    }

    public void onClick_HomeButton (View view) {

        // When no ad is loaded yet, the user leaves at once instead of waiting.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        else {
            onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
            else {
                onBackPressed();
            }
            // Нажатие обработано, иначе при отпускании кнопки onBackPressed вызовется ещё раз
            res = true;
        }
        // Other keys return false, so the default key handling still applies.
        return res;
    }

    @Override
    public void onBackPressed(){

        // Both drug branches start analogs without extras. Otherwise MainActivity is started anew,
        // since it finished itself when opening this screen from its menu.
        if (parent_activity == 1 || parent_activity == 2) {
            Intent intent = new Intent(WebViewActivity.this, analogs.class);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(WebViewActivity.this, MainActivity.class);
            startActivity(intent);
        }
        // finish removes this screen, so the started activity replaces it instead of stacking
        // above it.
        finish();
    }
}
