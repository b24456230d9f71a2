/*
 * Holds a category's id, name, priority, sort order and three slot numbers. It also serves as a
 * cache key built from its name and slots. Equality and hashing use the id alone, and parceling
 * writes every field in one fixed order.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import jp.co.velralio.tamago.clicker.controller.bitmap.CacheKey;

/**
 * A model for the Category object
 */
public final class Category implements Parcelable, CacheKey {
    /** A unique category id */
    public int id;
    /** Category name */
    public String name;
    /** Priority number */
    public int priority;
    /** Category order number */
    public int sortOrder;

    /**
     * Always three entries; cacheKey and the parcel code read exactly three.
     */
    public int[] slots = new int[3];

    public Category(int id, String name, int priority) {
        this.id = id;
        this.name = name;
        this.priority = priority;
        this.sortOrder = 0;
        // -1 marks a slot as unset; sortOrder starts at 0.
        for(int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
    }

    private Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
        priority = in.readInt();
        sortOrder = in.readInt();

        // Reads three ints in the order writeToParcel wrote them.
        for(int i = 0; i < slots.length; i++) {
            slots[i] = in.readInt();
        }
    }

    @Override
    public String cacheKey() {
        // Example: name "Food" with unset slots gives "category_Food_-1_-1_-1". The id is not part
        // of the key, so two categories with the same name and slots share a key.
        return String.format(Locale.getDefault(),
                "category_%s_%d_%d_%d",
                name, slots[0], slots[1], slots[2]);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Category) {
            final Category category = (Category) other;
            // Only the id counts here, so categories with different names or slots but the same id
            // are equal.
            return id == category.id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id;
    }

    // Parcelable.Creator
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        if (out == null) {
            return;
        }
        out.writeInt(id);
        out.writeString(name);
        out.writeInt(priority);
        out.writeInt(sortOrder);

        // The slots are written after sortOrder, matching the read order.
        for (int i = 0; i < slots.length; i++) {
            out.writeInt(slots[i]);
        }
    }
}
