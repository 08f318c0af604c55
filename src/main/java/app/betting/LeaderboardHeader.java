package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.CardGameApp;

/**
 * Title row of one section of a hall of fame list: the section name centred on a strip half a row
 * high, with a grey delimiter along its bottom edge. Like the rows under it, it spans the screen
 * width.
 */
public class LeaderboardHeader extends Group {
    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();

    Image background;
    Image delimiter;
    ScaledLabel label;

    public LeaderboardHeader(String text) {
        setSize(app.getAppController().getScreenWidth(), app.getAppController().getRowHeight() * 0.5f);
        setTouchable(Touchable.disabled);

        background = new Image(app.getAppController().getUiAtlas().findRegion("white"));
        background.setBounds(0, 0, getWidth(), getHeight());
        addActor(background);

        label = new ScaledLabel(text, app.getAppController().getWhiteStyle(), 0.15f, Touchable.disabled,
                getWidth(), getHeight(), Align.center, 0, 0);
        addActor(label);

        delimiter = new Image(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        delimiter.setSize(getWidth(), delimiter.getHeight() * 0.5f);
        delimiter.setColor(Color.GRAY);
        addActor(delimiter);
    }

    /**
     * Only the width changes.
     */
    public void resize(float width) {
        setWidth(width);
        background.setWidth(width);
        label.setWidth(width);
        delimiter.setWidth(width);
    }
}
