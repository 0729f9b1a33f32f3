/*
 * Shows a grid of sticker packs under a search header. Pages are loaded in the background from
 * several sticker sources and a local database cache, then appended to AdapterStickersList. Every
 * load goes through stopActiveTaskAndCreateNew, which cancels the running LoadStickers before
 * making the next one: the first run, the reload buttons, scrolling to the end and a search all
 * start loads this way. LoadStickers.background merges the sources, and postExecute updates the
 * status views and counter. Shared fields such as flag_is_loading, stop_loading,
 * mTotalStickersCount and isSearchActive link the scroll listener, the search box and the task,
 * and resetOffsets rewinds the sources before a fresh search or full list. Static helpers behind
 * the popup and context menus share, copy, bookmark and open a pack by pulling links out of its
 * text.
 */
package com.brivitor.stickerpackstg.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitor.stickerpackstg.R;
import com.brivitor.stickerpackstg.adapters.AdapterStickersList;
import com.brivitor.stickerpackstg.api.ApiDB;
import com.brivitor.stickerpackstg.api.ApiReserve;
import com.brivitor.stickerpackstg.api.Api_tlgrm_ru;
import com.brivitor.stickerpackstg.api.Api_vkgroups;
import com.brivitor.stickerpackstg.api.Categories;
import com.brivitor.stickerpackstg.api.Firebase;
import com.brivitor.stickerpackstg.api.StickerApi;
import com.brivitor.stickerpackstg.custom.loader.DataLoader;
import com.brivitor.stickerpackstg.db.DBHelper;
import com.brivitor.stickerpackstg.entity.Category;
import com.brivitor.stickerpackstg.entity.InstantAutoComplete;
import com.brivitor.stickerpackstg.entity.StickerPack;
import com.brivitor.stickerpackstg.utils.ActUtils;
import com.brivitor.stickerpackstg.utils.AdUtils;
import com.brivitor.stickerpackstg.utils.Analytics;
import com.brivitor.stickerpackstg.utils.CommonUtils;
import com.brivitor.stickerpackstg.utils.MyLog;
import com.brivitor.stickerpackstg.utils.MyToast;
import com.brivitor.stickerpackstg.utils.Sets;
import com.brivitor.stickerpackstg.utils.ShareStickerPack;
import com.brivitor.stickerpackstg.utils.Utils;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.json.JSONObject;

/**
 * Фрагмент со списком стикеров
 *
 */

public class FragmentStickersList extends Fragment {

	private AdapterStickersList mAdapter;
	/**
	 * Monitor held by freeMem while it trims the adapter list.
	 */
	static final String lock = "";

	/**
	 * Subtracted from mTotalStickersCount wherever a list-mode (non-search) total or position is
	 * shown. It is read from the settings when the view is created and again after the Firebase
	 * sync in background.
	 */
	int unused_offset;
	/**
	 * Set in preExecute and by the scroll listener, and cleared at the end of postExecute. While
	 * it is true, reaching the end of the grid starts no further page.
	 */
	boolean flag_is_loading = false;
	/**
	 * Time of the last keystroke in the search box. -1 means no SearchCompleteListener is pending,
	 * so only the first keystroke of a burst posts one.
	 */
	long lastChange_ts = -1;
	boolean isSearchActive = false;
	/**
	 * Set when a load fails or returns an empty page. This halts scroll paging until a reload
	 * button or resetOffsets clears it.
	 */
	boolean stop_loading = false;
	/**
	 * -1 means unknown. The first load after resetOffsets fills it from the sources' totals, and
	 * later loads keep it.
	 */
	int mTotalStickersCount = -1;

	/**
	 * True once tvCount shows a total, so postExecute writes the counter only once per list.
	 */
	boolean setTotal = false;

	/**
	 * Ids of bookmarked packs. They are reloaded from the database on each background load and
	 * used to set isFav on new items.
	 */
	private HashSet<String> mBookmarks = new HashSet<String>();
	/**
	 * Armed by search, so the first touch scroll afterwards hides the keyboard once.
	 */
	private boolean canHideKeyboard = false;

	/**
	 * Each source keeps its own paging state (mListIsEnd, totals) across loads on this retained
	 * fragment. resetOffsets rewinds all five.
	 */
	ApiReserve apiReserve = new ApiReserve();
	StickerApi apiVK1 = new Api_vkgroups(Api_vkgroups.GROUP_1 ,"1");
	StickerApi apiVK2 = new Api_vkgroups(Api_vkgroups.GROUP_2 ,"2");
	StickerApi apiTLGRU = new Api_tlgrm_ru();
	StickerApi apiDB = new ApiDB();

	/**
	 * Set by setSearchTag. The view then opens directly into a search for mTagRelated instead of
	 * the full list. The flag survives recreation through onSaveInstanceState.
	 */
	boolean isShowRelatedStickers = false;
	String mTagRelated = null;

	private GridViewWithHeaderAndFooter mGridView;
	private int mGridColumnsCount;

	/**
	 * Default for the unused_offset setting.
	 */
	public static final int OFFSET_UNUSED_DEFAULT = 57;

	public static FragmentStickersList newInstance(Activity myActivity) {

		return new FragmentStickersList();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// Only the related-search mode goes into the bundle. The loaded list stays in mAdapter
		// because the fragment instance is retained.
		state.putBoolean("isShowRelatedStickers", isShowRelatedStickers);
		if (isShowRelatedStickers) {
			state.putString("mTagRelated", mTagRelated);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Retaining the instance keeps mAdapter, the API objects and the counters across
		// configuration changes. That is why a non-null mAdapter below is reused instead of
		// reloaded.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		getActivity().setTitle(R.string.fragment_stickers_title);

		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("isShowRelatedStickers")) {
				isShowRelatedStickers = true;
				mTagRelated = savedInstanceState.getString("mTagRelated");
			}
		}

		// Fade played on the position label when scrolling stops.
		animationfadeOut = new AlphaAnimation(0.7f, 0.15f);
		animationfadeOut.setDuration(1000);

		// Read here so counters are right before the first load finishes.
		unused_offset = Sets.getInteger("unused_offset", OFFSET_UNUSED_DEFAULT);

		View layout = inflater.inflate(R.layout.fragment_stickers_list, container, false);

		mGridView = (GridViewWithHeaderAndFooter) ActUtils.getView(layout, R.id.listView);
		mGridView.setOnScrollListener(onScrollListener);
		// The column count feeds every position calculation. The header fills a whole row, so grid
		// positions are offset by header count × mGridColumnsCount.
		mGridColumnsCount = getResources().getInteger(R.integer.grid_columns);
		mGridView.setNumColumns(mGridColumnsCount);
		registerForContextMenu(mGridView);
		mGridView.setOnItemClickListener(onListItemClick);

