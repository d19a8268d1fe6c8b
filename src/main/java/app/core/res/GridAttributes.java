package app.core.res;

import com.qualaro.phulkari.R;

/**
 * Attribute sets read with obtainStyledAttributes (declared in res/values/models.xml).
 */
public final class GridAttributes {

    /**
     * 0 ripple colour, 1 primary text colour, 2 secondary text colour, 3 strike-through colour.
     */
    public static final int[] GridViewAttributes = R.styleable.GridAttributes_GridView;

    /**
     * 0 font style, 1 stroke colour, 2 stroke width, 3 font family.
     */
    public static final int[] Fonts = R.styleable.GridAttributes_Fonts;

    private GridAttributes() {
    }
}
