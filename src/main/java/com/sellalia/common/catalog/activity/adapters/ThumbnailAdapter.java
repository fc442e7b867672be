package com.sellalia.common.catalog.activity.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

/**
 * Thumbnails with titles for the related list and the up-next strip. Rows come from a layout with
 * content_thumbnail, loading and title; the row at selectedPosition gets a border.
 */
public final class ThumbnailAdapter extends ArrayAdapter<Content> {

	/** Look of the thumbnails. */
	public static final class ThumbStyle {
		/** width of the space after each row of a horizontal strip (the spacing dimensions) */
		public int width;
		public int backgroundColor;
		public int selectedBorderColor;
		public int borderThickness;
		public int padding;
	}

	@LayoutRes
	private final int layoutResource;
	private final ThumbStyle style;
	private final boolean horizontal;
	private int thumbWidth;
	private int thumbHeight;
	public int selectedPosition = -1;

	/**
	 * @param horizontal true for a horizontal strip, whose rows are spaced by the style's width
	 */
	public ThumbnailAdapter(@NonNull Context context, @LayoutRes int layoutResource, ThumbStyle style,
			boolean horizontal) {
		super(context, layoutResource);
		this.layoutResource = layoutResource;
		this.style = style != null ? style : new ThumbStyle();
		this.horizontal = horizontal;
	}

	/** Size of the thumbnail images; 0 keeps the layout's size. */
	public final void setThumbSize(int width, int height) {
		this.thumbWidth = width;
		this.thumbHeight = height;
		notifyDataSetChanged();
	}

	@NonNull
	@Override
	public final View getView(int position, View convertView, @NonNull ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
		Content content = getItem(position);
		boolean selected = position == selectedPosition;

		int border = selected ? style.borderThickness : 0;
		// rows of a horizontal strip keep their layout's width, with the space to the next row
		int space = horizontal ? style.width : 0;
		row.setPadding(style.padding + border, style.padding + border, style.padding + border + space,
				style.padding + border);
		row.setBackground(new InsetDrawable(new ColorDrawable(selected ? style.selectedBorderColor : style.backgroundColor),
				0, 0, space, 0));

		DownloadedImageView thumbnail = row.findViewById(R.id.content_thumbnail);
		AnimationImageView loading = row.findViewById(R.id.loading);
		TextView title = row.findViewById(R.id.title);
		if (thumbnail != null) {
			if (thumbWidth > 0 && thumbHeight > 0) {
				ViewGroup thumbFrame = (ViewGroup) thumbnail.getParent();
				ViewGroup.LayoutParams params = thumbFrame == row ? thumbnail.getLayoutParams() : thumbFrame.getLayoutParams();
				params.width = thumbWidth;
				params.height = thumbHeight;
			}
			String url = content != null ? content.getScaledThumbnail(getContext(), false) : null;
			if (url == null || !url.equals(thumbnail.getUrl())) {
				thumbnail.clear();
				thumbnail.download(url, style.backgroundColor, null, loading);
			}
		}
		if (title != null) {
			title.setText(content != null ? content.title : null);
		}
		return row;
	}
}
