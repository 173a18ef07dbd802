package com.talrato.placey.ui.home.filter;

import com.talrato.placey.R;

import java.util.Arrays;
import java.util.List;

/**
 * The place categories the map filter narrows to (used by MapFilter and SubFilter):
 * each has the key the filter reports and its title.
 */
public final class FilterCategories {

    public static final class Category {
        public final String key;
        public final int titleRes;

        Category(String key, int titleRes) {
            this.key = key;
            this.titleRes = titleRes;
        }
    }

    private static final List<Category> CATEGORIES = Arrays.asList(
            new Category("food", R.string.map_filter_food),
            new Category("drinks", R.string.map_filter_drinks),
            new Category("things_to_do", R.string.map_filter_things_to_do),
            new Category("shopping", R.string.map_filter_shopping));

    private FilterCategories() {
    }

    /** The category with this key, or null when the key names none. */
    public static Category find(String key) {
        for (Category category : CATEGORIES) {
            if (category.key.equals(key)) {
                return category;
            }
        }
        return null;
    }
}
