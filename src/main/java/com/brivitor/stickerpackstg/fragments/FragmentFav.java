/*
 * Shows the saved sticker packs in a grid. onCreateView sets up the grid with an adapter kept
 * across recreation, then starts LoadBookmarks. Its background() reads the bookmarks from
 * DBHelper, and its postExecute() fills the adapter and updates the status text and scroll
 * buttons. The options menu offers clearing all bookmarks, which after confirmation empties both
 * the database and the adapter. The scroll buttons jump to the first or last item.
 */
package com.brivitor.stickerpackstg.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivitor.stickerpackstg.R;
import com.brivitor.stickerpackstg.adapters.AdapterStickersList;
import com.brivitor.stickerpackstg.custom.loader.DataLoader;
import com.brivitor.stickerpackstg.db.DBHelper;
import com.brivitor.stickerpackstg.entity.StickerPack;
import com.brivitor.stickerpackstg.utils.ActUtils;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

public class FragmentFav extends Fragment
{
    GridViewWithHeaderAndFooter mGridView;
    AdapterStickersList mAdapter;
    ImageButton  btnScrollUp, btnSrcollDown;
    TextView tvStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	// The instance is retained so that mAdapter and its list survive activity recreation.
	setRetainInstance(true);
	setHasOptionsMenu(true);
	getActivity().setTitle(R.string.section_fav);

	View rootView = inflater.inflate(R.layout.fragment_stickers_list, container, false);

	ActUtils.getView(rootView, R.id.textViewScrollCount).setVisibility(View.INVISIBLE);
	ActUtils.getView(rootView, R.id.btnReload).setVisibility(View.GONE);
	ActUtils.getView(rootView, R.id.bottomlayer).setVisibility(View.GONE);

	btnScrollUp = (ImageButton) ActUtils.getView(rootView, R.id.btnScrollUp);
	btnSrcollDown = (ImageButton) ActUtils.getView(rootView, R.id.btnScrollDown);
	tvStatus = (TextView) ActUtils.getView(rootView, R.id.textViewStatus);
	tvStatus.setText(R.string.fragment_stickers_loading);
	btnScrollUp.setVisibility(View.GONE);
	btnSrcollDown.setVisibility(View.GONE);
	btnScrollUp.setOnClickListener(onClickListener);
	btnSrcollDown.setOnClickListener(onClickListener);

	mGridView = (GridViewWithHeaderAndFooter) ActUtils.getView(rootView, R.id.listView);
	mGridView.setNumColumns(getResources().getInteger(R.integer.grid_columns));
	// A reused adapter already holds data, so with more than one item the scroll buttons are shown
	// before the reload finishes.
	if (mAdapter == null)
	    mAdapter = new AdapterStickersList(getActivity());
	else if (mAdapter.getCount() > 1)
	{
	    btnScrollUp.setVisibility(View.VISIBLE);
	    btnSrcollDown.setVisibility(View.VISIBLE);
	}
	// This is refreshed on every view creation because a retained fragment outlives the activity
	// whose fragment manager it held.
	mAdapter.mFm = getActivity().getSupportFragmentManager();
	mGridView.setAdapter(mAdapter);

	// Bookmarks are reloaded on every view creation, so changes made elsewhere appear here.
	new LoadBookmarks().execute();
	return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
	// The menu is cleared so that only the clear-all item shows; its id 1 is what
	// onOptionsItemSelected checks.
	menu.clear();
	menu.add(0, 1, 0, R.string.favourite_clear_all);
	super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	int itemId = item.getItemId();
	if (itemId == 1)
	    dialogClearBookmarks();
	return super.onOptionsItemSelected(item);
    }

    void dialogClearBookmarks()
    {
	new AlertDialog.Builder(getActivity())
		.setTitle(R.string.favourite_clear_all)
		.setMessage(R.string.favourite_clear_dialog_text)
		.setPositiveButton(R.string.favourite_action_clear, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
			// The database is cleared first, then the adapter's list, so the grid and the stored
			// bookmarks both end up empty.
			DBHelper.getDB().clearBookmarks();
			mAdapter.list.clear();
			mAdapter.notifyDataSetChanged();
		    }
		})
		.setNegativeButton(R.string.action_cancel, null).show();
    }

    class LoadBookmarks extends DataLoader
    {
	ArrayList<StickerPack> list;

	@Override
	public void background()
	{
	    list = DBHelper.getDB().getBookmarks();
	}

	@Override
	public void postExecute()
	{
	    // null means the read failed and an empty list means there are no bookmarks. Each case
	    // shows its own message, and only a non-empty list replaces the adapter contents and hides
	    // the status.
	    if (list != null)
	    {
		if (!list.isEmpty())
		{
		    mAdapter.list.clear();
		    mAdapter.list.addAll(list);
		    mAdapter.notifyDataSetChanged();
		    tvStatus.setVisibility(View.INVISIBLE);
		}
		else
		    tvStatus.setText(R.string.favourite_empty);
	    }
	    else
		tvStatus.setText(R.string.favourite_db_error);
	    
	    // The buttons appear only above three items, so they are hidden when the list is empty.
	    if ( mAdapter.getCount() > 3)
	    {
		btnScrollUp.setVisibility(View.VISIBLE);
		btnSrcollDown.setVisibility(View.VISIBLE);
	    }
	    else
	    {
		btnScrollUp.setVisibility(View.GONE);
		btnSrcollDown.setVisibility(View.GONE);
	    }
	}
    }

    View.OnClickListener onClickListener = new View.OnClickListener()
    {

	@Override
	public void onClick(View view)
	{
	    switch (view.getId())
	    {
		case R.id.btnScrollUp:
		    // The smooth scroll is followed 300 ms later by setSelection, which snaps to the exact
		    // position.
		    mGridView.smoothScrollToPosition(0);
		    mGridView.postDelayed(new Runnable()
		    {

			@Override
			public void run()
			{
			    mGridView.setSelection(0);
			}
		    }, 300);
		    break;
		case R.id.btnScrollDown:
		    mGridView.tryToScrollToBottomSmoothly(300);
		    mGridView.postDelayed(new Runnable()
		    {

			@Override
			public void run()
			{
			    // The index is offset by the header count, so with 10 packs and 1 header this
			    // selects position 10, the last pack.
			    mGridView.setSelection(mAdapter.getCount() - 1 + mGridView.getHeaderViewCount());
			}
		    }, 300);
		    break;
	    }
	}
    };

}
