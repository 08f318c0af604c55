/*
 * Shows one conversation and keeps it in step with the server through three handlers set in show.
 * "conversation" replies fill or extend the cached pages in friendsController.conversations,
 * "user_msg" pushes patch that cache and add or remove rows in the open table, and "get_img"
 * answers put pictures into the bubbles listed in pendingImages. fillChatScreen rebuilds the whole
 * scroll pane from the cache, while fillMyMsg and fillFriendMsg append one row each and need
 * scrollPane and messagesTable to exist already. setPartner must come before show, which makes the
 * stage, the title and the input panel that fillChatScreen measures against; hide clears two of
 * the handlers and disposes the stage.
 */
package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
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
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.controllers.FriendsController;
import com.pelmelin.utils.DurakBottomBar;
import com.pelmelin.utils.RSTChatMyMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import app.betting.ConfirmCallback;
import app.betting.LoadingRow;
import app.betting.RemoteImageLoader;
import app.model.Friend;
import app.net.JsonCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation with one user: the messages (own ones on the right, the partner's on the left
 * with the avatar), "Load more" for older pages, and the input panel with its send button. The
 * partner is set with setPartner before the screen is shown.
 */
public class ChatPanel implements Screen{
    CardGameApp game;
    Stage chatStage;
    String name;
    long id;
    /**
     * Id of the first (oldest) cached message, sent as msg_id by "Load more"; -1 when there is no
     * data or its first entry is not an object, and then the button sends nothing.
     */
    long msg_id = -1;
    /**
     * Remaining-characters counter out of the 255 the text area allows; made in
     * create_input_group.
     */
    Label numSymbols;
    /**
     * Copy of the input text, refreshed on every typed key.
     */
    String text = "";
    int numEnters = 0;
    String avatarUrl = null;
    /**
     * Set when a partner's message is drawn in the open chat; Back then sends one "msg_readed"
     * {id} and clears it.
     */
    boolean sendReaded = false;
    /**
     * Set when the chat was opened from the user search; Back then returns there instead of to
     * the friends list.
     */
    boolean openedFromUserList = false;
    /**
     * Conversations fetched so far, keyed "friendId_myId".
     */
    FriendsController friendsController = new FriendsController();
    /**
     * Name row across the top; its y and height place the gift, picture and mail icons and bound
     * the message pane from above.
     */
    LoadingRow title;
    /**
     * The input panel. It is hidden while the image picker is open and shown again when the image
     * is sent.
     */
    public Group panelActor;
    public ScrollPane scrollPane;
    public Table messagesTable;
    /**
     * Image messages whose picture is not shown yet: payload -> message id.
     */
    public Map<String, Long> pendingImages = new HashMap<>();
    /**
     * Cancel-button drawables handed to every own-message row for its delete button; they are made
     * in show, so fillMyMsg needs show first.
     */
    TextureRegionDrawable deleteDrawable, deletePressDrawable;
    /**
     * Loaded from files on first use and kept across show and hide; only dispose frees them.
     */
    Texture loadMoreTexture, inputBackgroundTexture;

    /**
     * Takes only the app; the stage and all actors are made in show, so the other methods need
     * show to have run.
     */
    public ChatPanel(){
        game = (CardGameApp) Gdx.app.getApplicationListener();
    }

    /**
     * Copies name, id and avatar url of the partner; show builds the title from name and requests
     * the conversation by id.
     */
    public void setPartner(Friend f){
        name = f.name;
        id = f.id;
        avatarUrl = f.avatarUrl;
    }

    /**
     * The flag is cleared again the first time Back uses it.
     */
    public void markOpenedFromUserList(){
        openedFromUserList = true;
    }

    /**
     * Like setPartner but leaves avatarUrl as it is; it changes when a conversation reply or a
     * partner's message carries an avatar.
     */
    public void set_name_and_id(String n, long id1){
        name = n;
        id = id1;
    }

    /**
     * Lets the caller decide whether Back sends "msg_readed".
     */
    public void set_send_readed(boolean flag){
        sendReaded = flag;
    }

    /**
     * Steps the stage by the frame time from Gdx.graphics, not by the delta argument.
     */
    public void render(float delta){
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        chatStage.act(Gdx.graphics.getDeltaTime());
        chatStage.draw();
    }

    /**
     * The viewport is updated with its camera centred; the messages are rebuilt scrolled to the
     * end only while this screen is current and its conversation is cached (see refill).
     */
    public void resize(int width, int height){
        chatStage.getViewport().update(width, height, true);
        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
        title.resize(width, height);
        if (game.getScreen() == this) refill(1.0f);
    }

