/*
 * Lists the visible parameters of one advanced-settings category and lets the user edit them. The
 * category id arrives through the arguments set by newInstance; parameters are read from the print
 * service's settings, or from the application's settings when the print service returns none.
 * Tapping a row opens a dialog chosen by value type: a list of choices for BOOLEAN and
 * STRING_ENUM, a text field otherwise. Each successful save refreshes ParameterListAdapter, which
 * shows the updated value and marks non-default values in bold. The reset button resets the group
 * in both stores.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.ParameterValueView;
import com.torrofen.printhandutils.settings.ParameterStore.Parameter;
import com.torrofen.printhandutils.settings.ParameterStore.ValueType;
import com.torrofen.printservice.PrinterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AdvancedDetailsFragment extends SettingsDetailsFragment {
	/**
	 * Set in onCreateView and read by AdvancedDashboardFragment to decide whether the details pane
	 * needs replacing.
	 */
	private String categoryId;
    /**
     * Kept from onCreateView so ParameterListAdapter can inflate rows.
     */
    private LayoutInflater inflater;
    /**
     * The list's adapter, refreshed after every save or reset.
     */
    private BaseAdapter adapter;
	
	/**
	 * Stores the category id in the arguments, which onCreateView reads back when the fragment is
	 * built or recreated.
	 */
	public static AdvancedDetailsFragment newInstance( String categoryId ) {
		AdvancedDetailsFragment instance = new AdvancedDetailsFragment();
        Bundle args = new Bundle();
        args.putString( "categoryID", categoryId );
        instance.setArguments(args);
        return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate( R.layout.fragment_settings_details_advanced_details, container, false );
		
		String categoryId = getArguments().getString( "categoryID" );
		this.categoryId = categoryId;
		
		// fall back to the application's own settings when the print service has none for this group
		Collection<Parameter> parameters = PrinterManager.getAdvancedSettings().getParametersByGroup( categoryId );
		if ( parameters == null || parameters.isEmpty() )
		{
			parameters = PrintHand.getAdvancedSettings().getParametersByGroup( categoryId );
		}
		List<Parameter> visibleParameters = new ArrayList<Parameter>();
		for (Parameter parameter : parameters) {
			if ( ! parameter.isHidden() ) {
				visibleParameters.add( parameter );
			}
		}
		
		ListView list = (ListView) rootView.findViewById( R.id.parameters_list );
		list.setAdapter( adapter = new ParameterListAdapter( visibleParameters ) );
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
				// The row position indexes visibleParameters directly, because the adapter was
				// built from the same list.
				showParameterDialog( visibleParameters.get( pos ) );
			}
		});
		list.setEmptyView( rootView.findViewById( R.id.parameters_list_empty_message ) );
		
		Button reset = (Button) rootView.findViewById( R.id.reset_settings );
		reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both stores are reset because the listed parameters may come from either one.
				PrinterManager.getAdvancedSettings().resetGroup( categoryId );
				PrintHand.getAdvancedSettings().resetGroup( categoryId );
				// The adapter holds the same Parameter objects, so redrawing is enough to show the
				// reset values.
				adapter.notifyDataSetChanged();
			}
			
		});
		
		this.inflater = inflater;
		
		return rootView;
	}

	private void showParameterDialog( final Parameter parameter )
	{
		
		View dialogView = getActivity().getLayoutInflater().inflate( R.layout.dialog_advanced_setting, null );
		TextView description = (TextView) dialogView.findViewById( R.id.setting_description );
		description.setText( parameter.getDescription() );
		
		if ( parameter.getType() == ValueType.BOOLEAN || parameter.getType() == ValueType.STRING_ENUM )
		{
			BaseAdapter valuesAdapter;
			if ( parameter.getType() == ValueType.BOOLEAN )
			{
				// The current value must be a Boolean for this cast to succeed.
				valuesAdapter = new BooleanValueAdapter( getActivity(), ((Boolean) parameter.getValue()).booleanValue() );
			}
			else
			{
				// The options list is cast to strings unchecked, and the current value is passed
				// so its row can be marked.
				valuesAdapter = new StringChoiceAdapter( getActivity(), (List<String>) (List<?>) parameter.getOptions(), (String) parameter.getValue() );
			}
			dialogView.findViewById( R.id.settings_separator ).setVisibility( View.VISIBLE );
			ListView list = (ListView) dialogView.findViewById( R.id.settings_list );
			list.setVisibility( View.VISIBLE );
			BaseAdapter effectiveAdapter = valuesAdapter;
			list.setAdapter( valuesAdapter );
			final AlertDialog dialog = new AlertDialog.Builder( getActivity() )
				.setTitle( parameter.getLabel() )
				.setView( dialogView )
				.create();
			list.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick( AdapterView<?> a, View v, int pos, long id ) {
					try {
						// getItem yields a Boolean for boolean rows or the option string, which is
						// passed straight to the parameter.
						parameter.setValueAndSave( effectiveAdapter.getItem( pos ) );
					}
					catch ( IllegalArgumentException ex ) {
						Toast.makeText(
								getActivity(),
								R.string.settings_advanced_toast_parse_error,
								Toast.LENGTH_LONG
						).show();
						// Returning here leaves the dialog open so another choice can be made.
						return;
					}
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		else
		{
			final EditText editText = (EditText) dialogView.findViewById( R.id.setting_value );
			editText.setVisibility( View.VISIBLE );
			// Only INTEGER and FLOAT restrict the keyboard; STRING keeps the field's default input
			// type.
			if ( parameter.getType() == ValueType.INTEGER ) {
				editText.setInputType(
						InputType.TYPE_CLASS_NUMBER );
			}
			else if ( parameter.getType() == ValueType.FLOAT )
			{
				editText.setInputType(
						InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_DECIMAL );
			}
			
			// The field is filled only for a non-default value, and the default is shown as the
			// hint; for example, a default of 300 with a value of 300 leaves the field empty, and
			// pressing OK on it resets the parameter.
			if ( ! parameter.getDefaultValue().equals( parameter.getValue() ) ) {
				editText.setText( parameter.getValue().toString() );
				editText.setSelection( editText.getText().length() );
			}
			editText.setHint( parameter.getDefaultValue().toString() );
			
			DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int which ) {
					CharSequence value = editText.getText().toString();
					
					// an empty input restores the default value
					if ( "".equals( value ) ) {
						parameter.resetAndSave();
					}
					else {
						try {
							switch ( parameter.getType() )
							{
							case FLOAT:
								// A NumberFormatException from parsing is an
								// IllegalArgumentException, so bad numbers reach the catch below.
								parameter.setValueAndSave( Float.parseFloat(value.toString()) );
								break;
							case INTEGER:
								parameter.setValueAndSave( Integer.parseInt(value.toString()) );
								break;
							case STRING:
								// Text must be one or more ASCII letters or digits; "abc1" passes,
								// while "a b" or an empty value would not.
								if ( ! value.toString().matches( "[a-zA-Z0-9]+" ) ) {
									throw new IllegalArgumentException();
								}
								parameter.setValueAndSave( value.toString() );
								break;
							default:
								// Any other type that reaches this dialog is saved as null.
								parameter.setValueAndSave( null );
								break;
							}
						}
						catch ( IllegalArgumentException ex )
						{
							Toast.makeText(
									getActivity(),
									R.string.settings_advanced_toast_parse_error,
									Toast.LENGTH_LONG
							).show();
							// Returning skips the list refresh; the dialog still closes, because
							// builder buttons dismiss it.
							return;
						}
					}
					
					adapter.notifyDataSetChanged();
				}
			};
			new AlertDialog.Builder( getActivity() )
				.setTitle( parameter.getLabel() )
				.setView( dialogView )
				.setNegativeButton( R.string.button_cancel, null )
				.setPositiveButton( R.string.button_ok, okClickListener )
				.show();
		}
	}
	
	/**
	 * Shows each parameter's label, description and current value, and reuses row views passed
	 * back by the list.
	 */
	class ParameterListAdapter extends BaseAdapter
	{
		List<Parameter> parameters;
		
		public ParameterListAdapter( List<Parameter> parameters ) {
			this.parameters = parameters;
		}
		
		public int getCount() {
			return parameters.size();
		}

		public Parameter getParameter( int position ) {
			return parameters.get( position );
		}
		
		public Object getItem(int position) {
			return getParameter(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView( int position, View view, ViewGroup parent ) {
			if ( view == null ) {
				view = inflater.inflate( R.layout.row_parameter_item, parent, false );
				// Background and minimum height are set only when a row is first inflated; a
				// reused row keeps them.
				view.setBackgroundDrawable( getResources().getDrawable(
						PrintHand.isBlackTheme
						? R.drawable.dashboard_button_bg_dark
						: R.drawable.dashboard_button_bg
				) );
				view.setMinimumHeight( (int) getResources().getDimension( R.dimen.simple_list_item_height ) );
			}
			
			Parameter parameter = parameters.get( position );
			
			TextView name = (TextView) view.findViewById( R.id.parameter_name );
			name.setText( parameter.getLabel() );
			
			TextView description = (TextView) view.findViewById( R.id.parameter_description );
			description.setText( parameter.getDescription() );
			
			TextView value = (TextView) view.findViewById( R.id.parameter_value );
			// The value must be non-null, since it is rendered with toString.
			value.setText( parameter.getValue().toString() );
			
			// values changed from the default are shown in bold
			if ( parameter.getValue().equals( parameter.getDefaultValue() ) ) {
				value.setTypeface( null, Typeface.NORMAL );
			}
			else {
				value.setTypeface( null, Typeface.BOLD );
			}
			
			return view;
		}
	}

	/**
	 * Offers the two boolean choices: position 0 is false and position 1 is true, and the row
	 * matching the current value is checked; for example, with value true, row 1 is checked.
	 */
	public class BooleanValueAdapter extends BaseAdapter
	{
		private Context context;
		private boolean value;
		
		public BooleanValueAdapter( Context context, boolean value ) {
			this.context = context;
			this.value = value;
		}
		
		public int getCount() {
			return 2;
		}

		public Object getItem(int position) {
			return position > 0;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			boolean rowValue = position > 0;
			
			if ( convertView == null ) {
				// A new row is returned directly; a reused row is renamed and rechecked below.
				return new ParameterValueView( context, Boolean.toString( rowValue ), ( rowValue == value ) );
			}
			else {
				ParameterValueView row = (ParameterValueView) convertView;
				row.setName( Boolean.toString( rowValue ) );
				row.setChecked( rowValue == value );
			}
			
			return convertView;
		}
	}
	
	/**
	 * Lists the option strings and checks the one equal to the current value; a null current value
	 * checks no row.
	 */
	public class StringChoiceAdapter extends BaseAdapter
	{
		private Context context;
		private List<String> choices;
		private String selectedValue;
		
		public StringChoiceAdapter( Context context, List<String> choices, String selectedValue ) {
			this.context = context;
			this.choices = choices;
			this.selectedValue = selectedValue;
		}
		
		public int getCount() {
			return choices.size();
		}

		public Object getItem(int position) {
			return choices.get( position );
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			String choice = choices.get( position );
			
			
			if ( convertView == null ) {
				return new ParameterValueView( context, choice, choice.equals( selectedValue ) );
			}
			else {
				ParameterValueView row = (ParameterValueView) convertView;
				row.setName( choice );
				row.setChecked( choice.equals( selectedValue ) );
			}
			
			return convertView;
		}
	}
	
	/**
	 * Null until onCreateView has read the arguments.
	 */
	public String getCategoryId() {
		return categoryId;
	}

}
