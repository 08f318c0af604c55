/*
 * Builds and shows a libGDX share page. show() creates a fresh Stage, routes input to it and
 * records this screen as current and as the first tab. It then moves the game's shared background,
 * title, bottom bar and netGroup actors onto the stage and builds a title panel plus five stacked
 * rows. Each row sends a click to game.appController.share and swaps its arrow between normal and
 * pressed images while touched. hide() disposes the stage, so show() must run again before the
 * next render().
 */
package com.pelmelin.uiscreens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.DurakGame;

/**
 * Screen with no state of its own beyond the stage: all layout sizes, fonts, textures and shared
 * actors come from the game object.
 */
public class ShareScreen implements Screen {
    /**
     * Read and written throughout show(); it supplies the shared actors, the other screens and the
     * app controller that does the actual sharing.
     */
    DurakGame game; // Ссылка на главный класс игры
    /**
     * Created anew in each show() and disposed in hide(); render() and create_share_group() rely
     * on show() having built it first.
     */
    Stage shareStage;

    public ShareScreen(DurakGame game) {
        this.game = game; // Присваиваем переменной game ссылку на главный класс игры
    }


    @Override
    public void render(float delta) {
        // Clears last frame's pixels so that areas the stage doesn't cover don't keep stale
        // images.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT); // Очистить экран

        // Advances actor actions by the frame time read from Gdx.graphics rather than the delta
        // argument.
        shareStage.act(Gdx.graphics.getDeltaTime());
        shareStage.draw(); // Отрисовать stage
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void show() {
        // Stage to work with UI components:
        shareStage = new Stage() {
            // Anonymous Stage subclass so the back or escape key is seen before any actor
            // listeners.
            @Override
            public boolean keyDown(int keyCode) { // Переопределим метод
                // Either key returns to the menu screen, the same screen the bottom bar's
                // returnToMainMenu button is enabled for.
                if(keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    game.setScreen(game.menuScreen);
                }
                // The key is still passed to the normal Stage handling so listeners on actors can
                // react to it too.
                return super.keyDown(keyCode);
            }
        };
        // Without this, touches would not reach the rows' listeners or the overridden keyDown.
        Gdx.input.setInputProcessor(shareStage);
        // Catching the back key lets keyDown receive BACK instead of the system handling it.
        Gdx.input.setCatchBackKey(true);
        // Both are set to game.shareScreen rather than this, so they match only when this instance
        // is the one stored there.
        game.currentScreen = game.shareScreen;
        game.currentTabScreens[0] = game.shareScreen;

        //Reset background:
        (shareStage).addActor(game.background);
        // addActor detaches an actor from its previous parent, so the shared background moves here
        // from the last screen; index 0 keeps it behind everything.
        game.background.setZIndex(0);
        (shareStage).addActor(game.backgroundShadow);
        // Shadow sits at index 1, just above the background and below all actors added after it.
        game.backgroundShadow.setZIndex(1);

        // create_contact_us_group looks up an actor named titleGroup on this stage, so the title
        // is set before that call.
        game.set_title(shareStage, game.languageManager.getString("Share"));

        // Title with subtitle and picture:
        create_contact_us_group(shareStage, new Image(game.appController.appTextureAtlas.findRegion("category_sharing")));

        // Rows are added before the bottom bar and netGroup, so those two are drawn over the rows.
        create_share_group();

        //First settings of bottomBar:
        shareStage.addActor(game.menuScreen.bottomBar); // add the menu of tabs.
        // Make button profile press
        ((Image) game.menuScreen.bottomBar.findActor("buttonImageProfile")).setDrawable(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_profile_press")));
        // The bottom bar is shared with the menu screen, so its state here (pressed profile image,
        // touchable return button, red label) is applied on every show.
        game.menuScreen.bottomBar.findActor("returnToMainMenu").setTouchable(Touchable.enabled);
        // Change color label info:
        ((Label)game.menuScreen.bottomBar.findActor("buttonLabelProfile")).setColor(Color.RED); // change label color


        // Added last, so netGroup draws above every other actor on this stage.
        shareStage.addActor(game.netGroup);
    }

    @Override
    public void hide() {
        // Disposing a Stage clears it, which also detaches the shared actors so the next screen
        // can add them to its own stage.
        shareStage.dispose();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
    }

    /**
     * Places a panel directly below the part of titleGroup reaching into the top panel. Its height
     * is topPanel height minus 0.88 of titleGroup's height. For example, with appHeight 1000,
     * titleGroup 100 and topPanel 200, it is 112 high at y = 1000 - 88 - 112 = 800. The square
     * category image fills its left side and the subtitle takes its upper half.
     */
    public void create_contact_us_group(Stage stage, Image imageFoeCategory) {
        // Group for title:
        Group contactGroup = new Group();
        // Throws a NullPointerException if the stage root has no actor named titleGroup.
        contactGroup.setSize(game.appController.appWidth, game.menuScreen.topPanel.getHeight()-(stage.getRoot().findActor("titleGroup").getHeight())*0.88f);
        contactGroup.setPosition(0, game.appController.appHeight - (stage.getRoot().findActor("titleGroup").getHeight()) * 0.88f - contactGroup.getHeight());

        Image background = new Image(game.appController.appTextureAtlas.findRegion("top_panel"));
        // The backdrop uses topPanelHeight rather than the group's height; groups don't clip, so
        // it may extend past the group's bounds.
        background.setSize(contactGroup.getWidth(), game.appController.topPanelHeight);
        contactGroup.addActor(background);

        // Image for title:
        imageFoeCategory.setSize(contactGroup.getHeight(), contactGroup.getHeight());
        // Image is a square of the group's height pinned to the group's bottom-left corner.
        imageFoeCategory.setPosition(0, 0);
        contactGroup.addActor(imageFoeCategory);

        // Subtitle label:
        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.GRAY);

        final Label contactUsLabel = new Label(game.languageManager.getString("Share with friends"), ls);
        contactUsLabel.setFontScale(0.2f, 0.2f);
        contactUsLabel.setHeight(contactGroup.getHeight()*0.5f);
        contactUsLabel.setAlignment(Align.left);
        // The label starts at the image's right edge at half height, and with its height set to
        // half the group it fills the upper half.
        contactUsLabel.setPosition(imageFoeCategory.getRight(), contactGroup.getHeight()*0.5f);
        contactGroup.addActor(contactUsLabel);

        // Add title to the screen:
        stage.addActor(contactGroup);
        // contactGroup was just added last, so one above its index moves titleGroup to the top and
        // it draws over the panel.
        stage.getRoot().findActor("titleGroup").setZIndex(contactGroup.getZIndex() + 1);
    }

    /**
     * Lays out five equal rows in height h, stacked upward from the bottom bar: rewiew at the
     * bottom, then shareTW, shareFB, shareOK and shareVK on top. For example, with appHeight 1000,
     * topPanelHeight 150 and bottomBarHeight 112, h ≈ 1000 - 144.5 - 99.0 = 756.5. Each row is
     * then about 151.3 high, starting at y ≈ 99.0, 250.3, 401.6, 552.9 and 704.2.
     */
    void create_share_group() {

        // Height left between the top panel and the bottom bar:
        final float h = game.appController.appHeight - 0.96357614f * game.appController.topPanelHeight - 0.8839286f * game.appController.bottomBarHeight;

        final Group shareVK = new Group();
        final Group shareOK = new Group();
        final Group shareFB = new Group();
        final Group shareTW = new Group();
        final Group rewiew = new Group();

        // Five rows of 0.2 * h fill h exactly, with no gaps between them.
        shareVK.setSize(game.appController.appWidth, 0.2f * h);
        shareOK.setSize(game.appController.appWidth, 0.2f * h);
        shareFB.setSize(game.appController.appWidth, 0.2f * h);
        shareTW.setSize(game.appController.appWidth, 0.2f * h);
        rewiew.setSize(game.appController.appWidth, 0.2f * h);

        // Offset that lifts the lowest row to start just above the bottom bar.
        final float y = 0.8839286f * game.appController.bottomBarHeight;
        shareTW.setPosition(0, 0.2f * h + y);
        shareFB.setPosition(0, 0.4f * h + y);
        shareOK.setPosition(0, 0.6f * h + y);
        shareVK.setPosition(0, 0.8f * h + y);
        rewiew.setPosition(0, y);


        final Image shareVKImage = new Image(game.appController.appTextureAtlas.findRegion("icon_vk"));
        final Image shareOKImage = new Image(game.appController.appTextureAtlas.findRegion("icon_ok"));
        final Image shareFBImage = new Image(game.appController.appTextureAtlas.findRegion("icon_facebook"));
        final Image shareTWImage = new Image(game.appController.appTextureAtlas.findRegion("icon_twitter"));
        final Image rewiewImage = new Image(game.appController.appTextureAtlas.findRegion("icon_review"));

        // Icons are 0.08 * h squares, inset 0.05 * h from the left; centring in a 0.2 * h row
        // leaves 0.06 * h above and below.
        shareVKImage.setSize(0.08f * h, 0.08f * h);
        shareOKImage.setSize(0.08f * h, 0.08f * h);
        shareFBImage.setSize(0.08f * h, 0.08f * h);
        shareTWImage.setSize(0.08f * h, 0.08f * h);
        rewiewImage.setSize(0.08f * h, 0.08f * h);

        shareVKImage.setPosition(0.05f * h, 0.5f * (shareVK.getHeight() - shareVKImage.getHeight()));
        shareOKImage.setPosition(0.05f * h, 0.5f * (shareOK.getHeight() - shareOKImage.getHeight()));
        shareFBImage.setPosition(0.05f * h, 0.5f * (shareFB.getHeight() - shareFBImage.getHeight()));
        shareTWImage.setPosition(0.05f * h, 0.5f * (shareTW.getHeight() - shareTWImage.getHeight()));
        rewiewImage.setPosition(0.05f * h, 0.5f * (rewiew.getHeight() - rewiewImage.getHeight()));

        shareVK.addActor(shareVKImage);
        shareOK.addActor(shareOKImage);
        shareFB.addActor(shareFBImage);
        shareTW.addActor(shareTWImage);
        rewiew.addActor(rewiewImage);

        // Labels for every Group:
        final Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.LobsterFont, Color.WHITE);

        final Label shareVKLabel = new Label(game.languageManager.getString("VKontakte"), ls);
        // Label height equals the row height, so the centring offset is 0; with left alignment and
        // no top or bottom flag, the text is vertically centred in the row.
        shareVKLabel.setFontScale(0.33333333333f);
        shareVKLabel.setHeight(0.2f * h);
        shareVKLabel.setAlignment(Align.left);
        // Text starts one 0.05 * h gap to the right of the icon, matching the icon's left inset.
        shareVKLabel.setPosition(shareVKImage.getRight() + 0.05f * h, 0.5f * (shareVK.getHeight() - shareVKLabel.getHeight()));

        final Label shareOKLabel = new Label(game.languageManager.getString("Odnoklassniki"), ls);
        shareOKLabel.setFontScale(0.33333333333f);
        shareOKLabel.setHeight(0.2f * h);
        shareOKLabel.setAlignment(Align.left);
        shareOKLabel.setPosition(shareOKImage.getRight() + 0.05f * h, 0.5f * (shareOK.getHeight() - shareOKLabel.getHeight()));

        final Label shareFBLabel = new Label(game.languageManager.getString("Facebook"), ls);
        shareFBLabel.setFontScale(0.33333333333f);
        shareFBLabel.setHeight(0.2f * h);
        shareFBLabel.setAlignment(Align.left);
        shareFBLabel.setPosition(shareFBImage.getRight() + 0.05f * h, 0.5f * (shareFB.getHeight() - shareFBLabel.getHeight()));

        final Label shareTWLabel = new Label(game.languageManager.getString("Twitter"), ls);
        shareTWLabel.setFontScale(0.33333333333f);
        shareTWLabel.setHeight(0.2f * h);
        shareTWLabel.setAlignment(Align.left);
        shareTWLabel.setPosition(shareTWImage.getRight() + 0.05f * h, 0.5f * (shareTW.getHeight() - shareTWLabel.getHeight()));

        final Label rewiewLabel = new Label(game.languageManager.getString("Review"), ls);
        rewiewLabel.setFontScale(0.33333333333f);
        rewiewLabel.setHeight(0.2f * h);
        rewiewLabel.setAlignment(Align.left);
        rewiewLabel.setPosition(rewiewImage.getRight() + 0.05f * h, 0.5f * (rewiew.getHeight() - rewiewLabel.getHeight()));

        shareVK.addActor(shareVKLabel);
        shareOK.addActor(shareOKLabel);
        shareFB.addActor(shareFBLabel);
        shareTW.addActor(shareTWLabel);
        rewiew.addActor(rewiewLabel);

        // Add "next" buttons to every group:
        final Drawable next = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_next"));
        // Pressed variant used while a row is touched.
        final Drawable nextpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_next_press"));

        final Image nextImageVK = new Image(next);
        nextImageVK.setSize(game.sizeOfNext, game.sizeOfNext);
        // x = appWidth - 1.5 * width, so half an arrow's width is left as a right margin.
        // Vertically the arrow is centred like the icon.
        nextImageVK.setPosition(game.appController.appWidth - 1.5f * nextImageVK.getWidth(), 0.5f * (shareVK.getHeight() - nextImageVK.getHeight()));
        final Image nextImageOK = new Image(next);
        nextImageOK.setSize(game.sizeOfNext, game.sizeOfNext);
        nextImageOK.setPosition(game.appController.appWidth - 1.5f * nextImageOK.getWidth(), 0.5f * (shareOK.getHeight() - nextImageOK.getHeight()));
        final Image nextImageFB = new Image(next);
        nextImageFB.setSize(game.sizeOfNext, game.sizeOfNext);
        nextImageFB.setPosition(game.appController.appWidth - 1.5f * nextImageFB.getWidth(), 0.5f * (shareFB.getHeight() - nextImageFB.getHeight()));
        final Image nextImageTW = new Image(next);
        nextImageTW.setSize(game.sizeOfNext, game.sizeOfNext);
        nextImageTW.setPosition(game.appController.appWidth - 1.5f * nextImageTW.getWidth(), 0.5f * (shareTW.getHeight() - nextImageTW.getHeight()));
        final Image nextImagerewiew = new Image(next);
        nextImagerewiew.setSize(game.sizeOfNext, game.sizeOfNext);
        nextImagerewiew.setPosition(game.appController.appWidth - 1.5f * nextImagerewiew.getWidth(), 0.5f * (rewiew.getHeight() - nextImagerewiew.getHeight()));

        shareVK.addActor(nextImageVK);
        shareOK.addActor(nextImageOK);
        shareFB.addActor(nextImageFB);
        shareTW.addActor(nextImageTW);
        rewiew.addActor(nextImagerewiew);

        // Delimiters for every group except the last one:
        final Image del1 = new Image(game.appController.appTextureAtlas.findRegion("delimiter_for_lists"));
        del1.setWidth(game.appController.appWidth);
        shareVK.addActor(del1);
        final Image del2 = new Image(game.appController.appTextureAtlas.findRegion("delimiter_for_lists"));
        del2.setWidth(game.appController.appWidth);
        shareOK.addActor(del2);
        final Image del3 = new Image(game.appController.appTextureAtlas.findRegion("delimiter_for_lists"));
        del3.setWidth(game.appController.appWidth);
        shareFB.addActor(del3);
        final Image del4 = new Image(game.appController.appTextureAtlas.findRegion("delimiter_for_lists"));
        del4.setWidth(game.appController.appWidth);
        shareTW.addActor(del4);

        // Add listeners for every group:
        shareVK.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                //share via VK:
                game.appController.share.shareVK();
            }
        });

        shareOK.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                //share via OK:
                game.appController.share.shareOK();
            }
        });

        shareFB.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                //share via FB:
                game.appController.share.shareFB();
            }
        });

        shareTW.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                //share via TW:
                game.appController.share.shareTW();
            }
        });

        rewiew.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                //leave a review:
                game.appController.share.rewiew("");
            }
        });

        // A second listener on the same row handles the press image; every listener on an actor is
        // notified, so it runs alongside the ClickListener.
        shareVK.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                nextImageVK.setDrawable(nextpress);
                // Returning true makes this listener receive the matching touchUp, which is what
                // restores the normal arrow.
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Runs on any release, even off the row, so the arrow never stays in its pressed
                // state.
                nextImageVK.setDrawable(next);
            }
        });

        shareOK.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                nextImageOK.setDrawable(nextpress);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                nextImageOK.setDrawable(next);
            }
        });

        shareFB.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                nextImageFB.setDrawable(nextpress);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                nextImageFB.setDrawable(next);
            }
        });

        shareTW.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                nextImageTW.setDrawable(nextpress);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                nextImageTW.setDrawable(next);
            }
        });

        rewiew.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                nextImagerewiew.setDrawable(nextpress);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                nextImagerewiew.setDrawable(next);
            }
        });

        // Add the share groups to the stage:
        shareStage.addActor(shareVK);
        shareStage.addActor(shareOK);
        shareStage.addActor(shareFB);
        shareStage.addActor(shareTW);
        shareStage.addActor(rewiew);
    }
}