    /**
     * Builds a new stage on every show. The order matters: the input panel must exist before
     * fillChatScreen, which measures the pane from it, and the title before the gift and picture
     * buttons, which are placed from it.
     */
    public void show(){
        // Back or Escape returns to the friends screen, or to the user search it was opened
        // from. "msg_readed" is sent only if a friend's message arrived while this chat was open.
        chatStage = new Stage(new ScreenViewport()){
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
                        game.getConnection().sendMessage("msg_readed", pars);
                        sendReaded = false;
                    }
                    if (openedFromUserList) {
                        openedFromUserList = false;
                        game.setScreen(game.userListScreen);
                    }
                    else
                        game.setScreen(game.friendsScreen);
                }
                // The key still goes on to the stage's own handling after the screen switch.
                return super.keyDown(keyCode);
            }
        };
        // Catching the Back key keeps the system from handling it, so the keyDown above decides
        // where Back goes.
        game.stage = chatStage;
        Gdx.input.setInputProcessor(chatStage);
        Gdx.input.setCatchBackKey(true);

        game.currentScreen = this;

        // The shared top image and overlay are re-added to each new stage at depth 0 and 1, so
        // everything added later draws above them.
        chatStage.addActor(game.getAppController().getTopImage());
        game.getAppController().getTopImage().setZIndex(0);
        chatStage.addActor(game.getAppController().getBackgroundOverlay());
        game.getAppController().getBackgroundOverlay().setZIndex(1);

        game.getAppController().getBottomBar().selectTab(DurakBottomBar.Tab.MENU);
        chatStage.addActor(game.getAppController().getBottomBar());

        title = new LoadingRow(name, 1);
        chatStage.addActor(title);

        deleteDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_cancel"));
        deletePressDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_cancel_press"));

        // These replace any earlier handlers for the three commands; hide removes "conversation"
        // and "get_img" again.
        game.getConnection().setHandler("user_msg", onUserMsgListener);
        game.getConnection().setHandler("conversation", onConversationListener);
        game.getConnection().setHandler("get_img", onImgListener);

        // Must precede fillChatScreen, which reads panelActor's position and height.
        create_input_group();

        // A cached conversation is drawn at once scrolled to its end; otherwise get_conversation
        // {id} is sent and onConversationListener draws the reply.
        if(!friendsController.conversations.has(id + "_" + game.getConnection().userId)){
            JSONObject params = new JSONObject();
            try {
                params.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            game.getConnection().sendMessage("get_conversation", params);
        }else
            fillChatScreen(1.0f);

        Image gift = new Image(game.getAppController().getUiAtlas().findRegion("button_gift_red"));
        gift.setSize(title.getHeight() * 0.8f, title.getHeight() * 0.8f);
        // The gift button sits at the right end of the title. It opens the
        // gifts screen for this friend with the current avatar url.
        gift.setPosition(title.getWidth() - 1.2f * gift.getWidth(), title.getY() + 0.1f * title.getHeight());
        chatStage.addActor(gift);
        gift.addListener(new ClickListener(){
            public void clicked(InputEvent event, float x, float y){
                game.giftScreen.set_parameters(name, id, avatarUrl);
                game.setScreen(game.giftScreen);
            }
        });
        // The picture button, left of the gift: asks what a picture costs (img_msg_price {id}); the
        // answer (img_msg_price {id, price}) asks to confirm and opens the picker, which sends the
        // picture (img_msg).
        Image picture = new Image(game.getAppController().getUiAtlas().findRegion("load_ava_place"));
        // Same size and height as the gift, one gift width plus 20% further left.
        picture.setSize(gift.getWidth(), gift.getHeight());
        picture.setPosition(gift.getX() - 1.2f * picture.getWidth(), gift.getY());
        chatStage.addActor(picture);
        picture.addListener(new ClickListener(){
            public void clicked(InputEvent event, float x, float y){
                JSONObject params = new JSONObject();
                try {
                    params.put("id", id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                game.getConnection().sendMessage("img_msg_price", params);
            }
        });
        // Added last so the overlay draws above everything made in show; fillChatScreen brings it
        // to the front again after each rebuild.
        chatStage.addActor(game.overlay);
    }

    /**
     * The answer to "get_img" {id}: get_img {id, payload}, the picture of an image message (id = the
     * message payload), as base64. It is shown in the bubble of the message waiting for it, own or
     * the partner's, at most 75% of the base size wide.
     */
    JsonCallback onImgListener = new JsonCallback() {
        @Override
        public void onResponse(String cmd, JSONObject object) {
            // Removing the entry means each picture is put in once; an unknown id, or a cell no
            // longer in the table (chat rebuilt or hidden), drops the reply.
            Long msgId = pendingImages.remove(object.optString("id"));
            if (msgId == null || messagesTable == null || !(messagesTable.findActor("cell" + msgId) instanceof Group)) return;
            byte[] bytes = Base64Coder.decode(object.optString("payload"));
            Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
            float width = pixmap.getWidth();
            float height = pixmap.getHeight();
            // Only wide pictures shrink, keeping their aspect: with a base size of 400 the limit
            // is 300, so 600 x 400 becomes 300 x 200 and a 200-wide picture keeps its size.
            if (width > game.getAppController().getBaseSize() * 0.75f) {
                height *= game.getAppController().getBaseSize() * 0.75f / width;
                width = game.getAppController().getBaseSize() * 0.75f;
            }
            Actor cell = messagesTable.findActor("cell" + msgId);
            // Own rows are RSTChatMyMessage; any other cell is the group fillFriendMsg built.
            if (cell instanceof RSTChatMyMessage) {
                ((RSTChatMyMessage) cell).showImage(width, height, pixmap);
            } else {
                showFriendImage((Group) cell, width, height, pixmap);
            }
            Gdx.graphics.requestRendering();
        }
    };

    /**
     * Puts a picture the partner sent into its bubble (fillFriendMsg's cell), which grows to the
     * picture's size; the cell grows with it and the date and avatar move up to its top.
     */
    void showFriendImage(Group cell, float width, float height, Pixmap pixmap) {
        // These names are set by fillFriendMsg only for image messages.
        Group content = cell.findActor("content");
        Actor date = cell.findActor("date");
        Actor frame = cell.findActor("frame");
        if (content.findActor("progress") != null) content.findActor("progress").remove();
        // The texture takes the pixel data, so the pixmap can be freed right after.
        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        Image picture = new Image(texture);
        // Not touchable, so a long press still reaches the bubble below (delete).
        picture.setTouchable(Touchable.disabled);
        content.setSize(width, height);
        // The first child is the bubble patch, added first in fillFriendMsg, so the bubble grows
        // with the content.
        content.getChildren().first().setSize(width, height);
        // The picture sits 11 in from the left and 7 up, ending 4 short of the right and 5 short
        // of the top.
        picture.setBounds(11f, 7f, width - 15f, height - 12f);
        content.addActor(picture);
        // Example: picture 200 high, frame 60, date 20 gives a cell of 230; the date goes to 204
        // and the frame to 204 - 60 - 4 = 140.
        cell.setHeight(Math.max(height, frame.getHeight()) + 1.5f * date.getHeight());
        date.setY(cell.getHeight() - 1.3f * date.getHeight());
        frame.setY(date.getY() - frame.getHeight() - 0.2f * date.getHeight());
        cell.findActor("avatar").setY(frame.getY());
        // At the bottom, or all of it fits: the grown list stays scrolled to its end.
        boolean isAtBottom = scrollPane.getScrollPercentY() == 1.0f || scrollPane.getMaxY() == 0;
        messagesTable.invalidate();
        scrollPane.validate();
        if (isAtBottom) scrollPane.setScrollPercentY(1.0f);
    }

    /**
     * A "begin" reply is the newest page and replaces the cache entry. Any other reply is an older
     * page: its data becomes the front of the list and the cached messages are appended after it,
     * so "data" stays oldest first. The view is then refilled scrolled to the top.
     * A reply for another conversation than the open one is ignored.
     */
    JsonCallback onConversationListener = new JsonCallback() {
        @Override
        public void onResponse(String cmd, JSONObject jsonObject) {
            // Replies for a conversation other than the open one stop here, before the cache is
            // touched.
            if (jsonObject.optLong("id") != id) return;
            JSONObject users = jsonObject.optJSONObject("users");
            if (users != null && users.optJSONObject(String.valueOf(id)) != null) {
                avatarUrl = users.optJSONObject(String.valueOf(id)).optString("avatar");
            }
            String key = jsonObject.optLong("id") + "_" + game.getConnection().userId;
            // With nothing cached, even an older page is taken whole as the entry.
            if(jsonObject.optBoolean("begin") || !friendsController.conversations.has(key)) {
                try {
                    friendsController.conversations.put(key, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                fillChatScreen(1.0f);
            }else{
                // Example: cached ids [5, 6, 7] and an older page [2, 3, 4] give [2, 3, 4, 5, 6,
                // 7]; the refill then makes 2 the next msg_id.
                JSONArray savedData = friendsController.conversations.optJSONObject(key).optJSONArray("data");
                try {
                    friendsController.conversations.put(key, jsonObject);
                    // A page without data gets an empty array so the cached messages still go into
                    // it.
                    if (jsonObject.optJSONArray("data") == null) jsonObject.put("data", new JSONArray());
                    for(int i = 0; savedData != null && i < savedData.length(); i++){
                        jsonObject.optJSONArray("data").put(savedData.opt(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Scrolled to the top, where the older messages just arrived.
                fillChatScreen(0.0f);
            }
        }
    };

    /**
     * Every conversation is cached under "friendId_myId". For an own message that is "to_from",
     * and for an incoming one "from_to". Messages are cached only if that conversation was
     * already fetched, and only if it has "data". A deletion notice takes the place of the
     * message it names. The handler stays set while the chat is closed, so the cache follows.
     */
    JsonCallback onUserMsgListener = new JsonCallback(){
        @Override
        public void onResponse(String cmd, JSONObject object){
            // Each message is keyed by the partner's id first: for own messages that is "to",
            // otherwise "from".
            long myId = game.getConnection().userId;
            String key = object.optLong("from") == myId ? object.optLong("to") + "_" + object.optLong("from")
                    : object.optLong("from") + "_" + object.optLong("to");
            JSONObject conversation = friendsController.conversations.optJSONObject(key);
            if (conversation != null && conversation.has("data")) {
                JSONArray data = conversation.optJSONArray("data");
                int i = 0;
                while (i < data.length() && (data.optJSONObject(i) == null || data.optJSONObject(i).optLong("id") != object.optLong("id"))) i++;
                try {
                    data.put(i, object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The default keeps the current url when the message carries no avatar.
            if(object.optLong("from") == id)
                avatarUrl = object.optString("avatar", avatarUrl);
            // An empty msg without kind is a deletion notice: its row is removed, nothing is
            // added.
            if(object.optString("msg").equals("") && !object.has("kind")) {
                if(messagesTable != null && messagesTable.findActor("cell" + object.optLong("id")) != null){
                    messagesTable.findActor("cell" + object.optLong("id")).remove();
                }
            }else if (messagesTable != null){
                // A message of the open conversation, sent or received.
                if (object.optLong("from") == id || object.optLong("to") == id) {
                    if (object.optLong("from") == myId) {
                        fillMyMsg(object, 1.0f);
                    } else {
                        fillFriendMsg(object, 1.0f);
                        sendReaded = true;
                    }
                }else{
                    // A message from another conversation: a sound only while this screen is
                    // current, and a mail icon at the left of the title that leads to the friends
                    // list; each such message adds another icon at the same spot.
                    if(game.getSoundBank().sfxEnabled && game.getScreen() == ChatPanel.this)
                        game.getSoundBank().newMessage.play();
                    Image otherMsg = new Image(game.getAppController().getUiAtlas().findRegion("button_mail_red"));
                    otherMsg.setSize(title.getHeight() * 0.8f, title.getHeight() * 0.8f);
                    otherMsg.setPosition(0.2f * otherMsg.getWidth(), title.getY() + 0.1f * title.getHeight());
                    chatStage.addActor(otherMsg);
                    otherMsg.addListener(new ClickListener() {
                        public void clicked(InputEvent event, float x, float y) {
                            game.setScreen(game.friendsScreen);
                        }
                    });
                }
                Gdx.graphics.requestRendering();
            }
        }
    };

    /**
     * fillChatScreen reads the cached entry without a null check, so it is only called when the
     * entry exists.
     */
    void refill(float percent) {
        if (friendsController.conversations.has(id + "_" + game.getConnection().userId)) fillChatScreen(percent);
    }

    /**
     * Rebuilds the pane from the cache: the old one is removed and a new table gets "Load more" as
     * its first row, then every message. percent 1 leaves it at the end, 0 at the top.
     */
    public void fillChatScreen(float percent){
        long myId = game.getConnection().userId;
        long friendId = id;
        if(scrollPane != null)
            scrollPane.remove();
        messagesTable = new Table();
        scrollPane = new ScrollPane(messagesTable);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setName("chatPane");
        messagesTable.setName("chatTable");
        // The pane fills the space between the input panel and the title.
        float width = chatStage.getWidth();
        // The panel's background is 1.2 times its height, so the pane starts at that top edge.
        float bottom = panelActor.getY() + panelActor.getHeight() * 1.2f;
        scrollPane.setSize(width, title.getY() - bottom);
        scrollPane.setPosition(0, bottom);
        messagesTable.setSize(width, title.getY() - bottom);
        messagesTable.top();
        // The pane must be on the stage before the loop below, because fillMyMsg and fillFriendMsg
        // scroll it.
        chatStage.addActor(scrollPane);
        Group loadMore = new Group();
        loadMore.setSize(width, 0.09f * chatStage.getHeight());
        // Loaded once and kept for later rebuilds.
        if (loadMoreTexture == null) loadMoreTexture = new Texture("data/1.png");
        Image loadMoreImage = new Image(loadMoreTexture);
        loadMoreImage.setSize(loadMore.getWidth(), loadMore.getHeight());
        loadMore.addActor(loadMoreImage);
        final Label loadMoreLabel = new Label(game.getTexts().translate("Load more"), game.getAppController().getWhiteStyle());
        loadMoreLabel.setTouchable(Touchable.disabled);
        loadMoreLabel.setFontScale(0.26666665f);
        loadMoreLabel.setSize(loadMore.getWidth(), loadMore.getHeight());
        loadMoreLabel.setAlignment(Align.center);
        loadMoreLabel.setName("loadMoreLabel");
        loadMore.addActor(loadMoreLabel);
        loadMore.addListener(new ClickListener(){
            public void clicked(InputEvent event, float x, float y){
                // The label stays "Loading" until the reply rebuilds the pane with a new label.
                if(msg_id != -1) {
                    loadMoreLabel.setText(game.getTexts().translate("Loading"));
                    JSONObject params = null;
                    try {
                        params = new JSONObject();
                        params.put("id", id);
                        params.put("msg_id", msg_id);
                        game.getConnection().sendMessage("get_conversation", params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        messagesTable.add(loadMore);
        messagesTable.row();
        JSONArray data = friendsController.conversations.optJSONObject(friendId + "_" + myId).optJSONArray("data");
        // Reset before reading, so a conversation without data leaves it at -1.
        msg_id = -1;
        if(data != null){
            if(data.optJSONObject(0) != null)
                msg_id = data.optJSONObject(0).optLong("id");
            for(int i = 0; i < data.length(); i++){
                JSONObject msg = data.optJSONObject(i);
                // Skips entries that are not objects and deletion notices (empty msg, no kind).
                if(msg != null && (!msg.optString("msg").equals("") || msg.has("kind"))) {
                    if (msg.optLong("from") == myId) {
                        fillMyMsg(msg, percent);
                    } else {
                        fillFriendMsg(msg, percent);
                    }
                }
            }
            // The first validate lays the table out so the pane knows how far it can scroll; the
            // second applies the new scroll position.
            scrollPane.validate();
            scrollPane.setScrollPercentY(percent);
            scrollPane.validate();
        }
        // Keeps the overlay above the new pane.
        game.overlay.toFront();
        Gdx.graphics.requestRendering();
    }

    /**
     * An own message is an RSTChatMyMessage row: the bubble on the right with the date above and a
     * delete button on its corner; image messages load their picture themselves.
     */
    public void fillMyMsg(JSONObject msg, float percent){
        // Kind "image" picks the image row; any other kind, or none, a text row.
        RSTChatMyMessage cell = new RSTChatMyMessage(msg.optString("kind").equals("image") ?
                RSTChatMyMessage.MESSAGE_TYPE.IMAGE : RSTChatMyMessage.MESSAGE_TYPE.TEXT, msg, deleteDrawable, deletePressDrawable);
        // The "cell" + id name is how onImgListener and deletion notices find the row.
        cell.setName("cell" + msg.optLong("id"));

        messagesTable.add(cell).right()
                .padBottom(0.001f * chatStage.getHeight());
        messagesTable.row();
        // Each added row scrolls to percent, so during a refill with percent 1 the pane follows
        // the end.
        scrollPane.validate();
        scrollPane.setScrollPercentY(percent);
        scrollPane.validate();
    }

    /**
     * A partner's message: the date on top, the avatar in its frame at the left, and the bubble to
     * the right of the frame.
     */
    public void fillFriendMsg(JSONObject msg, float percent){
        float screenWidth = chatStage.getWidth();
        float screenHeight = chatStage.getHeight();
        String message = msg.optString("msg");
        Label labelMessage = new Label(message, game.getAppController().getWhiteStyle());
        labelMessage.setFontScale(game.getTextStyles().fontScale * 0.19f);
        // The width is capped before wrapping is turned on, so long text breaks within 75% of the
        // screen.
        if(labelMessage.getWidth() > 0.75f * screenWidth){
            labelMessage.setWidth(0.75f * screenWidth);
        }
        labelMessage.setHeight(labelMessage.getHeight());
        labelMessage.setWrap(true);
        labelMessage.setAlignment(Align.center, Align.left);
        labelMessage.setTouchable(Touchable.disabled);

        Image friendMsgImage = new Image(game.getAppController().getUiAtlas().createPatch("message_white"));
        float w = friendMsgImage.getWidth();
        float h = friendMsgImage.getHeight();
        // Half the patch's natural width pads the text on each side.
        float shiftx = 0.5f * w;
        friendMsgImage.setWidth(labelMessage.getWidth() + 2.0f * shiftx);
        // Half the patch's natural height plus the wrapped text's minimum height.
        friendMsgImage.setHeight(0.5f * friendMsgImage.getHeight() + labelMessage.getMinHeight());
        if(friendMsgImage.getWidth() < w){
            friendMsgImage.setWidth(w);
            labelMessage.setWidth(w);
            labelMessage.setAlignment(Align.center, Align.left);
        }
        // Example: patch height 60 and one line of minimum height 20 give 50, so bubble and label
        // are raised to 60.
        if(friendMsgImage.getHeight() < h){
            friendMsgImage.setHeight(h);
            labelMessage.setHeight(h);
            labelMessage.setAlignment(Align.center, Align.left);
        }

        // The server's UTC time is shown in the local zone as day.month.year, hour:minute.
        Label date = new Label(parseDate(msg.optString("dtc")), game.getAppController().getGrayStyle());
        date.setFontScale(game.getTextStyles().fontScale * 0.12f);
        // Sized to the scaled text (the label was made at the font's full size), so the row keeps
        // 1.5 date heights above the bubble, not 1.5 heights of the unscaled font.
        date.pack();

        Image frame = new Image(game.getAppController().getUiAtlas().findRegion("ava_frame"));
        // Square avatar, 7.65% of the screen height.
        frame.setSize(0.0765f * screenHeight,
                0.0765f * screenHeight);
        Image avatar = new Image(game.getAppController().getUiAtlas().findRegion("ava_default"));
        avatar.setSize(frame.getWidth(), frame.getHeight());
        // The literal text "null" is treated like a missing avatar url.
        // The loader reads a cached copy or downloads it, and puts it in the image masked round.
        if(avatarUrl != null && !avatarUrl.equals("") && !avatarUrl.equals("null")){
            new RemoteImageLoader(avatar, true, true).loadImage(avatarUrl);
        }

        Group friendMsg = new Group();
        friendMsg.setHeight(friendMsgImage.getHeight());
        friendMsg.setWidth(friendMsgImage.getWidth());
        // The bottom 0.0682 of the bubble is margin and the label is centred in the rest: bubble
        // 88 and label 40 give 6 + 0.5 * (82 - 40) = 27.
        labelMessage.setPosition(shiftx,
                0.06818182f * friendMsg.getHeight() + 0.5f * (0.9318182f * friendMsg.getHeight() - labelMessage.getHeight()));

        friendMsg.addActor(friendMsgImage);
        friendMsg.addActor(labelMessage);

        Group cell = new Group();
        cell.setHeight(friendMsg.getHeight() + 1.5f * date.getHeight());
        // A bubble lower than the avatar: the cell takes the avatar's height, so the avatar does not
        // hang below the cell over the next message.
        if (frame.getHeight() > friendMsg.getHeight()) cell.setHeight(frame.getHeight() + 1.5f * date.getHeight());
        cell.setWidth(screenWidth);

        // The date ends 0.3 date heights under the cell top; the frame hangs 0.2 date heights
        // under the date, with the avatar drawn behind it.
        date.setPosition(0, cell.getHeight() - 1.3f * date.getHeight());
        cell.addActor(date);
        frame.setPosition(0.0063f * screenHeight,
                date.getY() - frame.getHeight() - 0.2f * date.getHeight());
        avatar.setPosition(frame.getX(), frame.getY());
        cell.addActor(avatar);
        cell.addActor(frame);

        // The bubble starts at the frame's right edge, on the cell's bottom.
        friendMsg.setPosition(frame.getRight(), 0);
        cell.addActor(friendMsg);
        cell.setName("cell" + msg.optLong("id"));

        // The long press reads this name back as the message id for delete_msg.
        friendMsgImage.setName(msg.optLong("id") + "");

        // A picture from the partner: the bubble spins a progress icon until get_img's answer
        // (onImgListener) brings the picture, which showFriendImage puts in.
        if (msg.optString("kind").equals("image")) {
            friendMsg.setName("content");
            date.setName("date");
            frame.setName("frame");
            avatar.setName("avatar");
            Image progress = new Image(game.getAppController().getUiAtlas().findRegion("progress"));
            progress.setName("progress");
            progress.setSize(0.7f * friendMsg.getHeight(), 0.7f * friendMsg.getHeight());
            progress.setPosition(0.5f * (friendMsg.getWidth() - progress.getWidth()), 0.5f * (friendMsg.getHeight() - progress.getHeight()));
            progress.setOrigin(0.5f * progress.getWidth(), 0.5f * progress.getHeight());
            progress.setTouchable(Touchable.disabled);
            // 1200 turns over 1200 seconds, one turn a second until showFriendImage removes the
            // icon.
            progress.addAction(Actions.rotateTo(1200f * 360f, 1200f));
            friendMsg.addActor(progress);
            // The payload keys the waiting map and goes out as id in get_img; a second message
            // with the same payload replaces the earlier entry.
            pendingImages.put(msg.optString("payload"), msg.optLong("id"));
            JSONObject request = new JSONObject();
            try {
                request.put("id", msg.optString("payload"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            game.getConnection().sendMessage("get_img", request);
        }

        // long press on a message offers to delete it
        friendMsgImage.addCaptureListener(new ActorGestureListener(){
            public boolean longPress(Actor actor, float x, float y){
                try {
                    game.getMenuHandler().openDialog(new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            JSONObject params = new JSONObject();
                            try {
                                params.put("msg_id", Long.parseLong(actor.getName()));
                                game.getConnection().sendMessage("delete_msg", params);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, game.getTexts().translate("Delete message?"),
                            game.getTexts().translate("Yes"), game.getTexts().translate("No"), true);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }
        });

        // The cell spans the screen width, so the row fills it and the bubble stays at the left.
        messagesTable.add(cell).right()
                .padBottom(0.001f * screenHeight);
        messagesTable.row();
        scrollPane.validate();
        scrollPane.setScrollPercentY(percent);
        scrollPane.validate();
    }

    /**
     * \r and \n count separately, so "a\r\nb" gives 2.
     */
    int num_enters(String source){
        int res = 0;
        for (int i = 0; i < source.length(); i++) {
            if(source.charAt(i) == '\n' || source.charAt(i) == '\r')
                res++;
        }
        return res;
    }

    /**
     * Length of the last line, or of the line before a final break: "ab\ncde" gives 3 and "abc\n"
     * gives 3, while "ab\r\n" gives 0, since the \n after \r resets both counts.
     */
    int width_coef(String source){
        int res = 0;
        int temp = 0;
        for (int i = 0; i < source.length(); i++) {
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

    /**
     * Nulling the pane and table makes the handlers that stay set skip row work while hidden; the
     * next show makes a new stage.
     */
    public void hide(){
        game.getConnection().setHandler("conversation", null);
        game.getConnection().setHandler("get_img", null);
        TextArea field = panelActor == null ? null : (TextArea) panelActor.findActor("tfName");
        if(field != null)
            field.getOnscreenKeyboard().show(false);
        scrollPane = null;
        messagesTable = null;
        chatStage.clear();
        chatStage.dispose();
    }

    public void pause(){

    }

    public void resume(){

    }

    public void dispose(){
        // Only the file textures are freed here; the stage goes in hide.
        if (loadMoreTexture != null) { loadMoreTexture.dispose(); loadMoreTexture = null; }
        if (inputBackgroundTexture != null) { inputBackgroundTexture.dispose(); inputBackgroundTexture = null; }
    }

    /**
     * The input panel rests on the bottom bar: the text area on the "message bar" patch, the count
     * of characters left, and the send button at the right.
     */
    void create_input_group() {
        final Group inputGroup = new Group();
        float width = chatStage.getWidth();
        // The panel is 8% of the stage height on top of the bottom bar; its background, patch and
        // button are 1.2 times that.
        inputGroup.setSize(width, 0.08f * chatStage.getHeight());
        inputGroup.setPosition(0, game.getAppController().getBottomBarOffset());
        inputGroup.setName("inputGroup");
        if (inputBackgroundTexture == null) inputBackgroundTexture = new Texture("data/white.png");
        Image backgr = new Image(inputBackgroundTexture);
        backgr.setSize(inputGroup.getWidth(), 1.2f * inputGroup.getHeight());
        inputGroup.addActor(backgr);
        final Button send = new Button(new Button.ButtonStyle(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_mail_red")),
                new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_mail_grey")), null));
        // Scaled to 1.2 times the panel height, keeping the region's aspect ratio.
        send.setSize(send.getWidth() * 1.2f * inputGroup.getHeight() / send.getHeight(), 1.2f * inputGroup.getHeight());
        send.setPosition(width - send.getWidth(), 0);
        Image textFieldBackground = new Image(game.getAppController().getUiAtlas().createPatch("message bar"));
        // Leaves 1.5 send widths at the right: half for the counter, one for the button.
        textFieldBackground.setSize(width - 1.5f * send.getWidth(), 1.2f * inputGroup.getHeight());
        inputGroup.addActor(textFieldBackground);
        TextField.TextFieldStyle tfs = new TextField.TextFieldStyle();
        tfs.font = game.getTextStyles().arialFont;
        tfs.fontColor = Color.GRAY;
        tfs.cursor = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("cursor_write_msg"));
        final TextField textFieldForMsg = new TextArea("", tfs);
        textFieldForMsg.setMaxLength(255);
        textFieldForMsg.setWidth(0.96f * textFieldBackground.getWidth());
        textFieldForMsg.setHeight(inputGroup.getHeight() + 0.35f * inputGroup.getHeight());
        // Taller than the panel and moved down 20% of its own height.
        textFieldForMsg.setPosition(0.02f * textFieldForMsg.getWidth(), -0.2f * textFieldForMsg.getHeight());
        textFieldForMsg.setName("tfName");
        textFieldForMsg.setTextFieldListener(new TextField.TextFieldListener() {
            public void keyTyped(TextField textField, char key) {
                numSymbols.setText(String.valueOf(255 - textFieldForMsg.getText().length()));

                // Enter appends a line break by hand and moves the cursor to the end, keeping the
                // keyboard up.
                if(key == '\r' || key=='\n')
                {
                    textFieldForMsg.getOnscreenKeyboard().show(true);
                    textFieldForMsg.setText(textFieldForMsg.getText() + "\n");
                    textFieldForMsg.setCursorPosition(textFieldForMsg.getText().length());
                }
                text = textField.getText();
            }
        });
        inputGroup.addActor(textFieldForMsg);
        numSymbols = new Label(String.valueOf(255 - textFieldForMsg.getText().length()), game.getAppController().getRedStyle());
        numSymbols.setFontScale(0.14f);
        numSymbols.setSize(send.getWidth() * 0.5f, 1.2f * inputGroup.getHeight());
        numSymbols.setAlignment(Align.center);
        numSymbols.setPosition(width - 1.5f * send.getWidth(), 0);
        inputGroup.addActor(numSymbols);

        send.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // Blank or whitespace-only text is not sent.
                if (!textFieldForMsg.getText().trim().equals("")) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("to", id);
                        // Leading and trailing line breaks are cut off before sending.
                        params.put("msg", ChatPanel.format_text(textFieldForMsg.getText(), "\n"));
                    } catch (JSONException e) {
                    }
                    game.getConnection().sendMessage("send_user_msg", params);
                    // Nothing is drawn here; own rows appear through onUserMsgListener or a
                    // refill.
                    textFieldForMsg.setText("");
                    numSymbols.setText(String.valueOf(String.valueOf(255 - textFieldForMsg.getText().length())));
                }
            }
        });

        inputGroup.addActor(send);
        panelActor = inputGroup;
        chatStage.addActor(inputGroup);
    }

    /**
     * Expects the milliseconds and the Z suffix and reads the time as GMT; the output uses the
     * device's zone.
     */
    private String parseDate(String dtc){
        SimpleDateFormat readDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        readDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = null;
        try {
            date = readDate.parse(dtc);
        } catch (ParseException e) {
            // A text that does not parse is shown as it came.
            return dtc;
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
