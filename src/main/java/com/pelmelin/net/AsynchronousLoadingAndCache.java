/*
 * Downloads one avatar image over HTTP with libGDX networking and shows it once the bytes arrive.
 * loading_image stores the target Image, seat id, source URL and flags on the instance, then sends
 * a GET with this object as the listener, so reusing an instance before its response arrives
 * overwrites those fields. The bytes are decoded on the render thread through postRunnable. Menu
 * avatars go to the passed Image, rounded if asked, and in-game avatars go to the stage actor
 * named playerAvatar plus the seat id. A decode error or a network failure falls back to the
 * bundled default avatar, rounded.
 */
package com.pelmelin.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.pelmelin.DurakGame;

public class AsynchronousLoadingAndCache implements Net.HttpResponseListener{

	public Pixmap pixmap;
	public Net.HttpRequest httpRequest;
	/**
	 * Source URL of the current request, compared with the seat's player avatar so that stale
	 * in-game results are dropped.
	 */
	String avName;
	Pixmap pi;
	public DurakGame game;
	public Image image;
	Image pbImage;
	public int i;
	boolean rounded;
	public boolean forMenu;
	
	public void loading_image(String url, DurakGame game, boolean forMenu, int id, Image image, Image pbImage, boolean rounded)
	{
		this.game=game;
		this.i=id;
		this.image=image;
		this.avName=url;
		this.rounded=rounded;

		String httpMethod = Net.HttpMethods.GET;
		String requestContent = null;
	    httpRequest = new Net.HttpRequest(httpMethod);

	    httpRequest.setUrl(url);
		
	    httpRequest.setContent(requestContent);

	    this.forMenu=forMenu;
	    this.pbImage=pbImage;
	    
	    
		Gdx.net.sendHttpRequest (httpRequest, this);
	}
	
	public Pixmap get_pixmap()
	{
		return pixmap;
	}
	
    @Override
    public void handleHttpResponse(Net.HttpResponse httpResponse){
        int statusCode = httpResponse.getStatus().getStatusCode();
        final byte[] rawImageBytes = httpResponse.getResult();

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
	        	try {
		        	// A bad or non-image body makes this throw GdxRuntimeException, and the catch
		        	// below turns that into the default avatar.
		        	pixmap=new Pixmap(rawImageBytes, 0, rawImageBytes.length);
		        	if (forMenu)
		        	{
		        		// The pixmap is saved under the request URL, on internal storage because
		        		// false is passed, before it is shown.
		        		game.appController.imageLoader.save_image(httpRequest.getUrl(), pixmap, false);

		        		if (rounded)
		        		{
				        	new Pixmap(100, 100, Pixmap.Format.RGBA8888).dispose();
				        	Pixmap pi=game.round_image(pixmap);

				        	if (pbImage!=null) pbImage.setVisible(false);

				        	image.setDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(pi))));
				        	image.setVisible(true);
		        		}else{
		        			if (pbImage!=null) pbImage.setVisible(false);

				        	image.setDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(pixmap))));
				        	image.setVisible(true);
		        		}
		        	}else{
		        		// In-game path: the seat id is mapped to a player through
		        		// return_index_by_place(i), and if that player's avatar URL no longer
		        		// equals this request's URL, the result is neither saved nor shown, so a
		        		// slow download cannot replace a newer avatar.
		        		if (game.gameController.players[game.gameController.return_index_by_place(i)].avatar.equals(avName))
		        		{

		        			game.appController.imageLoader.save_image(httpRequest.getUrl(), pixmap, false);

				        	new Pixmap(100, 100, Pixmap.Format.RGBA8888).dispose();
				        	Pixmap pi=game.round_image(pixmap);

				        	((Image) game.gameScreen.gameStage.getRoot().findActor("playerAvatar"+i)).setDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(pi))));
				        	if (pbImage!=null) pbImage.setVisible(false);
				        	game.gameScreen.gameStage.getRoot().findActor("playerAvatar"+i).setVisible(true);
		        		}
		        	}
	        	} catch (GdxRuntimeException e) {
	        		show_default_image();
	        	}
            }
        });
    }

    public void set_pixmap(Pixmap pixmap)
    {
    	this.pixmap=pixmap;
    }

    /**
     * Both callers reach this through postRunnable, so the textures it creates are made on the
     * render thread.
     */
    private void show_default_image()
    {
		// The bundled default is loaded as a texture only to get its pixmap from the texture data,
		// which is then rounded, and the source texture is freed. The rounded pixmap backs the new
		// texture that is shown.
		Texture dt=new Texture(Gdx.files.internal("data/ava_default.png"));
		TextureData td=dt.getTextureData();
		td.prepare();
		Pixmap rpi=game.round_image(td.consumePixmap());
		dt.dispose();
		if (pbImage!=null) pbImage.setVisible(false);
		if (forMenu)
		{
			image.setDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(rpi))));
			image.setVisible(true);
		}else{
			// As in handleHttpResponse, a seat whose avatar has changed since is left alone.
			if (!game.gameController.players[game.gameController.return_index_by_place(i)].avatar.equals(avName)) return;
			((Image) game.gameScreen.gameStage.getRoot().findActor("playerAvatar"+i)).setDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(rpi))));
			game.gameScreen.gameStage.getRoot().findActor("playerAvatar"+i).setVisible(true);
		}
    }
    
    @Override
    public void failed(Throwable t){
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                show_default_image();
            }
        });
    }

    @Override
    public void cancelled(){}
}
