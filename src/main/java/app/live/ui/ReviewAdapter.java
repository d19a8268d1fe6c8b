/*
 * Lists product reviews in a ListView through BaseAdapter. The adapter owns its review list, which
 * starts empty and only grows as addReviews appends pages. getView reuses recycled rows through a
 * holder kept in each row's tag.
 */
package app.live.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;

import app.core.model.Review;

import com.qualaro.phulkari.R;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Review rows: name, rating, title, text and date. Each page of reviews is appended to the
 * adapter's own list; addReviews does not notify.
 */
public class ReviewAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Owned by the adapter and never replaced, so each page that is added follows the pages before
     * it.
     */
    private List<Review> reviews = new ArrayList<>();

    static class ReviewHolder {
        FontTextView nameText;
        RatingBar ratingBar;
        FontTextView titleText;
        FontTextView contentText;
        FontTextView dateText;
    }

    public ReviewAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The caller must call notifyDataSetChanged afterwards for the new rows to appear.
     */
    public void addReviews(List<Review> page) {
        reviews.addAll(page);
    }

    @Override
    public int getCount() {
        return reviews.size();
    }

    @Override
    public Object getItem(int position) {
        return reviews.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are only stable while the list only grows at its end.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ReviewHolder holder;
        // A new row is inflated only when there is no recycled row; its views are looked up once
        // and kept in the tag, and a recycled row reads them back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.row_review, parent, false);
            holder = new ReviewHolder();
            holder.nameText = view.findViewById(R.id.review_name);
            holder.ratingBar = view.findViewById(R.id.review_rating);
            holder.titleText = view.findViewById(R.id.review_title);
            holder.contentText = view.findViewById(R.id.review_content);
            holder.dateText = view.findViewById(R.id.review_date);
            view.setTag(holder);
        } else {
            holder = (ReviewHolder) view.getTag();
        }
        Review review = reviews.get(position);
        holder.nameText.setText(review.getCustomerName());
        holder.ratingBar.setRating(review.getRating());
        holder.titleText.setText(review.getReviewTitle());
        holder.contentText.setText(review.getReviewContent());
        holder.dateText.setText(review.getTimestamp());
        return view;
    }
}
