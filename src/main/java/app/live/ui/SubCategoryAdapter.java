/*
 * Shows sub-collection chips in a RecyclerView. Each chip shows the category's name and loads its
 * image through Picasso when the category has an image URL. setCategories replaces the list and,
 * unlike several adapters here, notifies the view itself.
 */
package app.live.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.core.model.Category;

import com.qualaro.phulkari.R;
import com.qualaro.utils.PicassoProvider;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

/**
 * Sub-collection chips: the category's image, when it has one, and its name. Taps are read by
 * the caller's touch listener on the RecyclerView.
 */
public class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.CategoryViewHolder> {

    private Context context;
    private List<Category> categories;

    public SubCategoryAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    /**
     * notifyDataSetChanged rebinds every chip, because the new list may differ in both length and
     * content.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_sub_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        Category category = categories.get(position);
        holder.nameText.setText(category.getName());
        String imageUrl = category.getImageUrl();
        // Visibility is set on both branches because holders are recycled: a chip that once showed
        // an image must hide it again for a category without one.
        if (imageUrl != null && imageUrl.length() > 0) {
            holder.categoryImage.setVisibility(View.VISIBLE);
            PicassoProvider.getPicasso(context).load(imageUrl).into(holder.categoryImage);
        } else {
            // GONE removes the image's space, so the name alone sizes the chip.
            holder.categoryImage.setVisibility(View.GONE);
        }
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        ImageView categoryImage;
        FontTextView nameText;

        public CategoryViewHolder(View view) {
            super(view);
            categoryImage = view.findViewById(R.id.sub_category_image);
            nameText = view.findViewById(R.id.sub_category_name);
        }
    }
}
