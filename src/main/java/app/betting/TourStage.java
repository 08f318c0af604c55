/*
 * Draws one marker of a tour progress track: a square icon showing the stage as current (state 0),
 * passed (state 1) or not passed (any other value), plus a text label. setStageState swaps the
 * icon's region using the same mapping, so a track can change state without rebuilding its
 * markers.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.CardGameApp;

public class TourStage extends Group {

    CardGameApp app;
    Image icon;

    public TourStage(float size, String text, int state, int align, boolean wrap) {
        setSize(size, size);
        app = (CardGameApp) Gdx.app.getApplicationListener();
        if (state == 0) {
            icon = new Image(app.getAppController().getUiAtlas().findRegion("icon_tour_stage_current"));
        }
        else if (state == 1) {
            icon = new Image(app.getAppController().getUiAtlas().findRegion("icon_tour_stage_passed"));
        }
        else {
            icon = new Image(app.getAppController().getUiAtlas().findRegion("icon_tour_stage_no_passed"));
        }
        icon.setBounds(0,0,size,size);
        addActor(icon);
        // Every label argument after the style scales with size: with size 100 they are 200, 10,
        // −50 and 100. The text scale is smaller on tablets, 0.08 against 0.12.
        ScaledLabel label = new ScaledLabel(text, app.getAppController().getWhiteStyle(),
                app.getMenuHandler().isTablet() ? 0.08f : 0.12f
                , Touchable.disabled, size*2f, size*.1f, align, -.5f*size, size);
        label.setWrap(wrap);
        addActor(label);
    }

    public void setStageState(int state) {
        // Resets any tint before switching the region, so each state shows in its own colours.
        icon.setColor(Color.WHITE);
        if (state == 0) {
            icon.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_tour_stage_current")));
        }
        else if (state == 1) {
            icon.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_tour_stage_passed")));
        }
        else {
            icon.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_tour_stage_no_passed")));
        }
    }
}
