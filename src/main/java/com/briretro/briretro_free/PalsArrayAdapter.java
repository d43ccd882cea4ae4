/*
 * Adapter that shows each string of values next to the bitmap at the same index in imagePal, using
 * the rowlayout row.
 */
package com.briretro.briretro_free;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class PalsArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;
	private final Bitmap[] imagePal;

	public PalsArrayAdapter(Context ctxt, String[] sValues, Bitmap[] bmpValues) {
		super(ctxt, R.layout.rowlayout, sValues);
		this.context = ctxt;
		this.values = sValues;
		this.imagePal = bmpValues;
	}

	@Override
	public View getView(int p, View ConvertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call, and ConvertView is not reused.
		View rowView = inflater.inflate(R.layout.rowlayout, parent, false);

		TextView textView = (TextView) rowView.findViewById(R.id.label33);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon33);

		// The text is set before the image, so if imagePal is shorter than values or is null, the
		// empty catch leaves the label shown without an icon.
		try {
			textView.setText(values[p]);

			imageView.setImageBitmap(imagePal[p]);
		} catch (Exception ee) {
		}

		return rowView;
	}
}
