/*
 * ListView adapter for blog articles. Rows are recycled through a holder kept in the view's tag.
 * Each row's image is loaded through the app's Picasso instance.
 */
package app.live.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.core.model.BlogArticle;

import com.qualaro.phulkari.R;
import com.qualaro.utils.PicassoProvider;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

/**
 * Blog article rows: image (hidden when the article has none), title, date and author. The list
 * is held by reference, so positions index the caller's list.
 */
public class BlogListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<BlogArticle> articles;

    static class BlogHolder {
        ImageView blogImage;
        FontTextView titleText;
        FontTextView dateText;
        FontTextView authorText;
    }

    /**
     * The list is not copied, and it must be non-null because getCount reads its size without a
     * check.
     */
    public BlogListAdapter(Context context, List<BlogArticle> articles) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.articles = articles;
    }

    /**
     * Replacing the list notifies here. Changes made directly to a list the adapter already holds
     * need the caller to call notifyDataSetChanged.
     */
    public void setArticles(List<BlogArticle> articles) {
        this.articles = articles;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        BlogHolder holder;
        // A new row gets its four views looked up once and cached in the tag, and later recycled
        // rows reuse them.
        if (view == null) {
            view = inflater.inflate(R.layout.row_blog, parent, false);
            holder = new BlogHolder();
            holder.blogImage = view.findViewById(R.id.blog_image);
            holder.titleText = view.findViewById(R.id.blog_title);
            holder.dateText = view.findViewById(R.id.blog_date);
            holder.authorText = view.findViewById(R.id.blog_author);
            view.setTag(holder);
        } else {
            holder = (BlogHolder) view.getTag();
        }
        BlogArticle article = articles.get(position);
        holder.titleText.setText(article.getTitle());
        holder.dateText.setText(article.getPublishedAt());
        holder.authorText.setText(article.getAuthor());
        // A null or empty URL hides the image, and GONE also removes the space it takes up.
        // Visibility is set in both branches because a recycled row may have been left in the
        // other state.
        if (article.getImageUrl() != null && article.getImageUrl().length() > 0) {
            holder.blogImage.setVisibility(View.VISIBLE);
            // Picasso loads the URL asynchronously into this row's ImageView.
            PicassoProvider.getPicasso(context).load(article.getImageUrl()).into(holder.blogImage);
        } else {
            holder.blogImage.setVisibility(View.GONE);
        }
        return view;
    }
}
