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

/**
 * Gold, silver and bronze tabs of the hall of fame screen, laid out as ChampionsPanel lays out the
 * tournament hall tabs. The tab of the hall screen's category is lit; a tap lights its tab, sets
 * the category (the screen keeps only replies of that type) and asks for that hall.
 */
public class TabBar extends Group {
    CardGameApp game = (CardGameApp) Gdx.app.getApplicationListener();
    Image topBar, divider;
    Group columns;
    /**
     * One drawable is shared by every tab that is not selected.
     */
    Drawable inactiveDrawable;
    final String[] categories = {"gold", "silver", "bronze"};
    final String[] titles = {"Gold", "Silver", "Bronze"};
    final Image[] images = new Image[3];
    final Drawable[] drawables = new Drawable[3];
    final ScaledLabel[] labels = new ScaledLabel[3];

    public TabBar(float width, float height, float inY) {
        this.setBounds(0, inY, width, height);
        topBar = new Image(game.getAppController().getUiAtlas().findRegion("leaderboard_top_bar"));
        topBar.setSize(width, height);
        this.addActor(topBar);
        divider = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        // Sits on the bar's top edge at half the region's height.
        divider.setBounds(0, height, width, divider.getHeight() * 0.5f);
        divider.setColor(Color.GRAY);
        this.addActor(divider);
        columns = new Group();
        // 80% of the screen width, centred in the bar.
        columns.setBounds((width - game.getAppController().getScreenWidth() * 0.8f) * 0.5f, 0, game.getAppController().getScreenWidth() * 0.8f, height);
        this.addActor(columns);
        inactiveDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("champ_inactive"));
        float imgHeight = 0, imgWidth = 0;
        for (int i = 0; i < 3; i++) {
            final int index = i;
            Group tab = new Group();
            tab.setSize(columns.getWidth() / 3f, columns.getHeight() * 0.8f);
            tab.setPosition(columns.getWidth() * i / 3f, columns.getHeight() * 0.1f);
            // The label fills the bottom 20% of the tab and takes no touches, so taps reach the tab.
            labels[i] = new ScaledLabel(game.getTexts().translate(titles[i]), game.getAppController().getWhiteStyle(), 0.13f,
                    Touchable.disabled, tab.getWidth(), tab.getHeight() * 0.2f, 1, 0, 0);
            tab.addActor(labels[i]);
            drawables[i] = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("champ_" + categories[i]));
            images[i] = new Image(drawables[i]);
            if (i == 0) {
                // Every tab takes the gold picture's size, 90% of the tab height.
                imgHeight = tab.getHeight() * 0.9f;
                imgWidth = images[i].getWidth() * imgHeight / images[i].getHeight();
            }
            images[i].setSize(imgWidth, imgHeight);
            images[i].setPosition((tab.getWidth() - imgWidth) * 0.5f, tab.getHeight() * 0.2f);
            tab.addActor(images[i]);
            tab.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    select(index);
                    game.leaderboardScreen.category = categories[index];
                    game.getConnection().sendCommand("get_hall_" + categories[index]);
                    return true;
                }
            });
            columns.addActor(tab);
        }
        // Any category other than silver or bronze shows gold as selected.
        int selected = 0;
        for (int i = 1; i < 3; i++) {
            if (categories[i].equals(game.leaderboardScreen.category))
                selected = i;
        }
        select(selected);
    }

    void select(int index) {
        for (int i = 0; i < 3; i++) {
            images[i].setDrawable(i == index ? drawables[i] : inactiveDrawable);
            labels[i].setStyle(i == index ? game.getAppController().getRedStyle() : game.getAppController().getWhiteStyle());
        }
        Gdx.graphics.requestRendering();
    }

    /**
     * Only the width and the position change; the tabs are recentred.
     */
    public void resize(float width, float height, float inY) {
        this.setWidth(width);
        this.setPosition(0, inY);
        topBar.setWidth(width);
        divider.setWidth(width);
        columns.setX((width - columns.getWidth()) * 0.5f);
    }
}
