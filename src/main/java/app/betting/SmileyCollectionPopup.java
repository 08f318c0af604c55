/*
 * Shows a full-screen popup with a 5x5 grid of one collection's items, each with the count held in
 * collData. Each cell starts with an atlas image, then swaps in a texture loaded from the
 * collection's folder; those textures are kept in smileyTextures and disposed in remove. Items
 * missing from collData are faded and show no count. When the popup shows another user's
 * collection, tapping an item with more than one copy sends a gift_coll_item message, and tapping
 * one with a single copy shows a notice instead. The close button or a tap outside the grid
 * removes the popup.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelmelin.CardGameApp;

public class SmileyCollectionPopup extends Group {
    Image overlay;
    Image closeButton;
    Group grid;
    Drawable normalDrawable;
    Drawable hoverDrawable;
    /**
     * Textures loaded for the cells; this popup owns them and disposes them when it is removed.
     */
    Array<Texture> smileyTextures = new Array<Texture>();

    public SmileyCollectionPopup(float x, float y, float w, float h, String coll_id, JSONObject collData, long to_id){
        CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
        // Covers the whole screen so taps outside the grid still reach this group's click
        // listener; the x and y arguments place only the grid.
        setBounds(0,0, app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
        overlay = new Image(app.getAppController().getUiAtlas().findRegion("overlay_smilie"));
        grid = new Group();
        overlay.setSize(w,h);
        grid.setBounds(x,y,overlay.getWidth(),overlay.getHeight());
        grid.addActor(overlay);

        Image temp = new Image(app.getAppController().getUiAtlas().findRegion("smilie_0_"));
        // Five columns share 90% of the overlay width, leaving 5% margins; the cell height keeps
        // the atlas item's aspect ratio.
        float itemWidth = (0.9f*overlay.getWidth())/5;
        float itemHeight = itemWidth*temp.getHeight()/temp.getWidth();
        float gridMarginLeft = 0.05f*overlay.getWidth();
        float gridMarginBottom = 0.06f*overlay.getHeight();

        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                Group group = new Group();
                // Row i is placed (4-i) cells up because y grows upward, so row 0 ends up at the
                // top.
                group.setBounds(j*itemWidth+gridMarginLeft,gridMarginBottom + (4-i)*itemHeight,itemWidth,itemHeight);
                // The cell index row*5+col goes through toSmileyId, so grid order differs from id
                // order.
                int smileyId = toSmileyId(i*5+j);
                Image smileyImage = new Image(app.getAppController().getUiAtlas().findRegion("smilie_"+smileyId+"_"));
                String smileyString = "smile_"+smileyId;
                // File names pad ids below 10 to two digits: id 7 loads smile_07.png and id 16
                // loads smile_16.png.
                if (smileyId < 10){
                    smileyString = "smile_0"+smileyId;
                }
                try {
                    FileHandle fileHandle = Gdx.files.internal("data/general_textures/achieves_and_assets/"+coll_id+"/"+smileyString+".png");
                    // Passing true builds mipmaps, which the MipMap minifying filter set below
                    // needs.
                    Texture smileyTexture = new Texture(fileHandle, true);
                    // Registered before use so remove can dispose it; if loading throws, the cell
                    // keeps its atlas region.
                    smileyTextures.add(smileyTexture);
                    smileyTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                    smileyImage.setDrawable(new TextureRegionDrawable(new TextureRegion(smileyTexture)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                smileyImage.setName("smilie_"+smileyId+"_");
                smileyImage.setBounds(0,0,itemWidth,itemHeight);
                Actor shadowLabel, frontLabel;
                // collData maps each item id, as a string, to its count.
                if (collData.has(""+smileyId)) {
                    smileyImage.setColor(1, 1, 1, 1);

                    // The black label is offset 3 units right and down and added before the white
                    // one, so it draws as a drop shadow; both sit a tenth of the cell height below
                    // the image.
                    shadowLabel = new ScaledLabel(""+collData.optInt(""+smileyId),app.getAppController().getBlackStyle(),0.2f,Touchable.disabled,smileyImage.getWidth(),smileyImage.getHeight(), Align.bottom,smileyImage.getX()+3,smileyImage.getY()-smileyImage.getHeight()*0.1f-3);
                    frontLabel = new ScaledLabel(""+collData.optInt(""+smileyId),app.getAppController().getWhiteStyle(),0.2f,Touchable.disabled,smileyImage.getWidth(),smileyImage.getHeight(), Align.bottom,smileyImage.getX(),smileyImage.getY()-smileyImage.getHeight()*0.1f);
                }
                else{
                    // Items not owned are faded to 10% alpha, and their labels are created but
                    // hidden.
                    smileyImage.setColor(1,1,1,0.1f);

                    shadowLabel = new ScaledLabel("0",app.getAppController().getBlackStyle(),0.2f,Touchable.disabled,smileyImage.getWidth(),smileyImage.getHeight(), Align.bottom,smileyImage.getX()+3,smileyImage.getY()-smileyImage.getHeight()*0.1f-3);
                    frontLabel = new ScaledLabel("0",app.getAppController().getWhiteStyle(),0.2f,Touchable.disabled,smileyImage.getWidth(),smileyImage.getHeight(), Align.bottom,smileyImage.getX(),smileyImage.getY()-smileyImage.getHeight()*0.1f);
                    shadowLabel.setVisible(false);
                    frontLabel.setVisible(false);

                }
                // Gifting is wired up only when the collection shown is another user's.
                if (to_id != app.getConnection().userId) {
                    group.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            // The count is read at tap time: an item with more than one copy can
                            // be given away, a single copy is kept and a translated notice is
                            // shown, and a zero count or missing entry does nothing.
                            if (collData.optInt("" + smileyId) > 1) {
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("coll_id",coll_id);
                                    data.put("item_id",smileyId);
                                    data.put("to_id",to_id);
                                    app.getConnection().sendMessage("gift_coll_item", data);
                                } catch (JSONException e) {
                                    // Rethrows the JSONException unchanged as an unchecked throw.
                                    throw SmileyCollectionPopup.<RuntimeException>rethrow(e);
                                }

                            }
                            else if (collData.optInt(""+smileyId) == 1) {
                                app.getMenuHandler().requestAvatar(app.getTexts().translate("Last element"),false);
                            }
                        }
                    });
                }
                group.addActor(smileyImage);
                group.addActor(shadowLabel);
                group.addActor(frontLabel);

                grid.addActor(group);
            }
        }
        normalDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("round_button_cancel"));
        hoverDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("red circle"));
        closeButton = new Image(normalDrawable);
        // Size and position are fractions of the grid, which puts the button near the top-left
        // corner.
        closeButton.setSize(0.08169935f*grid.getWidth(), 0.08196721f*grid.getWidth());
        closeButton.setPosition(0.07540984f*grid.getWidth(), grid.getHeight()-0.042075735f*grid.getHeight() - closeButton.getHeight());

        closeButton.addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Swaps to the pressed image while held; returning true makes sure touchUp arrives
                // to restore it.
                closeButton.setDrawable(hoverDrawable);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                closeButton.setDrawable(normalDrawable);
            }
        });

        closeButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundBank().sfxEnabled)
                app.getSoundBank().button.play();
                // remove() is overridden below, so closing also disposes the loaded textures.
                remove();
            }
        });

        grid.addActor(closeButton);

        this.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // Gdx.input gives screen pixels with y counted from the top, so y is flipped by
                // subtracting it from the screen height before comparing with the grid bounds;
                // taps inside the grid leave the popup open.
                if (Gdx.input.getX() < grid.getX()|| Gdx.input.getX() > grid.getRight() || app.getAppController().getScreenHeight()-Gdx.input.getY() < grid.getY() || app.getAppController().getScreenHeight()-Gdx.input.getY() > grid.getTop()){
                    remove();
                }
            }
        });

        this.addActor(grid);
    }

    @Override
    public boolean remove() {
        // Detaches first, then disposes every loaded texture; clearing the list stops a second
        // remove from disposing them again.
        boolean removed = super.remove();
        for (int i = 0; i < smileyTextures.size; i++) {
            smileyTextures.get(i).dispose();
        }
        smileyTextures.clear();
        return removed;
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown as is;
        // the RuntimeException return type lets callers write throw rethrow(e) to satisfy the
        // compiler.
        throw (T) thrown;
    }

    public void resize(float w, float h){
        setSize(w,h);
        // Centres the grid in the new size; the grid's own size does not change.
        grid.setPosition((w-grid.getWidth())*0.5f,(h-grid.getHeight())*0.5f);
    }

    /**
     * Maps a cell index row*5+col to an item id: the top row shows ids 16 to 20, the right column
     * below it shows 21 to 24, and the inner 4x4 block shows ids 0 to 15 row by row. For example,
     * index 12 (row 2, column 2) gives 12-6 = 6. Indexes outside 0 to 24 give 0.
     */
    int toSmileyId(int i) {
        if(i > -1 && i < 5){
            return i+16;
        }
        else if(i == 9){
            return 21;
        }
        else if(i == 14){
            return 22;
        }
        else if(i == 19){
            return 23;
        }
        else if(i == 24){
            return 24;
        }
        else if(i > 4 && i < 9){
            return i-5;
        }
        else if(i > 9 && i<14)
        {
            return i-6;
        }
        else if(i > 14 && i<19)
        {
            return i-7;
        }
        else if(i > 19 && i<24)
        {
            return i-8;
        }
        else{
            return 0;
        }
    }
}
