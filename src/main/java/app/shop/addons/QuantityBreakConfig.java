package app.shop.addons;

import app.core.model.DiscountTier;
import app.core.model.Product2;
import app.core.model.ProductVariant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The quantity-break add-on (addonconfig.quantity_break). A tier of a Shopify product is a
 * variant titled like its base variant plus " N+" (e.g. "Red 5+"): its price holds from N units
 * on. With groupProductType the units of all cart lines of the same product type count together,
 * else those of the same product.
 */
public class QuantityBreakConfig {

    public static boolean enabled;
    public static boolean groupProductType;

    private static final Pattern TIER_TITLE = Pattern.compile("^(.*) (\\d+)\\+$");

    /**
     * The tiers of the product's selected variant, lowest quantity first.
     */
    public static List<DiscountTier> getDiscountList(Product2 product) {
        List<DiscountTier> tiers = new ArrayList<>();
        if (product.getVariants() == null) {
            return tiers;
        }
        String base = baseTitle(product.getOptionTitle());
        for (ProductVariant variant : product.getVariants()) {
            Matcher matcher = TIER_TITLE.matcher(variant.getVariantTitle() == null ? "" : variant.getVariantTitle());
            if (matcher.matches() && matcher.group(1).equals(base)) {
                DiscountTier tier = new DiscountTier();
                tier.setDiscountQuantity(Integer.parseInt(matcher.group(2)));
                tier.setDiscountPrice(variant.getSellingPrice());
                tiers.add(tier);
            }
        }
        Collections.sort(tiers, new Comparator<DiscountTier>() {
            @Override
            public int compare(DiscountTier a, DiscountTier b) {
                return a.getDiscountQuantity().compareTo(b.getDiscountQuantity());
            }
        });
        return tiers;
    }

    /**
     * The variant whose price applies to the line for the units now in the cart: the highest tier
     * reached, else the base variant. Null when the line's product is not among products.
     */
    public static ProductVariant findVariant(List<Product2> products, List<Product2> cartLines, Product2 line) {
        Product2 current = null;
        for (Product2 product : products) {
            if (product.getProductID() != null && product.getProductID().equals(line.getProductID())) {
                current = product;
                break;
            }
        }
        if (current == null || current.getVariants() == null) {
            return null;
        }
        int units = 0;
        for (Product2 cartLine : cartLines) {
            boolean sameGroup = groupProductType
                    ? cartLine.getProductType() != null && cartLine.getProductType().equals(line.getProductType())
                    : cartLine.getProductID() != null && cartLine.getProductID().equals(line.getProductID());
            if (sameGroup && cartLine.getQuantity() != null) {
                units += cartLine.getQuantity();
            }
        }
        String base = baseTitle(line.getOptionTitle());
        ProductVariant chosen = null;
        int reached = 0;
        for (ProductVariant variant : current.getVariants()) {
            String title = variant.getVariantTitle() == null ? "" : variant.getVariantTitle();
            Matcher matcher = TIER_TITLE.matcher(title);
            if (matcher.matches() && matcher.group(1).equals(base)) {
                int from = Integer.parseInt(matcher.group(2));
                if (units >= from && from > reached) {
                    reached = from;
                    chosen = variant;
                }
            } else if (title.equals(base) && reached == 0) {
                chosen = variant;
            }
        }
        return chosen;
    }

    /**
     * The title without a tier suffix: "Red 5+" gives "Red".
     */
    private static String baseTitle(String title) {
        if (title == null) {
            return "";
        }
        Matcher matcher = TIER_TITLE.matcher(title.trim());
        return matcher.matches() ? matcher.group(1) : title.trim();
    }
}
