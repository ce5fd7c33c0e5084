/*
 * Common superclass for the screens; adds nothing to AppCompatActivity.
 */
package cn.com.jalrenia.batterysaver.activity;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
