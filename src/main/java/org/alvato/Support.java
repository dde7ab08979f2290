/*
 * Collects a support request in a form and posts it to a web endpoint. The send button requires a
 * non-blank name and comment. NetWorkTask then sends all five fields url-encoded in the background
 * and shows a dialog reporting success or failure. The dialog's OK button clears the form and
 * closes the screen.
 */
package org.alvato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Support extends Activity {

	String host="smtp.gmail.com";
	String username = "contact@mailer.example";
	String password = "PASSWORD_PLACEHOLDER";
	EditText etName;
	EditText etEmail;
	EditText etCompagny;
	EditText etPhone;
	EditText etComment;
	Button btSend;
	private NetWorkTask test;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supportform);
		
		etName = (EditText) findViewById(R.id.etNameForm);
		etPhone = (EditText) findViewById(R.id.etPhoneForm);
		etCompagny = (EditText) findViewById(R.id.etCompagnyForm);
		etComment = (EditText) findViewById(R.id.etCommentForm);
		etEmail = (EditText) findViewById(R.id.etEmailForm);
		btSend = (Button) findViewById(R.id.btSendForm);

		btSend.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String nameTemp = etName.getText().toString().trim();
				String commentTemp = etComment.getText().toString().trim();
				Log.i("longueur",nameTemp.length()+"");
				// Only name and comment are checked, after trimming, so email, company and phone
				// may be empty.
				if (nameTemp.equals("")|| commentTemp.equals("")) {
					Toast.makeText(Support.this, Support.this.getString(R.string.supportAlert), Toast.LENGTH_SHORT).show();
				} else {
					// A new task starts on each valid click, and nothing stops a second click from
					// sending again while one is in flight.
					test = new NetWorkTask();
					test.execute();
				}
			}
		});
	}
	
	private class NetWorkTask extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute(){
		}
		
		 protected String doInBackground(Void... params) {
			 HttpClient httpclient = new DefaultHttpClient();
			 HttpPost httppost = new HttpPost("https://www.supportdesk.example/contact/form.php");
			 String rep = "";
			 try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					// Values are sent untrimmed, unlike the ones checked in onClick.
					nameValuePairs.add(new BasicNameValuePair("name", etName.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("email", etEmail.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("compagny", etCompagny.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("phone", etPhone.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("comment", etComment.getText().toString()));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					// BasicResponseHandler returns the body for 2xx replies and throws
					// HttpResponseException, a ClientProtocolException, for status 300 and above.
					// Both exceptions are swallowed, leaving rep as "".
					rep = httpclient.execute(httppost, responseHandler);
				} catch (ClientProtocolException e) {
				} catch (IOException e) {}
				// Shutdown runs whether or not the request succeeded.
				httpclient.getConnectionManager().shutdown();
				return rep;
	    }
		 protected void onPostExecute(String result) {
			 String affichage;
			 // Success means a body of exactly "succes". An empty reply from a failed request, or
			 // any other text, shows the failure message.
			 if(result != null && result.equals("succes")){
				 affichage = Support.this.getString(R.string.supportsendSucces);
			 }else{
				 affichage = Support.this.getString(R.string.supportsendFail);
			 }
			 	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Support.this);
				alertDialogBuilder.setTitle(Support.this.getString(R.string.supportsendTitle));
				alertDialogBuilder.setMessage(affichage);
				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						// The form is cleared and the screen closed after either outcome.
						etName.setText("");
						etEmail.setText("");
						etCompagny.setText("");
						etPhone.setText("");
						etComment.setText("");
						Support.this.finish();
					}
				});
				alertDialogBuilder.show();
				
		 }

		
	}
}
