/*
 * Declares image operations: loading or choosing an avatar into an Image, exporting to base64,
 * saving and loading pixmaps by path, checking that a file exists, and downloading into an Image
 * with a progress bar.
 */
package com.pelmelin.nativefeatures;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.pelmelin.DurakGame;
import com.pelmelin.ProgressBar;

public interface ImageLoaderInterface {
	public void reload_avatar(Image image, String url);
	public void select_avatar(Image image, boolean isMenu);
	public String image_to_base64();
	/**
	 * AsynchronousLoadingAndCache calls this after each avatar download, passing the request URL
	 * as file_path and false for externalStorage.
	 */
	public void save_image(String file_path, Pixmap pixmap, boolean externalStorage);
	public Pixmap load_image(String file_path);
	public boolean is_exist(String file_path, boolean externalStorage);
	public String get_path(String file_path);
	public void async_image_downloading(DurakGame game, String url, Image image, ProgressBar pb, boolean rounded);
	boolean isAvatarChanged();
}
