/*
 * Builds one leaderboard entry as a scene2d Group from a JSON object. The row holds a hidden
 * highlight background, a centred name along the top, a lock icon on the left when locked, and a
 * square avatar near the right. A strip of rule icons sits just left of the avatar, and a
 * left-hand info group shows a bet amount, a count/place text, a person icon and a crown.
 * setHighlighted shows the background and swaps the avatar drawable, update replaces the name and
 * count text, and resize moves the width-dependent actors.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import com.pelmelin.CardGameApp;

import org.json.JSONObject;

public class PlayerRow extends Group {
    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();

    Image delimiter;
    Image avatar;
    float iconSize;
    Image deckIcon;
    Image transferIcon;
    Image neighborIcon;
    Image banditIcon;
    Image drawIcon;
    Image fastIcon;
    Image lockIcon;
    ScaledLabel nameLabel;
    Group infoGroup;
    ScaledLabel pointsLabel;
    Image crownIcon;
    Image placeIcon;
    int place;
    int cardCount;
    int trophies;
    String playerName;
    TextureRegionDrawable normalDrawable;
    TextureRegionDrawable highlightDrawable;
    Image highlight;

    float fontScale;

    /**
     * avatar and highlight are the two avatar drawables that setHighlighted switches between; the
     * highlight background actor itself uses the app's background region.
     */
    public PlayerRow(float width, float height, float fontScale, JSONObject userJson, boolean locked, TextureRegionDrawable avatar, TextureRegionDrawable highlight) {
        this.normalDrawable = avatar;
        this.highlightDrawable = highlight;
        this.fontScale = fontScale;
        setBounds(0, 0, width, height);

        // optInt gives 0 for a missing key, so a row without these fields starts with cardCount 0
        // and a hidden crown.
        place = userJson.optInt("p");
        cardCount = userJson.optInt("cp");
        trophies = userJson.optInt("pc");
        playerName = userJson.optString("name");

        this.highlight = new Image(app.getAppController().getBackground());
        this.highlight.setSize(width, height);
        this.highlight.setVisible(false);
        addActor(this.highlight);

        nameLabel = new ScaledLabel(userJson.optString("name"), app.getAppController().getWhiteStyle(),
                fontScale, Touchable.disabled,
                width * 0.9f, height * 0.3f,
                Align.center, width * 0.05f, height * 0.7f);
        // Shrink a long name to fit; below 14px height keep it readable and ellipsize instead
        if (nameLabel.getMinWidth() > nameLabel.getWidth()) {
            // Scales by the ratio of available to needed width; for example, a 180-wide label
            // whose text needs 240 is scaled by 0.75.
            nameLabel.setFontScale(nameLabel.getFontScaleX() * ((nameLabel.getWidth() / nameLabel.getMinWidth())));
            if (nameLabel.getMinHeight() < 14) {
                // Scales back up so the text is 14 high again, for example ×1.4 from a minimum
                // height of 10; the text then overflows and ellipsis trims it.
                nameLabel.setFontScale(nameLabel.getFontScaleX() * (14 / nameLabel.getMinHeight()));
                nameLabel.setEllipsis(true);
            }
        }
        addActor(nameLabel);

        delimiter = new Image(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        // With no position set, the delimiter lies along the row's bottom edge at its atlas
        // height.
        delimiter.setWidth(getWidth());
        addActor(delimiter);

        lockIcon = new Image(app.getAppController().getUiAtlas().findRegion("game_icon_lock"));
        // The lock icon is always created, because its width also sets the info group's x offset.
        // It is only added when locked, so the info group leaves the same gap either way.
        lockIcon.setBounds(app.getAppController().getRowHeight() * 0.1f, 0.35f * height,
                height * 0.3f, height * 0.3f);
        if (locked)
            addActor(lockIcon);

        this.avatar = new Image(avatar);
        // A rowHeight square whose left edge is 1.5 rowHeights from the right, centred vertically;
        // resize recomputes the same x.
        this.avatar.setBounds(getWidth() - app.getAppController().getRowHeight() * 1.5f,
                (getHeight() - app.getAppController().getRowHeight()) * 0.5f,
                app.getAppController().getRowHeight(), app.getAppController().getRowHeight());

        addActor(this.avatar);

        float iconsX = getWidth() - app.getAppController().getRowHeight() * 1.5f;
        // Icons are 48% of the row height but at most 6.5% of its width; for example, a 100-high,
        // 600-wide row gives 48, capped to 39.
        iconSize = height * 0.48f;
        if (iconSize > getWidth() * 0.065f)
            iconSize = getWidth() * 0.065f;

        // Only 24 and 36 have their own icons; any other deck value, including a missing one read
        // as 0, shows the 52 icon.
        if (userJson.optInt("deck") == 24) {
            deckIcon = new Image(app.getAppController().getUiAtlas().findRegion("game_icon_24_"));
        } else if (userJson.optInt("deck") == 36) {
            deckIcon = new Image(app.getAppController().getUiAtlas().findRegion("game_icon_36_"));
        } else {
            deckIcon = new Image(app.getAppController().getUiAtlas().findRegion("game_icon_52_"));
        }

        // The rule icons are placed leftwards from iconsX in multiples of iconSize, so the draw
        // icon ends exactly at the avatar's left edge.
        deckIcon.setBounds(iconsX - iconSize * 4.8f, (height - iconSize) * 0.5f,
                iconSize, iconSize);
        addActor(deckIcon);

        // Each flag picks one of two atlas regions; a missing flag reads as false through
        // optBoolean.
        transferIcon = new Image(app.getAppController().getUiAtlas().findRegion(
                userJson.optBoolean("sw")?"game_icon_perevodnoi_durak":"game_icon_podkidnoi_durak"));
        transferIcon.setBounds(iconsX - iconSize * 4, (height - iconSize) * 0.5f,
                iconSize, iconSize);
        addActor(transferIcon);

        neighborIcon = new Image(app.getAppController().getUiAtlas().findRegion(
                userJson.optBoolean("nb")?"game_icon_podkidivanie_po_sosednim":"game_icon_podkidivanie_ot_vseh"));
        neighborIcon.setBounds(iconsX - iconSize * 3, (height - iconSize) * 0.5f,
                iconSize, iconSize);
        addActor(neighborIcon);

        banditIcon = new Image(app.getAppController().getUiAtlas().findRegion(
                userJson.optBoolean("ch")?"game_icon_bandit":"game_icon_chestnaia_igra"));
        banditIcon.setBounds(iconsX - iconSize * 2, (height - iconSize) * 0.5f,
                iconSize, iconSize);
        addActor(banditIcon);

        drawIcon = new Image(app.getAppController().getUiAtlas().findRegion(
                userJson.optBoolean("dr")?"game_icon_nichya_on":"game_icon_nichya_off"));
        drawIcon.setBounds(iconsX - iconSize, (height - iconSize) * 0.5f,
                iconSize, iconSize);
        addActor(drawIcon);



        infoGroup = new Group();
        // The info group is a column 14% of the row width for the bet text, plus room for about
        // 2.8 icons, and is one icon tall.
        infoGroup.setSize(getWidth() * 0.14f + iconSize * 2.8f, iconSize);
        // The bet text is right-aligned in that column, so it ends where the dollar icon begins.
        ScaledLabel betLabel = new ScaledLabel("" + app.formatCompactNumber(userJson.optLong("bet")),
                app.getAppController().getWhiteStyle(), fontScale * 1.1f, Touchable.disabled,
                getWidth() * 0.14f, height * 0.3f,
                Align.right, 0, height * 0.04f);
        infoGroup.addActor(betLabel);
        Image dollarIcon = new Image(app.getAppController().getUiAtlas().findRegion("game_icon_dollar"));
        dollarIcon.setBounds(getWidth() * 0.14f, 0, iconSize, iconSize);
        infoGroup.addActor(dollarIcon);
        // Starts with the same p value stored in place. Its label box is narrow, so the icon after
        // it is positioned from the text's minimum width, not from the box.
        pointsLabel = new ScaledLabel(String.valueOf(userJson.optInt("p")),
                app.getAppController().getWhiteStyle(), fontScale * 1.1f, Touchable.disabled,
                dollarIcon.getWidth() * 0.4f, height * 0.3f,
                Align.left, dollarIcon.getRight() + iconSize * 0.2f, betLabel.getY());
        infoGroup.addActor(pointsLabel);
        if (cardCount > 0) {
            // With a positive cardCount the text becomes count/place; for example, 3 and 12 give
            // 3/12. This runs before the person icon is placed, so the icon follows the longer
            // text.
            pointsLabel.setText(cardCount+"/"+pointsLabel.getText());
        }
        placeIcon = new Image(app.getAppController().getUiAtlas().findRegion("game_icon_man"));
        placeIcon.setBounds(pointsLabel.getX() + pointsLabel.getMinWidth(), 0, iconSize, iconSize);
        infoGroup.addActor(placeIcon);
        crownIcon = new Image(app.getAppController().getUiAtlas().findRegion("crown_small"));
        // The crown overlaps the person icon's upper right: half its size, starting 15% in from
        // its right edge and 20% up.
        crownIcon.setBounds(placeIcon.getRight() - placeIcon.getWidth() * 0.15f, placeIcon.getY() + placeIcon.getHeight() * 0.2f,
                placeIcon.getHeight() * 0.5f, placeIcon.getHeight() * 0.5f);
        crownIcon.setVisible(trophies > 0);
        infoGroup.addActor(crownIcon);

        fastIcon = new Image(app.getAppController().getUiAtlas().findRegion("game_icon_speed_fast"));
        fastIcon.setBounds(iconsX - iconSize * 5.7f, (height - iconSize) * 0.5f,
                iconSize, iconSize);
        fastIcon.setVisible(userJson.optBoolean("fast"));
        addActor(fastIcon);

        infoGroup.setPosition(app.getAppController().getRowHeight() * 0.1f + lockIcon.getWidth(), (height - iconSize) * 0.5f);
        addActor(infoGroup);
    }

    /**
     * Changes only the avatar drawable and the background's visibility; the other actors keep
     * their look.
     */
    public void setHighlighted(boolean highlighted) {
        avatar.setDrawable(highlighted?highlightDrawable:normalDrawable);
        highlight.setVisible(highlighted);
    }

    public void update(int cardCount, int place, int trophies, String playerName) {
        this.cardCount = cardCount;
        this.place = place;
        this.trophies = trophies;
        this.playerName = playerName;
        // The old label is removed and a new one is built with the constructor's sizing rule, so
        // the shrink factor is computed again from the unscaled font. The new label is added last
        // and drawn above the other children.
        nameLabel.remove();
        nameLabel = new ScaledLabel(playerName, app.getAppController().getWhiteStyle(),
                fontScale, Touchable.disabled,
                getWidth() * 0.9f, getHeight() * 0.3f,
                Align.center, getWidth() * 0.05f, getHeight() * 0.7f);
        if (nameLabel.getMinWidth() > nameLabel.getWidth()) {
            nameLabel.setFontScale(nameLabel.getFontScaleX() * ((nameLabel.getWidth() / nameLabel.getMinWidth())));
            if (nameLabel.getMinHeight() < 14) {
                nameLabel.setFontScale(nameLabel.getFontScaleX() * (14 / nameLabel.getMinHeight()));
                nameLabel.setEllipsis(true);
            }
        }
        addActor(nameLabel);
        // When cardCount is 0, the points text and icon positions stay as they were; only the
        // crown's visibility is always refreshed.
        if (cardCount > 0) {
            pointsLabel.setText(cardCount+"/"+place);
            placeIcon.setX(pointsLabel.getX() + pointsLabel.getMinWidth());
            crownIcon.setX(placeIcon.getRight() - placeIcon.getWidth() * 0.15f);
        }
        crownIcon.setVisible(trophies > 0);
    }

    /**
     * Only horizontal positions follow the new width. iconSize keeps the cap computed from the
     * construction width, and the name keeps its font scale, y and height.
     */
    public void resize(float width) {
        setWidth(width);
        highlight.setWidth(width);
        delimiter.setWidth(width);
        float iconsX = getWidth() - app.getAppController().getRowHeight() * 1.5f;
        avatar.setX(iconsX);
        fastIcon.setX(iconsX - iconSize * 5.7f);
        deckIcon.setX(iconsX - iconSize * 4.8f);
        transferIcon.setX(iconsX - iconSize * 4);
        neighborIcon.setX(iconsX - iconSize * 3);
        banditIcon.setX(iconsX - iconSize * 2);
        drawIcon.setX(iconsX - iconSize);
        nameLabel.setBounds(width * 0.05f, nameLabel.getY(), width * 0.9f, nameLabel.getHeight());
        infoGroup.setX(app.getAppController().getRowHeight() * 0.1f + lockIcon.getWidth());
    }

    /**
     * Builds the same row, then attaches the given click listener.
     */
    public PlayerRow(float width, float height, float fontScale, JSONObject userJson,
                     boolean locked, TextureRegionDrawable avatar, TextureRegionDrawable highlight,
                     ClickListener listener) {
        this(width, height, fontScale, userJson, locked, avatar, highlight);
        addListener(listener);
    }

    public int getTrophies() {
        return trophies;
    }

    public void setDelimiterVisible(boolean visible) {
        delimiter.setVisible(visible);
    }
}
