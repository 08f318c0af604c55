package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.net.JsonIpServerConnector;
import com.pelmelin.utils.InfoPanel;
import com.pelmelin.utils.RSTCompositeButton;

import app.betting.ScaledLabel;
import app.game.model.BottomBar;
import app.settings.CardHand;
import java.util.Random;

public class TableScreen implements Screen{
	Group playerGroup;
	Table friendsTable;
	ScrollPane handScroll;
	public Group overlay;
	Group gameField;
	ScaledLabel infoButton;
	Image deckImage2;
	ScaledLabel scoreLabel; 
	ScaledLabel firstPlayerLabel; 
	ScaledLabel exitButton; 
	public Random random;
	public BottomBar actionPanel;
	Timer timer;
	RSTGamePlace[] places; 
	Timer pauseTimer; 
	public Image discardImage;
	ScaledLabel players[];
	public ScaledLabel takeButton; 
	public ScaledLabel confirmButton;
	public ScaledLabel avatar;
	Group handGroup;
	Group discardGroup2;
	Group handGroup2;
	Image avatarImage;
	ScaledLabel rightSeat;
	Group attackGroup;
	ScaledLabel passwordLabel;
	InfoPanel chatBox;
	ScaledLabel bonusLabel;
	public GameController controller;
	CardHand gameState;
	InfoPanel atlasCache; 
	Group overlayGroup2;
	float shortDelay=0.2f;
	float baseDelay=0.5f;
	Card selectedCard=null;
	/**
	 * Resolved at construction, so this screen must be created after the libGDX application has
	 * started.
	 */
	CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();

