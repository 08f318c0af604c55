/*
 * Fetches one server image with a GET and installs it as game.server, the drawable shown by the
 * switchServer actor on the search, private search and create screens that exist. Non-2xx
 * responses and empty bodies are ignored, as are network failures and cancellation, so the
 * previous image stays in place. Decoding and texture work run on the render thread through
 * postRunnable. The old texture is disposed only after every built screen points at the new
 * drawable.
 */
package com.pelmelin.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.DurakGame;

/* Class for server image loading */

public class ServerImageLoading implements Net.HttpResponseListener{
	
	public Pixmap pixmap;
	public Net.HttpRequest httpRequest;
	
	public DurakGame game;

	public ServerImageLoading(DurakGame game)
	{
		this.game=game;
	}

	public void load_server_image(String url)
	{
		String httpMethod = Net.HttpMethods.GET;
		String requestContent = null;
	    httpRequest = new Net.HttpRequest(httpMethod);
	    httpRequest.setUrl(url);
	    httpRequest.setContent(requestContent);
		Gdx.net.sendHttpRequest (httpRequest, this);
	}
	
    @Override
    public void handleHttpResponse(Net.HttpResponse httpResponse){
        int statusCode = httpResponse.getStatus().getStatusCode();
        final byte[] rawImageBytes = httpResponse.getResult();
        // The check happens before posting, so a bad response never reaches the Pixmap decoder: a
        // 404, or a 200 with zero bytes, returns here.
        if (statusCode < 200 || statusCode >= 300 || rawImageBytes == null || rawImageBytes.length == 0) {
            return;
        }

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
	        	pixmap=new Pixmap(rawImageBytes, 0, rawImageBytes.length);
	        	
	        	// A new instance serves each load, so the texture to free is the one game.server holds.
	        	Texture previousTexture = game.server instanceof TextureRegionDrawable ? ((TextureRegionDrawable) game.server).getRegion().getTexture() : null;
	        	game.server=new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
	        	pixmap.dispose();
	        	pixmap = null;
	        	
	        	// Each screen is updated only if both it and its stage exist; a screen that has
	        	// not been built yet is skipped.
	        	if (game.searchGameScreen!=null && game.searchGameScreen.searchGameStage!=null){
	        		((Image) game.searchGameScreen.searchGameStage.getRoot().findActor("switchServer")).setDrawable(game.server);
	        	}
	        	if (game.searchPrivateGameScreen!=null  && game.searchPrivateGameScreen.searchGameStage!=null){
	        		((Image) game.searchPrivateGameScreen.searchGameStage.getRoot().findActor("switchServer")).setDrawable(game.server);
	        	}
	        	if (game.createGameScreen!=null  && game.createGameScreen.createGameStage!=null){
	        		((Image) game.createGameScreen.createGameStage.getRoot().findActor("switchServer")).setDrawable(game.server);
	        	}
	        	// The old texture is disposed last, once no actor updated above still draws it.
	        	if (previousTexture != null) {
	        		previousTexture.dispose();
	        	}
            }
        });
    }

    @Override
    public void failed(Throwable t){}

    @Override
    public void cancelled(){}
}
