package com.norrino.norrino;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.project.NorrinoMainActivity;

/**
 * The walkthrough pages, shown after sign-up and from Help's FAQ. After sign-up it is the
 * only activity left, so when it ends it opens the next screen as SplashActivity does.
 */
public class WalkThroughActivity extends Activity implements View.OnClickListener {

	private String[] pages;
	private int page = 0;
	private TextView text, next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.walk_through);
		pages = getResources().getStringArray(R.array.walk_through_pages);
		text = (TextView) findViewById(R.id.walk_through_text);
		next = (TextView) findViewById(R.id.walk_through_next);
		next.setOnClickListener(this);
		showPage();
	}

	private void showPage() {
		text.setText(pages[page]);
		next.setText(page == pages.length - 1 ? "Done" : "Next");
	}

	@Override
	public void onClick(View v) {
		if (page < pages.length - 1) {
			page++;
			showPage();
		} else
			done();
	}

	@Override
	public void onBackPressed() {
		done();
	}

	private void done() {
		if (isTaskRoot()) {
			if (!MovtonPreferences.getPreferenceInstance(getApplicationContext()).isSignUp2StatusAccepted())
				startActivity(new Intent(this, SignUp2.class));
			else
				startActivity(new Intent(this, NorrinoMainActivity.class));
		}
		finish();
	}
}
