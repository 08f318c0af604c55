/*
 * Full-screen scene2d group showing one player's profile panel: avatar with streak glow and frame,
 * name, season and total stats, championship cups, a tag, a scrolling column of achievement and
 * collection icons, and two action labels at the bottom. The constructor lays everything out once
 * as fractions of the centred panel group fr. Callers then pick a mode with showOwnProfile,
 * showNamedUserActions, showStrangerActions or hidePanel, which clear the previous user's text and
 * rebind the action labels, and they fill data through setStats, setChampCounts, fillAchievements,
 * setFrame and the other setters. userId is shared state: updateTag compares it with the
 * connection's id, and the close paths in this class set it to -1 before removing the group.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import com.pelmelin.CardGameApp;
import com.pelmelin.utils.UserDetailPanel;
import app.model.Friend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileDialog extends Group {
    /**
     * Id of the shown user. updateTag reads it and no show method assigns it, so callers set it
     * before showing a profile; closing through this class's listeners sets it to -1.
     */
    public long userId;
    /**
     * Detail panel opened by clicking the tag group. Once set, it changes which outside clicks
     * close the dialog and receives resize calls.
     */
    public UserDetailPanel t;

    /**
     * Popups opened from collection icons; kept only so resize can forward the new screen size to
     * them.
     */
    SmileyCollectionPopup smileDialog;
    CardCollectionPopup shirtDialog;

    CardGameApp app;
    Image overlayImage;
    /**
     * Panel group sized exactly to the overlay. Every child's bounds are in its coordinates, so
     * resize only has to move this group.
     */
    Group fr;
    Button cancelButton;
    public Image skillProgressPanel;
    public Image avatarImage;
    public Image streakGlow;
    public Image avatarBorder;

    public Image pf3;
    public Image starTitle;
    public Group frameGroup;
    Image goblet;
    Image bill;
    Image star;

    Label gobletLabel;
    Label billLabel;
    Label starLabel;

    Label cd1;
    Label cd2;
    Label cd3;
    Label cd4;

    Group lvlg;
    public ScaledLabel lvl;

    Image goldChamp;
    Image silverChamp;
    Image bronzeChamp;
    Label goldL;
    Label silverL;
    Label bronzeL;

    Label tf8;
    Label tf9;
    Table table1;
    Table table2;
    Table table3;
    ScrollPane scrollPane;
    /**
     * Textures created by fillAchievements through track; all are disposed at the start of the
     * next fillAchievements call.
     */
    private final Array<Texture> loadedTextures = new Array<Texture>();

    public UserProfileDialog() {
        // The app comes from the running application listener, so the dialog can only be built
        // once the CardGameApp is up.
        this.app = (CardGameApp) Gdx.app.getApplicationListener();
        this.setBounds(0,0,app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
        this.overlayImage = new Image(app.getAppController().getUiAtlas().findRegion("overlay_user"));
        float w2 = app.getAppController().getBaseSize();
        // The height is 95% of the base size and the width keeps the atlas region's aspect ratio:
        // a base of 1000 and a region twice as tall as wide give 475 by 950.
        this.overlayImage.setSize(w2*  0.95f*(overlayImage.getWidth()/overlayImage.getHeight()), w2*  0.95f);
        this.fr = new Group();
        // Centres the panel on screen; the overlay has the same size as fr, so the overlay sizes
        // are the panel sizes.
        this.fr.setBounds((app.getAppController().getScreenWidth()-overlayImage.getWidth())*0.5f, (app.getAppController().getScreenHeight() - overlayImage.getHeight())*0.5f, this.overlayImage.getWidth(), overlayImage.getHeight());
        this.fr.addActor(overlayImage);

        // a click outside the panel (and below an open detail panel) closes the dialog
        this.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                // x and y are in this full-screen group's space, the same space fr's bounds are
                // in, so clicks that land on the panel itself never close it.
                if (x<fr.getX() || x > fr.getRight() || y < fr.getY() || y > fr.getTop()) {
                    if (t != null) {
                        // With a detail panel present, only clicks below its bottom edge close the
                        // dialog, so clicks beside or on the detail panel leave it open.
                        if (y < t.getY()) {
                            avatarImage.setName("default");
                            userId = -1;
                            remove();
                        }
                    } else {
                        avatarImage.setName("default");
                        userId = -1;
                        remove();
                    }
                }
            }
        });

        this.cancelButton = new Button(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("game_button_cancel")), new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("game_button_cancel_press")));
        // All sizes and positions here are fractions of fr, so the whole layout scales with the
        // base size used for the overlay.
        this.cancelButton.setSize(fr.getWidth()*58/491, fr.getHeight()*58/551);
        this.cancelButton.setPosition(fr.getWidth()*35/480,fr.getHeight()*173/204f);
        this.cancelButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(app.getSoundBank().sfxEnabled) {
                    app.getSoundBank().button.play();
                }
                avatarImage.setName("default");
                userId = -1;
                remove();
            }
        });
        this.fr.addActor(this.cancelButton);
        this.skillProgressPanel = new Image(app.getAppController().getUiAtlas().findRegion("progress"));
        this.skillProgressPanel.setSize(cancelButton.getWidth()*0.8f,cancelButton.getWidth()*0.8f);
        // The progress image is a square 0.8 of the cancel button's width, placed directly under
        // the button.
        this.skillProgressPanel.setPosition(this.cancelButton.getX(),this.cancelButton.getY() - this.skillProgressPanel.getHeight());
        this.fr.addActor(this.skillProgressPanel);
        this.avatarImage = new Image(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("ava_default")));
        this.avatarImage.setSize(fr.getWidth()*301/ 960f, fr.getHeight()*301/ 1020f);
        this.avatarImage.setPosition(fr.getWidth()*127/960f, fr.getHeight()*286/ 510f);

        this.streakGlow = new Image(app.getAppController().getUiAtlas().findRegion("pw_light_7_"));
        // The glow is a square 0.8 of the avatar width, shifted by a fixed fraction of its own
        // size from the avatar's top-right corner.
        this.streakGlow.setSize(avatarImage.getWidth()*0.8f,avatarImage.getWidth()*0.8f);
        this.streakGlow.setPosition(
                avatarImage.getRight() - streakGlow.getWidth()*0.64453125f,
                avatarImage.getTop() - streakGlow.getHeight()*0.64453125f
        );
        this.streakGlow.setVisible(false);
        // Added before the avatar image, so the avatar is drawn over the glow.
        this.fr.addActor(streakGlow);

        this.fr.addActor(this.avatarImage);

        this.avatarBorder = new Image(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("ava_default")));
        // The border is 40/33 of the avatar and shifted by 7/80 of its own size, which is 7/80
        // times 40/33, or 7/66, of the avatar: exactly half of the extra 7/33, so the border stays
        // centred on the avatar.
        this.avatarBorder.setSize(avatarImage.getWidth()*40f/33f, avatarImage.getHeight()*40f/33f);
        this.avatarBorder.setPosition(avatarImage.getX() - avatarBorder.getWidth()*7f/80f, avatarImage.getY() - avatarBorder.getHeight()*7f/80f);
        this.avatarBorder.setVisible(false);
        this.fr.addActor(this.avatarBorder);

        this.pf3 = new Image(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("ava_default")));
        // pf3 takes the border's bounds, so the two overlays coincide; both stay hidden until a
        // caller shows them.
        this.pf3.setBounds(avatarBorder.getX(), avatarBorder.getY(), avatarBorder.getWidth(), avatarBorder.getHeight());
        this.pf3.setVisible(false);
        this.fr.addActor(this.pf3);

        this.tf8 = new Label("",this.app.getAppController().getWhiteStyle());
        // The name label runs from the cancel button's right edge and leaves the same margin on
        // the right: a panel 500 wide with the button ending at 100 gives a label 300 wide from x
        // 100, centred, with long names cut by ellipsis.
        this.tf8.setBounds(this.cancelButton.getRight(), this.fr.getHeight() - this.fr.getHeight()*29/255f, fr.getWidth() - this.cancelButton.getRight()*2, this.fr.getHeight()*35/510f);
        this.tf8.setAlignment(Align.center);
        this.tf8.setEllipsis(true);
        this.tf8.setFontScale(app.getTextStyles().fontScale*0.16f);
        this.fr.addActor(this.tf8);

        this.starTitle = new Image(app.getAppController().getUiAtlas().findRegion("crown_small"));
        // A square one tenth of the avatar height, sitting just above the avatar's top-right
        // corner.
        this.starTitle.setBounds(this.avatarImage.getRight() - avatarImage.getHeight()*0.1f, this.avatarImage.getTop(), this.avatarImage.getHeight()*0.1f, avatarImage.getHeight()*0.1f);
        this.starTitle.setVisible(false);
        this.fr.addActor(starTitle);

        this.frameGroup = new Group();
        // The frame group is anchored to the avatar's top-right corner and scaled by the app's
        // frame ratios; setFrame later copies these bounds onto each new frame.
        this.frameGroup.setBounds(avatarImage.getRight() - app.frameWidthRatio *avatarImage.getWidth(), avatarImage.getTop()-app.frameHeightRatio *avatarImage.getHeight(), app.frameWidthRatio *avatarImage.getWidth(), app.frameHeightRatio *avatarImage.getHeight());
        this.fr.addActor(frameGroup);

        // h2 is the height of one stat row; the goblet, bill and star icons are stacked at
        // multiples of it.
        float h2 = fr.getHeight()*0.06f;

        this.goblet = new Image(app.getAppController().getUiAtlas().findRegion("icon_goblet"));
        this.goblet.setBounds(fr.getWidth()*25f/320f, fr.getHeight()*90f/510f, h2, h2);
        this.fr.addActor(this.goblet);

        this.bill = new Image(app.getAppController().getUiAtlas().findRegion("dollar"));
        this.bill.setBounds(goblet.getX(), goblet.getY()+h2, h2, h2);
        this.fr.addActor(this.bill);

        this.star = new Image(app.getAppController().getUiAtlas().findRegion("star"));
        this.star.setBounds(goblet.getX(), goblet.getY()+h2*2, h2, h2);
        this.fr.addActor(this.star);

        // hd is half the width between the icons' right edge and a fixed line across the panel,
        // giving two stat columns: season values start at the icons and totals start hd further
        // right.
        float hd = (fr.getWidth()*241/480f - goblet.getRight())*0.5f;

        this.gobletLabel = new Label("123456",this.app.getAppController().getWhiteStyle());
        this.gobletLabel.setBounds(this.goblet.getRight(), this.goblet.getY(), hd*0.9f, h2);
        this.gobletLabel.setAlignment(Align.right);
        this.gobletLabel.setFontScale(app.getTextStyles().fontScale*0.12f);
        this.fr.addActor(this.gobletLabel);

        this.billLabel = new Label("123456",this.app.getAppController().getWhiteStyle());
        this.billLabel.setBounds(this.goblet.getRight(), this.bill.getY(), hd*0.9f, h2);
        this.billLabel.setAlignment(Align.right);
        this.billLabel.setFontScale(app.getTextStyles().fontScale*0.12f);
        this.fr.addActor(this.billLabel);

        this.starLabel = new Label("123456",this.app.getAppController().getWhiteStyle());
        this.starLabel.setBounds(this.goblet.getRight(), this.star.getY(), hd*0.9f, h2);
        this.starLabel.setAlignment(Align.right);
        this.starLabel.setFontScale(app.getTextStyles().fontScale*0.12f);
        this.fr.addActor(this.starLabel);

        this.cd1 = new Label(app.getTexts().translate("In season"),this.app.getAppController().getWhiteStyle());
        this.cd1.setBounds(this.star.getRight(), this.star.getTop(), hd*0.9f, h2);
        this.cd1.setAlignment(Align.right);
        this.cd1.setFontScale(app.getTextStyles().fontScale*0.12f);
        // Translations wider than the column drop from a 0.12 to a 0.1 share of the font scale;
        // refreshLabels repeats this check after a text change.
        if (cd1.getMinWidth()>cd1.getWidth()) {
            cd1.setFontScale(app.getTextStyles().fontScale*0.1f);
        }
        this.fr.addActor(this.cd1);

        this.cd2 = new Label("123456",this.app.getAppController().getWhiteStyle());
        this.cd2.setBounds(this.goblet.getRight()+hd, this.goblet.getY(), hd*0.9f, h2);
        this.cd2.setAlignment(Align.right);
        this.cd2.setFontScale(app.getTextStyles().fontScale*0.12f);
        this.fr.addActor(this.cd2);

        this.cd3 = new Label("123456",this.app.getAppController().getWhiteStyle());
        this.cd3.setBounds(this.goblet.getRight()+hd, this.bill.getY(), hd*0.9f, h2);
        this.cd3.setAlignment(Align.right);
        this.cd3.setFontScale(app.getTextStyles().fontScale*0.12f);
        this.fr.addActor(this.cd3);

        this.cd4 = new Label("123456",this.app.getAppController().getWhiteStyle());
        this.cd4.setBounds(this.goblet.getRight()+hd, this.star.getY(), hd*0.9f, h2);
        this.cd4.setAlignment(Align.right);
        this.cd4.setFontScale(app.getTextStyles().fontScale*0.12f);
        this.fr.addActor(this.cd4);

        this.totalLabel = new Label(app.getTexts().translate("Total"),this.app.getAppController().getWhiteStyle());
        // Header for the total column, placed above the star row like cd1 is for the season
        // column.
        this.totalLabel.setBounds(this.star.getRight()+hd, this.star.getTop(), hd*0.9f, h2);
        this.totalLabel.setAlignment(Align.right);
        this.totalLabel.setFontScale(app.getTextStyles().fontScale*0.12f);
        this.fr.addActor(this.totalLabel);

        this.lvlg = new Group();

        // With gap the distance from totalLabel's top to the border's bottom, the tag group starts
        // one gap below totalLabel's top and is four gaps tall; it is twice the border's width and
        // starts half a border to its left, so it stays centred under the avatar.
        this.lvlg.setBounds(this.avatarBorder.getX() - this.avatarBorder.getWidth()*0.5f, this.totalLabel.getTop() - (this.avatarBorder.getY()-this.totalLabel.getTop()),
                this.avatarBorder.getWidth()*2f, (this.avatarBorder.getY()-this.totalLabel.getTop())*4f);

        String str = app.getTexts().translate("Add tag");
        this.lvl = new ScaledLabel(str, app.getAppController().getRedStyle(), 0.12f, Touchable.disabled,
                this.avatarBorder.getWidth(), this.avatarBorder.getY()-this.totalLabel.getTop(), Align.top,
                this.avatarBorder.getWidth()*0.5f, this.avatarBorder.getY()-this.totalLabel.getTop());

        this.lvl.setEllipsis(true);

        this.lvlg.addActor(this.lvl);

        // Each click builds a fresh detail panel for the current userId and adds it to this
        // full-screen group, not to fr, replacing the reference in t.
        this.lvlg.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                t = new UserDetailPanel(userId);
                addActor(t);
            }
        });
        this.fr.addActor(this.lvlg);

        // Cups are squares that fill the gap above totalLabel minus the tag text's height; step
        // splits the row from the goblet's left edge to totalLabel's right edge into three equal
        // parts.
        float size = this.avatarBorder.getY() - this.totalLabel.getTop() - this.lvl.getMinHeight();
        float step = (this.totalLabel.getRight() - this.goblet.getX())/3f;

        this.bronzeChamp = new Image(app.getAppController().getUiAtlas().findRegion("champ_bronze"));
        // Cups are right-aligned within each third: bronze ends at totalLabel's right, silver one
        // step earlier, gold two steps earlier.
        this.bronzeChamp.setBounds(this.totalLabel.getRight()-size, this.totalLabel.getTop(), size, size);
        this.fr.addActor(this.bronzeChamp);

        this.silverChamp = new Image(app.getAppController().getUiAtlas().findRegion("champ_silver"));
        this.silverChamp.setBounds(this.totalLabel.getRight()-step-size, this.totalLabel.getTop(), size, size);
        this.fr.addActor(this.silverChamp);

        this.goldChamp = new Image(app.getAppController().getUiAtlas().findRegion("champ_gold"));
        this.goldChamp.setBounds(this.totalLabel.getRight()-2f*step-size, this.totalLabel.getTop(), size, size);
        this.fr.addActor(this.goldChamp);

        // hd1 is the free width left of each cup, and each count label sits in that gap with 15%
        // margins. For a row from 100 to 400, step is 100; with cups 40 wide, gold starts at 160,
        // silver at 260 and bronze at 360, and goldL spans 109 to 151.
        float hd1 = step - size;
        this.bronzeL = new Label("0",this.app.getAppController().getWhiteStyle());
        this.bronzeL.setBounds(this.silverChamp.getRight()+hd1*0.15f, this.bronzeChamp.getY(), hd1*0.7f, size);
        this.bronzeL.setAlignment(Align.right);
        this.bronzeL.setFontScale(app.getTextStyles().fontScale*0.12f);
        this.fr.addActor(this.bronzeL);

        this.silverL = new Label("0",this.app.getAppController().getWhiteStyle());
        this.silverL.setBounds(this.goldChamp.getRight()+hd1*0.15f, this.silverChamp.getY(), hd1*0.7f, size);
        this.silverL.setAlignment(Align.right);
        this.silverL.setFontScale(app.getTextStyles().fontScale*0.12f);
        this.fr.addActor(this.silverL);

        this.goldL = new Label("0",this.app.getAppController().getWhiteStyle());
        this.goldL.setBounds(this.goblet.getX()+hd1*0.15f, this.goldChamp.getY(), hd1*0.7f, size);
        this.goldL.setAlignment(Align.right);
        this.goldL.setFontScale(app.getTextStyles().fontScale*0.12f);
        this.fr.addActor(this.goldL);

        // Cups and counts stay hidden until setChampCounts shows them.
        this.goldChamp.setVisible(false);
        this.goldL.setVisible(false);
        this.silverChamp.setVisible(false);
        this.silverL.setVisible(false);
        this.bronzeChamp.setVisible(false);
        this.bronzeL.setVisible(false);

        this.tf9 = new Label(app.getTexts().translate("Complain"),this.app.getAppController().getWhiteStyle());
        this.tf10 = new Label(app.getTexts().translate("toFriends"),this.app.getAppController().getWhiteStyle());
        this.tf9.setFontScale(0.75f);
        this.tf9.setWidth(fr.getWidth()*0.5f);
        // Both action labels are half the panel wide near its bottom: tf10 starts at 3% of the
        // width on the left and tf9 at 47% on the right.
        this.tf9.setPosition(fr.getWidth()*0.47f, fr.getHeight()*0.1f - this.tf9.getHeight()*0.5f + this.tf9.getMinHeight()*0.2f);
        this.tf9.setAlignment(Align.center);
        this.fr.addActor(this.tf9);

        this.tf10.setFontScale(0.75f);
        this.tf10.setWidth(fr.getWidth()*0.5f);
        this.tf10.setPosition(fr.getWidth()*0.03f, fr.getHeight()*0.1f - this.tf10.getHeight()*0.5f + this.tf10.getMinHeight()*0.2f);
        this.tf10.setAlignment(Align.center);
        // Both action labels get one shared scale so they match. The tf10 check runs after the tf9
        // check, so when both overflow, the tf10-derived scale wins. The new scale makes the
        // overflowing label span 40% of the panel: panel 500 and min width 250 give 0.8.
        // The current scale is a factor: at scale 0.75 the same label gives 0.6.
        if (this.tf9.getMinWidth()>this.tf9.getWidth()){
            float fontScaleX = fr.getWidth()*0.4f/this.tf9.getMinWidth();
            fontScaleX *= this.tf9.getFontScaleX();
            this.tf9.setFontScale(fontScaleX);
            this.tf10.setFontScale(fontScaleX);
        }
        if (this.tf10.getMinWidth()>this.tf10.getWidth()){
            float fontScaleX = fr.getWidth()*0.4f/this.tf10.getMinWidth();
            fontScaleX *= this.tf10.getFontScaleX();
            this.tf9.setFontScale(fontScaleX);
            this.tf10.setFontScale(fontScaleX);
        }


        this.fr.addActor(this.tf10);

        // Empty tables and pane exist from the start, so the show methods can clear the pane and
        // the first fillAchievements can remove them before anything was filled.
        this.table1 = new Table();
        this.table2 = new Table();
        this.table3 = new Table();
        this.scrollPane = new ScrollPane(table1);

        // The panel goes in last, on top of anything already in this group.
        this.addActor(this.fr);
    }

    /**
     * Only the full-screen bounds and fr's position change; fr and its children keep the sizes
     * from the constructor, so the panel is re-centred, not rescaled.
     */
    public void resize(float newW, float newH) {
        this.setBounds(0,0,newW,newH);
        this.fr.setPosition((newW-overlayImage.getWidth())*0.5f, (newH - overlayImage.getHeight())*0.5f);
        if (this.smileDialog != null) {
            this.smileDialog.resize(newW, newH);
        }
        if (this.shirtDialog != null) {
            this.shirtDialog.layoutPanel(newW, newH);
        }
        if (this.t != null) {
            this.t.resize(newW, newH);
        }
    }

    /**
     * Rebuilds the icon column from scratch on every call. achIds names achievement icon folders
     * for the left column; smiles maps collection names to objects with an "items" object and a
     * "group" string; and assets lists names that mark a collection as owned or, when they are not
     * collections, are shown as plain icons in the right column.
     */
    public void fillAchievements(final JSONArray achIds, final JSONArray assets, final JSONObject smiles) {
        try {
            // Textures from the previous fill are disposed before the list is cleared, so each
            // call owns only the textures it created itself.
            for (Texture tex : this.loadedTextures) {
                tex.dispose();
            }
            this.loadedTextures.clear();
            // The old tables and pane are detached from the panel before new ones replace them;
            // without this the old pane would stay drawn under the new one.
            this.table2.remove();
            this.table3.remove();
            this.table1.remove();
            this.scrollPane.remove();
            this.table1 = new Table();
            this.table2 = new Table();
            this.table3 = new Table();
            this.scrollPane = new ScrollPane(table1);
            this.scrollPane.setSmoothScrolling(true);
            // Horizontal scrolling is off and vertical scrolling is on.
            this.scrollPane.setScrollingDisabled(true,false);
            // Each icon is 0.46 itemSize with 0.02 padding on each side, so a cell is 0.5
            // itemSize; the two half-width columns together fill the pane's width.
            float itemSize = this.fr.getWidth()*23/60f;
            this.scrollPane.setBounds(this.fr.getWidth()*21/40f, this.fr.getHeight()*73/340f, itemSize, this.fr.getHeight()*43f/68f);
            this.table1.setSize(scrollPane.getWidth(), this.scrollPane.getHeight());
            this.table2.setSize(itemSize*0.5f, table1.getHeight());
            this.table3.setSize(itemSize*0.5f, table1.getHeight());
            this.table1.top();
            this.table1.add(this.table2).top().left();
            for (int i = 0; i < achIds.length(); i++) {
                try{
                    // The second Texture argument builds mipmaps, which the MipMap minification
                    // filter then uses; an icon that fails to load is skipped and the loop goes
                    // on.
                    Texture achTexture = track(new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+achIds.optString(i)+"/icon.png"), true));
                    achTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                    Image ach = new Image(achTexture);
                    this.table2.add(ach).size(itemSize*0.46f).pad(0.02f*itemSize).right();
                    this.table2.row();
                } catch (Exception ignored) {
                }
            }
            // An empty achievement column gets an invisible half-width cell, so the right column
            // keeps its place.
            if (this.table2.getChildren().size==0) {
                Image ach = new Image(track(new Texture("data/general_textures/white.png")));
                ach.setVisible(false);
                this.table1.add(ach).size(itemSize*0.5f);
            }
            this.table1.add(this.table3).top().right();
            // names() is null for an empty object (a player without collections).
            if (smiles != null && smiles.length() > 0) {
                JSONArray smileNames = smiles.names();
                for (int a = 0; a < smileNames.length(); a++) {
                    String str = smileNames.getString(a);
                    // Collections with an empty "items" object get no icon at all.
                    if (smiles.optJSONObject(str).optJSONObject("items").length()>0) {
                        try {
                            Texture achTexture = track(new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+str+"/icon.png"), true));
                            achTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                            Image ach = new Image(achTexture);
                            ach.setSize(itemSize*0.46f, itemSize*0.46f);
                            Group g = new Group();
                            g.setSize(ach.getWidth(), ach.getHeight());
                            g.addActor(ach);
                            // Two copies of the item count are drawn: label2 is offset 3 to the
                            // right and 3 down and is added first, so c is drawn over it.
                            ScaledLabel c = new ScaledLabel(smiles.optJSONObject(str).optJSONObject("items").length()+"",
                                    new Label.LabelStyle(this.app.getTextStyles().arialFont, Color.BLACK), 0.35f, Touchable.disabled,
                                    g.getWidth(), g.getHeight(), Align.center, 0f, 0f);
                            ScaledLabel label2 = new ScaledLabel(c.getText(), this.app.getAppController().getBlackStyle(), 0.35f, Touchable.disabled,
                                    g.getWidth(), g.getHeight(), Align.center, 3f, -3f);
                            g.addActor(label2);
                            g.addActor(c);
                            boolean key = false;

                            // The collection counts as owned when its name appears anywhere in
                            // assets; the loop does not stop at the first match.
                            for (int b = 0; b < assets.length(); b++) {
                                if (assets.optString(b).equals(str)) {
                                    key = true;
                                }
                            }

                            // owned collections hide the item counter, the others are shown faded
                            if (key) {
                                c.setVisible(false);
                                label2.setVisible(false);
                            } else {
                                ach.setColor(1f,1f,1f,0.5f);
                            }

                            // The listener reads smiles and str when clicked, so the JSON passed
                            // in must still hold this collection then. Groups other than "smile"
                            // and "shirt" open nothing.
                            g.addListener(new ClickListener() {
                                @Override
                                public void clicked(InputEvent event, float x, float y) {
                                    if (smiles.optJSONObject(str).optString("group").equals("smile")) {
                                        // Popup height is 90% of the base size and width is that
                                        // height times 256/308, centred on the screen; the shirt
                                        // popup below uses 98%.
                                        smileDialog = new SmileyCollectionPopup(
                                                (app.getAppController().getScreenWidth() - app.getAppController().getBaseSize() * 0.9f*256f/308f)*0.5f,
                                                (app.getAppController().getScreenHeight() - app.getAppController().getBaseSize() * 0.9f)*0.5f,
                                                app.getAppController().getBaseSize() * 0.9f*256f/308f,
                                                app.getAppController().getBaseSize() * 0.9f,
                                                str, smiles.optJSONObject(str).optJSONObject("items"), app.getConnection().userId);
                                        addActor(smileDialog);
                                    } else if (smiles.optJSONObject(str).optString("group").equals("shirt")) {
                                        shirtDialog = new CardCollectionPopup(
                                                (app.getAppController().getScreenWidth() - app.getAppController().getBaseSize() * 0.98f*256f/308f)*0.5f,
                                                (app.getAppController().getScreenHeight() - app.getAppController().getBaseSize() * 0.98f)*0.5f,
                                                app.getAppController().getBaseSize() * 0.98f*256f/308f,
                                                app.getAppController().getBaseSize() * 0.98f,
                                                str, smiles.optJSONObject(str).optJSONObject("items"), app.getConnection().userId);
                                        addActor(shirtDialog);
                                    }
                                }
                            });
                            this.table3.add(g).size(itemSize*0.46f).pad(itemSize*0.02f).right();
                            this.table3.row();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            for (int i = 0; i < assets.length(); i++) {
                try {
                    // Names that are keys in smiles were already handled by the collection loop;
                    // when smiles is null every asset gets a plain icon.
                    if (smiles == null || !smiles.has(assets.optString(i))) {
                        Texture achTexture = track(new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + assets.optString(i) + "/icon.png"), true));
                        achTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                        Image ach = new Image(achTexture);
                        this.table3.add(ach).size(itemSize * 0.46f).pad(itemSize * 0.02f).right();
                        this.table3.row();
                    }
                } catch (Exception ignored) {
                }
            }
            // An empty right column gets an invisible cell too, added after it in the same row.
            if (this.table3.getChildren().size==0) {
                Image as = new Image(track(new Texture("data/general_textures/white.png")));
                as.setVisible(false);
                this.table1.add(as).size(itemSize*0.5f);
            }

            // The pane is added to fr last, so it is drawn over the panel's other children.
            this.fr.addActor(this.scrollPane);
        } catch (Throwable throwable) {
            // passes checked JSON exceptions on unchecked
            throw rethrow(throwable);
        }
    }

    /**
     * Records a texture for disposal on the next fill and returns it, so creation and tracking
     * happen in one expression.
     */
    private Texture track(Texture tex) {
        this.loadedTextures.add(tex);
        return tex;
    }

    Label totalLabel;
    Label tf10;

    /**
     * Goblets and stars below 1,000,000 go through formatThousands as decimal strings, so 999999
     * takes that path and 1000000 goes to formatCompactNumber; money always uses the compact form.
     */
    public void setStats(long seasonGoblets, long seasonMoney, long seasonStars, long totalGoblets, long totalMoney, long totalStars) {
        if (seasonGoblets>=1000000) {
            this.gobletLabel.setText(app.formatCompactNumber(seasonGoblets));
        } else {
            this.gobletLabel.setText(app.formatThousands(seasonGoblets+""));
        }
        this.billLabel.setText(app.formatCompactNumber(seasonMoney));
        if (seasonStars>=1000000) {
            this.starLabel.setText(app.formatCompactNumber(seasonStars));
        } else {
            this.starLabel.setText(app.formatThousands(seasonStars+""));
        }
        if (totalGoblets>=1000000) {
            this.cd2.setText(app.formatCompactNumber(totalGoblets));
        } else {
            this.cd2.setText(app.formatThousands(totalGoblets+""));
        }
        this.cd3.setText(app.formatCompactNumber(totalMoney));
        if (totalStars>=1000000) {
            this.cd4.setText(app.formatCompactNumber(totalStars));
        } else {
            this.cd4.setText(app.formatThousands(totalStars+""));
        }
    }

    /**
     * frameGroup is detached from fr but the field keeps pointing at it, so setFrame can still
     * copy its bounds afterwards.
     */
    public void resetAvatar() {
        this.frameGroup.remove();
        this.avatarImage.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("ava_default")));
    }

    /**
     * Shows Chat and Complain for the given friend. tf10 carries Complain and tf9 carries Chat
     * here, the reverse of the other modes.
     */
    public void showOwnProfile(long userId,Friend f) {
        this.resetAvatar();
        this.streakGlow.setVisible(false);
        this.avatarBorder.setVisible(false);
        this.pf3.setVisible(false);
        this.tf8.setText("");
        this.starLabel.setText("");
        this.billLabel.setText("");
        this.gobletLabel.setText("");
        this.cd4.setText("");
        this.cd3.setText("");
        this.cd2.setText("");
        // Empties the scroll pane of the previous user's icons until fillAchievements runs again.
        this.scrollPane.clear();
        // Old listeners are removed before new ones are added; otherwise handlers from earlier
        // profiles would stack and one click would act on several users.
        this.tf9.clearListeners();
        this.tf10.clearListeners();
        this.tf10.setText(app.getTexts().translate("Complain"));
        this.tf10.addListener(new ComplainListener(this, userId, f));
        this.tf9.setText(app.getTexts().translate("Chat"));
        this.tf9.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The friend is set as chat partner before any screen change, and the user-list
                // mark is set while the user list is still the current screen.
                app.chatScreen.setPartner(f);
                if (app.getScreen().equals(app.userListScreen)) {
                    app.chatScreen.markOpenedFromUserList();
                }
                // Switches to the chat screen unless already there; the dialog closes either way.
                if (!app.getScreen().equals(app.chatScreen)) {
                    app.setScreen(app.chatScreen);
                }
                avatarImage.setName("default");
                // The qualified name is needed because the userId parameter hides the field.
                UserProfileDialog.this.userId = -1;
                remove();
            }
        });
        // Only a label that overflows changes the shared scale, so the scale from a previous
        // profile carries over when both labels fit.
        float fontScaleX = this.tf9.getFontScaleX();
        if (this.tf9.getMinWidth()>this.tf9.getWidth()) {
            fontScaleX = fr.getWidth()*0.4f/this.tf9.getMinWidth();
            fontScaleX *= this.tf9.getFontScaleX();
            this.tf9.setFontScale(fontScaleX);
            this.tf10.setFontScale(fontScaleX);
        }
        if (this.tf10.getMinWidth()>this.tf10.getWidth()) {
            fontScaleX = fr.getWidth()*0.4f/this.tf10.getMinWidth();
            fontScaleX *= this.tf10.getFontScaleX();
            this.tf9.setFontScale(fontScaleX);
            this.tf10.setFontScale(fontScaleX);
        }
        this.tf10.setVisible(true);
        this.tf9.setVisible(true);
        // updateTag resets the tag's text and style, then the lines below hide the tag and disable
        // its group whatever updateTag decided.
        this.updateTag("");
        this.lvl.setVisible(false);
        this.goldL.setVisible(false);
        this.silverChamp.setVisible(false);
        this.silverL.setVisible(false);
        this.bronzeChamp.setVisible(false);
        this.bronzeL.setVisible(false);
        this.goldChamp.setVisible(false);
        this.lvlg.setTouchable(Touchable.disabled);
    }

    /**
     * Shows only a Complain action, which goes through ComplainNoRefreshListener; tf10 is cleared
     * and hidden.
     */
    public void showNamedUserActions(final long userId, final String name) {
        this.resetAvatar();
        this.streakGlow.setVisible(false);
        this.avatarBorder.setVisible(false);
        this.pf3.setVisible(false);
        this.tf8.setText("");
        this.starLabel.setText("");
        this.billLabel.setText("");
        this.gobletLabel.setText("");
        this.cd4.setText("");
        this.cd3.setText("");
        this.cd2.setText("");
        this.scrollPane.clear();
        this.tf9.clearListeners();
        this.tf10.clearListeners();
        this.tf9.setText(app.getTexts().translate("Complain"));
        this.tf9.addListener(new ComplainNoRefreshListener(this, userId, name));
        // Only tf9 is checked because tf10 stays hidden in this mode.
        float fontScaleX = this.tf9.getFontScaleX();
        if (this.tf9.getMinWidth()>this.tf9.getWidth()) {
            fontScaleX = fr.getWidth()*0.4f/this.tf9.getMinWidth();
            fontScaleX *= this.tf9.getFontScaleX();
            this.tf9.setFontScale(fontScaleX);
            this.tf10.setFontScale(fontScaleX);
        }
        this.tf10.setVisible(false);
        this.tf9.setVisible(true);
        this.updateTag("");
        this.lvl.setVisible(false);
        this.goldL.setVisible(false);
        this.silverChamp.setVisible(false);
        this.silverL.setVisible(false);
        this.bronzeChamp.setVisible(false);
        this.bronzeL.setVisible(false);
        this.goldChamp.setVisible(false);
        this.lvlg.setTouchable(Touchable.disabled);
    }

    /**
     * All three cups show once any count is positive, and a cup with a zero count switches to the
     * inactive image and hides its number: g=0, s=2, b=0 shows three cups, gold and bronze
     * inactive, with only "2" visible.
     */
    public void setChampCounts(int g, int s, int b) {
        this.goldL.setText(""+g);
        // fitLabel runs after setText because the label's minimum width depends on the new text.
        this.fitLabel(this.goldL);
        this.goldL.setVisible(g>0);
        this.goldChamp.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion(g>0?"champ_gold":"champ_inactive")));
        this.goldChamp.setVisible((g>0 || s>0 || b>0));
        this.silverL.setText(""+s);
        this.fitLabel(this.silverL);
        this.silverL.setVisible(s>0);
        this.silverChamp.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion(s>0?"champ_silver":"champ_inactive")));
        this.silverChamp.setVisible((g>0 || s>0 || b>0));
        this.bronzeL.setText(""+b);
        this.fitLabel(this.bronzeL);
        this.bronzeL.setVisible(b>0);
        this.bronzeChamp.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion(b>0?"champ_bronze":"champ_inactive")));
        this.bronzeChamp.setVisible((g>0 || s>0 || b>0));
    }

    /**
     * Blanks and hides everything user-specific; listeners on the action labels are kept but
     * cannot be clicked while hidden.
     */
    public void hidePanel() {
        this.resetAvatar();
        this.streakGlow.setVisible(false);
        this.avatarBorder.setVisible(false);
        this.pf3.setVisible(false);
        this.tf8.setText("");
        this.starLabel.setText("");
        this.billLabel.setText("");
        this.gobletLabel.setText("");
        this.cd4.setText("");
        this.cd3.setText("");
        this.cd2.setText("");
        this.scrollPane.clear();
        this.tf9.setVisible(false);
        this.tf10.setVisible(false);

        this.lvl.setVisible(false);
        this.goldChamp.setVisible(false);
        this.goldL.setVisible(false);
        this.silverChamp.setVisible(false);
        this.silverL.setVisible(false);
        this.bronzeChamp.setVisible(false);
        this.bronzeL.setVisible(false);
        this.lvlg.setTouchable(Touchable.disabled);
    }

    /**
     * For another user's profile the tag is shown and clickable; for the connected user's own id
     * it is hidden. The comparison uses the field, so userId must be set first.
     */
    public void updateTag(String tag) {
        if (this.userId != app.getConnection().userId) {
            if (!tag.isEmpty()) {
                this.lvl.setText(tag);
            } else {
                String color = "RED";
                this.setTagColor(color);
                this.lvl.setText(app.getTexts().translate("Add tag"));
            }
            this.lvl.setVisible(true);
            this.lvlg.setTouchable(Touchable.enabled);
        } else {
            this.lvl.setVisible(false);
            this.lvlg.setTouchable(Touchable.disabled);
        }
    }

    public void setTagColor(String color) {
        // ORANGE, YELLOW, GREEN, BLUE (cyan style), PURPLE, BROWN and BLACK get their own styles;
        // any other string, RED included, falls through to the red style.
        Label.LabelStyle style = color.equals("ORANGE")?app.getAppController().getOrangeStyle():color.equals("YELLOW")?app.getAppController().getYellowStyle():color.equals(
                "GREEN")?app.getAppController().getGreenStyle(): color.equals("BLUE")?app.getAppController().getCyanStyle(): color.equals("PURPLE")?
                app.getAppController().getPurpleStyle(): color.equals("BROWN")?app.getAppController().getBrownStyle(): color.equals("BLACK")
                ?app.getAppController().getBlackStyle():app.getAppController().getRedStyle();
        this.lvl.setStyle(style);
    }

    /**
     * Shows Complain and an add-to-friends action for a user who is not a friend; Complain goes
     * through ComplainByNameListener.
     */
    public void showStrangerActions(final long userId, final String name) {
        this.resetAvatar();
        this.streakGlow.setVisible(false);
        this.avatarBorder.setVisible(false);
        this.pf3.setVisible(false);
        this.tf8.setText("");
        this.starLabel.setText("");
        this.billLabel.setText("");
        this.gobletLabel.setText("");
        this.cd4.setText("");
        this.cd3.setText("");
        this.cd2.setText("");
        this.scrollPane.clear();
        this.tf9.clearListeners();
        this.tf10.clearListeners();
        this.tf9.setText(this.app.getTexts().translate("Complain"));
        this.tf9.addListener(new ComplainByNameListener(this, userId, name));
        this.tf10.setText(this.app.getTexts().translate("toFriends"));
        this.tf10.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                JSONObject data = new JSONObject();
                try {
                    // Here userId is the final parameter captured by the listener, not the field,
                    // so the request goes to the user this mode was shown for.
                    data.put("id", userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The dialog closes right after sending the request, without waiting for any
                // reply.
                app.getConnection().sendMessage("friend_request", data);
                avatarImage.setName("default");
                UserProfileDialog.this.userId = -1;
                UserProfileDialog.this.remove();
            }
        });

        float fontScaleX = this.tf9.getFontScaleX();
        if (this.tf9.getMinWidth()>this.tf9.getWidth()) {
            fontScaleX = fr.getWidth()*0.4f/this.tf9.getMinWidth();
            fontScaleX *= this.tf9.getFontScaleX();
            this.tf9.setFontScale(fontScaleX);
            this.tf10.setFontScale(fontScaleX);
        }
        if (this.tf10.getMinWidth()>this.tf10.getWidth()) {
            fontScaleX = fr.getWidth()*0.4f/this.tf10.getMinWidth();
            fontScaleX *= this.tf10.getFontScaleX();
            this.tf9.setFontScale(fontScaleX);
            this.tf10.setFontScale(fontScaleX);
        }
        this.tf10.setVisible(true);
        this.tf9.setVisible(true);
        this.updateTag("");
        this.lvl.setVisible(false);
        this.goldChamp.setVisible(false);
        this.goldL.setVisible(false);
        this.silverChamp.setVisible(false);
        this.silverL.setVisible(false);
        this.bronzeChamp.setVisible(false);
        this.bronzeL.setVisible(false);
        this.lvlg.setTouchable(Touchable.disabled);
    }

    public void setAvatarImage(Image im) {
        // Only the drawable is taken; the passed Image is not added to the stage.
        this.avatarImage.setDrawable(im.getDrawable());
    }

    /**
     * The new group keeps its own x, so callers set x before passing it in. The old group is read
     * after removal, which still works after resetAvatar has detached it.
     */
    public void setFrame(Group im) {
        // The new group takes the old one's place: its y and size are copied before it replaces it.
        Group old = this.frameGroup;
        old.remove();
        this.frameGroup = im;
        im.setBounds(im.getX(), old.getY(), old.getWidth(), old.getHeight());
        this.fr.addActor(im);
    }

    /**
     * Shrinks the font so the text fits the width, but not below a 14-unit line height. Width 50,
     * minimum width 100 and scale 1 give scale 0.5; if the height then drops to 10, the scale
     * becomes 0.5 times 14/10, or 0.7, and ellipsis cuts the overflow.
     */
    void fitLabel(Label l) {
        if (l.getMinWidth()>l.getWidth()) {
            float fontScaleX = l.getFontScaleX()*(l.getWidth()/l.getMinWidth());
            l.setFontScale(fontScaleX);
            float f1 = l.getMinHeight();
            if (f1<14) {
                fontScaleX = l.getFontScaleX()*(14/l.getMinHeight());
                l.setFontScale(fontScaleX);
                l.setEllipsis(true);
            }
        }
    }

    /**
     * Streaks below 7 hide the glow; 7 to 13, 14 to 20, 21 to 27 and 28 or more pick increasingly
     * higher glow regions, so a streak of 15 shows "pw_light_14_".
     */
    public void setStreakFrame(int streak) {
        if (streak<7) {
            this.streakGlow.setVisible(false);
        } else {
            if (streak < 14) {
                this.streakGlow.setDrawable(new TextureRegionDrawable(this.app.getAppController().getUiAtlas().findRegion("pw_light_7_")));
            } else if (streak < 21) {
                this.streakGlow.setDrawable(new TextureRegionDrawable(this.app.getAppController().getUiAtlas().findRegion("pw_light_14_")));
            } else if (streak < 28) {
                this.streakGlow.setDrawable(new TextureRegionDrawable(this.app.getAppController().getUiAtlas().findRegion("pw_light_21_")));
            } else {
                this.streakGlow.setDrawable(new TextureRegionDrawable(this.app.getAppController().getUiAtlas().findRegion("pw_light_28_")));
            }
            this.streakGlow.setVisible(true);
        }
    }

    public void refreshLabels() {
        this.cd1.setText(app.getTexts().translate("In season"));
        // The scale is reset to the 0.12 share before the width check, so a shorter new
        // translation gets its full size back.
        this.cd1.setFontScale(app.getTextStyles().fontScale*0.12f);
        if (cd1.getMinWidth()>cd1.getWidth()) {
            this.cd1.setFontScale(app.getTextStyles().fontScale*0.1f);
        }
        this.totalLabel.setText(app.getTexts().translate("Total"));
    }

    public void setUserName(String name) {
        // tf8 has ellipsis on, so a long name is cut to the label's width.
        this.tf8.setText(name);
    }

    /**
     * T is inferred as RuntimeException at the call site and the cast is erased, so the original
     * throwable, checked or not, is thrown unchanged; the caller's throw statement only satisfies
     * the compiler, since this method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
