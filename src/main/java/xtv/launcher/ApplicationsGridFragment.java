/*
 * Shows one page of the launcher's application grid. newInstance stores the page number in the
 * fragment arguments, and onCreate reads it back. onCreateView inflates the layout and tags the
 * grid with that page. onActivityCreated then attaches an ApplicationsGridAdapter for the same
 * page to the inflated grid. refreshContent lets the pager ask the adapter to redraw once it
 * exists.
 */
package xtv.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import xtv.launcher.widgets.ApplicationsGridView;

import xtvapps.launcher.R;

public class ApplicationsGridFragment extends Fragment {
	private static final String LOGTAG = ApplicationsGridFragment.class.getSimpleName();
	private static final String EXTRA_PAGE = "page";
	private ApplicationsGridAdapter applicationGridAdapter;
	private int page;

	/**
	 * The page travels in the arguments Bundle rather than a field, so a fragment the
	 * FragmentManager recreates still knows its page when onCreate runs.
	 */
	public static final ApplicationsGridFragment newInstance(int page) {
		ApplicationsGridFragment f = new ApplicationsGridFragment();

		Bundle bdl = new Bundle(1);
		bdl.putInt(EXTRA_PAGE, page);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		page = getArguments().getInt(EXTRA_PAGE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();


		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		ApplicationsGridView gridView = (ApplicationsGridView) getView().findViewById(R.id.gridview);


		applicationGridAdapter = new ApplicationsGridAdapter(activity, page);
		gridView.setAdapter(applicationGridAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(LOGTAG, "GridFrament createGrid " + page);

		View view = inflater.inflate(R.layout.applauncher, container, false);
		ApplicationsGridView gridview = (ApplicationsGridView) view.findViewById(R.id.gridview);
		// The page number is tagged on the grid view so code holding only the view can tell which
		// page it shows.
		gridview.setTag(Integer.valueOf(page));
		return view;
	}

	public void refreshContent() {
		// The adapter is created only in onActivityCreated, so a refresh that arrives earlier is
		// skipped.
		if (applicationGridAdapter != null) applicationGridAdapter.notifyDataSetChanged();
	}
}
