/*
 * Stand-in for the membership / account center: this app sells nothing and signs no one in. The
 * screen only says that the user is not a member, so the member features stay locked.
 */
package cn.com.jalrenia.batterysaver.account;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.jalrenia.batterysaver.R;
import cn.com.jalrenia.batterysaver.activity.BaseActivity;

public class AccountCenter extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(18);
        textView.setText(R.string.account_not_member);
        setContentView(textView);
    }
}
