/*
 * Lists the codes from R.array.languages, each shown in its own language with the current one
 * checked, and applies the entry the user taps. applyLocale stores the code under the default
 * preference key locale, sets it through PrintHand.setLocale and finishes the activity. It then
 * either shows a restart toast or relaunches ActivityMain with the recreate action.
 * LanguageAdapter maps list positions to codes and builds the row views.
 */
package com.torrofen.printhand.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.ParameterValueView2;
import com.torrofen.printhand.util.VendorCheck;
import com.dynamixsofthui.printhandhui.R;

import java.util.Locale;

public class LanguageSettingsFragment extends SettingsDetailsFragment {

    private ListView listView;
    private LanguageAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_settings_details_language, null);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Application app = getActivity().getApplication();
        String[] languages = getResources().getStringArray(R.array.languages);
        // The locale in force now decides which row is checked.
        adapter = new LanguageAdapter(app, languages, getResources()
                .getConfiguration().locale);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                applyLocale(adapter.getLanguageCode(position));
            }
        });
    }

    private void applyLocale(String localeString) {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString("locale", localeString).commit();
        PrintHand.setLocale(localeString);
        getActivity().finish();
        // Vendors that need a manual restart only get a toast; the others get the main screen
        // relaunched with action recreate.
        if (VendorCheck.requiresManualRestart()) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.toast_settings_language_changed,
                    Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(getActivity(), ActivityMain.class);
            intent.setAction("recreate");
            startActivity(intent);
        }
    }

    /**
     * Positions map directly to the languages array, and getItem returns the language code.
     */
    public class LanguageAdapter extends BaseAdapter {
        private Context context;
        private String[] languages;
        private Locale locale;

        @Override
        public Object getItem(int position) {
            return getLanguageCode(position);
        }

        public LanguageAdapter(Context ctx, String[] languages, Locale locale) {
            this.context = ctx;
            this.languages = languages;
            this.locale = locale;
        }

        @Override
        public int getCount() {
            return languages.length;
        }

        public String getLanguageCode(int position) {
            return languages[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            String lang = languages[position];
            final Locale itemLocale;
            // A code that starts with zh and ends with TW, such as zh_TW, uses
            // Locale.TRADITIONAL_CHINESE; any other code becomes the language of a new Locale.
            if (lang.startsWith("zh") && lang.endsWith("TW")) {
                itemLocale = Locale.TRADITIONAL_CHINESE;
            } else {
                itemLocale = new Locale(lang);
            }
            // Each name is written in its own language, so de shows Deutsch. The Chinese entries
            // share one language name and get a traditional or simplified suffix to tell them
            // apart.
            String langName = itemLocale.getDisplayLanguage(itemLocale);
            if (lang.startsWith("zh")) {
                if (lang.endsWith("TW")) {
                    langName += "(繁體)";
                } else {
                    langName += "(简体)";
                }
            }

            // With a current locale of Traditional Chinese, only the TW entry is checked. With any
            // other zh locale, the non-TW Chinese entries are checked. Other entries match by
            // language alone, so en is checked for any English locale.
            boolean isSelected;
            if (lang.startsWith("zh")) {
                if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                    isSelected = lang.endsWith("TW");
                } else if (locale.getLanguage().equals("zh")
                        && !lang.endsWith("TW")) {
                    isSelected = true;
                } else {
                    isSelected = false;
                }
            } else {
                isSelected = itemLocale.getLanguage().equals(
                        locale.getLanguage());
            }

            ParameterValueView2 rowView;
            // A null view means a new row is built; a recycled row is updated in place.
            if (view == null) {
                rowView = new ParameterValueView2(context, langName, isSelected);
            } else {
                rowView = (ParameterValueView2) view;
                rowView.setName(langName);
                rowView.setChecked(isSelected);
            }
            return rowView;
        }
    }



}
