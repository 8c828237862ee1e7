/*
 * Builds the list of advanced-settings categories, shown as one toggle button each, and opens the
 * chosen category's parameters. Categories come from the print service's settings first, then the
 * application's own, and are gathered once in onActivityCreated, which also creates categoryViews.
 * refreshCategories rebuilds the buttons from that list and depends on both having been set. When
 * a visible details pane exists, selectCategory swaps an AdvancedDetailsFragment into it;
 * otherwise it starts ActivitySettingsAdvancedDetails. The current category id and name are kept
 * in the instance state so the checked button and the open details survive recreation.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.phone.ActivitySettingsAdvancedDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhandutils.settings.ParameterStore.Option2;
import com.torrofen.printhandutils.settings.ParameterStore.Parameter;
import com.torrofen.printservice.PrinterManager;

import java.util.ArrayList;
import java.util.List;

public class AdvancedDashboardFragment extends Fragment
{

	/**
	 * True when the activity shows a visible details pane, which makes selection swap a fragment
	 * instead of starting an activity.
	 */
	private boolean detailsVisible;
	private List<Option2> categories;
	private ArrayList<DashboardButton> categoryViews;
	private String curCategoryId;
	private String curCategoryName;
	private View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (container == null)
		{
			// No view is created here, so rootView stays null and the later steps that build
			// buttons are skipped.
			return null;
		}

		// Restores the selection written by onSaveInstanceState under the same two keys.
		if (savedInstanceState != null)
		{
			curCategoryId = savedInstanceState.getString( "curCategoryID" );
			curCategoryName = savedInstanceState.getString( "curCategoryName" );
		}
		
		rootView = inflater.inflate(R.layout.fragment_settings_details_advanced_dashboard, container, false);
		
		return rootView;
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if ( rootView != null )
		{
			// Rebuilds the buttons after a configuration change so they are laid out for the new
			// configuration.
			refreshCategories();
		}
		
	}
	
	private void refreshCategories()
	{
		LinearLayout categoriesHolder = (LinearLayout) rootView.findViewById( R.id.categories_holder );
		// Clears both the tracked list and the layout first, so repeated calls do not stack
		// duplicate buttons.
		categoryViews.clear();
		categoriesHolder.removeAllViews();
		for ( Option2 category : categories )
		{
			try
			{
				// Each button carries its Option2 as its tag, which the click listener and
				// selectCategory read back.
				DashboardButton btn = new DashboardButton( getActivity(), 0, category.getLabel(), "printer_dashboard" );
				btn.setTag( category );
				categoriesHolder.addView(btn);
				categoryViews.add( btn );
				btn.setOnClickListener( categoryClickListener );
				// Only the button whose value equals curCategoryId is checked; while no category
				// is chosen, none are.
				btn.setChecked( category.getValue().equals( curCategoryId ) );
			}
			catch ( Exception ex )
			{
				// A failure on one button is logged and the loop goes on with the next category.
				CrashReporter.logException( ex );
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		if ( categories == null )
		{
			// only categories with at least one visible parameter are listed
			categories = new ArrayList<Option2>();
			for ( Option2 category : PrinterManager.getAdvancedSettings().getGroups() ) {
				for ( Parameter parameter : PrinterManager.getAdvancedSettings().getParametersByGroup( category.getValue() ) )
				{
					if ( ! parameter.isHidden() )
					{
						categories.add(category);
						break;
					}
				}
			}
			
			// Groups from the application's settings are appended after the print-service groups,
			// so they appear lower in the list.
			for ( Option2 category : PrintHand.getAdvancedSettings().getGroups() ) {
				for ( Parameter parameter : PrintHand.getAdvancedSettings().getParametersByGroup( category.getValue() ) )
				{
					if ( ! parameter.isHidden() )
					{
						categories.add(category);
						break;
					}
				}
			}
			
			categoryViews = ListFactory.newArrayList();
		}
		
		if ( rootView != null )
		{
			refreshCategories();
		}
		
		View detailsView = getActivity().findViewById( R.id.details );
		detailsVisible = ( detailsView != null && detailsView.getVisibility() == View.VISIBLE );
		
		// selecting dash default
		if ( detailsVisible && categories != null && categories.size() > 0 )
		{
			// With no saved choice, the first category is chosen; for example, a first two-pane
			// launch opens categories.get(0) without a tap.
			if ( curCategoryId == null ) {
				curCategoryId = categories.get( 0 ).getValue();
				curCategoryName = categories.get( 0 ).getLabel();
			}
		
			if ( rootView != null ) {
				// In two-pane mode the saved or default category is opened right away so the
				// details pane is not empty.
				selectCategory( curCategoryId, curCategoryName );
			}
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putString( "curCategoryID", curCategoryId );
		outState.putString( "curCategoryName", curCategoryName );
	}
	
	void selectCategory( String categoryId, String categoryName )
	{
		if ( detailsVisible )
		{
			for ( DashboardButton categoryButton : categoryViews ) {
				categoryButton.setChecked( ((Option2) categoryButton.getTag()).getValue().equals( categoryId ) );
			}
			// Looks up the fragment currently in the details container to avoid rebuilding it for
			// the same category.
			AdvancedDetailsFragment details = (AdvancedDetailsFragment) getFragmentManager().findFragmentById( R.id.advanced_settings_details2 );
			// Replaces the fragment only when there is none or it shows another category; for
			// example, showing "A" and tapping "B" replaces it, while tapping "A" again keeps it.
			if ( details == null || ( details != null && details.getCategoryId() != null && ! details.getCategoryId().equals( categoryId ) ) ) {
				details = AdvancedDetailsFragment.newInstance( categoryId );
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.advanced_settings_details2, details);
				transaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
				// Allows the replacement to run even after the activity's state has been saved.
				transaction.commitAllowingStateLoss();
			}
		}
		else
		{
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivitySettingsAdvancedDetails.class);
			// The extras use the same keys that the details screen reads back.
			intent.putExtra( "categoryID", categoryId );
			intent.putExtra( "categoryName", categoryName );
	        startActivity( intent );
		}
		// Stored after navigating, so onSaveInstanceState saves the latest choice.
		curCategoryId = categoryId;
		curCategoryName = categoryName;
	}
   
    /**
     * Created along with the fragment, so it already exists when refreshCategories attaches it to
     * each button.
     */
    private OnClickListener categoryClickListener = new OnClickListener() {
    	public void onClick(View v)
    	{
        	Option2 category = (Option2) v.getTag();
        	selectCategory( category.getValue(), category.getLabel() );
    	}
    };
    
}
