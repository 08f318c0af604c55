/*
 * Builds one row of a scrollable asset list: a thumbnail, a price with a coin, a name, a
 * description and a select button, all sized from the row height. The constructor picks a state
 * from whether the row shows the current user's assets or another user's, and from the owned and
 * selected bit masks on the connection. Touch listeners read that state at touch time to highlight
 * the row, send select, buy or gift messages, or open a preview popup. refreshState re-reads the
 * masks, setState sets the state directly, and layoutForWidth moves the right-hand controls for a
 * new width.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.CardGameApp;
import com.pelmelin.uicontrollers.AssetsController;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.assets.AssetInfo;
import app.betting.AvatarPopup;
import app.betting.CardCollectionPopup;
import app.betting.ConfirmCallback;
import app.betting.ScaledLabel;
import app.betting.SmileyCollectionPopup;
import app.betting.SmilePicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSTAssetPosition extends Group {

	/**
	 * Taken from the running application listener; it supplies layout sizes, the UI atlas, the
	 * server connection and the stage that popups are added to.
	 */
	CardGameApp app;

	AssetInfo asset;
	/**
	 * Chooses which popup a thumbnail touch opens and whether the row acts as a collection.
	 */
	AssetsController.ASSET_TYPE type;

    Image highlight;
	public Image delimiter;
	Image thumbnail, progress;
	Image selectButton;
	ScaledLabel countLabel;
	Image coinIcon;
	Label priceLabel;
	ScaledLabel nameLabel;
	ScaledLabel descriptionLabel;
	/**
	 * Read by every touch listener and by refreshState; the constructor assigns it on every path,
	 * so a listener never sees it unset.
	 */
	ASSET_STATE state;

	public enum ASSET_STATE {NOT_PURCHASED, NOT_AVAILABLE, AVAILABLE, SELECTED,
						 	 AVAILABLE_FOR_GIFT, GIFT_COLLECTION};

	/**
	 * Created only for the current user's own rows; AVAILABLE shows the plain one, and SELECTED or
	 * a press shows the pressed one.
	 */
	Drawable choiceDrawable, choicePressedDrawable;

	/**
	 * Static, so all rows share one preview frame and one current frame; each new frame preview
	 * disposes the one before it.
	 */
	private static Texture previewFrameTexture, currentFrameTexture;

	public RSTAssetPosition(AssetInfo asset, AssetsController.ASSET_TYPE type, final long ownerId, final JSONObject counts) {
		
		app = (CardGameApp) Gdx.app.getApplicationListener();
		
		this.asset = asset;
		this.type = type;

		// The width terms cancel, so the height is 0.1 × 1.7777778 × baseSize, about 0.178 of
		// baseSize; with baseSize 1000 a row is about 177.8 high.
		setSize(app.getAppController().getScreenWidth(),
			    app.getAppController().getScreenWidth() * 0.1f * 1.7777778f * app.getAppController().getBaseSize() / (app.getAppController().getScreenWidth() * 1.0f));
        // Hidden full-row background that the capture listeners show on touchDown and hide on
        // touchUp.
        highlight = new Image(app.getAppController().getBackground());
        highlight.setSize(getWidth(), getHeight());
        highlight.setVisible(false);
        addActor(highlight);

		delimiter = new Image(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
		delimiter.setWidth(getWidth());
		addActor(delimiter);

		thumbnail = new Image(app.getAppController().getUiAtlas().findRegion("win_pts_100_small"));
		// A square inset by 5% of the row height on the left and bottom; with a row height of
		// 177.8 it is 160 wide at (8.9, 8.9).
		thumbnail.setBounds(getHeight() * 0.05f, getHeight() * 0.05f, getHeight() * 0.9f, getHeight() * 0.9f);
		thumbnail.setVisible(false);

		try {
			// The texture is built with mipmaps so that the MipMap min filter below is valid. If
			// the icon fails to load, the exception is caught, the thumbnail stays hidden and the
			// spinner is shown in its place.
			// Loaded once for all rows: the list builds new rows on every assets reply.
			String iconFile = "data/general_textures/achieves_and_assets/" + asset.id + "/icon.png";
			if (!app.rowTextures.containsKey(iconFile)) {
				Texture frameDrawable = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + asset.id + "/icon.png"), true);
				frameDrawable.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
				app.rowTextures.put(iconFile, frameDrawable);
			}
			Texture frameDrawable = app.rowTextures.get(iconFile);
			thumbnail.setDrawable(new TextureRegionDrawable(new TextureRegion(frameDrawable)));
			thumbnail.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A capture listener, so it sees the touch before the row does; the row's own listeners
		// ignore touches left of the thumbnail's right edge, which keeps the thumbnail and the row
		// from both acting on one touch.
		thumbnail.addCaptureListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (type.equals(AssetsController.ASSET_TYPE.SMILE)) {
					// Popups keep a 256:308 width-to-height ratio and are centred on screen; with
					// baseSize 1000 this one is 900 high and about 748 wide.
					app.wardrobeScreen.topPanel = new SmilePicker((app.getAppController().getScreenWidth() - app.getAppController().getBaseSize() * 0.9f * 256 / 308) * 0.5f,
							(app.getAppController().getScreenHeight() - app.getAppController().getBaseSize() * 0.9f) * 0.5f,
							app.getAppController().getBaseSize() * 0.9f * 256 / 308, app.getAppController().getBaseSize() * 0.9f, asset.id, false);
					app.stage.addActor(app.wardrobeScreen.topPanel);
				} else if (type.equals(AssetsController.ASSET_TYPE.COLL_SMILE)) {
					app.wardrobeScreen.bottomPanel = new SmileyCollectionPopup((app.getAppController().getScreenWidth() - app.getAppController().getBaseSize() * 0.9f * 256 / 308) * 0.5f,
																			   (app.getAppController().getScreenHeight() - app.getAppController().getBaseSize() * 0.9f) * 0.5f,
                                                                               app.getAppController().getBaseSize() * 0.9f * 256 / 308, app.getAppController().getBaseSize() * 0.9f,
																			   asset.id, counts, (state.equals(ASSET_STATE.GIFT_COLLECTION)) ? ownerId : app.getConnection().userId);
					app.stage.addActor(app.wardrobeScreen.bottomPanel);
				} else if (type.equals(AssetsController.ASSET_TYPE.SHIRT)) {
					app.wardrobeScreen.sidePanel = new AvatarPopup((app.getAppController().getScreenWidth() - app.getAppController().getBaseSize() * 0.7f * 256 / 308) * 0.5f,
																   (app.getAppController().getScreenHeight() - app.getAppController().getBaseSize() * 0.7f) * 0.5f,
                                 								    app.getAppController().getBaseSize() * 0.7f * 256 / 308, app.getAppController().getBaseSize() * 0.7f, asset.id);
					app.stage.addActor(app.wardrobeScreen.sidePanel);
				} else if (type.equals(AssetsController.ASSET_TYPE.COLL_SHIRT)) {
					app.wardrobeScreen.overlayPanel = new CardCollectionPopup((app.getAppController().getScreenWidth() - app.getAppController().getBaseSize() * 0.98f * 256 / 308) * 0.5f,
																			  (app.getAppController().getScreenHeight() - app.getAppController().getBaseSize() * 0.98f) * 0.5f,
                                       										   app.getAppController().getBaseSize() * 0.98f * 256 / 308, app.getAppController().getBaseSize() * 0.98f,
																			   asset.id, counts, (state.equals(ASSET_STATE.GIFT_COLLECTION)) ? ownerId : app.getConnection().userId);
					app.stage.addActor(app.wardrobeScreen.overlayPanel);
				} else if (type.equals(AssetsController.ASSET_TYPE.FRAME)) {
					//user info frame
					app.getAppController().getGameSession().hidePanel();

					// For the current user's own frame the panel is filled from local connection
					// data; for anyone else it is shown first and filled from the server's reply.
					if (ownerId == app.getConnection().userId) {

						//prepare own rank info
						app.getAppController().getGameSession().skillProgressPanel.setVisible(false);
						app.getAppController().getGameSession().setUserName(app.getConnection().userName);
						app.getAppController().getGameSession().setAvatarImage(new Image(app.getAppController().getUiAtlas().findRegion("ava_default_rounded")));
						//get a rank frame
						app.getAppController().getGameSession().setFrame(app.createRankBadge(app.getConnection().score, app.getAppController().getGameSession().avatarImage));

						try {
							// Puts the touched asset's frame on avatarBorder; if the file fails to
							// load, the border keeps its previous drawable and visibility.
							Texture frameDrawable = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + asset.id + "/frame.png"), true);
							frameDrawable.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
							if (previewFrameTexture != null) {
								previewFrameTexture.dispose();
							}
							previewFrameTexture = frameDrawable;
							app.getAppController().getGameSession().avatarBorder.setDrawable(new TextureRegionDrawable(new TextureRegion(frameDrawable)));
							app.getAppController().getGameSession().avatarBorder.setVisible(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// Shows the frame the user has equipped, named by the connection's
							// frameAsset, on pf3 for comparison with the preview.
							Texture frameDrawable = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + app.getConnection().frameAsset + "/frame.png"), true);
							frameDrawable.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
							if (currentFrameTexture != null) {
								currentFrameTexture.dispose();
							}
							currentFrameTexture = frameDrawable;
							app.getAppController().getGameSession().pf3.setDrawable(new TextureRegionDrawable(new TextureRegion(frameDrawable)));
							app.getAppController().getGameSession().pf3.setVisible(true);
						} catch (Exception e) {
							e.printStackTrace();
						}

						//set stats
						app.getAppController().getGameSession().setStats(app.getConnection().statOne, app.getConnection().statTwo,
								app.getConnection().statThree, app.getConnection().statFour, app.getConnection().statFive, app.getConnection().score);

						//get smiles, cards and frames info
						JSONArray selectedAssetsArr = new JSONArray();
						// Collects the ids of every smile, shirt and frame the user owns; one
						// exception in this block stops the whole collection.
						try {
							if (app.getAssetsController().assets.has("smile")) {
								JSONArray assetArr = app.getAssetsController().assets.optJSONArray("smile");
								if (assetArr.length() > 0) {
									// The loop starts at index 1, so entry 0 of each array is
									// never tested.
									for (int i = 1; i < assetArr.length(); i++) {
										// Owned only when every bit of the entry's mask is set in
										// the owned word at its index; for mask 0b0110, a word of
										// 0b1110 passes, but 0b1010 gives 0b0010 and fails. A
										// missing word reads as 0, so only a mask of 0 passes
										// then.
										if ((assetArr.optJSONObject(i).optInt("mask") & app.getConnection().ownedAssets.optInt(assetArr.optJSONObject(i).optInt("index")))
												== assetArr.optJSONObject(i).optInt("mask")) {
											selectedAssetsArr.put(assetArr.optJSONObject(i).optString("id"));
										}
									}
								}
							}

							if (app.getAssetsController().assets.has("shirt")) {
								JSONArray assetArr = app.getAssetsController().assets.optJSONArray("shirt");
								if (assetArr.length() > 0) {
									for (int i = 1; i < assetArr.length(); i++) {
										if ((assetArr.optJSONObject(i).optInt("mask") & app.getConnection().ownedAssets.optInt(assetArr.optJSONObject(i).optInt("index")))
												== assetArr.optJSONObject(i).optInt("mask")) {
											selectedAssetsArr.put(assetArr.optJSONObject(i).optString("id"));
										}
									}
								}
							}

							if (app.getAssetsController().assets.has("frame")) {
								JSONArray assetArr = app.getAssetsController().assets.optJSONArray("frame");
								if (assetArr.length() > 0) {
									for (int i = 1; i < assetArr.length(); i++) {
										if ((assetArr.optJSONObject(i).optInt("mask") & app.getConnection().ownedAssets.optInt(assetArr.optJSONObject(i).optInt("index")))
												== assetArr.optJSONObject(i).optInt("mask")) {
											selectedAssetsArr.put(assetArr.optJSONObject(i).optString("id"));
										}
									}
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						//get achievs info
						JSONArray selectedAchievsArr = new JSONArray();
						try {
							if (app.userJson.has("items")) {
								JSONArray assetArr = app.userJson.optJSONArray("items");
								if (assetArr.length() > 0) {
									for (int i = 1; i < assetArr.length(); i++) {
										// The same full-mask test, checking item entries in
										// userJson against the connection's itemMasks.
										if ((assetArr.optJSONObject(i).optInt("mask") & app.getConnection().itemMasks.optInt(assetArr.optJSONObject(i).optInt("index")))
												== assetArr.optJSONObject(i).optInt("mask")) {
											selectedAchievsArr.put(assetArr.optJSONObject(i).optString("id"));
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						app.getAppController().getGameSession().fillAchievements(selectedAchievsArr, selectedAssetsArr, null);

						app.getAppController().getGameSession().setChampCounts(app.getConnection().tourGold, app.getConnection().tourSilver,
								app.getConnection().tourBronze);

						//set crown
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						try {
							// Example: premiumUntil of the 20th at noon and a connection on the
							// 19th shows the crown; any premium date at or before the connection
							// date hides it.
							if (df.parse(app.getConnection().premiumUntil).after(df.parse(app.getConnection().connectionDate))) {
								app.getAppController().getGameSession().starTitle.setVisible(true);
							} else {
								app.getAppController().getGameSession().starTitle.setVisible(false);
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}

						// Added only after every field is filled, so the panel first appears
						// complete.
						app.stage.addActor(app.getAppController().getGameSession());

					} else {
						//request info from the server
						app.profileAssetId = asset.id;
						app.stage.addActor(app.getAppController().getGameSession());

						JSONObject infoJson = new JSONObject();
						try {
							infoJson.put("id", ownerId);
							app.getConnection().sendMessage("get_user_info", infoJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
				// Returning true marks the touch handled, even for types that open nothing.
				return true;
			}
		});
		addActor(thumbnail);

		progress = new Image(app.getAppController().getUiAtlas().findRegion("progress"));
		// Offset by 35% and sized at 30% of the thumbnail, which centres the spinner inside it.
		progress.setBounds(thumbnail.getX() + thumbnail.getWidth() * 0.35f,
						   thumbnail.getY() + thumbnail.getHeight() * 0.35f,
						   thumbnail.getWidth() * 0.3f,
						   thumbnail.getHeight() * 0.3f);
		addActor(progress);
		progress.setOrigin(progress.getWidth() * 0.5f, progress.getHeight() * 0.5f);
		// The target angle is 1200 turns over 1200 seconds, so the spinner makes one turn a second
		// for twenty minutes.
		progress.addAction(Actions.rotateTo(360.0f * 1200, 1200));
		// The spinner stays visible only when the icon failed to load and the thumbnail stays
		// hidden.
		if (thumbnail.isVisible()) {
			progress.setVisible(false);
		}
		progress.addCaptureListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (progress.isVisible()) {
					app.getMenuHandler().requestAvatar(app.getTexts().translate("Update Durak"), false);
				}
				return true;
			}
		});

		selectButton = new Image(app.getAppController().getUiAtlas().findRegion("button_shop"));
		// A 0.4h square, vertically centred, whose right edge sits 0.2h from the row's right edge;
		// h is the row height.
		selectButton.setBounds(getWidth() - getHeight() * 0.6f, getHeight() * 0.3f, getHeight() * 0.4f, getHeight() * 0.4f);
		addActor(selectButton);

        // Shows the number of keys in counts and sits over the select button; when counts is null
        // the text is empty.
        countLabel = new ScaledLabel((counts != null )? ("" + counts.length()) : "", app.getAppController().getWhiteStyle(), 0.2f, Touchable.disabled, getHeight() * 0.4f, getHeight() * 0.4f,
                Align.center, getWidth() - getHeight() * 0.6f, getHeight() * 0.3f);
        addActor(countLabel);

		coinIcon = new Image(app.getAppController().getUiAtlas().findRegion("coin"));
		// A 0.8h square placed directly left of the select button.
		coinIcon.setBounds(selectButton.getX() - getHeight() * 0.8f, getHeight() * 0.1f, getHeight() * 0.8f, getHeight() * 0.8f);
		addActor(coinIcon);

		// The four-digit placeholder sets the label width used for its x position, which stays
		// fixed when the real price is set later.
		priceLabel = new Label("0000", app.getAppController().getWhiteStyle());
		priceLabel.setFontScale(0.8f);
		priceLabel.setAlignment(Align.right);
		priceLabel.setPosition(coinIcon.getX() - priceLabel.getWidth(), (getHeight() - priceLabel.getHeight()) * 0.5f);
		addActor(priceLabel);

		// The name has the count's text scale; the description under it is half of that.
		nameLabel = new ScaledLabel(asset.name, app.getAppController().getWhiteStyle(), 0.2f, Touchable.disabled,
				priceLabel.getX() - thumbnail.getRight(), getHeight() * 0.4f, Align.left, thumbnail.getRight(), getHeight() * 0.6f);
		addActor(nameLabel);

		// Gets the width left after the button, coin, price and thumbnail, and wraps inside the
		// lower 0.6h of the row.
		descriptionLabel = new ScaledLabel(asset.description, app.getAppController().getWhiteStyle(), 0.1f, Touchable.disabled,                                       
										   getWidth() - selectButton.getWidth() - coinIcon.getWidth() - priceLabel.getMinWidth() - thumbnail.getRight(),
										   getHeight() * 0.6f, Align.left, thumbnail.getRight(), 0.0f);
		descriptionLabel.setWrap(true);
		addActor(descriptionLabel);

		// Another user's rows offer collections or gifts; the current user's rows offer buying and
		// selecting.
		if (ownerId != app.getConnection().userId) {

			// Collection rows show only the count and open the collection popup for the other
			// user.
			if (type.equals(AssetsController.ASSET_TYPE.COLL_SHIRT) || type.equals(AssetsController.ASSET_TYPE.COLL_SMILE)) {

				state = ASSET_STATE.GIFT_COLLECTION;

				coinIcon.setVisible(false);
				priceLabel.setVisible(false);
				countLabel.setVisible(true);
				selectButton.setVisible(false);

				// Row clicks handle only the area right of the thumbnail; the thumbnail's own
				// listener handles the rest.
				addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						if (x > thumbnail.getRight()) {
							//collection
							if (type.equals(AssetsController.ASSET_TYPE.COLL_SMILE)) {
								app.wardrobeScreen.bottomPanel = new SmileyCollectionPopup(
										(app.getAppController().getScreenWidth() - app.getAppController().getBaseSize() * 0.9f * 256 / 308) * 0.5f,
										0.5f * (app.getAppController().getScreenHeight() - app.getAppController().getBaseSize() * 0.9f),
										app.getAppController().getBaseSize() * 0.9f * 256 / 308, app.getAppController().getBaseSize() * 0.9f, 
										asset.id, counts, ownerId);
								app.stage.addActor(app.wardrobeScreen.bottomPanel);
							} else if(type.equals(AssetsController.ASSET_TYPE.COLL_SHIRT)) {
								app.wardrobeScreen.overlayPanel = new CardCollectionPopup(
										(app.getAppController().getScreenWidth() - app.getAppController().getBaseSize() * 0.98f * 256 / 308) * 0.5f,
										0.5f * (app.getAppController().getScreenHeight() - app.getAppController().getBaseSize() * 0.98f),
										app.getAppController().getBaseSize() * 0.98f * 256 / 308, app.getAppController().getBaseSize() * 0.98f, 
										asset.id, counts, ownerId);
								app.stage.addActor(app.wardrobeScreen.overlayPanel);
							}
						}
					}
				});

			} else {

				// Gift rows keep the price and coin visible; the select button still shows its
				// shop image.
				priceLabel.setText(app.formatThousands("" + asset.price));

				state = ASSET_STATE.AVAILABLE_FOR_GIFT;

				// touchDown returns true so that this listener also gets the touchUp that hides
				// the highlight.
				addCaptureListener(new InputListener() {
					@Override
					public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
						if (x > thumbnail.getRight()) {
							highlight.setVisible(true);
						}
						return true;
					}

                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                        highlight.setVisible(false);
                    }
                });

				addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						if (x > thumbnail.getRight()) {
							// Cancel does nothing; confirm sends the other user's id and this
							// asset's id as a gift.
							app.getMenuHandler().openDialog(new ConfirmCallback() {

								@Override
								public void onConfirm() {
									JSONObject buyJson = new JSONObject();
									try {
										buyJson.put("to_id", ownerId);
										buyJson.put("asset_id", asset.id);
										app.getConnection().sendMessage("gift_asset", buyJson);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onCancel() {

								}
							}, app.getTexts().translate("Send a gift") + " " + asset.name + "?",
									app.getTexts().translate("Yes"), app.getTexts().translate("No"), true);
						}
					}
				});

			}
		} else {
			// A price of 0 or less means the asset can't be bought, so all purchase controls are
			// hidden; the ownership checks below can still change the state.
			if (asset.price <= 0) {
				coinIcon.setVisible(false);
				priceLabel.setVisible(false);
				selectButton.setVisible(false);
				state = ASSET_STATE.NOT_AVAILABLE;
			} else {
				countLabel.setVisible(false);
				priceLabel.setText(app.formatThousands("" + asset.price));
				state = ASSET_STATE.NOT_PURCHASED;
			}

			choiceDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_choise"));
			choicePressedDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_choise_press"));

			// Ownership is checked after the price, and selection after ownership, so the later
			// matches win: a selected asset ends up SELECTED even though it is also owned.
			if ((asset.mask & app.getConnection().ownedAssets.optInt(asset.index)) == asset.mask) {
				coinIcon.setVisible(false);
				priceLabel.setVisible(false);
				countLabel.setVisible(false);
				selectButton.setDrawable(choiceDrawable);
				selectButton.setVisible(true);
				state = ASSET_STATE.AVAILABLE;
			}

			if ((asset.mask & app.getConnection().selectedAssets.optInt(asset.index)) == asset.mask) {
				coinIcon.setVisible(false);
				priceLabel.setVisible(false);
				countLabel.setVisible(false);
				selectButton.setDrawable(choicePressedDrawable);
				selectButton.setVisible(true);
				state = ASSET_STATE.SELECTED;
			}

			addCaptureListener(new InputListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					if (x > thumbnail.getRight()) {
						highlight.setVisible(true);
						// Only an AVAILABLE row shows the pressed button while held; a SELECTED
						// row already shows it.
						if (state.equals(ASSET_STATE.AVAILABLE)) {
							selectButton.setDrawable(choicePressedDrawable);
						}
					}
					return true;
				}

				@Override
				public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
					highlight.setVisible(false);
					// Restores the plain button on release, so a press that ends without selecting
					// leaves the row as it was.
					if (state.equals(ASSET_STATE.AVAILABLE)) {
						selectButton.setDrawable(choiceDrawable);
					}
				}
			});
			addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Only AVAILABLE and NOT_PURCHASED rows send anything. Neither message changes
					// state here; it changes only through refreshState or setState.
					if (x > thumbnail.getRight()) {
						if (state.equals(ASSET_STATE.AVAILABLE)) {
							try {
								JSONObject buyJson = new JSONObject();
								buyJson.put("id", asset.id);
								app.getConnection().sendMessage("asset_select", buyJson);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (state.equals(ASSET_STATE.NOT_PURCHASED)) {
							app.getMenuHandler().openDialog(new ConfirmCallback() {

								@Override
								public void onConfirm() {
									JSONObject buyJson = new JSONObject();
									try {
										buyJson.put("id", asset.id);
										app.getConnection().sendMessage("buy_asset", buyJson);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onCancel() {

								}
							}, app.getTexts().translate("Buy") + " " + asset.name + "?",
									app.getTexts().translate("Yes"), app.getTexts().translate("No"), true);
						}
					}
				}
			});
		}
		
	}

	/**
	 * Moves a row to AVAILABLE or SELECTED when the masks now show it owned or selected, using the
	 * same order as the constructor; it never moves a row back to NOT_PURCHASED.
	 */
	public void refreshState() {
		
		// Collection rows have no price or select controls to update, so they are skipped.
		if (!state.equals(ASSET_STATE.GIFT_COLLECTION)) {
			if ((asset.mask & app.getConnection().ownedAssets.optInt(asset.index)) == asset.mask) {
				coinIcon.setVisible(false);
				priceLabel.setVisible(false);
				countLabel.setVisible(false);
				selectButton.setDrawable(choiceDrawable);
				selectButton.setVisible(true);
				state = ASSET_STATE.AVAILABLE;
			}

			if ((asset.mask & app.getConnection().selectedAssets.optInt(asset.index)) == asset.mask) {
				coinIcon.setVisible(false);
				priceLabel.setVisible(false);
				countLabel.setVisible(false);
				selectButton.setDrawable(choicePressedDrawable);
				selectButton.setVisible(true);
				state = ASSET_STATE.SELECTED;
			}
		}

	}

	/**
	 * Resizes the row's width and moves the right-hand controls; the height and the thumbnail are
	 * left as they are.
	 */
	public void layoutForWidth(float width) {
		
		setWidth(width);

		highlight.setWidth(width);
		delimiter.setWidth(width);

        // With a row height of 100 the button is 40 wide; for a width of 1000 it moves to x = 940,
        // and the coin moves to 940 − 45 = 895.
        selectButton.setX(width - selectButton.getWidth() * 1.5f);
        countLabel.setX(selectButton.getX());
		coinIcon.setX(selectButton.getX() - coinIcon.getWidth() * 1.125f);
		priceLabel.setX(coinIcon.getX() - priceLabel.getWidth());

		// The name fills the space between the thumbnail and the price.
		nameLabel.setWidth(priceLabel.getX() - thumbnail.getRight());
		descriptionLabel.setWidth(width - selectButton.getWidth() - coinIcon.getWidth() - priceLabel.getMinWidth() - thumbnail.getRight());
		
	}

	/**
	 * Changes only the state that the listeners read, not what is shown; refreshState later
	 * updates the visuals only for an owned or selected asset.
	 */
	public void setState(ASSET_STATE state) {
		this.state = state;
	}
	
}
