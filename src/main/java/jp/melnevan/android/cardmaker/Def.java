/*
 * Gives android.graphics.Color.RED the name Def.color.red for the views.
 */
package jp.melnevan.android.cardmaker;

/**
 * Constants shared by the views.
 */
public class Def {

    public static class color {
        public static final int red = android.graphics.Color.RED;
    }
}
