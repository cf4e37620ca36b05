/*
 * Groups nominees under one award category, identified by a key, name and sort order; the nominee
 * list is filled afterwards through addNominees or setNominees. DIFF_CALLBACK lets a RecyclerView
 * list adapter match categories by key and redraw one when its name, order or nominee list
 * changes.
 */
package com.dorvanor.conference.phoenixconvention.models;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NomineeCategories {

    public static DiffUtil.ItemCallback<NomineeCategories> DIFF_CALLBACK = new DiffUtil.ItemCallback<NomineeCategories>() {
        @Override
        public boolean areItemsTheSame(@NonNull NomineeCategories oldItem, @NonNull NomineeCategories newItem) {
            // Objects.equals also counts two null keys as the same item.
            return Objects.equals(oldItem.getCategoryKey(), newItem.getCategoryKey());
        }

        @Override
        public boolean areContentsTheSame(@NonNull NomineeCategories oldItem, @NonNull NomineeCategories newItem) {
            // The nominee lists are compared with List.equals, which relies on Nominee.equals.
            // Nominee does not override equals, so two lists match only when they hold the same
            // Nominee instances in the same order.
            return oldItem.getCategoryKey().equals(newItem.getCategoryKey()) &&
                    oldItem.getCategoryName().equals(newItem.getCategoryName()) &&
                    oldItem.getCategoryOrder().equals(newItem.getCategoryOrder()) &&
                    oldItem.getNominees().equals(newItem.getNominees());
        }
    };

    private String categoryKey;
    private String categoryName;
    private Long categoryOrder;

    /**
     * Added information and Features
     */
    private List<Nominee> nominees = new ArrayList<>();


    public NomineeCategories(String categoryKey, String categoryName, Long categoryOrder) {
        this.categoryKey = categoryKey;
        this.categoryName = categoryName;
        this.categoryOrder = categoryOrder;
    }

    public String getCategoryKey() {
        return categoryKey;
    }

    public void setCategoryKey(String categoryKey) {
        this.categoryKey = categoryKey;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public Long getCategoryOrder() {
        return categoryOrder;
    }

    public void setCategoryOrder(Long categoryOrder) {
        this.categoryOrder = categoryOrder;
    }

    /**
     * Returns the live list, so a caller that adds to it changes this category directly.
     */
    public List<Nominee> getNominees() {
        return nominees;
    }

    public void setNominees(List<Nominee> nominees) {
        this.nominees = nominees;
    }

    /**
     * Appends without checking for duplicates, so a nominee added twice appears twice.
     */
    public void addNominees(Nominee nominee) {
        this.nominees.add(nominee);
    }

    @Override
    public String toString() {
        return "Nominee Categories{" +
                "key='" + categoryKey + '\'' +
                ", name='" + categoryName + '\'' +
                ", order='" + categoryOrder + '\'' +
                '}';
    }
}
