/*
 * Registration screen that loads a nationality list from a bundled JSON asset when it is created,
 * lets the user pick one from a dialog, and submits username, email, password and the picked
 * nationality through ContentManager.signUpUser. Submission first requires all four fields to be
 * non-empty and the two password fields to match. After a successful sign-up, SyncBot.merge runs
 * only while the "dataMerged" preference is unset, and fetchData then loads user data and closes
 * the screen. The nationality field is written by the picker dialog and read by the submit
 * handler, and it stays null until a row is picked.
 */
package com.cyrito.kindle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.BaseFragment;

import java.io.InputStream;
import java.util.ArrayList;

import net.shikii.widgets.SAutoBgButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterFragment extends BaseFragment{
	
	private SAutoBgButton submitBtn,nationalBtn;
	private EditText username,password,confirm,email;
	/**
	 * Each element is an object whose first key is the value sent on sign-up and whose value under
	 * that key is the label shown to the user; it stays null if the asset cannot be read or
	 * parsed.
	 */
	private JSONArray nationalArray;
	/**
	 * Holds the key of the picked row, not its label, and is passed to signUpUser even while still
	 * null.
	 */
	private String nationality;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Registration");
		SAutoBgButton btn = new SAutoBgButton(getActivity());
		btn.setBackgroundResource(R.drawable.btn_back);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNavigationFragment().popFragment();
				
			}
		});
		
		setLeftNavigationButtonSize(51, 44);
		setLeftNavigationButton(btn);
		
		AssetManager assets = getActivity().getAssets();

		// The whole asset is read with one read call into a buffer sized by available().
		try {
		    InputStream input = assets.open("Nationality.json");
		    int size = input.available();
		    byte[] buffer = new byte[size];
		    input.read(buffer);
		    input.close();

		    // byte buffer into a string
		    String json = new String(buffer);
		    nationalArray = new JSONArray(json);
		} catch (Exception e) {
			// a missing or broken nationality list is ignored
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register , container ,false);
		username = (EditText)view.findViewById(R.id.editText1);
		password = (EditText)view.findViewById(R.id.editText2);
		confirm = (EditText)view.findViewById(R.id.editText3);
		email = (EditText)view.findViewById(R.id.editText4);
		nationalBtn = (SAutoBgButton)view.findViewById(R.id.imageButton1);
		nationalBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Labels are built in array order, so the dialog's `which` index at the item click
				// points straight back into nationalArray; for a row {"k":"Label"} the list shows
				// "Label".
				ArrayList<String> items = new ArrayList<String>();
				for (int i = 0; i < nationalArray.length(); i++) {
					JSONObject row = nationalArray.optJSONObject(i);
					// names() lists the row's keys and only the first is used, so each row is
					// expected to carry a single key.
					String name = row.names().optString(0);
					items.add(row.optString(name));
				}
							
				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				b.setTitle("Select nationality");
				
				String[] labels = items.toArray(new String[items.size()]);

				
				b.setItems(labels, new DialogInterface.OnClickListener() {
					
				    public void onClick(DialogInterface dialog, int which) {     
				         JSONObject item = nationalArray.optJSONObject(which);
				         // The key is stored for sign-up while the button shows the matching
				         // label.
				         nationality = item.names().optString(0);
				         nationalBtn.setText(item.optString(nationality));
				         dialog.dismiss();
				    }
				});
				b.show();
			}
		});
		
		submitBtn = (SAutoBgButton) view.findViewById(R.id.imageButton2);

		submitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ArrayList<EditText> editTexts = new ArrayList<EditText>(); 
				
				editTexts.add(username);
				editTexts.add(password);
				editTexts.add(confirm);
				editTexts.add(email);
				
				// Fields are checked in order and the first empty one stops submission through the
				// return; matches("") is true only for a zero-length string, so whitespace counts
				// as filled.
				for(EditText editText : editTexts){
					if(editText.getText().toString().matches("")){
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Warning");
						builder.setMessage("Please enter all information.");   
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {           
				    		public void onClick(DialogInterface dialog, int id) {
				    			dialog.dismiss();
				    		}
						});

						AlertDialog dialog = builder.create();
						dialog.show();
						return;
					}
				}
				// A mismatch clears both password fields and warns, without any network call.
				if(password.getText().toString().equals(confirm.getText().toString())){
					// This progress dialog is dismissed in fetchData on both outcomes, or directly
					// below when sign-up fails.
					final ProgressDialog dialog = ProgressDialog.show(getActivity(), null,
							"Please wait...");

					ContentManager mr = ContentManager.getInstance(getActivity());
					mr.signUpUser(
							  username.getText().toString(),								     
							  email.getText().toString(), 
							  password.getText().toString(), 
							  nationality,
							  new ContentManager.DataFetchListener() {

								@Override
								public void onSuccess() {
									final SharedPreferences prefs = new ObscuredSharedPreferences(
											getActivity(), getActivity().getSharedPreferences(
													"CredentialPersistence", Context.MODE_PRIVATE));
									// The flag is written only when the merge succeeds, so a
									// failed merge is attempted again after a later sign-up; both
									// outcomes still go on to fetchData.
									if(!prefs.getBoolean("dataMerged", false)){
										SyncBot.merge(getActivity(), new ContentManager.DataFetchListener() {
											
											@Override
											public void onSuccess() {
												prefs.edit().putBoolean("dataMerged", true).commit();
												fetchData(dialog);
												
											}
											@Override
											public void onFailed(String message) {
												
												fetchData(dialog);
												
											}
										});
										
									}else{
										fetchData(dialog);
									}
									
								}
								@Override
								public void onFailed(String message) {
									dialog.dismiss();
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle("Error");
									builder.setMessage(message);   
									builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {           
							    		public void onClick(DialogInterface dialog, int id) {
							    			dialog.dismiss();
							    		}
									});

									AlertDialog dialog = builder.create();
									dialog.show();
									
								}
							});
				}else{
					password.setText("");
					confirm.setText("");
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Warning");
					builder.setMessage("Please enter your password again.");   
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {           
			    		public void onClick(DialogInterface dialog, int id) {
			    			dialog.dismiss();
			    		}
					});

					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});
		return view;
	}
	
	/**
	 * Dismisses the progress dialog whatever the outcome; on success it toasts, then closes the
	 * modal fragment when R.bool.isTablet is true or finishes the activity otherwise. On failure
	 * the user stays on this screen and no message is shown.
	 */
	private void fetchData(final ProgressDialog dialog){
		SyncBot.fetchUserData(getActivity(), new ContentManager.DataFetchListener() {
			
			@Override
			public void onSuccess() {
				
				Toast.makeText(getActivity(), "Login Success" , Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				if(getActivity().getResources().getBoolean(R.bool.isTablet)){
					((BaseActivity)getActivity()).dismissModalFragment();
				}else{
					getActivity().finish();
				}
				
			}
			@Override
			public void onFailed(String message) {
				dialog.dismiss();
			}
		});
	}

}
