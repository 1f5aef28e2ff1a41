package com.dornezo.driver;

import android.support.v7.app.AppCompatActivity;

/** A screen of the app whose own content is not part of this project; only its start is. */
public class ListOfDocumentActivity extends AppCompatActivity {
}
