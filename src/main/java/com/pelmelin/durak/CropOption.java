/*
 * Plain holder for the title, icon and Intent of one crop option.
 */
package com.pelmelin.durak;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
