package ru.ralvirix.cheapmedicine;

import android.os.Bundle;
import android.view.View;

/**
 * Просьба найти аналог: название препарата отправляется на сервер без аналога,
 * как BarCodeActivity отправляет ненайденный штрихкод.
 */
public class helpFindAnalog extends needHelpWithAnalog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Здесь нужно только название препарата
        findViewById(R.id.lv_help_drugs).setVisibility(View.GONE);
        et_analog.setVisibility(View.GONE);
    }

    @Override
    public void onClick_send(View v) {
        String drug = et_drug.getText().toString();
        // Only an empty drug name sends nothing; the analog goes out as an empty a= parameter.
        if (drug.length() > 0)
            new DB_AddNew().execute(drug, "");
    }
}
