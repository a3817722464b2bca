/*
 * Shows a searchable list of areas and hands the picked area back to the screen that opened it.
 * onCreateView inflates the layout, builds an AreaAdapter from the JSON array that DonorSearch
 * supplies, sizes the list to its rows, and wires the search box, row clicks and back button.
 * Typing runs AreaFilter against a private copy of the full list and refills the adapter with the
 * matches. A row click turns the chosen Area into JSON, passes it to the fragment whose tag
 * setFragmentId stored, and then removes this fragment. The back button only removes it.
 */
package com.telvenex.manusham.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvenex.manusham.R;
import com.telvenex.manusham.db.adapters.DonorSearch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaListFragment extends ApplicationFragment {
	/**
	 * Holds the instance that getInstance creates; nothing in this class ever resets it.
	 */
	private static AreaListFragment fragmentInstance = null;
	private View AreaListRoot;
	private EditText etAreasearch;
	private ListView lvareaList;
	private ImageButton ibBackBtn;
	private AreaAdapter Areaadapter;
	/**
	 * Tag of the fragment that receives the chosen area. It is static, so the last setFragmentId
	 * call applies to every instance, and it must be set before a row is clicked.
	 */
	protected static String currentFr_id;
	public static AreaListFragment newInstance() {
		return new AreaListFragment();
	}

	/**
	 * Creates one instance the first time and returns that same object on every later call, while
	 * newInstance always builds a new one.
	 */
	public static AreaListFragment getInstance() {
		if (fragmentInstance == null) {
			fragmentInstance = newInstance();
		}
		return fragmentInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("onCreateView", "fragmentCreated");
		AreaListRoot = inflater.inflate(R.layout.fragment_area_list, container,
				false);

		etAreasearch = (EditText) AreaListRoot.findViewById(R.id.etAreasearch);
		lvareaList = (ListView) AreaListRoot.findViewById(R.id.lvArealist);
		ibBackBtn = (ImageButton) AreaListRoot.findViewById(R.id.ibBackBtn);
		// The adapter must exist before any text change, because the watcher calls
		// Areaadapter.getFilter().
		addAdapteronAreaList();

		addListeneronEditableText();
		addListeneronListItemView();
		addListeneronBackButton();
		return AreaListRoot;
	}

	/**
	 * One area entry read from JSON. Each key is read in its own try, so a missing key leaves only
	 * that field null and the other fields still load.
	 */
	private class Area {

		private String id;
		private String area_macname;
		private String area;
		private String aid;

		public Area(JSONObject obj) {
			try {
				this.area_macname = obj.getString("area_macname");
			} catch (JSONException e) {
				Log.d("DonorFrag JSOnE", e.getMessage());
			}
			try {
				this.area = obj.getString("area");
			} catch (JSONException e) {
				Log.d("DonorFrag JSOnE", e.getMessage());
			}
			try {
				this.aid = obj.getString("aid");
			} catch (JSONException e) {
				Log.d("DonorFrag JSOnE", e.getMessage());
			}
		}

		/**
		 * Writes the same three keys the constructor reads. org.json removes a key when put is
		 * given a null value, so a field that failed to load is absent from the result.
		 */
		public JSONObject toJSON() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("area_macname", this.getAreaMachineName());
				jsonObject.put("area", this.getArea());
				jsonObject.put("aid", this.getAreaId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		public String getAreaMachineName() {
			return this.area_macname;
		}

		public String getArea() {
			return this.area;
		}

		public String getAreaId() {
			return this.aid;
		}
	}

	/**
	 * Refilters on every edit using the whole current text. Filter.filter runs asynchronously and
	 * cancels earlier requests that have not started, so fast typing does not run one filter per
	 * keystroke.
	 */
	protected void addListeneronEditableText() {
		etAreasearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				Log.d("onTextChanged", "text changing");
				Areaadapter.getFilter().filter(arg0.toString());

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

	}

	/**
	 * Loads the areas from DonorSearch each time the view is created. The list built here becomes
	 * the adapter's backing list, which publishResults later clears and refills.
	 */
	protected void addAdapteronAreaList() {

		ArrayList<Area> areaArray = new ArrayList<Area>();
		areaArray = getAreaData(DonorSearch.getInstance()
				.getArea());

		Areaadapter = new AreaAdapter(getActivity().getApplicationContext(),
				R.layout.area_search_list_item, areaArray);
		lvareaList.setAdapter(Areaadapter);
		// This runs after setAdapter because the height comes from the adapter's current rows. It
		// is not called again after filtering, so the height stays at the full-list value.
		justifyListViewHeightBasedOnChildren(lvareaList);
	}

	/**
	 * Sets the list view height to the summed height of all its items.
	 * 
	 * @param listView
	 */
	protected void justifyListViewHeightBasedOnChildren(ListView listView) {

		ListAdapter adapter = listView.getAdapter();

		// With no adapter the height is left unchanged.
		if (adapter != null) {
			ViewGroup vg = listView;
			int totalHeight = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				// Each row is built and measured with 0,0, which is MeasureSpec.UNSPECIFIED, so it
				// reports its natural height; 10 extra pixels are added per row.
				View listItem = adapter.getView(i, null, vg);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight() + 10;
			}

			ViewGroup.LayoutParams par = listView.getLayoutParams();
			// Adds one divider per row plus 1. For example, 3 rows of 40 px with a 2 px divider
			// give 3 × (40 + 10) = 150, plus 6, plus 1, which is 157.
			par.height = totalHeight + (listView.getDividerHeight())
					* (adapter.getCount()) + 1;
			listView.setLayoutParams(par);
			listView.requestLayout();
		}

	}

	/**
	 * Turns each array element into an Area. An element that is not a JSON object is logged and
	 * skipped, so the result can be shorter than the array, and an empty array gives an empty
	 * list.
	 */
	private ArrayList<Area> getAreaData(JSONArray jsonArray) {
		ArrayList<Area> areaData = new ArrayList<Area>();
		for (int i = 0; i < jsonArray.length(); i++) {

			try {
				JSONObject obj = jsonArray.getJSONObject(i);

				Area d = new Area(obj);
				areaData.add(d);
			} catch (JSONException e) {
				Log.d("DonorFrag JSOnE", e.getMessage());
			}
		}
		return areaData;
	}

	protected void addListeneronListItemView() {
		Log.d("addListeneronListItemV", "item Clicked");
		// The area is pushed to the waiting fragment before this one is removed, so the target
		// still receives the value.
		lvareaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				Log.d("onItemSelected", lvareaList.getAdapter()
						.getItem(position).toString());
				// getItem reads the adapter's current, possibly filtered, list, so the position
				// matches the visible row.
				Area selectedArea = (Area) lvareaList.getAdapter().getItem(position);
				updateSelectedArea(selectedArea);
				removeCurrentFragment();
			}
		});
	}
	/**
	 * Leaves without choosing: no area is sent, and the fragment is only removed.
	 */
	protected void addListeneronBackButton(){
		ibBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				removeCurrentFragment();
			}
		});
	}
	
	/**
	 * The adapter's backing list is rewritten by its own filter. OriginalData is a separate copy
	 * taken in the constructor, so clearing the backing list never loses the full set.
	 */
	public class AreaAdapter extends ArrayAdapter<Area> implements Filterable {

		protected Area stat;
		protected ItemViewHolder viewHolder;
		protected View row;
		private AreaFilter areaFilter;
		private ArrayList<Integer> checkedpositions = new ArrayList<Integer>();

		private List<Area> filteredData = null;
		private List<Area> OriginalData = new ArrayList<Area>();

		public AreaAdapter(Context context, int resourceID, List<Area> items) {
			super(context, resourceID, items);
			OriginalData.addAll(items);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Rows reuse convertView and the holder cached in its tag. Only a fresh inflation
			// looks up tvarea_label.
			this.stat = this.getItem(position);
			row = convertView;

			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) this.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.area_search_list_item, parent,
						false);
				viewHolder = new ItemViewHolder();

				viewHolder.tvArea = (TextView) row
						.findViewById(R.id.tvarea_label);

				row.setTag(viewHolder);

			} else {
				viewHolder = (ItemViewHolder) row.getTag();
			}
			viewHolder.tvArea.setText(stat.area);
			return row;
		}// end of getView

		public class ItemViewHolder {

			TextView tvArea;

		}

		@Override
		public Filter getFilter() {
			if (areaFilter == null)
				areaFilter = new AreaFilter();
			return areaFilter;
		}

		private class AreaFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Runs on a worker thread. Matching is a case-insensitive substring test because
				// both sides are lowercased, so "road" matches "Main ROAD".
				constraint = constraint.toString().toLowerCase();
				FilterResults result = new FilterResults();
				ArrayList<Area> filteredItems = new ArrayList<Area>();
				Area objarea;
				if (constraint != null && constraint.toString().length() > 0) {

					int l = OriginalData.size();

					for (int i = 0; i < l; i++) {
						objarea = OriginalData.get(i);
						// An entry without an area name is skipped.
						if (objarea.area != null && objarea.area.toLowerCase().contains(constraint)) {
							filteredItems.add(objarea);
						}
					}
					result.count = filteredItems.size();
					result.values = filteredItems;
				} else {
					// An empty query restores every entry from OriginalData.
					synchronized (this) {
						result.values = OriginalData;
						result.count = OriginalData.size();
					}
				}

				return result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// Runs on the UI thread. The backing list is cleared and refilled item by item
				// with the matches, so the list view shows only those.
				filteredData = (ArrayList<Area>) results.values;

				AreaAdapter.this.notifyDataSetChanged();
				AreaAdapter.this.clear();
				final int l = filteredData.size();
				for (int i = 0; i < l; i++) {
					AreaAdapter.this.add(filteredData.get(i));
				}
				AreaAdapter.this.notifyDataSetInvalidated();
			}
		}
	}
	/**
	 * Finds the opener by the stored tag and calls its setArea with the area as JSON. If the
	 * lookup is null or the fragment is any other type, nothing is sent, because instanceof is
	 * false.
	 */
	protected void updateSelectedArea(Area areanObj){
		Log.d("updateSelectedArea", currentFr_id);
		FragmentManager fm=getActivity().getSupportFragmentManager();
		ApplicationFragment currentFragment =(ApplicationFragment) fm.findFragmentByTag(currentFr_id);
		if(currentFragment instanceof DonorFragment && !(currentFragment.equals(null))){
			((DonorFragment) currentFragment).setArea(areanObj.toJSON());
		}
		else if(currentFragment instanceof SignInFragment  && !(currentFragment.equals(null))){
			((SignInFragment) currentFragment).setArea(areanObj.toJSON());
		}
		else if(currentFragment instanceof RegisterFragment  && !(currentFragment.equals(null))){
			((RegisterFragment) currentFragment).setArea(areanObj.toJSON());
		}
		else if(currentFragment instanceof ProfileFragment  && !(currentFragment.equals(null))){
			((ProfileFragment) currentFragment).setArea(areanObj.toJSON());
		}
	}
	/**
	 * Removes the fragment tagged "area_list" with an asynchronous commit, then pops the back
	 * stack at once. It depends on this fragment having been added under that tag.
	 */
	public void removeCurrentFragment(){
		
		
		Log.d("removeCurrentFragment","   area_listFragment removed");
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		ApplicationFragment area_listFragment = (ApplicationFragment)fm.findFragmentByTag("area_list");

		 
		fm.beginTransaction().remove(area_listFragment).commit();
		fm.popBackStackImmediate();
	}
	/**
	 * The opener must call this before a row is clicked. The value is static, so it applies to all
	 * instances.
	 */
	public void setFragmentId(String id){
		currentFr_id=id;
	}
}
