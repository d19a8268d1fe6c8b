/*
 * Lists server notifications in a ListView, and tapping one opens the action it describes.
 * onCreate binds the views, starts with an empty notifications list and calls loadNotifications.
 * On success the shared list is replaced and refreshView redraws. On error refreshView redraws
 * with whatever list is already held, which on first load is the empty one, so the empty layout
 * appears. Without a connection, the retry from the no-internet dialog calls loadNotifications
 * again.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import c.c.a.e_2;
import com.bumptech.glide.load.p.e.c_2;
import app.core.model.ActionData;
import app.core.model.AppConstants;
import app.core.model.NotificationItem;
import app.core.data.db.DatabaseHelper;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.core.data.adapter.NotificationAdapter;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.NavigationHelper;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends LocalizationActivity implements AppUtils.RetryCallback{

    List<NotificationItem> notifications;

    NotificationAdapter adapter;

    ListView notificationsListView;

    LinearLayout emptyLayout;

    LinearLayout progressLayout;

    ImageView emptyImageView;

    /**
     * Always hides the progress layout first, then shows either the empty layout or the list. The
     * list path builds a new NotificationAdapter on every call.
     */
    private void refreshView() {

        progressLayout.setVisibility(View.GONE);

        if(notifications.size() == 0) {

            notificationsListView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);

            try {

                // The empty-state image is requested only when the configured URL is non-empty.
                // Any exception, including one from a null URL, is only logged, so the empty
                // layout still shows.
                if (AppConstants.ConfigInitializer.EMPTY_NOTIF_URL.length() > 0) {

                    e_2.a(this)
                            .a(AppConstants.ConfigInitializer.EMPTY_NOTIF_URL)
                            .a(c_2.c())
                            .a(emptyImageView);
                }

            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        else {

            notificationsListView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            adapter = new NotificationAdapter( this);
            adapter.setItems(notifications);
            notificationsListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    public void loadNotifications() {

        if(AppUtils.hasNetworkConnection(this)) {

            // The callback uses a raw List, so its elements are stored unchecked and cast to
            // NotificationItem only when read, as in the click handler below.
            ApiClient.getNotifications(new ApiCallback<List>() {

                @Override
                public void onSuccess(List notificationItems) {

                    // Replaces the shared list, so later taps index into the fetched items.
                    notifications = notificationItems;
                    refreshView();
                }

                @Override
                public void onError(String error) {

                    // The held list is kept on error. After an earlier successful load, the
                    // previous notifications stay on screen.
                    refreshView();
                }
            });

            // Registered on each online call to loadNotifications, replacing any earlier listener.
            // The position indexes notifications, which is the same list handed to the adapter in
            // refreshView.
            notificationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Title, type and value are copied into an ActionData for NavigationHelper.
                    // "Notification Activity" is passed as the source label.
                    ActionData actionData = new ActionData();
                    actionData.setName(notifications.get(position).getNotificationTitle());
                    actionData.setType(notifications.get(position).getNotificationType());
                    actionData.setValue(notifications.get(position).getNotificationValue());
                    NavigationHelper.openMenuItem(NotificationActivity.this, NotificationActivity.this, actionData, "Notification Activity");
                }
            });
        }
        else
            AppUtils.showNoInternetDialog(this, this, "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        b(LanguageManager.getCurrentLanguage());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        DatabaseHelper databaseHelper = new DatabaseHelper(this);

        emptyLayout = (LinearLayout)findViewById(R.id.empty_layout);
        emptyImageView = (ImageView)findViewById(R.id.empty_notif_imageview);
        notificationsListView = (ListView)findViewById(R.id.notif_list);

        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        AppUtils.setLightStatusBar(this);

        // Starting with an empty list lets refreshView run before any success; an early error then
        // shows the empty layout instead of failing on a null list.
        notifications = new ArrayList<>();

        loadNotifications();

    }

    @Override
    public void onResume() {

        super.onResume();
        AnalyticsHelper.trackScreen("Notification Page", this);
    }

    @Override
    public void onRetry(String retryType) {

        // The retry type is ignored; every retry fetches the notifications again.
        loadNotifications();
    }
}
