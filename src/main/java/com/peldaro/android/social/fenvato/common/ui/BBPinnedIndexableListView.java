package com.peldaro.android.social.fenvato.common.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.hb.views.PinnedSectionListView;

/**
 * Contact list: section headers stay pinned at the top while their rows scroll (from
 * PinnedSectionListView), and with fast scroll on, the list's scroller indexes the sections of
 * the adapter's SectionIndexer.
 */
public class BBPinnedIndexableListView extends PinnedSectionListView {

	public BBPinnedIndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
