/*
 * Screen with one button that opens a chooser for sending a plain-text email. The recipient, copy
 * address, subject and body all come from string resources.
 */
package talvivan.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Email extends Activity {
 /** Called when the activity is first created. */
@Override
 public void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     
     setContentView(R.layout.main);
     
     Button enviar = (Button) findViewById(R.id.btEnviarEmail);
     
     enviar.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
			
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				// EXTRA_EMAIL and EXTRA_CC take string arrays, so each single address is wrapped
				// in a one-element array.
				i.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { getString(R.string.emailTo) });
				i.putExtra(android.content.Intent.EXTRA_CC,new String[] { getString(R.string.emailCC) });
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.emailSubject));
				i.putExtra(android.content.Intent.EXTRA_TEXT,getString(R.string.emailBody));
			    
				// The chooser lets the user pick the sending app each time, under the emailTitle
				// heading.
				startActivity(Intent.createChooser(i, getString(R.string.emailTitle)));
			}
		});
     
 }

}
