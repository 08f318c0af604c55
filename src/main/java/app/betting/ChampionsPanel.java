/*
 * Builds a strip with a background bar, a gray divider along its top edge and three equal-width
 * tappable columns (gold, silver, bronze), each a label under a medal image. At construction, the
 * column matching game.tourHallScreen.prize shows its medal image and a red label. The other two
 * show the shared inactive image with white labels, and any value other than "silver" or "bronze"
 * selects gold. Tapping a column applies the same styling, stores the new prize back on
 * tourHallScreen and sends that hall's request over the game connection. resize only updates
 * widths and positions.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.CardGameApp;

public class ChampionsPanel extends Group {
    /**
     * Taken from the running application listener when the field initialises, so a CardGameApp
     * must already be running; every atlas region, text, style and the connection are reached
     * through it.
     */
    CardGameApp game = (CardGameApp) Gdx.app.getApplicationListener();
    Image topBar, divider;
    Group columns;
    /**
     * A single drawable instance that all three medal images switch to when they are not selected.
     */
    Drawable inactiveDrawable;
    public ChampionsPanel(float width, float height, float inY) {
        this.setBounds(0, inY, width, height);
        topBar=new Image(this.game.getAppController().getUiAtlas().findRegion("leaderboard_top_bar"));
        topBar.setSize(width, height);
        this.addActor(topBar);
        divider=new Image(this.game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        // Sits at y = height, just above the panel's own bounds, with half its texture's natural
        // height.
        divider.setBounds(0, height, width, divider.getHeight()*0.5f);
        divider.setColor(Color.GRAY);
        this.addActor(divider);
        columns = new Group();
        // Column strip width is 80% of the screen width rather than of the panel, centred in the
        // panel: panel 1000 and screen 1000 give width 800 at x = (1000 - 800) * 0.5 = 100; a
        // panel narrower than 80% of the screen gives a negative x.
        columns.setBounds((width-this.game.getAppController().getScreenWidth()*0.8f)*0.5f,0,this.game.getAppController().getScreenWidth()*0.8f,height);
        this.addActor(columns);
        inactiveDrawable = new TextureRegionDrawable(this.game.getAppController().getUiAtlas().findRegion("champ_inactive"));
        final Group goldGroup = new Group();
        // Each column is a third of the strip wide and 80% of its height, raised by a 10% margin:
        // a strip of 800×100 gives columns of 266.7×80 at y = 10.
        goldGroup.setSize(columns.getWidth()/3f,columns.getHeight()*0.8f);
        goldGroup.setPosition(0,columns.getHeight()*0.1f);
        final ScaledLabel goldLabel = new ScaledLabel(this.game.getTexts().translate("Gold"),this.game.getAppController().getRedStyle(),0.13f, Touchable.disabled, goldGroup.getWidth(),goldGroup.getHeight()*0.2f,1,0,0);
        goldGroup.addActor(goldLabel);
        final Drawable goldDrawable = new TextureRegionDrawable(this.game.getAppController().getUiAtlas().findRegion("champ_gold"));
        final Image goldImage = new Image(goldDrawable);
        // The medal is 90% of the column height and keeps the gold texture's aspect ratio; for a
        // column 80 high and a 120×100 texture it becomes 86.4×72. Placed at y = 16, its top
        // reaches 88, above the column's 80.
        float imgHeightTop = goldGroup.getHeight()*0.9f;
        float imgWidthTop = goldImage.getWidth()*imgHeightTop/goldImage.getHeight();
        goldImage.setSize(imgWidthTop,imgHeightTop);
        goldImage.setPosition((goldGroup.getWidth()-goldImage.getWidth())*0.5f,goldGroup.getHeight()*0.2f);
        goldGroup.addActor(goldImage);
        final Group silverGroup = new Group();
        silverGroup.setSize(columns.getWidth()/3f,columns.getHeight()*0.8f);
        silverGroup.setPosition(columns.getWidth()/3f,columns.getHeight()*0.1f);
        final ScaledLabel silverLabel = new ScaledLabel(this.game.getTexts().translate("Silver"),this.game.getAppController().getRedStyle(),0.13f, Touchable.disabled, silverGroup.getWidth(),silverGroup.getHeight()*0.2f,1,0,0);
        silverGroup.addActor(silverLabel);
        final Drawable silverDrawable = new TextureRegionDrawable(this.game.getAppController().getUiAtlas().findRegion("champ_silver"));
        final Image silverImage = new Image(silverDrawable);
        // Silver and bronze reuse the size derived from the gold texture, so all three medals
        // share one size whatever their own proportions.
        silverImage.setSize(imgWidthTop,imgHeightTop);
        silverImage.setPosition((silverGroup.getWidth()-silverImage.getWidth())*0.5f,silverGroup.getHeight()*0.2f);
        silverGroup.addActor(silverImage);
        final Group bronzeGroup = new Group();
        bronzeGroup.setSize(columns.getWidth()/3f,columns.getHeight()*0.8f);
        // The third column starts at two thirds of the strip width, after gold at 0 and silver at
        // one third.
        bronzeGroup.setPosition(columns.getWidth()*2/3f,columns.getHeight()*0.1f);
        final ScaledLabel bronzeLabel = new ScaledLabel(this.game.getTexts().translate("Bronze"),this.game.getAppController().getRedStyle(),0.13f, Touchable.disabled, bronzeGroup.getWidth(),bronzeGroup.getHeight()*0.2f,1,0,0);
        bronzeGroup.addActor(bronzeLabel);
        final Drawable bronzeDrawable = new TextureRegionDrawable(this.game.getAppController().getUiAtlas().findRegion("champ_bronze"));
        final Image bronzeImage = new Image(bronzeDrawable);
        bronzeImage.setSize(imgWidthTop,imgHeightTop);
        bronzeImage.setPosition((bronzeGroup.getWidth()-bronzeImage.getWidth())*0.5f,bronzeGroup.getHeight()*0.2f);
        bronzeGroup.addActor(bronzeImage);
        // highlight the currently selected hall, gold by default
        if (this.game.tourHallScreen.prize.equals("silver")){
            // prize is never null: TourHallScreen starts it at "gold" and sets it before building this panel.
            goldImage.setDrawable(inactiveDrawable);
            bronzeImage.setDrawable(inactiveDrawable);
            silverImage.setDrawable(silverDrawable);
            goldLabel.setStyle(this.game.getAppController().getWhiteStyle());
            bronzeLabel.setStyle(this.game.getAppController().getWhiteStyle());
            silverLabel.setStyle(this.game.getAppController().getRedStyle());
        } else if (this.game.tourHallScreen.prize.equals("bronze")){
            goldImage.setDrawable(inactiveDrawable);
            silverImage.setDrawable(inactiveDrawable);
            bronzeImage.setDrawable(bronzeDrawable);
            goldLabel.setStyle(this.game.getAppController().getWhiteStyle());
            bronzeLabel.setStyle(this.game.getAppController().getRedStyle());
            silverLabel.setStyle(this.game.getAppController().getWhiteStyle());
        } else {
            goldImage.setDrawable(goldDrawable);
            bronzeImage.setDrawable(inactiveDrawable);
            silverImage.setDrawable(inactiveDrawable);
            goldLabel.setStyle(this.game.getAppController().getRedStyle());
            bronzeLabel.setStyle(this.game.getAppController().getWhiteStyle());
            silverLabel.setStyle(this.game.getAppController().getWhiteStyle());
        }
        // Each touch listener repeats the matching constructor branch, so the two must change
        // together. Returning true keeps the rest of this touch for the group, and the restyle
        // happens on press, not release.
        goldGroup.addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                goldImage.setDrawable(goldDrawable);
                bronzeImage.setDrawable(inactiveDrawable);
                silverImage.setDrawable(inactiveDrawable);
                goldLabel.setStyle(game.getAppController().getRedStyle());
                bronzeLabel.setStyle(game.getAppController().getWhiteStyle());
                silverLabel.setStyle(game.getAppController().getWhiteStyle());
                // Written before the request goes out; because the constructor reads this field, a
                // panel built later starts on this hall.
                game.tourHallScreen.prize = "gold";
                // Sent on every press, including a press on the hall that is already selected.
                game.getConnection().sendCommand("tour_get_hall_gold");
                return true;
            }
        });
        silverGroup.addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                goldImage.setDrawable(inactiveDrawable);
                bronzeImage.setDrawable(inactiveDrawable);
                silverImage.setDrawable(silverDrawable);
                goldLabel.setStyle(game.getAppController().getWhiteStyle());
                bronzeLabel.setStyle(game.getAppController().getWhiteStyle());
                silverLabel.setStyle(game.getAppController().getRedStyle());
                game.tourHallScreen.prize = "silver";
                game.getConnection().sendCommand("tour_get_hall_silver");
                return true;
            }
        });
        bronzeGroup.addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                goldImage.setDrawable(inactiveDrawable);
                bronzeImage.setDrawable(bronzeDrawable);
                silverImage.setDrawable(inactiveDrawable);
                goldLabel.setStyle(game.getAppController().getWhiteStyle());
                bronzeLabel.setStyle(game.getAppController().getRedStyle());
                silverLabel.setStyle(game.getAppController().getWhiteStyle());
                game.tourHallScreen.prize = "bronze";
                game.getConnection().sendCommand("tour_get_hall_bronze");
                return true;
            }
        });
        // Columns are added only after their listeners are attached; the order of addition sets
        // draw order, with bronze drawn last.
        columns.addActor(goldGroup);
        columns.addActor(silverGroup);
        columns.addActor(bronzeGroup);
    }

    /**
     * Height is left unchanged. The background and divider take the new width but keep their
     * heights, and the columns keep the width fixed at construction from the screen width.
     */
    public void resize(float width, float height, float inY){
        this.setWidth(width);
        this.setPosition(0,inY);
        topBar.setWidth(width);
        divider.setWidth(width);
        // Only re-centres the strip: a new width of 1200 with an 800-wide strip gives x = (1200 -
        // 800) * 0.5 = 200.
        columns.setX((width-columns.getWidth())*0.5f);
    }

}