		View v_head_search = getActivity().getLayoutInflater().inflate(R.layout.list_header_search, null, false);
		// The header is added as not selectable and scrolls with the grid.
		mGridView.addHeaderView(v_head_search, null, false);

		editSearch = (InstantAutoComplete) ActUtils.getView(v_head_search, R.id.editTextSearch);
		btnSearchClose = (ImageButton) ActUtils.getView(v_head_search, R.id.btnSearch);
		mBottomView = ActUtils.getView(layout, R.id.bottomlayer);
		tvStatus = (TextView) ActUtils.getView(layout, R.id.textViewStatus);
		btnReload = (Button) ActUtils.getView(layout, R.id.btnReload);
		tvStatus2 = (TextView) ActUtils.getView(layout, R.id.textViewStatus2);
		btnReload2 = (Button) ActUtils.getView(layout, R.id.btnReload2);
		prgLoading = (ProgressBar) ActUtils.getView(layout, R.id.progressBar);
		tvCount = (TextView) ActUtils.getView(v_head_search, R.id.textViewTotalCount);
		tvScrollPosition = (TextView) ActUtils.getView(layout, R.id.textViewScrollCount);
		btnScrollUp = (ImageButton) ActUtils.getView(layout, R.id.btnScrollUp);
		btnSrcollDown = (ImageButton) ActUtils.getView(layout, R.id.btnScrollDown);

		// A retained total is shown at once and marked as set, so postExecute doesn't rewrite it.
		if (mTotalStickersCount > -1) {
			tvCount.setText(getString(R.string.count_label) + " " + mTotalStickersCount);
			setTotal = true;
		}
		tvScrollPosition.setVisibility(View.GONE);
		tvScrollPosition.setText("");
		mBottomView.setVisibility(View.GONE);
		tvStatus.setVisibility(View.GONE);
		btnReload.setVisibility(View.GONE);
		tvStatus2.setVisibility(View.GONE);
		btnReload2.setVisibility(View.GONE);
		btnScrollUp.setVisibility(View.GONE);
		btnSrcollDown.setVisibility(View.GONE);

		btnSearchClose.setOnClickListener(onClickListener);
		btnReload.setOnClickListener(onClickListener);
		btnReload2.setOnClickListener(onClickListener);
		btnScrollUp.setOnClickListener(onClickListener);
		btnSrcollDown.setOnClickListener(onClickListener);

