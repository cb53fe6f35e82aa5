/*
 * Builds a settings screen with one checkbox per table name from DBCreation.getTables, placed
 * under a "Tablas" category that is added to the empty screen loaded from R.xml.blank_pref. Each
 * checkbox's key is its table name, so the stored preference for a table is looked up by that
 * name.
 */
package cyroto.mobile.semillas;

import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class Preferencias extends PreferenceFragmentCompat {
    String[] tbls;
    PreferenceScreen pscreen;
    PreferenceCategory pcateg;
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        try{
            DBCreation dbc=new DBCreation();
            tbls=dbc.getTables();

            addPreferencesFromResource(R.xml.blank_pref);

            pscreen=this.getPreferenceScreen();
            pcateg=new PreferenceCategory(this.getContext());
            pcateg.setTitle("Tablas");
            pscreen.addPreference(pcateg);

            createChecks();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Needs tbls and pcateg set by onCreatePreferences first, and each box starts checked.
     */
    void createChecks(){
        for(int i=0;i<tbls.length;i++){
            CheckBoxPreference cbox=new CheckBoxPreference(this.getContext());
            cbox.setKey(tbls[i]);
            cbox.setTitle(tbls[i]);
            cbox.setChecked(true);
            pcateg.addPreference(cbox);
        }
    }
}
