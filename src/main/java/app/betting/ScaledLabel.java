/*
 * A Label whose constructor applies scale, touchability, size, alignment and position in one call;
 * the given fontScale is multiplied by the app's base text scale, so 0.13 with a base of 2 gives
 * 0.26.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import com.pelmelin.CardGameApp;

public class ScaledLabel extends Label {
    public ScaledLabel(CharSequence text, LabelStyle style,
                       float fontScale, Touchable touchable,
                       float width, float height, int align,
                       float x, float y) {
        super(text, style);
        float defaultFontScale = ((CardGameApp) Gdx.app.getApplicationListener()).getTextStyles().fontScale;
        // The primary font and any other font are scaled by different base factors
        setFontScale(fontScale * (style.font.equals(((CardGameApp) Gdx.app.getApplicationListener()).getTextStyles().arialFont)?defaultFontScale:((CardGameApp) Gdx.app.getApplicationListener()).getTextStyles().fontScale));
        setTouchable(touchable);
        // Width and height are only set when positive, so passing 0 keeps the size Label computed
        // from its text.
        if (height > 0)
            setHeight(height);
        if (width > 0)
            setWidth(width);
        setAlignment(align);
        setPosition(x, y);
    }
}
