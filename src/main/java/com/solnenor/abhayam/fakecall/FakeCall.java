/*
 * Simulates an incoming call: it raises media volume to maximum, loops a bundled ringtone and
 * shows a randomly chosen benefactor's number, name and relation read from the database. A long
 * press on the pick-up area stops the ringtone, hands the name and relation to Fake_Call2 as
 * extras and closes this screen. The index n, drawn once in onCreate, is used both for display and
 * for the extras, so the shown and forwarded benefactor match.
 */
package com.solnenor.abhayam.fakecall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnenor.abhayam.R;
import com.solnenor.abhayam.database.DatabaseAdapter;

import java.util.ArrayList;

public class FakeCall extends Activity {

	MediaPlayer mp;
	TextView name, no;
	int randomNum;
	LinearLayout layout;

	/**
	 * Parallel arrays: the same index describes one benefactor across contact, name and relation.
	 */
	String[] benefectorNameInfoArray;
	String[] benefectorContactInfoArray;
	String[] benefectorRelationArray;

	DatabaseAdapter _db;
	ArrayList<String[]> al;
	int n;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fake_call);

		name=(TextView)findViewById(R.id.nametextView);
		no=(TextView)findViewById(R.id.numbertextView);

		layout=(LinearLayout)findViewById(R.id.layPickCall);

		// Play the ringtone at full media volume
		AudioManager audioManager = (AudioManager)  getSystemService(Context.AUDIO_SERVICE);
		// Flags 0 sets the level silently, with no volume panel shown.
		audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),		
				0);

		mp=MediaPlayer.create(this,R.raw.ringtone);
		mp.start();
		mp.setLooping(true);

		_db=new DatabaseAdapter(this);
		al=_db.fetchBenefectorData();
		_db.close();

		// Entries 0, 1 and 2 of the fetched list are contacts, names and relations. At least one
		// benefactor must be stored, and the name and relation arrays must be at least as long as
		// the contact array, since the index is drawn from the contact array's length.
		benefectorContactInfoArray = al.get(0);
		benefectorNameInfoArray = al.get(1);
		benefectorRelationArray = al.get(2);

		n = randomNo();
		no.setText(benefectorContactInfoArray[n]);
		name.setText(benefectorNameInfoArray[n] +" ("+ benefectorRelationArray[n] +")");

		layout.setOnLongClickListener(new View.OnLongClickListener() {			

			@Override
			public boolean onLongClick(View v) {
				if(mp.isPlaying()){
					mp.stop();
					// stop() leaves the player stopped; prepare() returns it to a prepared state,
					// and any error is ignored because onDestroy releases it anyway.
					try{ mp.prepare();}catch (Exception e){}
				}

				Bundle bundle = new Bundle();
				bundle.putString("contactName", benefectorNameInfoArray[n]);
				bundle.putString("relation", benefectorRelationArray[n]);

				Intent i= new Intent(FakeCall.this, Fake_Call2.class);
				i.putExtras(bundle);
				startActivity(i);
				finish();
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fake_call, menu);
		return true;
	}

	public int randomNo() {
		// Math.random() is in [0, 1), so the cast truncates into 0..length-1; e.g. length 3 and
		// 0.7 give 2.1, then 2.
		randomNum = (int) ((Math.random() * benefectorContactInfoArray.length) + 0);
		return randomNum;
	}
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed() already finishes the activity; the ringtone is stopped here and
		// the player is released in onDestroy.
		if(mp.isPlaying())
			mp.stop();
		
		finish();
	}

	@Override
	protected void onDestroy() {
		// The ringtone's player is freed once the call screen is gone, answered or backed out of.
		mp.release();
		super.onDestroy();
	}
}
