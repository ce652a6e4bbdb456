/*
 * Describes one row of a settings list. Each row has a category that selects its layout, an item
 * id from the int constants, and icon and text resource ids, all fixed at creation. Its sub-text
 * and progress flag can be changed later so the row can be updated in place.
 */
package com.jalnolin.joy.model;

public class SettingsItem {

    /**
     * Distinct item ids 0 to 12, passed to the constructor as itemId.
     */
    public static final int USER_INFO = 0;
    public static final int LINKED_ACCOUNT_HEADER = 1;
    public static final int ITEM_LINKED_IHEART_RADIO = 2;
    public static final int ITEM_LINKED_SPOTIFY= 3;
    public static final int HELP_HEADER = 4;
    public static final int ITEM_EMAIL_SUPPORT = 5;
    public static final int ITEM_USER_GUIDE = 6;
    public static final int ITEM_VIEW_INTRODUCTION = 7;
    public static final int SPREAD_HEADER = 8;
    public static final int ITEM_RATE_MELODY = 9;
    public static final int ITEM_SHARE_MELODY = 10;
    public static final int CUSTOM_IHOME_SUPPORT = 11;
    public static final int CUSTOM_MELODY_SUPPORT = 12;

    /**
     * Row categories with numeric codes 0 to 5; getItemCategory maps a code back to its category.
     */
    public enum ItemCategory {
        HEADER(0), MULTIITEM(1), SINGLEITEM(2),
        IHEARTCUSTOM(3), MELODYCUSTOM(4), USERCUSTOM(5);

        int type;

        private ItemCategory(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Scans the values in order and returns the first match; an unknown code such as 6 returns
         * null.
         */
        public static ItemCategory getItemCategory(int type) {
            for (ItemCategory itemCategory : ItemCategory.values()) {
                if (itemCategory.getType() == type) {
                    return itemCategory;
                }
            }
            return null;
        }
    }

    private final ItemCategory itemCategory;
    private final int itemId;
    private final int iconRes;
    private final int mainTxtRes;
    /**
     * Not final, unlike the other fields, so setSubText and setProgress can change a row that
     * already exists.
     */
    private String subText;
    private boolean isProgress;

    public SettingsItem(ItemCategory itemCategory, int itemId, int iconRes, int mainTxtRes, String subText, boolean isProgress) {
        this.itemCategory = itemCategory;
        this.itemId = itemId;
        this.iconRes = iconRes;
        this.mainTxtRes = mainTxtRes;
        this.subText = subText;
        this.isProgress = isProgress;
    }

    public int getIconRes() {
        return iconRes;
    }

    public ItemCategory getItemCategory() {
        return itemCategory;
    }

    public int getItemId() {
        return itemId;
    }

    public int getMainTxtRes() {
        return mainTxtRes;
    }

    public String getSubTxt() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public boolean isProgress() {
        return isProgress;
    }

    public void setProgress(boolean progress) {
        isProgress = progress;
    }
}