		// для отображения и работы со строкой поиска из выпадающего меню
		if (!isShowRelatedStickers) {
			// The dropdown lists category titles. Picking one searches by that category's tag, not
			// its title.
			final Categories categories = Categories.getInstance();
			ArrayAdapter<String> adapterAuto = new ArrayAdapter<String>(getActivity(), R.layout.dropdown_item, R.id.text1, categories.getItems());
			editSearch.setAdapter(adapterAuto);

			editSearch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Shows every suggestion on tap, even while the box is empty.
					editSearch.showAllAutoCompletion();
				}
			});

			editSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					String selected = (String) parent.getAdapter().getItem(position);
					Category category = categories.getItemByTitle(selected);
					// A title with no matching category is ignored.
					if (category == null) return;

					editSearch.setText(category.tag);
					// The setText above triggers the text watcher, which posts a delayed
					// SearchCompleteListener. This flag makes that listener skip its search,
					// because search runs right here.
					selectedCategory = true;
					search(category.tag);
					Utils.hideSoftKeyboard(getActivity());

				}
			});
		}

		// needs_load is true only when the adapter is created now. A retained fragment keeps its
		// list and doesn't reload.
		boolean needs_load = false;

		// load on first run
		if (mAdapter == null) {
			needs_load = true;
		}

		if (mAdapter == null) {
			mAdapter = new AdapterStickersList(getActivity());
		} else {
			// Scroll buttons come back for a retained list with more than one item.
			if (mAdapter.getCount() > 1) {
				btnScrollUp.setVisibility(View.VISIBLE);
				btnSrcollDown.setVisibility(View.VISIBLE);
			}
		}

		// The adapter outlives the activity, so its fragment manager is taken again from the
		// current activity.
		mAdapter.mFm = getActivity().getSupportFragmentManager();
		mGridView.setAdapter(mAdapter);

		editSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// With empty text the icon follows isSearchActive. Any text shows X, and tapping X
				// then clears the box.
				if (s.length() == 0) {
					updateSearchButton();
				} else {
					btnSearchClose.setImageResource(R.drawable.ic_close_black_24dp);
					btnSearchClose.setTag(R.drawable.ic_close_black_24dp);
				}

				// Debounce. The first keystroke posts one check a second later, and later
				// keystrokes only move lastChange_ts. The check reposts itself until a full second
				// passes without typing.
				if (lastChange_ts == -1) {
					editSearch.postDelayed(new SearchCompleteListener(), 1000);
				}

				lastChange_ts = System.currentTimeMillis();
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		// A first run loads the full list. A related-tag fragment with nothing loaded runs the tag
		// search instead, with the title set to the tag.
		if ((needs_load && !isShowRelatedStickers)) {
			stopActiveTaskAndCreateNew().execute();
		} else if (isShowRelatedStickers && mAdapter.isEmpty()) {
			getActivity().setTitle("Search: " + mTagRelated);
			editSearch.setText(mTagRelated);
			selectedCategory = true;
			search(mTagRelated);
		}

		return layout;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_stickers_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Only the menu entry for the mode not in use is visible.
		boolean compactMode = Sets.getBoolean("compact_view", false);
		
		MenuItem mi = menu.findItem(R.id.action_view_compact);
		mi.setVisible(!compactMode);

		mi = menu.findItem(R.id.action_view_full);
		mi.setVisible(compactMode);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {

		// Ids 201–204 each toggle one source's enabled setting and call setDisabled on its API
		// object. 201 pairs with server 2 and 202 with server 1. background reads the
		// serv.*.enabled settings on its next run.
		switch (mi.getItemId()) {

		case 201:
			mi.setChecked(!mi.isChecked());
			Sets.set("serv.2.enabled", mi.isChecked());
			apiVK2.setDisabled();
			break;

		case 202:
			mi.setChecked(!mi.isChecked());
			Sets.set("serv.1.enabled", mi.isChecked());
			apiVK1.setDisabled();
			break;

		case 203:
			mi.setChecked(!mi.isChecked());
			Sets.set("serv.3.enabled", mi.isChecked());
			apiTLGRU.setDisabled();
			break;

		case R.id.action_view_compact:
			Sets.set("compact_view", true);
			// viewType 2 is compact and 1 is full. In compact mode, tapping an item opens it
			// through onListItemClick.
			mAdapter.viewType = 2;
			mAdapter.notifyDataSetChanged();
			break;

		case R.id.action_view_full:
			Sets.set("compact_view", false);
			mAdapter.viewType = 1;
			mAdapter.notifyDataSetChanged();
			break;

		case 204:
			mi.setChecked(!mi.isChecked());
			Sets.set("serv.r.enabled", mi.isChecked());
			apiReserve.setDisabled();
			break;
		}

		return super.onOptionsItemSelected(mi);
	}

	/**
	 * X while a search is shown (it leaves the search), else the magnifier
	 */
	void updateSearchButton() {
		int icon = isSearchActive ? R.drawable.ic_close_black_24dp : R.drawable.ic_search_black_24dp;
		btnSearchClose.setImageResource(icon);
		btnSearchClose.setTag(icon);
	}

	/**
	 * Works like picking a category from the dropdown: selectedCategory cancels the debounced
	 * search started by setText.
	 */
	public void searchFromDrawer(Category category) {
		editSearch.setText(category.tag);
		selectedCategory = true;
		search(category.tag);
		Utils.hideSoftKeyboard(getActivity());
	}

	/**
	 * Static listener shared by item views. Each view must carry its StickerPack under
	 * R.id.id_item and its adapter under R.id.id_adapter, read back below.
	 */
	public static View.OnClickListener popupClick = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			final Context context = v.getContext();

			final PopupMenu pop = new PopupMenu(v.getContext(), v);
			final StickerPack sticker = (StickerPack) v.getTag(R.id.id_item);
			// Item ids match onContextItemSelected: 0 share, 1 copy, 2 bookmark, 3 open, 5 report.
			// Order 1 places the open item first.
			pop.getMenu().add(0, 2, 2, sticker.isFav ? R.string.favourite_remove_bookmark : R.string.favourite_add_bookmark);
			pop.getMenu().add(0, 0, 2, R.string.sticker_popup_action_share);
			pop.getMenu().add(0, 1, 2, R.string.sticker_popup_action_copy);

			// The open item exists only in compact mode. For a pinned pack its label is the
			// pinned_button setting when that setting is non-empty; otherwise it reads open for
			// showForce packs and add for the rest.
			if (Sets.getBoolean("compact_view", false)) {
				String text = (sticker.isPinned && !Sets.getString("pinned_button", "").isEmpty()) 
						? Sets.getString("pinned_button", "") 
								: (sticker.showForce ? 
										context.getString(R.string.stickers_open) : 
											context.getString(R.string.stickers_add));

				pop.getMenu().add(0, 3, 1, text);
			}

			// Packs whose source text already contains /brokenstickers/ get no report item.
			if (!sticker.getSourceText().contains("/brokenstickers/"))
				pop.getMenu().add(0, 5, 3, R.string.sticker_popup_action_report_badlink);

			pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {

					switch (item.getItemId()) {
					case 0:

						menuActionShare(v.getContext(), sticker);
						break;

					case 1:

						menuActionCopyStickerText(v.getContext(), sticker);
						break;

					case 2:

						menuChangeBookmarkStatus(sticker, v.getContext());
						((BaseAdapter) v.getTag(R.id.id_adapter)).notifyDataSetChanged();
						break;

					case 3:

						preOpenSticker(sticker, v.getContext());
						break;

					case 5:
						new ShareStickerPack(v.getContext()).reportBadStickerLink(sticker);
						break;
					}

					// Returning false leaves the click unconsumed.
					return false;
				}
			});

			// Shown on the next pass of the view's message queue rather than inside the click.
			v.post(new Runnable() {

				@Override
				public void run() {
					pop.show();
				}
			});
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Offers the popup's ids plus 4, which clears the installed mark and appears only for
		// installed packs.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Ignore header view
		if (info.position < mGridView.getHeaderViewCount() * mGridColumnsCount) {
			return;
		}

		StickerPack sticker = mAdapter.getItem(info.position - mGridView.getHeaderViewCount() * mGridColumnsCount);
		menu.add(0, 3, 0, R.string.stickers_add);
		menu.add(0, 2, 1, sticker.isFav ? R.string.favourite_remove_bookmark : R.string.favourite_add_bookmark);
		menu.add(0, 0, 2, R.string.sticker_popup_action_share);
		menu.add(0, 1, 3, R.string.sticker_popup_action_copy);
		if (sticker.isInstalled) {
			menu.add(0, 4, 4, R.string.sticker_popup_clear_marks);
		}
		menu.add(0, 5, 3, R.string.sticker_popup_action_report_badlink);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The same header offset as in onCreateContextMenu converts the grid position into an
		// adapter index.
		StickerPack sticker = mAdapter.getItem(info.position - mGridView.getHeaderViewCount() * mGridColumnsCount);

		switch (item.getItemId()) {
		case 0:

			menuActionShare(getActivity(), sticker);
			break;

		case 1:

			menuActionCopyStickerText(getActivity(), sticker);
			break;

		case 2:

			menuChangeBookmarkStatus(sticker, getActivity());
			mAdapter.notifyDataSetChanged();
			break;

		case 3:

			preOpenSticker(sticker, getActivity());
			break;

		case 4:

			// Clears the installed mark both in the database and on the item, then refreshes the
			// grid.
			DBHelper.getDB().clearInstalledId(sticker.uniq_id);
			sticker.isInstalled = false;
			mAdapter.notifyDataSetInvalidated();
			break;

		case 5:
			dialogReportBadLink(sticker);
			break;
		}
		return super.onContextItemSelected(item);
	}

	InstantAutoComplete editSearch;
	private ImageButton btnSearchClose;
	View mBottomView;
	TextView tvStatus, tvStatus2, tvCount, tvScrollPosition;
	Button btnReload, btnReload2;
	ProgressBar prgLoading;
	ImageButton btnScrollUp, btnSrcollDown;
	Animation animationfadeOut;

	private final View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnSearch: // кнопка для стирания поисковой строки и вывода исходного списка

				// Three states. If there is text, it is cleared. If the icon is the magnifier, or
				// no tag has been set yet, the box takes focus and the keyboard opens. If the icon
				// is X and the box is empty, the search ends, the list is cleared and the full
				// list reloads from its first page.
				if (editSearch.getText().length() > 0) {
					editSearch.setText("");
					updateSearchButton();
				} else if (btnSearchClose.getTag() == null || (Integer)btnSearchClose.getTag() == R.drawable.ic_search_black_24dp) { // когда кликаем по лупе
					editSearch.requestFocus();
					Utils.showSoftKeyboard(editSearch);
				} else if ((Integer)btnSearchClose.getTag() == R.drawable.ic_close_black_24dp) { // когда кликаем по (X)
					isSearchActive = false;
					updateSearchButton();
					// resetOffsets must run before the new task starts, so every source begins
					// again at its first page.
					mAdapter.list.clear();
					resetOffsets();
					tvCount.setText("...");
					stopActiveTaskAndCreateNew().execute();
					Utils.hideSoftKeyboard(getActivity());
				}

				break;

			case R.id.btnReload2:
			case R.id.btnReload:

				// Hides the button that was tapped and clears stop_loading. The retry continues
				// from the current offsets and repeats the search if one is active.
				v.setVisibility(View.GONE);
				stop_loading = false;

				if (isSearchActive) {
					// isSearch and query are set before execute, so preExecute shows the searching
					// label and background calls search instead of getStickers.
					stopActiveTaskAndCreateNew().isSearch = true;
					activeTask.query = editSearch.getText().toString();
					activeTask.execute();
				} else {
					stopActiveTaskAndCreateNew().execute();
				}
				break;

			case R.id.btnScrollUp:
				// A smooth scroll can stop short, so the selection is forced after 300 ms.
				mGridView.smoothScrollToPosition(0);
				mGridView.postDelayed(new Runnable() {

					@Override
					public void run() {
						mGridView.setSelection(0);
					}
				}, 300);
				break;

			case R.id.btnScrollDown:

				mGridView.tryToScrollToBottomSmoothly(300);
				mGridView.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The last item's position includes the header, which fills a whole row of
						// cells. For example, 40 items and 1 header in 2 columns select position 41.
						mGridView.setSelection(mAdapter.getCount() - 1 + mGridView.getHeaderViewCount() * mGridColumnsCount);
						// In list mode the label reads loaded/total, where total is
						// mTotalStickersCount minus unused_offset. For example, 120 loaded with a
						// total of 500 and an offset of 57 shows 120/443.
						tvScrollPosition.setText(mAdapter.getCount() + (isSearchActive ? "" : ("/" + (mTotalStickersCount - unused_offset))));
					}
				}, 310);

				break;
			}
		}
	};

	LoadStickers activeTask;

	/**
	 * Set when code writes the search text for a chosen category. SearchCompleteListener then
	 * skips its search once.
	 */
	boolean selectedCategory = false;

	private class SearchCompleteListener implements Runnable {

		@Override
		public void run() {

			// A category pick has already searched, so this pass only resets the debounce.
			if (selectedCategory) {
				selectedCategory = false;
				lastChange_ts = -1;
				return;
			}

			if (System.currentTimeMillis() - lastChange_ts > 1000) { // через 1 секунду происходит поиск (вызов server'a)
				lastChange_ts = -1;

				search(editSearch.getText().toString());

			} else {

				// There was typing within the last second, so check again one second later.
				editSearch.postDelayed(this, 1000);
			}

		}

	}

	AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> list, View v, int position, long id) {
			// Item taps open a pack only in compact mode (viewType 2); in other modes this
			// listener ignores taps.
			if (mAdapter.viewType == 2) {
				preOpenSticker(mAdapter.getItem(position), getActivity());
			}
		}
	};

	/**
	 * True while a touch scroll or fling is running. It stops the delayed idle refresh from
	 * turning downloads back on when scrolling has resumed.
	 */
	boolean isHolded = false;


	/**
	 * Keeps more than one idle refresh from being posted at a time.
	 */
	boolean posting = false;
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		// Limits the position label to one update per 300 ms.
		boolean isPosRefreshing = false;

		public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

			int headerAndFooterCount = mGridView.getHeaderViewCount() + mGridView.getFooterViewCount();
			// Skipped while only header and footer views are present.
			if (visibleItemCount > 0 && totalItemCount > headerAndFooterCount) {
				if (!isPosRefreshing) {

					isPosRefreshing = true;
					view.postDelayed(new Runnable() {

						@Override
						public void run() {

							int total = isSearchActive ? mTotalStickersCount : (mTotalStickersCount - unused_offset);

							if (tvScrollPosition.getVisibility() == View.VISIBLE) {
								// Shows 1 rather than 0 at the top. In list mode, removed_count
								// adds back the items freeMem dropped from the front, so the label
								// counts from the real start.
								int firstPosition = mGridView.getFirstVisiblePosition() == 0 ? 1 : mGridView.getFirstVisiblePosition();
								firstPosition = isSearchActive ? firstPosition : (firstPosition + removed_count);
								tvScrollPosition.setText(firstPosition + (isSearchActive ? "" : ("/" + total)));
							}

							isPosRefreshing = false;
						}
					}, 300);
				}

				// Paging. When the last item becomes visible and no load is running or stopped,
				// the next page is requested if any source still has one.
				if (!flag_is_loading && (firstVisibleItem + visibleItemCount) == totalItemCount && !stop_loading) {

					if (hasNext()) {

						// Set at once so later onScroll callbacks don't start a second task before
						// preExecute runs.
						flag_is_loading = true;
						if (isSearchActive) {
							stopActiveTaskAndCreateNew().isSearch = true;
							activeTask.query = editSearch.getText().toString();
							activeTask.execute();
						} else {
							stopActiveTaskAndCreateNew().execute();
						}
					}
				}

			}

		}


		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// On idle the label fades, and a refresh 150 ms later re-enables image downloads
			// unless scrolling has started again.
			case SCROLL_STATE_IDLE:
				tvScrollPosition.setVisibility(View.GONE);

				tvScrollPosition.startAnimation(animationfadeOut);

				if (!posting) {
					posting = true;
					view.postDelayed(new Runnable() {

						@Override
						public void run() {

							posting = false;
							if (isHolded) return;

							mAdapter.imgCache.skipDownloadButRead = false;
							mAdapter.notifyDataSetChanged();
						}
					}, 150);

					// Cleared right after posting, so only a scroll that begins within those 150
					// ms cancels the refresh.
					isHolded = false;
				}

				mAdapter.releaseImages(view.getFirstVisiblePosition());
				break;

			case SCROLL_STATE_TOUCH_SCROLL:

				showScrollPosition();

				if (canHideKeyboard) {
					canHideKeyboard = false;
					Utils.hideSoftKeyboard(getActivity());
				}

			// Touch scrolling falls through into the fling case, so both hold back image
			// downloads and set isHolded.
			case SCROLL_STATE_FLING:
				isHolded = true;
				mAdapter.imgCache.skipDownloadButRead = true;
				break;
			}
		}
	};

	/**
	 * Number of items freeMem has removed from the front of the list. It is added to the positions
	 * shown in list mode.
	 */
	int removed_count = 0;

	/**
	 * Load stickers from the servers and the local cache
	 */
	class LoadStickers extends DataLoader {

		/**
		 * Result of background. null means failure and shows an error, empty means no more items,
		 * and anything else is appended by postExecute.
		 */
		ArrayList<StickerPack> mergeList;
		public boolean isSearch = false;
		String query = "";

		/**
		 * Number of the three main sources that threw or returned null during this load.
		 */
		int mBadServers = 0;
		/**
		 * True when no remote items arrived and the page came from the database cache. postExecute
		 * then shows a warning in place of the count.
		 */
		boolean usingLocalCache = false;

		@Override
		public void preExecute() {
			flag_is_loading = true;

			mBottomView.setVisibility(View.VISIBLE);
			prgLoading.setVisibility(View.VISIBLE);
			btnReload.setVisibility(View.INVISIBLE);
			tvStatus2.setVisibility(View.GONE);

			// The large status text appears only for an empty grid. Otherwise the spinner in the
			// bottom bar alone marks the load.
			if (mAdapter.list.isEmpty()) {
				tvStatus.setVisibility(View.VISIBLE);
				if (!isSearch) {
					tvStatus.setText(R.string.fragment_stickers_loading);
				} else {
					tvStatus.setText(R.string.title_searching);
				}
			} else {
				tvStatus.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Sets isFav on packs whose uniq_id is in mBookmarks; other items keep their flag.
		 */
		void setFavouriteItems(ArrayList<StickerPack> list) {
			for (StickerPack sp : list) {
				if (mBookmarks.contains(sp.uniq_id)) {
					sp.isFav = true;
				}
			}
		}

		@Override
		public void background() {

			try {

				// Until Firebase.isChecked is set, each load first runs syncState and then rereads
				// unused_offset.
				if (!Firebase.isChecked) {
					Firebase fb = new Firebase();
					fb.syncState();
					unused_offset = Sets.getInteger("unused_offset", OFFSET_UNUSED_DEFAULT);
				}

				// The page size is 50, or 100 once the adapter holds 100 or more items.
				int mRequestCount = 50;
				if (!mAdapter.isEmpty() && mAdapter.getCount() >= 100) {
					mRequestCount = 100;
				}

				int mCount = 0;
				int badServers = 0;
				mergeList = new ArrayList<StickerPack>();

				mBookmarks = DBHelper.getDB().getBookmarksIds();

				if (cancelled) return;

				boolean err_vk1 = false;
				boolean err_vk2 = false;
				boolean err_tlgrmru = false;

				// Search and list mode have separate enabled settings for each source, all
				// defaulting to on.
				boolean server1_enabled = isSearch ? Sets.getBoolean("serv.1.search_enabled", true) : Sets.getBoolean("serv.1.enabled", true);
				boolean server2_enabled = isSearch ? Sets.getBoolean("serv.2.search_enabled", true) : Sets.getBoolean("serv.2.enabled", true);
				boolean server3_enabled = isSearch ? Sets.getBoolean("serv.3.search_enabled", true) : Sets.getBoolean("serv.3.enabled", true);

				// skip flags: the server's list has ended or the server is switched off
				err_vk1 = apiVK1.mListIsEnd || !server1_enabled || apiVK1.isDisabled();
				err_vk2 = apiVK2.mListIsEnd || !server2_enabled || apiVK2.isDisabled();
				err_tlgrmru = apiTLGRU.mListIsEnd || !server3_enabled || apiTLGRU.isDisabled();

				boolean err_reserve = !(isSearch ? Sets.getBoolean("serv.r.search_enabled", true) : Sets.getBoolean("serv.r.enabled", true));

				// Sources are queried in this order: server 2, server 1, reserve, then server 3.
				// The cancel checks between them stop a replaced task early.
				if (!err_vk2) {

					try {
						apiVK2.setRequestCount(mRequestCount);

						ArrayList<StickerPack> list_vk2 = !isSearch ? apiVK2.getStickers() : apiVK2.search(query);

						// An empty search answer from server 2 turns the reserve source on.
						if (isSearch && list_vk2 != null && list_vk2.isEmpty()) apiReserve.isEnabled = true;

						if (list_vk2 != null) {
							mergeList.addAll(list_vk2);
							// mCount adds up each source's reported total, not its list size. The
							// exception is server 3 during a search, which adds its result size.
							mCount += apiVK2.mTotalCount;
							apiVK2.isOK = true;
						} else {
							badServers++;
						}

					} catch (Exception e) {
						MyLog.log(e);
						badServers++;
						// When server 2 throws, server 3 is queried even if its flags said skip,
						// and so is server 1 when the grid is empty.
						if (mAdapter.isEmpty()) err_vk1 = false; // for initial loading server2 and reserve loading            
						err_tlgrmru = false;
					}
				}

				if (cancelled) return;

				if (!err_vk1) {

					try {
						apiVK1.setRequestCount(mRequestCount);
						ArrayList<StickerPack> list_vk1 = !isSearch ? apiVK1.getStickers() : apiVK1.search(query);

						if (list_vk1 != null) {
							mergeList.addAll(list_vk1);
							mCount += apiVK1.mTotalCount;
							apiVK1.isOK = true;
						} else {
							badServers++;
						}

					} catch (Exception e) {
						MyLog.log(e);
						badServers++;
					}
				}

				if (cancelled) return;

				if (!err_reserve && !apiReserve.mListIsEnd) {

					// On a first list load, if server 2 reported no total, the reserve is switched
					// on. It is used only if mergeList is still empty, and its total then replaces
					// mCount instead of adding to it.
					if (!isSearch && mAdapter.isEmpty() && apiVK2.mTotalCount <= 0) { // for first loading
						apiReserve.isEnabled = true;
					}

					if (!isSearch && mergeList.isEmpty() && apiReserve.isEnabled) {
						MyLog.log("use reserve server");
						apiReserve.setRequestCount(mRequestCount);
						ArrayList<StickerPack> list_reserve = apiReserve.getStickers();
						if (list_reserve != null) {
							mergeList.addAll(list_reserve);
							mCount = apiReserve.mTotalCount;
						}

					} else if (isSearch && apiVK2.mTotalCount <= 0) {
						MyLog.log("use reserve server search");
						ArrayList<StickerPack> list = apiReserve.search(query);
						if (list != null) {
							mergeList.addAll(list);
							mCount += apiReserve.mTotalCount;
						}
					}

				}

				if (cancelled) return;

				if (!err_tlgrmru) {

					try {
						apiTLGRU.setRequestCount(mRequestCount);
						ArrayList<StickerPack> list_tlgrmru = !isSearch ? apiTLGRU.getStickers() : apiTLGRU.search(query);
						if (list_tlgrmru != null) {
							// Server 3's list total counts only when it is not negative; -1 adds
							// 0.
							mCount += (isSearch ? list_tlgrmru.size() : (apiTLGRU.getTotal() > -1 ? apiTLGRU.getTotal() : 0));
							mergeList.addAll(list_tlgrmru);
							apiTLGRU.isOK = true;
						} else {
							badServers++;
						}

					} catch (Exception e) {
						badServers++;
						MyLog.log(e);
					}
				}

				if (cancelled) return;

				// The total is set by the first load after a reset. In list mode, packs the
				// database counts as ignored are subtracted.
				if (mTotalStickersCount == -1) {
					mTotalStickersCount = mCount;
					if (!isSearch) {
						mTotalStickersCount -= DBHelper.getDB().getIgnoredCount();
					}
				}

				mBadServers = badServers;

				// for stats (in analytics)
				if (mBadServers > 0 && !isSearch && Utils.isConnected(getContext())) {

					JSONObject json = new JSONObject();
					if (!apiVK1.isOK) json.put("server1", "bad");
					if (!apiVK2.isOK) json.put("server2", "bad");
					if (!apiTLGRU.isOK) json.put("server3", "bad");
					json.put("reservServerCount", apiReserve.mTotalCount);

					Analytics.sendReportJson("ServerError", json);
				}

				// In list mode the remote items go into the database cache, and when apiDB returns
				// a page, that page replaces mergeList. The grid then shows cache rows and the
				// remote merge only feeds the cache.
				if (!isSearch) {

					DBHelper db = DBHelper.getDB();

					// save to local cache:
					if (!mergeList.isEmpty())
						db.cacheStickers(mergeList);

					int count = mRequestCount;
					// If all three main sources failed, read a page of 100 from the cache.
					if (mBadServers == 3) {
						count = 100; // when all servers fail
					}

					apiDB.setRequestCount(count);
					ArrayList<StickerPack> list_local = apiDB.getStickers();

					if (list_local != null) {
						// Marks that no remote items arrived in this pass.
						if (mergeList.isEmpty()) {
							usingLocalCache = true;
						}
						mergeList = list_local;
						// With no usable total, the cached row count stands in.
						if (mTotalStickersCount <= 0) {
							mTotalStickersCount = db.getCachedCount();
						}

						if (mAdapter.isEmpty()) {
							// добавляем закрепленные стикеры, только при первой загрузке
							CommonUtils.setPinnedSticker(mergeList);
						}

					} else if (mergeList.isEmpty()) { // все серверы недоступны и кеш пуст
						// Nothing came remotely and the cache returned null. If all three sources
						// failed and the cache is at its end, paging stops. If it is not at its
						// end, mergeList becomes null so postExecute shows an error. Fewer
						// failures leave it empty, which reads as the end of the list.
						if (mBadServers == 3) {

							if (apiDB.mListIsEnd == true) {
								stop_loading = true;
								return;
							}

							mergeList = null;
							mTotalStickersCount = -1;
							usingLocalCache = false;
						}
					}

				} else { // isSearch

					// Search results skip apiDB. An empty remote answer falls back to a local
					// database search, whose size becomes the total. Non-empty results pass
					// through cacheOnlyVKStickers, setInstalledStickers and sortStickersByDate.
					if (isSearch) {
						if (mergeList.isEmpty()) {

							DBHelper db = DBHelper.getDB();
							ArrayList<StickerPack> list = db.getSearchStickers(query);

							if (list != null) {
								MyLog.log("use local cache");
								mergeList.addAll(list);
								mTotalStickersCount = list.size();
							}
						} else { // if result not is empty
							CommonUtils.cacheOnlyVKStickers(mergeList);
							CommonUtils.setInstalledStickers(mergeList);
							CommonUtils.sortStickersByDate(mergeList);
						}
					}
				}

				if (mergeList != null) setFavouriteItems(mergeList);

			} catch (Exception e) {
				e.printStackTrace();
				MyLog.log(e);
				// The steps left undone would have cached and counted the list: the load is shown
				// as failed, not as a partial list.
				mergeList = null;

				// The silent crash report is sent only when there is a connection.
				if (Utils.isConnected(getContext())) {
					ACRA.getErrorReporter().handleSilentException(e);	
				}
				
			}
		}

		@Override
		public void postExecute() {

			// No view is touched once the fragment is detached or this task has been replaced.
			if (!isAdded())	return;
			if (cancelled) return;

			mBottomView.setVisibility(View.GONE);

			// On failure, an empty grid gets the large status and reload button. Below loaded
			// items, the bottom bar shows the second reload button unless the cache was in use.
			// Either way, paging stops until a reload.
			if (mergeList == null) {

				if (!Utils.isConnected(getActivity())) {
					tvStatus.setText(R.string.load_error_no_connection);
				} else {
					tvStatus.setText(R.string.load_error_unknown);
				}

				if (mAdapter.isEmpty()) {
					tvStatus.setVisibility(View.VISIBLE);
					btnReload.setVisibility(View.VISIBLE);
				} else {
					if (!usingLocalCache) {
						tvStatus2.setVisibility(View.VISIBLE);
						btnReload2.setVisibility(View.VISIBLE);

						prgLoading.setVisibility(View.GONE);
						mBottomView.setVisibility(View.VISIBLE);

						tvStatus2.setText(Utils.isConnected(getActivity()) ? R.string.load_error_unknown : R.string.load_error_no_connection);
					}
				}

				stop_loading = true;

			} else {

				if (!mergeList.isEmpty()) {
					mAdapter.addAll(mergeList);
					mAdapter.notifyDataSetChanged();

					// Trims the list if it has grown past 10000 items.
					freeMem();

					tvStatus.setVisibility(View.INVISIBLE);
				} else {
					// An empty page means the end. Paging stops, and an empty grid explains why:
					// no connection, nothing found, or an empty response.
					stop_loading = true;

					if (mAdapter.isEmpty()) {

						tvStatus.setVisibility(View.VISIBLE);

						if (!Utils.isConnected(getActivity())) {
							tvStatus.setText(R.string.load_error_no_connection);
							btnReload.setVisibility(View.VISIBLE);
						} else {
							if (isSearch) {
								tvStatus.setText(R.string.search_not_found);
							} else {
								tvStatus.setText(R.string.load_error_empty_response);
							}
						}
					}
				}
			}

			flag_is_loading = false;

			// The counter is written once per list, and list mode subtracts unused_offset. With
			// the cache fallback, the raw total is shown in red and unused_offset is added back,
			// so a total of 300 with offset 57 becomes 357 and the scroll labels still show /300.
			if (!setTotal && mTotalStickersCount != -1 && (!mAdapter.isEmpty() || mergeList != null)) {
				setTotal = true;
				int totalCount = mTotalStickersCount;

				if (!isSearch) totalCount -= unused_offset;

				if (usingLocalCache) {
					tvCount.setText("Server is not available. Using cache list." + " Count: " + mTotalStickersCount);
					tvCount.setTextColor(getResources().getColor(R.color.md_red_A700));

					// fix for displaying total count as local cache list size
					mTotalStickersCount += unused_offset;

				} else {
					tvCount.setText((isSearch ? getString(R.string.count_label_found) : getString(R.string.count_label)) + " " + totalCount);
				}

			} else if (!setTotal) {
				// A load that ended without a known total shows an error count. setTotal stays
				// false, so a later load can still fill it in.
				tvCount.setText(getString(R.string.count_label) + " error");
			}


			tvScrollPosition.setText("" + mGridView.getFirstVisiblePosition());

			// The scroll buttons appear only with more than 3 items.
			if (mAdapter.getCount() > 3) {
				btnScrollUp.setVisibility(View.VISIBLE);
				btnSrcollDown.setVisibility(View.VISIBLE);
			} else {
				btnScrollUp.setVisibility(View.GONE);
				btnSrcollDown.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Cancels the previous task, stores the new one in activeTask and returns it without starting
	 * it. Callers set isSearch and query before execute.
	 */
	private LoadStickers stopActiveTaskAndCreateNew() {

		if (activeTask != null) {
			activeTask.cancel();
		}

		return (activeTask = new LoadStickers());
	}

	/**
	 * Установка тега для поиска.
	 */
	public void setSearchTag(String tag) {
		// Read by onCreateView, so it takes effect when called before the view is built.
		isShowRelatedStickers = true;
		mTagRelated = tag;
	}

	private void showScrollPosition() {
		// Dropping the fade keeps the label fully visible while touching.
		if (tvScrollPosition.getAnimation() != null) {
			tvScrollPosition.setAnimation(null);
		}

		if (tvScrollPosition.getVisibility() != View.VISIBLE) {
			tvScrollPosition.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rewinds every source and forgets the total, so the next load starts at the first page and
	 * recomputes the counter.
	 */
	void resetOffsets() {
		stop_loading = false;
		setTotal = false;
		mTotalStickersCount = -1;

		apiReserve.reset();
		apiVK1.reset();
		apiVK2.reset();
		apiTLGRU.reset();
		apiDB.reset();

	}

	/**
	 * A search continues while any of the four remote sources reports searchHasNext. The full list
	 * continues while any of the five, the database included, has not reached its end.
	 */
	boolean hasNext() {

		if (isSearchActive) {
			if (apiReserve.searchHasNext() || apiVK1.searchHasNext() || apiVK2.searchHasNext() || apiTLGRU.searchHasNext()) { // if one has next
				return true;
			} else {
				return false; // all servers returns emptyList (is final pack)
			}
		}

		if (!apiVK1.mListIsEnd || !apiVK2.mListIsEnd || !apiTLGRU.mListIsEnd || !apiDB.mListIsEnd || !apiReserve.mListIsEnd) { // if one has next
			return true;
		} else {
			return false; // all servers returns emptyList (is final pack)
		}
	}

	void search(String query) {

		// Queries shorter than 2 characters do nothing, including the empty text left after
		// clearing the box.
		if (query.length() < 2) return;

		// The new task is created first. Offsets are then reset and the grid cleared before
		// execute, so the search starts at page one on an empty grid.
		LoadStickers task = stopActiveTaskAndCreateNew();
		isSearchActive = true;
		task.isSearch = true;
		task.query = query;
		resetOffsets();

		mAdapter.list.clear();
		mAdapter.notifyDataSetChanged();
		tvCount.setText("...");

		task.execute();
		// Lets the next touch scroll hide the keyboard once more.
		canHideKeyboard = true;
		Utils.hideSoftKeyboard(getActivity());
	}

	void freeMem() {

		ArrayList<StickerPack> array = mAdapter.list;

		synchronized (lock) {

			int size = array.size();

			// Above 10000 items, indices 5000 down to 0 are removed, which is 5001 items, and
			// removed_count rises by as much. A list of 10001 keeps 5000. Removing from the higher
			// index down keeps each lower index in place.
			if (size > 10000) {

				for (int i = 5000 ; i >= 0 ; i--) {
					array.remove(i);
					removed_count++;
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The shared text is the pack's source text, plus its sticker_url on a new line when the text
	 * doesn't already contain it.
	 */
	static void menuActionShare(Context context, StickerPack s) {
		String text = s.getSourceText();

		if (s.sticker_url != null && !text.contains(s.sticker_url)) {
			text += "\n" + s.sticker_url;
		}

		Utils.shareText("Share Stickers", context.getString(R.string.share_stricker_text, text), context);
	}

	static void menuActionCopyStickerText(Context context, StickerPack s) {

		String text = s.getSourceText();
		if (s.sticker_url != null && !text.contains(s.sticker_url)) {
			text += "\n" + s.sticker_url;
		}

		Utils.copyToClipboard(text, context);
		new MyToast(context).fast(R.string.sticker_popup_action_copied);
	}

	/**
	 * Toggles both the database bookmark and isFav. When the count returned by addBookmark is a
	 * multiple of ten, such as 10 or 20, a delayed interstitial is shown.
	 */
	static void menuChangeBookmarkStatus(StickerPack s, Context context) {

		if (s.isFav) {
			DBHelper.getDB().deleteBookmark(s);
		} else {
			int count = DBHelper.getDB().addBookmark(s);
			if (count > 0 && count % 10 == 0) { // every 10th row
				AdUtils.showInterstitialDelayed(ActUtils.scanForActivity(context));
			}
		}

		s.isFav = !s.isFav;
	}

	/**
	 * True if either of the two listed messenger packages is installed.
	 */
	static boolean isTelegramInstalled(Context context) {

		String[] arr = new String[] {
				"org.telegram.messenger",
				"org.telegram.plus"
		};

		for (String pkg : arr) {
			if (Utils.isAppInstalled(pkg, context))
				return true;
		}

		return false;
	}

	public static void preOpenSticker(final StickerPack s, final Context context) {

		// Opens at once when hideAlert is set or a listed messenger is installed. Otherwise the
		// dialog asks first.
		if (Sets.getBoolean("hideAlert", false) || isTelegramInstalled(context)) {
			openSticker(s, context);
		} else {
			dialogInstallTelegram(s, context);
		}
	}

	static void openSticker(StickerPack s, Context context) {

		// Packs of type TYPE_TLGRM_DOT_RU whose url has neither listed host resolve their link
		// through Api_tlgrm_ru and are marked installed right away.
		if ((s.type == StickerPack.TYPE_TLGRM_DOT_RU) && !s.sticker_url.contains("telegram.me") && !s.sticker_url.contains("t.me")) {

			Api_tlgrm_ru.getLinkAndOpenUI(context, s);
			DBHelper.getDB().saveInstalledId(s.uniq_id);
			s.isInstalled = true;

		} else {

			// Links are taken from the source text, and the first link from sticker_url is added
			// if it is new. No links gives an error toast, one link opens and marks the pack
			// installed, and several open a chooser.
			ArrayList<String> links = getStickerLinks(s.getSourceText(), s.getSourceText(), s.isPinned);

			if (!s.sticker_url.isEmpty()) {
				ArrayList<String> s2 = getStickerLinks(s.sticker_url, s.getSourceText(), false);

				if (!s2.isEmpty() && !links.contains(s2.get(0))) {
					links.add(s2.get(0));
				}
			}

			if (links.isEmpty()) {

				Toast.makeText(context, "Error opening url!", Toast.LENGTH_SHORT).show();

				// Even after the error toast, a url with that domain is still opened as it stands.
				if (s.sticker_url.contains("tlgrm.ru")) {
					openStickerUrl(s.sticker_url, context);
				}

			} else if (links.size() == 1) {
				openStickerUrl(links.get(0), context);
				s.isInstalled = true;
				DBHelper.getDB().saveInstalledId(s.uniq_id);

			} else {
				// show ui with choice of links
				selectUrlDialog(s, links, context);
			}
		}
	}

	public static void openStickerUrl(String url, Context context) {
		Utils.openUrl(url, context);
		// Static, so onResume of any instance shows the post-add interstitial once, on returning
		// from the opened link.
		stickerOpened = true;
		Analytics.sendReport("OpenStickers", "Sticker", url);
	}

	static boolean stickerOpened = false;

	@Override
	public void onResume() {
		super.onResume();

		// Returning from an opened link shows an interstitial and refreshes the grid so installed
		// marks appear. Otherwise the banner is set.
		if (stickerOpened) {
			stickerOpened = false;
			AdUtils.showInterstitialAfterAddSticker(getActivity());

			if (mAdapter != null) mAdapter.notifyDataSetChanged();
		} else {
			AdUtils.setBanner(getActivity());
		}
	}

	/**
	 * Dialog for user to choose one url
	 */
	static void selectUrlDialog(final StickerPack s, final ArrayList<String> list, final Context context) {

		// Tapping a listed link opens it and marks the pack installed.
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(R.string.dialog_stickers);

		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogLayout = inflater.inflate(R.layout.dialog_select_pack, null);

		dialog.setView(dialogLayout);

		ListView listView = (ListView) dialogLayout.findViewById(R.id.listViewCollections);

		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, list));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				openStickerUrl(list.get(position), context);

				stickerOpened = true;
				s.isInstalled = true;
				DBHelper.getDB().saveInstalledId(s.uniq_id);
			}
		});

		dialog.show();

	}

	private static void dialogInstallTelegram(final StickerPack s, final Context context) {

		LayoutInflater adbInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View eulaLayout = adbInflater.inflate(R.layout.dialog_no_telegram, null);

		TextView tvUrl = (TextView) ActUtils.getView(eulaLayout, R.id.tvUrl);
		final CheckBox checkBoxHideAlert = (CheckBox) ActUtils.getView(eulaLayout, R.id.checkBoxHideAlert);

		tvUrl.setText(s.sticker_url);

		// Either button saves hideAlert when the box is ticked. The positive button opens the
		// messenger's store page, and the negative one opens the pack anyway.
		new AlertDialog.Builder(context)
		.setTitle(R.string.dialog_no_telegram_titlte)
		.setView(eulaLayout)
		.setPositiveButton(R.string.dialog_no_telegram_install, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.openUrl("https://play.google.com/store/apps/details?id=org.telegram.messenger", context);
				if (checkBoxHideAlert.isChecked()) {
					Sets.set("hideAlert", true);
				}
			}
		}).setNegativeButton(R.string.dialog_no_telegram_open, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				openSticker(s, context);

				if (checkBoxHideAlert.isChecked()) {
					Sets.set("hideAlert", true);
				}

			}
		}).show();

	}

	// вытаскивает из текста ссылки на стикеры:
	static ArrayList<String> getStickerLinks(String comment, String text, boolean isPinned) {

		String urlPattern = "\\(?\\b(ftp://http://|https://|www[.])?[-A-Za-zА-Яа-я0-9+&@#/%?=~_()|!:,.;]*[-A-ZА-Яа-яa-z0-9+&@#/%=~_()|]";

		ArrayList<String> list = new ArrayList<String>(2);

		Pattern p = Pattern.compile(urlPattern);
		Matcher m = p.matcher(comment);

		// Every dotted match is kept for a pinned pack or when the text carries one of the marker
		// strings. Otherwise only matches containing an addstickers path or query survive.
		boolean searchStircks = isPinned || text.toLowerCase().contains("tgsticker/") || text.contains("#tgstickers") || text.contains("#tg_channel");    	

		while (m.find()) {

			String temp = m.group();

			if ((temp.indexOf('.') != -1) && (searchStircks || temp.contains("t.me/addstickers/") || temp.contains("telegram.me/addstickers/") || temp.contains(/*tlgrm.ru*/"addstickers?set="))) {

				// A match wrapped in parentheses loses both, so (a.b/c) becomes a.b/c.
				if (temp.startsWith("(") && temp.endsWith(")")) {
					char[] c = temp.toCharArray();
					char[] n = new char[c.length-2];
					System.arraycopy(c, 1, n, 0, c.length-2);
					temp = new String(n);
				}

				list.add(temp);
			}
		}

		return list;
	}

	private void dialogReportBadLink(final StickerPack s) {
		// Sends the same report as item 5 of the popup.
		new ShareStickerPack(getActivity()).reportBadStickerLink(s);
	}

}
