package com.pelmelin.uiscreens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.ConfirmInterface;
import com.pelmelin.DurakGame;
import com.pelmelin.ProgressBar;
import com.pelmelin.controllers.FriendsController;
import com.pelmelin.net.AsynchronousLoadingAndCache;
import com.pelmelin.net.JsonCommandListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatScreen implements Screen{
    DurakGame game;
    Stage chatStage;
    String name;
    long id;
    long msg_id = -1;
    Label numSymbols;
    String text = "";
    int numEnters = 0;
    BitmapFont fontForChat;
    String avatarUrl = null;
    Drawable avatar;
    Timer keyboardTimer;
    boolean sendReaded = false;

    public ChatScreen(DurakGame g){
        game = g;
    }

    public void set_name_and_id(String n, long id1){
        name = n;
        id = id1;
    }

    public void set_send_readed(boolean flag){
        sendReaded = flag;
    }

    public void render(float delta){
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        chatStage.act(Gdx.graphics.getDeltaTime());
        chatStage.draw();
    }

    public void resize(int width, int height){

    }

    public void show(){
        // Back or Escape always returns to the friends screen. "msg_readed" is sent only if a
        // friend's message arrived while this chat was open.
        chatStage = new Stage(){
            @Override
            public boolean keyDown (int keyCode) {
                if(keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE){
                    JSONObject pars = new JSONObject();
                    try {
                        pars.put("id", id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(sendReaded) {
                        game.setScreen(game.friendsScreen);
                        game.mConnector.sendCommand("msg_readed", pars);
                        sendReaded = false;
                    }
                    else
                        game.setScreen(game.friendsScreen);
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(chatStage);
        Gdx.input.setCatchBackKey(true);

        // The chat font height is 2.85% of the app height; for example, 28 px at a height of 1000.
        fontForChat = game.fontGenerator.create_font("Arial", (int)(0.0285f * game.appController.appHeight));

        game.currentScreen = game.chatScreen;
        game.currentTabScreens[0] = game.chatScreen;

        chatStage.addActor(game.background);
        game.background.setZIndex(0);
        chatStage.addActor(game.backgroundShadow);
        game.backgroundShadow.setZIndex(1);

        game.set_title(chatStage, name);
        chatStage.getRoot().findActor("titleBackground").setVisible(true);

        game.mConnector.setGUICommandListener("user_msg", onUserMsgListener);

        // The input group must exist before any fill, because fillChatScreen sizes the pane from
        // its height.
        create_input_group();

        // The first time this runs, a controller is created and "friend_list" is requested; the
        // conversation check below then runs against it.
        if(game.appController.friendsController == null){
            game.appController.friendsController = new FriendsController();
            game.mConnector.sendCommand("friend_list");
        }

        // A conversation not cached yet is requested without msg_id, and the reply's "begin" flag
        // selects the full refill. A cached one is drawn at once, scrolled to the bottom.
        if(!game.appController.friendsController.conversations.has(id + "_" + game.mConnector.userID)){
            game.mConnector.setGUICommandListener("conversation", onConversationListener);
            JSONObject params = new JSONObject();
            try {
                params.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            game.mConnector.sendCommand("get_conversation", params);
        }else
            fillChatScreen(1.0f);

        Image gift = new Image(game.appController.appTextureAtlas.findRegion("button_gift_red"));
        gift.setSize(0.1888f * game.appController.topPanelHeight,
                0.1888f * game.appController.topPanelHeight);
        float ypos = game.appController.appHeight - game.appController.topPanelHeight +
                0.76235765f * game.appController.topPanelHeight;
        // The gift button sits at the top right, 76% of the way up the top panel. It opens the
        // gifts screen for this friend with the current avatar url.
        gift.setPosition(game.appController.appWidth - 1.2f * gift.getWidth(), ypos + 0.1f * gift.getHeight());
        chatStage.addActor(gift);
        gift.addListener(new ClickListener(){
            public void clicked(InputEvent event, float x, float y){
                game.presentsScreen.set_parameters(name, id, avatarUrl);
                game.setScreen(game.presentsScreen);
            }
        });
    }

    /**
     * A "begin" reply is the newest page and replaces the cache entry. Any other reply is an older
     * page: its data becomes the front of the list and the cached messages are appended after it,
     * so "data" stays oldest first. The view is then refilled scrolled to the top.
     */
    JsonCommandListener onConversationListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject jsonObject) {
            avatarUrl = jsonObject.optJSONObject("users").optJSONObject(String.valueOf(id)).optString("avatar");
            if(jsonObject.optBoolean("begin")) {
                try {
                    game.appController.friendsController.conversations.put(jsonObject.optInt("id") + "_" + game.mConnector.userID, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                fillChatScreen(1.0f);
            }else{
                ((Label)chatStage.getRoot().findActor("loadMoreLabel")).setText(game.languageManager.getString("Load more"));
                JSONArray savedData = game.appController.friendsController.conversations.optJSONObject(jsonObject.optInt("id") + "_" + game.mConnector.userID).optJSONArray("data");
                game.appController.friendsController.conversations.optJSONObject(jsonObject.optInt("id") + "_" + game.mConnector.userID).remove("data");
                try {
                    game.appController.friendsController.conversations.put(jsonObject.optInt("id") + "_" + game.mConnector.userID, jsonObject);
                    for(int i = 0; i < savedData.length(); i++){
                        game.appController.friendsController.conversations.optJSONObject(jsonObject.optInt("id") + "_" + game.mConnector.userID)
                                .optJSONArray("data").put(savedData.opt(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                fillChatScreen(0.0f);
            }
        }
    };

    /**
     * Every conversation is cached under "friendId_myId". For an own message that is "to_from",
     * and for an incoming one "from_to". Incoming messages are cached only if that conversation
     * was already fetched, and only if it has "data".
     */
    JsonCommandListener onUserMsgListener = new JsonCommandListener(){
        @Override
        public void onCommand(String cmd, JSONObject object){
            if(object.optInt("from") == game.mConnector.userID){
                game.appController.friendsController.conversations.optJSONObject(object.optInt("to") + "_" + object.optInt("from")).optJSONArray("data").put(object);
            }else{
                if(game.appController.friendsController.conversations.has(object.optInt("from") + "_" + object.optInt("to")) &&
                        game.appController.friendsController.conversations.optJSONObject(object.optInt("from") + "_" + object.optInt("to")).has("data")){
                    game.appController.friendsController.conversations.optJSONObject(object.optInt("from") + "_" + object.optInt("to")).optJSONArray("data").put(object);
                    if(object.optInt("from") == id)
                        avatarUrl = object.optString("avatar");
                }
            }
            // A message with an empty text marks a deleted message. Its cell is removed by the
            // name "cell" + id, which fillMyMsg and fillFriendMsg assign. Empty-text entries are
            // also skipped when the list is rebuilt.
            if(object.optString("msg").equals("")) {
                if(chatStage.getRoot().findActor("cell" + object.optInt("id")) != null){
                    chatStage.getRoot().findActor("cell" + object.optInt("id")).remove();
                }
            }else{
                long myId = game.mConnector.userID;
                // Only messages between this user and the open friend are drawn. Any other
                // incoming message plays a sound and shows a mail icon at the top left; tapping
                // the icon goes to the friends screen.
                if (object.optInt("from") == id || object.optInt("to") == id) {
                    if (object.optInt("from") == myId) {
                        fillMyMsg(object, 1.0f);
                    } else {
                        fillFriendMsg(object, 1.0f);
                        // Set only for a friend's message received while this chat is open; the
                        // back key then sends "msg_readed" once and clears the flag.
                        sendReaded = true;
                    }
                }else{
                    if(game.soundsController.soundOn && game.currentScreen.equals(game.chatScreen))
                        game.soundsController.newMsgSound.play();
                    Image otherMsg = new Image(game.appController.appTextureAtlas.findRegion("button_mail_red"));
                    otherMsg.setSize(game.appController.topPanelHeight * 0.236f,
                            game.appController.topPanelHeight * 0.236f);
                    float ypos = game.appController.appHeight - game.appController.topPanelHeight +
                            0.76235765f * game.appController.topPanelHeight;
                    otherMsg.setPosition(0.2f * otherMsg.getWidth(), ypos);
                    chatStage.addActor(otherMsg);
                    otherMsg.addListener(new ClickListener() {
                        public void clicked(InputEvent event, float x, float y) {
                            game.setScreen(game.friendsScreen);
                        }
                    });
                }
            }
        }
    };

    /**
     * Rebuilds the whole chat list from the cached conversation stored under the key
     * "friendId_myId". It is called on first load with percent 1 (scroll to the newest message at
     * the bottom) and after "Load more" with percent 0 (stay at the top, where the older messages
     * were inserted). The old chatTable and chatPane are removed first so repeated calls do not
     * stack panes.
     */
    public void fillChatScreen(float percent){
        long myId = game.mConnector.userID;
        long friendId = id;
        if(chatStage.getRoot().findActor("chatTable") != null)
            chatStage.getRoot().findActor("chatTable").remove();
        if(chatStage.getRoot().findActor("chatPane") != null)
            chatStage.getRoot().findActor("chatPane").remove();
        Table scrollTable = new Table();
        ScrollPane scrollableTable = new ScrollPane(scrollTable);
        scrollableTable.setSmoothScrolling(true);
        scrollableTable.setScrollingDisabled(true, false);
        scrollableTable.setName("chatPane");
        scrollTable.setName("chatTable");
        Group inputGroup = (Group) chatStage.getRoot().findActor("inputGroup");
        float h = game.appController.nativeUIelems.return_keyboard_height();
        scrollableTable.setSize(game.appController.appWidth,
                game.appController.appHeight - 1.2f * inputGroup.getHeight() -
                        0.236f * game.appController.topPanelHeight - h);
        scrollableTable.setPosition(0, 1.2f * inputGroup.getHeight() + h);
        scrollTable.setSize(game.appController.appWidth,
                game.appController.appHeight - 1.2f * inputGroup.getHeight() -
                0.236f * game.appController.topPanelHeight - h);
        scrollTable.top();
        // The pane must be on the stage before the loop below, because fillMyMsg and fillFriendMsg
        // find "chatTable" and "chatPane" by name on the stage root.
        chatStage.addActor(scrollableTable);
        Group loadMore = new Group();
        loadMore.setSize(game.appController.appWidth, 0.09f * game.appController.appHeight);
        Image loadMoreImage = new Image(new Texture("data/1.png"));
        loadMoreImage.setSize(loadMore.getWidth(), loadMore.getHeight());
        loadMore.addActor(loadMoreImage);
        Label loadMoreLabel = new Label(game.languageManager.getString("Load more"),
                new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE));
        loadMoreLabel.setTouchable(Touchable.disabled);
        loadMoreLabel.setFontScale(0.26666665f);
        loadMoreLabel.setHeight(0.03f * game.appController.appHeight);
        loadMoreLabel.setSize(loadMore.getWidth(), loadMore.getHeight());
        loadMoreLabel.setAlignment(Align.center);
        loadMoreLabel.setName("loadMoreLabel");
        loadMore.addActor(loadMoreLabel);
        loadMore.addListener(new ClickListener(){
            public void clicked(InputEvent event, float x, float y){
                // msg_id stays -1 until some message has been loaded; until then a tap only does
                // nothing.
                if(msg_id != -1) {
                    loadMoreLabel.setText(game.languageManager.getString("Loading"));
                    JSONObject params = null;
                    try {
                        params = new JSONObject();
                        params.put("id", id);
                        params.put("msg_id", msg_id);
                        game.mConnector.sendCommand("get_conversation", params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        scrollTable.add(loadMore);
        scrollTable.row();
        JSONArray data = game.appController.friendsController.conversations.optJSONObject(friendId + "_" + myId).optJSONArray("data");
        if(data != null){
            // Index 0 holds the oldest loaded message, because older pages are stored in front of
            // the cached ones. Its id becomes msg_id, the point "Load more" asks the server to
            // continue from.
            if(data.optJSONObject(0) != null)
                msg_id = data.optJSONObject(0).optLong("id");
            for(int i = 0; i < data.length(); i++){
                if(!data.optJSONObject(i).optString("msg").equals("")) {
                    JSONObject msg = data.optJSONObject(i);
                    if (msg.optInt("from") == myId) {
                        fillMyMsg(msg, percent);
                    } else {
                        fillFriendMsg(msg, percent);
                    }
                }
            }
            scrollableTable.validate();
            scrollableTable.setScrollPercentY(percent);
            scrollableTable.validate();
        }
    }

    public void fillMyMsg(JSONObject msg, float percent){
        String message = msg.optString("msg");

        Label labelMessage = new Label(message, new Label.LabelStyle(fontForChat, Color.BLACK));
        // Long texts are capped at 85% of the screen width and wrap. Friend messages use 75%,
        // which leaves room for the avatar.
        if(labelMessage.getWidth() > 0.85f * game.appController.appWidth){
            labelMessage.setWidth(0.85f * game.appController.appWidth);
        }
        labelMessage.setHeight(labelMessage.getHeight());
        labelMessage.setWrap(true);
        labelMessage.setAlignment(Align.center, Align.left);
        labelMessage.setTouchable(Touchable.disabled);

        Image myMsgImage = new Image(game.appController.appTextureAtlas.createPatch("message_my"));
        float w = myMsgImage.getWidth();
        float h = myMsgImage.getHeight();
        float shiftx = 0.5f * w;
        // The bubble is the label width plus the full patch width (half on each side). For
        // example, a 200 wide label on a 40 wide patch gives a 240 wide bubble. The patch size is
        // also the minimum, and a short label is widened to match it.
        myMsgImage.setWidth(labelMessage.getWidth() + 2.0f * shiftx);
        myMsgImage.setHeight(0.5f * myMsgImage.getHeight() + labelMessage.getMinHeight());
        if(myMsgImage.getWidth() < w){
            myMsgImage.setWidth(w);
            labelMessage.setWidth(w);
            labelMessage.setAlignment(Align.center, Align.left);
        }
        if(myMsgImage.getHeight() < h){
            myMsgImage.setHeight(h);
            labelMessage.setHeight(h);
            labelMessage.setAlignment(Align.center, Align.left);
        }

        Label date = new Label(parceDate(msg.optString("dtc")),
                new Label.LabelStyle(fontForChat, Color.WHITE));
        date.setFontScale(0.8f);

        Group myMsg = new Group();
        myMsg.setHeight(myMsgImage.getHeight());
        myMsg.setWidth(myMsgImage.getWidth());
        myMsg.setPosition(game.appController.appWidth - myMsg.getWidth(), 0);
        // Vertically, the label is centred in the bubble above a bottom margin. For an 88 high
        // bubble, the margin is 6 and the label is centred in the remaining 82.
        labelMessage.setPosition(0.7f * shiftx,
                0.06818182f * myMsg.getHeight() + 0.5f * (0.9318182f * myMsg.getHeight() - labelMessage.getHeight()));

        myMsg.addActor(myMsgImage);
        myMsg.addActor(labelMessage);

        Group cell = new Group();
        // The cell reserves 1.5 date heights above the bubble for the timestamp. For example, with
        // a 20 high date and an 88 high bubble, the cell is 118 high and the date's bottom sits at
        // 92, which is 4 above the bubble.
        cell.setHeight(myMsg.getHeight() + 1.5f * date.getHeight());
        cell.setWidth(game.appController.appWidth);

        date.setPosition(game.appController.appWidth - date.getWidth(),
                cell.getHeight() - 1.3f * date.getHeight());
        cell.addActor(date);
        cell.addActor(myMsg);
        cell.setName("cell" + msg.optInt("id"));

        // The message id is kept in the image name so the long-press handler can read it back with
        // Integer.parseInt for "delete_msg".
        myMsgImage.setName(msg.optInt("id") + "");

        // long press on a message offers to delete it
        myMsgImage.addCaptureListener(new ActorGestureListener(){
            public boolean longPress(Actor actor, float x, float y){
                try {
                    game.appController.nativeUIelems.show_confirm_dialog(new ConfirmInterface() {
                        @Override
                        public void yes() {
                            JSONObject params = new JSONObject();
                            try {
                                params.put("msg_id", Integer.parseInt(actor.getName()));
                                game.mConnector.sendCommand("delete_msg", params);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void no() {

                        }
                    }, game.languageManager.getString("Delete message?"),
                            game.languageManager.getString("Yes"), game.languageManager.getString("No"));
                }catch (Exception e){

                }
                return true;
            }
        });

        ((Table)chatStage.getRoot().findActor("chatTable")).add(cell).right()
                .padBottom(0.001f*game.appController.appHeight);
        ((Table)chatStage.getRoot().findActor("chatTable")).row();
        ((ScrollPane)chatStage.getRoot().findActor("chatPane")).validate();
        ((ScrollPane)chatStage.getRoot().findActor("chatPane")).setScrollPercentY(percent);
        ((ScrollPane)chatStage.getRoot().findActor("chatPane")).validate();
    }

    public void fillFriendMsg(JSONObject msg, float percent){
        String message = msg.optString("msg");
        Label labelMessage = new Label(message, new Label.LabelStyle(fontForChat, Color.BLACK));
        if(labelMessage.getWidth() > 0.75f * game.appController.appWidth){
            labelMessage.setWidth(0.75f * game.appController.appWidth);
        }
        labelMessage.setHeight(labelMessage.getHeight());
        labelMessage.setWrap(true);
        labelMessage.setAlignment(Align.center, Align.left);
        labelMessage.setTouchable(Touchable.disabled);

        Image friendMsgImage = new Image(game.appController.appTextureAtlas.createPatch("message_white"));
        float w = friendMsgImage.getWidth();
        float h = friendMsgImage.getHeight();
        float shiftx = 0.5f * w;
        friendMsgImage.setWidth(labelMessage.getWidth() + 2.0f * shiftx);
        friendMsgImage.setHeight(0.5f * friendMsgImage.getHeight() + labelMessage.getMinHeight());
        if(friendMsgImage.getWidth() < w){
            friendMsgImage.setWidth(w);
            labelMessage.setWidth(w);
            labelMessage.setAlignment(Align.center, Align.left);
        }
        if(friendMsgImage.getHeight() < h){
            friendMsgImage.setHeight(h);
            labelMessage.setHeight(h);
            labelMessage.setAlignment(Align.center, Align.left);
        }

        Label date = new Label(parceDate(msg.optString("dtc")),
                new Label.LabelStyle(fontForChat, Color.WHITE));
        date.setFontScale(0.8f);

        Image frame = new Image(game.appController.appTextureAtlas.findRegion("ava_frame"));
        frame.setSize(0.0765f * game.appController.appHeight,
                0.0765f * game.appController.appHeight);
        Image avatar = new Image(game.appController.appTextureAtlas.findRegion("ava_default"));
        avatar.setSize(frame.getWidth(), frame.getHeight());
        // The literal text "null" is treated like a missing avatar url.
        if(avatarUrl != null && !avatarUrl.equals("") && !avatarUrl.equals("null")){
            if(game.appController.imageLoader.is_exist(avatarUrl, false)){
                // A cached avatar is read from get_path(url) under the name url.hashCode() +
                // ".cim". The texture is built on the render thread because creating a texture
                // needs the GL context.
                Gdx.app.postRunnable(new Runnable(){
                    public void run(){
                        File root = new File(game.appController.imageLoader.get_path(avatarUrl));
                        File sdImageMainDirectory = new File(root, String.valueOf(avatarUrl.hashCode()) + ".cim");
                        Pixmap pixmap = PixmapIO.readCIM(new FileHandle(sdImageMainDirectory));
                        Pixmap pi = game.round_image(pixmap);
                        Drawable t = new TextureRegionDrawable(new TextureRegion(new Texture(pi)));
                        avatar.setDrawable(t);
                    }
                });
            }else{
                // Without a cached file, the default avatar stays hidden while a progress
                // indicator runs, and the image is loaded asynchronously into it.
                avatar.setVisible(false);
                ProgressBar prb = new ProgressBar(game, game.appController.appTextureAtlas.findRegion("progress"));
                prb.progressBarImage.setSize(0.3f * avatar.getWidth(), 0.3f * avatar.getHeight());
                prb.progressBarImage.setPosition(avatar.getX() + 0.35f * avatar.getWidth(),
                        avatar.getY() + 0.35f * avatar.getHeight());
                prb.progressBarImage.setZIndex(1000);
                prb.progressBarImage.setName("prbAvatarMenu");
                prb.show_progress_bar(10.0f, true);
                AsynchronousLoadingAndCache ap = new AsynchronousLoadingAndCache();
                ap.loading_image(avatarUrl, game, true, -1, avatar, prb.progressBarImage, true);
            }
        }else{
            TextureData td = new Texture(Gdx.files.internal("data/ava_default.png")).getTextureData();
            td.prepare();
            Pixmap pi = game.round_image(td.consumePixmap());
            Drawable t = new TextureRegionDrawable(new TextureRegion(new Texture(pi)));
            avatar.setDrawable(t);
        }

        Group friendMsg = new Group();
        friendMsg.setHeight(friendMsgImage.getHeight());
        friendMsg.setWidth(friendMsgImage.getWidth());
        labelMessage.setPosition(shiftx,
                0.06818182f * friendMsg.getHeight() + 0.5f * (0.9318182f * friendMsg.getHeight() - labelMessage.getHeight()));

        friendMsg.addActor(friendMsgImage);
        friendMsg.addActor(labelMessage);

        Group cell = new Group();
        cell.setHeight(friendMsg.getHeight() + 1.5f * date.getHeight());
        cell.setWidth(game.appController.appWidth);

        date.setPosition(0, cell.getHeight() - 1.3f * date.getHeight());
        cell.addActor(date);
        // The avatar frame sits 0.2 date heights under the timestamp, and the bubble starts at the
        // frame's right edge.
        frame.setPosition(0.0063f * game.appController.appHeight,
                date.getY() - frame.getHeight() - 0.2f * date.getHeight());
        avatar.setPosition(frame.getX(), frame.getY());
        cell.addActor(avatar);
        cell.addActor(frame);

        friendMsg.setPosition(frame.getRight(), 0);
        cell.addActor(friendMsg);
        cell.setName("cell" + msg.optInt("id"));

        friendMsgImage.setName(msg.optInt("id") + "");

        // long press on a message offers to delete it
        friendMsgImage.addCaptureListener(new ActorGestureListener(){
            public boolean longPress(Actor actor, float x, float y){
                try {
                    game.appController.nativeUIelems.show_confirm_dialog(new ConfirmInterface() {
                        @Override
                        public void yes() {
                            JSONObject params = new JSONObject();
                            try {
                                params.put("msg_id", Integer.parseInt(actor.getName()));
                                game.mConnector.sendCommand("delete_msg", params);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void no() {

                        }
                    }, game.languageManager.getString("Delete message?"),
                            game.languageManager.getString("Yes"), game.languageManager.getString("No"));
                }catch (Exception e){

                }
                return true;
            }
        });

        ((Table)chatStage.getRoot().findActor("chatTable")).add(cell).right()
                .padBottom(0.001f * game.appController.appHeight);
        ((Table)chatStage.getRoot().findActor("chatTable")).row();
        ((ScrollPane)chatStage.getRoot().findActor("chatPane")).validate();
        ((ScrollPane)chatStage.getRoot().findActor("chatPane")).setScrollPercentY(percent);
        ((ScrollPane)chatStage.getRoot().findActor("chatPane")).validate();
    }

    /**
     * Counts '\r' and '\n' separately, so "\r\n" counts as 2.
     */
    int num_enters(String source){
        int res = 0;
        for (int i = 0; i < source.length(); i++) {
            if(source.charAt(i) == '\n' || source.charAt(i) == '\r')
                res++;
        }
        return res;
    }

    int width_coef(String source){
        int res = 0;
        int temp = 0;
        for (int i = 0; i < source.length(); i++) {
            // Returns the length of the last line, or of the line before it when the text ends
            // with a line break. For example, both "ab\ncde" and "ab\ncde\n" give 3.
            if(source.charAt(i) == '\n' || source.charAt(i) == '\r' || (source.charAt(i) == '\n' && source.charAt(i-1) == '\r'))
            {
                temp = res;
                res=0;
            }
            else res++;
        }
        if(res == 0)res = temp;
        return res;
    }

    public void hide(){
        // A new timer is created by every show through create_input_group. Cancelling it here
        // keeps earlier timers from continuing to resize this chat after the screen is left.
        if(keyboardTimer != null) keyboardTimer.cancel();
        keyboardTimer = null;

        if(game.appController.nativeUIelems.return_keyboard_height() > 0 && chatStage.getRoot().findActor("tfName") != null)
            ((TextArea)chatStage.getRoot().findActor("tfName")).getOnscreenKeyboard().show(false);
    }

    public void pause(){

    }

    public void resume(){

    }

    public void dispose(){

    }

    void create_input_group() {
        final Group inputGroup = new Group();
        inputGroup.setSize(game.appController.appWidth, 0.08f * game.appController.appHeight);
        inputGroup.setName("inputGroup");
        Image backgr = new Image(new Texture("data/white.png"));
        backgr.setSize(inputGroup.getWidth(), 1.2f * inputGroup.getHeight());
        inputGroup.addActor(backgr);
        final Button send = new Button(new Button.ButtonStyle(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_mail_red")),
                new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_mail_grey")), null));
        send.setSize(send.getWidth() * 1.2f * inputGroup.getHeight() / send.getHeight(), 1.2f * inputGroup.getHeight());
        send.setPosition(game.appController.appWidth - send.getWidth(), 0);
        Image textFieldBackground = new Image(game.appController.appTextureAtlas.createPatch("message bar"));
        textFieldBackground.setSize(game.appController.appWidth - 1.5f * send.getWidth(), 1.2f * inputGroup.getHeight());
        inputGroup.addActor(textFieldBackground);
        TextField.TextFieldStyle tfs = new TextField.TextFieldStyle();
        tfs.font = game.fontGenerator.create_font("Arial",
                (int)(0.45f*inputGroup.getHeight()));
        tfs.fontColor = Color.GRAY;
        tfs.cursor = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("cursor_write_msg"));
        final TextField textFieldForMsg = new TextArea("", tfs);
        // The counter label shows 255 minus the current length; it is updated on each typed key
        // and after sending.
        textFieldForMsg.setMaxLength(255);
        textFieldForMsg.setWidth(0.96f * textFieldBackground.getWidth());
        textFieldForMsg.setHeight(inputGroup.getHeight() + 0.35f * inputGroup.getHeight());
        textFieldForMsg.setPosition(0.02f * textFieldForMsg.getWidth(), -0.2f * textFieldForMsg.getHeight());
        textFieldForMsg.setName("tfName");
        textFieldForMsg.setTextFieldListener(new TextField.TextFieldListener() {
            public void keyTyped(TextField textField, char key) {
                numSymbols.setText(String.valueOf(255 - textFieldForMsg.getText().length()));

                // On Enter, a newline is appended, the cursor is moved to the end and the
                // on-screen keyboard is kept open.
                if(key == '\r' || key=='\n')
                {
                    textFieldForMsg.getOnscreenKeyboard().show(true);
                    textFieldForMsg.setText(textFieldForMsg.getText() + "\n");
                    textFieldForMsg.setCursorPosition(textFieldForMsg.getText().length());
                }
                text = textField.getText();
            }
        });
        // periodically moves the input group and resizes the chat to follow the on-screen keyboard
        keyboardTimer = new Timer();
        // Starts after 100 ms and repeats every 300 ms. The body is posted to the render thread
        // because java.util.Timer runs on its own thread and the stage must only change on the
        // render thread.
        keyboardTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        float h = game.appController.nativeUIelems.return_keyboard_height();
                        // The group moves up only from y = 0 and down only when the keyboard
                        // height is 0. While a 0.1 s move is running, y is neither 0 nor settled,
                        // so the move is not started again.
                        if(inputGroup.getY() == 0){
                            float oldpos = inputGroup.getY();
                            inputGroup.addAction(Actions.moveTo(0, h, 0.1f));
                            if(oldpos != h && chatStage.getRoot().findActor("chatTable") != null &&
                                    chatStage.getRoot().findActor("chatPane") != null){

                                // These sizes must match fillChatScreen. For example, with
                                // appHeight 1000, an input group of 80, a top panel of 100 and no
                                // keyboard, the pane is 1000 - 96 - 23.6 = 880.4 high and sits at
                                // y = 96.
                                chatStage.getRoot().findActor("chatPane").setSize(
                                        game.appController.appWidth,
                                        game.appController.appHeight - inputGroup.getHeight() * 1.2f -
                                                0.236f * game.appController.topPanelHeight - h);

                                chatStage.getRoot().findActor("chatPane").setPosition(0, inputGroup.getHeight() * 1.2f +
                                        + h);


                                chatStage.getRoot().findActor("chatTable").setSize(game.appController.appWidth,
                                        game.appController.appHeight - inputGroup.getHeight() * 1.2f -
                                                0.236f * game.appController.topPanelHeight - h);

                                 ((Table)chatStage.getRoot().findActor("chatTable")).top();

                                ((ScrollPane)chatStage.getRoot().findActor("chatPane")).validate();
                                ((ScrollPane)chatStage.getRoot().findActor("chatPane")).setScrollPercentY(1.0f);
                                ((ScrollPane)chatStage.getRoot().findActor("chatPane")).validate();
                            }

                        }else if(h == 0) {
                            float oldpos = inputGroup.getY();
                            inputGroup.addAction(Actions.moveTo(0, 0, 0.1f));
                            if(oldpos != 0 && chatStage.getRoot().findActor("chatTable") != null &&
                                    chatStage.getRoot().findActor("chatPane") != null){

                                chatStage.getRoot().findActor("chatPane").setSize(game.appController.appWidth,
                                        game.appController.appHeight - inputGroup.getHeight() * 1.2f -
                                                0.236f * game.appController.topPanelHeight);

                                chatStage.getRoot().findActor("chatPane").setPosition(0, inputGroup.getHeight() * 1.2f);


                                chatStage.getRoot().findActor("chatTable").setSize(game.appController.appWidth,
                                        game.appController.appHeight - inputGroup.getHeight() * 1.2f -
                                                0.236f * game.appController.topPanelHeight);

                                 ((Table)chatStage.getRoot().findActor("chatTable")).top();

                                ((ScrollPane)chatStage.getRoot().findActor("chatPane")).validate();
                                ((ScrollPane)chatStage.getRoot().findActor("chatPane")).setScrollPercentY(1.0f);
                                ((ScrollPane)chatStage.getRoot().findActor("chatPane")).validate();
                            }
                        }
                    }
                });
            }
        }, 100, 300);
        inputGroup.addActor(textFieldForMsg);
        numSymbols = new Label(String.valueOf(255 - textFieldForMsg.getText().length()),
                new Label.LabelStyle(game.fontGenerator.ArialFont, Color.RED));
        numSymbols.setFontScale(0.14f);
        numSymbols.setSize(send.getWidth() * 0.5f, 1.2f * inputGroup.getHeight());
        numSymbols.setAlignment(Align.center);
        numSymbols.setPosition(game.appController.appWidth - 1.5f * send.getWidth(), 0);
        inputGroup.addActor(numSymbols);

        send.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // Text that is only whitespace is not sent. Leading and trailing "\n" are stripped
                // before sending, but '\r' and spaces inside are kept.
                if (!textFieldForMsg.getText().trim().equals("")) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("to", id);
                        params.put("msg", ChatScreen.format_text(textFieldForMsg.getText(), "\n"));
                    } catch (JSONException e) {
                    }
                    game.mConnector.sendCommand("send_user_msg", params);
                    textFieldForMsg.setText("");
                    numSymbols.setText(String.valueOf(String.valueOf(255 - textFieldForMsg.getText().length())));
                }
            }
        });

        inputGroup.addActor(send);
        chatStage.addActor(inputGroup);
    }

    private String parceDate(String dtc){
        // The input is a UTC timestamp such as "2000-01-02T03:04:05.000Z". The output uses the
        // device's default time zone, for example "02.01.00, 03:04" when that zone is UTC.
        SimpleDateFormat readDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        readDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = null;
        try {
            date = readDate.parse(dtc);
        } catch (ParseException e) {
        }
        SimpleDateFormat writeDate = new SimpleDateFormat("dd.MM.yy, HH:mm");
        String s = writeDate.format(date);
        return s;
    }

    // strips leading and trailing repetitions of substr
    public static String format_text(String sourceText, String substr){
        String res = "";
        if(sourceText.length() > 0){
            String temp = sourceText;
            if(temp.substring(0, 1).equals(substr)) {
                temp = temp.substring(1, temp.length());
                while (temp.length() > 0 && temp.substring(0, 1).equals(substr))
                    temp = temp.substring(1, temp.length());
            }
            if(temp.length() > 0 && temp.substring(temp.length() - 1, temp.length()).equals(substr)) {
                temp = temp.substring(0, temp.length() - 1);
                while (temp.length() > 0 && temp.substring(temp.length() - 1, temp.length()).equals(substr))
                    temp = temp.substring(0, temp.length() - 1);
            }
            res = temp;
        }
        return res;
    }
}
