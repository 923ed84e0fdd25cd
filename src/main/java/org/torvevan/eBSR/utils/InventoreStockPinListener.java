package org.torvevan.eBSR.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.fragments.InventoryStockFragment;

/**
 * OnClickListener of a pin on the inventory's map: makes the pin's stock current, fills the
 * stock panel and shows it in place of the room list.
 */
public class InventoreStockPinListener implements View.OnClickListener {

	Activity act;
	Stock stock;
	InventoryStockFragment fragment;
	TextView reference;
	TextView furniture;
	TextView item;
	TextView comment;
	ImageView photo;

	public InventoreStockPinListener(Activity act, Stock stock, InventoryStockFragment fragment, TextView reference,
			TextView furniture, TextView item, TextView comment, ImageView photo) {
		this.act = act;
		this.stock = stock;
		this.fragment = fragment;
		this.reference = reference;
		this.furniture = furniture;
		this.item = item;
		this.comment = comment;
		this.photo = photo;
	}

	/**
	 * Called when a user click on a pin
	 */
	@Override
	public void onClick(View v) {
		// The stock must be current so that the panel's manage button edits this stock.
		MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(stock);
		reference.setText(stock.getId());
		furniture.setText(stock.getFurniture().getType());
		item.setText(stock.getPlace().getName());
		comment.setText(stock.getComment());
		// The first picture is shown as a thumbnail of the same size as in the picture grid.
		Bitmap bmp = null;
		if (stock.getPictures().size() > 0) {
			bmp = FileManager.loadImgFromDir(stock.getPictures().get(0));
		}
		if (bmp != null) {
			photo.setImageBitmap(FileManager.getResizedBitmap(bmp, 172, 256));
		} else {
			photo.setImageDrawable(null);
		}
		fragment.hideRoomList();
	}

}
