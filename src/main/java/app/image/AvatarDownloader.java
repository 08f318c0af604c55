package app.image;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.pelmelin.CardGameApp;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class AvatarDownloader {

	/*
	 * A class that downloads avatars and stores them in an AvatarCache. Avatars
	 * are queued and downloaded one avatar at a time until all avatars are
	 * downloaded; avatars already cached on the device are loaded from there
	 */

	Net.HttpRequest request;
	String currentId;
	byte[] imageBytes;
	/**
	 * The busy flag keeps at most one avatar fetch or load in progress at a time.
	 */
	boolean roundedOnly = false, busy = false;
	CardGameApp game = (CardGameApp) Gdx.app.getApplicationListener();
	AvatarCache cache;
	boolean cacheEnabled;
	public Queue<String> pending;
	/** Ids whose image could not be decoded: each goes back to the queue only once. */
	Set<String> retried = new HashSet<String>();
	Image defaultRounded, defaultImage;

	public AvatarDownloader(AvatarCache cache, boolean cacheEnabled, boolean roundedOnly) {
		this.cache = cache;
		this.cacheEnabled = cacheEnabled;
		this.roundedOnly = roundedOnly;
		pending = new LinkedBlockingQueue<String>();
		defaultRounded = new Image(new Texture("data/general_textures/ava_default_rounded.png"));
		defaultImage = new Image(new Texture("data/general_textures/ava_default.png"));
	}

	/**
	 * The rounded argument is not used. An id is skipped only while it is still waiting in the
	 * queue.
	 */
	public void enqueue(String id, boolean rounded) {
		if (!pending.contains(id)) {
			pending.add(id);
		}
	}

	/**
	 * Queued ids are passed here as the URL to fetch.
	 */
	public void download(String url) {
		request = new Net.HttpRequest(Net.HttpMethods.GET);
		request.setUrl(game.replaceStaticHost(url));
		request.setContent(null);
		request.setTimeOut(5000);
		Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
			@Override
			public void handleHttpResponse(Net.HttpResponse httpResponse) {
				int statusCode = httpResponse.getStatus().getStatusCode();
				imageBytes = httpResponse.getResult();
				if (statusCode == 200) {
					// Decoding is posted to the render thread because building a Pixmap and
					// Texture there needs the GL context.
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							try {
								Pixmap downloadedImage = new Pixmap(imageBytes, 0, imageBytes.length);
								cache.addAvatar(currentId, downloadedImage, roundedOnly);
								// The own avatar (the profile's "avatar") is the balance panel's picture.
								if (currentId.equals(game.getAppController().getPreferences().getString("avatar"))) {
									game.getAppController().setTexture(new Texture(downloadedImage));
									game.getAppController().setLoaded(true);
									if (game.getAppController().getGameState() != null) {
										game.getAppController().getGameState().refresh();
									}
								}
								if (cacheEnabled) {
									game.getMenuHandler().cacheAvatar(currentId, downloadedImage, false, false);
								}
								busy = false;
							} catch (Exception e) {
								// If decoding fails, the id goes back to the tail of the queue.
								if (retried.add(currentId))
									pending.add(currentId);
								busy = false;
							}
							if (!pending.isEmpty())
								processNext();
						}
					});

				} else {
					// Any non-200 status stores the default images under the id, so hasAvatar
					// reports it as present afterwards.
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							cache.roundedImages.put(currentId, new Image(defaultRounded.getDrawable()));
							if (!roundedOnly)
								cache.plainImages.put(currentId, new Image(defaultImage.getDrawable()));
							busy = false;
							if (!pending.isEmpty())
								processNext();
						}
					});
				}
			}

			@Override
			public void failed(Throwable t) {
				// The fetch could not be made (no connection to the host): the next id goes on.
				busy = false;
				if (!pending.isEmpty())
					processNext();
			}

			@Override
			public void cancelled() {
			}
		});
	}

	public void processNext() {
		// Nothing is fetched while the loading screen is shown
		if (!busy && !game.getScreen().equals(game.loadingScreen)) {
			if (!pending.isEmpty()) {

				busy = true;
				currentId = pending.poll();
				// Avatars already stored on the device are loaded from there and are not
				// downloaded.
				if (!game.getMenuHandler().hasCachedAvatar(currentId, false)) {
					download(currentId);
				} else {
					try {
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {

								try {
									cache.addAvatar(currentId, game.getMenuHandler().loadAvatarPixmap(currentId),
											roundedOnly);
								} catch (Exception e) {
									download(currentId);
									return;
								}
								busy = false;
								processNext();
							}
						});
					} catch (Exception e) {
						download(currentId);
					}
				}
			}
		}
	}

	public void cancel() {
		// Cancel acts only while a fetch is in progress; it also drops every queued id.
		if(busy){
			try {
				Gdx.net.cancelHttpRequest(request);
			} catch (Exception e) {
			}
			pending.clear();
			busy = false;
		}
	}

}
