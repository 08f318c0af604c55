/*
 * Fills a scene2d Image from a URL, using a locally cached copy when the menu handler reports one
 * and an HTTP GET otherwise. Responses arrive off the render thread, so texture work goes through
 * postRunnable. The new image is shown only if the Image's name still equals the requested URL, so
 * an Image reused for another URL keeps its newer content; the downloaded pixmap is cached either
 * way. With useMask the picture is resized to a mask and takes the mask's alpha, and with
 * saveToCache it also becomes the avatar stored on the app controller and the connection.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.pelmelin.CardGameApp;

public class RemoteImageLoader implements Net.HttpResponseListener {

    CardGameApp app;
    Image image;
    Net.HttpRequest request;
    String url;
    boolean useMask, saveToCache;
    /**
     * Allows a single reload after a decode failure, so a bad response cannot loop.
     */
    boolean retried;

    public RemoteImageLoader(Image image, boolean useMask, boolean saveToCache) {
        app = (CardGameApp) Gdx.app.getApplicationListener();
        this.image = image;
        this.useMask = useMask;
        this.saveToCache = saveToCache;
    }

    public void loadImage(String url) {
        // The cache check picks the path; the url field is set only on the network paths, while
        // the cache path uses its argument directly.
        final CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
        if (!app.getMenuHandler().hasCachedAvatar(url, false)) {
            this.request = new Net.HttpRequest(Net.HttpMethods.GET);
            this.url = url;
            request.setUrl(app.replaceStaticHost(url));
            request.setContent(null);
            request.setTimeOut(5000);
            Gdx.net.sendHttpRequest(request, this);
        } else {
            try {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Builds the cache entry on the render thread, then shows the cache's
                        // drawable for this URL if the name still matches.
                        app.getAvatarCache().addAvatar(url, app.getMenuHandler().loadAvatarPixmap(url), useMask);
                        if (url.equals(image.getName())) {
                            image.setDrawable(((CardGameApp) Gdx.app.getApplicationListener())
                                    .getAvatarCache().getAvatar(url, useMask).getDrawable());
                            image.setVisible(true);
                            Gdx.graphics.requestRendering();
                        }
                    }
                });
            }
            catch (Exception e) {
                // If scheduling the cached load throws, the image is requested over the network
                // instead.
                this.request = new Net.HttpRequest(Net.HttpMethods.GET);
                this.url = url;
                request.setUrl(app.replaceStaticHost(url));
                request.setContent(null);
                Gdx.net.sendHttpRequest(request, this);
            }
        }
    }

    /**
     * The result always has the mask's size. The avatar is first scaled into a template of that
     * size, so a 200×200 avatar and an M×M mask give an M×M pixmap. Each pixel then keeps the
     * avatar's colour and takes the mask's alpha.
     */
    Pixmap applyMask(Pixmap avatar) {
        Texture mask = new Texture(Gdx.files.internal("data/general_textures/ava_mask_100x100.png"));
        TextureData texData = mask.getTextureData();
        texData.prepare();
        Pixmap maskPixmap = texData.consumePixmap();
        maskPixmap.setFilter(Pixmap.Filter.BiLinear);
        // Blending None makes pixel writes store raw values rather than mixing them with what is
        // already there.
        maskPixmap.setBlending(Pixmap.Blending.None);
        Pixmap finalPixmap = new Pixmap(maskPixmap.getWidth(), maskPixmap.getHeight(), Pixmap.Format.RGBA8888);
        Pixmap avatarTemplate = new Pixmap(maskPixmap.getWidth(), maskPixmap.getHeight(), Pixmap.Format.RGBA8888);
        avatarTemplate.drawPixmap(avatar, 0, 0, avatar.getWidth(), avatar.getHeight(), 0, 0, avatarTemplate.getWidth(), avatarTemplate.getHeight());
        for (int w = 0; w < maskPixmap.getWidth(); w++) {
            for (int h = 0; h < maskPixmap.getHeight(); h++) {
                Color avatarPixel = new Color(avatarTemplate.getPixel(w, h));
                Color maskPixel = new Color(maskPixmap.getPixel(w, h));
                finalPixmap.drawPixel(w, h, Color.rgba8888(new Color(avatarPixel.r, avatarPixel.g, avatarPixel.b, maskPixel.a)));
            }
        }
        // Frees the intermediate pixmaps and the mask texture; the caller owns the returned
        // pixmap.
        avatarTemplate.dispose();
        maskPixmap.dispose();
        mask.dispose();
        return finalPixmap;
    }

    @Override
    public void handleHttpResponse(final Net.HttpResponse httpResponse) {
        // Any status other than 200 returns here and leaves the image unchanged.
        if (httpResponse.getStatus().getStatusCode() != HttpStatus.SC_OK) {
            return;
        }
        final byte[] bytes = httpResponse.getResult();
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // Bytes that are not a decodable image throw GdxRuntimeException here, which
                    // leads to the single retry below.
                    Pixmap avatarPixmap = new Pixmap(bytes, 0, bytes.length);
                    Texture avatar;
                    if (useMask) {
                        Pixmap maskedPixmap = applyMask(avatarPixmap);
                        avatar = new Texture(maskedPixmap);
                        maskedPixmap.dispose();
                    } else avatar = new Texture(avatarPixmap, true);
                    if (url.equals(image.getName())) {
                        image.setDrawable(new TextureRegionDrawable(new TextureRegion(avatar)));
                        image.setVisible(true);
                        Gdx.graphics.requestRendering(); }
                    // Saving marks the controller as loaded, hands it the texture and stores the
                    // raw response, Base64-encoded, on the connection.
                    if (saveToCache) {
                        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().setLoaded(true);
                        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().setTexture(avatar);
                        ((CardGameApp) Gdx.app.getApplicationListener()).getConnection().avatarData = String.valueOf(Base64Coder.encode(bytes));
                    }
                    ((CardGameApp) Gdx.app.getApplicationListener()).getMenuHandler().cacheAvatar(url, avatarPixmap, false, false);
                }
                catch (GdxRuntimeException e) {
                    // The retry re-runs loadImage, so it goes through the cache check again.
                    if (!retried) {
                        retried = true;
                        loadImage(url);
                    }
                }
            }
        });
    }

    @Override
    public void failed(Throwable t) {
    }

    @Override
    public void cancelled() {

    }
}
