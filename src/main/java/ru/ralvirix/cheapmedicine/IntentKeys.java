/*
 * Extra keys for the Intents passed between the app's screens. MainActivity and WebViewActivity
 * store an int under PARENT, even though its key text ends in a name.
 */
package ru.ralvirix.cheapmedicine;

public class IntentKeys {

    public static final String DRUG_ID = "ru.ralvirix.cheapmedicine.drug_id";
    public static final String ANALOG_NAME = "ru.ralvirix.cheapmedicine.analog_name";
    public static final String ANALOG_ID = "ru.ralvirix.cheapmedicine.analog_id";
    public static final String DRUG_NAME = "ru.ralvirix.cheapmedicine.drug_name";
    public static final String PARENT_ANALOGS = "ru.ralvirix.cheapmedicine.parent_analogs";
    public static final String PARENT = "ru.ralvirix.cheapmedicine.parent_name";
}
