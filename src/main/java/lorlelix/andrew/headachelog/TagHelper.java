/*
 * Maps between the four tag kinds, their display labels and the names of their type and log
 * tables, so code can go from a type table name to a key and on to the matching log table. Unknown
 * keys and names fall back to pain.
 */
package lorlelix.andrew.headachelog;

import android.content.Context;
import android.view.View;

/**
 * Helper class to manage tags expansibility, primarily for database interaction
 */

public class TagHelper {
    /**
     * Keys 0 to 3; getTagKeyFromDbTypeName and getTagLabelTableName undo each other over these
     * four, e.g. "triggerTypes" gives 2 and 2 gives "triggerTypes".
     */
    public static final int KEY_PAIN = 0;
    public static final int KEY_LOCATION = 1;
    public static final int KEY_TRIGGER = 2;
    public static final int KEY_MEDICATION = 3;

    /**
     * Unknown keys, such as 7, get the pain label.
     */
    public static String getTagLabel(int tagKey, Context mContext) {
        switch (tagKey) {
            case KEY_PAIN:
                return (mContext.getResources().getString(R.string.pain));
            case KEY_LOCATION:
                return (mContext.getResources().getString(R.string.location));
            case KEY_TRIGGER:
                return (mContext.getResources().getString(R.string.trigger));
            case KEY_MEDICATION:
                return (mContext.getResources().getString(R.string.medication));
        }

        //default fall back
        return (mContext.getResources().getString(R.string.pain));
    }

    /**
     * Any other name returns 0, which is KEY_PAIN; a null name throws NullPointerException from
     * the string switch.
     */
    public static int getTagKeyFromDbTypeName(String typeTableName) {
        switch (typeTableName) {
            case "painTypes":
                return KEY_PAIN;
            case "locationTypes":
                return KEY_LOCATION;
            case "triggerTypes":
                return KEY_TRIGGER;
            case "medicationTypes":
                return KEY_MEDICATION;
        }

        return 0;
    }

    /**
     * Only pain has a view; every other key returns null, so callers must check the result.
     */
    public static View getTagView(int tagType, View inflateView) {
        switch (tagType) {
            case KEY_PAIN:
                return inflateView.findViewById(R.id.editText_pain);
        }

        return null;
    }

    public static String getTagLabelTableName(int tagType) {
        switch (tagType) {
            case KEY_PAIN:
                return ("painTypes");
            case KEY_LOCATION:
                return ("locationTypes");
            case KEY_TRIGGER:
                return ("triggerTypes");
            case KEY_MEDICATION:
                return ("medicationTypes");
        }
        return "painTypes"; //fall back is pain
    }

    /**
     * Same fallback as the type table names, e.g. key 2 gives "triggerLogs" and an unknown key 9
     * gives "painLogs".
     */
    public static String getTagLogTableName(int tagType) {
        switch (tagType) {
            case KEY_PAIN:
                return ("painLogs");
            case KEY_LOCATION:
                return ("locationLogs");
            case KEY_TRIGGER:
                return ("triggerLogs");
            case KEY_MEDICATION:
                return ("medicationLogs");
        }

        return "painLogs"; //fall back is pain
    }
}
