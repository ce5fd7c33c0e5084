package cn.com.jalrenia.batterysaver.screen.phoneboost.ui;

import cn.com.jalrenia.batterysaver.activity.OptimizeCleanActivity;

/**
 * Phone boost: the stop-apps screen.
 */
public class PhoneBoostActivity extends OptimizeCleanActivity {
}
