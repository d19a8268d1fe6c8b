/*
 * Lists blog articles from the API in a ListView, or opens a single article straight away.
 * onCreate reads the blog id and custom CSS from the addon config, sets the item click handler,
 * then calls loadArticles, which picks the request. An article handle goes to openArticle, which
 * parses the reply, shows the first article in HTMLActivity and finishes this screen. Otherwise
 * fetchArticles shows a blocking progress dialog, parses articles into the shared articles list
 * and binds the adapter. The click listener indexes that same list by position. wrapHtml turns a
 * body into a full page for HTMLActivity.
 */
package com.qualaro.robin.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import app.live.ui.BlogListAdapter;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.core.model.AppConstants;
import app.core.model.BlogArticle;
import app.core.model.FeatureFlags;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageManager;
import com.qualaro.widget.other.PopupDialogs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogListActivity extends LocalizationActivity {

    private ListView listView;
    private BlogListAdapter blogAdapter;
    private List<BlogArticle> articles;
    private AlertDialog progressDialog;
    /**
     * Both start empty and stay empty if the addon config has no "blog" entry or the read fails.
     */
    private String blogId = "", customCss = "";

    /**
     * The dialog is built on every call and cannot be cancelled, so it stays up until
     * hideProgressDialog dismisses it.
     */
    private void showProgressDialog() {
        try {
            LayoutInflater inflaterVariable = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View dialogView = inflaterVariable.inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            alertDialogBuilder.setView(dialogView);
            alertDialogBuilder.setCancelable(false);

            progressDialog = alertDialogBuilder.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        b(LanguageManager.getCurrentLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_list);

        listView = (ListView)findViewById(R.id.blog_listview);
        articles = new ArrayList<>();

        //Get blog_id and custom css from the addon config
        try {
            // blog_id is read before custom_article_css. If only the CSS key is missing, blogId is
            // still set, customCss stays empty and wrapHtml falls back to its default style.
            if (FeatureFlags.addonConfigJson.has("blog")) {
                JSONObject blogJson = FeatureFlags.addonConfigJson.getJSONObject("blog");
                blogId = blogJson.getString("blog_id");
                customCss = blogJson.getString("custom_article_css");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // position indexes the articles list that fetchArticles filled and handed to the adapter.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // An empty body opens nothing and marks the list not clickable. Otherwise the wrapped
            // body and the title go to HTMLActivity.
            if (articles.get(position).getBody_html().isEmpty()) {
                listView.setClickable(false);
            } else {
                Intent intent = new Intent(BlogListActivity.this, HTMLActivity.class);
                intent.putExtra("html", wrapHtml(articles.get(position).getBody_html()));
                intent.putExtra("title", articles.get(position).getTitle());
                startActivity(intent);
            }
        });

        loadArticles();
        AppUtils.setupToolbarWithTitle(this, getResources().getString(R.string.title_blog_activity));
    }

    private void openArticle(String url) {
        // This parses the same fields as fetchArticles but into a local list, so the shared list
        // and adapter are untouched. An error reply does nothing, with no dialog or message.
        ApiClient.get(url, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    List<BlogArticle> articlesList = new ArrayList();
                    JSONArray jsonObject = response.getJSONArray("articles");
                    for (int task = 0; task < jsonObject.length(); task++) {
                        JSONObject jsonObject1 = jsonObject.getJSONObject(task);
                        String id = jsonObject1.getString("id");
                        String title = jsonObject1.getString("title");
                        String pubate = jsonObject1.getString("created_at");
                        String description = jsonObject1.getString("body_html");
                        String author = jsonObject1.getString("author");
                        // An image entry must have src, width and height. A missing key throws and
                        // abandons the whole parse, so nothing opens.
                        if (jsonObject.getJSONObject(task).has("image")) {
                            JSONObject imageJson = jsonObject.getJSONObject(task).getJSONObject("image");
                            String imgUrl = imageJson.getString("src");
                            int imgWidth = imageJson.getInt("width");
                            int imgHeight = imageJson.getInt("height");
                            articlesList.add(new BlogArticle(id, title, pubate, description, blogId, author, imgUrl, imgWidth, imgHeight));
                        } else {
                            articlesList.add(new BlogArticle(id, title, pubate, description, blogId, author));
                        }
                    }
                    // Only the first article is shown, and finish removes this screen from the
                    // back stack. An empty array leaves this screen open with an empty list.
                    if (articlesList.size() > 0) {
                        Intent intent = new Intent(BlogListActivity.this, HTMLActivity.class);
                        intent.putExtra("html", wrapHtml(articlesList.get(0).getBody_html()));
                        intent.putExtra("title", articlesList.get(0).getTitle());
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    private void loadArticles() {
        String url = "";
        try {
            // Precedence is article_handle, then blog_handle, then blogId. With an article handle,
            // url is cleared, so the list is not fetched.
            url = AppConstants.BASE_API_URL + "/fetch_shopify_article?appid=" + AppConstants.APP_ID + "&blogId=" + blogId;
            Intent intent = getIntent();
            if (intent != null) {
                // With neither handle, the exception on the absent blog_handle leaves the blogId
                // list to be loaded.
                if (intent.hasExtra("article_handle")) {
                    url = "";
                    openArticle(AppConstants.BASE_API_URL + "/fetch_shopify_article?appid=" + AppConstants.APP_ID + "&handle=" + intent.getStringExtra("article_handle"));
                } else if (intent.getStringExtra("blog_handle").length() > 0) {
                    url = AppConstants.BASE_API_URL + "/fetch_shopify_article?appid=" + AppConstants.APP_ID + "&blog_handle=" + intent.getStringExtra("blog_handle");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs even after an exception. url is empty if building the first URL threw or
            // an article handle was passed.
            if (url.length() > 0) {
                fetchArticles(url);
            }
        }
    }

    private String wrapHtml(String html) {
        if (customCss.length() == 0){
            customCss = "<style>div,img,iframe,ul,li,p,body,table{max-width:100% !important; font-size:15px;} div{margin-bottom: 20px; padding-left: 20px; padding-right: 20px;}p{margin-bottom:20px; padding:0px;}div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}div > div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}</style>";
        }
        html = "<!doctype html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" " +
                "content=\"width=device-width, initial-scale=1\" />" + customCss + "</head><body>"
                + html + "</body></html>";
        // The first replacement covers a quoted //cdn.shopify reference in any attribute, such as
        // href. The second covers any other protocol-relative src.
        html = html.replaceAll("\"//cdn.shopify", "\"https://cdn.shopify");
        html = html.replaceAll("src=\"//", "src=\"https://");
        return html;
    }

    /**
     * progressDialog is still null if showProgressDialog threw before create().
     */
    private void hideProgressDialog() {
        try {
            if(progressDialog != null)
                if (progressDialog.isShowing()) progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchArticles(String url) {
        // The dialog is shown before the request, and both callbacks hide it first.
        showProgressDialog();
        ApiClient.get(url, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                hideProgressDialog();
                try {
                    JSONArray articlesArray = response.getJSONArray("articles");
                    // Articles are appended to the field list, which onCreate creates empty; it is
                    // not cleared here.
                    for (int i = 0; i < articlesArray.length(); i++) {
                        JSONObject article = articlesArray.getJSONObject(i);
                        String id = article.getString("id");
                        String title = article.getString("title");
                        String pubDate = article.getString("created_at");
                        String htmlBody = article.getString("body_html");
                        String author = article.getString("author");

                        if (articlesArray.getJSONObject(i).has("image")) {
                            JSONObject image = articlesArray.getJSONObject(i).getJSONObject("image");
                            String imageUrl = image.getString("src");
                            int width = image.getInt("width");
                            int height = image.getInt("height");
                            articles.add(new BlogArticle(id, title, pubDate, htmlBody, blogId, author, imageUrl, width, height));
                        } else if (!articlesArray.getJSONObject(i).has("image")) {
                            articles.add(new BlogArticle(id, title, pubDate, htmlBody, blogId, author));
                        }
                    }
                    // The adapter is created with the articles list, and setArticles passes the
                    // same list again.
                    blogAdapter = new BlogListAdapter(BlogListActivity.this, articles);
                    listView.setAdapter(blogAdapter);
                    blogAdapter.setArticles(articles);
                } catch (Exception e) {
                    // A parse error skips the adapter lines after the loop, so the list stays
                    // empty even if some articles were added.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                hideProgressDialog();
                // Confirming the error popup closes the activity. Cancelling leaves the empty
                // screen open.
                PopupDialogs popupDialogs = new PopupDialogs();
                popupDialogs.showBasicPopup(BlogListActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.blog_error_message));
                popupDialogs.setCallback(new PopupDialogs.PopupCallback() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
    }
}
