/*
 * Shows an order-failure message with the support mail address appended, and sends the user to
 * HomeActivity from either the back key or the done button. Both paths start HomeActivity with
 * FLAG_ACTIVITY_CLEAR_TOP. If a HomeActivity is already in the task, it is brought forward and the
 * activities above it, this one included, are finished.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import app.core.model.AppConstants;

import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;

public class OrderFailureActivity extends AppCompatActivity {

    /**
     * super is not called, so back never simply finishes this screen. It always routes to home.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(OrderFailureActivity.this, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_failure);

        FontTextView msgTextView = (FontTextView) findViewById(R.id.failure_msg_textview);
        // Appends directly to the text the layout already holds; no separator is added here, so
        // any spacing must come from the layout string.
        msgTextView.setText(msgTextView.getText()+ AppConstants.SUPPORT_MAIL);

        FontButton doneBtn = (FontButton)findViewById(R.id.done_button);
        doneBtn.setTypeface(AppConstants.TYPEFACE_DEFAULT);

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(OrderFailureActivity.this, HomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        AppUtils.setLightStatusBar(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper.trackScreen("Order Failure Page", this);
    }
}
