/*
 * Builds a contact screen from the "contact-page" object in AppConstants.DEFAULT_PAGES_JSON.
 * onCreate copies mail, phone, title, subject and maps URL into fields. It shows or hides the
 * address, call, extra call, app name and description rows by the length of their strings, then
 * loads the background and logo images. It parses every entry of "dynamiclists" into a
 * ContactSection, but passes only the first two to addSectionViews, which inflates one row per
 * item into one of two fixed layouts. Click handlers read the fields when tapped and route through
 * dialPhone, sendSms, sendMail or openUrl, each of which starts an implicit Intent.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.c.a.e_2;
import c.c.a.t.f_2;
import app.core.model.AppConstants;
import app.core.model.ActionData;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.utils.PicassoProvider;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends LocalizationActivity {
    LinearLayout contactLayout;
    LinearLayout extraCallLayout;
    LinearLayout dynamicLayout;
    FontTextView contactLayoutTextView;
    FontTextView dynamicLayoutTextView;
    FontTextView storeAddressView;
    FontTextView phoneNumberView;
    FontTextView extraPhoneNumberView;
    FontTextView emailIdView;
    FontTextView quirkyTitleView;
    FontTextView appNameView;
    FontTextView quirkyDescriptionView;
    ImageView storeLogoView;
    ImageView bgImageView;
    /**
     * These start empty so the length checks in setupToolbar and the location click handler still
     * work when parsing fails before they are assigned.
     */
    String supportMail = "";
    String phone = "";
    String extraPhone="";
    String mapsUrl = "";
    String mailSubject = "";
    String pageTitle = "";
    /**
     * Stays false unless the page JSON has a "darkText" key; when true, labels and icons switch to
     * primary_text_color and black.
     */
    Boolean darkText = false;

    /**
     * One parsed entry of "dynamiclists": textSize, in sp, is applied to every row, title is shown
     * above the section's layout, and each item becomes one row.
     */
    class ContactSection {
        Integer textSize;
        String title;
        List<ActionData> items;
    }

    /**
     * Sends a tel: URI with ACTION_VIEW to whichever app handles it; the number is passed as
     * given, including an empty string.
     */
    private void dialPhone(String phone) {
        Intent callIntent = new Intent(Intent.ACTION_VIEW);
        callIntent.setData(Uri.parse("tel:" + phone));
        startActivity(callIntent);
    }

    /**
     * Used for "eUrl" items and mapsUrl and leaves the app. "url" items instead open the in-app
     * BrowserActivity.
     */
    private void openUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * ACTION_SENDTO with an sms: URI addresses a messaging app to the page-level phone number.
     */
    private void sendSms(String phone) {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("sms:" + phone));
        startActivity(smsIntent);
    }


    /**
     * Reads pageTitle and darkText, so it must run after onCreate has parsed and translated them.
     * An empty pageTitle leaves the title text defined in the layout.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitleTextView = (TextView) findViewById(R.id.text_view_toolbar_title);
        try {
            setSupportActionBar(toolbar);
            if (pageTitle.length()>0)
                toolbarTitleTextView.setText(pageTitle);

            toolbarTitleTextView.setTextColor(Color.WHITE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Context.getDrawable(int) exists only from Lollipop, so older devices use the deprecated
        // Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setNavigationIcon(getDrawable(R.mipmap.ic_back_button_white));
        else
            toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_back_button_white));

        try {
            // requireNonNull throws if the toolbar has no navigation icon. The catch below keeps
            // that from stopping the back-click listener and the status bar setup that follow.
            if (darkText) {
                toolbarTitleTextView.setTextColor(getResources().getColor(R.color.primary_text_color));
                Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            }
            else {
                toolbarTitleTextView.setTextColor(Color.WHITE);
                Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }
        catch (Exception e){e.printStackTrace();}
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Uses almost_white_color when AppUtils reports a dark toolbar colour, and black
        // otherwise.
        if (AppUtils.isToolbarColorDark()) {
            AppUtils.setStatusBarColor(this, getResources().getColor(R.color.almost_white_color));
        } else {
            AppUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
        }
    }


    /**
     * EXTRA_EMAIL expects a String array, hence the one-element array. The chooser asks the user
     * to pick an app, and the body is left empty.
     */
    private void sendMail(String email, String subject) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }


    /**
     * sectionCounter picks the target: 0 fills contactLayout and its title view, 1 fills
     * dynamicLayout; any other value inflates rows but attaches none. With an empty items list the
     * loop never runs, so the section title view keeps its layout text.
     */
    private void addSectionViews(ContactSection section, int sectionCounter) {
        try {
            for (ActionData item : section.items) {
                // Inflated with no parent; the row is attached only by the addView call in the
                // sectionCounter branch below.
                View listItem = View.inflate(this, R.layout.template_contact_list, null);
                FontTextView itemNameTextView = (FontTextView) listItem.findViewById(R.id.item_textview);
                ImageView itemImageView = (ImageView) listItem.findViewById(R.id.item_imageview);
                LinearLayout dividerLayout = (LinearLayout) listItem.findViewById(R.id.divider_layout);
                LinearLayout contactItemLayout = (LinearLayout) listItem.findViewById(R.id.contact_item_layout);
                // An empty image URL hides the icon instead of leaving an empty ImageView in
                // place.
                if (item.getImageUrl().length()>0) {
                    PicassoProvider.getPicasso(this).load(item.getImageUrl()).into(itemImageView);
                    itemImageView.setVisibility(View.VISIBLE);
                }else
                    itemImageView.setVisibility(View.GONE);

                itemNameTextView.setText(item.getName());
                itemNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, section.textSize);

                // Identity comparison with the last element hides the divider on the last row
                // only; with three items, only the third row has no divider.
                if (item == section.items.get(section.items.size()-1))
                    dividerLayout.setVisibility(View.GONE);

                if (sectionCounter==0){
                    contactLayoutTextView.setText(section.title);
                    contactLayout.addView(listItem);
                }else if (sectionCounter==1){
                    dynamicLayoutTextView.setText(section.title);
                    dynamicLayout.addView(listItem);
                }

                // The item type decides the action. "url" opens BrowserActivity with the item's
                // name and value, and "eUrl" opens the value externally. "mail", "phone" and "sms"
                // ignore the item's value and use the page-level supportMail and phone. Any other
                // type does nothing.
                contactItemLayout.setOnClickListener(v -> {
                    try {
                        if (item.getType().equals("url")) {
                            Intent intent = new Intent(this, BrowserActivity.class);
                            intent.putExtra("screenName", item.getName());
                            intent.putExtra("url", item.getValue());
                            startActivity(intent);

                        } else if (item.getType().equals("eUrl")) {
                            openUrl(item.getValue());

                        } else if (item.getType().equals("mail")) {
                            sendMail(supportMail, mailSubject);

                        } else if (item.getType().equals("phone")) {
                            dialPhone(phone);

                        } else if (item.getType().equals("sms")) {
                            sendSms(phone);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);

        // The content view must be set before the findViewById lookups below, or they would all
        // return null.
        setContentView(R.layout.activity_contact_us);

        quirkyDescriptionView = (FontTextView) findViewById(R.id.quirky_description_textview);
        quirkyTitleView = (FontTextView) findViewById(R.id.quirky_description_title);
        appNameView = (FontTextView) findViewById(R.id.app_name_textview);
        storeAddressView = (FontTextView) findViewById(R.id.store_address);
        phoneNumberView = (FontTextView) findViewById(R.id.phone_number);
        extraPhoneNumberView = (FontTextView) findViewById(R.id.extra_phone_number);
        emailIdView = (FontTextView) findViewById(R.id.email_id);
        dynamicLayoutTextView = (FontTextView) findViewById(R.id.dynamic_layout_textview);
        contactLayoutTextView = (FontTextView) findViewById(R.id.contact_layout_textview);
        bgImageView = (ImageView) findViewById(R.id.bg_imageview);
        storeLogoView = (ImageView) findViewById(R.id.store_logo);
        contactLayout = (LinearLayout) findViewById(R.id.contact_layout);
        dynamicLayout = (LinearLayout) findViewById(R.id.dynamic_layout);
        extraCallLayout = (LinearLayout) findViewById(R.id.extra_call_layout);
        LinearLayout mailLayout = (LinearLayout) findViewById(R.id.mail_layout);
        LinearLayout callLayout = (LinearLayout) findViewById(R.id.call_layout);
        LinearLayout locationLayout = (LinearLayout) findViewById(R.id.map_layout);
        JSONObject contactPage, jsonObject;
        try {
            // getString throws if any of these five keys is missing. The outer catch then skips
            // all remaining parsing, including the sections, but setupToolbar and the listeners at
            // the end still run with the default field values.
            contactPage = AppConstants.DEFAULT_PAGES_JSON.getJSONObject("contact-page");
            supportMail = contactPage.getString("supportmail");
            phone = contactPage.getString("phonenumber");
            pageTitle = contactPage.getString("pagetitle");
            mailSubject = contactPage.getString("mailsubject");
            mapsUrl = contactPage.getString("mapsurl");

            if (contactPage.has("darkText")) darkText = contactPage.getBoolean("darkText");

            if (darkText) {
                appNameView.setTextColor(getResources().getColor(R.color.primary_text_color));
                emailIdView.setTextColor(getResources().getColor(R.color.primary_text_color));
                phoneNumberView.setTextColor(getResources().getColor(R.color.primary_text_color));
                storeAddressView.setTextColor(getResources().getColor(R.color.primary_text_color));
                extraPhoneNumberView.setTextColor(getResources().getColor(R.color.primary_text_color));
                ImageView phoneParentImageView = (ImageView) findViewById(R.id.phone_imageview);
                ImageView locationParentImageView = (ImageView) findViewById(R.id.location_imageview);
                ImageView mailParentImageView = (ImageView) findViewById(R.id.mail_imageview);
                // If Picasso throws, the catch sets the black icons directly on Lollipop and later
                // only; older devices keep the icons from the layout.
                try {
                    PicassoProvider.getPicasso(this).load(R.drawable.ic_phone_black).into(phoneParentImageView);
                    PicassoProvider.getPicasso(this).load(R.drawable.ic_location_black).into(locationParentImageView);
                    PicassoProvider.getPicasso(this).load(R.drawable.ic_mail_black).into(mailParentImageView);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        phoneParentImageView.setImageDrawable(getDrawable(R.drawable.ic_phone_black));
                        locationParentImageView.setImageDrawable(getDrawable(R.drawable.ic_location_black));
                        mailParentImageView.setImageDrawable(getDrawable(R.drawable.ic_mail_black));
                    }
                }
            }
            // The email text is set unconditionally; the mail row is never hidden.
            emailIdView.setText(supportMail);
            // The address needs more than one character, so a value such as "-" hides the location
            // row; the phone check below uses the same rule.
            if (contactPage.getString("address").length()>1){
                storeAddressView.setText(contactPage.getString("address"));
                locationLayout.setVisibility(View.VISIBLE);
            }else
                locationLayout.setVisibility(View.GONE);

            if (phone.length()>1){
                phoneNumberView.setText(phone);
                callLayout.setVisibility(View.VISIBLE);
            }else
                callLayout.setVisibility(View.GONE);

            // "extra_phonenumber" is optional. When it is absent, extraCallLayout keeps the
            // visibility from the layout and extraPhone stays empty.
            if (contactPage.has("extra_phonenumber")){
                extraPhone = contactPage.getString("extra_phonenumber");
                if (extraPhone.length()>1){
                    extraPhoneNumberView.setText(extraPhone);
                    extraCallLayout.setVisibility(View.VISIBLE);
                }else
                    extraCallLayout.setVisibility(View.GONE);
            }


            // Unlike address and phone, any non-empty app name is shown, even a single character.
            if (contactPage.getString("appname").length() > 0) {
                appNameView.setText(contactPage.getString("appname"));
                appNameView.setVisibility(View.VISIBLE);
            } else
                appNameView.setVisibility(View.GONE);

            // An empty JSON title hides both the title and the description. The translation block
            // below can make either one visible again.
            if (contactPage.getString("quirkytitle").length() > 0) {
                quirkyTitleView.setText(contactPage.getString("quirkytitle"));
                quirkyDescriptionView.setText(contactPage.getString("quirkydescription"));
            } else {
                quirkyTitleView.setVisibility(View.GONE);
                quirkyDescriptionView.setVisibility(View.GONE);
            }

            // Non-empty translations replace the JSON values and force the views visible.
            // pageTitle is replaced here, before setupToolbar reads it.
            try {
                String title = LanguageManager.translate("static_key_quirky_title");
                if (title.length() > 0) {
                    quirkyTitleView.setText(title);
                    quirkyTitleView.setVisibility(View.VISIBLE);
                }
                String desc = LanguageManager.translate("static_key_quirky_description");
                if (desc.length() > 0) {
                    quirkyDescriptionView.setText(desc);
                    quirkyDescriptionView.setVisibility(View.VISIBLE);
                }

                String contactPageTitle = LanguageManager.translate("static_key_contact_page_title");
                if (contactPageTitle.length() > 0)
                    pageTitle = contactPageTitle;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When "hideBgImage" is present, "bgColor" must be present too, or the JSONException
            // caught here also skips the logo load. A true flag skips the background image, and
            // only a non-empty colour is applied. Color.parseColor throws IllegalArgumentException
            // on a malformed colour string; this catch does not handle that, so the outer catch
            // ends parsing.
            try {
                Boolean showAlternateBgImage = false;
                String alternateBgColor = "";
                if (contactPage.has("hideBgImage")) {
                    showAlternateBgImage = contactPage.getBoolean("hideBgImage");
                    alternateBgColor = contactPage.getString("bgColor");
                }
                if (showAlternateBgImage) {
                    if (alternateBgColor.length()>0)
                        bgImageView.setBackgroundColor(Color.parseColor(alternateBgColor));
                }
                else
                    PicassoProvider.getPicasso(this).load(contactPage.getString("bgimageurl")).into(bgImageView);

                e_2.a(this).a(contactPage.getString("imageurl")).a(f_2.K()).a(storeLogoView);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Every entry is parsed, but only indices 0 and 1 get views. A malformed third entry
            // still throws and ends parsing.
            for (int i = 0; i < contactPage.getJSONArray("dynamiclists").length(); i++) {

                ContactSection contactSection = new ContactSection();
                jsonObject = contactPage.getJSONArray("dynamiclists").getJSONObject(i);

                contactSection.title = jsonObject.getString("title");

                // Copies the title into "name" so getTranslatedName can read it the way it reads
                // item objects. The put writes into the object held inside DEFAULT_PAGES_JSON.
                try {
                    jsonObject.put("name", contactSection.title);
                    String name = LanguageManager.getTranslatedName(jsonObject);
                    if (name.length() > 0) contactSection.title = name;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // "textsize" must be an int, and it applies to every row in the section.
                contactSection.textSize = jsonObject.getInt("textsize");
                contactSection.items = new ArrayList<>();

                for (int j = 0; j < jsonObject.getJSONArray("data").length(); j++) {
                    ActionData actionData = new ActionData();
                    JSONObject dataObj = jsonObject.getJSONArray("data").getJSONObject(j);

                    // A non-empty translated name wins; otherwise the raw "name" field is used.
                    String optionName = LanguageManager.getTranslatedName(dataObj);
                    if (optionName.length() > 0) actionData.setName(optionName);
                    else actionData.setName(dataObj.getString("name"));

                    actionData.setType(dataObj.getString("type"));
                    actionData.setValue(dataObj.getString("value"));
                    // Accepts either "imageUrl" or "imageurl". If neither key exists, getString
                    // throws and parsing ends.
                    if (dataObj.has("imageUrl"))
                        actionData.setImageUrl(dataObj.getString("imageUrl"));
                    else
                        actionData.setImageUrl(dataObj.getString("imageurl"));
                    contactSection.items.add(actionData);
                }

                //Add section view
                if (i<2)
                    addSectionViews(contactSection,i);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){e.printStackTrace();}

        // Runs even when parsing failed, so the toolbar is always set up.
        setupToolbar();

        // The lambdas read the fields when tapped, not when registered. The location row opens
        // only when mapsUrl has more than one character.
        extraCallLayout.setOnClickListener(v -> dialPhone(extraPhone));
        callLayout.setOnClickListener(v -> dialPhone(phone));
        mailLayout.setOnClickListener(v -> sendMail(supportMail, mailSubject));
        locationLayout.setOnClickListener(v -> {
            if (mapsUrl.length()>1)
                openUrl(mapsUrl);
        });

    }
}
