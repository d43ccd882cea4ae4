/*
 * Lets the user pick or type a trip description and passes it to the rest of the app through
 * Mapapalv2Activity's static fields strDescription and bHasNewDesc. Five editable quick-pick
 * entries and a typed-text history are kept in SharedPreferences; load_autocomplete fills them in
 * onCreate before setList builds the list from them. When offline, or when strTripID is "0", a
 * choice is stored locally and the screen closes at once. Otherwise the upload_description task
 * sends it to the server first, and onPostExecute either saves the history and closes, or shows an
 * alert built from AppStatus.sMessage.
 */
package com.briretro.briretro_free;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Description  extends ListActivity{

	/**
	 * Backing list of the quick-pick adapter, rebuilt by setList from the five sDescr fields.
	 */
	private List<String> item = null; 
	/**
	 * Description handed to upload_description; doInBackground reads it, so it must be set before
	 * execute().
	 */
	private String sDescr = "";
	/**
	 * sDescr1 to sDescr5 are the quick-pick slots, filled by load_autocomplete, changed through
	 * the edit dialog and written by save_autocomplete.
	 */
	private String sDescr1 = "";
	private String sDescr2 = "";
	private String sDescr3 = "";
	private String sDescr4 = "";
	private String sDescr5 = "";
	/**
	 * History of typed descriptions, with a SEPARATOR before the first entry and after each entry,
	 * so that contains(SEPARATOR+x+SEPARATOR) matches only a whole entry.
	 */
	private String sAutoComplete = "";
	private static final String SEPARATOR = "<|>";
	private static final String SAVE_AUTOCOMPLETE = "save_autoc";
	private static final String SAVE_DESCRIPTIONS= "save_descr";
	private static final String DESC_1= "desc1";private static final String DESC_2= "desc2";
	private static final String DESC_3= "desc3";
	private static final String DESC_4= "desc4";
	private static final String DESC_5= "desc5";
	/**
	 * True while showAlert's dialog is open, so a second alert is not stacked on top of it.
	 */
	private boolean bAlertDialogVisas = false;

	@Override
	protected void onStart() {
		super.onStart();
		AppStatus.log(null, "description:onStart()");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {    
		try
		{
			// The screen closes and Mapapalv2Activity starts again, with the transition animation
			// turned off.
			finish();
			overridePendingTransition (0,0);
			Intent intent = new Intent(this,Mapapalv2Activity.class); 
			startActivity(intent);
		} catch (Exception e) {
			AppStatus.log(null, "Exception:Description:onBackPressed() "+e.getMessage());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.description);
		// Gives the history a leading separator before load_autocomplete replaces it with the
		// stored value.
		sAutoComplete = SEPARATOR;

		try {
			TextView tv_rubrik = (TextView) findViewById(R.id.textView_rubrik);
			String s1 = l("Enter a Trip-description");
			tv_rubrik.setText(s1);
			TextView tv_quick_pick = (TextView) findViewById(R.id.textView_quickpick);
			s1 = l("Quick-pick(Longpress to edit)");
			tv_quick_pick.setText(s1);
		} catch (Exception e) {
			AppStatus.log(null, "Exception:Description:onCreate "+e.getMessage());
		}

		try {
			EditText et = (EditText) findViewById(R.id.editText_descr1);
			// Both input fields start with the current description.
			et.setText(Mapapalv2Activity.strDescription);

			AutoCompleteTextView act = (AutoCompleteTextView) findViewById(R.id.editText_add_description);
			// load_autocomplete also fills sDescr1 to sDescr5, which setList below reads, so it
			// has to run first.
			ArrayAdapter<String> ad = new ArrayAdapter<String>(this,
					R.layout.link, load_autocomplete());
			act.setText(Mapapalv2Activity.strDescription);
			// Places the cursor at the end of the prefilled text.
			act.setSelection(act.getText().length()); 
			act.setAdapter(ad);
		} catch (Exception e) {
			AppStatus.log(null, "Exception:Description:onCreate "+e.getMessage());
		}

		setList();

		try{
			((EditText) findViewById(R.id.editText_descr1)).addTextChangedListener(new TextWatcher () 
			{ 

				public void afterTextChanged(Editable s) { 
				} 

				public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
				} 

				// Typing in the first field is copied into the autocomplete field, and suggestions
				// open once that field holds more than one character.
				public void onTextChanged(CharSequence s, int start, int before, int count) { 
					AutoCompleteTextView act = (AutoCompleteTextView) findViewById(R.id.editText_add_description);
					act.setText(s);
					if (act.length()>1)act.showDropDown();
				} 
			});	

			((AutoCompleteTextView) findViewById(R.id.editText_add_description)).
			setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// A picked suggestion is copied back into the first field, which fires the watcher
				// above again.
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					((EditText) findViewById(R.id.editText_descr1)).setText(
							((AutoCompleteTextView) findViewById(R.id.editText_add_description)).getText());
				}
			});

			((Button) findViewById(R.id.button_add_description)).setOnClickListener
			(new View.OnClickListener() {
				public void onClick(View v) {

					AutoCompleteTextView actv=(AutoCompleteTextView) findViewById(R.id.editText_add_description); 

					try {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
					} catch (Exception e) {
						AppStatus.log(null, "Exception:Description:onCreate "+e.getMessage());
					}
					try{
						Mapapalv2Activity.bHasNewDesc = true;	

						// Local path: offline, or no trip on the server side (strTripID "0").
						if (!Mapapalv2Activity.bOnline || Mapapalv2Activity.strTripID.equals("0")) 
						{
							// A new entry is added only if it is not already a whole entry. With
							// history "<|>To work<|>" and input "work", "<|>work<|>" is not found,
							// so the history becomes "<|>To work<|>work<|>".
							if(!sAutoComplete.contains(SEPARATOR+actv.getText()+SEPARATOR)){
								sAutoComplete = sAutoComplete + actv.getText().toString() + SEPARATOR;
							}
							Mapapalv2Activity.bHasNewDesc = true;
							Mapapalv2Activity.strDescription = actv.getText().toString();
							save_autocomplete();
							finish();
						}else{sDescr =""+actv.getText().toString();
						new upload_description().execute();}

					}catch(Exception ee){
						AppStatus.log(null, "Exception:Description:onCreate "+ee.getMessage());
					}
				}
			});
		}catch(Exception ee){
			AppStatus.log(null, "Exception:Description:onCreate "+ee.getMessage());
		}
	}

	/**
	 * Empty slots are kept in the list so that positions 0 to 4 match the switch in the edit
	 * dialog.
	 */
	private void setList()
	{
		try
		{
			item = new ArrayList<String>();
			item.add(sDescr1);
			item.add(sDescr2);
			item.add(sDescr3);
			item.add(sDescr4);
			item.add(sDescr5);

			setListAdapter(new ArrayAdapter<String>(this,R.layout.row, item));
			// A long press on a row opens the edit menu.
			registerForContextMenu(getListView());
		}catch(Exception e){
			AppStatus.log(null, "Exception:Description:setList "+e.getMessage());
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		try{	
			sDescr = item.get(position).toString();
			// Tapping an empty slot does nothing.
			if (sDescr.length()>0)
			{
				// Unlike the button path, the local path here does not add to the history.
				if (!Mapapalv2Activity.bOnline || Mapapalv2Activity.strTripID.equals("0")) 
				{
					Mapapalv2Activity.bHasNewDesc = true;	
					Mapapalv2Activity.strDescription = sDescr;
					finish();
				}else{
					try{
						new upload_description().execute();
					} 
					catch(Exception e){
						AppStatus.log(null, "Exception:Description:onListItemClick(ListView l, View v, int position, long id) "+e.getMessage());		      }

				}
			}			
		}catch(Exception e){
			AppStatus.log(null, "Exception:upload_description:onlistitemclick "+e.getMessage());	    
		}
	}

	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v,  ContextMenu.ContextMenuInfo menuInfo) {  
		super.onCreateContextMenu(menu, v, menuInfo);

		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_edit, menu);
		}catch (Exception e)	{
			AppStatus.log(null, "Exception:Description:onCreateContextMenu(ContextMenu menu, View v," +
					"\n\t\t\tContextMenuInfo menuInfo) "+e.getMessage());
		}
	}

	@Override  
	public boolean onContextItemSelected(MenuItem item) {  
		try{ 

			// Only the edit item is handled here; every item then goes on to
			// onOptionsItemSelected.
			if (item.getItemId()==R.id.editdesc)
			{  
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();  	    
				String title = getListAdapter().getItem(info.position).toString();

				// Row position captured for the OK handler, which maps 0 to 4 onto sDescr1 to
				// sDescr5.
				int iEdit = info.position;
				try{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setTitle(slang("Description.","Beskrivning."));
					alertDialog.setMessage(slang("Enter a description.","Ange en beskrivning."));
					final EditText input = new EditText(this);

					InputFilter[] filterAlpha;
					filterAlpha = new InputFilter[1];
					// Limits the edited text to 128 characters.
					filterAlpha[0] = new InputFilter.LengthFilter(128);
					input.setFilters(filterAlpha);
					input.setText(title);
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					alertDialog.setView(input);

					alertDialog.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Editable rt = input.getText();

							switch (iEdit) {
							case 0:  
								sDescr1 =  rt.toString();
								break;
							case 1:  
								sDescr2 =  rt.toString();
								break;
							case 2:  
								sDescr3 =  rt.toString();
								break;
							case 3:
								sDescr4 =  rt.toString();
								break;
							case 4:
								sDescr5 =  rt.toString();
								break;
							}	

							// Rebuilds the list and saves all five slots together with the
							// history.
							setList();
							save_autocomplete();
						}});//Positive

					alertDialog.setNegativeButton(slang("CANCEL", "AVBRYT"),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}});//Negative

					alertDialog.show();
				}catch (Exception e){
					AppStatus.log(null, "Exception:addDescription "+e.getMessage());
				}

			} 

		}catch(Exception e){AppStatus.log(null, "Exception:onContextItemSelected"+e.getMessage());}

		return onOptionsItemSelected(item);  
	}

	/**
	 * Returns the Swedish text when the default locale language is "sv", and the English text
	 * otherwise.
	 */
	private String slang(String lang1,String lang2)	
	{
		// Without a Swedish text the English one is returned at once.
		if (lang2==null)return lang1;

		Integer lang = 1;

		try
		{ 
			String slang = Locale.getDefault().getLanguage();

			if(slang.equals("sv"))
				lang = 2;					
		}catch (Exception e){lang = 1;}

		try 
		{
			if (lang == 1) return lang1;
			if (lang == 2) return lang2;

		}catch(Exception e){AppStatus.log(null, "Exception:slang "+e.getMessage());lang1="";}
		return lang1;
	}

	/**
	 * Sends sDescr to the server off the UI thread. onPostExecute decides success from
	 * AppStatus.sMessage, not from the returned string.
	 */
	private class upload_description extends AsyncTask<String, Void, String> 
	{
		ProgressDialog progd;

		@Override
		protected void onPreExecute() 
		{
			try
			{

				// Cleared so that an earlier message is not taken as a failure of this upload.
				AppStatus.sMessage = "";
				progd = new ProgressDialog(Description.this);
				progd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progd.setMessage(slang("Working...","Arbetar..."));
				progd.setCancelable(true);
				progd.show();

			}
			catch (Exception e) {AppStatus.log(null, "Exception:upload_description:onpre "+e.getMessage());}
		}

		@Override
		protected String doInBackground(String... params) 
		{
			try
			{
				String s = "ok";
				JSONObject jret = null;

				// Sends the session id, trip id, description, share setting and selected friend
				// ids.
				jret = ServerTalk.trip_update("https://www.tripserver.example/com/com.aspx",Mapapalv2Activity.s_sid,Mapapalv2Activity.strTripID,sDescr,Mapapalv2Activity.strShare,Mapapalv2Activity.strSelectedFriendsID);
				if (jret == null) {
					// A null reply returns ""; ServerTalk has already put the reason in sMessage,
					// which onPostExecute shows.
					return "";
				}
				// The reply is expected to have the form {"ret":{"status":...}}, and only "ok"
				// counts as success.
				s = jret.getJSONObject("ret").getString("status");
				if (!s.equals("ok")) {
					// A failed status shows the server's message, or a network hint when there is
					// no connection, so onPostExecute does not close the screen as if it worked.
					AppStatus.sMessage = jret.getJSONObject("ret").optString("msg", s);
					s = "fail";
					if (!AppStatus.HaveNetworkConnection())
						AppStatus.sMessage = "Check your internet connection!";
					return s;
				}
				try {
					Mapapalv2Activity.bHasNewDesc = true;	
					Mapapalv2Activity.strDescription = sDescr;

					// On success the history is extended in the same way as on the local path.
					if(!sAutoComplete.contains(SEPARATOR+sDescr+SEPARATOR)){
						sAutoComplete = sAutoComplete + sDescr + SEPARATOR;
					}

				} catch (Exception e) {
					AppStatus.log(null, "Exception:upload_description  "+e.getMessage());
				}	      

				return s;
			}catch (Exception e) {AppStatus.log(null, "Exception:upload_description  "+e.getMessage());AppStatus.sMessage = "" + e.getMessage();return "";}

		}//end doinback

		@Override
		protected void onPostExecute(final String success) 
		{

			try {progd.dismiss();}
			catch (Exception e) {AppStatus.log(null, "Exception:Description:onpost "+e.getMessage());}

			// An empty sMessage means success: the history is saved and the screen closes. Any
			// other message is shown in an alert whose button also closes the screen.
			if(AppStatus.sMessage.equals("") || AppStatus.sMessage.equals("null"))
			{
				AppStatus.sMessage = "";
				try
				{
					// The history is only written when there is a description to add.
					if (sDescr.length()>0)save_autocomplete();
					finish();
				}catch(Exception e){AppStatus.log(null, "Exception:Description:onPostExecute(String result) "+e.getMessage());}
			}else{
				try{
					String stitle = "Alert";
					String sok = "Close";
					showAlert(stitle,AppStatus.sMessage,sok,true); 
					// Cleared so that the next upload starts with no message.
					AppStatus.sMessage = "";
				}catch(Exception e){AppStatus.log(null, "Exception:Description:onPostExecute(String result) "+e.getMessage());}
			}
		}

	}//end async

	/**
	 * Shows one alert at a time. The flag is reset on cancel or OK, and OK also closes the screen.
	 */
	private void showAlert(final String stitle,final String smess ,final String sok, final boolean clickoutsid){
		if (!bAlertDialogVisas){
			bAlertDialogVisas = true;
			try
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(Description.this);
				alertDialog.setCancelable(clickoutsid);
				// An empty title or message is left unset rather than shown blank.
				if (!stitle.equals(""))alertDialog.setTitle(stitle);
				if (!smess.equals(""))alertDialog.setMessage(smess);

				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						bAlertDialogVisas = false;
					}
				});

				alertDialog.setPositiveButton(sok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							bAlertDialogVisas = false;
							finish();
						}});//Positive

				alertDialog.show();

			}catch (Exception e) {bAlertDialogVisas = false;}
		}else AppStatus.sMessage = "";
	}

	/**
	 * Reads the five quick-pick slots and the history, returning the history split into entries
	 * for the autocomplete adapter, or null if reading fails.
	 */
	private String[] load_autocomplete() {
		String[] autoc = null;
		try {

			SharedPreferences sp = this.getSharedPreferences(SAVE_AUTOCOMPLETE, Context.MODE_PRIVATE);		      

			String sSwe = "no";

			String sl = Locale.getDefault().getLanguage();
			if (sl.equals("sv")){
				sSwe = "yes";
			}

			// The locale defaults apply only when a key has never been saved; a slot saved as
			// empty stays empty.
			if(sSwe.equals("yes")){
				sDescr1 = sp.getString(DESC_1, "Till jobbet");
				sDescr2 = sp.getString(DESC_2, "Åka hem");
				sDescr3 = sp.getString(DESC_3, "Till skolan");
				sDescr4 = sp.getString(DESC_4, "");
				sDescr5 = sp.getString(DESC_5, "");
			}else{
				sDescr1 = sp.getString(DESC_1, "To work");
				sDescr2 = sp.getString(DESC_2, "Heading home");
				sDescr3 = sp.getString(DESC_3, "To school");
				sDescr4 = sp.getString(DESC_4, "");
				sDescr5 = sp.getString(DESC_5, "");
			}	

			// A stored list without a leading separator gets one here; splitting then yields an
			// empty first entry. With "A<|>B<|>" saved, the string becomes "<|>A<|>B<|>" and the
			// adapter receives "", "A", "B".
			sAutoComplete = sp.getString(SAVE_DESCRIPTIONS, "");
			if (!sAutoComplete.startsWith(SEPARATOR)) sAutoComplete = SEPARATOR + sAutoComplete;

			// the separator is literal text, not a regular expression
			String[] sTemp = sAutoComplete.split(Pattern.quote(SEPARATOR));
			autoc = sTemp;

		} catch (Exception e) {
			AppStatus.log(null, "Exception:load_descriptions "+e.getMessage());
			autoc = null;
		}

		return autoc;
	}//load

	private void save_autocomplete() {

		try {

			SharedPreferences prefs = this.getSharedPreferences(
					SAVE_AUTOCOMPLETE, Context.MODE_PRIVATE);
			// All six values go through one editor; apply() writes them in the background.
			prefs.edit().putString(SAVE_DESCRIPTIONS, sAutoComplete).
			putString(DESC_1, sDescr1).
			putString(DESC_2, sDescr2).
			putString(DESC_3, sDescr3).
			putString(DESC_4, sDescr4).
			putString(DESC_5, sDescr5).
			apply();	

		} catch (Exception e) {
			AppStatus.log(null, "Exception:save_descriptions "+e.getMessage());
		}
	}

	/**
	 * Translates through AppStatus.l_language, returns "-" for null, and returns the input
	 * unchanged if the lookup throws.
	 */
	private String l(String lang1)
	{
		try
		{
			if (lang1==null)return "-";
			lang1 = AppStatus.l_language(getApplicationContext(),lang1);
		}
		catch (Exception e) {AppStatus.log(null, "Exception:Description:String l(String lang1) "+e.getMessage());}
		return lang1;
	}
}