	void buildTableInfo()
	{
		handGroup = new Group();
		Image dollarIcon =new Image(app.getAppController().getIconAtlas().findRegion("dollar")); 
		dollarIcon.setSize(0.07f*app.getAppController().getBaseSize(),0.05965517f*app.getAppController().getBaseSize());
		handGroup.setSize(0.3f*app.getAppController().getBaseSize()+dollarIcon.getWidth(),dollarIcon.getHeight());
		// The group is pinned to the top-right corner, with a gap of one tenth of its height above
		// it.
		handGroup.setPosition(app.getAppController().getScreenWidth()-handGroup.getWidth(), app.getAppController().getScreenHeight()-handGroup.getHeight()*1.1f);
		dollarIcon.setPosition(handGroup.getWidth()-dollarIcon.getWidth(), 0);
		handGroup.addActor(dollarIcon);
		// handGroup is still laid out when hidden, because discardGroup2 is stacked beneath it
		// using its y.
		if (controller.isTournament)handGroup.setVisible(false);
		ScaledLabel betLabel = new ScaledLabel(app.formatCompactNumber(controller.endTime), app.getAppController().getMainStyle(), 0.25f,Touchable.disabled, 0.3f*app.getAppController().getBaseSize(), dollarIcon.getHeight(), Align.right, dollarIcon.getX()-0.3f*app.getAppController().getBaseSize(),dollarIcon.getY());
		handGroup.addActor(betLabel);
		app.stage.addActor(handGroup);
		
		discardGroup2 = new Group();
		Image starIcon =new Image(app.getAppController().getIconAtlas().findRegion("star")); 
		starIcon.setSize(dollarIcon.getWidth()*0.8f,dollarIcon.getHeight()*0.8f);
		discardGroup2.setSize(dollarIcon.getWidth()+0.3f*app.getAppController().getBaseSize(),starIcon.getHeight());
		discardGroup2.setPosition(app.getAppController().getScreenWidth()-discardGroup2.getWidth(), handGroup.getY()-starIcon.getHeight()*1.1f);
		starIcon.setPosition(discardGroup2.getWidth()-starIcon.getWidth()*1.1f, 0);
		discardGroup2.addActor(starIcon);
		bonusLabel = new ScaledLabel("+50%", app.getAppController().getMainStyle(), 0.15f,Touchable.disabled, 0.3f*app.getAppController().getBaseSize(), starIcon.getHeight(), Align.right, starIcon.getX()-0.3f*app.getAppController().getBaseSize(),starIcon.getY());
		discardGroup2.addActor(bonusLabel);
		discardGroup2.setVisible(false);
		app.stage.addActor(discardGroup2);
		
		if (controller.isTournament) {
			ScaledLabel infoLabel = new ScaledLabel("", app.getAppController().getMainStyle(), 0.14f,Touchable.disabled, 0.3f*app.getAppController().getBaseSize(), 0.04f*app.getAppController().getBaseSize(), Align.bottom, (app.getAppController().getScreenWidth()-0.3f*app.getAppController().getBaseSize())*0.5f,app.getAppController().getScreenHeight()-0.06f*app.getAppController().getBaseSize());
			infoButton=infoLabel; 
			// Round codes: -2 is the third-place game, 0 the final, 1 the semifinal. Any higher n
			// shows "1/2^n", so 2 gives "1/4" and 3 gives "1/8". Other negative values leave the
			// text empty.
			if(controller.tournamentRound==-2)infoLabel.setText(app.getTexts().translate("3d place game"));
			else if(controller.tournamentRound==0)infoLabel.setText(app.getTexts().translate("Final"));
			else if(controller.tournamentRound==1)infoLabel.setText(app.getTexts().translate("Semifinal"));
			else if(controller.tournamentRound>0)infoLabel.setText("1/"+(int)Math.pow(2,controller.tournamentRound));
			else infoLabel.setText("");
			// The win-target suffix is added only to a non-empty round title, using the singular
			// word only when winsNeeded is exactly 1.
			if(!infoButton.getText().toString().isEmpty())infoButton.setText(infoButton.getText()+" ("+app.getTexts().translate("up to")+" "+controller.winsNeeded+" "+(controller.winsNeeded == 1?app.getTexts().translate("t_win"):app.getTexts().translate("t_wins"))+")");
			app.stage.addActor(infoButton);	
			scoreLabel = new ScaledLabel((" " + 0 + " : " + 0 +" "), app.getAppController().getScoreStyle(), 0.14f,Touchable.disabled, 0.3f*app.getAppController().getBaseSize(), 0.04f*app.getAppController().getBaseSize(), Align.bottom, (app.getAppController().getScreenWidth()-0.3f*app.getAppController().getBaseSize())*0.5f,app.getAppController().getScreenHeight()-0.1f*app.getAppController().getBaseSize());
			app.stage.addActor(scoreLabel);
			// The label is added first, then shrunk to its preferred width and recentered. The two
			// name labels take their x from scoreLabel's x and right edge, so they must be created
			// after this step.
			scoreLabel.setWidth(scoreLabel.getPrefWidth());
			scoreLabel.setX((app.getAppController().getScreenWidth()-scoreLabel.getWidth())*0.5f);
			firstPlayerLabel = new ScaledLabel("name1", app.getAppController().getMainStyle(), 0.14f,Touchable.disabled, 0.3f*app.getAppController().getBaseSize(), 0.04f*app.getAppController().getBaseSize(), Align.right, scoreLabel.getX()-0.3f*app.getAppController().getBaseSize(),app.getAppController().getScreenHeight()-0.1f*app.getAppController().getBaseSize());
			app.stage.addActor(firstPlayerLabel);
			exitButton = new ScaledLabel("name2", app.getAppController().getMainStyle(), 0.14f,Touchable.disabled, 0.3f*app.getAppController().getBaseSize(), 0.04f*app.getAppController().getBaseSize(), Align.left, scoreLabel.getRight(),app.getAppController().getScreenHeight()-0.1f*app.getAppController().getBaseSize());
			app.stage.addActor(exitButton);
			scoreLabel.setVisible(false);
			firstPlayerLabel.setVisible(false);
			exitButton.setVisible(false);

		}
		
		float space = app.getAppController().getBaseSize()*0.005f;
		handGroup2 = new Group();
		handGroup2.setSize(0.3f*app.getAppController().getBaseSize()+space*3, 0.08f*app.getAppController().getBaseSize());
		float leftMargin = 0;
		Image i = new Image(app.getAppController().getGameAtlas().findRegion(controller.isDefending?"game_icon_perevodnoi_durak":"game_icon_podkidnoi_durak"));
		// The width is a quarter of 0.3*base and the height is scaled by the same factor to keep
		// the region's aspect ratio.
		i.setSize(0.3f*app.getAppController().getBaseSize()*0.25f, i.getHeight()*0.25f*(0.3f*app.getAppController().getBaseSize())/i.getWidth());
		// The group holds four icon slots of 0.075*base each, separated by space, with slot n at
		// n*(0.075*base+space). With base 1000: space 5, slots at 0, 80, 160, 240, group width
		// 315. Tournaments drop j and l, so i and k shift right to keep the row right-aligned, and
		// the fast icon takes slot 3.
		i.setPosition(controller.isTournament?(controller.isFast?(0.3f*app.getAppController().getBaseSize()*0.25f+space):(0.3f*app.getAppController().getBaseSize()*0.5f+space*2)):leftMargin, handGroup2.getHeight()-i.getHeight());
		i.addCaptureListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				app.getMenuHandler().showToast(app.getTexts().translate(controller.isDefending?"Transfer":"Passing") ,false);
				return true;
			}
		});
		handGroup2.addActor(i);
		Image j = new Image(app.getAppController().getGameAtlas().findRegion(controller.isMyTurn?"game_icon_podkidivanie_po_sosednim":"game_icon_podkidivanie_ot_vseh"));
		j.setSize(0.3f*app.getAppController().getBaseSize()*0.25f, j.getHeight()*0.25f*(0.3f*app.getAppController().getBaseSize())/j.getWidth());
		j.setPosition(0.3f*app.getAppController().getBaseSize()*0.25f+space, handGroup2.getHeight()-j.getHeight());
		j.addCaptureListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x,
											 float y, int pointer, int button) {
				app.getMenuHandler().showToast(app.getTexts().translate("Type")+" "+app.getTexts().translate(controller.isMyTurn?"Neighbors":"All"),false);
				return true;
			}
		});
		if(!controller.isTournament)handGroup2.addActor(j);
		Image k = new Image(app.getAppController().getGameAtlas().findRegion(controller.isAttacking?"game_icon_bandit":"game_icon_chestnaia_igra"));
		k.setSize(0.3f*app.getAppController().getBaseSize()*0.25f, k.getHeight()*0.25f*(0.3f*app.getAppController().getBaseSize())/k.getWidth());
		k.setPosition(controller.isTournament&&!controller.isFast?0.3f*app.getAppController().getBaseSize()*0.75f+space*3:0.3f*app.getAppController().getBaseSize()*0.5f+space*2, handGroup2.getHeight()-k.getHeight());
		k.addCaptureListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x,
											 float y, int pointer, int button) {
				app.getMenuHandler().showToast(app.getTexts().translate(controller.isAttacking?"WithSharpers":"Honest"),false);
				return true;
			}
		});
		handGroup2.addActor(k);
		Image l = new Image(app.getAppController().getGameAtlas().findRegion(controller.isReady?"game_icon_nichya_on":"game_icon_nichya_off"));
		l.setSize(0.3f*app.getAppController().getBaseSize()*0.25f, k.getHeight()*0.25f*(0.3f*app.getAppController().getBaseSize())/k.getWidth());
		l.setPosition(0.3f*app.getAppController().getBaseSize()*0.75f+space*3, handGroup2.getHeight()-l.getHeight());
		l.addCaptureListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x,
											 float y, int pointer, int button) {
				app.getMenuHandler().showToast(app.getTexts().translate(controller.isReady?"Draw on":"Draw off"),false);
				return true;
			}
		});
		if(!controller.isTournament)handGroup2.addActor(l);
		// avatarImage exists only in fast games, so every use below is guarded by isFast.
		if(controller.isFast){
			avatarImage = new Image(app.getAppController().getGameAtlas().findRegion("game_icon_speed_fast")); 
			avatarImage.setSize(handGroup2.getWidth()*0.25f, avatarImage.getHeight()*0.25f*(handGroup2.getWidth())/avatarImage.getWidth());
			avatarImage.addCaptureListener(new InputListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					app.getMenuHandler().showToast(app.getTexts().translate("Fast") ,false);
					return true;
				}
			});
		}
		if(app.getMenuHandler().isWideLayout()){
			handGroup2.setPosition((app.getAppController().getScreenWidth()*0.99f-handGroup2.getWidth()), discardGroup2.getY()-handGroup2.getHeight());
			if (controller.isFast){
				avatarImage.setPosition(handGroup2.getRight()-avatarImage.getWidth(), handGroup2.getY()-avatarImage.getHeight());
				app.stage.addActor(avatarImage);}
		} else { 
			// In the narrow layout the row is centered near the top; in fast games it shifts left
			// by half the fast icon, so the row and the icon together stay centered.
			handGroup2.setPosition(((app.getAppController().getScreenWidth()-handGroup2.getWidth())*0.5f), app.getAppController().getScreenHeight()-handGroup2.getHeight()*1.3f);
			if (controller.isFast){
				handGroup2.setX(((app.getAppController().getScreenWidth()-handGroup2.getWidth())*0.5f)-avatarImage.getWidth()*0.5f);
				avatarImage.setPosition(handGroup2.getRight()+space, handGroup2.getY());
				app.stage.addActor(avatarImage);}
		}
		
		// This overrides the layout chosen above. avatarImage was already added to the stage
		// there, and addActor moves it into handGroup2, so its position here is local to the
		// group.
		if (controller.isTournament){
			// scoreLabel is always set in tournaments, and in the wide layout the row is placed
			// just below the score line instead of the screen top.
			handGroup2.setPosition(app.getAppController().getScreenWidth()*0.99f-handGroup2.getWidth(), ((scoreLabel!=null&&app.getMenuHandler().isWideLayout())?scoreLabel.getY():app.getAppController().getScreenHeight())-handGroup2.getHeight()*1.1f);
			if (controller.isFast){
				avatarImage.setPosition(0.3f*app.getAppController().getBaseSize()*0.75f+space*3, k.getY());
				handGroup2.addActor(avatarImage);}
		}
		
		if(controller.isAttacking){
			// Spans 96% of the screen width, centered with a 2% margin on each side, directly
			// above actionPanel. actionPanel must exist before this method runs.
			rightSeat = new ScaledLabel(app.getTexts().translate("GameCh"), app.getAppController().getMainStyle(), 0.15f, Touchable.disabled, 0.96f*app.getAppController().getScreenWidth(), 0.1f*app.getAppController().getBaseSize(), Align.center, (app.getAppController().getScreenWidth()-0.96f*app.getAppController().getScreenWidth())*0.5f,actionPanel.getHeight());
			rightSeat.setWrap(true); 
			rightSeat.setTouchable(Touchable.disabled);
			app.stage.addActor(rightSeat);
		}
		
		if(controller.isPrivate){
			attackGroup = new Group();
			attackGroup.setBounds((app.getAppController().getScreenWidth()-0.7f*app.getAppController().getBaseSize())*0.5f, actionPanel.getHeight()+0.12f*app.getAppController().getBaseSize(), 0.7f*app.getAppController().getBaseSize(), 0.08f*app.getAppController().getBaseSize());
			passwordLabel = new ScaledLabel(app.getTexts().translate("Password")+" "+(this.controller.lastSuffix), app.getAppController().getMainStyle(), 0.15f, Touchable.disabled, 0.35f*app.getAppController().getBaseSize(), 0.08f*app.getAppController().getBaseSize(), Align.left, 0, 0);
			passwordLabel.setTouchable(Touchable.disabled);
			attackGroup.addActor(passwordLabel);
			Label label = new Label(app.getTexts().translate("Open"),app.getAppController().getButtonStyle());
			chatBox= new InfoPanel(0.35f*app.getAppController().getBaseSize(), 0.35f*app.getAppController().getBaseSize()*0.2837838f, 0.35f*app.getAppController().getBaseSize(),0, RSTCompositeButton.BUTTON_TYPE.OPEN, app.getAppController().getGameAtlas(), label);
			// A capture listener handles taps that land on the button's child label before the
			// label sees them.
			chatBox.addCaptureListener(new InputListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					chatBox.label.setColor(Color.GRAY); 
					chatBox.press();
					return true;
				}
				@Override
				public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
					chatBox.label.setColor(Color.WHITE); 
					chatBox.release();
					// The publish command is sent on release, after the pressed look is restored.
					app.getConnection().sendCommand("game_publish");
				}
			});
			attackGroup.addActor(chatBox);
			app.stage.addActor(attackGroup);
		}
		
		app.stage.addActor(handGroup2);
		// Tournament tables get no invite button.
		if (controller.isTournament) return;
		buildInviteButton();
	}

	void buildInviteButton()
	{
		
		Label label = new Label(app.getTexts().translate("Invite friends"),app.getAppController().getButtonStyle());
		atlasCache= new InfoPanel(0.7f*app.getAppController().getBaseSize(),0.099661015f*app.getAppController().getBaseSize(),0.5f*app.getAppController().getScreenWidth()-0.35f*app.getAppController().getBaseSize(),actionPanel.getHeight()+0.25f*app.getAppController().getBaseSize(), RSTCompositeButton.BUTTON_TYPE.INVITE, app.getAppController().getGameAtlas(),label);
		app.stage.addActor(atlasCache);
		// This listener only drives the pressed look. touchDown returns true so the matching
		// touchUp arrives, and the action itself is in the ClickListener below.
		atlasCache.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x,
											 float y, int pointer, int button) {
				atlasCache.label.setColor(Color.GRAY); 
				atlasCache.press();
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x,
											 float y, int pointer, int button) {
				atlasCache.label.setColor(Color.WHITE); 
				atlasCache.release();
			}
		});

		atlasCache.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event,
											float x, float y) {

				// The invite overlay is built once on the first click and kept; later clicks only
				// make it visible again, so nothing below this branch runs twice.
				if (overlayGroup2!=null){
					overlayGroup2.setVisible(true);
				} else {
					overlayGroup2 = new Group();
					overlayGroup2.setSize(app.getAppController().getScreenWidth(),app.getAppController().getScreenHeight());

					playerGroup = new Group();


					
					overlayGroup2.setName("inviteGroup");
					final Image overlayImage =new Image(app.getAppController().getGameAtlas().findRegion("overlay_smilie")); 
					overlayImage.setSize(app.getAppController().getBaseSize()*0.9f,(app.getAppController().getBaseSize()*0.9f)*overlayImage.getHeight()/overlayImage.getWidth());
					float ratio=1;
					// This caps the image height at 0.98*base minus half the action panel height,
					// and the same ratio scales the width to keep the aspect. Example: base 1000,
					// panel 100, image 900x1000 gives cap 930, ratio 0.93, final size 837x930.
					if(overlayImage.getHeight()>app.getAppController().getBaseSize()*0.98f-actionPanel.getHeight()*0.5f)ratio=(app.getAppController().getBaseSize()*0.98f-actionPanel.getHeight()*0.5f)/overlayImage.getHeight();
					overlayImage.setSize(overlayImage.getWidth()*ratio,overlayImage.getHeight()*ratio);

					overlayImage.setPosition((app.getAppController().getScreenWidth()-overlayImage.getWidth())*0.5f, (app.getAppController().getScreenHeight()-overlayImage.getHeight())*0.5f);
					// playerGroup takes the image's centered stage position, then the image is
					// reset to 0,0 so it sits at the group's local origin.
					playerGroup.setBounds(overlayImage.getX(), overlayImage.getY(), overlayImage.getWidth(), overlayImage.getHeight());
					overlayImage.setPosition(0, 0);
					playerGroup.addActor(overlayImage);

					final Drawable drawableCancel = new TextureRegionDrawable(
							app.getAppController().getGameAtlas().findRegion("round_button_cancel"));
					final Drawable redC = new TextureRegionDrawable(
							app.getAppController().getGameAtlas().findRegion("red circle"));
					final Image cancelButton = new Image(drawableCancel);
					cancelButton.setSize(playerGroup.getWidth()*0.08169935f,playerGroup.getWidth()*0.08196721f);
					cancelButton.setPosition(playerGroup.getWidth()*0.07540984f, playerGroup.getHeight()-(playerGroup.getHeight()*0.042075735f)-cancelButton.getHeight());

					cancelButton.addListener(new InputListener() {
						@Override
						public boolean touchDown(InputEvent event, float x,
												 float y, int pointer, int button) {
							// Returning true keeps touchUp coming to this listener, so the normal
							// drawable is always restored.
							cancelButton.setDrawable(redC);
							return true;
						}

						@Override
						public void touchUp(InputEvent event, float x,
																		 float y, int pointer, int button) {
							cancelButton.setDrawable(drawableCancel);
						}
					});
					cancelButton.addListener(new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							if( app.getSocialController().soundEnabled)app.getSocialController().clickSound.play();
							overlayGroup2.setVisible(false);
						}
					});
					playerGroup.addActor(cancelButton);

					friendsTable = new Table();
					handScroll = new ScrollPane(friendsTable);
					handScroll.setSmoothScrolling(true);
					// Horizontal scrolling is disabled and vertical scrolling is allowed.
					handScroll.setScrollingDisabled(true, false);
					handScroll.setName("friendsPane");
					friendsTable.setName("friendsTable");

					handScroll.setSize(overlayImage.getWidth()*0.86f, overlayImage.getHeight()*0.75F);
					// overlayImage is already at 0,0 here, so these offsets are local to
					// playerGroup. Margins of 0.07 on the left and 0.86 for the width leave 0.07
					// on the right, which centers the pane.
					handScroll.setPosition(overlayImage.getX()+overlayImage.getWidth()*0.07f, overlayImage.getY()+overlayImage.getHeight()*0.1f);
					friendsTable.setSize(overlayImage.getWidth()*0.86f, overlayImage.getHeight()*0.75F);
					// Rows start at the top of the table instead of being centered vertically.
					friendsTable.top();
					playerGroup.addActor(handScroll); 
					
					overlayImage.setName("inviteOverlay");
					// hide the overlay when tapping outside the invite panel
					overlayGroup2.addListener(new ClickListener(){
						@Override
						public void clicked(InputEvent event, float x, float y) {
							// Gdx.input reports raw pointer coordinates with y growing downward,
							// so y is flipped against the screen height before comparing with
							// playerGroup's y-up bounds. This only works because overlayGroup2
							// sits at the origin, so playerGroup's local bounds equal stage
							// coordinates.
							if(Gdx.input.getX()<playerGroup.getX()||Gdx.input.getX()>playerGroup.getRight()||(app.getAppController().getScreenHeight()-Gdx.input.getY())<playerGroup.getY()||(app.getAppController().getScreenHeight()-Gdx.input.getY())>playerGroup.getTop())overlayGroup2.setVisible(false); 
						}
					});

					
					overlayGroup2.addActor(playerGroup);
					app.stage.addActor(overlayGroup2);
					// The friend list is requested at most once per app run, and only for an
					// authorized user; in every other case the existing list is redrawn through
					// refreshFriends().
					if(!app.friendsScreen.friendsRequested&&app.getConnection().userStatus.equals(JsonIpServerConnector.USER_STATUS.AUTORIZED)){
						app.getConnection().sendCommand("friend_list"); 
						app.friendsScreen.friendsRequested=true;
					}
					else refreshFriends();  
				}

			}
		});

	}

}
