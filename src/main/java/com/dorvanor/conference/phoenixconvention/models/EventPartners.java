/*
 * Describes a partner or sponsor entry: its type, category, name, description, AR text, website,
 * rating figures, ordering and featured flag, all read from a Firebase DataSnapshot keyed by the
 * constants below. Four further fields are never read from the snapshot and are set by callers
 * through setters: categoryName, imageUrl, orderByCategory and isScanned. The Parcel constructor
 * and writeToParcel carry all fifteen fields, including the image Uri, in one fixed order that
 * both must keep.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

public class EventPartners implements Parcelable {

    /**
     * Child key names as stored in the database. The snapshot constructor matches them exactly,
     * with no trimming or case folding.
     */
    private static final String TYPE = "type";
    private static final String CATEGORY = "category";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String AR_TEXT = "ar_text";
    private static final String WEBSITE_URL = "website_url";
    private static final String AVERAGE_RATING = "average_rating";
    private static final String TOTAL_RATING_COUNT = "ratings_count";
    private static final String ORDER = "order";
    private static final String IS_FEATURED_SPONSOR = "is_featured_sponsor";
    public static final Parcelable.Creator<EventPartners> CREATOR = new Parcelable.Creator<EventPartners>() {
        @Override
        public EventPartners createFromParcel(Parcel in) {
            return new EventPartners(in);
        }

        @Override
        public EventPartners[] newArray(int size) {
            return new EventPartners[size];
        }
    };

    /**
     * Defaults apply when a child is absent or has the wrong type. Getters other than getKey and
     * getImageUrl therefore return non-null values unless a setter or Parcel puts a null in.
     */
    private String type = "";
    private String category = "";
    private String name = "";
    private String categoryName = "";
    private String description = "";
    private String arText = "";
    private String websiteUrl = "";
    private Double averageRating = 0.0;
    private Long totalRatingCount = 0L;
    private Long order = 0L;
    private Boolean isFeaturedSponsor = false;
    private String key;
    /**
     * Not part of the snapshot data, so it stays null until setImageUrl is called.
     */
    private Uri imageUrl;
    private Long orderByCategory = 0L;
    private Boolean isScanned  = false;

    public EventPartners() {
    }

    /**
     * Reads in writeToParcel's order: seven strings, four boxed values, the key, two more boxed
     * values, then the Uri through readParcelable.
     */
    protected EventPartners(Parcel in) {
        type = in.readString();
        category = in.readString();
        name = in.readString();
        categoryName = in.readString();
        description = in.readString();
        arText = in.readString();
        websiteUrl = in.readString();
        averageRating = (Double) in.readValue(Double.class.getClassLoader());
        totalRatingCount = (Long) in.readValue(Long.class.getClassLoader());
        order = (Long) in.readValue(Long.class.getClassLoader());
        isFeaturedSponsor = (Boolean) in.readValue(Boolean.class.getClassLoader());
        key = in.readString();
        orderByCategory = (Long) in.readValue(Long.class.getClassLoader());
        isScanned = (Boolean) in.readValue(Boolean.class.getClassLoader());
        imageUrl = in.readParcelable(Uri.class.getClassLoader());
    }

    /**
     * The node's key becomes the partner key, and each child is matched by its exact key. Unknown
     * children are skipped, and mistyped values leave the defaults in place.
     */
    public EventPartners(DataSnapshot withPartnersData) {
        this.key = withPartnersData.getKey();
        for (DataSnapshot partnersSnapshot : withPartnersData.getChildren()) {
            switch (partnersSnapshot.getKey()) {
                case TYPE:
                    if (partnersSnapshot.getValue() instanceof String) {
                        this.type = ((String) partnersSnapshot.getValue());
                    }
                    break;
                case CATEGORY:
                    if (partnersSnapshot.getValue() instanceof String) {
                        this.category = ((String) partnersSnapshot.getValue());
                    }
                    break;
                case NAME:
                    if (partnersSnapshot.getValue() instanceof String) {
                        this.name = ((String) partnersSnapshot.getValue());
                    }
                    break;
                case DESCRIPTION:
                    if (partnersSnapshot.getValue() instanceof String) {
                        this.description = ((String) partnersSnapshot.getValue());
                    }
                    break;
                case AR_TEXT:
                    if (partnersSnapshot.getValue() instanceof String) {
                        this.arText = ((String) partnersSnapshot.getValue());
                    }
                    break;
                case WEBSITE_URL:
                    if (partnersSnapshot.getValue() instanceof String) {
                        this.websiteUrl = ((String) partnersSnapshot.getValue());
                    }
                    break;
                // A whole-number rating can come back from the database as a Long, so both types
                // are accepted. A stored 4 becomes 4.0, and any other type keeps 0.0.
                case AVERAGE_RATING:
                    if (partnersSnapshot.getValue() instanceof Double) {
                        this.averageRating = ((Double) partnersSnapshot.getValue());
                    } else if (partnersSnapshot.getValue() instanceof Long) {
                        this.averageRating = ((Long) partnersSnapshot.getValue()).doubleValue();
                    }
                    break;
                case TOTAL_RATING_COUNT:
                    if (partnersSnapshot.getValue() instanceof Long) {
                        this.totalRatingCount = ((Long) partnersSnapshot.getValue());
                    }
                    break;
                // Only a Long is accepted here. orderByCategory is a separate field that this
                // constructor never sets.
                case ORDER:
                    if (partnersSnapshot.getValue() instanceof Long) {
                        this.order = ((Long) partnersSnapshot.getValue());
                    }
                    break;
                case IS_FEATURED_SPONSOR:
                    if (partnersSnapshot.getValue() instanceof Boolean) {
                        this.isFeaturedSponsor = ((Boolean) partnersSnapshot.getValue());
                    }
                    break;
            }
        }
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getArText() {
        return arText;
    }

    public void setArText(String arText) {
        this.arText = arText;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public Double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(Double averageRating) {
        this.averageRating = averageRating;
    }

    public Long getTotalRatingCount() {
        return totalRatingCount;
    }

    public void setTotalRatingCount(Long totalRatingCount) {
        this.totalRatingCount = totalRatingCount;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    public Boolean getFeaturedSponsor() {
        return isFeaturedSponsor;
    }

    public void setFeaturedSponsor(Boolean featuredSponsor) {
        isFeaturedSponsor = featuredSponsor;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(Uri imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Long getOrderByCategory() {
        return orderByCategory;
    }

    public void setOrderByCategory(Long orderByCategory) {
        this.orderByCategory = orderByCategory;
    }

    public Boolean getScanned() {
        return isScanned;
    }

    public void setScanned(Boolean scanned) {
        this.isScanned = scanned;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror the Parcel constructor field for field. The Uri goes last through
     * writeParcelable, which also accepts a null Uri.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(category);
        dest.writeString(name);
        dest.writeString(categoryName);
        dest.writeString(description);
        dest.writeString(arText);
        dest.writeString(websiteUrl);
        dest.writeValue(averageRating);
        dest.writeValue(totalRatingCount);
        dest.writeValue(order);
        dest.writeValue(isFeaturedSponsor);
        dest.writeString(key);
        dest.writeValue(orderByCategory);
        dest.writeValue(isScanned);
        dest.writeParcelable(imageUrl, flags);
    }
}
